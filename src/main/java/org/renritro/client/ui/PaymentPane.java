/*
 * Builds the payment form on each display and turns it into a signed payment request. prepDisplay
 * lays out the fields and buttons and, when website orders are waiting, lets setupPaymentPane fill
 * the fields from the first one. sendPayment checks the fields and picks the selected issuer's
 * uncommitted vouchers, largest first, plus the tokens a payment costs. It then builds an
 * XMLPayment with its baggage and a signed, encrypted VoucherRequest, commits the vouchers and
 * tokens, and sends all of it through ofsRequest and sendOFS. The field objects live as long as
 * the pane, so their text survives redisplays and is cleared only by setupPaymentPane.
 */
package org.renritro.client.ui;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.client.AssetPriceCache;
import org.renritro.client.Log;
import org.renritro.client.OFSMessage;
import org.renritro.client.SafeClient;
import org.renritro.client.VoucherRequest;
import org.renritro.client.VsSecrets;
import org.renritro.client.VsState;
import org.renritro.client.WebMessage;
import org.renritro.client.XMLPayment;
import org.renritro.client.XMLToken;
import org.renritro.client.XMLVoucher;

/**
 * Work pane for paying another safe: payee, amount (typed, or worked out
 * from a currency value by the calculator), an optional message, and the
 * website orders that arrived as messages to the user's JID.
 */
public final class PaymentPane extends WorkPane
  {
  /** Tokens a payment costs. */
  static final int M_PaymentCost = 13;
  /** How long the payee has to claim, asked of the network. */
  static final long M_ClaimPeriod = 7L * 24 * 3600 * 1000;

  JTextField m_PayeeField = new JTextField(16);
  JTextField m_PayWeightField = new JTextField(10);
  /**
   * sendPayment reads only the grams field; value and currency matter only through the calculator
   * that fills it.
   */
  JTextField m_PayValField = new JTextField(8);
  JComboBox<String> m_PayCurrList = new JComboBox<String>();
  JTextField m_MessageField = new JTextField(20);
  /** Calculator and price table area below the payment fields. */
  JPanel m_CalcPane = new JPanel(new GridLayout(1, 1));
  /**
   * Names the website order that filled the fields; the single space keeps the row's height when
   * there is none.
   */
  private JLabel m_OrderLabel = new JLabel(" ");
  private JButton m_PayButton;
  /** The website order shown, if any, and its baggage fields. */
  private WebMessage m_Order;

  public PaymentPane(SafeClient plugin, HomePane home)
    {
    super(plugin, home);
    m_UserInstructs = "Enter the payee's safe number and the amount in grams, or a value "
            + "in a currency and click Calculate.<br/><br/>The payee has a week to claim "
            + "the payment; after that you may reclaim it.";
    // The same fixed count of 13 that sendPayment asks the token model for.
    m_TokenCost.setText("A payment uses " + M_PaymentCost + " tokens");
    m_PayeeField.setName("payee");
    m_PayWeightField.setName("grams");
    m_PayValField.setName("value");
    m_MessageField.setName("message");
    m_PayButton = new JButton(new AbstractAction("Pay")
      {
      public void actionPerformed(ActionEvent ae)
        {
        sendPayment();
        }
      });
    m_PayButton.setFont(m_Plugin.M_ButtonFont);
    m_PayButton.setToolTipText("Send the payment");
    m_WorkArea.setBorder(null);
    }

  /**
   * One form row: the label, the field and an optional extra go into successive cells of the same
   * grid row, each anchored left.
   */
  private void addRow(JPanel form, int row, String label, JComponent comp, JComponent extra)
    {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(3, 4, 3, 4);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridy = row;
    JLabel lab = new JLabel(label);
    lab.setFont(m_ParentHome.M_LabelFont);
    form.add(lab, gbc);
    form.add(comp, gbc);
    if (extra != null) form.add(extra, gbc);
    }

  @Override
  void prepDisplay()
    {
    startScreen("Make a Payment");

    // Rebuilt on every display, with gAu first and then the pricing module's currencies, so it
    // follows whatever the module supports at that moment.
    m_PayCurrList.removeAllItems();
    m_PayCurrList.addItem("gAu");
    AssetPriceCache apc = m_Plugin.getPricingModule();
    for (String curr : apc.getSupportedCurrencies()) m_PayCurrList.addItem(curr);

    JPanel form = new JPanel(new GridBagLayout());
    addRow(form, 0, "Pay to safe:", m_PayeeField, null);
    addRow(form, 1, "Amount (grams):", m_PayWeightField, null);
    JButton calc = new JButton(new CalculatePaymentAction(this, "Calculate"));
    calc.setToolTipText("Work out the grams for this value at the current price");
    JPanel valPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    valPane.add(m_PayValField);
    valPane.add(m_PayCurrList);
    valPane.add(calc);
    addRow(form, 2, "Or value:", valPane, null);
    addRow(form, 3, "Message:", m_MessageField, null);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridy = 4;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    form.add(m_OrderLabel, gbc);
    gbc.gridy = 5;
    form.add(m_CalcPane, gbc);
    // The whole form becomes the work area's scroll view, replacing whatever an earlier display
    // put there.
    m_WorkArea.setViewportView(form);

    m_ButtonPane.removeAll();
    m_ButtonPane.add(Box.createHorizontalStrut(20));
    JButton prices = new JButton(new PriceTableAction(this, "Price Table"));
    prices.setFont(m_Plugin.M_ButtonFont);
    prices.setToolTipText("Show the current prices");
    m_ButtonPane.add(prices);
    m_ButtonPane.add(Box.createHorizontalStrut(20));
    JButton clear = new JButton(new ClearRowAction(this, "Clear"));
    clear.setFont(m_Plugin.M_ButtonFont);
    clear.setToolTipText("Clear the payment fields");
    m_ButtonPane.add(clear);
    m_ButtonPane.add(Box.createHorizontalStrut(150));
    m_ButtonPane.add(m_PayButton);
    setButtonState(true);

    // a website order waiting fills the fields; otherwise keep what was typed
    if (!m_Plugin.getWebListener().getWebsiteMessages().isEmpty()) setupPaymentPane(0);
    }

  /**
   * Fill the fields from website order {@code idx} of the messages received,
   * or clear them all for {@code idx} -1.
   */
  void setupPaymentPane(int idx)
    {
    // Every field and the shown order are reset first, so an index of -1, or any index past the
    // list, leaves a cleared form.
    m_Order = null;
    m_PayeeField.setText("");
    m_PayWeightField.setText("");
    m_PayValField.setText("");
    m_MessageField.setText("");
    m_OrderLabel.setText(" ");
    m_CalcPane.removeAll();
    m_CalcPane.revalidate();
    ArrayList<WebMessage> orders = m_Plugin.getWebListener().getWebsiteMessages();
    if (idx < 0 || idx >= orders.size()) return;
    WebMessage order = orders.get(idx);
    // An order not yet decoded is decoded with the login passphrase; one that fails is purged from
    // the web listener and the form stays cleared.
    if (!order.isDecoded() && !order.decodeInfo(m_Plugin.getLoginSecrets().getPassphrase()))
      {
      m_Plugin.getWebListener().purgeWebMessage(order);
      showError("cannot read website order", "it did not decode with your passphrase");
      return;
      }
    m_Order = order;
    m_PayeeField.setText(order.getVSnumber());
    // Example: an order for 2.5 GAU goes straight into the grams field. One for 40 in another
    // currency fills value and currency instead and runs the calculator at once, with a null
    // event, to get the grams.
    if (order.getCurrency().equalsIgnoreCase("GAU"))
      m_PayWeightField.setText(Float.toString(order.getAmount()));
    else
      {
      m_PayValField.setText(Float.toString(order.getAmount()));
      m_PayCurrList.setSelectedItem(order.getCurrency());
      new CalculatePaymentAction(this, "").actionPerformed(null);
      }
    // A named issuer becomes the selected one, which is the issuer sendPayment draws vouchers
    // from.
    if (!order.getIssuer().isEmpty()) m_ParentHome.getVoucherModel().selectIssuer(order.getIssuer());
    StringBuilder info = new StringBuilder("Order from " + order.getWebsite());
    // Each order-data key is shown without its first character; a key Xref with value 7 shows as
    // "ref: 7". sendPayment copies the keys unchanged into the payment baggage.
    for (String key : order.getOrderData().keySet())
      info.append(", " + key.substring(1) + ": " + order.getOrderData().get(key));
    m_OrderLabel.setText(info.toString());
    }

  /** Check the fields, then send the payment to the network and handle its reply. */
  private void sendPayment()
    {
    String err = "cannot make payment";
    String payee = m_PayeeField.getText().trim();
    VsSecrets secData = m_Plugin.getLoginSecrets();
    if (payee.isEmpty())
      {
      showError(err, "no payee entered", "enter the safe number of the payee");
      return;
      }
    double amount;
    try
      {
      // Only the grams field counts; a value typed without pressing Calculate leaves it empty and
      // fails here.
      amount = Double.parseDouble(m_PayWeightField.getText().trim());
      }
    catch (NumberFormatException nfe)
      {
      showError(err, "no valid amount entered", "enter the amount in grams, or calculate it");
      return;
      }
    // Refusing zero and negative amounts also means the loop below takes at least one voucher
    // whenever it covers the amount, which used.get(0) relies on.
    if (amount <= 0.0)
      {
      showError(err, "no valid amount entered", "enter an amount above zero");
      return;
      }

    // take the issuer's largest vouchers until they cover the amount
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    TokenTableModel ttm = m_ParentHome.getTokenModel();
    String issuer = vtm.getSelectedIssuer();
    Hashtable<XMLVoucher, String> vouchers = vtm.getVoucherList();
    ArrayList<XMLVoucher> candidates = new ArrayList<XMLVoucher>();
    ArrayList<XMLVoucher> committed = vtm.getCommittedVouchers();
    // Only the selected issuer's vouchers are candidates, and any already committed to an earlier
    // payment is left out.
    for (XMLVoucher vouch : vouchers.keySet())
      if (vouch.getIssuer().equals(issuer) && !committed.contains(vouch)) candidates.add(vouch);
    Collections.sort(candidates, new Comparator<XMLVoucher>()
      {
      public int compare(XMLVoucher a, XMLVoucher b)
        {
        return Double.compare(b.getQuantity(), a.getQuantity());
        }
      });
    ArrayList<XMLVoucher> used = new ArrayList<XMLVoucher>();
    double sum = 0.0;
    // Greedy, largest first: for 5 grams and vouchers of 3, 2 and 1 it takes 3 (sum 3), then 2
    // (sum 5), and stops. The sum may pass the amount, as two vouchers of 3 would give 6 for 5.
    for (XMLVoucher vouch : candidates)
      {
      if (sum >= amount) break;
      used.add(vouch);
      sum += vouch.getQuantity();
      }
    // Also reached when the issuer has no free vouchers, since the sum then stays 0.
    if (sum < amount)
      {
      showError(err, "your " + issuer + " vouchers hold less than " + amount,
              "enter a smaller amount");
      return;
      }
    // A null list is taken as not enough tokens: the pane registers itself as pending and switches
    // to token purchase, with nothing committed yet.
    ArrayList<XMLToken> tokens = ttm.getAvailableTokens(M_PaymentCost, issuer);
    if (tokens == null)
      {
      TabManager tm = m_Plugin.getTabManager();
      tm.setPendingTokens(this);
      tm.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
      tm.makeTransition();
      return;
      }

    // Asset and units come from the largest voucher used, and the claim deadline is now plus one
    // week (7 × 24 × 3600 × 1000 = 604,800,000 ms).
    XMLVoucher first = used.get(0);
    XMLPayment order = new XMLPayment(secData.getVSnumber(), payee, issuer, first.getAsset(),
            amount, first.getUnits(), System.currentTimeMillis() + M_ClaimPeriod);
    if (!m_MessageField.getText().trim().isEmpty())
      order.getBaggageList().put("BMessage", m_MessageField.getText().trim());
    // A website order adds its site under Bwebsite and every order-data entry, keys as received,
    // to the baggage.
    if (m_Order != null)
      {
      order.getBaggageList().put("Bwebsite", m_Order.getWebsite());
      for (String key : m_Order.getOrderData().keySet())
        order.getBaggageList().put(key, m_Order.getOrderData().get(key));
      }

    VoucherRequest vReq = new VoucherRequest();
    vReq.setAction("payment");
    vReq.setSigningVS(secData.getVSnumber());
    // Folder hash and read-write capability come from the login secrets and name this safe's
    // voucher folder.
    vReq.setFolderHash(new String(secData.getVoucherIndex()));
    vReq.setFolderCap(secData.getVouchRWCap());
    vReq.addOutputValue(amount, first.getUnits());
    HashMap<String, XMLVoucher> inpVouchers = vReq.getVouchers();
    // Each input voucher is keyed by the string the voucher table holds for it.
    for (XMLVoucher vouch : used) inpVouchers.put(vouchers.get(vouch), vouch);
    // Marked initialized after the inputs and before the tokens are added. The request is then
    // signed with the safe's private key and encrypted; a failure stops here, before anything is
    // committed.
    vReq.setInitialized();
    for (XMLToken tok : tokens) vReq.addPaymentToken(tok);
    if (!vReq.signDetails(secData.getPrivKey()) || !vReq.encryptDetails(secData.getVPKey(), true))
      {
      Log.error("Unable to sign or encrypt payment VR");
      showError(err, "could not sign or encrypt the request");
      return;
      }
    OFSMessage pay = ofsRequest("REQ_payment", vReq);
    pay.addItem("payment", StringUtils.encodeBase64(order.toXML().getBytes(), false));

    // Commit happens before sending; the filter above then leaves these vouchers out of any later
    // payment while this one is pending.
    vtm.commitVouchers(used);
    ttm.commitTokens(tokens);
    OFSMessage rep = sendOFS(pay, this);
    // Every reply, error or not, goes to the OFS listener; on error the fields keep what was
    // typed.
    m_Plugin.getOFSListener().processPacket(rep);
    if (rep.getType() == IQ.Type.ERROR)
      return; // the OFS listener has shown the error
    // On success the order that filled the form is purged and the fields are cleared, so the same
    // payment is not offered again.
    if (m_Order != null) m_Plugin.getWebListener().purgeWebMessage(m_Order);
    setupPaymentPane(-1);
    m_Plugin.getTabManager().showInfo("Your payment of " + amount + " " + first.getUnits()
            + " to safe " + payee + " was sent.");
    // the new outstanding payment shows once the payment list is read again
    m_Plugin.getTabManager().getHousekeepingPane().queryPayments(false);
    }

  /** An OFS request to the safe's publisher carrying the signed {@code vReq}. */
  OFSMessage ofsRequest(String opcode, VoucherRequest vReq)
    {
    XMPPConnection conn = m_Plugin.getOFSConnection();
    VsState stData = m_Plugin.getVsState();
    OFSMessage req = new OFSMessage();
    req.setType(IQ.Type.SET);
    req.setFrom(conn.getUser());
    req.setTo(conn.getServiceName());
    // Each request gets a packet id from the safe state's counter, prefixed with pay_.
    req.setPacketID("pay_" + stData.getNextOFSid());
    req.setOpcode(opcode);
    req.setVoucher_publisher(m_Plugin.getLoginSecrets().getPublisher());
    req.setVouchReq(vReq);
    return req;
    }

  /**
   * Send an OFS request from {@code pane} and wait for its reply (a 504
   * error reply on timeout), the pane's buttons off meanwhile.
   */
  static OFSMessage sendOFS(OFSMessage req, WorkPane pane)
    {
    SafeClient plugin = pane.m_Plugin;
    pane.m_ParentHome.setCursor(pane.M_WaitCursor);
    pane.setButtonState(false);
    // Blocks until the REP_validation reply arrives; the wait cursor and disabled buttons cover
    // that time and are restored whatever reply comes back.
    OFSMessage rep = plugin.getOFSListener().send(plugin.getOFSConnection(), req, true,
            "REP_validation");
    pane.m_ParentHome.setCursor(null);
    pane.setButtonState(true);
    return rep;
    }
  }
