/*
 * Shows one incoming payment that housekeeping has picked and lets the user accept it. prepDisplay
 * reads the pending payment from the housekeeping pane, lays out its details with the static
 * details helper and builds the button bar with itemButtons, whose own action runs at once when
 * housekeeping is automated. Accepting builds a receipt from the pending payment and a signed,
 * encrypted claim request, sends both to the OFS through the payment pane and hands the reply to
 * the OFS listener. On success, or on a 410 error, the item's DHT record is marked read. details
 * and itemButtons are static and take the pane as an argument, so any work pane can use them.
 */
package org.renritro.client.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.client.Log;
import org.renritro.client.OFSMessage;
import org.renritro.client.SafeClient;
import org.renritro.client.VoucherRequest;
import org.renritro.client.VsSecrets;
import org.renritro.client.XMLPayment;
import org.renritro.client.XMLPendingPayment;
import org.renritro.client.XMLReceipt;

/**
 * Work pane for an incoming payment found on the DHT: accepting it claims the
 * voucher held for this safe, moving its value into the safe, and sends the
 * payer a receipt signed by this safe.
 */
public final class IncomingPane extends WorkPane
  {
  /**
   * Set in prepDisplay and set to null once a claim goes through or comes back 410. claimPayment
   * returns at once while it is null.
   */
  private XMLPendingPayment m_Pending;

  public IncomingPane(SafeClient plugin, HomePane home)
    {
    super(plugin, home);
    m_UserInstructs = "Someone has paid you. Click Accept to move the payment into your safe; "
            + "the payer gets a receipt signed by your safe.<br/><br/>Unclaimed payments go "
            + "back to the payer once they expire.";
    m_WorkArea.setBorder(null);
    }

  /** A two-column panel of the payment's details, for the housekeeping panes. */
  static JPanel details(WorkPane pane, String title, XMLPayment pmt, String party, String partyLab)
    {
    // Rows run down the grid as gridy grows. Both labels of a row share one gridy, and because
    // gridx stays RELATIVE, the value lands to the right of its label.
    JPanel det = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(3, 6, 3, 6);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
    String[][] rows = { { partyLab, party },
            { "Amount:", pmt.getQuantity() + " " + pmt.getUnits() + " of " + pmt.getAsset() },
            { "Expires:", sdf.format(new Date(pmt.getTTL())) + (pmt.isExpired() ? " (expired)" : "") },
            { "Voucher serial:", pmt.getSerialNumber() } };
    int row = 0;
    JLabel head = new JLabel(title);
    head.setFont(pane.m_ParentHome.M_HeaderFont);
    // The heading takes row 0 across both columns; gridwidth goes back to 1 for the two-column
    // field rows below it.
    gbc.gridy = row++;
    gbc.gridwidth = 2;
    det.add(head, gbc);
    gbc.gridwidth = 1;
    for (String[] fld : rows)
      {
      gbc.gridy = row++;
      det.add(new JLabel(fld[0]), gbc);
      det.add(new JLabel(fld[1]), gbc);
      }
    for (Map.Entry<String, String> bag : pmt.getBaggageList().entrySet())
      {
      // Keys shorter than two characters and the field_names entry are skipped. For the rest, the
      // first character is dropped in the label, so a key "xNote" shows as "Note:".
      if (bag.getKey().length() < 2 || bag.getKey().equals("field_names")) continue;
      gbc.gridy = row++;
      det.add(new JLabel(bag.getKey().substring(1) + ":"), gbc);
      det.add(new JLabel(bag.getValue()), gbc);
      }
    return det;
    }

  /**
   * The standard button bar of a housekeeping item: later, then the item's own action, which runs
   * at once when housekeeping is automated.
   */
  static void itemButtons(final WorkPane pane, final AbstractAction act, String tip)
    {
    // The bar is emptied first, so showing another item never leaves the previous item's buttons
    // behind.
    pane.m_ButtonPane.removeAll();
    JButton later = LoginPane.button(pane.m_Plugin, new AbstractAction("Do this one later")
      {
      public void actionPerformed(ActionEvent ae)
        {
        // -1 puts off the current item and goes on with whatever items are left.
        pane.m_Plugin.getTabManager().getHousekeepingPane().processNextItem(-1);
        }
      }, "Click here to skip to the next housekeeping item");
    pane.m_ButtonPane.add(Box.createHorizontalStrut(20));
    pane.m_ButtonPane.add(later);
    pane.m_ButtonPane.add(Box.createHorizontalStrut(150));
    pane.m_ButtonPane.add(LoginPane.button(pane.m_Plugin, act, tip));
    pane.setButtonState(true);
    // The action is posted to the event queue rather than run inline, so it runs after the caller
    // has finished building the pane. It receives a null event, so an action used here must not
    // read its argument.
    if (pane.m_Plugin.getTabManager().getHousekeepingPane().automating())
      SwingUtilities.invokeLater(new Runnable()
        {
        public void run()
          {
          act.actionPerformed(null);
          }
        });
    }

  @Override
  void prepDisplay()
    {
    // setupNextScreen in the housekeeping pane stores this item before the transition. details
    // reads it at once, so it must be non-null by then.
    m_Pending = m_Plugin.getTabManager().getHousekeepingPane().getPendingPayment();
    startScreen("Incoming Payment");
    m_WorkArea.setViewportView(details(this, "You have been paid", m_Pending,
            m_Pending.getPayer(), "From safe:"));
    itemButtons(this, new AbstractAction("Accept")
      {
      public void actionPerformed(ActionEvent ae)
        {
        claimPayment();
        }
      }, "Move this payment into your safe");
    }

  /** Claim the voucher held for this safe, with a signed receipt for the payer. */
  private void claimPayment()
    {
    String err = "cannot accept payment";
    if (m_Pending == null) return;
    VsSecrets secData = m_Plugin.getLoginSecrets();
    XMLReceipt rct = new XMLReceipt(m_Pending);
    VoucherRequest vReq = new VoucherRequest();
    vReq.setAction("claim");
    vReq.setSigningVS(secData.getVSnumber());
    vReq.setFolderHash(new String(secData.getVoucherIndex()));
    vReq.setFolderCap(secData.getVouchRWCap());
    vReq.setInitialized();
    // All three steps must succeed. The || short-circuits, so once one step fails the later ones
    // are skipped and no claim is sent.
    if (!rct.sign(secData.getPrivKey()) || !vReq.signDetails(secData.getPrivKey())
        || !vReq.encryptDetails(secData.getVPKey(), true))
      {
      Log.error("Unable to sign the receipt or claim request");
      showError(err, "could not sign the receipt or request");
      return;
      }
    PaymentPane pp = m_Plugin.getTabManager().getPaymentPane();
    // On top of the payment pane's standard request, the claim carries the voucher serial and the
    // receipt XML, Base64-encoded without line breaks.
    OFSMessage claim = pp.ofsRequest("REQ_claim_payment", vReq);
    claim.addItem("serial", m_Pending.getSerialNumber());
    claim.addItem("receipt", StringUtils.encodeBase64(rct.toXML().getBytes(), false));
    OFSMessage rep = PaymentPane.sendOFS(claim, this);
    // The reply goes to the OFS listener in every case, so it handles both success and errors
    // before the error code is checked here.
    m_Plugin.getOFSListener().processPacket(rep);
    if (rep.getType() == IQ.Type.ERROR && rep.getErrcode() != 410)
      return; // the OFS listener has shown the error; a payment gone (410) is marked read below
    // The DHT id is read before m_Pending is cleared. The buttons are removed so the same claim
    // cannot be sent twice, and the wait cursor shows while the record is marked read.
    Integer dhtId = m_Pending.getDHTid();
    m_Pending = null;
    m_ButtonPane.removeAll();
    m_ParentHome.setCursor(M_WaitCursor);
    m_Plugin.getTabManager().markReadOnDHT(dhtId, false);
    }
  }
