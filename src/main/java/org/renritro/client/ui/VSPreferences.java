package org.renritro.client.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JComponent;

import org.renritro.client.Log;
import org.renritro.client.SafeClient;

/********************************************************************
 * This class defines the plug-in preference panel for the 
 * RenriTro user.  <p>
 *
 * It loads and saves preferences to a file, according to user input on the 
 * GUI.
 */

public class VSPreferences {

	/********************************************************************
	 * Default values and properties keys only.                         */
   
  private static final String M_PrefFile = "renritro.properties"; 
  private static final String M_TokLotKey = "tokenLotSize";
  private static final String M_ValCurrKey = "valueCurrency";
  private static final String M_TimeoutKey = "replyTimeout";
  private static final String M_InactivityKey = "sessionTimeout";
  private static final String M_ConnectKey = "connectAtStart";
  private static final String M_SafeKeys = "showSafeKeys";
  private static final String M_PrefPub = "prefPublisher";
  private static final String M_LFKey = "lookAndFeel";
  private static final String M_AutoKey = "autoHousekeeping";


  /********************************************************************
   * Member data.                                                    */

  // Reference to the SafeClient master.

  private SafeClient m_Plugin;                // master
  
  // Reference to the tab's GUI.

  private PreferencesUI m_PrefUI;    // our display

  // Where the settings are saved.

  private File m_PrefFile;
  

  /********************************************************************
   * Constructor.                                                    */

  public VSPreferences(SafeClient plugin) {
    super();

    m_Plugin = plugin;
    m_PrefUI = new PreferencesUI(m_Plugin);
    // The settings file sits in the plugin's log directory under a fixed name.
    m_PrefFile = new File(m_Plugin.getLogDir(), M_PrefFile);

    // An empty file created here lets the first load() read no properties and apply every default,
    // rather than failing on a missing file.
    if (!m_PrefFile.exists()) {
      try {
        if (m_PrefFile.createNewFile()) {
          Log.debug("Created preferences save file " + m_PrefFile);
        }
        else {
          Log.error("Could not create preferences save file " + m_PrefFile);
        }
      }
      catch (IOException ioe) {
        Log.error("Error creating preferences save file", ioe);
      }
    }
  }


  /********************************************************************
   * Get the preferences GUI.                                        */

  public JComponent getGUI() {
    return m_PrefUI;
  }


  /********************************************************************
   * Load previous user settings.                                    */

  public void load() {

    // Get user settings from previously stored properties file.

    FileInputStream fis = null;
    Properties fileProps = new Properties();
    try {
      fis = new FileInputStream(m_PrefFile);
      fileProps.load(fis);
      fis.close();
    }
    catch (FileNotFoundException fnfe) {
      Log.error("Could not find preferences file, " + m_PrefFile, fnfe);
      // On a missing or unreadable file the GUI keeps whatever values it already holds, and no
      // defaults are applied.
      return;
    }
    catch (IOException ioe) {
      Log.error("Could not read preferences file", ioe);
      return;
    }

    // Set data in the preferences GUI.  Properties missing from the file
    // get default values.

    m_PrefUI.setTokenLotSize(fileProps.getProperty(M_TokLotKey, "50"));
    // These defaults match the getters' fallbacks (lot size 50, currency GAU, timeout 60,
    // inactivity 20), so change both places together.
    m_PrefUI.setValueCurrency(fileProps.getProperty(M_ValCurrKey, "GAU"));
    m_PrefUI.setTimeout(fileProps.getProperty(M_TimeoutKey, "60"));
    m_PrefUI.setInactivity(fileProps.getProperty(M_InactivityKey, "20"));
    // Boolean settings are stored as the strings "true" and "false".
    m_PrefUI.setConnectAtStart(fileProps.getProperty(M_ConnectKey, "true"));
    m_PrefUI.setSafeKeysDisp(fileProps.getProperty(M_SafeKeys, "false"));
    m_PrefUI.setPrefPublisher(fileProps.getProperty(M_PrefPub, "@voucher-safe.org"));
    m_PrefUI.setLookAndFeel(fileProps.getProperty(M_LFKey, "Nimbus"));
    m_PrefUI.setAutoHousekeeping(fileProps.getProperty(M_AutoKey, "true"));
  }


  /********************************************************************
   * Save user settings.                                             */

  public void commit() {
    // A fresh Properties object is written over the whole file, so any key not set below is
    // dropped from it.
    Properties saveProps = new Properties();

    // Write back to the file whatever is in the GUI.

    Integer tokLot = new Integer(getTokenLotSize());
    // Numeric values go through the range-checking getters, so an invalid entry is saved as its
    // default, not as typed.
    saveProps.setProperty(M_TokLotKey, tokLot.toString());
    saveProps.setProperty(M_ValCurrKey, getValueCurrency());

    // Set timeout in seconds for replies.

    Long tmOut = new Long(getTimeout());
    saveProps.setProperty(M_TimeoutKey, tmOut.toString());

    // Set the inactivity timeout in minutes.

    Integer inact = new Integer(getInactivity());
    saveProps.setProperty(M_InactivityKey, inact.toString());

    // Whether to connect at startup.

    Boolean connect = new Boolean(getConnectAtStart());
    saveProps.setProperty(M_ConnectKey, connect.toString());

    // Display safe keys, or not.

    Boolean showKeys = new Boolean(getSafeKeysDisp());
    saveProps.setProperty(M_SafeKeys, showKeys.toString());

    // Set preferred voucher publisher.

    saveProps.setProperty(M_PrefPub, getPrefPublisher());

    // Set look and feel.
    saveProps.setProperty(M_LFKey, getLookAndFeel());

    // Set auto-housekeeping.
    Boolean autoH = new Boolean(getAutoHousekeeping());
    saveProps.setProperty(M_AutoKey, autoH.toString());

    // Save these values to the file.

    FileOutputStream fos = null;
    try {
      // Opening the stream truncates the existing file before the new values are stored.
      fos = new FileOutputStream(m_PrefFile);
      saveProps.store(fos, "Voucher-Safe preferences settings");
      fos.close();
    }
    catch (FileNotFoundException fnfe) {
      Log.error("Could not write to preferences file, " + m_PrefFile, fnfe);
    }
    catch (IOException ioe) {
      Log.error("Could not write preferences file", ioe);
    }
  }


  /********************************************************************
   * Get the token lot size.                                         */

  public int getTokenLotSize() {

    // Get the value, and convert to an integer.

    String tokLot = m_PrefUI.getTokenLotSize();
    // An empty field returns the default without rewriting the GUI field, unlike a bad format or
    // out-of-range value.
    if (tokLot.isEmpty())
    {
      return 50;
    }  

    Integer lotSz = null;
    try {
      lotSz = Integer.parseInt(tokLot);
    }
    catch (NumberFormatException nfe) {
      Log.error("Invalid format for token lot size, " + tokLot);
      lotSz = new Integer(50);
      // After a parse failure lotSz is 50, which then passes the range check below.
      m_PrefUI.setTokenLotSize(lotSz.toString());
    }

    // Is the value within range?

    int tokens = lotSz;
    // The range is inclusive: 10 and 200 are kept, while 5 or 201 become 50.
    if (tokens < 10 || tokens > 200) {
      Log.error("Invalid token lot size, " + tokens 
          + ", must be between 10 and 200");
      lotSz = new Integer(50);
      m_PrefUI.setTokenLotSize(lotSz.toString());
    }

    return lotSz;
  }


  /********************************************************************
   * Get the working currency code.                                  */

  public String getValueCurrency()
  {
    String codeVal; 

    codeVal = m_PrefUI.getValueCurrency();
    if (codeVal.isEmpty())
    {
      return "GAU";
    }  
      
    // Return the code, which precedes the " - " description.
    int descIdx = codeVal.indexOf(" - ");

    // The GUI value is the code followed by " - " and a description, e.g. "ABC - Some name"
    // returns "ABC".
    return (codeVal.substring(0, descIdx));
  }


  /********************************************************************
   * Get the working timeout value.                                  */

  public long getTimeout() {

    // Get the value, and convert to a long integer.

    String tOut = m_PrefUI.getTimeout();
    if (tOut.isEmpty())
    {
      return 60L;
    }  

    Long timeout = null;
    try {
      timeout = Long.parseLong(tOut);
    }
    catch (NumberFormatException nfe) {
      Log.error("Invalid format for timeout value, " + tOut);
      timeout = new Long(60L);
      m_PrefUI.setTimeout(timeout.toString());
    }

    // Is the value within range?

    long seconds = timeout;
    // The range is inclusive, in seconds: 10 and 120 are kept, while 9 becomes 60.
    if (seconds < 10 || seconds > 120) {
      Log.error("Invalid timeout value, " + seconds 
          + ", must be between 10 and 120 seconds");
      timeout = new Long(60);
      m_PrefUI.setTimeout(timeout.toString());
    }

    return timeout;
  }


  /********************************************************************
   * Get the working inactivity value.                               */

  public int getInactivity() {

    // Get the value, and convert to an integer.

    String inac = m_PrefUI.getInactivity();
    if (inac.isEmpty())
    {
      return 20;
    }  
    
    Integer inactivity = null;
    try {
      inactivity = Integer.parseInt(inac);
    }
    catch (NumberFormatException nfe) {
      Log.error("Invalid format for inactivity value, " + inac);
      inactivity = new Integer(20);
      m_PrefUI.setInactivity(inactivity.toString());
    }

    // Is the value within range?

    int minutes = inactivity;
    // The range is inclusive, in minutes: 5 and 60 are kept, while 61 becomes 20.
    if (minutes < 5 || minutes > 60) {
      Log.error("Invalid inactivity value, " + minutes 
          + ", must be between 5 and 60 minutes");
      inactivity = new Integer(20);
      m_PrefUI.setInactivity(inactivity.toString());
    }

    return inactivity;
  }


  /********************************************************************
   * Get the working connect-at-start value.                         */

  public boolean getConnectAtStart() {

    // Get the value and return it.

    return m_PrefUI.getConnectAtStart();
  }


  /********************************************************************
   * Get whether the keys should be displayed.                       */

  public boolean getSafeKeysDisp() {

    // Get the value and return it.

    return m_PrefUI.getSafeKeysDisp();
  }


  /********************************************************************
   * Get preferred voucher publisher.                                */

  public String getPrefPublisher() {

    return m_PrefUI.getPrefPublisher();
  }


  /********************************************************************
   * Get preferred look and feel.                                */

  public String getLookAndFeel() {

    return m_PrefUI.getLookAndFeel();
  }


  /********************************************************************
   * Get auto-housekeeping setting.                                */

  public boolean getAutoHousekeeping() {

    return m_PrefUI.getAutoHousekeeping();
  }
}
