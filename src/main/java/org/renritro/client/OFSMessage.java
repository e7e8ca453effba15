package org.renritro.client;

public class OFSMessage extends org.jivesoftware.smack.packet.IQ
{
}
