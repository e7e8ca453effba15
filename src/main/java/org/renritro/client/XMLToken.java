package org.renritro.client;

import java.security.PublicKey;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A token, which pays the publisher for one unit of work: {@code <token><serial/><issuer/>
 * <signature/></token>}, signed by the publisher over serial|issuer (stubs/PROTOCOL.md). Tokens are
 * equal when their serials are.
 */
public class XMLToken
{
  private String m_Serial = "";
  private String m_Issuer = "";
  private String m_Signature = "";

  private XMLToken()
  {
  }

  /** Parse a token from its XML text. */
  public static XMLToken getTokenRep(String xml) throws DocumentException
  {
    if (xml == null)
    {
      throw new DocumentException("no token XML");
    }
    Element elt = DocumentHelper.parseText(xml).getRootElement();
    if (!elt.getName().equalsIgnoreCase("token"))
    {
      throw new DocumentException("not a <token> element");
    }
    XMLToken tok = new XMLToken();
    tok.m_Serial = XMLVoucher.field(elt, "serial");
    tok.m_Issuer = XMLVoucher.field(elt, "issuer");
    tok.m_Signature = XMLVoucher.field(elt, "signature");
    return tok;
  } // --- end of getTokenRep() ---

  /** Whether the token bears the publisher's signature. */
  public boolean checkSignature(PublicKey vpKey)
  {
    return XMLVoucher.verify(vpKey, m_Serial + "|" + m_Issuer, m_Signature);
  } // --- end of checkSignature() ---

  public String toXML()
  {
    Element elt = DocumentHelper.createElement("token");
    elt.addElement("serial").setText(m_Serial);
    elt.addElement("issuer").setText(m_Issuer);
    elt.addElement("signature").setText(m_Signature);
    return elt.asXML();
  } // --- end of toXML() ---

  public String getSerial()
  {
    return m_Serial;
  }

  public String getIssuer()
  {
    return m_Issuer;
  }

  @Override
  public boolean equals(Object obj)
  {
    return (obj instanceof XMLToken) && ((XMLToken) obj).m_Serial.equals(m_Serial);
  }

  @Override
  public int hashCode()
  {
    return m_Serial.hashCode();
  }
} // --- end of XMLToken ---
