/*
 * Checks the client's connection handling against the fixture's network. It covers connecting at
 * start, the publisher and currency lists loaded from the gateway, Disconnect and Connect,
 * switching gateways, the input checks of Manual Entry and the JID commands. Each test gets a
 * fresh fixture, and most first wait until the client is connected to the expected port and the
 * status bar reads ready. Components are found by text, name or tool tip, and are read or changed
 * on the event thread through the fixture's helpers.
 */
package org.renritro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Start, Connect/Disconnect, Select OFS Gateway, Manual Entry, Show/Get JID. */
public class ConnectionTest
{
  /**
   * New for each test; port(0) and port(1) are the two gateways the fixture offers.
   */
  private StandInFixture fx;

  @BeforeEach
  void start() throws Exception
  {
    fx = StandInFixture.start();
  }

  @AfterEach
  void stop()
  {
    fx.stop();
  }

  private void waitConnectedTo(int port)
  {
    // All three must hold together: a connection object exists, is connected and uses the given
    // port, so a connection still open to the other port fails the check.
    StandInFixture.waitFor(() -> fx.m_Client.getOFSConnection() != null
      && fx.m_Client.getOFSConnection().isConnected()
      && fx.m_Client.getOFSConnection().getPort() == port, "connection to port " + port);
    // The ready status also shows that the window has caught up with the connection.
    fx.waitStatus("Connected to OFS gateway - Ready");
  }

  // The window connects at start and shows the login screen with the seeded publishers;
  // Preferences offers the gateway's currencies.
  @Test
  void startShowsLoginScreenWithPublishers()
  {
    fx.waitStatus("Connected to OFS gateway - Ready");
    @SuppressWarnings("unchecked")
    JComboBox<String> pubs = StandInFixture.named(JComboBox.class, "publisher");
    // The list fills only after connecting, so its size is polled before the items are read.
    StandInFixture.waitFor(() -> pubs.getItemCount() == 2, "publisher list");
    // Order matters here, since the lists are compared element by element.
    assertEquals(List.of("Standin Gold Vouchers", "Loopback Bullion"), items(pubs));
    fx.clickMenu("File", "Preferences");
    List<String> curr = List.of("USD - US Dollar", "EUR - Euro", "GBP - British Pound",
                                "CHF - Swiss Franc", "GAU - grams of gold");
    StandInFixture.waitFor(() -> {
      for (JComboBox<?> box : StandInFixture.all(JComboBox.class))
      {
        if (items(box).equals(curr)) return true;
      }
      return false;
    }, "the currencies in Preferences");
  }

  private static List<String> items(JComboBox<?> box)
  {
    // Read on the event thread; each item passes through String.valueOf, so a null item appears as
    // the text null.
    return StandInFixture.onEdt(() -> {
      List<String> l = new ArrayList<String>();
      for (int i = 0; i < box.getItemCount(); i++) l.add(String.valueOf(box.getItemAt(i)));
      return l;
    });
  }

  // Disconnect shows the Disconnected screen, Connect comes back; with the network
  // stopped, Connect fails to the Disconnected screen.
  @Test
  void disconnectAndConnect()
  {
    fx.waitStatus("Connected to OFS gateway - Ready");
    fx.clickMenu("Connection", "Disconnect");
    StandInFixture.find(JTextArea.class, "You are disconnected from the gateway");
    fx.waitStatus("Not connected");
    fx.clickMenu("Connection", "Connect");
    waitConnectedTo(fx.port(0));
    StandInFixture.named(JComboBox.class, "publisher");

    fx.clickMenu("Connection", "Disconnect");
    fx.waitStatus("Not connected");
    // With the network stopped, Connect can only fail, which must end in a dialog and the
    // disconnected screen.
    fx.m_Net.stop();
    fx.clickMenu("Connection", "Connect");
    assertTrue(StandInFixture.closeDialog().contains("OFS connect fail"));
    StandInFixture.find(JTextArea.class, "You are disconnected from the gateway");
    fx.waitStatus("Not connected");
  }

  // One radio item per configured gateway; choosing the second reconnects there.
  @Test
  void selectGatewaySwitches()
  {
    waitConnectedTo(fx.port(0));
    // The menu item is named by the gateway's host and port.
    fx.clickMenu("Connection", "Select OFS Gateway", "127.0.0.1:" + fx.port(1));
    waitConnectedTo(fx.port(1));
  }

  // Manual Entry refuses a host without a dot, a port that is no number and port 0, then
  // connects to typed coordinates.
  @Test
  void manualEntry()
  {
    waitConnectedTo(fx.port(0));
    fx.clickMenu("Connection", "Select OFS Gateway", "Manual Entry");
    JTextField host = field("Enter hostname");
    JTextField port = field("Enter integer port");
    JTextField domain = field("Enter XMPP domain");
    String[][] bad = {
      {"localhost", "5", "host or IP missing or invalid"},
      {"127.0.0.1", "five", "port number is not an integer"},
      {"127.0.0.1", "0", "port number must be greater than 0"}};
    // Each bad entry must raise a dialog with its own message, and the dialog is closed so the
    // next try can run.
    for (String[] b : bad)
    {
      StandInFixture.onEdt(() -> { host.setText(b[0]); port.setText(b[1]); return null; });
      StandInFixture.click(StandInFixture.find(javax.swing.JButton.class, "Manual Connect"));
      assertTrue(StandInFixture.closeDialog().contains(b[2]), b[2]);
    }
    // a domain that the gateway's certificate does not name is refused
    StandInFixture.onEdt(() -> {
      host.setText("127.0.0.1");
      port.setText(Integer.toString(fx.port(1)));
      domain.setText("ofs.elsewhere.test");
      return null;
    });
    StandInFixture.click(StandInFixture.find(javax.swing.JButton.class, "Manual Connect"));
    // A refused domain raises two dialogs; their texts are joined before checking, so either order
    // passes.
    String dialogs = StandInFixture.closeDialog() + StandInFixture.closeDialog();
    assertTrue(dialogs.contains("OFS connect fail") && dialogs.contains("connection failed"));
    StandInFixture.onEdt(() -> {
      host.setText("127.0.0.1");
      port.setText(Integer.toString(fx.port(1)));
      domain.setText(StandInFixture.M_OFSDomain);
      return null;
    });
    StandInFixture.click(StandInFixture.find(javax.swing.JButton.class, "Manual Connect"));
    // Connecting to port(1) also proves the typed coordinates, not the earlier gateway, were used.
    waitConnectedTo(fx.port(1));
    // The manual entry form closes once the connection succeeds.
    StandInFixture.waitFor(() -> !host.isShowing(), "manual entry closed");
  }

  private static JTextField field(String tip)
  {
    // Polls until a matching field is showing, then looks it up again on the event thread to
    // return it.
    StandInFixture.waitFor(() -> pick(tip) != null, "field " + tip);
    return StandInFixture.onEdt(() -> pick(tip));
  }

  private static JTextField pick(String tip)
  {
    for (JTextField f : StandInFixture.all(JTextField.class))
    {
      // Matched by prefix, so the tool tip may carry more text after the given words.
      if (f.getToolTipText() != null && f.getToolTipText().startsWith(tip)) return f;
    }
    return null;
  }

  // Show JID shows the bare JID, Get JID puts it on the clipboard.
  @Test
  void showAndGetJid() throws Exception
  {
    waitConnectedTo(fx.port(0));
    String user = fx.m_Client.getOFSConnection().getUser();
    // The bare JID is the user string without the resource after its last slash: a@d/r gives a@d.
    String bare = user.substring(0, user.lastIndexOf('/'));
    assertTrue(bare.endsWith("@" + StandInFixture.M_OFSDomain), bare);
    fx.clickMenu("Advanced", "Show JID");
    StandInFixture.find(JTextArea.class, "Your current Jabber ID (JID) is:\n\n" + bare + "\n");
    fx.clickMenu("Advanced", "Get JID");
    assertTrue(StandInFixture.closeDialog().contains("copied to the clipboard"));
    // The clipboard is read on the event thread and must hold exactly the bare JID.
    Object clip = StandInFixture.onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard()
      .getData(DataFlavor.stringFlavor));
    assertEquals(bare, clip);
  }
}
