package org.renritro.client;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.dom4j.DocumentException;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.ui.HomePane;
import org.renritro.client.ui.TabManager;

/**
 * Smack listener for replies from the SDS (safe storage). Asynchronous replies reach it through
 * the filters added by packet id; synchronous callers hand their reply to processPacket.
 */
public final class SDSListener extends VsListener<SDSMessage>
{
  public SDSListener(SafeClient plugin)
  {
    super(plugin, "SDS", SDSMessage.class);
  } // --- end of SDSListener() ---

  // The SDS connection opened by SafeClient.openSDS
  public XMPPConnection getSDSConnection()
  {
    return getConnection();
  } // --- end of getSDSConnection() ---

  public void setSDSConnection(XMPPConnection conn)
  {
    setConnection(conn);
  } // --- end of setSDSConnection() ---

  public void closeSDSConnection()
  {
    closeConnection(true);
  } // --- end of closeSDSConnection() ---

  @Override
  protected boolean dispatch(String opcode, SDSMessage msg)
  {
    switch (opcode)
    {
      case "REP_voucher_list":
        recordVoucherList(msg);
        return true;
      case "REP_token_list":
        recordTokenList(msg);
        return true;
      case "REP_payment_list":
        if (m_Plugin.getTabManager().getHousekeepingPane() != null)
          m_Plugin.getTabManager().getHousekeepingPane().recordPayments(msg);
        return true;
      case "REP_payment_deleted":
        if (m_Plugin.getTabManager().getHousekeepingPane() != null)
          m_Plugin.getTabManager().getHousekeepingPane().processDelPendPmtReply(msg);
        return true;
      case "REP_receipt_stored":
        if (m_Plugin.getTabManager().getNewReceiptPane() != null)
          m_Plugin.getTabManager().getNewReceiptPane().processRctStoreReply(msg);
        return true;
      case "REP_receipt_list":
        if (m_Plugin.getTabManager().getReceiptsPane() != null)
          m_Plugin.getTabManager().getReceiptsPane().recordReceipts(msg);
        return true;
      default:
        return false;
    }
  } // --- end of dispatch() ---

  // REP_voucher_list: the encrypted vouchers by file go to the home pane, which decrypts them when
  // the voucher list is rebuilt (M_HOME_VOUCH_REGEN).
  private void recordVoucherList(SDSMessage msg)
  {
    TabManager tm = m_Plugin.getTabManager();
    HomePane hp = tm.getHomePane();
    if (hp == null || listFailed(tm, hp, msg, "vouchers")) return;
    hp.recordVouchers(new Hashtable<String, String>(msg.getItems()));
    transition(TabManager.M_HOME_VOUCH_REGEN);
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
    transition(TabManager.M_HOME_TOKEN_REGEN);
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
