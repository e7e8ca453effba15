/*
 * Runs the split button's action: it requires exactly one selected voucher, 12 available tokens
 * and gram amounts that fit the voucher, then builds, signs and encrypts a split request and sends
 * it over the XMPP connection. Everything it reads comes from the owning SplitPane, namely the
 * voucher and token models, the split values, and the plugin's connection, state and secrets. The
 * matching reply, or a timeout error built locally, goes to the plugin's OFS listener.
 */
package org.renritro.client.ui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.AbstractAction;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.Log;
import org.renritro.client.OFSMessage;
import org.renritro.client.VoucherRequest;
import org.renritro.client.VsSecrets;
import org.renritro.client.VsState;
import org.renritro.client.XMLToken;
import org.renritro.client.XMLVoucher;

/**
 * Split action requesting the outputs in <b>GRAMS</b>
 */
class GramsSplitActionB extends AbstractAction
{
  /**
   * The pane whose models, split values, plugin and error display the action uses; fixed at
   * construction.
   */
  final SplitPane owner;

  /** prepare the Split action with the given button text */
  GramsSplitActionB(SplitPane pane, String text)
  {
    super(text);
    owner = pane;
  }

  public void actionPerformed(ActionEvent actionEvent)
  {
    // get input vouchers and tokens
    VoucherTableModel vtm = owner.m_ParentHome.getVoucherModel();
    ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
    if (selVouchers.size() < 1)
    {
      owner.showError("cannot perform split", "no vouchers selected",
                  "please select a voucher to split");
      return;
    }
    if (selVouchers.size() > 1)
    {
      owner.showError("too many vouchers to split", "more than one selected",
                  "please select exactly one voucher to split");
      return;
    }

    int tokCost = 12;
    TokenTableModel ttm = owner.m_ParentHome.getTokenModel();
    // A null list is handled as too few tokens; otherwise all of the first 12 entries are used
    // below, so at least 12 must be present.
    ArrayList<XMLToken> safeTokens = ttm.getAvailableTokens(tokCost);
    TabManager tm = owner.m_Plugin.getTabManager();
    if (safeTokens == null)
    {
      String errMsg = "you need "+tokCost+" unspent tokens in your safe ";
      errMsg += "for this operation.";
      owner.showError("insufficient tokens for split", errMsg,
                  "please purchase tokens first.");
      // hand over to the tab manager with the split pane pending
      tm.setPendingTokens(tm.getSplitPane());
      tm.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
      tm.makeTransition();
      return;
    }

    // get input voucher and verify that split can proceed
    XMLVoucher vouch = selVouchers.get(0);
    // Entries 0 to 4 hold gram outputs and entry 5 the remainder; the returned array is the pane's
    // field itself.
    double[] splitValues = owner.getSplitValues();
    double outTotGr = 0.0;
    for (int iii=0; iii<5; iii++)
      outTotGr += splitValues[iii];
    double rem = splitValues[5];
    // Only a positive remainder counts, so outputs 3.0 and 2.0 with remainder -0.5 total 5.0.
    if (rem > 0.0) outTotGr += rem;
    if (outTotGr > vouch.baseUnitValue())
    {
      owner.showError("could not execute split", "output weight exceeds input",
                      "adjust output values or select a different voucher");
      return;
    }
    // When the total equals the remainder the five outputs add to zero, e.g. all zero with
    // remainder 2.0 gives 2.0 == rem and is refused.
    if (outTotGr <= 0.0 || outTotGr == rem)
    {
      owner.showError("could not execute split", "no split values specified",
                      "please enter at least one split value");
      return;
    }

    // should now be OK to actually do the split
    XMPPConnection conn = owner.m_Plugin.getOFSConnection();
    VsState stData = owner.m_Plugin.getVsState();
    VsSecrets secData = owner.m_Plugin.getLoginSecrets();
    OFSMessage split = new OFSMessage();
    split.setType(IQ.Type.SET);
    split.setFrom(conn.getUser());
    split.setTo(conn.getHost());
    // The reply collector below filters on this exact packet ID.
    split.setPacketID("valid_" + stData.getNextOFSid());
    split.setOpcode("REQ_revalidate");
    split.setVoucher_publisher(secData.getPublisher());
    VoucherRequest vReq = new VoucherRequest();
    vReq.setAction("split");
    vReq.setSigningVS(secData.getVSnumber());
    vReq.setFolderHash(new String(secData.getVoucherIndex()));
    vReq.setFolderCap(secData.getVouchRWCap());
    for (int iii=0; iii<5; iii++)
    {
      if (splitValues[iii] > 0.0) vReq.addOutputValue(splitValues[iii], "GRAMS");
    }
    split.setVouchReq(vReq);

    // add vouchers to the VR
    Hashtable<XMLVoucher,String> vouchers = vtm.getVoucherList();  // fs filenames
    HashMap<String, XMLVoucher> inpVouchers = vReq.getVouchers();  // list for VR
    String sdsFile = vouchers.get(vouch);
    inpVouchers.put(sdsFile, vouch);
    vReq.setInitialized();

    // add tokens to VR
    for (int iii=0; iii<tokCost; iii++) vReq.addPaymentToken(safeTokens.get(iii));
    // Signing precedes encryption; a failure in either returns before the voucher and tokens are
    // committed or the packet is sent.
    if (!vReq.signDetails(secData.getPrivKey()))
    {
      Log.error("Unable to sign split VR with VS privkey");
      owner.showError("could not sign voucherRequest!");
      return;
    }
    if (!vReq.encryptDetails(secData.getVPKey(), true))
    {
      Log.error("Unable to encrypt split VR with VP pubkey");
      owner.showError("could not encrypt voucherRequest for VP!");
      return;
    }

    // have all we need to perform split; mark vouchers and tokens
    // unavailable until response is received or error occurs
    vtm.commitVouchers(selVouchers);
    ttm.commitTokens(safeTokens);

    PacketIDFilter pFilter = new PacketIDFilter(split.getPacketID());
    // Creating the collector before sending means a reply that comes back at once is still caught.
    PacketCollector repColl = conn.createPacketCollector(pFilter);
    owner.m_ParentHome.setCursor(owner.M_WaitCursor);
    owner.setButtonState(false);          // disable button temporarily
    conn.sendPacket(split);
    stData.setLastActivity(split);
    OFSMessage rep = null;
    // The calling thread waits here until a matching packet arrives or the plugin timeout ends, in
    // which case reply is null.
    IQ reply = (IQ)repColl.nextResult(owner.m_Plugin.getTimeout()); // block for response
    repColl.cancel();
    owner.m_ParentHome.setCursor(null);
    owner.setButtonState(true);
    // A timeout is turned into an ERROR reply with code 504, sent from server to user and carrying
    // the request's packet ID.
    if (reply == null)
    {
      rep = new OFSMessage();
      rep.setOpcode("REP_validation");
      rep.setFrom(split.getTo());
      rep.setTo(split.getFrom());
      rep.setPacketID(split.getPacketID());
      rep.setType(IQ.Type.ERROR);
      rep.setErrcode(504);
      rep.setErrmsg("timed out");
    }
    else rep = (OFSMessage)reply;
    // Real or local, the reply goes to the OFS listener as an OFSMessage.
    owner.m_Plugin.getOFSListener().processPacket(rep);
  }
}
