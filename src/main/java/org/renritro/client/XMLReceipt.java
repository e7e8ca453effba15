package org.renritro.client;

public class XMLReceipt
{
}
