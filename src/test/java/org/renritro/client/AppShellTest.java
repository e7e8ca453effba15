/*
 * Drives the whole client window through the fixture to check the preferences dialog, the Help
 * menu and the two ways of ending the program. Each test starts a fresh fixture, waits until the
 * status reads connected and ready, and stops it afterwards. Preferences are typed into the
 * dialog's fields, then checked both in the saved properties file under the fixture's home
 * directory and in a restarted client. Exit is checked in child JVMs, because it ends the whole
 * process.
 */
package org.renritro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Preferences, Help > About and Tutorials, File > Exit and the close box. */
public class AppShellTest
{
  /**
   * Fresh for each test; it holds the client, its home directory and the network ports.
   */
  private StandInFixture fx;

  @BeforeEach
  void start() throws Exception
  {
    fx = StandInFixture.start();
    fx.waitStatus("Connected to OFS gateway - Ready");
  }

  @AfterEach
  void stop()
  {
    fx.stop();
  }

  private void setPrefs(String lot, String timeout)
  {
    fx.clickMenu("File", "Preferences");
    // Waiting for the dialog's text ensures the fields are showing before they are filled.
    StandInFixture.find(JTextArea.class, "lot size in which you wish to purchase tokens");
    // The fields are edited on the event dispatch thread, as Swing components require.
    StandInFixture.onEdt(() -> {
      int i = 0;
      for (JTextField f : StandInFixture.all(JTextField.class))
      {
        // the lot size, timeout and inactivity fields, in that order
        if (i == 0) f.setText(lot);
        if (i == 1) f.setText(timeout);
        i++;
      }
      return null;
    });
    StandInFixture.click(StandInFixture.find(JButton.class, "Accept"));
  }

  /**
   * Reads the file again on every call, so a value just written by Accept is seen.
   */
  private Properties saved() throws Exception
  {
    Properties p = new Properties();
    try (FileInputStream in = new FileInputStream(
      new File(fx.m_Home, ".vouchers/renritro.properties")))
    {
      p.load(in);
    }
    return p;
  }

  // Accept saves to the preferences file and returns to the screen before; the values are
  // there again after a restart; a lot size out of range falls back to 50.
  @Test
  void preferencesSavedAndRestored() throws Exception
  {
    // The publisher box proves the login screen is shown, both before the dialog and after Accept
    // returns to it.
    StandInFixture.named(JComboBox.class, "publisher");
    setPrefs("70", "30");
    StandInFixture.named(JComboBox.class, "publisher");
    assertEquals("70", saved().getProperty("tokenLotSize"));
    assertEquals("30", saved().getProperty("replyTimeout"));

    SafeClient old = fx.m_Client;
    // The old window is shut down and disposed on the event thread before a new client reads the
    // same home directory.
    StandInFixture.onEdt(() -> { old.shutdown(); old.dispose(); return null; });
    fx.m_Client = new SafeClient();
    fx.m_Client.initialize();
    StandInFixture.waitFor(() -> fx.m_Client.isShowing(), "client window");
    assertEquals(70, fx.m_Client.getUserPreferences().getTokenLotSize());
    // The timeout is entered in seconds and held in milliseconds: 30 becomes 30000.
    assertEquals(30000L, fx.m_Client.getTimeout());

    fx.waitStatus("Connected to OFS gateway - Ready");
    setPrefs("500", "30");
    StandInFixture.named(JComboBox.class, "publisher");
    // 500 is outside the accepted range, so the stored lot size becomes 50 instead.
    assertEquals("50", saved().getProperty("tokenLotSize"));
  }

  // About shows the version; Tutorials shows the address where no browser opens.
  @Test
  void aboutAndTutorials()
  {
    fx.clickMenu("Help", "About");
    StandInFixture.find(JTextArea.class, "rev. 1.0.17");
    fx.clickMenu("Help", "Tutorials");
    StandInFixture.waitFor(() -> {
      for (JEditorPane ep : StandInFixture.all(JEditorPane.class))
      {
        if (ep.getText().contains("http://www.tutorials-host.example")) return true;
      }
      return false;
    }, "tutorials address");
  }

  // File > Exit and the close box end the program (in a separate JVM, since both exit).
  @Test
  void exitAndCloseBoxEndTheProgram() throws Exception
  {
    for (String how : new String[] {"menu", "closebox"})
    {
      ProcessBuilder pb = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"),
        "-Duser.home=" + fx.m_Home, "-DOFShost=127.0.0.1",
        "-DOFSport=" + fx.port(0), "-DOFSxmpp=" + StandInFixture.M_OFSDomain,
        ExitProbe.class.getName(), how);
      // Child output goes to the test's console, so the probe's own failures are visible.
      pb.inheritIO();
      Process p = pb.start();
      assertTrue(p.waitFor(60, TimeUnit.SECONDS), how + ": program did not end");
      // Exit code 0 means the client ended by itself; the probe's fallback exit uses 3, and a hang
      // fails the 60-second wait.
      assertEquals(0, p.exitValue(), how);
    }
  }

  /** Starts the client, waits for its window, then leaves by the menu or the close box. */
  public static final class ExitProbe
  {
    public static void main(String[] args) throws Exception
    {
      SafeClient sc = new SafeClient();
      sc.initialize();
      // Waits for an OFS connection as well as the window, so exit runs with the connection open.
      StandInFixture.waitFor(() -> sc.isShowing() && sc.getOFSConnection() != null, "window");
      if (args[0].equals("menu"))
      {
        StandInFixture.onEdt(() -> {
          JMenuBar bar = sc.getJMenuBar();
          // Takes the menu bar's first menu as File.
          JMenu file = (JMenu) bar.getComponent(0);
          for (java.awt.Component c : file.getMenuComponents())
          {
            if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals("Exit"))
            {
              // The click is queued rather than run inside this onEdt call, so onEdt returns
              // before exit begins.
              SwingUtilities.invokeLater(((JMenuItem) c)::doClick);
            }
          }
          return null;
        });
      }
      else
      {
        SwingUtilities.invokeLater(() -> sc.dispatchEvent(
          new WindowEvent(sc, WindowEvent.WINDOW_CLOSING)));
      }
      // If the client has not exited within 30 seconds, exit code 3 makes the test fail.
      Thread.sleep(30000);
      System.exit(3);
    }
  }
}
