package org.renritro.client.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.client.AssetPriceCache;
import org.renritro.client.DHTListener;
import org.renritro.client.DHTMessage;
import org.renritro.client.Log;
import org.renritro.client.OFSMessage;
import org.renritro.client.SDSMessage;
import org.renritro.client.SafeClient;
import org.renritro.client.VsSecrets;
import org.renritro.client.VsState;
import org.renritro.client.XMLPayment;

/**
 * The tab manager performs transitions among the UI states of the voucher safe client.
 */

public class TabManager extends JPanel {

  /**
   * State codes passed to queueTransition and doState run from 1 to 37 with no gaps; 0 is not a
   * state, and queueTransition rejects it along with null.
   */
  public static final int M_LOGIN1 = 1;
  public static final int M_LOGIN2 = 2;
  public static final int M_NEW_SAFE1 = 3;
  public static final int M_NEW_SAFE2 = 4;
  public static final int M_NEW_SAFE3 = 5;
  public static final int M_NEW_SAFE4 = 6;
  public static final int M_HOME_INIT = 7;
  public static final int M_HOME_VOUCH_REGEN = 8;
  public static final int M_HOME_TOKEN_REGEN = 9;
  public static final int M_WORK_DHT_REGEN = 10;
  public static final int M_WORK_RECEIPT_REGEN = 11;
  public static final int M_WORK_PAYMENT_REGEN = 12;
  public static final int M_RECOV1 = 13;
  public static final int M_RECOV2 = 14;
  public static final int M_RECOV3 = 15;
  public static final int M_CLOSE_SAFE1 = 16;
  public static final int M_CLOSE_SAFE2 = 17;
  public static final int M_LOGOUT_SAFE = 18;
  public static final int M_PREFERENCES = 19;
  public static final int M_HOME_RETURN = 20;
  public static final int M_DISCONNECTED = 21;
  public static final int M_PAYMENTS1 = 22;
  public static final int M_RECEIPT_LIST = 23;
  public static final int M_VALIDATE = 24;
  public static final int M_SPLIT = 25;
  public static final int M_MERGE = 26;
  public static final int M_PRICES = 27;
  public static final int M_GO_MAIN_MENU = 28;
  public static final int M_INCOMING_PAYMENT = 29;
  public static final int M_INCOMING_RECEIPT = 30;
  public static final int M_UNCLAIMED = 31;
  public static final int M_EXPIRED = 32;
  public static final int M_HOUSEKEEPING_RETURN = 33;
  public static final int M_CONFIRMATION = 34;
  public static final int M_PURCHASE_TOKENS = 35;
  public static final int M_PENDING_TOKENS = 36;
  public static final int M_TUTORIALS = 37;

  private SafeClient m_Plugin;
  /**
   * Last state applied by doState; a refused M_PREFERENCES, the early returns of M_CLOSE_SAFE1 and
   * M_TUTORIALS all leave it unchanged, and the M_PREFERENCES guard reads it.
   */
  private int m_State;

  private LoginPane m_LoginPane;
  private HomePane m_HomePane;
  private NewSafePane m_NewSafePane;
  private RecoveryPane m_RecoveryPane;
  private CloseSafePane m_CloseSafePane;
  private HousekeepingPane m_HousekeepingPane;
  private MenuPane m_MenuPane;
  private ReceiptsPane m_ReceiptsPane;
  private ConfirmPane m_ConfirmPane;
  private ValidatePane m_ValidatePane;
  private SplitPane m_SplitPane;
  private MergePane m_MergePane;
  private PaymentPane m_PaymentPane;
  private TokensPane m_TokensPane;
  private PricesPane m_PricesPane;
  private IncomingPane m_IncomingPane;
  private NewReceiptPane m_NewReceiptPane;
  private UnclaimedPane m_UnclaimedPane;
  private ExpiredPane m_ExpiredPane;
  /**
   * Bounded to 5 pending transitions; queueTransition blocks its caller while the queue is full,
   * until makeTransition takes one.
   */
  private LinkedBlockingQueue<Integer> m_StateQueue;
  /**
   * True from M_HOME_INIT until M_WORK_DHT_REGEN finishes the first pass after login;
   * M_WORK_PAYMENT_REGEN uses it to chain into the DHT query.
   */
  private boolean m_LoginInit;
  /**
   * Set by queryDHTrecords from its noHKP argument and consumed by the next non-login
   * M_WORK_DHT_REGEN.
   */
  private boolean m_PostponeHKP;
  private boolean m_FirstLogin;
  /**
   * Set by markReadOnDHT; the next non-login M_WORK_DHT_REGEN returns to the menu and clears it.
   */
  private boolean m_GoMainOnMark;
  /**
   * Pane to open once tokens are bought; a CloseSafePane here restarts the close sequence instead
   * of being shown.
   */
  private JPanel m_PendingTokensPane;

  /**
   * Construct a tab manager for the given client.
   */

  public TabManager(SafeClient plugin) {
    m_Plugin = plugin;
    m_StateQueue = new LinkedBlockingQueue<Integer>(5);
    m_FirstLogin = true;

    // A no-argument GridLayout puts children in one row, and since doState keeps one child at a
    // time, that child fills the panel.
    this.setLayout(new GridLayout());
    this.setBorder(null);
    this.setPreferredSize(new Dimension(500, 420));

    // Created eagerly so the first M_LOGIN1 reuses this pane instead of clearing the safe-specific
    // panes.
    m_LoginPane = new LoginPane(m_Plugin);
  }

  /**
   * Execute the state transition identified by {@code state}.
   */

  private void doState(int state) {
    // Read before any pane is replaced, so every case sees the work pane shown when the transition
    // began; null whenever there is no home pane.
    WorkPane wp = getWorkPane();

    switch (state) {
      case M_LOGIN1:

        removeAll();

        // A missing login pane means another screen replaced it, so the safe-specific panes are
        // dropped and built again when next needed.
        if (m_LoginPane == null) {
          m_HomePane = null;
          m_NewSafePane = null;
          m_CloseSafePane = null;
          m_RecoveryPane = null;
          m_LoginPane = new LoginPane(m_Plugin);
        }//if

        // On the first login the publisher list is loaded only into the replacement pane built
        // below.
        if (!m_FirstLogin) m_LoginPane.getPublisherList();  // KLUDGE!
        
        add(m_LoginPane);
        m_LoginPane.initPhase1();

        if (m_FirstLogin) {   // KLUDGE to force screen re-size!

          // The first pane is laid out once, then discarded and replaced by a fresh one that loads
          // the publisher list; m_FirstLogin limits this to once per resetFirstLogin.
          this.revalidate();
          m_LoginPane.removeAll();
          this.remove(m_LoginPane);
          m_LoginPane = null;
          m_LoginPane = new LoginPane(m_Plugin);
          add(m_LoginPane);
          m_LoginPane.getPublisherList();
          m_LoginPane.initPhase1();
          m_FirstLogin = false;
        }//if first login
        break;

      case M_LOGIN2:

        if (m_LoginPane == null) {
          Log.error("Should already have LoginPane at phase 2");
        } else m_LoginPane.initPhase2();
        break;

      case M_NEW_SAFE1:

        // An existing new-safe pane is only re-initialized to phase 1, keeping its place in the
        // panel.
        if (m_NewSafePane != null) m_NewSafePane.initPhase1();
        else {

          if (m_LoginPane != null) { // check normal login screen

            m_LoginPane.removeAll();
            this.remove(m_LoginPane);
            m_LoginPane = null;
          } else if (m_HomePane != null) this.remove(m_HomePane);

          removeAll();
          m_NewSafePane = new NewSafePane(m_Plugin, false);
          add(m_NewSafePane);
          m_NewSafePane.initPhase1();
        }//else new pane
        break;

      case M_NEW_SAFE2:

        // Later phases never create the pane; reaching one without M_NEW_SAFE1 only logs.
        if (m_NewSafePane == null) {
          Log.error("Should already have NewSafePane at phase 2");
        } else m_NewSafePane.initPhase2();
        break;

      case M_NEW_SAFE3:

        if (m_NewSafePane == null) {
          Log.error("Should already have NewSafePane at phase 3");
        } else m_NewSafePane.initPhase3();
        break;

      case M_NEW_SAFE4:

        if (m_NewSafePane == null) {
          Log.error("Should already have NewSafePane at phase 4");
        } else m_NewSafePane.initPhase4();
        break;

      case M_HOME_INIT:

        // The login pane is emptied and dropped here; the removeAll below detaches it from this
        // panel.
        if (m_LoginPane != null) {
          m_LoginPane.removeAll();
          m_LoginPane = null;
        }//if remove old pane
        // A fresh login starts with no postponed housekeeping.
        m_PostponeHKP = false;
        // The home pane must exist before the work panes, since each of them is constructed
        // against it.
        m_HomePane = new HomePane(m_Plugin);
        removeAll();
        add(m_HomePane);

        m_HousekeepingPane = new HousekeepingPane(m_Plugin, m_HomePane);
        m_UnclaimedPane = new UnclaimedPane(m_Plugin, m_HomePane);
        m_NewReceiptPane = new NewReceiptPane(m_Plugin, m_HomePane);
        m_MenuPane = new MenuPane(m_Plugin, m_HomePane);
        m_ReceiptsPane = new ReceiptsPane(m_Plugin, m_HomePane);
        m_ConfirmPane = new ConfirmPane(m_Plugin, m_HomePane);
        m_ValidatePane = new ValidatePane(m_Plugin, m_HomePane);
        m_SplitPane = new SplitPane(m_Plugin, m_HomePane);
        m_MergePane = new MergePane(m_Plugin, m_HomePane);
        m_PaymentPane = new PaymentPane(m_Plugin, m_HomePane);
        m_TokensPane = new TokensPane(m_Plugin, m_HomePane);
        m_PricesPane = new PricesPane(m_Plugin, m_HomePane);
        m_ExpiredPane = new ExpiredPane(m_Plugin, m_HomePane);
        m_IncomingPane = new IncomingPane(m_Plugin, m_HomePane);

        // post a status bar display while we run housekeeping, etc.

        m_HomePane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Starts the post-login chain: M_WORK_PAYMENT_REGEN then queries DHT records, and
        // M_WORK_DHT_REGEN ends the chain, either restoring the status bar or starting
        // housekeeping.
        m_LoginInit = true;
        JProgressBar pb = new JProgressBar();
        pb.setIndeterminate(true);
        pb.setString("Querying network config, voucher safe contents, " +
          "and housekeeping items");
        pb.setStringPainted(true);
        pb.setFont(m_HomePane.M_DataFont);
        pb.setOpaque(true);
        pb.setBackground(Color.LIGHT_GRAY);
        m_HomePane.setWorkPane(m_MenuPane);
        m_MenuPane.disableMenu();  // disable various buttons until network config known

        // The login branch of M_WORK_DHT_REGEN calls setDefaultStatusBar only when no DHT records
        // or expired payments remain.
        JPanel statBar = m_Plugin.getStatusBar();
        statBar.removeAll();
        statBar.add(pb);
        statBar.revalidate();
        statBar.repaint();

        // Blocks here for up to the client timeout while the network configuration reply is
        // awaited.
        retrieveNetworkConfig();
        break;

      case M_HOME_VOUCH_REGEN:

        // rebuild HomePane voucher table after some change

        m_HomePane.rebuildVoucherList();
        // Without a work pane only the voucher list is rebuilt.
        if (wp != null) {

          // also recalculate total in currently-selected workspace pane

          wp.buildValueHeader();
          m_HomePane.revalidate();
          m_HomePane.repaint();
        }//if
        break;

      case M_HOME_TOKEN_REGEN:

        // recalculate total in currently-selected workspace pane

        if (wp != null) {
          wp.buildValueHeader();
          m_HomePane.revalidate();
          m_HomePane.repaint();
        }//if
        break;

      case M_WORK_DHT_REGEN:

        // rebuild HousekeepingPane incoming tables
        // after DHT mark completes normally or rebuild
        // other items after successful housekeeping

        if (m_LoginInit) {

          // determine whether we have pending DHT records or expired payments

          PaymentTableModel ptm = m_HousekeepingPane.getPaymentModel();
          // Any expired payment forces housekeeping even when the DHT returned no records.
          Hashtable<XMLPayment, String> pmts = ptm.getPaymentList();
          boolean expPay = false;
          for (XMLPayment pmt : pmts.keySet()) {
            if (pmt.isExpired()) {
              expPay = true;
              break;
            }//if expired
          }//for

          ConcurrentHashMap<Integer, String> dhtRawRecs =
            m_Plugin.getDHTListener().getDHTrecs();
          // The menu is shown directly only when the DHT record map is empty and no payment has
          // expired.
          if (dhtRawRecs.isEmpty() && !expPay) {

            // return status bar to normal and show the menu

            m_Plugin.setDefaultStatusBar();
            m_LoginInit = false;
            m_HomePane.setWorkPane(m_MenuPane);
          } else {

            // rebuild receipt and payment tables in housekeeping pane

            m_HousekeepingPane.updateDHTrecords();
            m_HousekeepingPane.initProcessing();
            m_HousekeepingPane.doHousekeeping();
            m_LoginInit = false;
          }//else dht receipts to process
          
          // Runs on both branches, so the menu disabled in M_HOME_INIT comes back however the
          // login pass ends.
          m_MenuPane.enableMenu();  // (re)enable buttons otherwise disabled
        } else {

          // housekeeping runs now unless postponed or returning to the menu
          // after a mark

          if (!m_PostponeHKP && !m_GoMainOnMark) {
            m_HousekeepingPane.updateDHTrecords();
            m_HousekeepingPane.doHousekeeping();
          }
          else { // merely update records
            m_HousekeepingPane.updateDHTrecords();
          }
          if (m_PostponeHKP) {
            m_PostponeHKP = false;
            m_HousekeepingPane.doHousekeeping();
          }
          if (m_GoMainOnMark) {
            m_GoMainOnMark = false;
            m_HomePane.setWorkPane(m_MenuPane);
          }
        }//else not initial login
        break;

      case M_WORK_RECEIPT_REGEN:

        // Clears any wait cursor left on the home pane.
        m_HomePane.setCursor(null);
        
        // rebuild table in ReceiptsPane after new one created

        m_ReceiptsPane.rebuildReceiptList();
        m_HomePane.setWorkPane(m_ReceiptsPane);
        break;

      case M_WORK_PAYMENT_REGEN:

        m_HomePane.setCursor(null);
        
        // rebuild HousekeepingPane payment table

        if (wp != null) {
          m_HousekeepingPane.updatePaymentRecords();
          if (m_LoginInit) {

            // during initial login, query DHT records next

            m_HomePane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // queryDHTrecords resets this cursor itself on its error paths.
            queryDHTrecords(false);
          } else {
            m_HousekeepingPane.doHousekeeping();
          }//else not initial login
          m_HomePane.revalidate();
          m_HomePane.repaint();
        }//if
        break;

      case M_RECOV1:

        // An existing recovery pane is re-initialized; otherwise this path expects to be entered
        // from the login screen, with m_LoginPane set.
        if (m_RecoveryPane != null) m_RecoveryPane.initPhase1();
        else {
          m_LoginPane.removeAll();
          m_LoginPane = null;
          m_RecoveryPane = new RecoveryPane(m_Plugin);
          removeAll();
          add(m_RecoveryPane);
          m_RecoveryPane.initPhase1();
        }//else no pane exists
        break;

      case M_RECOV2:

        if (m_RecoveryPane == null) {
          Log.error("Should already have RecoveryPane at phase 2");
        } else m_RecoveryPane.initPhase2();
        break;

      case M_RECOV3:

        if (m_RecoveryPane == null) {
          Log.error("Should already have RecoveryPane at phase 3");
        } else m_RecoveryPane.initPhase3();
        break;

      case M_CLOSE_SAFE1:

        // create and start close safe operation managing successor if needed

        m_CloseSafePane = new CloseSafePane(m_Plugin);
        // On failure nothing is shown and m_State keeps its prior value.
        if (!m_CloseSafePane.initPhase1(m_Plugin.getLoginSecrets()))
          return; // close safe could not be started
        if (m_CloseSafePane.needSuccessor()) {

          // force the current publisher onto new safe pane

          m_NewSafePane = new NewSafePane(m_Plugin, true);
          this.removeAll();
          this.add(m_NewSafePane);
          ArrayList<String> pubList = new ArrayList<String>(1);
          pubList.add(m_Plugin.getLoginSecrets().getPublisher());
          m_NewSafePane.setPubList(pubList); // sets single publisher
          m_NewSafePane.initPhase1();
        } else {
          // Returning after the nested call keeps its m_State of M_CLOSE_SAFE2 instead of
          // overwriting it with M_CLOSE_SAFE1.
          doState(M_CLOSE_SAFE2); // go directly to phase 2
          return;
        }

        break;

      case M_CLOSE_SAFE2:

        if (m_CloseSafePane != null) {
          this.removeAll();
          this.add(m_CloseSafePane);
          m_CloseSafePane.initPhase2();
        } else Log.error("Impossible state " + state +
          " without CloseSafePane object");
        break;

      case M_LOGOUT_SAFE:

        // Logout clears only the safe-entry panes; work panes and the recovery pane keep their
        // references until deallocatePanes. The new login pane starts at phase 0, not phase 1.
        removeAll();
        m_HomePane = null;
        m_NewSafePane = null;
        m_CloseSafePane = null;
        m_LoginPane = new LoginPane(m_Plugin);
        add(m_LoginPane);
        m_LoginPane.initPhase0();
        break;

      case M_PREFERENCES:

        // disallow switching to preferences from screens in mid-process

        switch (m_State) {
          case M_LOGIN2:
          case M_NEW_SAFE2:
          case M_NEW_SAFE3:
          case M_NEW_SAFE4:
          case M_RECOV3:
          case M_CLOSE_SAFE1:
          case M_CLOSE_SAFE2:
          case M_PAYMENTS1:
          case M_INCOMING_PAYMENT:
          case M_INCOMING_RECEIPT:
          case M_UNCLAIMED:
          case M_EXPIRED:
          case M_CONFIRMATION:
          case M_PURCHASE_TOKENS:
            showError("Cannot switch to preferences from this screen");
            return;
          default:
        }//switch

        // The preferences component is wrapped in a one-cell panel each time; the home pane is
        // detached but kept for M_HOME_RETURN.
        JComponent prefPane = m_Plugin.getUserPreferences().getGUI();
        if (prefPane != null) {
          JPanel prefPanel = new JPanel();
          prefPanel.setLayout(new GridLayout(1, 1));
          prefPanel.setOpaque(true);
          prefPanel.add(prefPane);
          this.removeAll();
          this.add(prefPanel);
        } else Log.error("Missing preferences UI component");
        break;

      case M_HOME_RETURN:

        // Return to {@code HomePane} after perhaps changing currency display.

        if (m_HomePane != null) {
          // The existing home pane comes back with its current work pane, so only the border,
          // currency header, columns and total are redone, and the overview's issuer rows.
          removeAll();
          add(m_HomePane);
          String barTxt = "Voucher Safe Number: " +
            m_Plugin.getLoginSecrets().getVSnumber() + " ";
          m_HomePane.setBorder(BorderFactory.createTitledBorder(barTxt));
          String prefCurrency =
            m_Plugin.getUserPreferences().getValueCurrency();
          VoucherTableModel vtm1 = m_HomePane.getVoucherModel();
          vtm1.setEquivHeader(prefCurrency); // if displaying in different currency
          m_HomePane.configTableColumns(m_HomePane.getVoucherTable());
          if (wp instanceof MenuPane) wp.prepDisplay();
          else wp.buildValueHeader(); // recalculate total
        } else Log.error("No home pane to return to after preferences!");
        break;

      case M_DISCONNECTED:

        removeAll();

        JPanel discPanel = new JPanel();
        discPanel.setOpaque(true);

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        discPanel.setLayout(gbl);
        // One constraint object is reused for all five children; with gridwidth REMAINDER each
        // child ends its row, giving a symmetric glue, strut, text, strut, glue column.
        gbc.weighty = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 5;
        gbc.anchor = GridBagConstraints.CENTER;
        discPanel.setBorder(BorderFactory.
          createTitledBorder("Disconnected from network"));

        String discTxt = "\nYou are disconnected from the gateway.\n\n" +
          "In order to log in, you will need to connect first.\n";
        JTextArea disc = new JTextArea(discTxt, 5, 40);
        disc.setLineWrap(true);
        disc.setWrapStyleWord(true);
        disc.setEditable(false);
        disc.setBorder(null);
        disc.setBackground(m_Plugin.m_LabelBackColor);

        discPanel.add(Box.createVerticalGlue(), gbc);
        discPanel.add(Box.createVerticalStrut(50), gbc);
        discPanel.add(disc, gbc);
        discPanel.add(Box.createVerticalStrut(50), gbc);
        discPanel.add(Box.createVerticalGlue(), gbc);

        add(discPanel);
        break;

      case M_PAYMENTS1:

        // 13 tokens for payments

        TokenTableModel ttm = m_HomePane.getTokenModel();
        VoucherTableModel vtm = m_HomePane.getVoucherModel();
        // Counts are per selected issuer and the test is strict: 13 available goes straight to the
        // payment pane, 12 sends the user to the tokens pane and records the payment pane to
        // resume.
        if (ttm.getAvailableCount(vtm.getSelectedIssuer()) < PaymentPane.M_PaymentCost) {

          // rebuild the purchase tokens pane for the user

          setPendingTokens(m_PaymentPane); // note proper pending pane
          m_HomePane.setWorkPane(m_TokensPane);
        } else m_HomePane.setWorkPane(m_PaymentPane);
        break;

      case M_RECEIPT_LIST:

        m_HomePane.setWorkPane(m_ReceiptsPane);
        break;

      case M_VALIDATE:

        // 4 tokens for validate

        ttm = m_HomePane.getTokenModel();
        vtm = m_HomePane.getVoucherModel();
        // Same rule with 4: having 3 tokens of the selected issuer routes through token purchase.
        if (ttm.getAvailableCount(vtm.getSelectedIssuer()) < 4) {

          // rebuild the purchase tokens pane for the user

          setPendingTokens(m_ValidatePane); // note proper pending pane
          m_HomePane.setWorkPane(m_TokensPane);
        } else m_HomePane.setWorkPane(m_ValidatePane);
        break;

      case M_SPLIT:

        // 12 tokens for split

        ttm = m_HomePane.getTokenModel();
        vtm = m_HomePane.getVoucherModel();
        // Split and merge both need 12 of the selected issuer's tokens.
        if (ttm.getAvailableCount(vtm.getSelectedIssuer()) < 12) {

          // rebuild the purchase tokens pane for the user

          setPendingTokens(m_SplitPane); // note proper pending pane
          m_HomePane.setWorkPane(m_TokensPane);
        } else m_HomePane.setWorkPane(m_SplitPane);
        break;

      case M_MERGE:

        // 12 tokens for merge

        ttm = m_HomePane.getTokenModel();
        vtm = m_HomePane.getVoucherModel();
        if (ttm.getAvailableCount(vtm.getSelectedIssuer()) < 12) {

          // rebuild the purchase tokens pane for the user

          setPendingTokens(m_MergePane); // note proper pending pane
          m_HomePane.setWorkPane(m_TokensPane);
        } else m_HomePane.setWorkPane(m_MergePane);
        break;

      case M_PRICES:

        AssetPriceCache apc = m_Plugin.getPricingModule();
        // run() is called directly, so the price pull happens on this thread before the prices
        // pane is shown.
        if (apc != null) apc.run(); // force immediate price pull
        m_HomePane.setWorkPane(m_PricesPane);
        break;

      case M_GO_MAIN_MENU:

        m_HomePane.setWorkPane(m_MenuPane);
        break;

      case M_INCOMING_PAYMENT:

        m_HomePane.setWorkPane(m_IncomingPane);
        break;

      case M_INCOMING_RECEIPT:

        // one token required to generate a receipt, otherwise go to token purchase

        ttm = m_HomePane.getTokenModel();
        vtm = m_HomePane.getVoucherModel();
        // With zero tokens of the selected issuer the receipt pane waits behind token purchase.
        if (ttm.getAvailableCount(vtm.getSelectedIssuer()) < 1) {

          // rebuild the purchase tokens pane for the user

          setPendingTokens(m_NewReceiptPane); // note proper pending pane
          m_HomePane.setWorkPane(m_TokensPane);
        } else m_HomePane.setWorkPane(m_NewReceiptPane);
        break;

      case M_UNCLAIMED:

        m_HomePane.setWorkPane(m_UnclaimedPane);
        break;

      case M_EXPIRED:

        m_HomePane.setWorkPane(m_ExpiredPane);
        break;

      case M_HOUSEKEEPING_RETURN:

        m_HousekeepingPane.doHousekeeping();
        break;

      case M_CONFIRMATION:

        m_HomePane.setWorkPane(m_ConfirmPane);
        break;

      case M_PURCHASE_TOKENS:

        m_HomePane.setWorkPane(m_TokensPane);
        break;

      case M_PENDING_TOKENS:

        // Each pending pane is used once and then cleared, so a repeated M_PENDING_TOKENS falls
        // back to the menu.
        if (m_PendingTokensPane != null) {
          // Cleared before the nested call so the restarted close sequence begins with no pending
          // pane; any other pending pane must be a WorkPane.
          if (m_PendingTokensPane instanceof CloseSafePane) {
            m_PendingTokensPane = null;
            doState(M_CLOSE_SAFE1); // re-enter close sequence
          } else {
            m_HomePane.setWorkPane((WorkPane) m_PendingTokensPane);
            m_PendingTokensPane = null;
          }//else
        } else m_HomePane.setWorkPane(m_MenuPane); // default behavior
        break;

      case M_TUTORIALS:

        // open tutorials in the browser, or show the URL if the desktop cannot browse

        URI tutURI = null;
        // Falls back to a popup showing the address when the URI fails to parse, Desktop is
        // unsupported, or browsing is unsupported.
        boolean needManual = false;
        try {
          tutURI = new URI("https://www.tutorials-host.example");
        } catch (URISyntaxException use) {
          Log.error("Bad URI for tutorials");
          needManual = true;
        }//catch

        Desktop browser = null;

        try {
          browser = Desktop.getDesktop();
        } catch (UnsupportedOperationException uoe) {
          needManual = true;
        } finally {
          if (!needManual && !browser.isSupported(Desktop.Action.BROWSE))
            needManual = true;
        }//finally

        if (needManual) {         // default to old-fashioned method

          final JFrame tutPop = new JFrame("VSC Tutorials");
          // DISPOSE_ON_CLOSE closes only this window and leaves the client running; the frame is
          // also registered with the client through registerPopup.
          tutPop.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

          JEditorPane tutViewer = new JEditorPane("text/html", null);
          tutViewer.setBackground(Color.LIGHT_GRAY);
          StringBuilder content = new StringBuilder(512);
          content.append("<html><body bgcolor=\"silver\">");
          content.append("<center><br/><br/><p>");
          content.append("For tutorials help, paste the following URL ");
          content.append("into your browser:</p><br/><br/>");
          content.append("http://www.tutorials-host.example<br/>");
          content.append("</center></body></html>");
          tutViewer.setText(content.toString());

          tutPop.add(tutViewer);
          tutPop.setSize(new Dimension(400, 200));
          tutPop.setLocationRelativeTo(this);
          tutPop.setVisible(true);
          m_Plugin.registerPopup(tutPop);
        }//if operating system disallows browser desktop actions
        else {
          try {
            browser.browse(tutURI);
          } catch (IOException ioe) {   // give up
            // A failed browser launch shows the address in an error dialog instead of the popup.
            Log.error("Could not invoke browser on tutorials page", ioe);
            showError("Could not display tutorials",
              "Error opening default browser",
              "Point your browser to: http://www.tutorials-host.example");
          }//catch
        }//else
        break;

      default:
        Log.error("Unsupported UI state " + state);
    }//switch

    if (state != M_TUTORIALS) { // tutorials does not affect current state

      m_State = state;
      this.revalidate();
      this.repaint();
    }//if not tutorials opened, repainted
  }//doState

  /**
   * Set the process generating pending tokens.
   */

  public void setPendingTokens(JPanel pane) {
    // Overwrites any earlier pending pane; null makes M_PENDING_TOKENS return to the menu.
    m_PendingTokensPane = pane;
  }

  /**
   * Return the login pane.
   */

  public LoginPane getLoginPane() {
    return m_LoginPane;
  }

  /**
   * Return the home pane.
   */

  public HomePane getHomePane() {
    return m_HomePane;
  }

  /**
   * Return the current active working pane, if any. Otherwise,
   * return null if the workspace not configured
   */

  public WorkPane getWorkPane() {
    // Null before M_HOME_INIT and after logout or deallocatePanes.
    if (m_HomePane == null) return null;
    return m_HomePane.getWorkPane();
  }

  /**
   * Return the housekeeping pane.
   */

  public HousekeepingPane getHousekeepingPane() {
    return m_HousekeepingPane;
  }

  /**
   * Return the unclaimed incoming receipts pane.
   */

  public UnclaimedPane getUnclaimedPane() {
    return m_UnclaimedPane;
  }

  /**
   * Return the new incoming receipt pane.
   */

  public NewReceiptPane getNewReceiptPane() {
    return m_NewReceiptPane;
  }

  /**
   * Return the menu pane.
   */

  public MenuPane getMenuPane() {
    return m_MenuPane;
  }

  /**
   * Return the receipts pane.
   */

  public ReceiptsPane getReceiptsPane() {
    return m_ReceiptsPane;
  }

  /**
   * Return the confirmation pane.
   */

  public ConfirmPane getConfirmPane() {
    return m_ConfirmPane;
  }

  /**
   * Return the validate pane.
   */

  public ValidatePane getValidatePane() {
    return m_ValidatePane;
  }

  /**
   * Return the split pane.
   */

  public SplitPane getSplitPane() {
    return m_SplitPane;
  }

  /**
   * Return the merge pane.
   */

  public MergePane getMergePane() {
    return m_MergePane;
  }

  /**
   * Return the payment pane.
   */

  public PaymentPane getPaymentPane() {
    return m_PaymentPane;
  }

  /**
   * Return the tokens pane.
   */

  public TokensPane getTokensPane() {
    return m_TokensPane;
  }

  /**
   * Return the prices pane.
   */

  public PricesPane getPricesPane() {
    return m_PricesPane;
  }

  /**
   * Return the incoming pane.
   */

  public IncomingPane getIncomingPane() {
    return m_IncomingPane;
  }

  /**
   * Return the expired pane.
   */

  public ExpiredPane getExpiredPane() {
    return m_ExpiredPane;
  }

  /**
   * Return the new safe pane.
   */

  public NewSafePane getNewSafePane() {
    return m_NewSafePane;
  }

  /**
   * Return the recovery pane.
   */

  public RecoveryPane getRecoveryPane() {
    return m_RecoveryPane;
  }

  /**
   * Return the close safe pane.
   */

  public CloseSafePane getCloseSafePane() {
    return m_CloseSafePane;
  }

  /**
   * Return the pending tokens pane, if any. If null, then go to menu.
   */

  public JPanel getPendingTokensPane() {
    return m_PendingTokensPane;
  }

  /**
   * Return true if performing initialization upon login.
   */

  public boolean getLoginInitState() {
    return m_LoginInit;
  }
  
  /**
   * Display an error - the basic form.
   * 
   * @param errMsg the basic error message
   * @param cause, if known, a brief description of the cause (may be empty)
   * @param action, if any is to be taken, any action to be taken (may be empty)
   */
  public void showError(String errMsg, String cause, String action) {
    // cause and action are tested with isEmpty, so callers pass an empty string, not null, to omit
    // a line. Example: showError("x", "", "y") shows "Error: x" and "Suggested action: y".
    StringBuilder msg = new StringBuilder(256);
    msg.append("Error: " + errMsg + "\n");
    if (!cause.isEmpty())
      msg.append("Cause: " + cause + "\n");
    if (!action.isEmpty())
      msg.append("Suggested action: " + action + "\n");
    JOptionPane.showMessageDialog(this, msg.toString(),
      "Error encountered", JOptionPane.ERROR_MESSAGE);    
  }
//  showError
  
  /**
   * Display an error - without suggested action.
   * 
   * @param errMsg the basic error message
   * @param cause, if known, a brief description of the cause (may be empty)
   */
  public void showError(String errMsg, String cause) {
    showError(errMsg, cause, "");
  }
//  showError
  
  /**
   * Display an error - if basics only.
   * 
   * @param errMsg the basic error message
   */
  public void showError(String errMsg) {
    showError(errMsg, "", "");
  }
//  showError
  
  /**
   * Display an informational message, if any.
   * 
   * @param msg the message to display
   */
  public void showInfo(String msg) {
    // Null or empty messages show no dialog.
    if (msg == null || msg.isEmpty())
      return;
    JOptionPane.showMessageDialog(this, msg, 
      "Result Information", JOptionPane.INFORMATION_MESSAGE);
  }
//  showInfo

  /**
   * Request the network configuration from the OFS node and process the reply synchronously.
   */
  private void retrieveNetworkConfig() {
    // Runs synchronously on the caller's thread, waiting up to getTimeout for the reply.
    XMPPConnection conn = m_Plugin.getOFSConnection();
    VsState stateData = m_Plugin.getVsState();
    
    OFSMessage netDisco = new OFSMessage();
    netDisco.setType(IQ.Type.GET);
    netDisco.setFrom(conn.getUser());
    netDisco.setTo(conn.getServiceName());
    // The prefix plus the next OFS counter value gives this request its own ID, which is how the
    // reply is matched.
    netDisco.setPacketID("disco_" + stateData.getNextOFSid());
    netDisco.setOpcode("REQ_discover_net");
    netDisco.setVoucher_publisher(m_Plugin.getLoginSecrets().
      getPublisher());

    PacketIDFilter pFilter = new PacketIDFilter(netDisco.getPacketID());
    // The collector is registered before sending so a fast reply cannot be missed.
    PacketCollector repColl = conn.createPacketCollector(pFilter);

    // now actually push out the packet

    conn.sendPacket(netDisco);
    stateData.setLastActivity(netDisco);

    OFSMessage rep = null;
    IQ reply = (IQ)repColl.nextResult(m_Plugin.getTimeout());
    repColl.cancel();
    // A timeout becomes a synthetic ERROR reply with code 504 and the request's packet ID, so the
    // OFS listener handles it on the same path as a server error.
    if (reply == null) {
      rep = new OFSMessage();
      rep.setOpcode("REP_network_details");
      rep.setPacketID(netDisco.getPacketID());
      rep.setType(IQ.Type.ERROR);
      rep.setErrcode(504);
      rep.setErrmsg("timed out");
    }//if
    else rep = (OFSMessage)reply;
    m_Plugin.getOFSListener().processPacket(rep);
  }
//  retrieveNetworkConfig
  public boolean querySafeContents(boolean forceSync) {
   
    // pass in forceSync = true to wait for results; else, pass in false
    // to retrieve results asynchronously
    
    VsState state = m_Plugin.getVsState();
    // Fails with an error dialog when not logged in or when no SDS connection can be opened;
    // otherwise returns true once both requests are sent, which says nothing about their replies.
    if (!state.isLoggedIn()) {
      Log.error("Cannot list safe contents while not logged in!");
      showError("cannot list safe contents while not logged in");
      return false;  
    }//if not yet logged in
    
    // get connection to voucher safe storage service server
    
    XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
    
    if (sdsConn == null) sdsConn = m_Plugin.openSDS();
    if (sdsConn == null) {
      Log.error("Cannot list safe contents due to no SDS connection");
      showError("error accessing your voucher safe",
        "cannot list safe contents due to no SDS connection",
        "please try again later");
      return false;
    }//if no sds connection available
    
    // The wait cursor is set only for synchronous queries; this method does not clear it.
    if (forceSync) m_HomePane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      
    // Tokens are requested before vouchers; in synchronous mode each call blocks up to the
    // timeout, so the total wait can reach two timeouts.
    queryTokens(sdsConn, forceSync);
    queryVouchers(sdsConn, forceSync);
    return true;
  }//querySafeContents

  /**
   * Send a request to the SDS node to retrieve the list of vouchers in the voucher folder.
   * If {@code forceSync} is set, wait for and process the reply.
   */

  public void queryVouchers(XMPPConnection sdsConn, boolean forceSync) {
    
    // A null connection is taken from the listener or opened; if that also fails the call returns
    // silently, with no dialog.
    if (sdsConn == null) {
      sdsConn = m_Plugin.getSDSListener().getSDSConnection();
      if (sdsConn == null) {
        sdsConn = m_Plugin.openSDS();
        if (sdsConn == null) return;
      }//if null
    }//if
    VsSecrets secrets = m_Plugin.getLoginSecrets();

    VsState state = m_Plugin.getVsState();
    
    // create and send list vouchers packet

    SDSMessage getVouchers = new SDSMessage();

    getVouchers.setType(IQ.Type.GET);
    getVouchers.setFrom(sdsConn.getUser());
    getVouchers.setTo(sdsConn.getServiceName());
    // The vlist_ prefix plus the next SDS counter value gives this request a distinct ID for
    // matching its reply.
    getVouchers.setPacketID("vlist_" + state.getNextSDSid());
    getVouchers.setOpcode("REQ_list_vouchers");
    String vIdx = new String(secrets.getVoucherIndex());
    getVouchers.setFolder_index(vIdx);
    String rCap = new String(secrets.getVoucherReadCap());
    getVouchers.setReadcap(rCap);

    // if a synchronous operation, start the packet collector

    PacketIDFilter pFilter = new PacketIDFilter(getVouchers.getPacketID());
    PacketCollector repColl = null;
    // Synchronous calls collect the reply here; asynchronous ones leave it to the SDS listener,
    // which matches it by the filter registered under the packet ID. Both are set up before the
    // packet is sent.
    if (forceSync) repColl = sdsConn.createPacketCollector(pFilter);
    else {

      // add filter for listener manager to use

      m_Plugin.getSDSListener().addFilter(getVouchers.getPacketID(), pFilter);
    }//else
    
    // now actually push out the packet

    sdsConn.sendPacket(getVouchers);
    state.setLastActivity(getVouchers);

    // if a synchronous operation, we wait for a response

    if (forceSync) {

      SDSMessage rep = null;
      IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
      repColl.cancel();

      // On timeout a synthetic ERROR reply with code 504 and swapped from and to addresses is fed
      // to the listener, as if the server had answered.
      if (reply == null) {
        rep = new SDSMessage();
        rep.setOpcode("REP_voucher_list");
        rep.setFrom(getVouchers.getTo());
        rep.setTo(getVouchers.getFrom());
        rep.setPacketID(getVouchers.getPacketID());
        rep.setType(IQ.Type.ERROR);
        rep.setErrcode(504);
        rep.setErrmsg("timed out");
      }//if no reply
      else rep = (SDSMessage) reply;

      // process

      m_Plugin.getSDSListener().processPacket(rep);
    }//if
  }
//  queryVouchers

  /**
   * Send a request to the SDS node to retrieve the list of tokens in the safe.
   * If {@code forceSync} is set, wait for and process the reply.
   */

  public void queryTokens(XMPPConnection sdsConn, boolean forceSync) {
    // Same connection fallback and sync or async handling as queryVouchers; only the opcode, the
    // tlist_ prefix and the reply opcode differ.
    if (sdsConn == null) {
      sdsConn = m_Plugin.getSDSListener().getSDSConnection();
      if (sdsConn == null) {
        sdsConn = m_Plugin.openSDS();
        if (sdsConn == null) return;
      }//if null
    }//if
    
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    VsState state = m_Plugin.getVsState();
    
    // create and send list tokens packet

    SDSMessage getTokens = new SDSMessage();

    getTokens.setType(IQ.Type.GET);
    getTokens.setFrom(sdsConn.getUser());
    getTokens.setTo(sdsConn.getServiceName());
    getTokens.setPacketID("tlist_" + state.getNextSDSid());
    getTokens.setOpcode("REQ_list_tokens");
    String vIdx = new String(secrets.getVoucherIndex());
    getTokens.setFolder_index(vIdx);
    String rCap = new String(secrets.getVoucherReadCap());
    getTokens.setReadcap(rCap);

    // if a synchronous operation, start the packet collector

    PacketIDFilter pFilter = new PacketIDFilter(getTokens.getPacketID());
    PacketCollector repColl = null;
    if (forceSync) repColl = sdsConn.createPacketCollector(pFilter);
    else {

      // add filter for listener manager to use

      m_Plugin.getSDSListener().addFilter(getTokens.getPacketID(), pFilter);
    }//else
    
    // now actually push out the packet

    sdsConn.sendPacket(getTokens);
    state.setLastActivity(getTokens);

    // if a synchronous operation, we wait for a response

    if (forceSync) {

      SDSMessage rep = null;
      IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
      repColl.cancel();

      if (reply == null) {
        rep = new SDSMessage();
        rep.setOpcode("REP_token_list");
        rep.setFrom(getTokens.getTo());
        rep.setTo(getTokens.getFrom());
        rep.setPacketID(getTokens.getPacketID());
        rep.setType(IQ.Type.ERROR);
        rep.setErrcode(504);
        rep.setErrmsg("timed out");
      }//if no reply
      else rep = (SDSMessage) reply;

      // process

      m_Plugin.getSDSListener().processPacket(rep);
    }//if
  }
//  queryTokens

  /**
   * Send a request to the DHT node to retrieve the records for this safe and
   * process the reply synchronously.
   */

  public void queryDHTrecords(boolean noHKP) {
    // Always synchronous. Error paths reset the home pane cursor, since callers may have set the
    // wait cursor first.
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    VsState state = m_Plugin.getVsState();
    
    if (!state.isLoggedIn()) {
      m_HomePane.setCursor(null);      
      Log.error("Cannot list DHT records while not logged in!");
      showError("cannot list DHT records", "not logged in",
        "log in first");
      return;
    }//if not yet logged in

    // get connection to voucher safe DHT service server

    XMPPConnection dhtConn = m_Plugin.getDHTListener().getDHTConnection();

    if (dhtConn == null) dhtConn = m_Plugin.openDHT();
    if (dhtConn == null) {
      m_HomePane.setCursor(null);
      Log.error("Cannot list DHT records due to no DHT connection");
      showError("cannot list DHT records", "no DHT connection");
      return;
    }//if no dht connection available

    // Stored before the request so the flag is in place when the reply is processed.
    m_PostponeHKP = noHKP;
    
    // create and send list records packet

    DHTMessage getRecs = new DHTMessage();

    getRecs.setType(IQ.Type.GET);
    getRecs.setFrom(dhtConn.getUser());
    getRecs.setTo(dhtConn.getServiceName());
    getRecs.setPacketID("get_" + state.getNextDHTid());
    getRecs.setOpcode("REQ_get_records");
    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException nsae) {
      Log.error("Can't build SHA-1 hash", nsae);
    }//catch
    // The recipient hash is Base64, without line breaks, of the SHA-1 of the safe number's bytes
    // in the platform default charset; the 20-byte digest encodes to 28 characters. markReadOnDHT
    // derives it the same way.
    md.update(secrets.getVSnumber().getBytes());
    String hashKey = StringUtils.encodeBase64(md.digest(), false);
    getRecs.setRecipient_hash(hashKey);
    getRecs.setSecret_hash(new String(secrets.getDHTMarkHash()));

    // get packet that responds to our id number

    PacketIDFilter pFilter = new PacketIDFilter(getRecs.getPacketID());
    // Collector registered before sending so the reply is not missed.
    PacketCollector repColl = dhtConn.createPacketCollector(pFilter);

    // now actually push out the packet

    dhtConn.sendPacket(getRecs);
    state.setLastActivity(getRecs);

    // wait for a response

    DHTMessage rep = null;
    IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
    repColl.cancel();

    // A timeout becomes a 504 ERROR reply passed to the DHT listener like a real one.
    if (reply == null) {
      rep = new DHTMessage();
      rep.setOpcode("REP_records");
      rep.setFrom(getRecs.getTo());
      rep.setTo(getRecs.getFrom());
      rep.setPacketID(getRecs.getPacketID());
      rep.setType(IQ.Type.ERROR);
      rep.setErrcode(504);
      rep.setErrmsg("timed out");
    }//if no reply
    else rep = (DHTMessage) reply;

    // process

    m_Plugin.getDHTListener().processPacket(rep);
  }
//  queryDHTrecords

  /**
   * Mark the specified record, by its id, as read on the DHT node. The reply is
   * handled asynchronously by the DHT listener.
   */

  public void markReadOnDHT(Integer recId, boolean goMain) {
    // Asynchronous: the reply goes to the DHT listener, matched by the filter added below.
    if (recId == null) {
      Log.error("Null DHT record specified for marking");
      return;
    }//if null
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    VsState state = m_Plugin.getVsState();
    
    if (!state.isLoggedIn()) {
      Log.error("Cannot mark DHT records while not logged in!");
      showError("cannot mark DHT records", "not logged in",
        "log in first");
      return;
    }//if not yet logged in

    // Read and cleared by the next non-login M_WORK_DHT_REGEN.
    m_GoMainOnMark = goMain;
    
    // get connection to voucher safe DHT service server

    DHTListener dhtl = m_Plugin.getDHTListener();
    XMPPConnection dhtConn = dhtl.getDHTConnection();

    if (dhtConn == null) dhtConn = m_Plugin.openDHT();
    if (dhtConn == null) {
      Log.error("Cannot mark DHT records due to no DHT connection");
      showError("cannot mark DHT records", "no DHT connection");
      return;
    }//if no dht connection available

    // create and send mark read packet

    DHTMessage markRec = new DHTMessage();

    // SET rather than GET, since this request changes the records' state.
    markRec.setType(IQ.Type.SET);
    markRec.setFrom(dhtConn.getUser());
    markRec.setTo(dhtConn.getServiceName());
    markRec.setPacketID("mark_" + state.getNextDHTid());
    markRec.setOpcode("REQ_mark_records");
    markRec.markRecord(recId);
    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException nsae) {
      Log.error("Can't build SHA-1 hash", nsae);
    }//catch
    // Same recipient hash derivation as queryDHTrecords.
    md.update(secrets.getVSnumber().getBytes());
    String hashKey = StringUtils.encodeBase64(md.digest(), false);
    markRec.setRecipient_hash(hashKey);
    markRec.setSecret_hash(new String(secrets.getDHTMarkHash()));

    // get packet that responds to our id number

    PacketIDFilter pFilter = new PacketIDFilter(markRec.getPacketID());
    // Filter and mark request are registered with the listener before sending, so the reply cannot
    // arrive unmatched.
    m_Plugin.getDHTListener().addFilter(markRec.getPacketID(), pFilter);

    // record the mark request with the listener

    dhtl.recordMarkReq(markRec);

    // now actually push out the packet

    dhtConn.sendPacket(markRec);
    state.setLastActivity(markRec);
  }
//  markReadOnDHT

  /**
   * Queue the specified state for subsequent processing.
   */

  public void queueTransition(Integer state) {
    // 0 and null are rejected since no state uses them; other unknown values are queued and only
    // logged when doState reaches them.
    if (state == null || state == 0) {
      Log.error("Invalid state queue request");
      return;
    }//if
    try {
      // put blocks while 5 transitions are pending; an interrupt drops this transition after
      // logging it.
      m_StateQueue.put(state);
    } catch (InterruptedException ie) {
      Log.error("Got interrupt queueing state transition to " + state, ie);
    }//catch
  }
//  queueTransition

  /**
   * Dequeue the specified state for prompt processing.
   */

  public synchronized void makeTransition() {
    // Synchronized so two callers never run doState at once. Each call handles exactly one queued
    // state, so every queueTransition needs a matching makeTransition; a call on an empty queue
    // only logs.
    Integer qHead = m_StateQueue.poll();

    if (qHead == null) {
      Log.error("Empty TabManager state transition queue");
      return;
    }//if

    // process

    doState(qHead);
  }
//  makeTransition

  /**
   * Reset the first-login flag so that the login pane re-size is performed
   * again on the next login, e.g. after the user logs out.
   */
  
  public void resetFirstLogin() {
    m_FirstLogin = true;
  }
//  resetFirstLogin

  /**
   * Attempt to deallocate panes.
   */
  
  public void deallocatePanes() {
    // Drops references and empties each pane but does not detach them from this panel, nor reset
    // m_State, the flags or m_PendingTokensPane; a new M_HOME_INIT builds the work panes again.
    if (m_LoginPane != null) {
      m_LoginPane.removeAll();
      m_LoginPane = null;
    }
    if (m_NewSafePane != null) {
      m_NewSafePane.removeAll();
      m_NewSafePane = null;
    }
    if (m_RecoveryPane != null) {
      m_RecoveryPane.removeAll();
      m_RecoveryPane = null;
    }
    if (m_CloseSafePane != null) {
      m_CloseSafePane.removeAll();
      m_CloseSafePane = null;
    }
    if (m_HomePane != null) {
      m_HomePane.removeAll();
      m_HomePane = null;
    }
    if (m_HousekeepingPane != null) {
      m_HousekeepingPane.removeAll();
      m_HousekeepingPane = null;
    }
    if (m_UnclaimedPane != null) {
      m_UnclaimedPane.removeAll();
      m_UnclaimedPane = null;
    }
    if (m_NewReceiptPane != null) {
      m_NewReceiptPane.removeAll();
      m_NewReceiptPane = null;
    }
    if (m_MenuPane != null) {
      m_MenuPane.removeAll();
      m_MenuPane = null;
    }
    if (m_ReceiptsPane != null) {
      m_ReceiptsPane.removeAll();
      m_ReceiptsPane = null;
    }
    if (m_ConfirmPane != null) {
      m_ConfirmPane.removeAll();
      m_ConfirmPane = null;
    }
    if (m_ValidatePane != null) {
      m_ValidatePane.removeAll();
      m_ValidatePane = null;
    }
    if (m_SplitPane != null) {
      m_SplitPane.removeAll();
      m_SplitPane = null;
    }
    if (m_MergePane != null) {
      m_MergePane.removeAll();
      m_MergePane = null;
    }
    if (m_PaymentPane != null) {
      m_PaymentPane.removeAll();
      m_PaymentPane = null;
    }
    if (m_TokensPane != null) {
      m_TokensPane.removeAll();
      m_TokensPane = null;
    }
    if (m_PricesPane != null) {
      m_PricesPane.removeAll();
      m_PricesPane = null;
    }
    if (m_ExpiredPane != null) {
      m_ExpiredPane.removeAll();
      m_ExpiredPane = null;
    }
    if (m_IncomingPane != null) {
      m_IncomingPane.removeAll();
      m_IncomingPane = null;
    }
  }
//  deallocatePanes
}//class TabManager
