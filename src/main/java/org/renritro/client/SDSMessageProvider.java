package org.renritro.client;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a {@code <vsc_sds/>} IQ child element into a SDSMessage.
 */
public class SDSMessageProvider implements IQProvider
{
  // The parser stands on the element's start tag; returns on its end tag
  public IQ parseIQ(XmlPullParser parser) throws Exception
  {
    return new SDSMessage().parse(parser);
  } // --- end of parseIQ() ---
} // --- end of SDSMessageProvider ---
