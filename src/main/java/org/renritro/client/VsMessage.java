package org.renritro.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Common shape of the voucher safe IQs (vsc_ofs, vsc_sds, vsc_dht, sys_pks):
 * an opcode, scalar fields as child elements, repeated
 * {@code <item name="...">text</item>} entries and, on errors, errcode and
 * errmsg. The subclasses name the element and namespace and hold the typed
 * accessors of their fields.
 */
abstract class VsMessage extends IQ
{
  private String m_Opcode = "";
  private int m_Errcode;
  private String m_Errmsg = "";
  // Scalar fields by element name, in the order set
  private LinkedHashMap<String,String> m_Fields = new LinkedHashMap<String,String>();
  // Repeated entries as {name, text} pairs, in the order added
  private ArrayList<String[]> m_Items = new ArrayList<String[]>();

  public abstract String getElementName();

  public abstract String getNamespace();

  public String getOpcode()
  {
    return m_Opcode;
  } // --- end of getOpcode() ---

  public void setOpcode(String opcode)
  {
    m_Opcode = (opcode == null) ? "" : opcode;
  } // --- end of setOpcode() ---

  public int getErrcode()
  {
    return m_Errcode;
  } // --- end of getErrcode() ---

  public void setErrcode(int errcode)
  {
    m_Errcode = errcode;
  } // --- end of setErrcode() ---

  public String getErrmsg()
  {
    return m_Errmsg;
  } // --- end of getErrmsg() ---

  public void setErrmsg(String errmsg)
  {
    m_Errmsg = (errmsg == null) ? "" : errmsg;
  } // --- end of setErrmsg() ---

  // A scalar field by its element name, null if absent
  public String getField(String name)
  {
    return m_Fields.get(name);
  } // --- end of getField() ---

  // Sets (or with null removes) a scalar field
  public void setField(String name, String text)
  {
    if (text == null) m_Fields.remove(name);
    else m_Fields.put(name, text);
  } // --- end of setField() ---

  public void addItem(String name, String text)
  {
    m_Items.add(new String[] {name, (text == null) ? "" : text});
  } // --- end of addItem() ---

  // Items by name in arrival order; of repeated names the last one is kept
  public LinkedHashMap<String,String> getItems()
  {
    LinkedHashMap<String,String> items = new LinkedHashMap<String,String>();
    for (String[] item : m_Items) items.put(item[0], item[1]);
    return items;
  } // --- end of getItems() ---

  // The texts of all items of one name, in arrival order
  public ArrayList<String> getItemTexts(String name)
  {
    ArrayList<String> texts = new ArrayList<String>();
    for (String[] item : m_Items)
    {
      if (item[0].equals(name)) texts.add(item[1]);
    }
    return texts;
  } // --- end of getItemTexts() ---

  public String getChildElementXML()
  {
    StringBuilder xml = new StringBuilder(1024);
    xml.append("<").append(getElementName()).append(" xmlns=\"")
       .append(getNamespace()).append("\">");
    xml.append("<opcode>").append(StringUtils.escapeForXML(m_Opcode))
       .append("</opcode>");
    for (String name : m_Fields.keySet())
    {
      xml.append("<").append(name).append(">")
         .append(StringUtils.escapeForXML(m_Fields.get(name)))
         .append("</").append(name).append(">");
    }
    for (String[] item : m_Items)
    {
      xml.append("<item name=\"").append(StringUtils.escapeForXML(item[0]))
         .append("\">").append(StringUtils.escapeForXML(item[1]))
         .append("</item>");
    }
    if (getType() == IQ.Type.ERROR)
    {
      xml.append("<errcode>").append(m_Errcode).append("</errcode>");
      xml.append("<errmsg>").append(StringUtils.escapeForXML(m_Errmsg))
         .append("</errmsg>");
    }
    xml.append("</").append(getElementName()).append(">");
    return xml.toString();
  } // --- end of getChildElementXML() ---

  // Fills this message from the parser, which stands on the start tag of
  // the child element; returns on its end tag. Used by the providers.
  IQ parse(XmlPullParser parser) throws Exception
  {
    String endTag = parser.getName();
    while (true)
    {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG)
      {
        String name = parser.getName();
        if (name.equals("item"))
        {
          String key = parser.getAttributeValue(null, "name");
          addItem((key == null) ? "" : key, parser.nextText());
        }
        else if (name.equals("opcode")) setOpcode(parser.nextText().trim());
        else if (name.equals("errmsg")) setErrmsg(parser.nextText());
        else if (name.equals("errcode"))
        {
          String code = parser.nextText().trim();
          try
          {
            m_Errcode = Integer.parseInt(code);
          }
          catch (NumberFormatException nfe)
          {
            Log.error("Bad errcode in <" + endTag + ">, " + code);
          }
        }
        else setField(name, parser.nextText());
      }
      else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(endTag))
      {
        return this;
      }
      else if (eventType == XmlPullParser.END_DOCUMENT)
      {
        throw new Exception("missing /" + endTag);
      }
    }
  } // --- end of parse() ---
} // --- end of VsMessage ---
