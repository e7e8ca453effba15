package org.renritro.client;

public class VPAssetConfig
{
}
