package org.renritro.client;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A voucher: a claim on a quantity of an asset held by an issuer, signed by the voucher publisher.
 * Its XML is {@code <voucher><serial/><issuer/><asset/><quantity/><units/><expiration/><owner/>
 * <signature/></voucher>} (stubs/PROTOCOL.md). Vouchers are equal when their serials are.
 */
public class XMLVoucher
{
  private String m_Serial = "";
  private String m_Issuer = "";
  private String m_Asset = "";
  /** The quantity as written in the record, kept for the signed string. */
  private String m_QuantityText = "";
  private double m_Quantity;
  private String m_Units = "";
  /** The expiration as written in the record, kept for the signed string. */
  private String m_ExpirationText = "";
  private Date m_Expiration;
  private String m_Owner = "";
  private String m_Signature = "";
  private boolean m_Init;

  private XMLVoucher()
  {
  }

  /** Parse a voucher from its XML text. */
  public static XMLVoucher getVoucherRep(String xml) throws DocumentException
  {
    if (xml == null)
    {
      throw new DocumentException("no voucher XML");
    }
    return getVoucherRep(DocumentHelper.parseText(xml).getRootElement());
  } // --- end of getVoucherRep(String) ---

  /** Parse a voucher from its {@code <voucher>} element. */
  public static XMLVoucher getVoucherRep(Element elt) throws DocumentException
  {
    if (elt == null || !elt.getName().equalsIgnoreCase("voucher"))
    {
      throw new DocumentException("not a <voucher> element");
    }
    XMLVoucher vouch = new XMLVoucher();
    vouch.m_Serial = field(elt, "serial");
    vouch.m_Issuer = field(elt, "issuer");
    vouch.m_Asset = field(elt, "asset");
    vouch.m_QuantityText = field(elt, "quantity");
    vouch.m_Units = field(elt, "units");
    vouch.m_ExpirationText = field(elt, "expiration");
    vouch.m_Owner = field(elt, "owner");
    vouch.m_Signature = field(elt, "signature");
    try
    {
      vouch.m_Quantity = Double.parseDouble(vouch.m_QuantityText);
      vouch.m_Expiration = XMLPayment.dateFormat().parse(vouch.m_ExpirationText);
    }
    catch (NumberFormatException | ParseException e)
    {
      throw new DocumentException("bad quantity or expiration in <voucher>: " + e.getMessage());
    }
    vouch.m_Init = true;
    return vouch;
  } // --- end of getVoucherRep(Element) ---

  /** The trimmed text of a required child element. */
  static String field(Element elt, String name) throws DocumentException
  {
    String val = elt.elementTextTrim(name);
    if (val == null || val.isEmpty())
    {
      throw new DocumentException("missing <" + name + "> in <" + elt.getName() + ">");
    }
    return val;
  } // --- end of field() ---

  /** The units an asset's quantities are shown in, as the publisher configured them. */
  public static String getDisplayUnits(String asset)
  {
    String disp = VPAssetConfig.getDisplayUnits(asset);
    return (disp == null || disp.isEmpty()) ? asset : disp;
  } // --- end of getDisplayUnits() ---

  /** The string the publisher signs: serial|issuer|asset|quantity|units|expiration|owner. */
  private String signedString()
  {
    return m_Serial + "|" + m_Issuer + "|" + m_Asset + "|" + m_QuantityText + "|" + m_Units + "|"
           + m_ExpirationText + "|" + m_Owner;
  } // --- end of signedString() ---

  /** Whether the voucher bears the publisher's signature. */
  public boolean checkSignature(PublicKey vpKey)
  {
    return m_Init && verify(vpKey, signedString(), m_Signature);
  } // --- end of checkSignature() ---

  /** Check a Base64 SHA256withRSA signature over the UTF-8 bytes of a signed string. */
  static boolean verify(PublicKey key, String signed, String sigText)
  {
    if (key == null)
    {
      Log.error("No key to check a signature with");
      return false;
    }
    try
    {
      Signature sig = Signature.getInstance("SHA256withRSA");
      sig.initVerify(key);
      sig.update(signed.getBytes(StandardCharsets.UTF_8));
      return sig.verify(Base64.getDecoder().decode(sigText));
    }
    catch (GeneralSecurityException | IllegalArgumentException e)
    {
      return false;
    }
  } // --- end of verify() ---

  /** The voucher as XML, in the form it was read. */
  public String toXML()
  {
    Element elt = DocumentHelper.createElement("voucher");
    elt.addElement("serial").setText(m_Serial);
    elt.addElement("issuer").setText(m_Issuer);
    elt.addElement("asset").setText(m_Asset);
    elt.addElement("quantity").setText(m_QuantityText);
    elt.addElement("units").setText(m_Units);
    elt.addElement("expiration").setText(m_ExpirationText);
    elt.addElement("owner").setText(m_Owner);
    elt.addElement("signature").setText(m_Signature);
    return elt.asXML();
  } // --- end of toXML() ---

  public boolean isInit()
  {
    return m_Init;
  }

  public String getSerial()
  {
    return m_Serial;
  }

  public String getIssuer()
  {
    return m_Issuer;
  }

  public String getAsset()
  {
    return m_Asset;
  }

  public double getQuantity()
  {
    return m_Quantity;
  }

  public String getUnits()
  {
    return m_Units;
  }

  public Date getExpiration()
  {
    return m_Expiration;
  }

  /** What the voucher is worth now, in its own units (quantities are kept in base units). */
  public double getNPV()
  {
    return m_Quantity;
  }

  /** The voucher's quantity in the asset's base units (grams for metals). */
  public double baseUnitValue()
  {
    return m_Quantity;
  }

  @Override
  public boolean equals(Object obj)
  {
    return (obj instanceof XMLVoucher) && ((XMLVoucher) obj).m_Serial.equals(m_Serial);
  }

  @Override
  public int hashCode()
  {
    return m_Serial.hashCode();
  }
} // --- end of XMLVoucher ---
