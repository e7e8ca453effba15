package org.renritro.client.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.renritro.client.AssetPriceCache;
import org.renritro.client.Log;
import org.renritro.client.SafeClient;
import org.renritro.client.VPAssetConfig;
import org.renritro.client.XMLVoucher;

/*
 * This is the base class for the sub-panes in which work is done in the RenriTro
 * Spark plugin. When the user is logged in, the left-hand side of the main application
 * window is the menu screen and the right-hand side is the work screen. This parent
 * class provides a common look and feel for the various subclasses that display each
 * of the various functional panes (overview, send, receive, etc). The user changes
 * functional modes by clicking on one of the menu items on the left-hand side.
 * 
 * To support the work-mode changes invoked by the menu selection, this class provides
 * a containing JScrollPane in which a work layout can be displayed.
 */

public abstract class WorkPane extends JPanel implements ActionListener
  {
  /**
   * Shown on the parent HomePane while slow work runs; showError and the logout action reset it by
   * setting a null cursor.
   */
  protected final Cursor M_WaitCursor = Cursor
          .getPredefinedCursor(Cursor.WAIT_CURSOR);
  /**
   * Preferred width shared by the work pane, the scroll area and the button bar so the stacked
   * rows line up; the title and heading bars use it too.
   */
  private final int M_WpWidth = 450;

  protected SafeClient m_Plugin;
  protected HomePane m_ParentHome;
  protected JPanel m_WorkBar;

  private JPanel m_WorkPane;
  protected GridBagConstraints m_GBC;
  private GridBagLayout m_GBLayout;
  protected JPanel m_HeadingPane;
  protected JScrollPane m_WorkArea;
  private JLabel m_ScreenTitle;
  private JPanel m_ScreenLabel;
  /**
   * HTML fragment placed in the info icon's tool tip by buildScreenLabel, so a subclass must set
   * it before calling that method.
   */
  protected String m_UserInstructs;
  protected JLabel m_TokenCost;
  protected JLabel m_TokenCount;
  /*
   * Holds the action buttons shown below the work area. Their enabled state is
   * set together by setButtonState.
   */
  protected JPanel m_ButtonPane;
  protected JComboBox<String> m_IssuerSel;
  /**
   * Button used to jump back to the overview screen.
   */
  protected JButton m_MainButton;
  /**
   * Used to provide white space around the margin for field row.
   */
  protected EmptyBorder m_InsetBorder;
  /**
   * Work area size used while a pane shows a second panel (a table, a popup
   * result) below it: two thirds of the work pane's height.
   */
  protected final Dimension m_TwoThirdsHeight = new Dimension(M_WpWidth, 217);

  /**
   * Builds the fixed frame of title bar, heading bar, scrolling work area and button bar, which
   * subclasses then fill. It reads the token and voucher models from home, so those must exist
   * before any work pane is created.
   */
  public WorkPane(SafeClient plugin, HomePane home)
    {
    /*
     * The parent of this work pane is the HomePane top-level panel that handles both
     * login and operational screens.
     */
    m_Plugin = plugin;
    m_ParentHome = home;

    m_WorkBar = m_ParentHome.getMenuBar();
    /* Issuer selection combobox/menu. Hook done after element display (buildValueHeader) */
    m_IssuerSel = new JComboBox<String>();
    /* The main container and the alignment of work pane modes within it. */
    setLayout(new GridLayout());
    setOpaque(true);
    /* Setup the primary Action/Button. */
    AbstractAction goMain = new AbstractAction("Back to Overview")
      {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
        {
        TabManager tm = m_Plugin.getTabManager();
        // queueTransition only records the target screen and makeTransition performs it, so both
        // calls are needed, in this order.
        tm.queueTransition(new Integer(TabManager.M_GO_MAIN_MENU));
        tm.makeTransition();
        }
      };
    m_MainButton = new JButton(goMain);
    m_MainButton.setToolTipText("Return to the main menu");
    m_MainButton.setFont(m_Plugin.M_ButtonFont);
    /* The work pane container. */
    m_WorkPane = new JPanel();
    /*
     * Used to surround the rendered work panes within a white space margin.
     */
    m_InsetBorder = new EmptyBorder(4, 8, 4, 8);
    // The 325 height leaves room for the stacked rows: 23 + 3 + 20 + 5 + 240 + 5 + 25 = 321.
    m_WorkPane.setPreferredSize(new Dimension(M_WpWidth, 325));
    m_GBLayout = new GridBagLayout();
    m_WorkPane.setLayout(m_GBLayout);
    m_GBC = new GridBagConstraints();
    // With REMAINDER on every add, each component gets a row of its own, giving a single centred
    // column.
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    m_GBC.anchor = GridBagConstraints.CENTER;
    m_GBC.fill = GridBagConstraints.NONE;
    /*
     * Title and token bar labels are shown at the top of the screen to let the user
     * know where they are and what they can do (by clicking on the help icon).
     */
    m_ScreenTitle = new JLabel("Default WorkPane");
    m_ScreenTitle.setFont(m_ParentHome.M_HeaderFont);
    m_TokenCost = new JLabel("No tokens required");
    m_TokenCost.setHorizontalAlignment(SwingConstants.LEADING);
    m_TokenCost.setFont(m_ParentHome.M_HeaderFont);
    TokenTableModel ttm = m_ParentHome.getTokenModel();
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    // Count of available tokens for the selected issuer, shown as " (n)"; buildValueHeader and
    // buildScreenLabel refresh it in the same format.
    String tokCnt = " (" + ttm.getAvailableCount(vtm.getSelectedIssuer())
            + ")";
    m_TokenCount = new JLabel(tokCnt);
    m_TokenCount.setFont(m_ParentHome.M_HeaderFont);
    m_TokenCount.setHorizontalAlignment(SwingConstants.TRAILING);
    /*
     * Create the title screen label panel.
     */
    m_ScreenLabel = new JPanel();
    m_ScreenLabel.setLayout(new BoxLayout(m_ScreenLabel, BoxLayout.X_AXIS));
    m_ScreenLabel.setPreferredSize(new Dimension(M_WpWidth, 23));
    m_ScreenLabel.setBackground(m_ParentHome.M_TitleBackgroundColor);
    // One margin object is shared by the title bar and the heading bar.
    EmptyBorder margin = new EmptyBorder(0, 4, 0, 4);
    m_ScreenLabel.setBorder(margin);
    m_ScreenLabel.setVisible(true);
    /* Create a title pane to show the currency balances. */
    m_HeadingPane = new JPanel();
    m_HeadingPane.setPreferredSize(new Dimension(M_WpWidth, 20));
    m_HeadingPane.setBackground(m_ParentHome.M_TitleBackgroundColor);
    m_HeadingPane.setBorder(margin);
    m_WorkArea = new JScrollPane();
    m_WorkArea.setPreferredSize(new Dimension(M_WpWidth, 240));
    m_WorkArea.setOpaque(true);
    m_ButtonPane = new JPanel();
    m_ButtonPane.setLayout(new BoxLayout(m_ButtonPane, BoxLayout.X_AXIS));
    m_ButtonPane.setPreferredSize(new Dimension(M_WpWidth, 25));
    /*
     * Add the panels to the work pane now, stacked from top to bottom: the title
     * bar, the header, the work area and the button bar, separated by spacers.
     */
    m_GBC.gridheight = 7;
    // GridBagLayout keeps its own copy of the constraints on each add, so one object can be reused
    // here and later changes to m_GBC by subclasses don't move these rows.
    m_WorkPane.add(m_ScreenLabel, m_GBC);
    m_WorkPane.add(Box.createVerticalStrut(3), m_GBC);
    m_WorkPane.add(m_HeadingPane, m_GBC);
    m_WorkPane.add(Box.createVerticalStrut(5), m_GBC);
    m_WorkPane.add(m_WorkArea, m_GBC);
    m_WorkPane.add(Box.createVerticalStrut(5), m_GBC);
    m_WorkPane.add(m_ButtonPane, m_GBC);
    /* Finally, add the combination to variable layout level. */
    add(m_WorkPane);
    }

  /**
   * Creates the pane of currency equivalencies for displayed in the top of the
   * work pane. As the data used to build these labels may change (when the
   * issuer is changed by the user), this is abstracted out of the constructor.
   * Note that the VoucherTableModel is responsible for counting the current
   * totals, so those calls must be made prior to this method.
   */
  protected void buildValueHeader()
    {
    /*
     * Build a list of the Issuers present in the various vouchers. If the selected
     * issuer isn't in this list, the first one is shown.
     */
    TreeSet<String> issuers = new TreeSet<String>();
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    Hashtable<XMLVoucher, String> vouchList = vtm.getVoucherList();
    String currIssuer = vtm.getSelectedIssuer();
    // The TreeSet sorts issuers and drops duplicates, so the combo order stays the same between
    // rebuilds.
    for (XMLVoucher vouch : vouchList.keySet())
      issuers.add(vouch.getIssuer());
    // The "-none-" placeholder keeps the combo non-empty; it is never passed to selectIssuer.
    if (issuers.isEmpty())
      issuers.add("-none-");
    // A new combo box is built on each call; the old one leaves the display when the heading pane
    // is cleared below.
    m_IssuerSel = new JComboBox<String>(new Vector<String>(issuers));
    int idx = 0;
    int sel = 0;
    // Finds the index of the model's selected issuer; if it isn't in the list, index 0, the
    // alphabetically first issuer, is selected.
    for (String iss : issuers)
      {
      if (iss.equals(vtm.getSelectedIssuer()))
        {
        sel = idx;
        break;
        }
      idx += 1;
      }
    // The selection is set before addActionListener, so this programmatic change doesn't call
    // actionPerformed and start another rebuild.
    m_IssuerSel.setSelectedIndex(sel);
    String iss = (String) m_IssuerSel.getSelectedItem();
    if (!iss.equals("-none-"))
      {
      // The shown issuer is adopted when the model has none yet or one no voucher has any more.
      if (!iss.equals(currIssuer))
        vtm.selectIssuer(iss);
      /*
       * Set the voucher table equivalency "total" column header values
       * according to the selected value currency.
       */
      vtm.setEquivHeader(m_Plugin.getUserPreferences().getValueCurrency());
      /*
       * Sets the column widths again after the header has been changed.
       */
      JTable vouchTab = m_ParentHome.getVoucherTable();
      m_ParentHome.configTableColumns(vouchTab);
      }
    /*
     * Listen for changes of the selected issuer.
     */
    m_IssuerSel.addActionListener(this);
    m_IssuerSel.setToolTipText("Select voucher/token Issuer");
    m_IssuerSel.setFont(m_ParentHome.M_HeaderFont);
    /*
     * Build the heading pane. The first component is a combo-box used to select
     * the Issuer. Added later are the current balance and its value in the
     * preferred currency.
     */
    m_HeadingPane.removeAll();
    m_HeadingPane.setLayout(new BoxLayout(m_HeadingPane, BoxLayout.X_AXIS));
    m_HeadingPane.add(m_IssuerSel);

    double vTot = vtm.getVoucherSum();
    XMLVoucher vouch = vtm.getFirstVoucher();
    // With no vouchers, the header shows gold in GAU units.
    String dispUnits = "GAU";
    String asset = "GOLD";
    String lookUnits = dispUnits;
    if (vouch != null)
      {
      asset = vouch.getAsset();
      dispUnits = XMLVoucher.getDisplayUnits(asset);
      // The price lookup units may differ from the display units; VPAssetConfig picks them from
      // the voucher's own units.
      lookUnits = VPAssetConfig.getPriceLookupUnits(asset, vouch.getUnits());
      }
    // Four fixed decimals with grouping size 0, so no separators: a balance of 1234.5 shows as
    // 1234.5000, with the locale's decimal sign.
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
    df.setMaximumFractionDigits(4);
    df.setMinimumFractionDigits(4);
    df.setGroupingSize(0);
    String val = "Balance: " + df.format(vTot) + " " + dispUnits;
    JLabel valFld = new JLabel(val);
    valFld.setFont(m_ParentHome.M_HeaderFont);
    valFld.setBorder(m_InsetBorder);
    m_HeadingPane.add(valFld);
    /*
     * Without a price for the preferred currency, the balance is shown in its own
     * display units.
     */
    String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
    AssetPriceCache apc = m_Plugin.getPricingModule();
    Double assetPrice = apc.getRelativePrice(lookUnits, prefCurrency);
    // With no price, the rate is 1 and the units label replaces the currency, so the bracket
    // repeats the balance to two decimals, e.g. ( 1234.50 GAU ).
    if (assetPrice == null)
      {
      assetPrice = new Double(1.0);
      prefCurrency = dispUnits;
      }
    // The formatter is reused with two decimals: a balance of 2.5 at a price of 60.0 shows 150.00.
    df.setMaximumFractionDigits(2);
    df.setMinimumFractionDigits(2);
    val = "( " + df.format(vTot * assetPrice) + " " + prefCurrency + " )";
    JLabel equivFld = new JLabel(val);
    equivFld.setHorizontalAlignment(SwingConstants.TRAILING);
    equivFld.setFont(new Font("SansSerif", Font.ITALIC, 14));
    equivFld.setBorder(m_InsetBorder);
    m_HeadingPane.add(equivFld);
    m_HeadingPane.add(Box.createHorizontalStrut(150));
    TokenTableModel ttm = m_ParentHome.getTokenModel();
    // Refreshed because the selected issuer may have just been set above.
    m_TokenCount.setText(" (" + ttm.getAvailableCount(vtm.getSelectedIssuer())
            + ")");
    // The children were replaced after display, so the layout must be redone and the pane
    // repainted.
    m_HeadingPane.revalidate();
    m_HeadingPane.repaint();
    }

  /**
   * Updates the design or layout of the application window as necessary to
   * prepare for user input or operations for the selected work mode screen.
   */
  abstract void prepDisplay();

  /**
   * Provides standard formatting for screen titles.
   * 
   * @param screenLabel
   *          The label to display at the top of the work screen.
   */
  protected void buildScreenLabel(String screenLabel)
    {
    // On null, the error is logged and the title, token count and tool tip stay unchanged.
    if (screenLabel == null)
      {
      Log.error("Null screen label");
      return;
      }
    m_ScreenTitle.setText(screenLabel);
    /* Force the token count update when the label is changed. */
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    TokenTableModel ttm = m_ParentHome.getTokenModel();
    m_TokenCount.setText(" (" + ttm.getAvailableCount(vtm.getSelectedIssuer())
            + ")");
    /* Creates the tool tip using the instructions last set by the subclass. */
    StringBuilder instTip = new StringBuilder(512);
    instTip.append("<html><table border=\"0\" width=\"300\"><tr><td>");
    instTip.append(m_UserInstructs);
    instTip.append("</td></tr></table></html>");
    // The info icon belongs to the plugin and is shared, so each work pane overwrites its tool tip
    // when it builds its label.
    m_Plugin.M_InfoIcon.setToolTipText(instTip.toString());
    /* Set up two information fields above the working area. */
    JPanel part1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
    part1.setOpaque(false);
    EmptyBorder eb = new EmptyBorder(0, 0, 4, 0);
    part1.setBorder(eb);
    // Cleared first so repeated calls don't stack extra title rows; the title label and info icon
    // are added to the new panels each time.
    m_ScreenLabel.removeAll();
    part1.add(m_ScreenTitle);
    part1.add(Box.createHorizontalStrut(5));
    part1.add(m_Plugin.M_InfoIcon);
    m_ScreenLabel.add(part1);
    JPanel part2 = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    part2.setOpaque(false);
    part2.setBorder(eb);
    part2.add(m_TokenCost);
    part2.add(Box.createHorizontalStrut(5));
    part2.add(m_TokenCount);
    m_ScreenLabel.add(part2);
    }

  /**
   * Sets the button block either active (true) or inactive (false).
   * 
   * @param enabled
   *          A boolean indicating the state of the buttons.
   */
  protected void setButtonState(boolean enabled)
    {
    // Every component in the button pane is affected, including any spacers placed there.
    Component[] buttons = m_ButtonPane.getComponents();
    for (int iii = 0; iii < buttons.length; iii++)
      buttons[iii].setEnabled(enabled);
    }

  /**
   * Collapses (hides) or expands the heading bar above the work area, and lays
   * the pane out again for the work area's new size.
   */
  protected void setCollapsed(boolean collapsed)
    {
    m_HeadingPane.setVisible(!collapsed);
    m_WorkPane.revalidate();
    m_WorkPane.repaint();
    }

  /**
   * Starts a screen: the button bar with only the main menu button, the value
   * header and the screen's label.
   */
  protected void startScreen(String screenLabel)
    {
    m_WorkBar.removeAll();
    m_WorkBar.add(m_MainButton);
    m_WorkBar.setVisible(true);
    buildValueHeader();
    buildScreenLabel(screenLabel);
    }

  /* Reacts to the change in selected issuer. */
  @Override
  public void actionPerformed(ActionEvent ae)
    {
    /*
     * If the selected issuer is changed, a new voucher and selection totalling has
     * to be performed and the header pane rebuilt.
     */
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    String iss = (String) m_IssuerSel.getSelectedItem();
    // The placeholder is never selected in the model, but the header is rebuilt in every case.
    if (!iss.equals("-none-"))
      vtm.selectIssuer(iss);
    // This rebuild replaces m_IssuerSel with a new combo box.
    buildValueHeader();
    }

  /**
   * <p>
   * Puts the input error message to the user via display of an error screen.
   * </p>
   * 
   * @param errMsg
   *          The error message for it be displayed to the user
   */
  protected void showError(String errMsg)
    {
    /* Clear the wait cursor before showing the error. */
    m_ParentHome.setCursor(null);
    // The cursor is reset before handing off, so the error screen doesn't appear under a wait
    // cursor.
    TabManager tm = m_Plugin.getTabManager();
    tm.showError(errMsg);
    }

  /**
   * <p>
   * Puts the input error message and its cause to the user via display of an
   * error screen.
   * </p>
   * 
   * @param errMsg
   *          The first portion of the User instruction, saying what was
   *          attempted.
   * 
   * @param cause
   *          The latter portion of the User instruction, saying why an error
   *          occurred.
   */
  protected void showError(String errMsg, String cause)
    {
    m_ParentHome.setCursor(null);
    TabManager tm = m_Plugin.getTabManager();
    tm.showError(errMsg, cause);
    }

  /**
   * <p>
   * Puts the input error, the reason error occured, and how the user can
   * alleviate the problem.
   * </p>
   * 
   * @param msg
   *          The first portion of the User instruction, saying what was
   *          attempted.
   * 
   * @param reason
   *          The latter portion of the User instruction, saying why an error
   *          occurred.
   * 
   * @param solution
   *          The last portion of the User instruction, telling the user what to
   *          do about it.
   */
  protected void showError(String msg, String reason, String solution)
    {
    m_ParentHome.setCursor(null);
    TabManager tm = m_Plugin.getTabManager();
    tm.showError(msg, reason, solution);
    }
  }
