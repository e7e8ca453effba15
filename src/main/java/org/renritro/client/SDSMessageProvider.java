package org.renritro.client;

public class SDSMessageProvider implements org.jivesoftware.smack.provider.IQProvider
{
}
