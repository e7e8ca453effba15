/*
 * Drives the safe client's Swing screens end to end against a fixture that is started fresh for
 * each test and stopped after it. Each test logs in and opens a pane from the Advanced menu. It
 * ticks vouchers in the home pane's table, presses the pane's button, then polls until the voucher
 * amounts and the token count reach their expected values. Swing components are touched only
 * through onEdt. waitFor re-checks its condition until it holds, so replies handled on other
 * threads are waited for rather than assumed to have arrived. Vouchers are found by amount, not by
 * table position, because rows move as the model changes.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renritro.client.ui.ExpiredPane;
import org.renritro.client.ui.MenuPane;
import org.renritro.client.ui.MergePane;
import org.renritro.client.ui.SplitPane;
import org.renritro.client.ui.TabManager;
import org.renritro.client.ui.TokensPane;
import org.renritro.client.ui.ValidatePane;
import org.renritro.client.ui.VoucherTableModel;

/** Validate, split, merge, buy tokens, expired vouchers and close safe. */
public class VoucherOpsTest
{
  /**
   * Publisher name; it is typed at login and used as the issuer key when tokens are counted.
   */
  private static final String M_Pub = "Standin Gold Vouchers";
  /**
   * Milliseconds in one day, used to turn day counts into Date offsets.
   */
  private static final long M_Day = 24L * 3600L * 1000L;

  private StandInFixture m_Fx;
  private TabManager m_Tm;

  @BeforeEach
  void start() throws Exception
  {
    // Each test gets its own fixture, so voucher and token balances never carry over from one test
    // to the next.
    m_Fx = StandInFixture.start();
    m_Tm = m_Fx.m_Client.getTabManager();
  }

  @AfterEach
  void stop()
  {
    m_Fx.stop();
  }

  // log in and wait for the overview at the end of the login pass
  private void login(String number, String pass)
  {
    StandInFixture.fillLogin(M_Pub, number, pass);
    m_Fx.loginPassEnded(true);
  }

  private void show(Class<?> pane, String... menu)
  {
    m_Fx.clickMenu(menu);
    // Blocks until the tab manager's work pane is an instance of the requested class; the class's
    // simple name serves as the wait's description.
    waitFor(() -> pane.isInstance(m_Tm.getWorkPane()), pane.getSimpleName());
  }

  private VoucherTableModel vtm()
  {
    return m_Tm.getHomePane().getVoucherModel();
  }

  // the voucher amounts of the safe, sorted (call on the EDT, as waitFor's conditions are)
  private List<Double> amounts()
  {
    List<Double> ret = new ArrayList<Double>();
    // Rounds to four decimals so that List.equals can match literals: a computed 0.55000000001
    // becomes 0.55.
    for (XMLVoucher v : vtm().getVoucherList().keySet()) ret.add(Math.round(v.getNPV() * 1e4) / 1e4);
    Collections.sort(ret);
    return ret;
  }

  private int tokens()
  {
    return m_Tm.getHomePane().getTokenModel().getAvailableCount(M_Pub);
  }

  private void waitAmounts(String what, Double... expected)
  {
    List<Double> exp = java.util.Arrays.asList(expected);
    // The message carries the expected list and the list seen when the wait began, so a timeout
    // shows both.
    waitFor(() -> amounts().equals(exp), what + ": vouchers " + exp + " (have " + amounts() + ")");
  }

  // model row of the voucher of this amount
  private int row(double amount)
  {
    // Searches model rows, not view rows, with a 1e-6 tolerance; if no row matches, the
    // AssertionError thrown inside the lambda fails the test.
    return onEdt(() -> {
      for (int r = 0; r < vtm().getRowCount(); r++)
      {
        if (Math.abs(vtm().getVoucherAtRow(r).getNPV() - amount) < 1e-6) return r;
      }
      throw new AssertionError("no voucher of " + amount);
    });
  }

  // clicks the select boxes of these vouchers in the table; its VoucherSelector tells the pane
  private void select(double... amounts)
  {
    JTable vt = onEdt(() -> m_Tm.getHomePane().getVoucherTable());
    for (double a : amounts)
    {
      int r = row(a);
      onEdt(() -> {
        // The model row and model column 0 are converted to view indexes because sorting can
        // reorder the table. Starting the cell editor and clicking its button goes through the
        // same editor path that a user's click takes.
        vt.editCellAt(vt.convertRowIndexToView(r), vt.convertColumnIndexToView(0));
        ((AbstractButton) vt.getEditorComponent()).doClick();
        return null;
      });
    }
  }

  @Test
  void validateRenewsTheExpiry()
  {
    login("100001", "first safe pass");
    show(ValidatePane.class, "Advanced", "Validate");
    select(0.75);
    click(find(JButton.class, "Validate Now"));
    // the reply is awaited off the Swing thread: the voucher stays committed until it is handled
    waitFor(() -> tokens() == 36 && vtm().getCommittedVouchers().isEmpty(), "36 tokens");
    // 0.75 is still listed after validation; only its expiry changes.
    waitAmounts("validated", 0.75, 2.5, 10.0);
    int r = row(0.75);
    XMLVoucher v = onEdt(() -> vtm().getVoucherAtRow(r));
    // After validation the renewed expiry lies more than 100 days ahead.
    assertTrue(v.getExpiration().after(new Date(System.currentTimeMillis() + 100 * M_Day)));
  }

  @Test
  void splitGivesOutputAndRemainder()
  {
    login("100001", "first safe pass");
    show(SplitPane.class, "Advanced", "Split");
    select(0.75);
    // The first two editable and enabled text fields are taken as the two output amounts.
    List<JTextField> out = onEdt(() -> all(JTextField.class).stream()
                             .filter(f -> f.isEditable() && f.isEnabled()).toList());
    // 0.55 + 0.2 = 0.75, the selected voucher's whole amount, so nothing is left to distribute.
    onEdt(() -> { out.get(0).setText("0.55"); out.get(1).setText("0.2"); return null; });
    click(find(JButton.class, "Split now"));
    waitAmounts("split", 0.2, 0.55, 2.5, 10.0);
    // From the 40 tokens this safe holds, as paneChecksSendNothing's unchanged count shows, a
    // split leaves 28, so it costs 12.
    waitFor(() -> tokens() == 28, "28 tokens");
  }

  @Test
  void mergeGivesTheSum()
  {
    login("100001", "first safe pass");
    show(MergePane.class, "Advanced", "Merge");
    select(2.5, 0.75);
    click(find(JButton.class, "Merge Now"));
    // 2.5 + 0.75 = 3.25 replaces both inputs; 10.0 is untouched.
    waitAmounts("merged", 3.25, 10.0);
    waitFor(() -> tokens() == 28, "28 tokens");
  }

  @Test
  void tooFewTokensBuysThemThenResumesValidate()
  {
    login("100005", "fifth safe pass");
    m_Fx.clickMenu("Advanced", "Validate");
    // With too few tokens, choosing Validate opens the token purchase pane instead of the validate
    // pane.
    waitFor(() -> m_Tm.getWorkPane() instanceof TokensPane, "the tokens pane");
    JTable vt = onEdt(() -> m_Tm.getHomePane().getVoucherTable());
    int r = row(4.0);
    // The voucher is selected by a plain row selection here, not by its check box.
    onEdt(() -> { int v = vt.convertRowIndexToView(r); vt.setRowSelectionInterval(v, v); return null; });
    // Succeeds only if a text field shows 50, so it also checks the lot size preference.
    find(JTextField.class, "50");   // the lot size preference
    click(find(JButton.class, "Buy Tokens"));
    // After the purchase, the client returns to the validate operation that was interrupted.
    waitFor(() -> m_Tm.getWorkPane() instanceof ValidatePane, "validate resumed");
    waitFor(() -> tokens() == 52, "52 tokens");
    waitAmounts("after purchase", 0.5, 3.975);
  }

  @Test
  void paneChecksSendNothing()
  {
    login("100001", "first safe pass");
    show(ValidatePane.class, "Advanced", "Validate");
    select(0.75);
    // Mode 1 allows a second box to be checked. Switching back to mode 2 afterwards leaves two
    // vouchers selected, which the validate pane must reject.
    onEdt(() -> { vtm().setSelectMode(1); return null; });   // two boxes checked, as in merge mode
    select(2.5);
    onEdt(() -> { vtm().setSelectMode(2); return null; });
    click(find(JButton.class, "Validate Now"));
    assertTrue(closeDialog().contains("too many vouchers"));

    show(TokensPane.class, "Advanced", "Buy Tokens");
    JTextField cnt = find(JTextField.class, "50");
    // Empty, non-numeric and zero quantities are each refused with the same dialog.
    for (String bad : new String[] { "", "ten", "0" })
    {
      onEdt(() -> { cnt.setText(bad); return null; });
      click(find(JButton.class, "Buy Tokens"));
      assertTrue(closeDialog().contains("quantity entered"));
    }
    // Nothing was sent: the count is still 40, nothing is committed and the amounts are unchanged.
    assertEquals(40, onEdt(() -> tokens()).intValue());
    assertEquals(0, onEdt(() -> vtm().getCommittedVouchers().size()).intValue());
    waitAmounts("unchanged", 0.75, 2.5, 10.0);
  }

  @Test
  void expiredVoucherIsReissued()
  {
    login("100003", "third safe pass");
    show(ExpiredPane.class, "Advanced", "Expired Vouchers");
    JTable expired = find(JTable.class, null);
    // This safe holds exactly one expired voucher.
    assertEquals(1, onEdt(() -> expired.getRowCount()).intValue());
    click(find(JButton.class, "Reclaim All"));
    waitFor(() -> m_Tm.getWorkPane() instanceof MenuPane, "the overview");
    waitAmounts("reissued", 1.0, 3.0);
    Date now = new Date();
    // Every voucher now listed, including the reissued one, expires after the moment reclaiming
    // finished.
    assertTrue(onEdt(() -> vtm().getVoucherList().keySet().stream()
                              .allMatch(v -> v.getExpiration().after(now))));
  }

  @Test
  void closingAnEmptySafeRefusesItsLogin()
  {
    login("100004", "fourth safe pass");
    m_Fx.clickMenu("Advanced", "Close Safe");
    // The confirmation names the safe being closed.
    assertTrue(closeDialog().contains("Close safe 100004"));
    click(find(JButton.class, "Done"));
    login100004Refused();
  }

  private void login100004Refused()
  {
    // These fields are found by component name, not by their displayed text.
    JTextField num = named(JTextField.class, "safeNumber");
    JPasswordField pw = named(JPasswordField.class, "passphrase");
    onEdt(() -> { num.setText("100004"); pw.setText("fourth safe pass"); return null; });
    click(find(JButton.class, "Log In"));
    assertTrue(closeDialog().contains("closed"));
  }

  @Test
  void closingMovesVouchersToTheSuccessor()
  {
    login("100002", "second safe pass");
    m_Fx.clickMenu("Advanced", "Close Safe");
    // This safe still holds vouchers, so closing it first requires a successor safe.
    assertTrue(closeDialog().contains("successor"));
    click(find(JButton.class, "Next"));
    JPasswordField p1 = named(JPasswordField.class, "passphrase");
    JPasswordField p2 = named(JPasswordField.class, "passphrase2");
    // Both passphrase fields must hold the same text before the new safe is created.
    onEdt(() -> { p1.setText("successor pass"); p2.setText("successor pass"); return null; });
    click(find(JButton.class, "Create Safe"));
    JTextField numField = named(JTextField.class, "newSafeNumber");
    // The new safe's number is read from the result field before the dialog is dismissed.
    String number = onEdt(() -> numField.getText());
    // The first Done closes the new-safe dialog.
    click(find(JButton.class, "Done"));
    click(find(JButton.class, "Done"));   // the close's result

    login(number, "successor pass");
    // The successor ends up with the closed safe's 5.0 voucher and 18 tokens.
    waitAmounts("moved", 5.0);
    waitFor(() -> tokens() == 18, "18 tokens");
  }
}
