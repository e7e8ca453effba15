package org.renritro.client;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/** Renritro Jabber protocol extension for Website messages
 * from the VS gateway. We extend a PacketExtension because 
 * this must be part of a Jabber Message married to a body
 * <info/> element which is encoded with the built-in
 * BASE64 libraries in the Smack classes. The pre-encoded
 * contents of the <info/> element is 3DES encrypted with the
 * user's passphrase, sent through the gateway and delivered
 * via Jabber message, so it arrives at the user's PC as
 * BASE64 enclosed in the <info/> [XML] element. 
 * 3DES decryption decodes the element and XML parsing extracts
 * the element's sub elements. We write the sub elements in XML
 * form to produce the outgoing PacketExtension.
 */
public final class WebMessage extends Message implements PacketExtension
  {
   private final String M_Namespace="jabber:message:voucher-safe#web-vsc";

   // The (outbound) encoded order data
   private String m_info;
   private boolean m_InfoDecoded;
   
   // Decoded internal stuff
   private String m_website;
   private String m_VSnumber;
   private float m_amount;
   private String m_currency;
   private String m_opcode;
   private String m_Issuer;
   private String m_baggage_fields;
   
   // Dynamic order information from the various potentially
   // available fields from the website,  in key/value form 
   // for decoding the baggage of an OFSRequestMessage.
   private Hashtable<String,String> m_OrderData;
   
   
   
   //------------------------------------------------------
   // Ctor
   //------------------------------------------------------
   public WebMessage()
     {
      m_VSnumber="";
      m_website="";
      m_info="";
      m_currency="";
      m_opcode="";

      m_Issuer="";

      m_baggage_fields="";
      m_OrderData=new Hashtable<String,String>();
     }

   
   
   //------------------------------------------------------
   // ACcessors
   //------------------------------------------------------
   public String
   getInfo()
     {
      return m_info;
     }

   
   
   public String
   getOpcode()
     {
      return m_opcode;
     }
   
   
   
   public Hashtable<String,String>
   getOrderData()
     {
      return m_OrderData;
     }
   
   
   
   public String
   getWebsite()
     {
      return m_website;
     }
   
   
   
   public String
   getVSnumber()
     {
      return m_VSnumber;
     }
   
   
   
   public float
   getAmount()
     {
      return m_amount;
     }

   
   
   public String
   getCurrency()
     {
      return m_currency;
     }
   
   

   public String
   getIssuer()
     {
      return m_Issuer;
     }
   
   
   
   public boolean
   isDecoded()
     {
      return m_InfoDecoded;
     }
   
   
   
   
   //------------------------------------------------------
   // Mutators
   //------------------------------------------------------
   public void
   setInfo(String encInfo)
     {
      if((encInfo != null) &&
         (!encInfo.isEmpty()))
        {
         m_info=encInfo;
        }
     }
   
   
   
   public void
   addOrderRecord(String key,String val)
     {
      if((key != null) && (!key.isEmpty()) && 
         (val != null))
        {
         m_OrderData.put(key, val);
        }
     }
   
   
   
   //------------------------------------------------------
   // Decode the <info/>  encoded blob from the order
   // message which came in over the pipe
   // 
   // We decode the <info/> element[3des key=<pphrase>($clear)]
   // field tags. Use of <opcode> value is the signal all
   // is good and the rest of the tags will parse correctly.
   //------------------------------------------------------
   public boolean
   decodeInfo(String key)
     {
      if((key == null) || (key.isEmpty()))
        {
         Log.error("Need key to decrypt <info/>");
         return false;
        }
      
      byte[] decKey=new byte[24];
      // Move passphrase to DES key
      byte [] secKey=key.getBytes();
      int len=secKey.length>24?24:secKey.length;
      System.arraycopy(secKey,0,decKey,0,len);
      
      // Conjure up the key schedule
      SecretKeySpec keySpec = new SecretKeySpec(decKey,"DESede");
      Cipher passphraseCipher = null;
      byte[] clearBlob = null;
      boolean gotErr = false;
      try
        {
         passphraseCipher = Cipher.getInstance("DESede/ECB/PKCS5PADDING");
         passphraseCipher.init(Cipher.DECRYPT_MODE, keySpec);
         clearBlob = passphraseCipher.doFinal(StringUtils.decodeBase64(m_info));
        }
      catch (NoSuchAlgorithmException nsae)
        {
         Log.error("Invalid algorithm to decrypt order with 3DES", nsae);
         gotErr = true;
        }
      catch (NoSuchPaddingException nspe)
        {
         Log.error("Invalid padding to decrypt order with 3DES", nspe);
         gotErr = true;
        }
      catch (InvalidKeyException ike)
        {
         Log.error("Bad key for decrypting order with 3DES", ike);
         gotErr = true;
        }
      catch (IllegalBlockSizeException ibse)
        {
         Log.error("Bad block size 3DES decrypting order", ibse);
         gotErr = true;
        }
      catch (BadPaddingException bpe)
        {
         Log.error("Bad padding 3DES decrypting order", bpe);
         gotErr = true;
        }
      if(gotErr)
        {
         return false;
        }
      
      // Re-assemble the decrypted string, plop into an Element 
      // and teardown into the fields that make up the document
      String decodedInfo=new String(clearBlob);
      Element infoElt=EncodingUtils.buildElement("<info>" + decodedInfo + "</info>");
      if(infoElt == null)
        {
         Log.error("Unable to parse order message from website");
         return false;
        }
      
      // Get the goodies via Dom parsing
      try 
        {
         Element opElt=infoElt.element("opcode");
         if(opElt == null)
          {
           throw new DocumentException("Missing <opcode>");
          }
         m_opcode=opElt.getTextTrim();
         
         if(!m_opcode.equalsIgnoreCase("NFY_order_info"))
          {
           throw new DocumentException("Unexpected opcode, " + m_opcode);
          }
         
         Element webElt=infoElt.element("website");
         if(webElt == null)
          {
           throw new DocumentException("Missing <website>");
          }
         m_website=webElt.getTextTrim();
         
         Element vsElt=infoElt.element("VSnumber");
         if(vsElt == null)
          {
           throw new DocumentException("Missing <VSnumber>");
          }
         m_VSnumber=vsElt.getTextTrim();
         
         Element amtElt=infoElt.element("amount");
         if(amtElt == null)
          {
           throw new DocumentException("Missing <amount>");
          }
         try
          {
           m_amount=Float.parseFloat(amtElt.getText());
          }
         catch (NumberFormatException nfe)
          {
           throw new DocumentException("Illegal amount value",nfe);
          }

         // An empty currency defaults to GAU
         Element currElt=infoElt.element("currency");
         if(currElt == null)
          {
           throw new DocumentException("Missing <currency>");
          }
         m_currency=currElt.getTextTrim();
         if(m_currency.isEmpty())
          {
           m_currency="GAU";
          }
         
         Element issElt=infoElt.element("issuer");
         if(issElt == null)
          {
           throw new DocumentException("Missing <issuer>");
          }
         m_Issuer=issElt.getTextTrim();

         // <baggageFields> names the further fields, separated
         // by ":--:"; at most three of them are taken.
         Element bagElt=infoElt.element("baggageFields");
         if(bagElt == null)
          {
           throw new DocumentException("Missing <baggageFields>");
          }
         m_baggage_fields=bagElt.getTextTrim();
         if(!m_baggage_fields.isEmpty())
           {
            String[] bagKeys=null;
            // Parse out the baggage field names just to be sure
            if(m_baggage_fields.indexOf(":--:") == -1)
              {
               bagKeys=new String[1];
               bagKeys[0]=m_baggage_fields;
              }
            else
              {
               bagKeys=m_baggage_fields.split(":--:");
              }
            for(int iii=0;iii<bagKeys.length;iii++)
              {
               String bkey=bagKeys[iii];
               if(iii >= 3)
                 {
                  Log.error("Excess web order baggage field ignored, " + bkey);
                 }
               else
                 {
                  Element fldElt=infoElt.element(bkey);
                  if(fldElt == null)
                    {
                     throw new DocumentException("Missing <" + bkey + "> bag elt");
                    }
                  String bagVal=fldElt.getTextTrim();
                  addOrderRecord(bkey,bagVal);
                 }
              }
           }
        }
      catch (DocumentException de)
        {
         Log.error("Error parsing website message extension",de);
         return false;
        }
      
      m_InfoDecoded=true;
      return true;
     }// end decodeInfo
   
   

   //------------------------------------------------------
   // PacketExtension Interface Implementation
   //------------------------------------------------------
   public String 
   getElementName()
     {
      return "web_vsc";
     }
   
   
   
   public String 
   getNamespace()
     {
      return M_Namespace;
     }
   
   
   
   
   //------------------------------------------------------
   // Generate the extension XML. If our message info has not
   // yet been decoded, then output the <info/> stuff in the b64
   // encrypted format. Otherwise just dump out the decoded stuff.
   //------------------------------------------------------
   public String 
   toXML()
     {
      StringBuilder xml = new StringBuilder(10*1024);

      // Envelope our stuff with a top level tag 
      xml.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\">");

      if(!m_InfoDecoded)
        {
         xml.append("<info>" + m_info + "</info>");
        }
      else
        {
         xml.append("<info>");
         xml.append("<opcode>" + m_opcode + "</opcode>");
         if(m_opcode.equalsIgnoreCase("NFY_order_info"))
           {
            xml.append("<website>" + StringUtils.escapeForXML(m_website) + "</website>");
            xml.append("<VSnumber>" + StringUtils.escapeForXML(m_VSnumber) + "</VSnumber>");

            // A point before the decimals in every locale, as decodeInfo's Float parsing reads
            DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.ROOT);
            df.setMaximumFractionDigits(4);
            df.setMinimumFractionDigits(4);
            df.setGroupingSize(0);
            
            xml.append("<amount>" + df.format(m_amount) + "</amount>");
            xml.append("<currency>" + StringUtils.escapeForXML(m_currency) + "</currency>");
            xml.append("<issuer>" + StringUtils.escapeForXML(m_Issuer) + "</issuer>");

            xml.append("<baggageFields>" + StringUtils.escapeForXML(m_baggage_fields));
            xml.append("</baggageFields>");
            for(String bagKey : m_OrderData.keySet())
              {
               xml.append("<" + bagKey + ">" + StringUtils.escapeForXML(m_OrderData.get(bagKey)));
               xml.append("</" + bagKey + ">");
              }
           }
         else
           {
            Log.error("Improper opcode " + m_opcode);
           }
         xml.append("</info>");
        }

      xml.append("</" + getElementName() + ">");
      
      return xml.toString();
     }
  } // end WebMessage class
