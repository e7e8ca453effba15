// Stand-in for the OFS gateway network (loopback only): not part of the client.
package standin;

import java.util.Map;

import org.dom4j.Element;

/** The gateway's own requests: network discovery, asset prices, publisher list. */
public final class OfsService
{
  private OfsService() {}

  public static void register(StandInNetwork net)
  {
    net.register("vsc_ofs", "REQ_discover_net", OfsService::discoverNet);
    net.register("vsc_ofs", "REQ_asset_prices", OfsService::assetPrices);
    net.register("vsc_ofs", "REQ_publisher_list", OfsService::publisherList);
  } // --- end of register() ---

  /** DHT and SDS addresses (this process, first port), the publisher's key and assets. */
  static Element discoverNet(Request req) throws Fault
  {
    Element rep = Msg.reply(req, "REP_network_details");
    Store st = req.network.getStore();
    String pubName = Msg.text(req.body, "voucher_publisher");
    Store.Publisher pub = pubName == null ? null : st.m_Publishers.get(pubName);
    if (pub == null) throw new Fault(404, "unknown publisher " + pubName);
    String addr = "127.0.0.1:" + st.m_Ports.get(0);
    Msg.field(rep, "voucher_publisher", pub.m_Name);
    Msg.field(rep, "dht_domain", st.m_DHTDomain);
    Msg.field(rep, "sds_domain", st.m_SDSDomain);
    Msg.field(rep, "vp_pubkey", Crypto.publicKeyText(pub.m_Keys.getPublic()));
    Msg.item(rep, "dht_node", addr);
    Msg.item(rep, "sds_gateway", addr);
    for (Map.Entry<String, Map<String, String>> a : pub.m_Assets.entrySet())
    {
      StringBuilder conf = new StringBuilder(a.getKey());
      for (Map.Entry<String, String> kv : a.getValue().entrySet())
      {
        conf.append(';').append(kv.getKey()).append('=').append(kv.getValue());
      }
      Msg.item(rep, "asset", conf.toString());
    }
    return rep;
  } // --- end of discoverNet() ---

  /** Currency names and the price of each lookup unit in each currency. */
  static Element assetPrices(Request req)
  {
    Element rep = Msg.reply(req, "REP_asset_prices");
    Store st = req.network.getStore();
    for (Map.Entry<String, String> c : st.m_Currencies.entrySet())
    {
      Msg.item(rep, "currency", c.getKey() + "=" + c.getValue());
    }
    for (Map.Entry<String, Map<String, Double>> u : st.m_Prices.entrySet())
    {
      for (Map.Entry<String, Double> p : u.getValue().entrySet())
      {
        Msg.item(rep, "price", u.getKey() + ":" + p.getKey() + "=" + p.getValue());
      }
    }
    return rep;
  } // --- end of assetPrices() ---

  /** Names of all publishers, in seed order. */
  static Element publisherList(Request req)
  {
    Element rep = Msg.reply(req, "REP_publisher_list");
    for (String name : req.network.getStore().m_Publishers.keySet())
    {
      Msg.item(rep, "publisher", name);
    }
    return rep;
  } // --- end of publisherList() ---
} // --- end of OfsService ---
