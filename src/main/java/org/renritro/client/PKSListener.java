package org.renritro.client;

public class PKSListener implements org.jivesoftware.smack.PacketListener
{
}
