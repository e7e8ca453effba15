/*
 * Checks entry to a safe through the client's Swing panes: login to the overview with the seeded
 * vouchers and tokens, the prices pane, refused logins, creating and recovering a safe, and logout
 * by menu and by inactivity. Each test starts a fresh fixture, types into named fields on the EDT,
 * clicks, and then waits for the pane, popup or dialog the click leads to.
 */
package org.renritro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renritro.client.StandInFixture.click;
import static org.renritro.client.StandInFixture.closeDialog;
import static org.renritro.client.StandInFixture.fillLogin;
import static org.renritro.client.StandInFixture.find;
import static org.renritro.client.StandInFixture.named;
import static org.renritro.client.StandInFixture.onEdt;
import static org.renritro.client.StandInFixture.waitFor;

import java.lang.reflect.Field;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renritro.client.ui.PricesPane;
import org.renritro.client.ui.TabManager;

/** Log in, new safe, recovery, logout, the overview after login. */
public class SafeEntryTest
{
  private static final String M_Pub = "Standin Gold Vouchers";

  private StandInFixture m_Fx;

  @BeforeEach
  void start() throws Exception
  {
    m_Fx = StandInFixture.start();
  }

  @AfterEach
  void stop()
  {
    m_Fx.stop();
  }

  /**
   * Looks up the named field of that class, waiting for it to show, then sets its text on the EDT.
   */
  private void fill(Class<? extends JTextField> type, String name, String text)
  {
    JTextField f = named(type, name);
    onEdt(() -> { f.setText(text); return null; });
  }

  @Test
  void loginShowsOverviewVouchersAndTokens()
  {
    fillLogin(M_Pub, "100001", "first safe pass");
    TabManager tm = m_Fx.loginPassEnded(true);
    // The login secrets hold the number that was typed.
    assertEquals("100001", m_Fx.m_Client.getLoginSecrets().getVSnumber());
    find(JLabel.class, M_Pub);
    find(JLabel.class, "13.2500");        // 10 + 2.5 + 0.75 grams
    find(JLabel.class, "40");             // tokens

    click(find(JButton.class, "Show Vouchers"));
    waitFor(() -> StandInFixture.all(JFrame.class).stream()
                    .anyMatch(f -> f.getTitle().equals(M_Pub + " Vouchers")), "vouchers popup");
    // One row for each of the three seeded vouchers summed above.
    assertEquals(3, onEdt(() -> tm.getHomePane().getVoucherTable().getRowCount()).intValue());

    m_Fx.clickMenu("Advanced", "Show Tokens");
    waitFor(() -> StandInFixture.all(JFrame.class).stream()
                    .anyMatch(f -> f.getTitle().equals("Snapshot of Tokens in 100001")), "tokens popup");
    JTable tokTab = onEdt(() -> tm.getHomePane().getTokenTable());
    // One row per token, matching the 40 on the overview.
    assertEquals(40, onEdt(() -> tokTab.getRowCount()).intValue());
  }

  @Test
  void showPricesListsCurrencies()
  {
    fillLogin(M_Pub, "100002", "second safe pass");
    TabManager tm = m_Fx.loginPassEnded(true);
    m_Fx.clickMenu("Advanced", "Show Prices");
    waitFor(() -> tm.getWorkPane() instanceof PricesPane, "the prices pane");
    // A null text matches the first showing editor pane.
    JEditorPane prices = find(JEditorPane.class, null);
    String html = onEdt(() -> prices.getText());
    // The HTML is passed as the failure message so a miss shows what was listed.
    assertTrue(html.contains("US Dollar") && html.contains("61.2500"), html);
  }

  @Test
  void emptySafeNumberAndWrongPassphraseAreRefused()
  {
    fillLogin(M_Pub, "  ", "first safe pass");
    // Two spaces count as an empty safe number.
    assertTrue(closeDialog().contains("safe number is empty"));

    fillLogin(M_Pub, "100001", "not the passphrase");
    assertTrue(closeDialog().contains("passphrase does not unlock"));
    // The login form is still showing after the refusal, and no private key was kept.
    named(JTextField.class, "safeNumber");
    assertFalse(m_Fx.m_Client.getVsState().isLoggedIn());
    assertEquals(null, m_Fx.m_Client.getLoginSecrets().getPrivKey());
  }

  @Test
  void newSafeThenLogin()
  {
    click(find(JButton.class, "New Safe"));
    JComboBox<?> pubs = named(JComboBox.class, "publisher");
    onEdt(() -> { pubs.setSelectedItem("Loopback Bullion"); return null; });
    click(find(JButton.class, "Next"));
    fill(JPasswordField.class, "passphrase", "new safe pass");
    // Differs from the first only in its last letter.
    fill(JPasswordField.class, "passphrase2", "new safe pasz");
    click(find(JButton.class, "Create Safe"));
    assertTrue(closeDialog().contains("differ"));
    fill(JPasswordField.class, "passphrase2", "new safe pass");
    click(find(JButton.class, "Create Safe"));
    JTextField numFld = named(JTextField.class, "newSafeNumber");
    JTextField codeFld = named(JTextField.class, "recoveryCode");
    String number = onEdt(() -> numFld.getText());
    // Five groups of four, separated by hyphens, drawn from capitals and the digits 2 to 9.
    assertTrue(onEdt(() -> codeFld.getText()).matches("([A-Z2-9]{4}-){4}[A-Z2-9]{4}"));
    click(find(JButton.class, "Done"));

    fillLogin("Loopback Bullion", number, "new safe pass");
    m_Fx.loginPassEnded(true);
    // The new safe logs in with the chosen passphrase and holds nothing.
    find(JLabel.class, "Your safe is presently empty");
  }

  @Test
  void recoveryCodeSetsNewPassphrase()
  {
    click(find(JButton.class, "Recover Safe"));
    JComboBox<?> pubs = named(JComboBox.class, "publisher");
    onEdt(() -> { pubs.setSelectedItem(M_Pub); return null; });
    fill(JTextField.class, "safeNumber", "100002");
    fill(JTextField.class, "recoveryCode", "FFFF-GGGG-HHHH-JJJJ-KKKA");
    click(find(JButton.class, "Next"));
    // A code that does not open the safe is refused at this step.
    assertTrue(closeDialog().contains("does not open"));
    // The right code is accepted in lower case.
    fill(JTextField.class, "recoveryCode", "ffff-gggg-hhhh-jjjj-kkkk");
    click(find(JButton.class, "Next"));
    fill(JPasswordField.class, "passphrase", "recovered pass");
    fill(JPasswordField.class, "passphrase2", "recovered pass");
    click(find(JButton.class, "Set Passphrase"));
    click(find(JButton.class, "Go to Login"));

    fillLogin(M_Pub, "100002", "recovered pass");
    m_Fx.loginPassEnded(true);
    // Safe 100002 still shows its 5.0 grams after the passphrase was reset.
    find(JLabel.class, "5.0000");
  }

  @Test
  void logoutFromMenu()
  {
    fillLogin(M_Pub, "100001", "first safe pass");
    m_Fx.loginPassEnded(true);
    m_Fx.clickMenu("Logout");
    waitFor(() -> !m_Fx.m_Client.getVsState().isLoggedIn(), "logout");
    find(JLabel.class, "Not connected");
    // Logout also clears the private key from the login secrets.
    assertEquals(null, m_Fx.m_Client.getLoginSecrets().getPrivKey());
  }

  @Test
  void inactivityLogsOutAfterThePreferenceTime() throws Exception
  {
    fillLogin(M_Pub, "100001", "first safe pass");
    m_Fx.loginPassEnded(true);
    VsState state = m_Fx.m_Client.getVsState();
    // A timer made directly and run by hand, so the test does not wait for its schedule.
    SafeClient.InactivityTimer timer = m_Fx.m_Client.new InactivityTimer();
    // The last-activity time is set through reflection to place the user just inside or just past
    // the limit.
    Field last = VsState.class.getDeclaredField("m_LastActivity");
    last.setAccessible(true);
    int minutes = m_Fx.m_Client.getUserPreferences().getInactivity();

    // 30 s inside the limit: for a preference of 15 minutes, activity 870 s ago.
    last.set(state, new Date(System.currentTimeMillis() - (minutes * 60L - 30L) * 1000L));
    timer.run();
    assertTrue(state.isLoggedIn());

    // 30 s past it, e.g. 930 s for 15 minutes, so this run logs out.
    last.set(state, new Date(System.currentTimeMillis() - (minutes * 60L + 30L) * 1000L));
    timer.run();
    assertFalse(state.isLoggedIn());
    // The Reconnect button leads back to the login form.
    click(find(JButton.class, "Reconnect"));
    named(JTextField.class, "safeNumber");
  }
}
