package org.renritro.client;

public class XMLPendingPayment
{
}
