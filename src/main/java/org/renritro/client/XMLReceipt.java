package org.renritro.client;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.TreeMap;


import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A receipt for a payment, issued and signed by the payee when it claims the
 * voucher, delivered to the payer's DHT, and optionally stored in the payer's
 * receipt folder on the SDS (encrypted to the payer's key).
 */
public class XMLReceipt
{
  private String m_Payer = "";
  private String m_Payee = "";
  private String m_Serial = "";
  private String m_Asset = "";
  private double m_Quantity;
  private String m_Units = "";
  /** When the payee picked up the voucher, in seconds since the epoch. */
  private long m_Timestamp;
  private TreeMap<String, String> m_Baggage = new TreeMap<String, String>();
  private String m_Signature = "";
  private Integer m_DHTid;
  private boolean m_Init;

  /** Build a receipt for a payment claimed now by its payee. */
  public XMLReceipt(XMLPayment pmt)
  {
    m_Payer = pmt.getPayer();
    m_Payee = pmt.getPayee();
    m_Serial = pmt.getSerialNumber();
    m_Asset = pmt.getAsset();
    m_Quantity = pmt.getQuantity();
    m_Units = pmt.getUnits();
    m_Timestamp = System.currentTimeMillis() / 1000L;
    m_Baggage.putAll(pmt.getBaggageList());
    m_Init = true;
  }

  private XMLReceipt()
  {
  }

  /** Build a receipt from its {@code <receipt>} XML (with the DHT id it came under, if any), or null. */
  public static XMLReceipt getReceiptRep(String xml, Integer dhtId)
  {
    Element root = EncodingUtils.buildElement(xml);
    if (root == null || !root.getName().equals("receipt"))
    {
      Log.error("Bad <receipt> record");
      return null;
    }
    XMLReceipt rct = new XMLReceipt();
    rct.m_DHTid = dhtId;
    rct.m_Payer = root.elementTextTrim("payer");
    rct.m_Payee = root.elementTextTrim("payee");
    rct.m_Serial = root.elementTextTrim("serial");
    rct.m_Asset = root.elementTextTrim("asset");
    rct.m_Units = root.elementTextTrim("units");
    rct.m_Signature = root.elementTextTrim("signature");
    try
    {
      rct.m_Quantity = Double.parseDouble(root.elementTextTrim("quantity"));
      rct.m_Timestamp = Long.parseLong(root.elementTextTrim("timestamp"));
    }
    catch (NumberFormatException | NullPointerException e)
    {
      Log.error("Bad quantity or timestamp in <receipt>", e);
      return null;
    }
    if (rct.m_Payer == null || rct.m_Payee == null || rct.m_Serial == null
        || rct.m_Asset == null || rct.m_Units == null || rct.m_Signature == null)
    {
      Log.error("Missing field in <receipt>");
      return null;
    }
    XMLPayment.readBaggage(root, rct.m_Baggage);
    rct.m_Init = true;
    return rct;
  } // --- end of getReceiptRep() ---

  /** The string the payee signs: payer|payee|serial|asset|quantity|units|timestamp, then |name=value per baggage field in name order. */
  private String signedString()
  {
    StringBuilder sb = new StringBuilder(256);
    sb.append(m_Payer + "|" + m_Payee + "|" + m_Serial + "|" + m_Asset + "|"
              + m_Quantity + "|" + m_Units + "|" + m_Timestamp);
    for (String key : m_Baggage.keySet())
      sb.append("|" + key + "=" + m_Baggage.get(key));
    return sb.toString();
  } // --- end of signedString() ---

  /** Sign the receipt with the payee safe's private key. */
  public boolean sign(PrivateKey key)
  {
    try
    {
      Signature sig = Signature.getInstance("SHA256withRSA");
      sig.initSign(key);
      sig.update(signedString().getBytes(StandardCharsets.UTF_8));
      m_Signature = StringUtils.encodeBase64(sig.sign(), false);
      return true;
    }
    catch (Exception e)
    {
      Log.error("Unable to sign receipt", e);
      return false;
    }
  } // --- end of sign() ---

  /** Check the payee's signature with the payee safe's public key. */
  public boolean validateSig(PublicKey payeeKey)
  {
    return XMLVoucher.verify(payeeKey, signedString(), m_Signature);
  } // --- end of validateSig() ---

  /**
   * The receipt XML encrypted to {@code key} as Base64 (RSA-wrapped AES key,
   * IV, AES/CBC text), or an empty string on failure.
   */
  public String getEncryptedBase64(PublicKey key)
  {
    String enc = EncodingUtils.getBase64PubkeyEnc(toXML(), key);
    return (enc == null) ? "" : enc;
  } // --- end of getEncryptedBase64() ---

  public String toXML()
  {
    StringBuilder xml = new StringBuilder(512);
    xml.append("<receipt>");
    xml.append("<payer>" + StringUtils.escapeForXML(m_Payer) + "</payer>");
    xml.append("<payee>" + StringUtils.escapeForXML(m_Payee) + "</payee>");
    xml.append("<serial>" + StringUtils.escapeForXML(m_Serial) + "</serial>");
    xml.append("<asset>" + StringUtils.escapeForXML(m_Asset) + "</asset>");
    xml.append("<quantity>" + m_Quantity + "</quantity>");
    xml.append("<units>" + StringUtils.escapeForXML(m_Units) + "</units>");
    xml.append("<timestamp>" + m_Timestamp + "</timestamp>");
    XMLPayment.appendBaggage(xml, m_Baggage);
    xml.append("<signature>" + m_Signature + "</signature>");
    xml.append("</receipt>");
    return xml.toString();
  } // --- end of toXML() ---

  public boolean isInit()
  {
    return m_Init;
  }

  public Integer getDHTid()
  {
    return m_DHTid;
  }

  public String getPayer()
  {
    return m_Payer;
  }

  public String getPayee()
  {
    return m_Payee;
  }

  public String getVoucherSerial()
  {
    return m_Serial;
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

  public String getDisplayUnits()
  {
    return XMLVoucher.getDisplayUnits(m_Asset);
  }

  public long getTimestamp()
  {
    return m_Timestamp;
  }

  public TreeMap<String, String> getBaggageList()
  {
    return m_Baggage;
  }
} // --- end of class XMLReceipt ---
