package org.renritro.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jivesoftware.resource.SparkRes;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.renritro.client.ui.MenuPane;
import org.renritro.client.ui.TabManager;
import org.renritro.client.ui.VSPreferences;

public final class SafeClient extends JFrame implements Runnable
{
  // Subdirectory of the user's home directory which contains the log files.
  public static final String M_VSCSubdir = "vouchers";

  // If our default connection dictionary fails to work, we have last ditch settings
  private static final String M_DefaultOFShost   = "ofs.gateway.example";
  private static final int    M_DefaultOFSport   = 5233;
  private static final String M_DefaultOFSdomain = M_DefaultOFShost;

  // Version info
  private static final String M_Version = " Java WebApp Voucher Safe Client\n rev. 1.0.17, Built 07 August, 2015";

  // Tiny icons used in the application
  private static final String M_HelpIconName = "images/help16x16Flat.png";
  private static final String M_InfoIconName = "images/info16x16Flat.png";

  private static final int M_MaxOFSConfig = 10;
  
  // Global user interface entities
  public final JLabel M_HelpIcon;		   // 16x16 image with help infobubble
  public final JLabel M_InfoIcon;		   // 16x16 image with general info
  public final Font   M_ButtonFont;        // Button font
  private File        m_LogDir;            // Location of error log dir

  // General panel/label background
  public Color m_LabelBackColor;

  // The current state data for a safe that may or may not be logged in. 
  private VsState m_StateData;
  
  // The current non-persisted secrets data for the safe that may or may not be logged in. 
  private VsSecrets m_LoginSecrets;
  
  // Client-side timestamp of when the OFS connection was opened.
  private Date m_InitTimestamp;

  // XMPP packet handling provider manager
  private ProviderManager m_ProviderManager;

  // XMPP packet event listeners
  private OFSListener m_OFSListener;
  private PKSListener m_PKSListener;
  private DHTListener m_DHTListener;
  private SDSListener m_SDSListener;
  private WebListener m_WebListener;

  // Packet filter for OFS web listener
  private PacketFilter m_WebMsgFilter;

  // Tabbed panel manager
  private TabManager m_TabManager;

  // The panel acting as status bar for the UI
  private JPanel m_StatusBar;

  // Text fields for manual entry of OFS access point
  private JFrame       m_ManualEntry;
  private JTextField   m_ManualHost;
  private JTextField   m_ManualPort;
  private JTextField   m_ManualXMPP;  // domain name in case there's an XMMP mismatch

  // Asynchronous processing of spent tokens
  private SpentTokenCache m_SpentCache;

  // Asynchronous fetching of gold prices
  private AssetPriceCache m_PricingModule;

  // User preferences
  private VSPreferences m_UserPrefs;

  // Inactivity timer, set up to expire every minute
  private java.util.Timer m_InactivityTimer;

  // XMPP connection with the OFS
  private XMPPConnection m_OFSConnection;

  // Error logging
  private Log m_Log;

  // Used by the inactivity timer
  private InactivityTimer m_TimerClass;

  // Used by the status bar
  private OFSConnListener m_OFSConnectListener;

  // Menu actions (used by keyboard and mouse).
  private AbstractAction m_ConnectAction;
  private AbstractAction m_DisconnectAction;
  private AbstractAction m_ExitAction;
  private AbstractAction m_PreferencesAction;
  private AbstractAction m_LogoutAction;
  private AbstractAction m_ShowJIDAction;
  private AbstractAction m_GetJIDAction;
  private AbstractAction m_CloseSafeAction;
  private AbstractAction m_ShowTokensAction;
  private AbstractAction m_ShowPricesAction;
  private AbstractAction m_TutorialHelpAction;
  private AbstractAction m_AboutAction;
  private AbstractAction m_ValidateAction;
  private AbstractAction m_SplitAction;
  private AbstractAction m_MergeAction;
  private AbstractAction m_ExpiredAction;
  private AbstractAction m_ManualConnectAction;
  
  // Configured OFS selection
  private ArrayList<OFSPathDescriptor> m_AvailOFSHosts;
  private int     m_OFSHostIndex;
  private String  m_OFShost;
  private int     m_OFSport;
  private String  m_OFSdomain;

  // Used in Swing cleanup to find certain windows
  private HashSet<JFrame> m_PopupList;
  
  private volatile boolean m_OFSConnectStat;
  
  // Used to specify if the client should talk to the test network
  private boolean m_TestNet;
  
  // Timertask that looks for logged in users that have expired.
  protected class InactivityTimer extends TimerTask
  {
    public InactivityTimer() {}
    
    // This is called every minute. Check if we have been inactive for a
    // suitable amount of time. If so, log out and disconnect.
    @Override
    public void run()
    {
      if (m_StateData == null)
      {
        Log.error("Inactivity timer has no state data available");
        return;
      }
      
      if (m_StateData == null || !m_StateData.isLoggedIn()) return;
      int inactMin = m_UserPrefs.getInactivity();
      if (m_StateData.isExpired(inactMin * 60))
      {
        // Automatically log out and disconnect
        doLogout();
        if (m_OFSConnection != null) doDisconnect();
        m_TabManager.queueTransition(new Integer(TabManager.M_LOGOUT_SAFE));
        m_TabManager.makeTransition();
      }
    }
  }

  // Window listener to ensure logout, ofs disconnect and exit
  // when close is clicked
  private class WinCloser extends WindowAdapter
  {
    public void windowClosing(WindowEvent we)
    {
      if (m_StateData != null && m_StateData.isLoggedIn()) doLogout();
      shutdown();
      System.exit(0);
    }
  }

  // A status bar listener for when the OFS connection changes state.
  private class OFSConnListener implements ConnectionListener
  {
    public final Font M_LabFont;
    private JLabel    m_ConLab;
    private SafeClient m_Plugin;
    public OFSConnListener(SafeClient plugin)
    {
      m_Plugin = plugin;
      M_LabFont = new Font("SansSerif", Font.BOLD, 13);
      m_ConLab  = new JLabel();
      m_ConLab.setFont(M_LabFont);
    }
    public void connectionClosed()
    {
      Log.debug("OFS connection closed");
      connectionClosedOnError(null);
    }
    public void connectionClosedOnError(Exception excep)
    {
      m_ConLab.setText(" OFS connection lost - Not ready");

      // Need that in order to get strut right.
      m_StatusBar.removeAll();
      m_StatusBar.add(m_ConLab);
      m_StatusBar.add(Box.createHorizontalStrut(300));
      m_StatusBar.revalidate();
      m_StatusBar.repaint();
    }
    public void reconnectingIn(int secs)
    {
      if (secs <= 7)
      {
        m_ConLab.setText(" Reconnecting to OFS in " + secs + " seconds");

        // Need that in order to get strut right.
        m_StatusBar.removeAll();
        m_StatusBar.add(m_ConLab);
        m_StatusBar.add(Box.createHorizontalStrut(250));
        m_StatusBar.revalidate();
        m_StatusBar.repaint();
      }
    }
    public void reconnectionSuccessful()
    {
      // Default status bar display recited here
      setDefaultStatusBar();

      // Go to home panel if the user has not logged out
      if (m_StateData != null && !m_StateData.isLoggedIn())
      {
        m_TabManager.queueTransition(
          new Integer(TabManager.M_LOGIN1));
        SwingUtilities.invokeLater(m_Plugin);
      }

      m_InitTimestamp = new Date();
    } // --- end of reconnectionSuccessful()
    public void reconnectionFailed(Exception excep)
    {
      m_ConLab.setText(" OFS reconnection failed - Not ready");

      // Need that in order to get strut right.
      m_StatusBar.removeAll();
      m_StatusBar.add(m_ConLab);
      m_StatusBar.add(Box.createHorizontalStrut(240));
      m_StatusBar.revalidate();
      m_StatusBar.repaint();

      // This will automatically clean up user's session
      if (m_StateData != null && m_StateData.isLoggedIn())
      {
        doLogout();
      }
      m_TabManager.queueTransition(new Integer(TabManager.M_DISCONNECTED));

      SwingUtilities.invokeLater(m_Plugin);
    } // --- end of reconnectionFailed()
  } // --- end of OFSConnListener

  //
  // Convenience class for OFS configuration: an XMPP domain together with
  // the host:port access path. m_IsValid is false when the domain is
  // missing or the host:port is unusable.
  //
  protected final class OFSPathDescriptor
  {
    public String m_XMPPDomain;
    public InetSocketAddress m_AccessPath;
    public boolean m_IsValid;
    
    public OFSPathDescriptor(String domain, String host, int port)
    {
      m_IsValid = false;
      if (domain == null || domain.isEmpty()) return;
      m_XMPPDomain = domain; 
      try
      {
        m_AccessPath = new InetSocketAddress(host, port);
        m_IsValid = true;
      }
      catch (IllegalArgumentException iae)
      {
        Log.error("OFS host:port is not valid", iae);
        m_IsValid = false;
      }
    }
  } // --- end of inner class OFSPathDescriptor
  
  public SafeClient()
  {
    setTitle("Voucher Safe");

    String home = null;
    String os   = null;
    try
    {
      os   = System.getProperty("os.name");
      home = System.getProperty("user.home");
    }
    catch (SecurityException se)
    {
      // Assume Unix-ish target
      System.err.println(
        "Could not look up user home: " + se.getMessage());
      os       = "Linux";
      home     = "$HOME";
    }
    
    final boolean onWin = os.startsWith("Win"); 
    
    // Determine the log directory
    String logDir    = null;
    String altLogDir = null;
    if (onWin)
    {
      // Windows users like to have things here
      logDir    = System.getenv("USERPROFILE") + File.separator + M_VSCSubdir;
      altLogDir = home                         + File.separator + M_VSCSubdir;
    }
    else
    {  // Add dot in front of directory name
      logDir    = home + File.separator + "." + M_VSCSubdir;
      altLogDir = logDir;
    }
    
    // Make sure that the logging directory is set up. If we cannot
    // do that on Windows, try the home directory instead. If that also
    // fails, alert the user.
    File logD = new File(logDir);
    if (!logD.exists())
    {
      try
      {
        if (!logD.mkdirs())
        {
          // On Windows, fall back to the home directory, keeping
          // M_VSCSubdir as leaf of that directory
          if (onWin)
          {
            logD = new File(altLogDir);
            if (!logD.exists() && !logD.mkdirs())
            {
              System.err.println(
                "Could not create logfile directory " +
                logDir + " or " + altLogDir);
            }
          }
          else System.err.println(
            "Could not create logfile directory " + logDir);
        }
      }
      catch (SecurityException se)
      {
        System.err.println(
          "Error creating log dir: " + se.getMessage());
      }
    }

    String logFile = logD.getPath() + File.separator + "errors.log";
    m_Log = new Log(logFile, this);
    m_Log.Init();

    m_LogDir = logD;
    
    // Set up packet handling machinery
    m_ProviderManager = ProviderManager.getInstance();
    m_TimerClass = new InactivityTimer();
    m_TabManager = new TabManager(this);
    m_TabManager.setDropTarget(null);
    
    // Set up OFS connection data
    m_AvailOFSHosts = new ArrayList<OFSPathDescriptor>(M_MaxOFSConfig);
    m_OFShost   = M_DefaultOFShost;
    m_OFSport   = M_DefaultOFSport;
    m_OFSdomain = M_DefaultOFSdomain;
    
    // Default button font
    M_ButtonFont = new Font("SansSerif", Font.BOLD, 12);
    
    // Default panel background color
    m_LabelBackColor = new Color(214, 217, 223);

    // Listener for OFS connect
    m_OFSConnectListener = new OFSConnListener(this);

    // Set to contain references to any auxiliary window, so that they can be
    // garbage collected before VSC is closed.
    m_PopupList = new HashSet<JFrame>();

    // Create 16x16 help icon
    ImageIcon helpIcon = null;
    ImageIcon infoIcon = null;

    URL imgURL = getClass().getResource(M_HelpIconName);
    if (imgURL == null)
    {
      Log.error("Could not find " + M_HelpIconName);
    }
    else helpIcon = new ImageIcon(imgURL, "help icon");
	M_HelpIcon = new JLabel(helpIcon);
    imgURL = getClass().getResource(M_InfoIconName);
    if (imgURL == null)
    {
      Log.error("Could not find " + M_InfoIconName);
    }
    else infoIcon = new ImageIcon(imgURL, "info icon");
	M_InfoIcon = new JLabel(infoIcon);
	
    // Create the stand-in status bar (may be displayed only if suitably configured)
    Color stndGrey = Color.LIGHT_GRAY.darker();

    // Use the same standard gray shade under the UIManager keys that Swing uses
    UIManager.put("standardGray", stndGrey);
    UIManager.put("nimbusOrange", stndGrey);
    m_StatusBar = new JPanel();
	m_StatusBar.setDropTarget(null);
    m_StatusBar.setLayout(new BoxLayout(m_StatusBar, BoxLayout.X_AXIS));
    m_StatusBar.setPreferredSize(new Dimension(490, 20));  // magic number!
    m_StatusBar.setVisible(true);
    m_StatusBar.setBorder(BorderFactory.createLineBorder(stndGrey, 1));
    m_StatusBar.setBackground(Color.LIGHT_GRAY);    
  } // --- end of SafeClient() constructor ---

  // Main starting point for this particular client. 
  public static void main(String[] args)
  {
    SafeClient vscApp = new SafeClient();
    vscApp.initialize();
  } // --- end of main() ---

  // Sets up packet providers, listeners and the OFS connection, then the UI.
  public void initialize()
  {
    m_StateData = new VsState();

    // Set up to grab secrets data as well.
    m_LoginSecrets = new VsSecrets();

    // OFS packet provider, capable of parsing all packets received from OFS
    OFSMessageProvider ofsProvider = new OFSMessageProvider();
    m_ProviderManager.addIQProvider("vsc_ofs", "jabber:iq:voucher-safe#vsc-ofs",
                                    ofsProvider);
    
    // PKS packet provider
    PKSMessageProvider pksProvider = new PKSMessageProvider();
    m_ProviderManager.addIQProvider("sys_pks", "jabber:iq:voucher-safe#sys-pks",
                                    pksProvider);
    
    // DHT packet provider
    DHTMessageProvider dhtProvider = new DHTMessageProvider();
    m_ProviderManager.addIQProvider("vsc_dht", "jabber:iq:voucher-safe#vsc-dht",
                                    dhtProvider);
    
    // SDS packet provider
    SDSMessageProvider sdsProvider = new SDSMessageProvider();
    m_ProviderManager.addIQProvider("vsc_sds", "jabber:iq:voucher-safe#vsc-sds",
                                    sdsProvider);
	
    // Message provider; extra info from OFS.
    WebMessageProvider webProvider = new WebMessageProvider();
    m_ProviderManager.addExtensionProvider(
      "web_vsc", "jabber:message:voucher-safe#web-vsc", webProvider);
	
    // Add listeners for incoming IQs
    m_OFSListener = new OFSListener(this);

    m_PKSListener = new PKSListener(this);

    m_DHTListener = new DHTListener(this);

    m_SDSListener = new SDSListener(this);

    m_WebListener = new WebListener();

    m_WebMsgFilter = new PacketFilter()
    {
      @Override
      public boolean accept(Packet packet)
      {
        if (packet instanceof Message)
        {
          Message msg = (Message) packet;
          if (msg.getType() == Message.Type.normal)
          {
            if (msg.getExtension("web_vsc",
                "jabber:message:voucher-safe#web-vsc") != null)
            {
              return true;
            }
          }
        }
        return false;
      }
    };

		// Set up price cache
		m_PricingModule = new AssetPriceCache(this);

    // Set up client storage and user preferences
    m_UserPrefs = new VSPreferences(this);
    m_UserPrefs.load();

    // Set up asynchronous tx logic
    m_SpentCache = new SpentTokenCache(this);

    Properties props = null;
    String ppp = null;
    try
    {
      props = System.getProperties();
      
      // Check if we should connect to the test network
      ppp = props.getProperty("TestNet");
      if (ppp != null)
      {
        m_TestNet = Boolean.parseBoolean(ppp);
      }

      // Check to see if we have a different error destination...
      ppp = props.getProperty("ErrorJID");
      if (ppp != null)
      {
        m_Log.setErrRecip(ppp);
      }

      // Fill in the fallback (or only) OFS
      String defOFSXMPP  = null;
      String defOFShost = null;
      ppp = props.getProperty("OFShost");
      if (ppp != null)
      {
        defOFShost = ppp;
      }
      else
      {
        Log.error("Missing OFS hostname property, using default");
      }
      
      int defOFSport  = 0;
      ppp = props.getProperty("OFSport");
      if (ppp != null)
      {
        Integer pnum = null;
        try
        {
          pnum = Integer.parseInt(ppp);
          defOFSport = pnum.intValue();
        }
        catch (NumberFormatException nfe)
        {
          Log.error("Invalid OFS port " + ppp, nfe);
          defOFSport = M_DefaultOFSport;
        }
      }
      else
      {
        Log.error("Missing OFS port property, using default");
        defOFSport = M_DefaultOFSport;
      }
      
      String xmpp = props.getProperty("OFSxmpp");
      defOFSXMPP = defOFShost;
      if (xmpp != null && !xmpp.isEmpty())
      {
        defOFSXMPP  = xmpp;
      }
      else
      {
        Log.error("Missing OFS domain property, using default (== host)");
      }
      
      OFSPathDescriptor defOFS = null;
      defOFS = new OFSPathDescriptor(defOFSXMPP, defOFShost, defOFSport);
      if (defOFS.m_IsValid)
      {
        m_AvailOFSHosts.add(defOFS);
      }
      
      // Accumulate all the OFSes we can make out from the properties file.
      for (int ofs = 1; ofs < M_MaxOFSConfig; ofs += 1)
      {
        String hostProp = "OFShost0" + ofs;
        String portProp = "OFSport0" + ofs;
        String xmppProp = "OFSxmpp0" + ofs;
        String ofsHost  = props.getProperty(hostProp);
        String ofsPort  = props.getProperty(portProp);
        String ofsXmpp  = props.getProperty(xmppProp);
        if (ofsXmpp == null || ofsHost == null || ofsPort == null) continue;

        OFSPathDescriptor ofsAddr = null;
        Integer pNum = null;
        try
        {
          pNum = Integer.parseInt(ofsPort);
          ofsAddr = new OFSPathDescriptor(ofsXmpp, ofsHost, pNum.intValue());
          if (ofsAddr.m_IsValid)
          {
            m_AvailOFSHosts.add(ofsAddr);
          }
        }
        catch (NumberFormatException nfe)
        {
          Log.error("Invalid port, " + ofsPort, nfe);
        }
        catch (IllegalArgumentException iae)
        {
          Log.error("Defined OFS is not valid: " +
                    ofsXmpp + ":" + ofsHost + ":" + ofsPort, iae);
        }
      }

      if (m_AvailOFSHosts.isEmpty())
      {
        defOFS = new OFSPathDescriptor(m_OFSdomain, m_OFShost, m_OFSport);
        m_AvailOFSHosts.add(defOFS);
      }
      
      m_OFSHostIndex = 0;
      defOFS = m_AvailOFSHosts.get(m_OFSHostIndex);
      InetSocketAddress defaultOFS = defOFS.m_AccessPath;
      m_OFShost = defaultOFS.getHostString();
      m_OFSport = defaultOFS.getPort();
      m_OFSdomain = defOFS.m_XMPPDomain;
    }
    catch (SecurityException se)
    {
      Log.error("Cannot fetch OFS domain, hostname and port from " + 
                "system properties", se);
    }
    
    // Only connect to OFS when this VSC instance is allowed to do so
    if (m_UserPrefs.getConnectAtStart())
    {
      m_OFSConnection = openOFS(m_OFSdomain, m_OFShost, m_OFSport);
      if (m_OFSConnection == null)
      {
        Log.error("Unable to open connection to OFS");
        setDefaultStatusBar();
      }
      else
      {
        m_OFSConnection.addConnectionListener(m_OFSConnectListener);
        m_OFSConnection.addPacketListener(m_WebListener, m_WebMsgFilter);
        m_OFSConnection.addConnectionListener(m_OFSConnectListener);

        // Start updates of asset prices
        m_PricingModule.initPriceFetching();
      }
    }

    // Set up the inactivity timer
    m_InactivityTimer = new java.util.Timer("inactivity");
    m_InactivityTimer.schedule(m_TimerClass, 60000, 60000);

    // Finish setup in the "window toolkit dispatch thread"
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        initUI();
        m_PricingModule.run();
      } // --- end of run()
    }); // ---  end of Runnable (for SwingUtilities.invokeLater())
  } // --- end of __initialize() ---

  // Shutdown
  public void shutdown()
  {
    if (m_InactivityTimer != null)
    {
      m_InactivityTimer.cancel();
      m_InactivityTimer = null;
    }

    m_StateData = null;
    m_ProviderManager.removeIQProvider("vsc_ofs",
                                       "jabber:iq:voucher-safe#vsc-ofs");
    m_ProviderManager.removeIQProvider("sys_pks",
                                       "jabber:iq:voucher-safe#sys-pks");
    m_ProviderManager.removeIQProvider("vsc_dht",
                                       "jabber:iq:voucher-safe#vsc-dht");
    m_ProviderManager.removeIQProvider("vsc_sds",
                                       "jabber:iq:voucher-safe#vsc-sds");
    m_ProviderManager.removeExtensionProvider("web_vsc",
                                              "jabber:message:voucher-safe#web-vsc");
    if (m_OFSConnection != null) doDisconnect();
    m_OFSListener = null;
    m_AvailOFSHosts.clear();
    if (m_PKSListener != null) m_PKSListener.closePKSConnection();
    m_PKSListener = null;
    if (m_DHTListener != null) m_DHTListener.closeDHTConnection();
    m_DHTListener = null;
    if (m_SDSListener != null) m_SDSListener.closeSDSConnection();
    m_SDSListener = null;
    m_WebListener = null;
    m_WebMsgFilter = null;
    m_ProviderManager = null;
    m_TabManager.deallocatePanes();
    m_TabManager = null;
    if (m_SpentCache != null)
    {
      m_SpentCache.syncSpentTokens();
    }
    resetSecrets();

    m_Log.deInit();
  } // --- end of shutdown() ---

  // Kills any sensitive data, to be used in connection with destroying the
  // thread.
  public void resetSecrets()
  {
    m_LoginSecrets = new VsSecrets();
  } // --- end of resetSecrets() ---

  // -------------------
  // Main User Interface
  // -------------------
  private void initUI()
  {
    setLayout(new GridLayout());

    // When the user closes the window with the X icon, we must terminate the VSC thread
    addWindowListener(new WinCloser());

    // Dispose of the frame on close; the window listener handles the shutdown
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

    Dimension appSz = new Dimension(505, 480);
    setPreferredSize(appSz);    
    
    // Bring the plugin window to the center of the main screen (for the time being)
    GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
    Point      center   = g.getCenterPoint();
    double     centerX  = center.getX() - appSz.getWidth()  / 2.0;
    double     centerY  = center.getY() - appSz.getHeight() / 2.0;
    Point      topLeft  = new Point((int) centerX, (int) centerY);
    setLocation(topLeft);
    g.preferProportionalFonts();

    JPanel contents = new JPanel();
	contents.setDropTarget(null);
    contents.setLayout(new BoxLayout(contents, BoxLayout.Y_AXIS));
    contents.add(m_TabManager);
    contents.add(m_StatusBar);
    contents.setBorder(null);
    add(contents);

    // Reference to this frame for use inside the menu actions
    final SafeClient SC = this;
    
    // Make the text fields for the manual entry options
    m_ManualHost = new JTextField(32);
	m_ManualHost.setDropTarget(null);
    m_ManualHost.setHorizontalAlignment(JTextField.LEFT);
    m_ManualHost.setToolTipText("Enter hostname or dotted quad IP address");
    m_ManualPort = new JTextField(6);
	m_ManualPort.setDropTarget(null);
    m_ManualPort.setHorizontalAlignment(JTextField.LEFT);
    m_ManualPort.setToolTipText("Enter integer port number at host");
    m_ManualXMPP = new JTextField(24);
	m_ManualXMPP.setDropTarget(null);
    m_ManualXMPP.setHorizontalAlignment(JTextField.LEFT);
    m_ManualXMPP.setToolTipText("Enter XMPP domain (defaults to host if left blank)");

    // -----------
    // Menu handling
    // -----------
    JMenuBar menuBar = new JMenuBar();
    menuBar.setLayout(new BoxLayout(menuBar, BoxLayout.X_AXIS));

    // File
    JMenu fileMenu = new JMenu("File");
    fileMenu.setMnemonic(KeyEvent.VK_F);
    m_PreferencesAction = new AbstractAction("Preferences")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        // Show the preferences pane
        m_TabManager.queueTransition(
          new Integer(TabManager.M_PREFERENCES));
        m_TabManager.makeTransition();
      } // --- end of actionPerformed() ---
    };
    JMenuItem prefItem = new JMenuItem(m_PreferencesAction);
    prefItem.setMnemonic(KeyEvent.VK_P);
    prefItem.setIcon(SparkRes.getImageIcon("PREFERENCES_IMAGE"));
    fileMenu.add(prefItem);
    m_ExitAction = new AbstractAction("Exit")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        if (m_StateData != null && m_StateData.isLoggedIn()) doLogout();
        shutdown();
        System.exit(0);
      }
    };
    JMenuItem exitItem = new JMenuItem(m_ExitAction);
    exitItem.setMnemonic(KeyEvent.VK_E);
    exitItem.setIcon(SparkRes.getImageIcon("SMALL_DELETE"));
    fileMenu.add(exitItem);
    menuBar.add(fileMenu);
    menuBar.add(Box.createHorizontalStrut(10));

    // ---------
    // Manual Connect
    // ---------
    m_ManualConnectAction = new AbstractAction("Manual Connect")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        String connErr = "cannot connect to manual coordinates";
        
        // First of all: Check if we have valid host input, then check
        // if it works.        
        String hTxt = m_ManualHost.getText();
        if (hTxt.indexOf('.') == -1)
        {
          m_TabManager.showError(connErr,
                                 "host or IP missing or invalid");
          return;
        }
        
        String dTxt = m_ManualXMPP.getText();
        if (dTxt.isEmpty()) dTxt = hTxt;
        else if (dTxt.indexOf('.') == -1)
        {
          m_TabManager.showError(connErr,
                                 "XMPP domain is invalid");
          return;
        }
        
        String pTxt = m_ManualPort.getText();
        Integer port = null;
        try
        {
          port = Integer.parseInt(pTxt);
        }
        catch (NumberFormatException nfe)
        {
          m_TabManager.showError(connErr,
                                 "port number is not an integer");
          return;
        }
                
        if (port.intValue() <= 0)
        {
          m_TabManager.showError(connErr,
                                 "port number must be greater than 0");
          return;
        }

        OFSPathDescriptor manualPath = new OFSPathDescriptor(dTxt, hTxt, 
                                                             port.intValue());
        if (!manualPath.m_IsValid)
        {
          m_TabManager.showError(connErr,
                                 "manual coordinates are not valid");
          return;
        }
        
        XMPPConnection manualConn; 
        if (m_OFSConnection != null && m_OFSConnection.isConnected())
        {
          // Without autoconnect, the user has to disconnect first.
          if (!m_UserPrefs.getConnectAtStart())
          {
            m_TabManager.showError(connErr,
                                   "you are already connected",
                                   "please disconnect first");
            return;
          }
          if (m_StateData != null && m_StateData.isLoggedIn())
          {
            // We are disconnecting in the middle of an ongoing VSC session.
            doLogout();
          }

          doDisconnect();
        }

        // Ok, we are finally ready for a manual connect attempt.
        manualConn = openOFS(manualPath.m_XMPPDomain,
                             manualPath.m_AccessPath.getHostString(), 
                             manualPath.m_AccessPath.getPort());
        if (manualConn == null)
        {
          m_TabManager.showError(connErr, "connection failed",
                                 "please check coordinates");
          m_TabManager.queueTransition(
            new Integer(TabManager.M_DISCONNECTED));
          m_TabManager.makeTransition();
          setDefaultStatusBar();
        }
        else
        {
          // New connection accepted. 
          // Restore things to a runnable state.
          m_OFSConnection = manualConn;
          m_OFShost = manualPath.m_AccessPath.getHostString();
          m_OFSport = manualPath.m_AccessPath.getPort();
          m_OFSdomain = manualPath.m_XMPPDomain;
          m_OFSConnection.addConnectionListener(m_OFSConnectListener);
          m_OFSConnection.addPacketListener(m_WebListener, m_WebMsgFilter);

          // Bring down the window for manual entry of a valid connection point.
          deregisterPopup(m_ManualEntry);
          m_ManualEntry.dispose();

          // See to that price updates are started
          if (m_PricingModule == null)
          {
            m_PricingModule = new AssetPriceCache(SC);
          }
          m_PricingModule.run();
          m_PricingModule.initPriceFetching();

          // Finally, move on to the connected pane
          m_TabManager.queueTransition(
            new Integer(TabManager.M_LOGIN1));
          m_TabManager.makeTransition();
        }
      }
    };
    
    // ----------
    // Connection
    // ----------
    JMenu connMenu = new JMenu("Connection ");
    connMenu.setMnemonic(KeyEvent.VK_C);
    
    JMenu ofsSelectMenu = new JMenu("Select OFS Gateway ");
    ofsSelectMenu.setIcon(SparkRes.getImageIcon("ADDRESS_BOOK_16x16"));

    ButtonGroup bGroup = new ButtonGroup();
    for (int ofsIdx = 0; ofsIdx < m_AvailOFSHosts.size(); ofsIdx += 1)
    {
      final OFSPathDescriptor ofsAddr = m_AvailOFSHosts.get(ofsIdx);
      AbstractAction selectAction = new AbstractAction(
        ofsAddr.m_AccessPath.getHostString() + ":" + ofsAddr.m_AccessPath.getPort())
      {
        @Override
        public void actionPerformed(ActionEvent actionEvent)
        {
          Object idxObj = getValue("index");
          if (idxObj != null && idxObj instanceof Integer)
          {
            Integer oIdx = (Integer) idxObj;
            int idx = oIdx.intValue();
            if (idx >= 0 && idx < m_AvailOFSHosts.size())
            {
              m_OFSHostIndex = oIdx.intValue();
            }
          }

          // With autoconnect, reconnect to the selected gateway right away.
          if (m_UserPrefs.getConnectAtStart())
          {
            // If we have *any* of these, disconnect first
            if (m_OFSConnection != null && m_OFSConnection.isConnected())
            {
              // If we are logged in, log out first
              if (m_StateData != null && m_StateData.isLoggedIn())
              {
                doLogout();
              }
              doDisconnect();
            }
            
            // Now ready to bring up a connection
            ActionEvent trigger = new ActionEvent(this, 0, "AUTOCONNECT");
            m_ConnectAction.actionPerformed(trigger);
          } // --- end of __if (autoconnect)
        }
      }; // --- end of AbstractAction()
      selectAction.putValue("index", new Integer(ofsIdx));
      JRadioButtonMenuItem ofsButton = new JRadioButtonMenuItem(selectAction);
      bGroup.add(ofsButton);
      if (ofsIdx == m_OFSHostIndex) ofsButton.setSelected(true);
      else                          ofsButton.setSelected(false);
      ofsSelectMenu.add(ofsButton);
    }
    
    // Advanced OFS entry has a few common actions, similar to a dialog.
    AbstractAction manualEntry = new AbstractAction("Manual Entry")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        if (m_ManualEntry != null)
        {
          deregisterPopup(m_ManualEntry);
          m_ManualEntry.dispose();
        }
        
        m_ManualEntry = new JFrame("Manual Entry of Network Gateway");
        m_ManualEntry.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        m_ManualEntry.setSize(new Dimension(350, 250));
        m_ManualEntry.setLocationRelativeTo(SC);
        registerPopup(m_ManualEntry);
        
        // Its contents
        JPanel ofsPane = new JPanel();
        ofsPane.setLayout(new BoxLayout(ofsPane, BoxLayout.Y_AXIS));
        ofsPane.add(Box.createVerticalStrut(20));

        Color sGrey = UIManager.getColor("standardGray");

        JLabel hostLab = new JLabel("Gateway host or IP:");
        Dimension lineSz = new Dimension(300, 25);
        JPanel hostPane = new JPanel();
        hostPane.setLayout(new BoxLayout(hostPane, BoxLayout.X_AXIS));
        hostPane.setPreferredSize(lineSz);
        hostPane.add(Box.createHorizontalStrut(10));
        Font labFont = new Font("SansSerif", Font.PLAIN, 12);
        hostLab.setFont(labFont);
        hostLab.setForeground(sGrey);
        hostLab.setHorizontalAlignment(JLabel.LEFT);
        hostPane.add(hostLab);
        hostPane.add(Box.createHorizontalStrut(30));
        hostPane.add(m_ManualHost);
        hostPane.add(Box.createHorizontalStrut(10));
        ofsPane.add(hostPane);
        ofsPane.add(Box.createVerticalStrut(20));
        
        JPanel portPane = new JPanel();
        portPane.setLayout(new BoxLayout(portPane, BoxLayout.X_AXIS));
        portPane.setPreferredSize(lineSz);
        portPane.add(Box.createHorizontalStrut(10));
        JLabel portLab = new JLabel("Port number:");
        portLab.setFont(labFont);
        portLab.setForeground(sGrey);
        portLab.setHorizontalAlignment(JLabel.LEFT);
        portPane.add(portLab);
        portPane.add(Box.createHorizontalStrut(65));
        portPane.add(m_ManualPort);
        portPane.add(Box.createHorizontalStrut(10));
        ofsPane.add(portPane);
        ofsPane.add(Box.createVerticalStrut(20));

        JPanel xmppPane = new JPanel();
        xmppPane.setLayout(new BoxLayout(xmppPane, BoxLayout.X_AXIS));
        xmppPane.setPreferredSize(lineSz);
        xmppPane.add(Box.createHorizontalStrut(10));
        JLabel xmppLab = new JLabel("XMPP domain:");
        xmppLab.setFont(labFont);
        xmppLab.setForeground(sGrey);
        xmppLab.setHorizontalAlignment(JLabel.LEFT);
        xmppPane.add(xmppLab);
        xmppPane.add(Box.createHorizontalStrut(60));
        xmppPane.add(m_ManualXMPP);
        xmppPane.add(Box.createHorizontalStrut(10));
        ofsPane.add(xmppPane);
        ofsPane.add(Box.createVerticalStrut(20));
        
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.add(Box.createHorizontalStrut(20));
        
        // --------
        // Cancel manual OFS entry
        // --------
        AbstractAction cancelAction = new AbstractAction("Cancel")
        {
          @Override
          public void actionPerformed(ActionEvent ae)
          {
			deregisterPopup(m_ManualEntry);
            m_ManualEntry.dispose();
          }
        };
        JButton cancel = new JButton(cancelAction);
        cancel.setFont(M_ButtonFont);
        cancel.setToolTipText("Abort manual entry");
        buttonPane.add(cancel);
        
        buttonPane.add(Box.createHorizontalStrut(50));

        // -------
        // Manual Connect
        // -------
        JButton connect = new JButton(m_ManualConnectAction);
        connect.setToolTipText("Click here to connect to your manually" +
                               " specified network gateway");
        connect.setFont(M_ButtonFont);
                
        buttonPane.add(connect);
        ofsPane.add(buttonPane);
        ofsPane.add(Box.createVerticalStrut(20));
        m_ManualEntry.add(ofsPane);
        m_ManualEntry.setVisible(true);
      } // --- end of actionPerformed() (for AbstractAction)
    };
    JRadioButtonMenuItem manualButton = new JRadioButtonMenuItem(manualEntry);
    manualButton.setSelected(false);
    bGroup.add(manualButton);
    ofsSelectMenu.add(manualButton);
    
    connMenu.add(ofsSelectMenu);
    
	// ----------
    // Connect Action
    // ----------
    m_ConnectAction = new AbstractAction("Connect")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        // We should not try a new connection if we already have one.
        if (m_OFSConnection != null && m_OFSConnection.isConnected())
        {
          // Show an info popup explaining we are already connected
          m_TabManager.showInfo("You are already connected");
          return;
        }

        // Connect to the currently selected OFS gateway.
        OFSPathDescriptor ofsAddr = m_AvailOFSHosts.get(m_OFSHostIndex);
        m_OFShost   = ofsAddr.m_AccessPath.getHostString();
        m_OFSport   = ofsAddr.m_AccessPath.getPort();
        m_OFSdomain = ofsAddr.m_XMPPDomain;
        m_OFSConnection = openOFS(m_OFSdomain, m_OFShost, m_OFSport);
        if (m_OFSConnection == null)
        {
          m_TabManager.queueTransition(
            new Integer(TabManager.M_DISCONNECTED));
          m_TabManager.makeTransition();
          setDefaultStatusBar();
        }
        else
        {
          // Good! Let's configure data so that various stuff flow all right
          m_OFSConnection.addConnectionListener(m_OFSConnectListener);
          m_OFSConnection.addPacketListener(m_WebListener, m_WebMsgFilter);
          m_OFSConnection.addConnectionListener(m_OFSConnectListener);

          // See to that price updates are started
          if (m_PricingModule == null)
          {
            m_PricingModule = new AssetPriceCache(SC);
          }
          m_PricingModule.run();
          m_PricingModule.initPriceFetching();

          // Finally, move on to the connected pane
          m_TabManager.queueTransition(
            new Integer(TabManager.M_LOGIN1));
          m_TabManager.makeTransition();
        }
      } // --- end of actionPerformed() ---
    }; // --- end of AbstractAction
    JMenuItem connectItem = new JMenuItem(m_ConnectAction);
    connectItem.setMnemonic(KeyEvent.VK_C);
    connectItem.setIcon(SparkRes.getImageIcon("DOOR_IMAGE"));
    connMenu.add(connectItem);

    m_DisconnectAction = new AbstractAction("Disconnect")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        if (m_OFSConnection != null)
        {
          // Clean up logged-in user's session, if any
          if (m_StateData != null && m_StateData.isLoggedIn())
          {
            doLogout();
          }        
          doDisconnect();

          // Shift panel display to "no connection"
          m_TabManager.queueTransition(
            new Integer(TabManager.M_DISCONNECTED));
          m_TabManager.makeTransition();
        }
        else
        {
          // Alert the user that we are not connected
          m_TabManager.showInfo("You are already disconnected");
        }
      } // --- end of actionPerformed() ---
    }; // --- end of AbstractAction
    JMenuItem disconnItem = new JMenuItem(m_DisconnectAction);
    disconnItem.setMnemonic(KeyEvent.VK_D);
    disconnItem.setIcon(SparkRes.getImageIcon("CLOSE_IMAGE"));
    connMenu.add(disconnItem);
    menuBar.add(connMenu);
    menuBar.add(Box.createHorizontalStrut(10));

    // --------
    // Advanced
    // --------
    JMenu advMenu = new JMenu("Advanced ");
    advMenu.setMnemonic(KeyEvent.VK_A);

    // -------
    // Show JID
    // -------
    m_ShowJIDAction = new AbstractAction("Show JID")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        if (m_OFSConnection != null && m_OFSConnection.isConnected())
        {
          JFrame jPop = new JFrame("Your Jabber ID");
          jPop.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
          JTextArea jid = new JTextArea(9, 30);
          jid.setEditable(false);
          jid.setLineWrap(true);
          jid.setFont(new Font("SansSerif", Font.PLAIN, 12));
          jid.setWrapStyleWord(true);
          StringBuilder jidTxt = new StringBuilder(128);
          jidTxt.append("Your current Jabber ID (JID) is:\n\n");
          String userJID = m_OFSConnection.getUser();
          int slash = userJID.lastIndexOf('/');
          jidTxt.append(userJID.substring(0, slash) + "\n\n");
          jidTxt.append("You may be asked for this to make a payment on ");
          jidTxt.append("a website which accepts vouchers.\n");
          jid.setText(jidTxt.toString());
          jPop.add(jid);
          jPop.setSize(new Dimension(230, 150));
          jPop.setLocationRelativeTo(menuBar);
          jPop.setVisible(true);
          registerPopup(jPop);
        }
        else
        {
          m_TabManager.showInfo("You are not presently connected");
        }
      } // --- end of actionPerformed() ---
    };
    JMenuItem jidItem = new JMenuItem(m_ShowJIDAction);
    jidItem.setMnemonic(KeyEvent.VK_J);
    jidItem.setIcon(SparkRes.getImageIcon("SMALL_USER1_INFORMATION"));
    jidItem.setToolTipText("Display your anonymous Jabber connect ID");
    advMenu.add(jidItem);

    // -------
    // Get JID to clipboard
    // -------
    m_GetJIDAction = new AbstractAction("Get JID")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        if (m_OFSConnection != null && m_OFSConnection.isConnected())
        {
          String userJID = m_OFSConnection.getUser();
          int slash = userJID.lastIndexOf('/');
          StringSelection ss = new StringSelection(userJID.substring(0, slash));
          Toolkit tk = Toolkit.getDefaultToolkit();
          Clipboard sysClip = tk.getSystemClipboard();
          sysClip.setContents(ss, ss);          
          m_TabManager.showInfo(
            "Your JID has been copied to the clipboard.\n" +
            "You may use this to make a payment on a website which accepts vouchers.");
        }
        else
        {
          m_TabManager.showInfo("You are not presently connected");
        }
      } // --- end of actionPerformed() ---
    };
    JMenuItem jidItem2 = new JMenuItem(m_GetJIDAction);
    jidItem2.setMnemonic(KeyEvent.VK_G);
    jidItem2.setIcon(SparkRes.getImageIcon("NOTEBOOK_IMAGE"));
    jidItem2.setToolTipText("Copy your anonymous Jabber connect ID to the clipboard");
    advMenu.add(jidItem2);

	// -------
    // Show Prices
    // -------
    m_ShowPricesAction = new AbstractAction("Show Prices")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        if (m_StateData != null && m_StateData.isLoggedIn())
        {
          m_TabManager.queueTransition(
            new Integer(TabManager.M_PRICES));
          m_TabManager.makeTransition();
        }
        else
        {
          m_TabManager.showError("cannot display prices", "not logged in",
                                 "please log into your voucher safe first");
        }
      } // --- end of actionPerformed() ---
    };
    JMenuItem pricesItem = new JMenuItem(m_ShowPricesAction);
    pricesItem.setMnemonic(KeyEvent.VK_P);
    pricesItem.setToolTipText("Display current gold prices");
    pricesItem.setIcon(SparkRes.getImageIcon("DOWN_ARROW_IMAGE"));
    advMenu.add(pricesItem);
    
    // -------
    // Show Tokens
    // -------
    m_ShowTokensAction = new AbstractAction("Show Tokens")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        if (m_StateData != null && m_StateData.isLoggedIn())
        {
          final JFrame tPop = new JFrame(
            "Snapshot of Tokens in " + m_LoginSecrets.getVSnumber());
          tPop.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
          JTable tokTab = m_TabManager.getHomePane().getTokenTable();
          JScrollPane js = new JScrollPane(tokTab);
          tPop.setMinimumSize(new Dimension(455, 250));
          tPop.setPreferredSize(new Dimension(610, 400));
          tPop.add(js);
          tPop.setLocationRelativeTo(m_TabManager);
          tPop.setVisible(true);
          registerPopup(tPop);
        }
        else
        {
          // Alert the user that login is needed
          m_TabManager.showInfo("You are not logged in to a voucher safe");
        }
      }
    };
    JMenuItem tokensItem = new JMenuItem(m_ShowTokensAction);
    tokensItem.setMnemonic(KeyEvent.VK_T);
    tokensItem.setToolTipText("Display the actual tokens in your safe");
    tokensItem.setIcon(SparkRes.getImageIcon("SMALL_DOCUMENT_VIEW"));
    advMenu.add(tokensItem);

    // -------
    // Validate
    // -------
    m_ValidateAction = new AbstractAction("Validate")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        // If we navigate from the income detail pane to the validation
        // pane, a spent voucher popup is displayed need to close it
        // if visible.
        MenuPane mp = m_TabManager.getMenuPane();
        if (mp != null) mp.closeVoucherPopup();
        if (m_StateData != null && m_StateData.isLoggedIn())
        {
          m_TabManager.queueTransition(
            new Integer(TabManager.M_VALIDATE));
          m_TabManager.makeTransition();
        }
        else
        {
          m_TabManager.showError("cannot validate", "not logged in",
                                 "you must log into your voucher safe first");
        }
      } // --- end of actionPerformed() ---
    }; // --- end of AbstractAction
    JMenuItem validateItem = new JMenuItem(m_ValidateAction);
    validateItem.setMnemonic(KeyEvent.VK_V);
    validateItem.setToolTipText("Re-validate a voucher");
    validateItem.setIcon(SparkRes.getImageIcon("CIRCLE_CHECK_IMAGE"));
    advMenu.add(validateItem);

    // -------
    // Split
    // -------
    m_SplitAction = new AbstractAction("Split")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        // If we navigate from the income detail pane to the split
        // pane pane, a spent voucher popup is displayed need to close it
        // if visible.
        MenuPane mp = m_TabManager.getMenuPane();
        if (mp != null) mp.closeVoucherPopup();
        if (m_StateData != null && m_StateData.isLoggedIn())
        {
          m_TabManager.queueTransition(
            new Integer(TabManager.M_SPLIT));
          m_TabManager.makeTransition();
        }
        else
        {
          m_TabManager.showError("cannot split", "not logged in",
                                 "you must log into your voucher safe first");
        }
      } // --- end of actionPerformed() ---
    }; // --- end of AbstractAction
    JMenuItem splitItem = new JMenuItem(m_SplitAction);
    splitItem.setMnemonic(KeyEvent.VK_S);
    splitItem.setToolTipText("Split a voucher into smaller vouchers");
    splitItem.setIcon(SparkRes.getImageIcon("SMALL_DOCUMENT_ADD"));
    advMenu.add(splitItem);

    // -------
    // Merge
    // -------
    m_MergeAction = new AbstractAction("Merge")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        // If we navigate from the income detail pane to the merge
        // pane pane, a spent voucher popup is displayed need to close it
        // if visible.
        MenuPane mp = m_TabManager.getMenuPane();
        if (mp != null) mp.closeVoucherPopup();
        if (m_StateData != null && m_StateData.isLoggedIn())
        {
          m_TabManager.queueTransition(
            new Integer(TabManager.M_MERGE));
          m_TabManager.makeTransition();
        }
        else
        {
          m_TabManager.showError("cannot merge", "not logged in",
                                 "you must log into your voucher safe first");
        }
      } // --- end of actionPerformed() ---
    }; // --- end of AbstractAction
    JMenuItem mergeItem = new JMenuItem(m_MergeAction);
    mergeItem.setMnemonic(KeyEvent.VK_M);
    mergeItem.setToolTipText("Consolidate vouchers into one");
    mergeItem.setIcon(SparkRes.getImageIcon("FUNNEL_DOWN_16x16"));
    advMenu.add(mergeItem);

    // -------
    // Buy tokens
    // -------
    AbstractAction purchTok = new AbstractAction("Buy Tokens")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        // If we navigate from the income detail pane to the purchase
        // pane pane, a spent voucher popup is displayed need to close it
        // if visible.
        MenuPane mp = m_TabManager.getMenuPane();
        if (mp != null) mp.closeVoucherPopup();
        if (m_StateData != null && m_StateData.isLoggedIn())
        {
          m_TabManager.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
          m_TabManager.makeTransition();
        }
        else
        {
          m_TabManager.showError("cannot buy tokens", "not logged in","you must log into your voucher safe first");
        }
      } // --- end of actionPerformed() method
    };
    JMenuItem purchItem = new JMenuItem(purchTok);
    purchItem.setMnemonic(KeyEvent.VK_B);
    purchItem.setToolTipText("Purchase tokens manually");
    purchItem.setIcon(SparkRes.getImageIcon("SMALL_AGENT_IMAGE"));
    advMenu.add(purchItem);

    // -------
    // Show expired vouchers
    // -------
    m_ExpiredAction = new AbstractAction("Expired Vouchers")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        if (m_StateData != null && m_StateData.isLoggedIn())
        {
          m_TabManager.queueTransition(
            new Integer(TabManager.M_EXPIRED));
          m_TabManager.makeTransition();
        }
        else
        {
          m_TabManager.showError("cannot process expired vouchers", "not logged in",
                                 "please log into your voucher safe first");
        }
      } // --- end of actionPerformed() ---
    };
    JMenuItem expiredItem = new JMenuItem(m_ExpiredAction);
    expiredItem.setMnemonic(KeyEvent.VK_X);
    expiredItem.setToolTipText("Deal with any expired vouchers");
    expiredItem.setIcon(SparkRes.getImageIcon("RED_FLAG_16x16"));
    advMenu.add(expiredItem);

    // -------
    // Close Safe
    // -------
    m_CloseSafeAction = new AbstractAction("Close Safe")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        if (m_StateData != null && m_StateData.isLoggedIn())
        {
          m_TabManager.queueTransition(
            new Integer(TabManager.M_CLOSE_SAFE1));
          m_TabManager.makeTransition();
        }
        else
        {
          m_TabManager.showError("cannot close safe", "not logged in",
                                 "you must log into your voucher safe first");
        }
      } // --- end of actionPerformed()
    };
    JMenuItem closeItem = new JMenuItem(m_CloseSafeAction);
    closeItem.setMnemonic(KeyEvent.VK_C);
    closeItem.setToolTipText("Close out your voucher safe");
    closeItem.setIcon(SparkRes.getImageIcon("BRICKWALL_IMAGE"));
    advMenu.add(closeItem);

    menuBar.add(advMenu);
    menuBar.add(Box.createHorizontalStrut(10));

    // ----
    // Help
    // ----
    JMenu helpMenu = new JMenu("Help ");
    helpMenu.setMnemonic(KeyEvent.VK_H);

    // ----------------
    // Tutorial
    // ----------------
    m_TutorialHelpAction = new AbstractAction("Tutorials")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        // Display the tutorials
        m_TabManager.queueTransition(
          new Integer(TabManager.M_TUTORIALS));
        m_TabManager.makeTransition();
      }
    };
    JMenuItem tutorialsItem = new JMenuItem(m_TutorialHelpAction);
    tutorialsItem.setMnemonic(KeyEvent.VK_T);
    tutorialsItem.setToolTipText("Go to user tutorials");
    tutorialsItem.setIcon(SparkRes.getImageIcon("SMALL_DOCUMENT_VIEW"));
    helpMenu.add(tutorialsItem);

    // -----
    // About
    // -----
    m_AboutAction = new AbstractAction("About")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        // Display a tiny one-line version information window
        JFrame vPop = new JFrame("VSC Version Info");
        vPop.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JTextArea version = new JTextArea(4, 50);
        version.setEditable(false);
        version.setLineWrap(true);
        version.setFont(new Font("SansSerif", Font.PLAIN, 12));
        version.setWrapStyleWord(true);
        version.setText('\n' + M_Version + '\n');
        vPop.add(version);
        vPop.setSize(new Dimension(280, 90));
        vPop.setLocationRelativeTo(menuBar);
        vPop.setVisible(true);
        registerPopup(vPop);
      } // --- end of actionPerformed()
    }; // --- end of AbstractAction
    JMenuItem aboutItem = new JMenuItem(m_AboutAction);
    aboutItem.setMnemonic(KeyEvent.VK_A);
    aboutItem.setToolTipText("Show version info");
    URL imgURL = getClass().getResource(M_InfoIconName);
    ImageIcon infoIcon = new ImageIcon(imgURL, "info icon");
    aboutItem.setIcon(infoIcon);
    helpMenu.add(aboutItem);
    menuBar.add(helpMenu);

    // Spacer to get logout to the right
    menuBar.add(Box.createHorizontalStrut(140));
	
	// ------
    // Logout
    // ------
    m_LogoutAction = new AbstractAction("Logout")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        if (m_StateData != null && m_StateData.isLoggedIn())
        {
          doLogout();
          doDisconnect();

          // Reset UI to logged-out state
          m_TabManager.queueTransition(
            new Integer(TabManager.M_DISCONNECTED));
          m_TabManager.makeTransition();
        }
        else
        {
          m_TabManager.showInfo("You are not logged into a voucher safe");
        }
      } // --- end of actionPerformed()
    }; // --- end of AbstractAction()
	
    JMenuItem logoutItem = new JMenuItem(m_LogoutAction);
    logoutItem.setToolTipText("Log out of your voucher safe");
    logoutItem.setOpaque(false);
    menuBar.add(Box.createHorizontalGlue());
    menuBar.add(logoutItem);
    menuBar.add(Box.createHorizontalGlue());
    setJMenuBar(menuBar);
    
    setPreferredSize(new Dimension(505, 480));
    pack();
    setVisible(true);

    // Default panel
    if (m_OFSConnection != null)
    {
      m_TabManager.queueTransition(
        new Integer(TabManager.M_LOGIN1));
    }
    else
    {
      m_TabManager.queueTransition(
        new Integer(TabManager.M_DISCONNECTED));
    }

    SwingUtilities.invokeLater(this);
  } // --- end of initUI() ---
  // ----------------------
  // Main User Interface ends
  // ----------------------

  //
  // Getter functions
  //

  public VsState getVsState() {
    return m_StateData;
  } // --- end of getVsState() ---

  public VsSecrets getLoginSecrets() {
    return m_LoginSecrets;
  } // --- end of getLoginSecrets() ---

  public OFSListener getOFSListener() {
    return m_OFSListener;
  } // --- end of getOFSListener() ---

  public PKSListener getPKSListener() {
    return m_PKSListener;
  } // --- end of getPKSListener() ---

  public WebListener getWebListener() {
    return m_WebListener;
  } // --- end of getWebListener() ---

  public TabManager getTabManager() {
    return m_TabManager;
  } // --- end ofgetTabManager()

  public JPanel getStatusBar() {
    return m_StatusBar;
  } // --- end of getStatusBar() ---

  public SDSListener getSDSListener() {
    return m_SDSListener;
  } // --- end of getSDSListener() ---

  public DHTListener getDHTListener() {
    return m_DHTListener;
  } // --- end of getDHTListener() ---

  public SpentTokenCache getTokenCache()
  {
    return m_SpentCache;
  } // --- end of getTokenCache() ---

  public AssetPriceCache getPricingModule()
  {
    return m_PricingModule;
  } // --- end of getPricingModule() ---

  public VSPreferences getUserPreferences()
  {
    return m_UserPrefs;
  } // --- end of getUserPreferences() ---

  public long getTimeout() {
    return m_UserPrefs.getTimeout() * 1000L;
  } // --- end of getTimeout() ---

  public XMPPConnection getOFSConnection() {
    return m_OFSConnection;
  } // --- end of getOFSConnection() ---

  public File getLogDir() {
    return m_LogDir;
  } // --- end of getLogDir() ---

  public boolean isTestNetwork() {
    return m_TestNet;
  } // --- end of isTestNetwork() ---

  public AbstractAction getConnectAction() {
    return m_ConnectAction;
  } // --- end of getConnectAction() ---

  public int getTimeSinceInit()
  {
    if (m_InitTimestamp == null) return 0;
    Date now = new Date();
    int duration = (int) (( now.getTime() - m_InitTimestamp.getTime() ) / 1000L);
    return duration;
  } // --- end of getTimeSinceInit() ---

  public PacketFilter getWebMsgFilter() {
    return m_WebMsgFilter;
  } // --- end of getWebMsgFilter ---

  // ---------
  // OFS stuff
  // ---------
  // We build the actual connection in a timed thread so that we can
  // ensure that Swing calls don't hang.
  private XMPPConnection openOFS(
    String OFSdomain, String OFShost, int OFSport)
  {
    if (OFSdomain == null || OFSdomain.isEmpty())
    {
      Log.error("Missing OFS domain designation, cannot connect");
      return null;
    }
    if (OFShost == null || OFShost.isEmpty())
    {
      Log.error("Missing OFS host designation, cannot connect");
      return null;
    }
    if (OFSport <= 0)
    {
      Log.error("Missing OFS port designation, cannot connect");
      return null;
    }

    // Fetch URL anonymously via *:80 port prior to initating connection
    port80KitePing(OFShost);

    ConnectionConfiguration cc =
      new ConnectionConfiguration(OFShost, OFSport, OFSdomain);
    cc.setCompressionEnabled(true);
    cc.setNotMatchingDomainCheckEnabled(true);
    cc.setRosterLoadedAtLogin(false);      // cut down on background packets
    cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
    cc.setSelfSignedCertificateEnabled(false);
    cc.setSendPresence(false); // cut down on background packets
    final XMPPConnection ofsConn = new XMPPConnection(cc);
    m_OFSConnectStat = false;
    final AtomicBoolean givenUp = new AtomicBoolean();

    Runnable ofsConnector = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          ofsConn.connect();
          ofsConn.loginAnonymously();
          if (ofsConn.isUsingTLS() && !givenUp.get())
          {
            m_OFSConnectStat = true;
          }
          else ofsConn.disconnect();
        }
        catch (XMPPException xe)
        {
          ofsConn.disconnect();
          Log.error("Could not connect to OFS", xe);
          m_TabManager.showError("OFS connect fail", xe.getMessage());
        }
      } // --- end of run()
    }; // --- end of Runnable

    Thread doConnect = new Thread(ofsConnector);
    doConnect.start();
    try
    {
      doConnect.join(10000);
    }
    catch (InterruptedException ie)
    {
      if (!m_OFSConnectStat) doConnect.interrupt();
    }
    // A connection that the connector opens after this wait it closes again
    givenUp.set(true);
    if (m_OFSConnectStat && ofsConn.isConnected())
    {
      // Temporarily at least we set the init timestamp at this point.
      // It's up to other clients to make changes to suit their needs.
      m_InitTimestamp = new Date();
      m_OFSListener.setOFSConnection(ofsConn);
      return ofsConn;
    }
    return null;          
  } // --- end of openOFS() ---
  // -------------
  // OFS stuff end
  // -------------

  // ...and same for DHT.
  public XMPPConnection openDHT()
  {
    XMPPConnection retConn = m_DHTListener.getDHTConnection();
    if (retConn != null)
    {
      // We already have one.
      return retConn;
    }

    ArrayList<InetSocketAddress> dhtList = m_LoginSecrets.getDHTNodes();
    if (dhtList.isEmpty())
    {
      Log.error("No DHTs recorded!");
      m_TabManager.showError("No DHT set!");
      return retConn;
    }

    // All DHTs have the same domain.
    int orgTimeout = SmackConfiguration.getPacketReplyTimeout();
    SmackConfiguration.setPacketReplyTimeout(10000);
    String dhtDomain = m_LoginSecrets.getDHTDomain();

    InetSocketAddress dhtAddr = null;
    Iterator<InetSocketAddress> dhti = dhtList.iterator();
    InetSocketAddress usedAddr = null;
    while (dhti.hasNext())
    {
      dhtAddr = dhti.next();
      ConnectionConfiguration cc =
        new ConnectionConfiguration(dhtAddr.getHostString(), dhtAddr.getPort(), dhtDomain);
      cc.setNotMatchingDomainCheckEnabled(true);
      cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
      XMPPConnection dhtConn = new XMPPConnection(cc);
	  boolean pinged = false;
      if (dhtList.indexOf(dhtAddr) != 0)
      {
        // If this is not the last succesful gateway address, check
        // if we think it could work.
        if (!port80KitePing(dhtAddr.getHostString()))
        {
          Log.error("Ping " + dhtAddr.getHostString() + ":80 failed");
          continue;
        }
		pinged = true;
      }

      try
      {
        dhtConn.connect();
      }
      catch (XMPPException xe)
      {
        Log.error("Could not connect to DHT " + dhtDomain + " at " +
                  dhtAddr.getHostString() + ":" + dhtAddr.getPort());
        if (pinged || !port80KitePing(dhtAddr.getHostString()))
        {
          continue;
        }

        try
        {
          dhtConn.connect();
        }
        catch (XMPPException xe2)
        {
          Log.error("Also failed after :80 ping");
		  continue;
        }
      } // --- end of try / catch for this dhtConn

      try
      {
        dhtConn.loginAnonymously();
        retConn = dhtConn;
        usedAddr = dhtAddr;
      }
      catch (XMPPException xe)
      {
        Log.error("Could not login anon to DHT " + dhtDomain + " at path " +
                  dhtAddr.getHostString() + ":" + dhtAddr.getPort(), xe);
        dhtConn.disconnect();
        continue;
      }

      // Got on anyhow. Stop iterating
      break;
    } // --- end of while (each dht address)
    SmackConfiguration.setPacketReplyTimeout(orgTimeout);

    if (retConn == null)
    {
      m_TabManager.showError("DHT connect failure");
      return retConn;
    }
    
    // Update DHT connection manager with new connection data
    m_DHTListener.setDHTConnection(retConn);
    
    // Reorder our secrets so that this gateway is tried first in
    // subsequent connection attempts. For starters, we use the
    // reported *host* value from the retConn connection, and match
    // that up against the various hosts in dhtList (in struct
    // InetSocketAddress). Of course, one may have successfully talked
    // to multiple hosts.
    String connHost = retConn.getHost();
    if (dhtList.indexOf(usedAddr) != 0)
    {
      // This looks inefficient, but in practice, these lists are
      // very short. Better to leave this code as simple as possible.
      reorderGateways(dhtList, connHost);

      // Also reorder the SDS gateways, unless the SDS is already running.
      if (m_SDSListener.getSDSConnection() == null)
      {
        reorderGateways(m_LoginSecrets.getSDSGateways(), connHost);
      }
    }

    return retConn;
  } // --- end of openDHT() ---

  // ...and yet another version for SDS.
  public XMPPConnection openSDS()
  {
    XMPPConnection retConn = m_SDSListener.getSDSConnection();
    if (retConn != null)
    {
      // We already have one.
      return retConn;
    }

    ArrayList<InetSocketAddress> sdsList = m_LoginSecrets.getSDSGateways();
    if (sdsList.isEmpty())
    {
      Log.error("No SDSs recorded!");
      m_TabManager.showError("No SDS set!");
      return retConn;
    }

    // All SDSs have the same domain.
    int orgTimeout = SmackConfiguration.getPacketReplyTimeout();
    SmackConfiguration.setPacketReplyTimeout(10000);
    String sdsDomain = m_LoginSecrets.getSDSDomain();

    InetSocketAddress sdsAddr = null;
    Iterator<InetSocketAddress> sdsi = sdsList.iterator();
    InetSocketAddress usedAddr = null;
    while (sdsi.hasNext())
    {
      sdsAddr = sdsi.next();
      ConnectionConfiguration cc =
        new ConnectionConfiguration(sdsAddr.getHostString(), sdsAddr.getPort(), sdsDomain);
      cc.setNotMatchingDomainCheckEnabled(true);
      cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
      XMPPConnection sdsConn = new XMPPConnection(cc);
	  boolean pinged = false;
      if (sdsList.indexOf(sdsAddr) != 0)
      {
        // If this is not the last succesful gateway address, check
        // if we think it could work.
        if (!port80KitePing(sdsAddr.getHostString()))
        {
          Log.error("Ping " + sdsAddr.getHostString() + ":80 failed");
          continue;
        }
		pinged = true;
      }

      try
      {
        sdsConn.connect();
      }
      catch (XMPPException xe)
      {
        Log.error("Could not connect to SDS " + sdsDomain + " at " +
                  sdsAddr.getHostString() + ":" + sdsAddr.getPort());
        if (pinged || !port80KitePing(sdsAddr.getHostString()))
        {
          continue;
        }

        try
        {
          sdsConn.connect();
        }
        catch (XMPPException xe2)
        {
          Log.error("Also failed after :80 ping");
		  continue;
        }
      } // --- end of try / catch for this sdsConn
      
      try
      {
        sdsConn.loginAnonymously();
        retConn = sdsConn;
        usedAddr = sdsAddr;
      }
      catch (XMPPException xe)
      {
        Log.error("Could not login anon to SDS " + sdsDomain + " at path " +
                  sdsAddr.getHostString() + ":" + sdsAddr.getPort(), xe);
        sdsConn.disconnect();
        continue;
      }
      
      // Got on anyhow. Stop iterating
      break;
    } // --- end of while (each sds address)
    SmackConfiguration.setPacketReplyTimeout(orgTimeout);

    if (retConn == null)
    {
      m_TabManager.showError("SDS connect fail");
      return retConn;
    }
    
    // Update SDS connection manager with new connection data
    m_SDSListener.setSDSConnection(retConn);
    
    // Reorder our secrets so that this gateway is tried first in
    // subsequent connection attempts. For starters, we use the
    // reported *host* value from the retConn connection, and match
    // that up against the various hosts in sdsList (in struct
    // InetSocketAddress). Of course, one may have successfully talked
    // to multiple hosts.
    String connHost = retConn.getHost();
    if (sdsList.indexOf(usedAddr) != 0)
    {
      reorderGateways(sdsList, connHost);

      if (m_DHTListener.getDHTConnection() == null)
      {
        reorderGateways(m_LoginSecrets.getDHTNodes(), connHost);
      }
    }

    return retConn;
  } // --- end of openSDS() ---

  // Used to clear data when a user logs out
  public void doLogout()
  {
    m_TabManager.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    m_StateData.setLoggedIn(false);
    m_SpentCache.purgeSpentTokens();
    m_DHTListener.closeDHTConnection();
    m_DHTListener.getDHTrecs().clear();
    m_SDSListener.closeSDSConnection();
    m_PKSListener.closePKSConnection();
    resetSecrets();
    VPAssetConfig.m_AssetConfig.clear();
    m_TabManager.setCursor(null);
    for (JFrame popup : m_PopupList)
    {
      popup.dispose();
    }
    m_PopupList.clear();
    
    System.gc();
  } // --- end of doLogout() ---

  // Used to disconnect from THIS OFS
  private void doDisconnect()
  {
    if (m_OFSConnection == null) return;
    m_OFSConnection.removePacketListener(m_OFSListener);
    m_OFSConnection.removePacketListener(m_WebListener);
    m_OFSConnection.removeConnectionListener(m_OFSConnectListener);
    m_OFSConnection.disconnect();
    m_OFSConnection = null;
    setDefaultStatusBar();
    m_PricingModule.cancelPriceFetching();
    m_PricingModule = null;
  } // --- end of doDisconnect() ---

  public void setDefaultStatusBar()
  {
    String connectTxt = null;
    int    strut      = 0;
    if (m_OFSConnection != null && m_OFSConnection.isConnected())
    {
      connectTxt = " Connected to OFS gateway - Ready";
      strut      = 250;
    }
    else
    {
      connectTxt = " Not connected";
      strut      = 390;
    }
    JLabel conLab = new JLabel(connectTxt);
    conLab.setFont(m_OFSConnectListener.M_LabFont);
    Component strutBox = Box.createHorizontalStrut(strut);
    m_StatusBar.removeAll();
    m_StatusBar.add(conLab);
    m_StatusBar.add(strutBox);
    m_StatusBar.invalidate();
    // Need that in order to get strut right.
    m_StatusBar.revalidate();
    m_StatusBar.repaint();
    invalidate();
    repaint();  
  } // --- end of setDefaultStatusBar() ---
  
  // We need to display the appropriate panel
  @Override
  public void run()
  {
    m_TabManager.makeTransition();
  } // --- end of run()

  // -----------------
  // Popup procedures
  // -----------------
  public void registerPopup(JFrame win) {
    if (win != null) m_PopupList.add(win);
  } // --- end of registerPopup() ---

  public void deregisterPopup(JFrame win) {
    if (win != null) m_PopupList.remove(win);
  } // --- end of deregisterPopup() ---

  public void setTestNetwork(boolean stat) {
    m_TestNet = stat;
  } // --- end of setTestNetwork() ---
  // -------------------
  // Popup procedures end
  // --------------------

  public boolean port80KitePing(String xmppHost)
  {
    // Access the host with anonymous HTTP at port 80 before connecting.
    boolean ret = false;
    try {
      URL pkURL = new URL("http", xmppHost, 80, "/");
      URLConnection pkConn = pkURL.openConnection();
      HttpURLConnection preConn = (HttpURLConnection) pkConn;
      preConn.setRequestMethod("GET");
      preConn.setAllowUserInteraction(false);
      preConn.setDoOutput(true);
      preConn.setConnectTimeout(10000);
      preConn.setReadTimeout(10000);
      preConn.connect();
      preConn.getContent();
      preConn.disconnect();
      ret = true;
    }
    catch (MalformedURLException mue) {
      Log.error("Could not construct URL for pre-connect step", mue);
      ret = false;
    }
    catch (java.net.ProtocolException pe) {
      Log.error("Could not connect to URL for pre-connect step", pe);
      ret = false;
    }
    catch (IOException ioe) {
      Log.error("Could not connect to URL for pre-connect step");
      ret = false;
    }
	return ret;
  } // --- end of port80KitePing() ---
  
  //
  // Enables reordering of gateway lists based on successful host (while not
  // otherwise touching them).
  //
  public void reorderGateways(ArrayList<InetSocketAddress> gtwyList,
                              String firstHost)
  {
    if (gtwyList == null || gtwyList.isEmpty())
    {
      return;
    }

    // A reverse lookup as well; the loop is, again, too small for much worry.
    InetSocketAddress firstEntry = null;
    for (InetSocketAddress isa : gtwyList)
    {
      if (isa.getHostString().equals(firstHost))
      {
        firstEntry = isa;
        break;
      }
    }
    if (firstEntry != null)
    {
      // We do an ArrayList.remove() here because it shouldn't be any
      // big deal with such short lists. Ditto the .add(0, ...).
      gtwyList.remove(firstEntry);
      gtwyList.add(0, firstEntry);
    }
    else
    {
      Log.error("Host " + firstHost + " not found on gtwyList");
    }
  } // --- end of reorderGateways() ---
} // --- end of SafeClient ---
