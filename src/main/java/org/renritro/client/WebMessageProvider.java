package org.renritro.client;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * A Jabber Message extension provider for website order messages
 * coming from the VS gateway. The extension carries a single
 * <info/> element holding the encrypted order data.
 */
public class WebMessageProvider implements PacketExtensionProvider 
  {
   private static final String M_EndTag="web_vsc";
   /**
      * Creates a new instance.
      */
     public WebMessageProvider()
       {
       }

     
     
     /**
      * Parses a PacketExtension element and creates a WebMessage object.<p>
      * 
      * @param parser the XML parser, positioned at the start of a WebMessage
      *        element. 
      * @return a PacketExtension.
      */
     public PacketExtension parseExtension(XmlPullParser parser) 
     throws Exception 
       {
       String info = "";
       WebMessage webMsg = new WebMessage();
       
       // Extension of XML Tag here, then <info>blah</info> ...
       webMsg.addExtension(new DefaultPacketExtension(parser.getName(),parser.getNamespace()));
       webMsg.setType(Message.Type.normal);

       int eventType=parser.next();

       if(eventType != XmlPullParser.START_TAG)
         {
          throw(new Exception("missing web_vsc info"));
         }
       if(parser.getName().equals("info"))
         {
          info=parser.nextText().trim();
          // Decoding deferred to the client for ownership.
          webMsg.setInfo(info);
         }
       else
         {
          throw(new Exception("Unexpected element, " + parser.getName()));
         }

 
       // Finally, consume the closing element.
       eventType=parser.next();
       if(eventType == XmlPullParser.END_TAG)
     	  {
          if(!parser.getName().equals(M_EndTag))
            {
             throw(new Exception("missing /" + M_EndTag));
            }
     	  }
       else
         {
          throw(new Exception("Spurious data after <info/> element"));
         }

       return webMsg;
     }

	
  } // end WebMessageProvider class
