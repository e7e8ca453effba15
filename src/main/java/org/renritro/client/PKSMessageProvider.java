package org.renritro.client;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a {@code <sys_pks/>} IQ child element into a PKSMessage.
 */
public class PKSMessageProvider implements IQProvider
{
  // The parser stands on the element's start tag; returns on its end tag
  public IQ parseIQ(XmlPullParser parser) throws Exception
  {
    return new PKSMessage().parse(parser);
  } // --- end of parseIQ() ---
} // --- end of PKSMessageProvider ---
