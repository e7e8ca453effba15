package org.renritro.client.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.renritro.client.SafeClient;
import org.renritro.client.XMLConfirmPayment;

/**
 * Work pane for a payment confirmation found on the DHT: the network has
 * taken one of this safe's payments and told the payee. Acknowledging it
 * marks the record read.
 */
public final class ConfirmPane extends WorkPane
  {
  private XMLConfirmPayment m_Confirmation;

  public ConfirmPane(SafeClient plugin, HomePane home)
    {
    super(plugin, home);
    m_UserInstructs = "The network confirms that it holds your payment for the payee, who "
            + "can claim it until it expires.<br/><br/>Click OK to acknowledge.";
    m_WorkArea.setBorder(null);
    }

  @Override
  void prepDisplay()
    {
    m_Confirmation = m_Plugin.getTabManager().getHousekeepingPane().getConfirmation();
    startScreen("Payment Confirmation");
    m_WorkArea.setViewportView(IncomingPane.details(this, "Your payment was delivered",
            m_Confirmation, m_Confirmation.getPayee(), "To safe:"));
    IncomingPane.itemButtons(this, new AbstractAction("OK")
      {
      public void actionPerformed(ActionEvent ae)
        {
        acknowledge();
        }
      }, "Acknowledge this confirmation");
    }

  /** Mark the confirmation read on the DHT; the mark reply goes on with housekeeping. */
  private void acknowledge()
    {
    if (m_Confirmation == null) return;
    Integer dhtId = m_Confirmation.getDHTid();
    m_Confirmation = null;
    m_ButtonPane.removeAll();
    m_ParentHome.setCursor(M_WaitCursor);
    m_Plugin.getTabManager().markReadOnDHT(dhtId, false);
    }
  }
