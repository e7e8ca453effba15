/*
 * Shows one of this safe's payments that its payee never claimed and, on Reclaim, asks the OFS
 * network to return the held voucher. prepDisplay reads the payment chosen in the housekeeping
 * pane into m_Payment and shows its details with a Reclaim button. reclaimPayment signs and
 * encrypts a reclaim request, sends it with that payment's serial and lets the OFS listener apply
 * the reply. Unless the reply is an error, it drops the payment from the housekeeping list and
 * moves on.
 */
package org.renritro.client.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.Log;
import org.renritro.client.OFSMessage;
import org.renritro.client.SafeClient;
import org.renritro.client.VoucherRequest;
import org.renritro.client.VsSecrets;
import org.renritro.client.XMLPayment;

/**
 * Work pane for a payment of this safe that the payee left unclaimed past its
 * expiration: reclaiming it returns the held voucher to this safe.
 */
public final class UnclaimedPane extends WorkPane
  {
  /**
   * Payment being shown. It is cleared after a successful reclaim, so a repeated click then
   * returns at once.
   */
  private XMLPayment m_Payment;

  public UnclaimedPane(SafeClient plugin, HomePane home)
    {
    super(plugin, home);
    m_UserInstructs = "The payee did not claim this payment before it expired.<br/><br/>"
            + "Click Reclaim to return its value to your safe.";
    m_WorkArea.setBorder(null);
    }

  @Override
  void prepDisplay()
    {
    // Read on every display, so the pane always shows the housekeeping pane's current choice.
    m_Payment = m_Plugin.getTabManager().getHousekeepingPane().getSelectedPayment();
    startScreen("Unclaimed Payment");
    m_WorkArea.setViewportView(IncomingPane.details(this, "This payment was never claimed",
            m_Payment, m_Payment.getPayee(), "To safe:"));
    IncomingPane.itemButtons(this, new AbstractAction("Reclaim")
      {
      public void actionPerformed(ActionEvent ae)
        {
        reclaimPayment();
        }
      }, "Return this payment to your safe");
    }

  /** Ask the network for the held voucher back; on success drop the payment and go on. */
  private void reclaimPayment()
    {
    String err = "cannot reclaim payment";
    if (m_Payment == null) return;
    VsSecrets secData = m_Plugin.getLoginSecrets();
    VoucherRequest vReq = new VoucherRequest();
    vReq.setAction("reclaim");
    vReq.setSigningVS(secData.getVSnumber());
    vReq.setFolderHash(new String(secData.getVoucherIndex()));
    vReq.setFolderCap(secData.getVouchRWCap());
    vReq.setInitialized();
    // Both steps must succeed, and the || skips encryption when signing has already failed.
    if (!vReq.signDetails(secData.getPrivKey()) || !vReq.encryptDetails(secData.getVPKey(), true))
      {
      Log.error("Unable to sign or encrypt reclaim VR");
      showError(err, "could not sign or encrypt the request");
      return;
      }
    TabManager tm = m_Plugin.getTabManager();
    OFSMessage req = tm.getPaymentPane().ofsRequest("REQ_reclaim_payment", vReq);
    // The serial says which payment to reclaim; the request's details identify the safe and its
    // voucher folder.
    req.addItem("serial", m_Payment.getSerialNumber());
    OFSMessage rep = PaymentPane.sendOFS(req, this);
    // The reply reaches the OFS listener before the error check, so the listener handles success
    // and error replies alike.
    m_Plugin.getOFSListener().processPacket(rep);
    if (rep.getType() == IQ.Type.ERROR)
      return; // the OFS listener has shown the error
    tm.getHousekeepingPane().removePayment(m_Payment);
    m_Payment = null;
    tm.queueTransition(new Integer(TabManager.M_HOUSEKEEPING_RETURN));
    tm.makeTransition();
    }
  }
