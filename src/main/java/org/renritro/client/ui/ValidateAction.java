package org.renritro.client.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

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

// validates the single selected voucher through the OFS
@SuppressWarnings("serial")
class ValidateAction extends AbstractAction
{
    /**
     * Validates exactly one selected voucher and pays for it with 4 unspent tokens.
     */
    final HomePane homePane;

    ValidateAction(HomePane pane, String text)
    {
        super(text);
        homePane = pane;
        this.pane = null;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        if (pane != null) { actionPerformedOnPane(actionEvent); return; }

        // pop up an error if they didn't select just one
        if (HomePane.voucherTableOf(homePane).getSelectedRowCount() != 1)
        {
            HomePane.showActionError(homePane, "no vouchers to validate", "none selected",
                                      "please select exactly one voucher to validate");
            return;
        }
            
        // check token available
        ArrayList<XMLToken> safeTokens = HomePane.tokenModelOf(homePane).getAvailableTokens(4);
        // A null result means fewer than 4 tokens are available.
        if (safeTokens == null)
        {
            HomePane.showActionError(homePane, "insufficient tokens for validate",
                                      "you need 4 unspent tokens in your safe for this operation.",
                                      "please purchase tokens first.");
            return;
        }

        // get the selected voucher
        int selRow = HomePane.voucherTableOf(homePane).getSelectedRow();
        // Converts the view row to a model row because the table has a row sorter.
        selRow = HomePane.voucherTableOf(homePane).convertRowIndexToModel(selRow);

        XMLVoucher voucher = HomePane.voucherModelOf(homePane).getVoucherAtRow(selRow);
        if (voucher == null)
        {
            Log.error("Could not find voucher in list for row " + (selRow+1));
            HomePane.showSelectionError(homePane, "illegal voucher selection", "not found in table");
            return;
        }

        Hashtable<XMLVoucher,String> vouchers = HomePane.voucherModelOf(homePane).getVoucherList();
        String sdsFile = vouchers.get(voucher);

        XMPPConnection conn = HomePane.pluginOf(homePane).getOFSConnection();
        VsState stData = HomePane.pluginOf(homePane).getVsState();
        VsSecrets secData = HomePane.pluginOf(homePane).getLoginSecrets();

        OFSMessage val = new OFSMessage();
        val.setType(IQ.Type.SET);
        val.setFrom(conn.getUser());
        val.setTo(conn.getHost());
        // Validate, split and merge all use the "valid_" packet-ID prefix and the REQ_revalidate
        // opcode; the action is told apart by vReq.setAction.
        val.setPacketID("valid_"+stData.getNextOFSid());
        val.setOpcode("REQ_revalidate");
        val.setVoucher_publisher(secData.getPublisher());
        
        VoucherRequest vReq = new VoucherRequest();
        vReq.setAction("validate");
        vReq.setSigningVS(secData.getVSnumber());
        vReq.setFolderHash(new String(secData.getVoucherIndex()));
        vReq.setFolderCap(secData.getVouchRWCap());
        HashMap<String,XMLVoucher> inpVouchers = vReq.getVouchers();
        inpVouchers.put(sdsFile, voucher);
        vReq.setInitialized();
        val.setVouchReq(vReq);
        
        // put selected tokens in VRQ as payment
        for (int iii = 0; iii < 4; iii++)
        {
            vReq.addPaymentToken(safeTokens.get(iii));
        }

        // visually denote committedTokens
        List<XMLToken> tokList = HomePane.tokenModelOf(homePane).getAllTokens();
        // The highlight assumes the paid tokens sit next to each other in the token list. If they
        // are not found, or are out of order, the problem is logged and the request is still sent.
        int start = tokList.indexOf(safeTokens.get(0));
        int end = tokList.indexOf(safeTokens.get(safeTokens.size()-1));
        if (start == -1 || end == -1 || start > end)
        {
            Log.error("Inconsistent indices seen trying to select commmitted tokens");
        }
        else
        {
            HomePane.tokenTableOf(homePane).setRowSelectionInterval(start, end);
        }

        // The details are signed first and then encrypted for the VP key. A failure at either step
        // returns before anything is committed.
        if (!vReq.signDetails(secData.getPrivKey()))
        {
            Log.error("Unable to sign VR with VS privkey");
            HomePane.showRequestError(homePane, "could not sign voucherRequest!");
            return;
        }

        if (!vReq.encryptDetails(secData.getVPKey(), true))
        {
            Log.error("Unable to encrypt VR with VP pubkey");
            HomePane.showRequestError(homePane, "could not encrypt voucherRequest for VP!");
            return;
        }

        // send val, wait for reply
        homePane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        ArrayList<XMLVoucher> vList = new ArrayList<XMLVoucher>(1);
        vList.add(voucher);
        // Vouchers and tokens are committed before sending. processValidateReply uncommits them on
        // an error reply.
        HomePane.voucherModelOf(homePane).commitVouchers(vList);
        HomePane.tokenModelOf(homePane).commitTokens(safeTokens);

        putValue(val.getPacketID(), val);

        PacketIDFilter pFilter = new PacketIDFilter(val.getPacketID());
        PacketCollector repColl = conn.createPacketCollector(pFilter);
        conn.sendPacket(val);
        Log.debug(val.getOpcode() + " sent to OFS");
        stData.setLastActivity(val);

        // A thread of its own waits for up to getTimeout() for a reply with this packet ID, so
        // the wait cursor is painted; the reply is handled on the Swing thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final IQ reply = (IQ)repColl.nextResult(HomePane.pluginOf(homePane).getTimeout());
                repColl.cancel();
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // need to break reply into errorcase and normal
                        OFSMessage rep = null;

                        // reply == null on timeout
                        homePane.setCursor(null);
                        if (reply == null)
                        {
                            // On timeout, a REP_validation reply with errcode 504 is built,
                            // addressed as if it came from the server, so the listener handles it
                            // like any other reply.
                            rep = new OFSMessage();
                            rep.setOpcode("REP_validation");
                            rep.setFrom(val.getTo());
                            rep.setTo(val.getFrom());
                            rep.setPacketID(val.getPacketID());
                            rep.setType(IQ.Type.ERROR);
                            rep.setErrcode(504);
                            rep.setErrmsg("timed out");
                        }
                        else
                        {
                            rep = (OFSMessage)reply;
                        }

                        HomePane.pluginOf(homePane).getOFSListener().processPacket(rep);
                    }
                });
            }
        }).start();
    }

    // --- the form built on the pane ---

  final ValidatePane pane;
  ValidateAction(ValidatePane pane, String text) {
    super(text);
    this.pane = pane;
    homePane = pane.m_ParentHome;
  }
  private void actionPerformedOnPane(ActionEvent actionEvent) {
    // Get the table that has the data and the selected voucher.

    VoucherTableModel vtm =
      pane.m_ParentHome.getVoucherModel();

    // Exactly one voucher must be selected.

    ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers(); 
    if (selVouchers.size() < 1) {
      String errmsg = "please select exactly one voucher to validate";
      pane.showError("no vouchers to validate", "none selected", errmsg);
      return;
    }
    else if (selVouchers.size() > 1) {
      String errmsg = "please select exactly one voucher to validate";
      pane.showError("too many vouchers to validate", "more than one " +
          "selected", errmsg);
      return;
    }

    // Look in the tokens table for 4 tokens to pay for the validation.

    TokenTableModel ttm =
      pane.m_ParentHome.getTokenModel();
    // Any four available tokens are taken, regardless of the selected voucher's issuer, and null
    // means fewer than four.
    ArrayList<XMLToken> safeTokens = ttm.getAvailableTokens(4);
    if (safeTokens == null) {
      // The user sees the error before the tab switch.
      String errmsg = "you need 4 unspent tokens in your safe for this " +
          "operation.";
      pane.showError("insufficient tokens for validate", errmsg,
          "please purchase tokens first.");
      TabManager tm = pane.m_Plugin.getTabManager();
      // Mark this pane as waiting for tokens and switch tabs.
      tm.setPendingTokens(tm.getValidatePane());  
      tm.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
      tm.makeTransition();
      return;
    }

    // Find the file associated with the selected voucher.

    XMLVoucher voucher = selVouchers.get(0);
    Hashtable<XMLVoucher, String> vouchers = vtm.getVoucherList();
    String sdsFile = vouchers.get(voucher);

    // Put it into OFS message format.

    XMPPConnection conn = pane.m_Plugin.getOFSConnection();
    VsState stData = pane.m_Plugin.getVsState();
    VsSecrets secData = pane.m_Plugin.getLoginSecrets();

    OFSMessage val = new OFSMessage();
    val.setType(IQ.Type.SET);
    val.setFrom(conn.getUser());
    // The request is addressed to the connection's host.
    val.setTo(conn.getHost());  
    val.setPacketID("valid_" + stData.getNextOFSid());   
    val.setOpcode("REQ_revalidate");
    val.setVoucher_publisher(secData.getPublisher());

    // Add details particular to the validation operation.

    // Construct the VoucherRequest using all the header data gathered in the
    // previous steps, plus the voucher selected for validation.

    VoucherRequest vReq = new VoucherRequest();

    vReq.setAction("validate");
    vReq.setSigningVS(secData.getVSnumber());
    vReq.setFolderHash(new String(secData.getVoucherIndex()));
    vReq.setFolderCap(secData.getVouchRWCap());

    // Add the voucher to the VoucherRequest, keyed by its file.

    HashMap<String, XMLVoucher> inpVouchers = vReq.getVouchers();
    inpVouchers.put(sdsFile, voucher);

    // Tokens are added after initialization, and signing and encryption below cover them.
    vReq.setInitialized();
    val.setVouchReq(vReq);

    for (int iii = 0; iii < 4; ++iii) {
      vReq.addPaymentToken(safeTokens.get(iii)); 
    }

    // Sign, then encrypt it.

    if (!vReq.signDetails(secData.getPrivKey())) {
      Log.error("Unable to sign VR with VS privkey");
      pane.showError("could not sign voucherRequest!");
      return;
    }

    // Encrypt with the Voucher Publisher's public key.

    if (!vReq.encryptDetails(secData.getVPKey(), true)) {
      Log.error("Unable to encrypt VR with VP pubkey");
      pane.showError("could not encrypt voucherRequest for VP!");
      return;
    }

    // Commit resources now, before sending the request.

    vtm.commitVouchers(selVouchers);
    ttm.commitTokens(safeTokens);
    vtm.deselectAll();

    // Send the message and supply a listener for the reply.

    PacketIDFilter pFilter = new PacketIDFilter(val.getPacketID());
    // The collector is created before sending so that a fast reply can't be missed.
    PacketCollector repColl = conn.createPacketCollector(pFilter);

    pane.m_ParentHome.setCursor(pane.M_WaitCursor);
    pane.setButtonState(false);
    conn.sendPacket(val); 
    stData.setLastActivity(val);

    // A thread of its own waits until a reply with the same packet ID arrives or the plugin
    // timeout runs out, so the wait cursor is painted; the reply is handled on the Swing thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        final IQ reply = (IQ)repColl.nextResult(pane.m_Plugin.getTimeout());
        repColl.cancel();
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            // Fake a reply if no reply comes within the timeout.
            OFSMessage rep = null;
            pane.m_ParentHome.setCursor(null);
            pane.setButtonState(true);
            // The synthesized reply keeps the request's packet ID with sender and receiver
            // swapped, so the listener can match it.
            if (reply == null) {
              // fake a timeout error response
              rep = new OFSMessage();
              rep.setOpcode("REP_validation");
              rep.setFrom(val.getTo());
              rep.setTo(val.getFrom());
              rep.setPacketID(val.getPacketID());
              rep.setType(IQ.Type.ERROR);
              rep.setErrcode(504);  
              rep.setErrmsg("timed out");
            }
            else {
              rep = (OFSMessage)reply;
            }
            pane.m_Plugin.getOFSListener().processPacket(rep);
          }
        });
      }
    }).start();
  }
}
