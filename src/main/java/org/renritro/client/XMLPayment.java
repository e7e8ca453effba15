package org.renritro.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;

/**
 * An outstanding payment kept in the payer's safe: the voucher of serial
 * {@code serial} is held by the network for the payee until the expiration
 * date, after which the payer may reclaim it. The same fields, under another
 * root element, make up the incoming payment and confirmation records that
 * the DHT delivers (see the subclasses).
 */
public class XMLPayment
{
  /** Record dates are UTC, e.g. 2030-01-31T12:00:00Z. */
  public static final String M_DateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";

  protected String m_Payer = "";
  protected String m_Payee = "";
  protected String m_Serial = "";
  protected String m_Issuer = "";
  protected String m_Asset = "";
  protected double m_Quantity;
  protected String m_Units = "";
  protected long m_TTL;
  protected Hashtable<String, String> m_Baggage = new Hashtable<String, String>();
  protected boolean m_Init;

  /**
   * Parse a record from its XML text; the root element name must be
   * {@code rootName}. Returns false (and logs) on any parse error.
   */
  protected boolean parse(String xml, String rootName)
  {
    Element root = EncodingUtils.buildElement(xml);
    if (root == null || !root.getName().equals(rootName))
    {
      Log.error("Bad <" + rootName + "> record");
      return false;
    }
    m_Payer = root.elementTextTrim("payer");
    m_Payee = root.elementTextTrim("payee");
    m_Serial = root.elementTextTrim("serial");
    m_Issuer = root.elementTextTrim("issuer");
    m_Asset = root.elementTextTrim("asset");
    m_Units = root.elementTextTrim("units");
    try
    {
      m_Quantity = Double.parseDouble(root.elementTextTrim("quantity"));
      m_TTL = dateFormat().parse(root.elementTextTrim("expiration")).getTime();
    }
    catch (NumberFormatException | ParseException | NullPointerException e)
    {
      Log.error("Bad quantity or expiration in <" + rootName + ">", e);
      return false;
    }
    if (m_Payee == null || m_Serial == null || m_Asset == null || m_Units == null)
    {
      Log.error("Missing field in <" + rootName + ">");
      return false;
    }
    if (m_Payer == null) m_Payer = "";
    if (m_Issuer == null) m_Issuer = "";
    readBaggage(root, m_Baggage);
    m_Init = true;
    return true;
  } // --- end of parse() ---

  /** The {@code <baggage>} fields of a record (payment or receipt) into {@code bag}. */
  static void readBaggage(Element root, Map<String, String> bag)
  {
    Element bagElt = root.element("baggage");
    if (bagElt == null) return;
    for (Iterator<Element> it = bagElt.elementIterator("field"); it.hasNext();)
    {
      Element fld = it.next();
      bag.put(fld.attributeValue("name", ""), fld.getText());
    }
  } // --- end of readBaggage() ---

  /** The {@code <baggage>} element of a record (payment or receipt) with the fields of bag. */
  static void appendBaggage(StringBuilder xml, Map<String, String> bag)
  {
    xml.append("<baggage>");
    for (String key : bag.keySet())
      xml.append("<field name=\"" + StringUtils.escapeForXML(key) + "\">"
                 + StringUtils.escapeForXML(bag.get(key)) + "</field>");
    xml.append("</baggage>");
  } // --- end of appendBaggage() ---

  /** Build an outstanding payment from its {@code <payment>} XML, or null. */
  public static XMLPayment getPaymentRep(String xml)
  {
    XMLPayment pmt = new XMLPayment();
    return pmt.parse(xml, "payment") ? pmt : null;
  } // --- end of getPaymentRep() ---

  /** Build a new payment order (before the network assigns its voucher serial). */
  public XMLPayment(String payer, String payee, String issuer, String asset,
                    double quantity, String units, long ttl)
  {
    m_Payer = payer;
    m_Payee = payee;
    m_Issuer = issuer;
    m_Asset = asset;
    m_Quantity = quantity;
    m_Units = units;
    m_TTL = ttl;
    m_Init = true;
  }

  protected XMLPayment()
  {
  }

  protected static SimpleDateFormat dateFormat()
  {
    SimpleDateFormat sdf = new SimpleDateFormat(M_DateFormat);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf;
  } // --- end of dateFormat() ---

  /** The root element name of this record type. */
  protected String rootName()
  {
    return "payment";
  }

  /** The record as XML text; baggage values and names are escaped. */
  public String toXML()
  {
    StringBuilder xml = new StringBuilder(512);
    xml.append("<" + rootName() + ">");
    xml.append("<payer>" + StringUtils.escapeForXML(m_Payer) + "</payer>");
    xml.append("<payee>" + StringUtils.escapeForXML(m_Payee) + "</payee>");
    xml.append("<serial>" + StringUtils.escapeForXML(m_Serial) + "</serial>");
    xml.append("<issuer>" + StringUtils.escapeForXML(m_Issuer) + "</issuer>");
    xml.append("<asset>" + StringUtils.escapeForXML(m_Asset) + "</asset>");
    xml.append("<quantity>" + m_Quantity + "</quantity>");
    xml.append("<units>" + StringUtils.escapeForXML(m_Units) + "</units>");
    xml.append("<expiration>" + dateFormat().format(new Date(m_TTL)) + "</expiration>");
    appendBaggage(xml, m_Baggage);
    xml.append("</" + rootName() + ">");
    return xml.toString();
  } // --- end of toXML() ---

  public boolean isInit()
  {
    return m_Init;
  }

  /** True once the expiration date has passed. */
  public boolean isExpired()
  {
    return m_TTL < System.currentTimeMillis();
  }

  public String getPayer()
  {
    return m_Payer;
  }

  public String getPayee()
  {
    return m_Payee;
  }

  /** The serial number of the voucher held for the payee. */
  public String getSerialNumber()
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

  /** The expiration, in milliseconds since the epoch. */
  public long getTTL()
  {
    return m_TTL;
  }

  /** Order and message fields: each key carries a one-character type prefix. */
  public Hashtable<String, String> getBaggageList()
  {
    return m_Baggage;
  }
} // --- end of class XMLPayment ---
