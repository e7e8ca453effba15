package org.renritro.client;

public class PKSMessage extends org.jivesoftware.smack.packet.IQ
{
}
