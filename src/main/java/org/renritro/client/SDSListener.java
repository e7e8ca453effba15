package org.renritro.client;

public class SDSListener implements org.jivesoftware.smack.PacketListener
{
}
