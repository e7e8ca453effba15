package org.renritro.client;

public class XMLPayment
{
}
