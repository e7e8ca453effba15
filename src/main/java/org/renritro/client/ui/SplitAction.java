/*
 * Builds a split request from the vouchers selected in the home pane's voucher table, once at
 * least one is selected and 12 unspent tokens are available. The request is an OFSMessage with
 * opcode REQ_revalidate carrying a VoucherRequest whose action is "split" and whose vouchers are
 * keyed by their files. The action does not send it: it commits the chosen vouchers, stores the
 * message as the home pane's pending operation and prepares the home pane's split pane.
 */
package org.renritro.client.ui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.AbstractAction;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.Log;
import org.renritro.client.OFSMessage;
import org.renritro.client.VoucherRequest;
import org.renritro.client.VsSecrets;
import org.renritro.client.VsState;
import org.renritro.client.XMLToken;
import org.renritro.client.XMLVoucher;

// prepares a split request for the selected vouchers and shows the split output pane
@SuppressWarnings("serial")
class SplitAction extends AbstractAction
{
    final HomePane homePane;

    SplitAction(HomePane pane, String text)
    {
        super(text);
        homePane = pane;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        // check vouchers selected
        int numVouch = HomePane.voucherTableOf(homePane).getSelectedRowCount();
        // One selected voucher is enough for a split, while a merge needs two or more.
        if (numVouch < 1)
        {
            HomePane.showActionError(homePane, "no vouchers for split", "none selected", 
                                      "please select one or more vouchers to split");
            return;
        }

        // check token available
        int tokCost = 12;
        // A null result means fewer than tokCost unspent tokens are available.
        ArrayList<XMLToken> safeTokens = HomePane.tokenModelOf(homePane).getAvailableTokens(tokCost);
        if (safeTokens == null)
        {
            HomePane.showActionError(homePane, "insufficient tokens for split",
                                    "you need " + tokCost + " unspent tokens in your safe for this operation.",
                                    "please purchase tokens first.");
            return;
        }

        XMPPConnection conn = HomePane.pluginOf(homePane).getOFSConnection();
        VsState stData = HomePane.pluginOf(homePane).getVsState();
        VsSecrets secData = HomePane.pluginOf(homePane).getLoginSecrets();

        OFSMessage split = new OFSMessage();
        split.setType(IQ.Type.SET);
        split.setFrom(conn.getUser());
        split.setTo(conn.getHost());
        // The ID uses the same valid_ prefix as the merge and validate requests.
        split.setPacketID("valid_"+stData.getNextOFSid());
        split.setOpcode("REQ_revalidate");
        split.setVoucher_publisher(secData.getPublisher());
        
        VoucherRequest vReq = new VoucherRequest();
        vReq.setAction("split");
        vReq.setSigningVS(secData.getVSnumber());
        vReq.setFolderHash(new String(secData.getVoucherIndex()));
        vReq.setFolderCap(secData.getVouchRWCap());
        split.setVouchReq(vReq);

        int[] selRow = HomePane.voucherTableOf(homePane).getSelectedRows();

        Hashtable<XMLVoucher,String> vouchers = HomePane.voucherModelOf(homePane).getVoucherList();
        ArrayList<XMLVoucher> vList = new ArrayList<XMLVoucher>(selRow.length);
        HashMap<String,XMLVoucher> inpVouchers = vReq.getVouchers();
        for (int iii = 0; iii < selRow.length; iii++)
        {
            // Selected rows are view indices, and the auto-created row sorter can reorder the
            // view. For example, after sorting by expiry, view row 0 may be model row 3, so each
            // index is converted before the lookup.
            selRow[iii] = HomePane.voucherTableOf(homePane).convertRowIndexToModel(selRow[iii]);
            XMLVoucher voucher = HomePane.voucherModelOf(homePane).getVoucherAtRow(selRow[iii]);

            // A missing voucher ends the action before anything is committed or stored as pending.
            if (voucher == null)
            {
                Log.error("Could not find voucher in list for row " + (selRow[iii]+1));
                HomePane.showSelectionError(homePane, "illegal voucher selection", "not found in table");
                return;
            }

            String sdsFile = vouchers.get(voucher);
            inpVouchers.put(sdsFile, voucher);
            vList.add(voucher);
        }

        vReq.setInitialized();

        // processValidateReply uncommits the committed vouchers if the reply is an error, and
        // removes them if it succeeds.
        HomePane.voucherModelOf(homePane).commitVouchers(vList);

        // The message is stored on the home pane before the split pane is prepared.
        HomePane.setPendingOperation(homePane, split);
        HomePane.splitPaneOf(homePane).prepDisplay();
    }
}
