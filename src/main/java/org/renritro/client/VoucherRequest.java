package org.renritro.client;

public class VoucherRequest
{
}
