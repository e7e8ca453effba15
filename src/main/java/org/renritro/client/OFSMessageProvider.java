package org.renritro.client;

public class OFSMessageProvider implements org.jivesoftware.smack.provider.IQProvider
{
}
