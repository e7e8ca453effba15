package org.renritro.client;

public class DHTMessage extends org.jivesoftware.smack.packet.IQ
{
}
