package org.renritro.client;

public class PKSMessageProvider implements org.jivesoftware.smack.provider.IQProvider
{
}
