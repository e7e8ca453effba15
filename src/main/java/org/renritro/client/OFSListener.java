package org.renritro.client;

public class OFSListener implements org.jivesoftware.smack.PacketListener
{
}
