package org.renritro.client;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a {@code <vsc_ofs/>} IQ child element into a OFSMessage.
 */
public class OFSMessageProvider implements IQProvider
{
  // The parser stands on the element's start tag; returns on its end tag
  public IQ parseIQ(XmlPullParser parser) throws Exception
  {
    return new OFSMessage().parse(parser);
  } // --- end of parseIQ() ---
} // --- end of OFSMessageProvider ---
