package org.renritro.client;

public class AssetPriceCache implements Runnable
{
}
