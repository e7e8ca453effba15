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

// merges the selected vouchers through the OFS
@SuppressWarnings("serial")
class MergeAction extends AbstractAction
{
    /**
     * Merges two or more selected vouchers and pays with 12 unspent tokens.
     */
    final HomePane homePane;

    MergeAction(HomePane pane, String text)
    {
        super(text);
        homePane = pane;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        // check user selects 2+ vouchers
        int numVouch = HomePane.voucherTableOf(homePane).getSelectedRowCount();
        // A single selected voucher is rejected as well as none.
        if (numVouch <= 1)
        {
            HomePane.showActionError(homePane, "no vouchers for merge", "none selected",
                                      "please select two or more vouchers to merge");
            return;
        }

        // check token available
        ArrayList<XMLToken> safeTokens = HomePane.tokenModelOf(homePane).getAvailableTokens(12);
        // A null result means fewer than 12 tokens are available.
        if (safeTokens == null)
        {
            HomePane.showActionError(homePane, "insufficient tokens for merge",
                                      "you need 12 unspent tokens in your safe for this operation.",
                                      "please purchase tokens first.");
            return;
        }

        XMPPConnection conn = HomePane.pluginOf(homePane).getOFSConnection();
        VsState stData = HomePane.pluginOf(homePane).getVsState();
        VsSecrets secData = HomePane.pluginOf(homePane).getLoginSecrets();

        OFSMessage merge = new OFSMessage();
        merge.setType(IQ.Type.SET);
        merge.setFrom(conn.getUser());
        merge.setTo(conn.getHost());
        merge.setPacketID("valid_"+stData.getNextOFSid());
        merge.setOpcode("REQ_revalidate");
        merge.setVoucher_publisher(secData.getPublisher());

        VoucherRequest vReq = new VoucherRequest();
        vReq.setAction("merge");
        vReq.setSigningVS(secData.getVSnumber());
        vReq.setFolderHash(new String(secData.getVoucherIndex()));
        vReq.setFolderCap(secData.getVouchRWCap());
        merge.setVouchReq(vReq);

        // get the selected vouchers
        int[] selRow = HomePane.voucherTableOf(homePane).getSelectedRows();
        Hashtable<XMLVoucher,String> vouchers = HomePane.voucherModelOf(homePane).getVoucherList();
        ArrayList<XMLVoucher> vList = new ArrayList<XMLVoucher>(selRow.length);
        HashMap<String,XMLVoucher> inpVouchers = vReq.getVouchers();

        for (int iii = 0; iii < selRow.length; iii++)
        {
            // Converts each view row to a model row because the table has a row sorter.
            selRow[iii] = HomePane.voucherTableOf(homePane).convertRowIndexToModel(selRow[iii]);
            XMLVoucher voucher = HomePane.voucherModelOf(homePane).getVoucherAtRow(selRow[iii]);
            if (voucher == null)
            {
                Log.error(new StringBuilder().append("Could not find voucher in list for row ").append((selRow[iii]+1)).toString());
                HomePane.showSelectionError(homePane, "illegal voucher selection", "not found in table");
                // An unknown row returns before anything is committed or sent.
                return;
            }
            
            String sdsFile = vouchers.get(voucher);
            inpVouchers.put(sdsFile, voucher);
            vList.add(voucher);
        }

        vReq.setInitialized();

        // put selected tokens in VRQ as payment
        for (int iii = 0; iii < 12; iii++)
        {
            vReq.addPaymentToken(safeTokens.get(iii));
        }
        
        // visually denote committedTokens
        List<XMLToken> tokList = HomePane.tokenModelOf(homePane).getAllTokens();
        // The highlight assumes the paid tokens are contiguous in the token list. If they are not,
        // the problem is logged and the merge is still sent.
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

        // The details are signed first and then encrypted for the VP key. A failure returns before
        // anything is committed.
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

        // send merge, wait for reply
        homePane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        IQ reply = null;
        // Vouchers and tokens are committed before sending. processValidateReply uncommits them on
        // an error reply.
        HomePane.voucherModelOf(homePane).commitVouchers(vList);
        HomePane.tokenModelOf(homePane).commitTokens(safeTokens);

        putValue(merge.getPacketID(), merge);
        PacketIDFilter pFilter = new PacketIDFilter(merge.getPacketID());
        PacketCollector repColl = conn.createPacketCollector(pFilter);
        conn.sendPacket(merge);
        Log.debug(new StringBuilder().append(merge.getOpcode()).append(" sent to OFS").toString());
        stData.setLastActivity(merge);

        // need to break reply into errorcase and normal
        OFSMessage rep = null;
        // This blocks the calling thread for up to getTimeout() while waiting for the reply with
        // this packet ID.
        reply = (IQ)repColl.nextResult(HomePane.pluginOf(homePane).getTimeout());

        // reply == null on timeout
        homePane.setCursor(null);
        if (reply == null)
        {
            // On timeout, a 504 REP_validation reply is built so the listener handles it like any
            // other reply.
            rep = new OFSMessage();
            rep.setOpcode("REP_validation");
            rep.setFrom(merge.getTo());
            rep.setTo(merge.getFrom());
            rep.setPacketID(merge.getPacketID());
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
