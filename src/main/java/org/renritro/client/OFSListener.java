package org.renritro.client;

import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.client.ui.HousekeepingPane;
import org.renritro.client.ui.TabManager;

/**
 * Smack listener for replies from the OFS gateway. Asynchronous replies reach it through the
 * filters added by packet id; synchronous callers hand their reply to processPacket themselves.
 */
public final class OFSListener extends VsListener<OFSMessage>
{
  public OFSListener(SafeClient plugin)
  {
    super(plugin, "OFS", OFSMessage.class);
  } // --- end of OFSListener() ---

  // Take over a (new) OFS connection and listen there for the awaited replies.
  public void setOFSConnection(XMPPConnection conn)
  {
    setConnection(conn);
  } // --- end of setOFSConnection() ---

  @Override
  protected boolean dispatch(String opcode, OFSMessage msg)
  {
    switch (opcode)
    {
      case "REP_network_details":
        recordNetworkDetails(msg);
        return true;
      case "REP_validation":
        recordValidation(msg);
        return true;
      default:
        return false;
    }
  } // --- end of dispatch() ---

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
      endLoginPass();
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
      endLoginPass();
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
      endLoginPass();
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
  private void endLoginPass()
  {
    transition(TabManager.M_WORK_DHT_REGEN);
  } // --- end of endLoginPass() ---
} // --- end of OFSListener ---
