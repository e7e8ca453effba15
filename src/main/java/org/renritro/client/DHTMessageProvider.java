package org.renritro.client;

public class DHTMessageProvider implements org.jivesoftware.smack.provider.IQProvider
{
}
