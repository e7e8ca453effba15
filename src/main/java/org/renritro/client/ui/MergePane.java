package org.renritro.client.ui;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTable;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.Log;
import org.renritro.client.OFSMessage;
import org.renritro.client.SafeClient;
import org.renritro.client.VoucherRequest;
import org.renritro.client.VsSecrets;
import org.renritro.client.VsState;
import org.renritro.client.XMLToken;
import org.renritro.client.XMLVoucher;

/**
 * This class provides a pane for the user to merge multiple vouchers into
 * a single voucher.  The voucher table is shown in the work area of the
 * pane, which allows the user to select the vouchers, and a button is
 * provided to push to complete the merge.
 */
public final class MergePane extends WorkPane {

	// declare some useful variables
	private AbstractAction m_MergeAction;
	private JButton m_MergeButton;
	
/**
 *  This constructor creates an instance of the merge pane for
 *  the UI.  It initializes its parent class, then sets up the
 *  instructions, token cost and merge button of the local pane.
 *
 */
	public MergePane (final SafeClient plugin, final HomePane home) {
		super (plugin, home);

		// set the layout for the page title line
		m_HeadingPane.setLayout (new GridLayout (1, 3));

		// now put the explanatory text into the space
		final String mergeTxt = "Check the boxes for at least two vouchers " +
					"(max 25).  The selected vouchers will be added " +
					"together to form one new voucher.<br/><br/>"+
					"Note: Merging is not usually necessary.  " +
					"Vouchers are merged automatically when multiple " +
					"vouchers are selected to make a payment.";

		m_UserInstructs = mergeTxt;
		m_TokenCost.setText ("Merge uses 12 tokens");

		// create local items
		setMergeAction();
		// setMergeAction must run first. The button takes its label and handler from
		// m_MergeAction, which is null until then.
		m_MergeButton = new JButton (m_MergeAction);
		m_MergeButton.setFont (m_Plugin.M_ButtonFont);
	}

// --------------------------------------------------------------------
/**
 * This private method instantiates the AbstractAction that drives the
 * process by which we can initiate the merge operation.  Some level
 * checking occurs here:  if we don't have at least 2 vouchers, then
 * no merge is needed.  Also later, we need to have 12 tokens available
 * in the safe.
 */
	private void setMergeAction () {
		m_MergeAction = new AbstractAction ("Merge Now") {

			/**
			 * This method is triggered when the 'Merge Now' button
			 * is clicked on the merge pane.  The method builds and
			 * sends a merge request for the selected vouchers.
			 * 
			 * @param e An event that describes whatever the button
			 * 		was that caused this method to be triggered.
			 */
			@Override
			public void actionPerformed (ActionEvent e) {
				VoucherTableModel vtm = m_ParentHome.getVoucherModel();
				ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();

				// make sure there really are at least 2 selected
				if (selVouchers.size() <= 1) {
					showError ("no vouchers for merge"
							 , "less than two selected"
							 , "please select two or more vouchers to merge");
					return;
				}

				// at this point, there must be 12 tokens to support the op
				TokenTableModel ttm = m_ParentHome.getTokenModel();

				// only use tokens from the same issuer as the selected vouchers
				ArrayList<XMLToken> safeTokens = 
						  ttm.getAvailableTokens (12
								  				, vtm.getSelectedIssuer());
				// A null list means the selected issuer's tokens cannot cover the 12 needed. The
				// merge pane is recorded as pending before the transition, and nothing is
				// committed.
				if (safeTokens == null) {
					TabManager tm = m_Plugin.getTabManager();
					tm.setPendingTokens (tm.getMergePane());
					tm.queueTransition
							(new Integer (TabManager.M_PURCHASE_TOKENS));
					tm.makeTransition();
					return;
				}

				// finally, we can proceed to create the revalidation OFS msg
				XMPPConnection conn = m_Plugin.getOFSConnection();
				VsState stData = m_Plugin.getVsState();
				VsSecrets secData = m_Plugin.getLoginSecrets();

				// first, pick up the structural elements of the XMPP packet.
				// Note the packet ID always begins valid_
				OFSMessage merge = new OFSMessage();
				merge.setType (IQ.Type.SET);
				merge.setFrom (conn.getUser());
				merge.setTo (conn.getServiceName());
				// The same ID is used for the reply filter below, so each request takes a fresh
				// one from getNextOFSid.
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
					// Each voucher is keyed by the file name the voucher table holds for it. Two
					// selected vouchers with the same name would leave only the last in the
					// request.
					String sdsFile = vouchers.get (voucher);
					inpVouchers.put (sdsFile, voucher);
				}
			
				// finally, add in the tokens paying for the operation
				vReq.setInitialized();
				// Reads exactly 12 entries, so a non-null result from getAvailableTokens must hold
				// at least 12.
				for (int iii = 0; iii < 12; iii++)
					vReq.addPaymentToken (safeTokens.get(iii));

				// sign off on the reval as us, the signing VS
				if (!vReq.signDetails (secData.getPrivKey())) {
					Log.error ("Unable to sign VR with VS privkey");
					showError ("could not sign voucherRequest!");
					return;
				}

				// make sure we have data blocks that only the VP can understand.
				if (!vReq.encryptDetails (secData.getVPKey(), true)) {
					Log.error ("Unable to encrypt VR with VP pubkey");
					showError ("could not encrypt voucherRequest for VP!");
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
				// The collector is registered before sendPacket, so a reply arriving at once is
				// not missed.
				PacketCollector repColl = conn.createPacketCollector (pFilter);
				OFSMessage rep = null;

				// now, since we are about to go synchronous, we will 
				// update the layout to tell the user.
				m_ParentHome.setCursor (M_WaitCursor);
				setButtonState (false);

				// finally, we send the packet and wait for a reply.  When
				// we get it, we revert the screen back again
				conn.sendPacket (merge);
				stData.setLastActivity (merge);

				// wait for the one reply (or timeout)
				IQ reply = (IQ) repColl.nextResult (m_Plugin.getTimeout());
				repColl.cancel ();
				m_ParentHome.setCursor (null);
				setButtonState (true);
				if (reply == null) {
					// On timeout a reply is built with the request's ID and the addresses swapped,
					// so the listener handles it like a server error with code 504.
					rep = new OFSMessage();
					rep.setType (IQ.Type.ERROR);
					rep.setOpcode ("REP_validation");
					rep.setFrom (merge.getTo());
					rep.setTo (merge.getFrom());
					rep.setPacketID (merge.getPacketID());
					rep.setErrcode (504);						// 504: timeout
					rep.setErrmsg ("timed out");
				}
				else
					rep = (OFSMessage) reply;

				// update the display
				m_Plugin.getOFSListener().processPacket (rep);
			}
		};
	}
	
// --------------------------------------------------------------------
/**
 * This public method is called by the tabManager to set up the
 * page and display it to the user.
 */
	@Override
	public void prepDisplay() {

		// set up the title line at the top.
		buildValueHeader();

		// put the main button on the work bar
		m_WorkBar.removeAll();
		m_WorkBar.add (m_MainButton);
		m_WorkBar.setVisible (true);

		// put label on screen.
		buildScreenLabel ("Merge Vouchers");

		// here set up the button pane with the merge button, which stays
		// disabled until enough vouchers are selected.
		m_ButtonPane.removeAll();
		m_MergeButton.setToolTipText
				("Select two or more vouchers to merge");		
		// Starts disabled. voucherSelectChanged enables it once two or more vouchers are checked.
		m_MergeButton.setEnabled (false);
		m_ButtonPane.add (Box.createHorizontalStrut (335));
		m_ButtonPane.add (m_MergeButton);

		// use the voucher model to create the table for merge selection
		VoucherTableModel vtm = m_ParentHome.getVoucherModel();
		// Clears any selection left over from another pane before select mode 1 is set.
		// voucherSelectChanged ignores changes in any other mode.
		vtm.deselectAll();
		vtm.setSelectMode (1);
		JTable vt = m_ParentHome.getVoucherTable();
		m_WorkArea.setViewportView (vt);
	}

// --------------------------------------------------------------------
/**
 * This public method is called when the voucher selection has changed.
 * We use it to enable or disable the merge button, based on the number
 * of vouchers currently selected.
 */
	public void voucherSelectChanged() {
		// a change has occurred to the select state of a voucher in the list
		// figure out what we need to do/display about it.
		VoucherTableModel vtm = m_ParentHome.getVoucherModel();
		ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();

		// make sure we are supposed to be here at all...
		if (vtm.getSelectMode() != 1)
			return;

		// merge needs 2, and we limit the number that can be merged
		// in one go to 25
		int selCount = selVouchers.size();

		// if over the limit, we need to deselect the last selection
		if (selCount > 25) {
			showError ("too many vouchers selected for merge"
					 , "limit is 25"
					 , "perform multiple merge operations");

			// find the last voucher that was selected and turn off
			// the selection flag, plus remove it from the selected list
			XMLVoucher unchecked = selVouchers.remove (selCount - 1);
			vtm.deselectVoucher (unchecked);

			// we don't reenable the button based on the apparent new
			// number, it's safe to keep it as it is...
			return;
		}

		// if 2 or more selected, then A-OK - otherwise, keep it disabled
		if (selCount > 1) {
			m_MergeButton.setToolTipText
					("Click here to merge the selected vouchers");
			m_MergeButton.setEnabled (true);
		}
		else {
			m_MergeButton.setToolTipText
					("Select two or more vouchers to merge");
			m_MergeButton.setEnabled (false);
		}
	}
}
