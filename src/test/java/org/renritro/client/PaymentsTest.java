/*
 * Drives the client's Swing panes against two seeded safes, 100001 (A) and 100002 (B), to check
 * payments, manual housekeeping, receipts, reclaiming, website orders, the calculator and input
 * checks. Each test gets a fresh fixture from start() and switches safes with relogin(). Helpers
 * read counts and fields through onEdt and wait on the current work pane, because panes change
 * after replies arrive on other threads. Clicks run later on the EDT, so each check after a click
 * waits rather than reading at once.
 */
package org.renritro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renritro.client.StandInFixture.all;
import static org.renritro.client.StandInFixture.click;
import static org.renritro.client.StandInFixture.closeDialog;
import static org.renritro.client.StandInFixture.find;
import static org.renritro.client.StandInFixture.named;
import static org.renritro.client.StandInFixture.onEdt;
import static org.renritro.client.StandInFixture.waitFor;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.dom4j.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renritro.client.ui.ConfirmPane;
import org.renritro.client.ui.HousekeepingPane;
import org.renritro.client.ui.IncomingPane;
import org.renritro.client.ui.MenuPane;
import org.renritro.client.ui.NewReceiptPane;
import org.renritro.client.ui.PaymentPane;
import org.renritro.client.ui.ReceiptsPane;
import org.renritro.client.ui.TabManager;
import org.renritro.client.ui.UnclaimedPane;

import standin.PaymentService;

/** Payments between two seeded safes, housekeeping and receipts. */
public class PaymentsTest
{
  /**
   * Issuer name picked as publisher at login and used to count its tokens.
   */
  private static final String M_Pub = "Standin Gold Vouchers";

  private StandInFixture m_Fx;
  /**
   * Taken once per test from the client; the panes below are read through it.
   */
  private TabManager m_Tm;

  @BeforeEach
  void start() throws Exception
  {
    m_Fx = StandInFixture.start();
    m_Tm = m_Fx.m_Client.getTabManager();
  }

  @AfterEach
  void stop()
  {
    // Clears the one-second claim time set by the reclaim test so it does not carry into later
    // tests in the same JVM.
    System.clearProperty("standin.claimSeconds");
    m_Fx.stop();
  }

  // log in; the login pass ends on the overview or, with items left, on a housekeeping pane
  private void login(String number, String pass)
  {
    StandInFixture.fillLogin(M_Pub, number, pass);
    m_Fx.loginPassEnded(false);
  }

  /**
   * Connect is clicked only once the state shows logged out; then the login pass of the other safe
   * is awaited.
   */
  private void relogin(String number, String pass)
  {
    m_Fx.clickMenu("Logout");
    waitFor(() -> !m_Fx.m_Client.getVsState().isLoggedIn(), "logout");
    m_Fx.clickMenu("Connection", "Connect");
    login(number, pass);
  }

  private void waitPane(Class<?> pane)
  {
    // Compares by class against the tab manager's current work pane, polled until it matches or
    // the wait times out.
    waitFor(() -> pane.isInstance(m_Tm.getWorkPane()), pane.getSimpleName());
  }

  private void set(String field, String text)
  {
    JTextField f = named(JTextField.class, field);
    onEdt(() -> { f.setText(text); return null; });
  }

  private String text(String field)
  {
    JTextField f = named(JTextField.class, field);
    return onEdt(() -> f.getText());
  }

  private int tokens()
  {
    return onEdt(() -> m_Tm.getHomePane().getTokenModel().getAvailableCount(M_Pub));
  }

  private double balance()
  {
    return onEdt(() -> m_Tm.getHomePane().getVoucherModel().getVoucherSum());
  }

  private int payments()
  {
    // Outstanding payments held by the housekeeping pane; a payment appears here once sent and
    // leaves when its receipt is stored, discarded or reclaimed.
    return onEdt(() -> m_Tm.getHousekeepingPane().getPaymentModel().getPaymentList().size());
  }

  // the showing table whose first column has this name; selects the row holding text, if any
  private JTable table(String firstColumn, String rowText)
  {
    // Returns the first showing table with that column name, or null when none is showing.
    JTable t = onEdt(() -> {
      for (JTable tab : all(JTable.class))
        if (tab.getColumnName(0).equals(firstColumn)) return tab;
      return null;
    });
    // Rows may arrive after the table shows, so the search is polled; the selection is made inside
    // the poll, which runs on the EDT.
    if (rowText != null) waitFor(() -> {
      for (int r = 0; r < t.getRowCount(); r++)
        if (String.valueOf(t.getValueAt(r, 0)).contains(rowText))
        {
          t.setRowSelectionInterval(r, r);
          return true;
        }
      return false;
    }, "row " + rowText);
    return t;
  }

  // Selects B's row and clicks the button until done holds. A listing reply rebuilds the table
  // and drops a selection made before it: then the pane says none is selected, and it is redone.
  private void clickSelected(String button, BooleanSupplier done)
  {
    for (int attempt = 0; attempt < 3; attempt++)
    {
      table("Payee", "100002");
      click(find(JButton.class, button));
      // Stops waiting on either outcome: the wanted state, or an option pane, which is expected to
      // be the none-selected message.
      waitFor(() -> done.getAsBoolean() || !all(JOptionPane.class).isEmpty(), button);
      if (onEdt(() -> done.getAsBoolean())) return;
      // Any other dialog fails the test here instead of being retried.
      assertTrue(closeDialog().contains("none selected"));
    }
    throw new AssertionError(button + ": the selection was dropped each time");
  }

  // A (100001) pays B (100002) from the payment pane; the outstanding payment is listed
  private void pay(String grams, String message)
  {
    click(find(JButton.class, "Payment"));
    waitPane(PaymentPane.class);
    set("payee", "100002");
    set("grams", grams);
    set("message", message);
    click(find(JButton.class, "Pay"));
    assertTrue(closeDialog().contains("was sent"));
    // The payment shows as outstanding on the housekeeping pane, the only one at this point.
    waitFor(() -> payments() == 1, "the outstanding payment");
  }

  // selects the housekeeping record of this type and processes it
  private void process(String type, Class<?> pane)
  {
    table("Record type", type);
    click(find(JButton.class, "Process Record"));
    waitPane(pane);
  }

  // the housekeeping preference: items processed one by one
  private void manualHousekeeping()
  {
    m_Fx.clickMenu("File", "Preferences");
    JRadioButton auto = find(JRadioButton.class, "Automatic processing");
    onEdt(() -> { auto.setSelected(false); return null; });
    click(find(JButton.class, "Accept"));
    waitFor(() -> !m_Fx.m_Client.getUserPreferences().getAutoHousekeeping(), "the preference");
  }

  @Test
  void receiptIsStoredAndListedShownAndDeleted()
  {
    login("100001", "first safe pass");
    pay("0.5", "for the books");
    relogin("100002", "second safe pass");
    // B's login takes in the payment: the seeded 5.0 grams plus 0.5 gives 5.5.
    waitFor(() -> Math.abs(balance() - 5.5) < 1e-6, "the accepted payment");

    // A stores the receipt by hand (1 token); the housekeeping list is drawn without the payment
    manualHousekeeping();
    relogin("100001", "first safe pass");
    waitPane(HousekeepingPane.class);
    process("Receipt", NewReceiptPane.class);
    click(find(JButton.class, "Store"));
    waitPane(HousekeepingPane.class);
    // 26 tokens is 40 - 13 - 1; the payments table on the housekeeping pane has no payee rows
    // left.
    waitFor(() -> tokens() == 40 - 13 - 1 && payments() == 0 && table("Payee", null).getRowCount() == 0,
            "the receipt stored");
    // the network spent the token: A logs in again without the client's spent-token cache
    SpentTokenCache stc = m_Fx.m_Client.getTokenCache();
    stc.removeTokens(stc.getSpentTokens("100001"));
    relogin("100001", "first safe pass");
    // Same count after the cache was emptied, so the 26 comes from what the network reports, not
    // from local records.
    waitFor(() -> tokens() == 40 - 13 - 1, "the token spent on the network");

    click(find(JButton.class, "Back to Overview"));
    waitPane(MenuPane.class);
    click(find(JButton.class, "Receipts"));
    waitPane(ReceiptsPane.class);
    // Ends when a text area holding the receipt XML is showing.
    clickSelected("Show XML", () -> receiptXml() != null);
    JTable rcts = table("Payee", null);
    JTextArea xml = onEdt(() -> receiptXml());
    assertTrue(xml.getText().contains("for the books"));
    click(find(JButton.class, "Delete"));
    // Polled until the deleted row leaves the receipts table.
    waitFor(() -> rcts.getRowCount() == 0, "the receipt deleted");
    click(find(JButton.class, "Reload"));
    waitPane(ReceiptsPane.class);
    // After Reload the table is still empty, so the deleted receipt is not listed again.
    assertEquals(0, onEdt(() -> rcts.getRowCount()));
  }

  // the shown receipt XML, if any (on the EDT)
  private static JTextArea receiptXml()
  {
    // Matches on the receipt element tag in the text; must run on the EDT since it walks showing
    // components.
    for (JTextArea ta : all(JTextArea.class))
      if (ta.getText().contains("<receipt>")) return ta;
    return null;
  }

  @Test
  void manualHousekeepingDefersDiscardsAndConfirms()
  {
    login("100001", "first safe pass");
    manualHousekeeping();
    pay("0.25", "");

    relogin("100002", "second safe pass");
    waitPane(HousekeepingPane.class);
    click(find(JButton.class, "Process Record"));
    // With no row selected, Process Record answers with a dialog and stays on the pane.
    assertTrue(closeDialog().contains("none selected"));
    process("Incoming", IncomingPane.class);
    click(find(JButton.class, "Accept"));
    // B's balance becomes 5.0 + 0.25 = 5.25 once Accept is processed.
    waitFor(() -> Math.abs(balance() - 5.25) < 1e-6, "the accepted payment");
    waitPane(MenuPane.class);

    relogin("100001", "first safe pass");
    waitPane(HousekeepingPane.class);
    process("Receipt", NewReceiptPane.class);
    click(find(JButton.class, "Do this one later"));
    waitPane(HousekeepingPane.class);
    process("Payment Confirmation", ConfirmPane.class);
    click(find(JButton.class, "OK"));
    // the receipt put off, nothing is left for now
    waitPane(MenuPane.class);

    // Refresh lists the put-off receipt again for processing.
    click(find(JButton.class, "Refresh"));
    waitPane(HousekeepingPane.class);
    process("Receipt", NewReceiptPane.class);
    click(find(JButton.class, "Discard"));
    waitPane(MenuPane.class);
    waitFor(() -> payments() == 0, "the outstanding payment removed");
    // The count is 40 - 13 = 27 here, one more than the 26 left after storing the receipt in the
    // test above.
    assertEquals(40 - 13, tokens());
  }

  @Test
  void unclaimedPaymentIsReclaimedAfterExpiry() throws Exception
  {
    // A claim time of one second, cleared again in stop().
    System.setProperty("standin.claimSeconds", "1");
    login("100001", "first safe pass");
    manualHousekeeping();
    pay("0.25", "");
    // 1500 ms passes the one-second claim time, so the payment is unclaimed by the next Refresh.
    Thread.sleep(1500);

    click(find(JButton.class, "Refresh"));
    waitPane(HousekeepingPane.class);
    clickSelected("Reclaim Payment", () -> m_Tm.getWorkPane() instanceof UnclaimedPane);
    click(find(JButton.class, "Reclaim"));
    // The reclaimed 0.25 brings A back to the seeded 13.25 grams with no outstanding payment.
    waitFor(() -> payments() == 0 && Math.abs(balance() - 13.25) < 1e-6, "the payment reclaimed");
  }

  // a website order of 61.25 USD for this issuer, sent to the logged-in client as a message
  private void sendOrder(String issuer) throws Exception
  {
    // The XMPP user of A's current connection, used both as send target and as the message's
    // recipient.
    String jid = m_Fx.m_Client.getOFSConnection().getUser();
    // The info block is made by PaymentService.orderInfo from A's passphrase and the order fields;
    // BOrderNo and BNote are named in baggageFields, and BNote holds an escaped ampersand.
    String info = PaymentService.orderInfo("first safe pass", "<opcode>NFY_order_info</opcode>"
      + "<website>shop.test</website><VSnumber>100002</VSnumber><amount>61.25</amount>"
      + "<currency>USD</currency><issuer>" + issuer + "</issuer><baggageFields>BOrderNo:--:BNote"
      + "</baggageFields><BOrderNo>42</BOrderNo><BNote>gift &amp; card</BNote>");
    m_Fx.m_Net.send(jid, "<message to=\"" + jid + "\"><web_vsc xmlns=\"jabber:message:"
                         + "voucher-safe#web-vsc\"><info>" + info + "</info></web_vsc></message>");
    waitFor(() -> !m_Fx.m_Client.getWebListener().getWebsiteMessages().isEmpty(), "the order");
  }

  @Test
  void websiteOrderFillsThePayment() throws Exception
  {
    login("100001", "first safe pass");
    sendOrder(M_Pub);

    click(find(JButton.class, "Payment"));
    waitPane(PaymentPane.class);
    // Payee comes from the order's VSnumber.
    assertEquals("100002", text("payee"));
    // 61.25 USD at the seeded price of 61.25 USD a gram is 1.0 gram.
    assertEquals(1.0, Double.parseDouble(text("grams")), 1e-6);
    find(JComponent.class, "OrderNo: 42");
    // the decoded order is written back as XML that parses, with a decimal point in any locale
    WebMessage order = m_Fx.m_Client.getWebListener().getWebsiteMessages().get(0);
    // German formatting writes a decimal comma, so toXML runs under it and the old default is put
    // back before the checks.
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    Element info = EncodingUtils.buildElement(order.toXML()).element("info");
    Locale.setDefault(locale);
    // 61.25 comes back as 61.2500, and the escaped ampersand below reads back as a plain one.
    assertEquals("61.2500", info.elementText("amount"));
    assertEquals("gift & card", info.elementText("BNote"));
    click(find(JButton.class, "Pay"));
    assertTrue(closeDialog().contains("was sent"));
    waitFor(() -> payments() == 1, "the outstanding payment");
    // The outstanding payment keeps the order's baggage field BOrderNo.
    assertEquals("42", onEdt(() -> m_Tm.getHousekeepingPane().getPaymentModel().getPaymentList()
                                     .keys().nextElement().getBaggageList().get("BOrderNo")));
    // Paying the order removes it from the website messages.
    assertTrue(m_Fx.m_Client.getWebListener().getWebsiteMessages().isEmpty());
  }

  // an order naming an issuer the safe holds no voucher of: the panes go on with the one it holds
  @Test
  void orderOfAnotherIssuerLeavesTheHeldOne() throws Exception
  {
    login("100001", "first safe pass");
    sendOrder("Loopback Bullion");
    click(find(JButton.class, "Payment"));
    waitPane(PaymentPane.class);
    click(find(JButton.class, "Back to Overview"));
    waitPane(MenuPane.class);
    assertEquals(M_Pub, onEdt(() -> m_Tm.getHomePane().getVoucherModel().getSelectedIssuer()));
  }

  @Test
  void calculatorPriceTableAndClear()
  {
    login("100001", "first safe pass");
    click(find(JButton.class, "Payment"));
    waitPane(PaymentPane.class);
    set("value", "122.5");
    // The currency box is the one whose first item is gAu.
    JComboBox<?> curr = onEdt(() -> {
      for (JComboBox<?> cb : all(JComboBox.class))
        if ("gAu".equals(cb.getItemAt(0))) return cb;
      return null;
    });
    onEdt(() -> { curr.setSelectedItem("USD"); return null; });
    click(find(JButton.class, "Calculate"));
    JTextField grams = named(JTextField.class, "grams");
    JTextField value = named(JTextField.class, "value");
    waitFor(() -> !grams.getText().isEmpty(), "the calculated weight");
    // 122.5 USD at 61.25 USD a gram is 2.0 grams.
    assertEquals(2.0, Double.parseDouble(text("grams")), 1e-6);

    click(find(JButton.class, "Price Table"));
    find(JComponent.class, "Price per gram");
    click(find(JButton.class, "Clear"));
    waitFor(() -> grams.getText().isEmpty() && value.getText().isEmpty(), "the cleared fields");
  }

  @Test
  void panesRefuseMissingInput()
  {
    login("100001", "first safe pass");
    click(find(JButton.class, "Payment"));
    waitPane(PaymentPane.class);
    click(find(JButton.class, "Pay"));
    // Checks run in order: payee first, then amount, then the held sum.
    assertTrue(closeDialog().contains("no payee entered"));
    set("payee", "100002");
    click(find(JButton.class, "Pay"));
    assertTrue(closeDialog().contains("no valid amount"));
    set("grams", "99");
    click(find(JButton.class, "Pay"));
    // 99 grams is more than A's 13.25 grams, so the payment is refused.
    assertTrue(closeDialog().contains("hold less than"));
    assertEquals(0, payments());

    click(find(JButton.class, "Back to Overview"));
    waitPane(MenuPane.class);
    click(find(JButton.class, "Receipts"));
    waitPane(ReceiptsPane.class);
    click(find(JButton.class, "Show XML"));
    // Show XML and Delete both need a selected receipt row.
    assertTrue(closeDialog().contains("none selected"));
    click(find(JButton.class, "Delete"));
    assertTrue(closeDialog().contains("none selected"));
  }
}
