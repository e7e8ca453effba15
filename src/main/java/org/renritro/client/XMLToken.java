package org.renritro.client;

public class XMLToken
{
}
