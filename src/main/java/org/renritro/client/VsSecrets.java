package org.renritro.client;

public class VsSecrets
{
}
