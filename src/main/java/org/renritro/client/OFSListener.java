package org.renritro.client;

import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.client.ui.HousekeepingPane;
import org.renritro.client.ui.TabManager;

/**
 * Smack listener for replies from the OFS gateway. Asynchronous replies reach it through the
 * filters added by packet id; synchronous callers hand their reply to processPacket themselves.
 */
public final class OFSListener implements PacketListener
{
  private SafeClient m_Plugin;

  // The OFS connection this listener is registered on
  private XMPPConnection m_OFSConnection;

  // Filters of the requests whose replies are awaited here, by packet id
  private ConcurrentHashMap<String, PacketFilter> m_Filters;

  // Accepts a packet when the filter added for its id does
  private PacketFilter m_ReplyFilter;

  public OFSListener(SafeClient plugin)
  {
    m_Plugin = plugin;
    m_Filters = new ConcurrentHashMap<String, PacketFilter>();
    m_ReplyFilter = new PacketFilter()
    {
      @Override
      public boolean accept(Packet packet)
      {
        String id = packet.getPacketID();
        PacketFilter pf = (id == null) ? null : m_Filters.get(id);
        return pf != null && pf.accept(packet);
      }
    };
  } // --- end of OFSListener() ---

  public XMPPConnection getOFSConnection()
  {
    return m_OFSConnection;
  } // --- end of getOFSConnection() ---

  // Take over a (new) OFS connection and listen there for the awaited replies.
  public void setOFSConnection(XMPPConnection conn)
  {
    if (m_OFSConnection != null) m_OFSConnection.removePacketListener(this);
    m_OFSConnection = conn;
    if (conn != null) conn.addPacketListener(this, m_ReplyFilter);
  } // --- end of setOFSConnection() ---

  public void closeOFSConnection()
  {
    if (m_OFSConnection != null)
    {
      m_OFSConnection.removePacketListener(this);
      m_OFSConnection.disconnect();
      m_OFSConnection = null;
    }
    m_Filters.clear();
  } // --- end of closeOFSConnection() ---

  // Route the reply to the request with this packet id to this listener.
  public void addFilter(String id, PacketFilter filter)
  {
    m_Filters.put(id, filter);
  } // --- end of addFilter() ---

  @Override
  public void processPacket(Packet packet)
  {
    if (packet.getPacketID() != null) m_Filters.remove(packet.getPacketID());
    if (packet instanceof OFSMessage) processPacket((OFSMessage) packet);
    else Log.error("Unexpected packet from OFS: " + packet.toXML());
  } // --- end of processPacket(Packet) ---

  // Dispatch one OFS reply by its opcode.
  public void processPacket(OFSMessage msg)
  {
    String opcode = msg.getOpcode();
    if (opcode == null)
    {
      Log.error("OFS reply without opcode, id " + msg.getPacketID());
      return;
    }
    switch (opcode)
    {
      case "REP_network_details":
        recordNetworkDetails(msg);
        break;
      case "REP_validation":
        recordValidation(msg);
        break;
      default:
        Log.error("Unexpected OFS reply " + opcode);
    }
  } // --- end of processPacket(OFSMessage) ---

  // REP_network_details: DHT and SDS addresses, the publisher's key and asset configuration
  // go into the secrets; then the login pass goes on with the safe queries.
  private void recordNetworkDetails(OFSMessage msg)
  {
    TabManager tm = m_Plugin.getTabManager();
    if (msg.getType() == IQ.Type.ERROR)
    {
      Log.error("Network discovery failed: " + msg.getErrcode() + " " + msg.getErrmsg());
      tm.showError("cannot obtain the network configuration", msg.getErrmsg(),
                   "please log in again later");
      endLoginPass(tm);
      return;
    }
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    try
    {
      secrets.setDHTNodes(addresses(msg.getItemTexts("dht_node")));
      secrets.setDHTDomain(msg.getField("dht_domain"));
      secrets.setSDSGateways(addresses(msg.getItemTexts("sds_gateway")));
      secrets.setSDSDomain(msg.getField("sds_domain"));
      byte[] keyBytes = StringUtils.decodeBase64(msg.getField("vp_pubkey"));
      PublicKey vpKey =
        KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
      secrets.setVPKey(vpKey);
    }
    catch (Exception e)
    {
      Log.error("Bad network details reply", e);
      tm.showError("cannot use the network configuration", "invalid reply from gateway");
      endLoginPass(tm);
      return;
    }
    VPAssetConfig.m_AssetConfig.clear();
    for (String asset : msg.getItemTexts("asset"))
    {
      VPAssetConfig.m_AssetConfig.put(asset.substring(0, asset.indexOf(';')), asset);
    }

    // Now the safe's contents: tokens and vouchers, then the outstanding payments.
    if (!tm.querySafeContents(false))
    {
      endLoginPass(tm);
      return;
    }
    HousekeepingPane hkp = tm.getHousekeepingPane();
    hkp.queryPayments(false);
  } // --- end of recordNetworkDetails() ---

  // REP_validation (validate, split, merge, token purchase, reissue): the home pane swaps the
  // committed vouchers for the new ones, then the safe's token list is fetched again.
  private void recordValidation(OFSMessage msg)
  {
    TabManager tm = m_Plugin.getTabManager();
    if (tm.getHomePane() == null) return;
    tm.getHomePane().processValidateReply(msg);
    if (msg.getType() == IQ.Type.ERROR)
    {
      Log.error("Voucher request refused: " + msg.getErrcode() + " " + msg.getErrmsg());
      tm.showError("the publisher did not carry out the request", msg.getErrmsg());
      return;
    }
    tm.queryTokens(null, true);
  } // --- end of recordValidation() ---

  // HOST:PORT texts as socket addresses
  private static ArrayList<InetSocketAddress> addresses(ArrayList<String> hostPorts)
  {
    ArrayList<InetSocketAddress> ret = new ArrayList<InetSocketAddress>(hostPorts.size());
    for (String hp : hostPorts)
    {
      int colon = hp.lastIndexOf(':');
      ret.add(new InetSocketAddress(hp.substring(0, colon),
                                    Integer.parseInt(hp.substring(colon + 1).trim())));
    }
    return ret;
  } // --- end of addresses() ---

  // The login pass ends as it does with nothing to process: menu and default status bar.
  private void endLoginPass(TabManager tm)
  {
    tm.queueTransition(Integer.valueOf(TabManager.M_WORK_DHT_REGEN));
    tm.makeTransition();
  } // --- end of endLoginPass() ---
} // --- end of OFSListener ---
