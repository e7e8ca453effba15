package org.renritro.client.ui;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.Log;
import org.renritro.client.OFSMessage;
import org.renritro.client.SafeClient;
import org.renritro.client.VoucherRequest;
import org.renritro.client.VsSecrets;
import org.renritro.client.XMLVoucher;

/**
 * WorkPane listing the safe's expired vouchers. These can no longer be validated or spent; the
 * pane offers to reclaim them: the publisher takes them back and issues vouchers of the same value
 * with a fresh expiry into the safe.
 */
public final class ExpiredPane extends WorkPane
  {
  private JButton m_ReclaimButton;

  /** The expired vouchers shown, in table row order. */
  private ArrayList<XMLVoucher> m_Expired;

  public ExpiredPane(SafeClient plugin, HomePane home)
    {
    super(plugin, home);
    m_HeadingPane.setLayout(new GridLayout(1, 3));
    m_UserInstructs = "These vouchers have passed their expiry date.  They can no longer be "
            + "validated or used for payments.<br/><br/>Reclaim returns them to the publisher, "
            + "which issues vouchers of the same value with a new expiry date into your safe.";
    m_Expired = new ArrayList<XMLVoucher>();
    m_ReclaimButton = new JButton(new AbstractAction("Reclaim All")
      {
      @Override
      public void actionPerformed(ActionEvent ae)
        {
        reclaimExpired();
        }
      });
    m_ReclaimButton.setFont(m_Plugin.M_ButtonFont);
    m_ReclaimButton.setToolTipText("Have the publisher reissue the expired vouchers");
    }

  /** Lists the expired vouchers of the safe. */
  @Override
  void prepDisplay()
    {
    startScreen("Expired Vouchers");

    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    vtm.deselectAll();
    m_Expired.clear();
    Date now = new Date();
    for (XMLVoucher vouch : vtm.getVoucherList().keySet())
      {
      if (vouch.getExpiration().before(now))
        m_Expired.add(vouch);
      }
    DefaultTableModel etm = new DefaultTableModel(new Object[] { "Amount", "Issuer", "Expired" }, 0)
      {
      @Override
      public boolean isCellEditable(int row, int col)
        {
        return false;
        }
      };
    DecimalFormat df = new DecimalFormat("0.0000");
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    for (XMLVoucher vouch : m_Expired)
      {
      String amt = df.format(vouch.getNPV()) + " " + XMLVoucher.getDisplayUnits(vouch.getAsset());
      etm.addRow(new Object[] { amt, vouch.getIssuer(), sdf.format(vouch.getExpiration()) });
      }
    JTable expTab = new JTable(etm);
    expTab.setFont(m_ParentHome.M_TableFont);
    expTab.setRowHeight(20);
    expTab.setFillsViewportHeight(true);
    m_WorkArea.setViewportView(expTab);

    m_ButtonPane.removeAll();
    m_ButtonPane.add(Box.createHorizontalStrut(340));
    m_ButtonPane.add(m_ReclaimButton);
    m_ReclaimButton.setEnabled(!m_Expired.isEmpty());
    m_TokenCost.setText(m_Expired.isEmpty() ? "No expired vouchers" : "No tokens required");
    } // --- end of prepDisplay() ---

  /**
   * Sends the expired vouchers to the publisher for reissue and waits for its reply, which the OFS
   * listener applies to the voucher table as for a validation.
   */
  private void reclaimExpired()
    {
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    Hashtable<XMLVoucher, String> files = vtm.getVoucherList();
    VsSecrets secData = m_Plugin.getLoginSecrets();
    VoucherRequest vReq = new VoucherRequest();
    vReq.setAction("reissue");
    vReq.setSigningVS(secData.getVSnumber());
    vReq.setFolderHash(new String(secData.getVoucherIndex()));
    vReq.setFolderCap(secData.getVouchRWCap());
    for (XMLVoucher vouch : m_Expired)
      vReq.getVouchers().put(files.get(vouch), vouch);
    vReq.setInitialized();
    if (!vReq.signDetails(secData.getPrivKey()) || !vReq.encryptDetails(secData.getVPKey(), false))
      {
      Log.error("Unable to sign or encrypt the reclaim request");
      showError("could not reclaim expired vouchers", "error preparing the request");
      return;
      }
    vtm.commitVouchers(m_Expired);

    TabManager tm = m_Plugin.getTabManager();
    OFSMessage rep = PaymentPane.sendOFS(tm.getPaymentPane().ofsRequest("REQ_revalidate", vReq), this);
    m_Plugin.getOFSListener().processPacket(rep);
    // On success the overview shows the reissued vouchers; after an error the list stays.
    if (rep.getType() == IQ.Type.ERROR)
      return;
    tm.queueTransition(new Integer(TabManager.M_GO_MAIN_MENU));
    tm.makeTransition();
    } // --- end of reclaimExpired() ---
  }
