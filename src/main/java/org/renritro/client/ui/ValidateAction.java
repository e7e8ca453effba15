package org.renritro.client.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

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
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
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
            Log.error(new StringBuilder().append("Could not find voucher in list for row ").append((selRow+1)).toString());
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

        IQ reply = null;
        putValue(val.getPacketID(), val);

        PacketIDFilter pFilter = new PacketIDFilter(val.getPacketID());
        PacketCollector repColl = conn.createPacketCollector(pFilter);
        conn.sendPacket(val);
        Log.debug(val.getOpcode() + " sent to OFS");
        stData.setLastActivity(val);

        // need to break reply into errorcase and normal
        OFSMessage rep = null;
        // This blocks the calling thread for up to getTimeout() while waiting for a reply with
        // this packet ID.
        reply = (IQ)repColl.nextResult(HomePane.pluginOf(homePane).getTimeout());

        // reply == null on timeout
        homePane.setCursor(null);
        if (reply == null)
        {
            // On timeout, a REP_validation reply with errcode 504 is built, addressed as if it
            // came from the server, so the listener handles it like any other reply.
            rep = new OFSMessage();
            rep.setOpcode("REP_validation");
            rep.setFrom(val.getTo());
            rep.setTo(val.getFrom());
            rep.setPacketID(val.getPacketID());
            rep.setErrcode(504);
            rep.setErrmsg("timed out");
        }
        else
        {
            rep = (OFSMessage)reply;
        }

        HomePane.pluginOf(homePane).getOFSListener().processPacket(rep);
    }
}
