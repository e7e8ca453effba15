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
        mergePane = null;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        if (mergePane != null) { actionPerformedOnPane(actionEvent); return; }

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
                Log.error("Could not find voucher in list for row " + (selRow[iii]+1));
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
        Log.debug(merge.getOpcode() + " sent to OFS");
        stData.setLastActivity(merge);

        // need to break reply into errorcase and normal
        OFSMessage rep = null;
        // This blocks the calling thread for up to getTimeout() while waiting for the reply with
        // this packet ID.
        reply = (IQ)repColl.nextResult(HomePane.pluginOf(homePane).getTimeout());
        repColl.cancel();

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

    // --- the form built on the pane ---

	
	final MergePane mergePane;
	
	MergeAction (MergePane pane, String name) {
		super (name);
		mergePane = pane;
		homePane = pane.m_ParentHome;
	}
	
	/**
	 * This method is triggered when the 'Merge Now' button
	 * is clicked on the merge pane.  The method builds and
	 * sends a merge request for the selected vouchers.
	 * 
	 * @param e An event that describes whatever the button
	 * 		was that caused this method to be triggered.
	 */
	private void actionPerformedOnPane(ActionEvent e) {
		VoucherTableModel vtm = mergePane.m_ParentHome.getVoucherModel();
		ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();

		// make sure there really are at least 2 selected
		if (selVouchers.size() <= 1) {
			mergePane.showError ("no vouchers for merge"
					 , "less than two selected"
					 , "please select two or more vouchers to merge");
			return;
		}

		// at this point, there must be 12 tokens to support the op
		TokenTableModel ttm = mergePane.m_ParentHome.getTokenModel();
		ArrayList<XMLToken> safeTokens = 
								  ttm.getAvailableTokens (12);
		// Null means fewer than 12 unspent tokens. The user is told, the merge pane is recorded as
		// pending, and the transition runs with nothing committed.
		if (safeTokens == null) {
			mergePane.showError ("insufficient tokens for merge"
					 , "you need 12 unspent tokens in your safe for this operation."
					 , "please purchase tokens first.");
			TabManager tm = mergePane.m_Plugin.getTabManager();
			tm.setPendingTokens (tm.getMergePane());
			tm.queueTransition
					(new Integer (TabManager.M_PURCHASE_TOKENS));
			tm.makeTransition();
			return;
		}

		// finally, we can proceed to create the revalidation OFS msg
		XMPPConnection conn = mergePane.m_Plugin.getOFSConnection();
		VsState stData = mergePane.m_Plugin.getVsState();
		VsSecrets secData = mergePane.m_Plugin.getLoginSecrets();

		// first, pick up the structural elements of the XMPP packet.
		// Note the packet ID always begins valid_
		OFSMessage merge = new OFSMessage();
		merge.setType (IQ.Type.SET);
		merge.setFrom (conn.getUser());
		// Addressed to the connection's host rather than its service name.
		merge.setTo (conn.getHost());
		merge.setPacketID ("valid_" + stData.getNextOFSid());
		merge.setOpcode ("REQ_revalidate");
		merge.setVoucher_publisher (secData.getPublisher());

		// create the main body of the op, the VoucherRequest object
		VoucherRequest vReq = new VoucherRequest();
		vReq.setAction ("merge");
		vReq.setSigningVS (secData.getVSnumber());
		vReq.setFolderHash (new String (secData.getVoucherIndex()));
		vReq.setFolderCap (secData.getVouchRWCap());
		merge.setVouchReq (vReq);

		// aggregate the vouchers together with the tokens we have
		// to purchase the operation.
		Hashtable<XMLVoucher, String> vouchers = vtm.getVoucherList();
		HashMap<String, XMLVoucher> inpVouchers = vReq.getVouchers();
		for (XMLVoucher voucher : selVouchers) {
			String sdsFile = vouchers.get (voucher);
			inpVouchers.put (sdsFile, voucher);
		}

		// finally, add in the tokens paying for the operation
		vReq.setInitialized();
		// Relies on safeTokens holding at least 12 entries whenever it is not null.
		for (int iii = 0; iii < 12; iii++)
			vReq.addPaymentToken (safeTokens.get(iii));

		// sign off on the reval as us, the signing VS
		if (!vReq.signDetails (secData.getPrivKey())) {
			Log.error ("Unable to sign VR with VS privkey");
			mergePane.showError ("could not sign voucherRequest!");
			return;
		}

		// make sure we have data blocks that only the VP can understand.
		if (!vReq.encryptDetails (secData.getVPKey(), true)) {
			Log.error ("Unable to encrypt VR with VP pubkey");
			mergePane.showError ("could not encrypt voucherRequest for VP!");
			return;
		}

		// before sending, commit the selected vouchers and the
		// tokens used for merging...
		vtm.commitVouchers (selVouchers);
		ttm.commitTokens (safeTokens);
		vtm.deselectAll();

		// lastly, create the packet filter and collector hooks,
		// just to catch the (single) reply.
		PacketIDFilter pFilter = 
						new PacketIDFilter (merge.getPacketID());
		// Registered before sendPacket, so an immediate reply is caught.
		PacketCollector repColl = conn.createPacketCollector (pFilter);
		OFSMessage rep = null;

		// now, since we are about to go synchronous, we will 
		// update the layout to tell the user.
		mergePane.m_ParentHome.setCursor (mergePane.M_WaitCursor);
		mergePane.setButtonState (false);

		// finally, we send the packet and wait for a reply.  When
		// we get it, we revert the screen back again
		conn.sendPacket (merge);
		stData.setLastActivity (merge);

		// wait for the one reply (or timeout)
		IQ reply = (IQ) repColl.nextResult
								(mergePane.m_Plugin.getTimeout());
		repColl.cancel ();
		mergePane.m_ParentHome.setCursor (null);
		mergePane.setButtonState (true);
		// A timeout becomes a local reply with error code 504, the request's packet ID and swapped
		// addresses. It is passed to the listener like any other reply.
		if (reply == null) {
			rep = new OFSMessage();
			rep.setOpcode ("REP_validation");
			rep.setFrom (merge.getTo());
			rep.setTo (merge.getFrom());
			rep.setPacketID (merge.getPacketID());
			rep.setType (IQ.Type.ERROR);
			rep.setErrcode (504);						// 504: timeout
			rep.setErrmsg ("timed out");
		}
		else
			rep = (OFSMessage) reply;

		// update the display
		mergePane.m_Plugin.getOFSListener().processPacket (rep);
	}

}
