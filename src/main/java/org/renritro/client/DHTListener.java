package org.renritro.client;

public class DHTListener implements org.jivesoftware.smack.PacketListener
{
}
