package org.renritro.client;

import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

/** Variant smack listener class for incoming web site order messages.
 * These messages are just a blob encoded in BASE64 format. 
 * The blob is <info/> which we decode.
 */
public final class WebListener implements PacketListener
  {
   // The website messages arrive asynchronously.
   // Add them to the list to be analyzed when convenient.
   private ArrayList<WebMessage> m_OrderMessages;

   
   
   //-----------------------------------------------
   // Constructor;
   //-----------------------------------------------
   public WebListener()
     {
      // Initial capacity for pending order messages
      m_OrderMessages=new ArrayList<WebMessage>(10);
     }
   
   
   
   //-----------------------------------------------
   // Add any jabber messages with the 
   // jabber:message:voucher-safe#web-vsc
   // extension to the message list queue.
   //-----------------------------------------------
   public void
   processPacket(Packet packet)
     {
      // Is this a message? Save any website messages.
      if(packet instanceof Message)
        {
         Message msg=(Message)packet;
         WebMessage webMsg;

         // Must match the extension "message element" and namespace!
         PacketExtension pe= msg.getExtension("web_vsc",
                                              "jabber:message:voucher-safe#web-vsc");

         // Normal chat message which we ignore
         if(pe == null)
           {
            Log.debug("Normal chat message received, ignoring");
            return;
           }
         // Assign parent class message  fields to child;
         webMsg=(WebMessage)pe;
         webMsg.setTo(msg.getTo());
         webMsg.setFrom(msg.getFrom());
         webMsg.setType(msg.getType());
         webMsg.setSubject(msg.getSubject());
         webMsg.setBody(msg.getBody());
         
         // Save for later decoding and processing
         // If there is content
         if(!webMsg.getInfo().isEmpty())
           {
            synchronized(m_OrderMessages)
              {
               m_OrderMessages.add(webMsg);
              }
           }
        }
     }
   
   
   
   //-----------------------------------------------
   // Get a copy of the list of Website messages if any,
   // as messages arrive on the network thread
   //-----------------------------------------------
   public ArrayList<WebMessage>
   getWebsiteMessages()
     {
      synchronized(m_OrderMessages)
        {
         return new ArrayList<WebMessage>(m_OrderMessages);
        }
     }
   
   
   
   //-----------------------------------------------
   // Remove the supplied message
   //-----------------------------------------------
   public void
   purgeWebMessage(WebMessage webMsg)
     {
      synchronized(m_OrderMessages)
        {
         m_OrderMessages.remove(webMsg);
        }
     }
   
   
   
   //-----------------------------------------------
   // Finalizer
   //-----------------------------------------------
   protected void
   finalize() throws Throwable
     {
      try
        { // Clean up members
         if((m_OrderMessages != null) &&
            (!m_OrderMessages.isEmpty()))
           {
            m_OrderMessages.clear();
           }
        }
      finally
        {
         super.finalize();
        }
     }
  } // end class WebListener
