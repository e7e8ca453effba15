package org.renritro.client;

public class XMLConfirmPayment
{
}
