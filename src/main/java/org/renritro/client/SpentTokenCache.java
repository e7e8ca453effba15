package org.renritro.client;

public class SpentTokenCache
{
}
