package org.renritro.client;

public class SDSMessage extends org.jivesoftware.smack.packet.IQ
{
}
