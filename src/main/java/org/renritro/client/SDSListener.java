package org.renritro.client;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentException;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.renritro.client.ui.HomePane;
import org.renritro.client.ui.TabManager;

/**
 * Smack listener for replies from the SDS (safe storage). Asynchronous replies reach it through
 * the filters added by packet id; synchronous callers hand their reply to processPacket.
 */
public final class SDSListener implements PacketListener
{
  private SafeClient m_Plugin;

  // The SDS connection opened by SafeClient.openSDS
  private XMPPConnection m_SDSConnection;

  // Filters of the requests whose replies are awaited here, by packet id
  private ConcurrentHashMap<String, PacketFilter> m_Filters;

  // Accepts a packet when the filter added for its id does
  private PacketFilter m_ReplyFilter;

  public SDSListener(SafeClient plugin)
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
  } // --- end of SDSListener() ---

  public XMPPConnection getSDSConnection()
  {
    return m_SDSConnection;
  } // --- end of getSDSConnection() ---

  // Take over a (new) SDS connection and listen there for the awaited replies.
  public void setSDSConnection(XMPPConnection conn)
  {
    if (m_SDSConnection != null) m_SDSConnection.removePacketListener(this);
    m_SDSConnection = conn;
    if (conn != null) conn.addPacketListener(this, m_ReplyFilter);
  } // --- end of setSDSConnection() ---

  public void closeSDSConnection()
  {
    if (m_SDSConnection != null)
    {
      m_SDSConnection.removePacketListener(this);
      m_SDSConnection.disconnect();
      m_SDSConnection = null;
    }
    m_Filters.clear();
  } // --- end of closeSDSConnection() ---

  // Route the reply to the request with this packet id to this listener.
  public void addFilter(String id, PacketFilter filter)
  {
    m_Filters.put(id, filter);
  } // --- end of addFilter() ---

  @Override
  public void processPacket(Packet packet)
  {
    if (packet.getPacketID() != null) m_Filters.remove(packet.getPacketID());
    if (packet instanceof SDSMessage) processPacket((SDSMessage) packet);
    else Log.error("Unexpected packet from SDS: " + packet.toXML());
  } // --- end of processPacket(Packet) ---

  // Dispatch one SDS reply by its opcode.
  public void processPacket(SDSMessage msg)
  {
    String opcode = msg.getOpcode();
    if (opcode == null)
    {
      Log.error("SDS reply without opcode, id " + msg.getPacketID());
      return;
    }
    switch (opcode)
    {
      case "REP_voucher_list":
        recordVoucherList(msg);
        break;
      case "REP_token_list":
        recordTokenList(msg);
        break;
      case "REP_payment_list":
        if (m_Plugin.getTabManager().getHousekeepingPane() != null)
          m_Plugin.getTabManager().getHousekeepingPane().recordPayments(msg);
        break;
      case "REP_payment_deleted":
        if (m_Plugin.getTabManager().getHousekeepingPane() != null)
          m_Plugin.getTabManager().getHousekeepingPane().processDelPendPmtReply(msg);
        break;
      case "REP_receipt_stored":
        if (m_Plugin.getTabManager().getNewReceiptPane() != null)
          m_Plugin.getTabManager().getNewReceiptPane().processRctStoreReply(msg);
        break;
      case "REP_receipt_list":
        if (m_Plugin.getTabManager().getReceiptsPane() != null)
          m_Plugin.getTabManager().getReceiptsPane().recordReceipts(msg);
        break;
      default:
        Log.error("Unexpected SDS reply " + opcode);
    }
  } // --- end of processPacket(SDSMessage) ---

  // REP_voucher_list: the encrypted vouchers by file go to the home pane, which decrypts them when
  // the voucher list is rebuilt (M_HOME_VOUCH_REGEN).
  private void recordVoucherList(SDSMessage msg)
  {
    TabManager tm = m_Plugin.getTabManager();
    HomePane hp = tm.getHomePane();
    if (hp == null || listFailed(tm, hp, msg, "vouchers")) return;
    hp.recordVouchers(new Hashtable<String, String>(msg.getItems()));
    tm.queueTransition(Integer.valueOf(TabManager.M_HOME_VOUCH_REGEN));
    tm.makeTransition();
  } // --- end of recordVoucherList() ---

  // REP_token_list: each file decrypted with the safe's key and parsed; the home pane merges them
  // (M_HOME_TOKEN_REGEN), told how many files there were.
  private void recordTokenList(SDSMessage msg)
  {
    TabManager tm = m_Plugin.getTabManager();
    HomePane hp = tm.getHomePane();
    if (hp == null || listFailed(tm, hp, msg, "tokens")) return;
    LinkedHashMap<String, String> files = msg.getItems();
    ArrayList<XMLToken> tokens = new ArrayList<XMLToken>(files.size());
    for (String file : files.keySet())
    {
      String xml = EncodingUtils.getStrFromBase64PubkeyEnc(files.get(file),
                                                           m_Plugin.getLoginSecrets().getPrivKey());
      try
      {
        tokens.add(XMLToken.getTokenRep(xml));
      }
      catch (DocumentException de)
      {
        Log.error("Token file " + file + " would not decrypt or parse", de);
      }
    }
    hp.recordTokens(tokens, files.size());
    tm.queueTransition(Integer.valueOf(TabManager.M_HOME_TOKEN_REGEN));
    tm.makeTransition();
  } // --- end of recordTokenList() ---

  // An error reply to a listing: logged and shown, the wait cursor dropped.
  private boolean listFailed(TabManager tm, HomePane hp, SDSMessage msg, String what)
  {
    if (msg.getType() != IQ.Type.ERROR) return false;
    Log.error("Listing " + what + " failed: " + msg.getErrcode() + " " + msg.getErrmsg());
    hp.setCursor(null);
    tm.showError("cannot list the " + what + " in your safe", msg.getErrmsg());
    return true;
  } // --- end of listFailed() ---
} // --- end of SDSListener ---
