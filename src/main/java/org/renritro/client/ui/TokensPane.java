package org.renritro.client.ui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.OFSMessage;
import org.renritro.client.SafeClient;
import org.renritro.client.VoucherRequest;

/**
 * WorkPane for buying tokens with one of the safe's vouchers. The user picks a voucher row and a
 * token count (the lot size preference is offered); BuyTokensAction builds the request and this
 * pane sends it to the publisher. After a purchase the pane that was waiting for tokens resumes.
 */
public final class TokensPane extends WorkPane
  {
  /** Full work area size, restored after BuyTokensAction collapsed the pane. */
  private final Dimension M_FullHeight = new Dimension(450, 240);

  /** The number of tokens to buy. */
  JTextField m_PayTokenField;

  private JButton m_BuyButton;

  /** Tells the user which operation waits for the tokens, if any. */
  private JLabel m_PendingNote;

  public TokensPane(SafeClient plugin, HomePane home)
    {
    super(plugin, home);
    m_HeadingPane.setLayout(new GridLayout(1, 3));
    m_UserInstructs = "Select one voucher to pay with and enter the number of tokens to buy.  "
            + "Each token costs 0.0005 grams; the rest of the voucher comes back to your safe "
            + "as a new voucher.<br/><br/>Tokens pay for validating, splitting, merging and payments.";
    m_TokenCost.setText("Tokens cost 0.0005 grams each");
    m_PayTokenField = new JTextField(6);
    m_PayTokenField.setDropTarget(null);
    m_PayTokenField.setHorizontalAlignment(SwingConstants.TRAILING);
    m_PayTokenField.setFont(home.M_DataFont);
    m_PayTokenField.setToolTipText("The number of tokens to buy");
    m_BuyButton = new JButton(new BuyTokensAction(this, "Buy Tokens"));
    m_BuyButton.setFont(m_Plugin.M_ButtonFont);
    m_BuyButton.setToolTipText("Buy the tokens with the selected voucher");
    m_PendingNote = new JLabel();
    m_PendingNote.setFont(home.M_DataItalFont);
    }

  /** Shows the voucher table for a row selection and the token count field. */
  @Override
  void prepDisplay()
    {
    startScreen("Buy Tokens");
    m_WorkArea.setPreferredSize(M_FullHeight);
    setCollapsed(false);

    m_ButtonPane.removeAll();
    m_ButtonPane.add(Box.createHorizontalStrut(340));
    m_ButtonPane.add(m_BuyButton);
    setButtonState(true);
    m_PayTokenField.setText(Integer.toString(m_Plugin.getUserPreferences().getTokenLotSize()));

    // BuyTokensAction reads the table's own row selection, so the check column stays off (mode 0).
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    vtm.deselectAll();
    vtm.setSelectMode(ListSelectionModel.SINGLE_SELECTION);
    JTable vt = m_ParentHome.getVoucherTable();
    vt.clearSelection();
    JScrollPane vouchSelect = new JScrollPane(vt);
    vouchSelect.setPreferredSize(new Dimension(430, 150));

    boolean waiting = m_Plugin.getTabManager().getPendingTokensPane() != null;
    m_PendingNote.setText(waiting ? "Too few tokens for that operation: it resumes after buying."
            : " ");
    JPanel entry = new JPanel(new FlowLayout(FlowLayout.LEADING));
    JLabel lab = new JLabel("Tokens to buy: ");
    lab.setFont(m_ParentHome.M_LabelFont);
    lab.setLabelFor(m_PayTokenField);
    entry.add(lab);
    entry.add(m_PayTokenField);

    JPanel buyPane = new JPanel(new GridBagLayout());
    m_GBC.fill = GridBagConstraints.NONE;
    m_GBC.gridheight = 3;
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    m_GBC.anchor = GridBagConstraints.NORTH;
    buyPane.add(m_PendingNote, m_GBC);
    buyPane.add(vouchSelect, m_GBC);
    buyPane.add(entry, m_GBC);
    m_WorkArea.setViewportView(buyPane);
    } // --- end of prepDisplay() ---

  /**
   * Sends the signed and encrypted token purchase to the publisher and waits for its reply, which
   * the OFS listener applies. On success the pane that waited for tokens is shown again (the menu
   * when none waited).
   */
  void sendVoucherRequest(VoucherRequest vReq)
    {
    TabManager tm = m_Plugin.getTabManager();
    OFSMessage rep = PaymentPane.sendOFS(tm.getPaymentPane().ofsRequest("REQ_revalidate", vReq), this);
    m_Plugin.getOFSListener().processPacket(rep);
    if (rep.getType() == IQ.Type.ERROR)
      return;
    tm.queueTransition(new Integer(TabManager.M_PENDING_TOKENS));
    tm.makeTransition();
    } // --- end of sendVoucherRequest() ---
  }
