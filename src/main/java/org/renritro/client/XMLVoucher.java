package org.renritro.client;

public class XMLVoucher
{
}
