// Stand-in for the OFS gateway network (loopback only): not part of the client.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/** Builds and reads the service element of PROTOCOL.md: opcode, scalar fields, name items. */
public final class Msg
{
  private Msg() {}

  /** An empty reply body for req: same element and namespace, the given REP_ opcode. */
  public static Element reply(Request req, String repOpcode)
  {
    Element rep = DocumentHelper.createElement(
      QName.get(req.body.getName(), req.body.getNamespaceURI()));
    field(rep, "opcode", repOpcode);
    req.repOpcode = repOpcode;
    return rep;
  } // --- end of reply() ---

  /** Adds a scalar field; returns body. */
  public static Element field(Element body, String name, String text)
  {
    body.addElement(QName.get(name, body.getNamespace())).setText(text == null ? "" : text);
    return body;
  } // --- end of field() ---

  /** Adds a repeated entry {@code <item name="NAME">TEXT</item>}; returns body. */
  public static Element item(Element body, String name, String text)
  {
    body.addElement(QName.get("item", body.getNamespace()))
        .addAttribute("name", name).setText(text == null ? "" : text);
    return body;
  } // --- end of item() ---

  /** Text of a scalar field, trimmed, or null when absent. */
  public static String text(Element body, String name)
  {
    Element e = body.element(name);
    return e == null ? null : e.getTextTrim();
  } // --- end of text() ---

  /** Texts of all items with this name (all items when name is null), in order. */
  public static List<String> items(Element body, String name)
  {
    List<String> ret = new ArrayList<String>();
    for (Element e : body.elements("item"))
    {
      if (name == null || name.equals(e.attributeValue("name"))) ret.add(e.getTextTrim());
    }
    return ret;
  } // --- end of items() ---
} // --- end of Msg ---
