/*
 * Builds the voucher safe's preferences panel and passes values between it and the caller as
 * strings. Text fields hold the token lot size, the request timeout and the inactivity minutes.
 * One combo lists the pricing module's currencies plus a trailing gold-grams entry, and another
 * lists look-and-feels; radio buttons hold auto-connect and auto-housekeeping. Setters check
 * numbers against fixed ranges and log an error and fall back to a default when a value fails;
 * getters return the raw control contents. Accept commits the user preferences and switches tabs
 * by login and connection state. Each buildUI call recreates the radio buttons and the
 * look-and-feel combo, so their setters must run after it.
 */
package org.renritro.client.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;

import org.renritro.client.AssetPriceCache;
import org.renritro.client.Log;
import org.renritro.client.SafeClient;

public class PreferencesUI extends JPanel {

	/**
	 * Installed look-and-feels, captured once. The look-and-feel combo lists "System" and then
	 * these names in the same order, and setLookAndFeel maps a chosen name back to a class name
	 * through this array.
	 */
	private final UIManager.LookAndFeelInfo[] M_AllLF;

	private SafeClient m_Plugin;
	private JTextField m_TokenLotSize;
	private JComboBox<String> m_ValueCurrency;
	private JTextField m_Timeout;
	private JTextField m_Inactivity;
	private JRadioButton m_ConnectAtStart;
	private JRadioButton m_ShowKeysDisplay;
	private AbstractAction m_SubmitAction;
	private JTextField m_PrefPublisher;
	private JComboBox<String> m_LookAndFeel;
	private JRadioButton m_AutoHousekeeping;

	public PreferencesUI(SafeClient plugin) {

		super();
		m_Plugin = plugin;
		m_ShowKeysDisplay = new JRadioButton();
		m_PrefPublisher = new JTextField();
		// Removing the drop target stops dragged data from being dropped into the field; the other
		// text fields get the same treatment.
		m_PrefPublisher.setDropTarget(null);
		// Must be filled before buildUI, which reads it to fill the look-and-feel combo.
		M_AllLF = UIManager.getInstalledLookAndFeels();
		buildUI();
	}

	public void buildUI() {

		setLayout(new GridLayout());
		// Clears the previous build so that a repeated call does not add a second scroll pane.
		removeAll();

		// Text fields are created only once, so text already entered survives a rebuild.
		if (m_TokenLotSize == null) {
			m_TokenLotSize = new JTextField(5);
			m_TokenLotSize.setDropTarget(null);
			m_TokenLotSize.setMinimumSize(new Dimension(30, 20));
		}

		// market fiat literals we'll be pushing into the combobox
		AssetPriceCache priceCache = m_Plugin.getPricingModule();
		Set<String> fiatCurrCodes = priceCache.getSupportedCurrencies();

		// Capacity covers every market currency plus the gold entry appended below.
		Vector<String> fiats = new Vector<String>(fiatCurrCodes.size() + 1);

		for (String fCode : fiatCurrCodes) {
			String item = fCode + " - " + priceCache.getCurrencyName(fCode);
			fiats.add(item);
		}

		// Always last in the list, because it is both the default selection here and the fallback
		// in setValueCurrency.
		fiats.add("GAU - grams of gold");

		// The combo is rebuilt on the first build, or when the previous build held only the gold
		// entry because the pricing module listed no currencies. Otherwise the existing combo and
		// its selection are kept.
		if ((m_ValueCurrency == null) ||
				(m_ValueCurrency.getItemCount() == 1)) {
			m_ValueCurrency = new JComboBox<String> (fiats);
			m_ValueCurrency.setSelectedIndex(m_ValueCurrency.getItemCount()-1);
		}

		if (m_Timeout == null) {
			m_Timeout = new JTextField(5);
			m_Timeout.setDropTarget(null);
			m_Timeout.setMinimumSize(new Dimension(20, 20));
		}

		if (m_Inactivity == null) {
			m_Inactivity = new JTextField(5);
			m_Inactivity.setDropTarget(null);
			m_Inactivity.setMinimumSize(new Dimension(20, 20));
		}

		setBorder(BorderFactory.createTitledBorder("Preferences for Your Voucher Safe"));

		JPanel contents = new JPanel(new GridBagLayout());
		contents.setBorder(null);

		EmptyBorder eb = new EmptyBorder(4, 8, 4, 8);		// top, left, etc.

		GridBagConstraints gbc = new GridBagConstraints();
		// REMAINDER ends the row after each component, so everything stacks in one centered column
		// in the order it is added.
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		contents.add(Box.createVerticalStrut(15), gbc);

		String tokTxt = "Enter the lot size in which you wish to purchase tokens.  (10-200)";
		// Read-only, unfocusable text areas serve as labels, so keyboard focus moves only among
		// the input controls.
		JTextArea tokLab = new JTextArea(tokTxt, 1, 35);
		tokLab.setLineWrap(false);
		tokLab.setEditable(false);
		tokLab.setBorder(eb);
		tokLab.setBackground(m_Plugin.m_LabelBackColor);
		tokLab.setFocusable(false);
		m_TokenLotSize.setToolTipText("the number of tokens you want to buy at one time");

		contents.add(tokLab, gbc);
		contents.add(Box.createVerticalStrut(5), gbc);
		contents.add(m_TokenLotSize, gbc);
		contents.add(Box.createVerticalStrut(10), gbc);

		String currTxt = "Select the currency in which you prefer to see " +
				"voucher values represented.  All vouchers are actually " +
				"denominated in metal weight, so this setting is merely " +
				"for display purposes.";
		JTextArea currLab = new JTextArea(currTxt, 4, 35);
		currLab.setLineWrap(true);
		currLab.setWrapStyleWord(true);
		currLab.setEditable(false);
		currLab.setBorder(eb);
		currLab.setBackground(m_Plugin.m_LabelBackColor);
		currLab.setFocusable(false);

		contents.add(currLab, gbc);
		m_ValueCurrency.setToolTipText("pick a currency from the drop-down list");
		contents.add(Box.createVerticalStrut(5), gbc);
		contents.add(m_ValueCurrency, gbc);
		contents.add(Box.createVerticalStrut(10), gbc);

		String timeTxt = "Enter the number of seconds which your client " +
				"will wait for a response before timing out.  Your " +
				"location and the quality of your internet connection " +
				"may affect this.  For most users, the one minute " +
				"default should be acceptable.  (10-120)";
		JTextArea timeLab = new JTextArea(timeTxt, 4, 35);
		timeLab.setLineWrap(true);
		timeLab.setWrapStyleWord(true);
		timeLab.setEditable(false);
		timeLab.setBorder(eb);
		timeLab.setBackground(m_Plugin.m_LabelBackColor);
		timeLab.setFocusable(false);

		contents.add(timeLab, gbc);
		m_Timeout.setToolTipText("seconds before a OFS/SDS/DHT request times out");
		contents.add(Box.createVerticalStrut(5), gbc);
		contents.add(m_Timeout, gbc);
		contents.add(Box.createVerticalStrut(10), gbc);

		String inacTxt = "Enter the number of minutes which your client " +
				"will wait without message activity before " +
				"automatically logging out of your voucher safe. " +
				"(5-60)";
		JTextArea inactLab = new JTextArea(inacTxt, 3, 35);
		inactLab.setLineWrap(true);
		inactLab.setWrapStyleWord(true);
		inactLab.setEditable(false);
		inactLab.setBorder(eb);
		inactLab.setBackground(m_Plugin.m_LabelBackColor);
		inactLab.setFocusable(false);

		contents.add(inactLab, gbc);
		m_Inactivity.setToolTipText("<html>minutes before your voucher safe<br/>times out without user input</html>");
		contents.add(Box.createVerticalStrut(5), gbc);
		contents.add(m_Inactivity, gbc);
		contents.add(Box.createVerticalStrut(10), gbc);

		String connTxt = "Check the button to connect to the network " +
				"automatically, or uncheck to connect manually";
		JTextArea connLab = new JTextArea(connTxt, 2, 35);
		connLab.setLineWrap(true);
		connLab.setWrapStyleWord(true);
		connLab.setEditable(false);
		connLab.setBorder(eb);
		connLab.setBackground(m_Plugin.m_LabelBackColor);
		connLab.setFocusable(false);

		// Recreated on every build, which drops any earlier selection; setConnectAtStart affects
		// only the button made by the latest build.
		m_ConnectAtStart = new JRadioButton("Auto-connect to selected network gateway");
		m_ConnectAtStart.setToolTipText("<html>select to connect to the network <br/>gateway automatically</html>");

		contents.add(connLab, gbc);
		contents.add(Box.createVerticalStrut(5), gbc);
		contents.add(m_ConnectAtStart, gbc);
		contents.add(Box.createVerticalStrut(10), gbc);

		String autoTxt = "Check the button to auto-process incoming items " +
				"found on the DHT at login or when Refresh is clicked.  " +
				"Uncheck to process Refresh items manually.";
		JTextArea autoLab = new JTextArea(autoTxt, 3, 35);
		autoLab.setLineWrap(true);
		autoLab.setWrapStyleWord(true);
		autoLab.setEditable(false);
		autoLab.setBorder(eb);
		autoLab.setBackground(m_Plugin.m_LabelBackColor);
		autoLab.setFocusable(false);

		// Also recreated on each build, like the auto-connect button.
		m_AutoHousekeeping = new JRadioButton("Automatic processing of Refresh items");
		m_AutoHousekeeping.setToolTipText("disable to process incoming items manually");

		contents.add(autoLab, gbc);
		contents.add(Box.createVerticalStrut(5), gbc);
		contents.add(m_AutoHousekeeping, gbc);
		contents.add(Box.createVerticalStrut(10), gbc);

		Vector<String> lfNames = new Vector<String>();
		lfNames.add("System");

		for (int iii = 0; iii < M_AllLF.length; iii++)
			lfNames.add(M_AllLF[iii].getName());

		// Index 0 is "System" and index i+1 is M_AllLF[i]. A new combo starts at "System" until
		// setLookAndFeel selects another entry.
		m_LookAndFeel = new JComboBox<String>(lfNames);

		// the button to accept the preferences
		m_SubmitAction = new AbstractAction("Accept") {
			// Commits the preferences, then picks the next tab. It goes to home return when logged
			// in, to the first login step when an OFS connection exists, and to the disconnected
			// screen otherwise; each path queues one transition and then runs it.
			public void actionPerformed(ActionEvent actionEvent) {

				// commit the new values
				m_Plugin.getUserPreferences().commit();

				TabManager tm = m_Plugin.getTabManager();

				if (m_Plugin.getVsState().isLoggedIn()) {
					tm.queueTransition(new Integer(TabManager.M_HOME_RETURN));
					tm.makeTransition();
				}
				else {
					if (m_Plugin.getOFSConnection() != null) {
						tm.queueTransition(new Integer(TabManager.M_LOGIN1));
						tm.makeTransition();
					}
					else {
						tm.queueTransition(new Integer(TabManager.M_DISCONNECTED));
						tm.makeTransition();
					}
				}
			}
		};

		JButton submitButton = new JButton(m_SubmitAction);
		submitButton.setMnemonic(KeyEvent.VK_S);
		submitButton.setFont(m_Plugin.M_ButtonFont);

		contents.add(Box.createVerticalStrut(5), gbc);
		contents.add(submitButton, gbc);
		contents.add(Box.createVerticalStrut(15), gbc);

		// The scroll pane keeps the tall form reachable when the window is shorter than the
		// content.
		JScrollPane conScroll = new JScrollPane(contents);
		conScroll.setBorder(null);

		add(conScroll);

		// layout the content
		revalidate();
	}

	/**
	 * @return the tokenLotSize
	 */
	public String getTokenLotSize() {
		return m_TokenLotSize.getText();
	}

	/**
	 * @return the valueCurrency
	 */
	public String getValueCurrency() {
		// Returns the full display label, a code followed by " - " and its name (or the gold
		// entry), not just the code.
		return (String)m_ValueCurrency.getSelectedItem();
	}

	/**
	 * @return the timeout
	 */
	public String getTimeout() {
		return m_Timeout.getText();
	}

	/**
	 * @return the inactivity
	 */
	public String getInactivity() {
		return m_Inactivity.getText();
	}

	/**
	 * @return the connectAtStart
	 */
	public boolean getConnectAtStart() {
		return m_ConnectAtStart.isSelected();
	}

	/**
	 * @return the showKeysDisplay
	 */
	public boolean getSafeKeysDisp() {
		return m_ShowKeysDisplay.isSelected();
	}

	/**
	 * @return the PrefPublisher
	 */
	public String getPrefPublisher() {
		return m_PrefPublisher.getText();
	}


	/**
	 * @return the selected look and feel name
	 */
	public String getLookAndFeel() {
		// Can return "System" rather than an installed look-and-feel name.
		return (String)m_LookAndFeel.getSelectedItem();
	}

	/**
	 * @return the autoHousekeeping
	 */
	public boolean getAutoHousekeeping() {
		return m_AutoHousekeeping.isSelected();
	}

	/**
	 * @param lotSize the tokenLotSize to set
	 * Pre-condition:  (lotSize >= 10) && (lotSize <= 200)
	 */
	public void setTokenLotSize(String lotSize) {

		// Stays null when parsing fails. Integer.parseInt accepts an optional sign but no
		// surrounding spaces, so " 20" is rejected.
		Integer lot = null;

		try {
			lot = Integer.parseInt(lotSize);
		}
		catch (NumberFormatException nfe) {
			Log.error("Invalid token lot size, " + lotSize);
			lotSize = "50";
		}

		// After a parse failure, the fallback 50 passes the range check, so the "50" set above
		// stands. For example, "300" parses, fails the 10..200 range and becomes "50", while "120"
		// is kept as typed.
		int tokens = (lot != null) ? lot.intValue() : 50;

		if ((tokens < 10) || (tokens > 200)) {
			Log.error("Invalid token lot size, " + tokens + ", must be between 10 and 200");
			lotSize = "50";
		}

		m_TokenLotSize.setText(lotSize);
	}

	/**
	 * @param cCode the valueCurrency to set
	 * Pre-condition:  cCode is one of the currency string values
	 * 	available in the valueCurrency pop-up box
	 */
	public void setValueCurrency(String cCode) {

		// Selects the first item whose label starts with cCode, so both a bare code and a full
		// label from getValueCurrency match; cCode must not be null. With no match, the last item
		// (the gold entry) is selected.
		int cnt = m_ValueCurrency.getItemCount();

		boolean set = false;

		for (int iii = 0; iii < cnt; iii++) {

			String item = m_ValueCurrency.getItemAt(iii);

			if (item.startsWith(cCode)) {

				m_ValueCurrency.setSelectedIndex(iii);
				set = true;

				break;
			}
		}

		if (!set)
			m_ValueCurrency.setSelectedIndex(cnt-1);
	}

	/**
	 * @param timeout the timeout to set
	 * Pre-condition:  (timeout >= 10) && (timeout <= 120)
	 */
	public void setTimeout(String timeout) {

		// Follows the same pattern as setTokenLotSize, with range 10..120 and default "60". For
		// example, "abc" is logged and becomes "60", and "5" parses but fails the range and also
		// becomes "60".
		Integer tout = null;

		try {
			tout = Integer.parseInt(timeout);
		}
		catch (NumberFormatException nfe) {
			Log.error("Invalid timeout value, " + timeout);
			timeout = "60";
		}

		int seconds = (tout != null) ? tout.intValue() : 60;

		if ((seconds < 10) || (seconds > 120)) {
			Log.error("Invalid timeout value, " + seconds + ", must be between 10 and 120 seconds");
			timeout = "60";
		}

		m_Timeout.setText(timeout);
	}
	/**
	 * @param inactive the inactivity to set
	 * Pre-condition:  (inactive >= 5) && (inactive <= 60)
	 */
	public void setInactivity(String inactive) {

		// Follows the same pattern, with range 5..60 and default "20"; for example, "90" becomes
		// "20" and "30" is kept.
		Integer inact = null;

		try {
			inact = Integer.parseInt(inactive);
		}
		catch (NumberFormatException nfe) {
			Log.error("Invalid inactivity value, " + inactive);
			inactive = "20";
		}

		int minutes = (inact != null) ? inact.intValue() : 20;

		if ((minutes < 5) || (minutes > 60)) {
			Log.error("Invalid inactivity value, " + minutes + ", must be between 5 and 60 minutes");
			inactive = "20";
		}

		m_Inactivity.setText(inactive);
	}

	/**
	 * @param connect the connectAtStart to set
	 */
	public void setConnectAtStart(String connect) {
		// Boolean.parseBoolean yields true only for "true" in any letter case, so null or any
		// other text clears the button.
		m_ConnectAtStart.setSelected(Boolean.parseBoolean(connect));
	}

	/**
	 * @param display the showKeysDisplay to set
	 */
	public void setSafeKeysDisp(String display) {
		m_ShowKeysDisplay.setSelected(Boolean.parseBoolean(display));
	}

	/**
	 * @param pub the PrefPublisher to set
	 */
	public void setPrefPublisher(String pub) {
		m_PrefPublisher.setText(pub);
	}

	/**
	 * @param landf the preferred look and feel to set
	 */
	public void setLookAndFeel(String landf) {

		// get current LookAndFeel name
		String curLF = UIManager.getLookAndFeel().getName();

		// Because this combo is not editable, a name missing from its list leaves the current
		// selection unchanged.
		m_LookAndFeel.setSelectedItem(landf);

		// no need to reset the LAF if it didn't change
		if (curLF.equals(landf))
			return;

		// the name is not actually the fully qualified class name by
		// which we can set the new LAF; get it from the
		// UIManager.getInstalledLookAndFeels array
		String className = "";

		// Installed names are matched exactly and the first match supplies the class name;
		// "System" resolves to the platform's own look and feel.
		if (!landf.equals("System")) {
			for (int jjj = 0; jjj < M_AllLF.length; jjj++) {

				if (landf.equals(M_AllLF[jjj].getName())) {
					className = M_AllLF[jjj].getClassName();
					break;
				}
			}
		}
		else
			className = UIManager.getSystemLookAndFeelClassName();

		// updateComponentTreeUI makes components already on screen adopt the new look and feel,
		// and pack resizes the window to their new preferred sizes.
		try {
			UIManager.setLookAndFeel(className);
			SwingUtilities.updateComponentTreeUI(m_Plugin);
			m_Plugin.pack();
		}
		catch (ClassNotFoundException cnfe) {
			Log.error("Cannot set look and feel", cnfe);
			return;
		}
		catch (InstantiationException ie) {
			Log.error("Cannot set look and feel", ie);
			return;
		}
		catch (IllegalAccessException iae) {
			Log.error("Cannot set look and feel", iae);
			return;
		}
		catch (UnsupportedLookAndFeelException ulafe) {
			Log.error("Cannot set look and feel", ulafe);
			return;
		}
		finally {
			// Runs after success and after every failure, but not when the unchanged-name check
			// returned early, because that check sits outside the try.
			m_Plugin.getTabManager().resetFirstLogin();
		}
	}

	/**
	 * @param automate the autoHousekeeping to set
	 */
	public void setAutoHousekeeping(String automate) {
		m_AutoHousekeeping.setSelected(Boolean.parseBoolean(automate));
	}
}
