// Stand-in for the OFS gateway network (loopback only): not part of the client.
package standin;

import java.io.File;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The stand-in network's whole state, loaded from the seed file (stubs/seed.xml) at start.
 * Publisher keys are generated at start. Handlers read and change it under the network's lock.
 */
public class Store
{
  /** A voucher publisher: its name, its key pair (made at start) and its assets. */
  public static class Publisher
  {
    public String m_Name;
    public KeyPair m_Keys;
    // asset name -> attributes of its seed <asset> element (units, lookup, display, ...)
    public final Map<String, Map<String, String>> m_Assets =
      new LinkedHashMap<String, Map<String, String>>();
  } // --- end of Publisher ---

  // The services of this network by class, each made on first use; they keep their state there.
  private final Map<Class<?>, Object> m_Services = new LinkedHashMap<Class<?>, Object>();

  /** This network's service of the class, made by {@code make} on first use. */
  public synchronized <T> T service(Class<T> type, Function<Store, T> make)
  {
    Object svc = m_Services.get(type);
    if (svc == null)
    {
      svc = make.apply(this);
      m_Services.put(type, svc);
    }
    return type.cast(svc);
  } // --- end of service() ---

  // The seed file's root, for sections other handlers read themselves.
  public Element m_Seed;

  // XMPP domains of the three services
  public String m_OFSDomain;
  public String m_SDSDomain;
  public String m_DHTDomain;

  // OFS ports named in the seed; StandInNetwork.start replaces them with the bound ones.
  public final List<Integer> m_Ports = new ArrayList<Integer>();

  public final Map<String, Publisher> m_Publishers = new LinkedHashMap<String, Publisher>();

  // currency code -> name, in seed order
  public final Map<String, String> m_Currencies = new LinkedHashMap<String, String>();

  // price lookup units (GAU, ...) -> currency code -> price of one unit
  public final Map<String, Map<String, Double>> m_Prices =
    new LinkedHashMap<String, Map<String, Double>>();

  public static Store load(File seed) throws Exception
  {
    Store st = new Store();
    Element root = new SAXReader().read(seed).getRootElement();
    st.m_Seed = root;
    for (Element e : root.elements("ofs"))
    {
      st.m_OFSDomain = e.attributeValue("domain");
      st.m_Ports.add(Integer.valueOf(e.attributeValue("port")));
    }
    st.m_SDSDomain = root.element("sds").attributeValue("domain");
    st.m_DHTDomain = root.element("dht").attributeValue("domain");
    for (Element e : root.elements("currency"))
    {
      st.m_Currencies.put(e.attributeValue("code"), e.attributeValue("name"));
    }
    for (Element e : root.elements("price"))
    {
      String units = e.attributeValue("units");
      Map<String, Double> byCurr = st.m_Prices.get(units);
      if (byCurr == null)
      {
        byCurr = new LinkedHashMap<String, Double>();
        st.m_Prices.put(units, byCurr);
      }
      byCurr.put(e.attributeValue("currency"), Double.valueOf(e.getTextTrim()));
    }
    for (Element e : root.elements("publisher"))
    {
      Publisher pub = new Publisher();
      pub.m_Name = e.attributeValue("name");
      pub.m_Keys = Crypto.newKeyPair();
      for (Element a : e.elements("asset"))
      {
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        for (int i = 0; i < a.attributeCount(); i++)
        {
          attrs.put(a.attribute(i).getName(), a.attribute(i).getValue());
        }
        pub.m_Assets.put(attrs.remove("name"), attrs);
      }
      st.m_Publishers.put(pub.m_Name, pub);
    }
    return st;
  } // --- end of load() ---
} // --- end of Store ---
