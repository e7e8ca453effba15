package org.renritro.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.renritro.client.ui.MenuPane;
import org.renritro.client.ui.TabManager;

import standin.StandInNetwork;

/**
 * Test fixture: the stand-in network in this process on free loopback ports (stubs/seed.xml), and
 * the client started as main starts it, pointed there by its system properties, with a temporary
 * home directory. Needs the certificate in cacerts (stubs/start-network --cert-only).
 */
public class StandInFixture
{
  public static final String M_OFSDomain = "ofs.standin.test";
  public static final long M_Wait = 20000L;
  private static boolean m_Dumped;   // the threads are dumped once, at the first blocked wait

  public StandInNetwork m_Net;
  public SafeClient m_Client;
  public File m_Home;

  /** Starts the network and the client (which connects at start), waits for its window. */
  public static StandInFixture start() throws Exception
  {
    StandInFixture fx = new StandInFixture();
    fx.startNetwork();
    fx.startClient();
    return fx;
  } // --- end of start() ---

  public void startNetwork() throws Exception
  {
    m_Net = StandInNetwork.launch(new File("stubs/seed.xml"), new File("stubs/standin.p12"), true);
  } // --- end of startNetwork() ---

  /** Port of the i-th OFS gateway of the running network. */
  public int port(int i)
  {
    return m_Net.getStore().m_Ports.get(i);
  } // --- end of port() ---

  public void startClient() throws Exception
  {
    m_Home = Files.createTempDirectory("vsc-home").toFile();
    System.setProperty("user.home", m_Home.getPath());
    System.setProperty("OFShost", "127.0.0.1");
    System.setProperty("OFSport", Integer.toString(port(0)));
    System.setProperty("OFSxmpp", M_OFSDomain);
    System.setProperty("OFShost01", "127.0.0.1");
    System.setProperty("OFSport01", Integer.toString(port(1)));
    System.setProperty("OFSxmpp01", M_OFSDomain);
    m_Client = new SafeClient();
    m_Client.initialize();
    waitFor(() -> m_Client.isShowing(), "client window");
  } // --- end of startClient() ---

  /** Shuts the client down (as Exit does, without leaving the JVM) and stops the network. */
  public void stop()
  {
    try
    {
      if (m_Client != null)
      {
        final SafeClient sc = m_Client;
        m_Client = null;
        onEdt(() -> { closeDialogs(); sc.shutdown(); return null; });
        for (Window w : Window.getWindows())
        {
          SwingUtilities.invokeLater(w::dispose);
        }
      }
    }
    finally
    {
      if (m_Net != null) m_Net.stop();
      m_Net = null;
    }
  } // --- end of stop() ---

  /** Fills the login form and clicks Log In. */
  public static void fillLogin(String pub, String number, String pass)
  {
    JComboBox<?> pubs = named(JComboBox.class, "publisher");
    JTextField num = named(JTextField.class, "safeNumber");
    JPasswordField pw = named(JPasswordField.class, "passphrase");
    onEdt(() -> { pubs.setSelectedItem(pub); num.setText(number); pw.setText(pass); return null; });
    click(find(JButton.class, "Log In"));
  } // --- end of fillLogin() ---

  /** Waits for the end of the login pass, and with onOverview for the overview after it. */
  public TabManager loginPassEnded(boolean onOverview)
  {
    TabManager tm = m_Client.getTabManager();
    waitFor(() -> tm.getHomePane() != null && !tm.getLoginInitState()
                  && (!onOverview || tm.getWorkPane() instanceof MenuPane),
            onOverview ? "the overview" : "the end of the login pass");
    return tm;
  } // --- end of loginPassEnded() ---

  // ---------------------------------------------------------------
  // Swing helpers
  // ---------------------------------------------------------------

  /** Runs c on the EDT; fails, with a dump of all threads, when the EDT doesn't run it in time. */
  public static <T> T onEdt(Callable<T> c)
  {
    if (SwingUtilities.isEventDispatchThread())
    {
      try { return c.call(); } catch (Exception e) { throw new IllegalStateException(e); }
    }
    FutureTask<T> task = new FutureTask<T>(c);
    SwingUtilities.invokeLater(task);
    try
    {
      return task.get(M_Wait, TimeUnit.MILLISECONDS);
    }
    catch (TimeoutException te)
    {
      if (!m_Dumped)
      {
        for (ThreadInfo ti : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true))
        {
          System.err.println("\"" + ti.getThreadName() + "\" " + ti.getThreadState() + " on "
                             + ti.getLockName() + " held by " + ti.getLockOwnerName());
          for (StackTraceElement st : ti.getStackTrace()) System.err.println("\tat " + st);
        }
        m_Dumped = true;
      }
      throw new AssertionError("the Swing thread is blocked");
    }
    catch (ExecutionException ee)
    {
      throw new IllegalStateException(ee.getCause());
    }
    catch (InterruptedException ie)
    {
      throw new IllegalStateException(ie);
    }
  } // --- end of onEdt() ---

  /** Polls cond on the EDT until true; call it (and find, named, closeDialog) off the EDT. */
  public static void waitFor(BooleanSupplier cond, String what)
  {
    if (SwingUtilities.isEventDispatchThread())
    {
      throw new IllegalStateException("waitFor(" + what + ") on the EDT would block the screen");
    }
    long end = System.currentTimeMillis() + M_Wait;
    while (System.currentTimeMillis() < end)
    {
      if (onEdt(() -> cond.getAsBoolean())) return;
      try { Thread.sleep(100); } catch (InterruptedException ie) { break; }
    }
    throw new AssertionError("timed out waiting for " + what);
  } // --- end of waitFor() ---

  /** Text shown by a component (label, button, text field or area), or null. */
  public static String textOf(Component c)
  {
    if (c instanceof JLabel) return ((JLabel) c).getText();
    if (c instanceof AbstractButton) return ((AbstractButton) c).getText();
    if (c instanceof JTextComponent) return ((JTextComponent) c).getText();
    return null;
  } // --- end of textOf() ---

  /** All showing components of the type in all windows (call on the EDT). */
  public static <T extends Component> List<T> all(Class<T> type)
  {
    List<T> ret = new ArrayList<T>();
    for (Window w : Window.getWindows())
    {
      if (w.isShowing()) collect(w, type, ret);
    }
    return ret;
  } // --- end of all() ---

  private static <T extends Component> void collect(Component c, Class<T> type, List<T> ret)
  {
    if (!c.isShowing()) return;
    if (type.isInstance(c)) ret.add(type.cast(c));
    if (c instanceof Container)
    {
      for (Component k : ((Container) c).getComponents()) collect(k, type, ret);
    }
  } // --- end of collect() ---

  /** Waits for a showing component of the type whose text contains text. */
  public static <T extends Component> T find(Class<T> type, String text)
  {
    AtomicReference<T> found = new AtomicReference<T>();
    waitFor(() -> {
      for (T c : all(type))
      {
        String t = textOf(c);
        if (text == null || (t != null && t.contains(text)))
        {
          found.set(c);
          return true;
        }
      }
      return false;
    }, type.getSimpleName() + " \"" + text + "\"");
    return found.get();
  } // --- end of find() ---

  /** Waits for a showing component of the type with this name (Component.setName). */
  public static <T extends Component> T named(Class<T> type, String name)
  {
    AtomicReference<T> found = new AtomicReference<T>();
    waitFor(() -> {
      for (T c : all(type))
      {
        if (name.equals(c.getName()))
        {
          found.set(c);
          return true;
        }
      }
      return false;
    }, type.getSimpleName() + " named " + name);
    return found.get();
  } // --- end of named() ---

  /** The status bar's text. */
  public String statusText()
  {
    return onEdt(() -> {
      StringBuilder sb = new StringBuilder();
      for (Component c : m_Client.getStatusBar().getComponents())
      {
        if (c instanceof JLabel) sb.append(((JLabel) c).getText());
      }
      return sb.toString().trim();
    });
  } // --- end of statusText() ---

  public void waitStatus(String text)
  {
    waitFor(() -> statusText().contains(text), "status \"" + text + "\"");
  } // --- end of waitStatus() ---

  /** The menu item at this path of texts, e.g. "Connection", "Select OFS Gateway", "Manual Entry". */
  public JMenuItem menuItem(String... path)
  {
    return onEdt(() -> {
      JMenuBar bar = m_Client.getJMenuBar();
      Component[] level = bar.getComponents();
      JMenuItem item = null;
      for (String name : path)
      {
        item = null;
        for (Component c : level)
        {
          if (c instanceof JMenuItem && ((JMenuItem) c).getText().trim().equals(name))
          {
            item = (JMenuItem) c;
          }
        }
        if (item == null) throw new AssertionError("no menu item " + name);
        if (item instanceof JMenu) level = ((JMenu) item).getMenuComponents();
      }
      return item;
    });
  } // --- end of menuItem() ---

  /** Clicks later on the EDT (an action may open a modal dialog). */
  public static void click(AbstractButton b)
  {
    SwingUtilities.invokeLater(b::doClick);
  } // --- end of click() ---

  public void clickMenu(String... path)
  {
    click(menuItem(path));
  } // --- end of clickMenu() ---

  /** Waits for an option pane dialog, closes it and returns its message. */
  public static String closeDialog()
  {
    AtomicReference<String> msg = new AtomicReference<String>();
    waitFor(() -> {
      for (JOptionPane op : all(JOptionPane.class))
      {
        msg.set(String.valueOf(op.getMessage()));
        op.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
        return true;
      }
      return false;
    }, "a dialog");
    return msg.get();
  } // --- end of closeDialog() ---

  private static void closeDialogs()
  {
    for (Window w : Window.getWindows())
    {
      if (w instanceof JDialog) w.dispose();
    }
  } // --- end of closeDialogs() ---
} // --- end of StandInFixture ---
