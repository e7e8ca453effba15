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
import javax.swing.SwingUtilities;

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

/********************************************************************
 * This class defines the Validate tab for the 
 * Voucher-Safe Plugin.  <p>
 *
 * Responsibilities include packaging and sending a voucher validation
 * request if one is selected from the vouchers table.
 */

public final class ValidatePane extends WorkPane {

  /********************************************************************
   * Member data.                                                    */

  private AbstractAction m_ValidateAction;
  private JButton m_ValidateButton;


  /********************************************************************
   * Constructor.  For preparing the tab skeleton that's the same for
   * all work panes.                                                 */

  public ValidatePane(SafeClient plugin, HomePane home)
  {
    super(plugin, home);
    // The heading is laid out as one row of three equal columns.
    m_HeadingPane.setLayout(new GridLayout(1, 3));

    // Instructions shown to the user, and the Validate button.

    String validTxt = "Select a voucher to validate.  (Expired vouchers can't " +
      "be validated.)" + "<br/><br/>" +
    "Note: validating is not usually necessary.  Vouchers are validated " +
    "automatically when used during payments.  When a voucher is nearing " +
    "its expiry date, validating will renew it.";
    m_UserInstructs = validTxt;
    // This must run before the button is created, because the button takes its label and handler
    // from m_ValidateAction.
    setValidateAction(); 
    // This text must agree with the four tokens requested and attached in the action.
    m_TokenCost.setText("Validation uses 4 tokens");
    m_ValidateButton = new JButton(m_ValidateAction);
    m_ValidateButton.setFont(m_Plugin.M_ButtonFont);
  }


  /********************************************************************
   * Define the button's action.                                     */

  private void setValidateAction()
  {
    m_ValidateAction = new AbstractAction("Validate Now") {

      public void actionPerformed(ActionEvent actionEvent) {
        // Get the table that has the data and the selected voucher.

        VoucherTableModel vtm =
          m_ParentHome.getVoucherModel();

        // Exactly one voucher must be selected.

        ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers(); 
        // The button is enabled for any non-empty selection, so a multiple selection is rejected
        // here.
        if (selVouchers.size() < 1) {
          String errmsg = "please select exactly one voucher to validate";
          showError("no vouchers to validate", "none selected", errmsg);
          return;
        }
        else if (selVouchers.size() > 1) {
          String errmsg = "please select exactly one voucher to validate";
          showError("too many vouchers to validate", "more than one " +
              "selected", errmsg);
          return;
        }

        // Look in the tokens table for 4 tokens to pay for the validation.

        TokenTableModel ttm =
          m_ParentHome.getTokenModel();
        // Only tokens matching the selected voucher's issuer are offered, and a null result means
        // fewer than four are available.
        ArrayList<XMLToken> safeTokens = ttm.getAvailableTokens(4,
             vtm.getSelectedIssuer()); 
        if (safeTokens == null) {
          TabManager tm = m_Plugin.getTabManager();

          // Not enough tokens: mark this pane as waiting for tokens and
          // switch tabs.

          tm.setPendingTokens(tm.getValidatePane());  
          // The pane is recorded as waiting for tokens before the switch, so the validation can be
          // resumed once tokens are bought.
          tm.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
          tm.makeTransition();
          return;
        }

        // Find the file associated with the selected voucher.

        XMLVoucher voucher = selVouchers.get(0);
        Hashtable<XMLVoucher, String> vouchers = vtm.getVoucherList();
        String sdsFile = vouchers.get(voucher);

        // Put it into OFS message format.

        XMPPConnection conn = m_Plugin.getOFSConnection();
        VsState stData = m_Plugin.getVsState();
        VsSecrets secData = m_Plugin.getLoginSecrets();

        OFSMessage val = new OFSMessage();
        val.setType(IQ.Type.SET);
        val.setFrom(conn.getUser());
        val.setTo(conn.getServiceName());  
        // The reply collector matches on this ID, so every request needs its own next number.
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

        // Payment tokens are added after this point, and signing and encryption below cover the
        // request as it then stands.
        vReq.setInitialized();
        val.setVouchReq(vReq);

        // At least four tokens were returned above, so indexes 0 to 3 exist.
        for (int iii = 0; iii < 4; ++iii) {
          vReq.addPaymentToken(safeTokens.get(iii)); 
        }

        // Sign, then encrypt it.

        if (!vReq.signDetails(secData.getPrivKey())) {
          Log.error("Unable to sign VR with VS privkey");
          showError("could not sign voucherRequest!");
          return;
        }

        // Encrypt with the Voucher Publisher's public key.

        if (!vReq.encryptDetails(secData.getVPKey(), true)) {
          Log.error("Unable to encrypt VR with VP pubkey");
          showError("could not encrypt voucherRequest for VP!");
          return;
        }

        // Commit resources now, before sending the request.

        vtm.commitVouchers(selVouchers);
        ttm.commitTokens(safeTokens);
        vtm.deselectAll();

        // Send the message and supply a listener for the reply.

        PacketIDFilter pFilter = new PacketIDFilter(val.getPacketID());
        // The collector exists before the packet is sent, so a fast reply can't be missed.
        PacketCollector repColl = conn.createPacketCollector(pFilter);

        m_ParentHome.setCursor(M_WaitCursor);
        setButtonState(false);
        conn.sendPacket(val); 
        stData.setLastActivity(val);

        // A thread of its own waits until a reply with the same packet ID arrives or the plugin
        // timeout runs out, and null means none came; meanwhile the wait cursor and button state
        // are painted. The reply is handled on the Swing thread.
        new Thread(new Runnable() {
          @Override
          public void run() {
            final IQ reply = (IQ)repColl.nextResult(m_Plugin.getTimeout());
            repColl.cancel();
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                // Fake a reply if no reply comes within the timeout.
                OFSMessage rep = null;
                m_ParentHome.setCursor(null);
                setButtonState(true);
                // The synthesized reply swaps sender and receiver and keeps the packet ID, so the
                // listener treats it like a real error reply.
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
                // Real and synthesized replies take the same handling path.
                m_Plugin.getOFSListener().processPacket(rep);
              }
            });
          }
        }).start();
      }
    };
  }


  /********************************************************************
   * Add elements to the workPane.                                   */

  public void prepDisplay()
  {
    // Set up the good, common parts first.

    m_WorkBar.removeAll();
    m_WorkBar.add(m_MainButton);
    m_WorkBar.setVisible(true);

    buildValueHeader();
    buildScreenLabel("Validate a Voucher");

    m_ButtonPane.removeAll();
    m_ValidateButton.setToolTipText("Select a voucher to validate");
    // The button starts disabled, and voucherSelectChanged enables it once something is selected.
    m_ValidateButton.setEnabled(false);
    m_ButtonPane.add(Box.createHorizontalStrut(325));
    m_ButtonPane.add(m_ValidateButton);

    // Add the vouchers table, for selection.

    VoucherTableModel vtm =
        m_ParentHome.getVoucherModel();
    // Any selection left from another pane is cleared before this pane claims the table.
    vtm.deselectAll(); 
    // Mode 2 marks the shared table as in use by this pane, and voucherSelectChanged checks for
    // it.
    vtm.setSelectMode(2);
    JTable vt = m_ParentHome.getVoucherTable();
    m_WorkArea.setViewportView(vt);
  }


  /********************************************************************
   * If the user selected a voucher, enable the Validate button and
   * give instructions, otherwise disable it.                        */

  public void voucherSelectChanged()
  {
    VoucherTableModel vtm =
        m_ParentHome.getVoucherModel();
    ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();

    // The table is shared between panes, so a selection event in another mode must not change this
    // button.
    if (vtm.getSelectMode() != 2) {

      // The table is not in this pane's selection mode, so this pane
      // isn't the one in use.  Leave gracefully.

      return;
    }
    if (!selVouchers.isEmpty()) {
      m_ValidateButton.setToolTipText("Click here to validate the selected voucher");
      m_ValidateButton.setEnabled(true);
    }
    else {
      // Nothing selected, so disable the button.

      m_ValidateButton.setToolTipText("Select a voucher to validate");
      m_ValidateButton.setEnabled(false);
    }
  }
}
