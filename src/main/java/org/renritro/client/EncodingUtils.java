package org.renritro.client;

public class EncodingUtils
{
}
