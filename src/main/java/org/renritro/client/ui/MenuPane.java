/*
 * Builds the safe's main menu screen: a toolbar of Payment, Receipts and Refresh actions, and a
 * summary table for each issuer showing voucher count, total value, converted value, nearest
 * expiry and token count. prepDisplay rebuilds the whole screen from the voucher and token models
 * on each call. While doing so it switches the voucher model's selected issuer to read each
 * issuer's vouchers, then restores the original selection. At most one Show Vouchers popup is
 * tracked in m_VoucherPopup; the Payment, Receipts and Refresh actions close it first, and
 * PopupCloser clears the field when the user closes the window. queryReceipts sends a receipt
 * listing request to the SDS server over the XMPP connection.
 */
package org.renritro.client.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.AssetPriceCache;
import org.renritro.client.Log;
import org.renritro.client.SDSMessage;
import org.renritro.client.SafeClient;
import org.renritro.client.VPAssetConfig;
import org.renritro.client.VsSecrets;
import org.renritro.client.VsState;
import org.renritro.client.XMLToken;
import org.renritro.client.XMLVoucher;

/**
 * models the Menu of actions the user must take
 *
 */
public final class MenuPane extends WorkPane {
    private AbstractAction m_ActivityAction;
    private AbstractAction m_PaymentsAction;
    private AbstractAction m_ReceiptsAction;

    private AbstractAction m_ShowVouchersAction;
    /**
     * The one open voucher popup, or null. ShowVouchersCenteredAction shares it, and the Show
     * Vouchers action checks it to refuse a second window.
     */
    JFrame m_VoucherPopup;

    /**
     * When the user closes the popup, this deregisters the window and clears m_VoucherPopup so
     * Show Vouchers can open a new one. The frame itself is disposed by its DISPOSE_ON_CLOSE
     * setting.
     */
    class PopupCloser extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent we) {
            JFrame popup = (JFrame) we.getWindow();
            m_Plugin.deregisterPopup(popup);
            m_VoucherPopup = null;
        }
    }

    private JToolBar m_MenuToolbar;

    public MenuPane(SafeClient plugin, HomePane home) {
        super(plugin, home);
        // The actions must exist before the buttons below are built from them, since each JButton
        // takes its text and handler from its action.
        setActivityAction();
        setPaymentsAction();
        setReceiptsAction();
        setShowVouchersAction();
        // setup action buttons
        Font buttonFont = new Font("SansSerif", Font.BOLD, 13);
        JButton payments = new JButton(m_PaymentsAction);
        payments.setToolTipText("Make a payment to another voucher safe");
        payments.setFont(buttonFont);
        payments.setRolloverEnabled(true);

        JButton receipts = new JButton(m_ReceiptsAction);
        receipts.setToolTipText("View receipts (payment history)");
        receipts.setFont(buttonFont);
        receipts.setRolloverEnabled(true);

        JButton activity = new JButton(m_ActivityAction);
        activity.setToolTipText("Check for new items");
        activity.setFont(buttonFont);
        activity.setRolloverEnabled(true);

        // build menu toolbar
        m_MenuToolbar = new JToolBar(JToolBar.HORIZONTAL);
        // Width and height of the gap between toolbar buttons; the trailing 200-pixel strut pads
        // the right end.
        Dimension sepSz = new Dimension(20, 30);
        m_MenuToolbar.setFloatable(false);
        m_MenuToolbar.setRollover(true);
        m_MenuToolbar.setBorderPainted(false);
        m_MenuToolbar.setOpaque(true);

        m_MenuToolbar.add(payments);
        m_MenuToolbar.addSeparator(sepSz);
        m_MenuToolbar.add(receipts);
        m_MenuToolbar.addSeparator(sepSz);
        m_MenuToolbar.add(activity);
        m_MenuToolbar.add(Box.createHorizontalStrut(200));

        m_UserInstructs = "Select an Issuer and click the Show Vouchers button below, to see the additional details of the vouchers from that Issuer.<br/><br/>To begin an action, click on the rollover menu above.";
        m_WorkArea.setBorder(null);
    }

    private void setActivityAction() {
        m_ActivityAction = new AbstractAction("Refresh") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                closeVoucherPopup();
                m_ParentHome.setCursor(M_WaitCursor);
                HousekeepingPane hkp = m_Plugin.getTabManager()
                        .getHousekeepingPane();
                hkp.refreshDHT(false);
                hkp.initProcessing();
            }
        };
    }

    private void setPaymentsAction() {
        m_PaymentsAction = new AbstractAction("Payment") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                closeVoucherPopup();
                TabManager tm = m_Plugin.getTabManager();
                // Navigation through the tab manager is two steps: queue the target screen, then
                // make the transition.
                tm.queueTransition(new Integer(TabManager.M_PAYMENTS1));
                tm.makeTransition();
            }
        };
    }

    private void setReceiptsAction() {
        m_ReceiptsAction = new AbstractAction("Receipts") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                closeVoucherPopup();
                m_ParentHome.setCursor(M_WaitCursor);
                // The listing request is sent before switching to the receipt list, and the
                // transition follows whether or not queryReceipts returned early on an error.
                queryReceipts();
                TabManager tm = m_Plugin.getTabManager();
                tm.queueTransition(new Integer(TabManager.M_RECEIPT_LIST));
                tm.makeTransition();
            }
        };
    }

    private void setShowVouchersAction() {
        m_ShowVouchersAction = new AbstractAction("Show Vouchers") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Only one popup at a time: a second click while one is open does nothing, not
                // even raising the existing window.
                if (m_VoucherPopup != null) return;
                VoucherTableModel vtm = m_ParentHome.getVoucherModel();
                m_VoucherPopup = new JFrame(vtm.getSelectedIssuer()
                        + " Vouchers");
                m_VoucherPopup.setDefaultCloseOperation(
                        WindowConstants.DISPOSE_ON_CLOSE);
                m_VoucherPopup.setSize(new Dimension(450, 300));
                m_VoucherPopup.addWindowListener(new PopupCloser());
                // The home pane's voucher table becomes the content of this scroll pane. A Swing
                // component has one parent, so the table leaves any container it was in before.
                JScrollPane sp = new JScrollPane(
                        m_ParentHome.getVoucherTable());
                sp.setBorder(null);
                m_VoucherPopup.setContentPane(sp);
                m_VoucherPopup.setLocationRelativeTo(m_Plugin);
                m_VoucherPopup.setVisible(true);
                // Registered with the plugin here and deregistered by both closeVoucherPopup and
                // PopupCloser, which keeps the plugin's list and m_VoucherPopup in step.
                m_Plugin.registerPopup(m_VoucherPopup);
            }
        };
    }

    // submit a request for a receipts listing to our SDS server

    final void queryReceipts() {
        // Needs a logged-in state and an SDS connection. If either is missing it logs, shows an
        // error and returns without sending anything.
        VsState state = m_Plugin.getVsState();
        if (!state.isLoggedIn()) {
            Log.error("Cannot list receipts while not logged in!");
            showError("cannot list receipts", "not logged in",
                    "log in first");
            return;
        }

        XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
        if (sdsConn == null) {
            // A missing connection gets one attempt to open; if that also yields null, the method
            // gives up just below.
            sdsConn = m_Plugin.openSDS();
        }
        if (sdsConn == null) {
            Log.error("Cannot list receipts without SDS connection!");
            showError("cannot list receipts", "SDS unavailable",
                    "try again later");
            return;
        }

        // compose and send our listing request

        VsSecrets secrets = m_Plugin.getLoginSecrets();
        // set up Voucher Safe listing query
        SDSMessage getReceipts = new SDSMessage();
        getReceipts.setType(IQ.Type.GET);
        getReceipts.setFrom(sdsConn.getUser());
        getReceipts.setTo(sdsConn.getServiceName());
        // The prefix plus the state's next counter value names this request, and the same id keys
        // the reply filter below.
        getReceipts.setPacketID("rlist_" + state.getNextSDSid());
        getReceipts.setOpcode("REQ_list_receipts");

        // The receipt folder index and capability come from the login secrets and are turned into
        // strings for the message fields.
        String rIdx = new String(secrets.getReceiptIndex());
        getReceipts.setFolder_index(rIdx);

        String rCap = new String(secrets.getReceiptRWCap());
        getReceipts.setReadcap(rCap);

        // The filter for this packet id is registered with the SDS listener before sending, so a
        // reply cannot arrive before the listener is set up to look for it.
        PacketIDFilter pFilter = new PacketIDFilter(getReceipts.getPacketID());
        m_Plugin.getSDSListener().addFilter(
                getReceipts.getPacketID(), pFilter);
        // send the packet
        sdsConn.sendPacket(getReceipts);
        // The sent request is recorded as the state's last activity.
        state.setLastActivity(getReceipts);
    }

    /**
     * build customized menu header and button
     */
    @Override
    public void prepDisplay() {
        // The work bar is cleared and refilled on each call, with the toolbar centered between two
        // glue boxes, so repeated calls do not stack duplicate toolbars.
        m_WorkBar.removeAll();
        m_WorkBar.add(Box.createHorizontalGlue());
        m_WorkBar.add(m_MenuToolbar);
        m_WorkBar.add(Box.createHorizontalGlue());
        m_WorkBar.setVisible(true);

        buildValueHeader();
        buildScreenLabel("Voucher Safe Overview");

        // The Show Vouchers button is recreated on every call but is bound to the same action
        // object each time.
        m_ButtonPane.removeAll();
        JButton showButton = new JButton(m_ShowVouchersAction);
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        showButton.setToolTipText("<html>Click here to show all<br/>vouchers from selected Issuer</html>");
        showButton.setFont(m_Plugin.M_ButtonFont);
        m_ButtonPane.add(Box.createHorizontalStrut(290));
        m_ButtonPane.add(showButton);

        // The voucher model is set to single selection and cleared before the summary is built.
        vtm.setSelectMode(ListSelectionModel.SINGLE_SELECTION);
        vtm.deselectAll();

        // build list of available Issuers from vouchers and tokens
        Set<String> issuers = new TreeSet<String>();
        // The TreeSet merges issuers found in vouchers and in tokens into one sorted list without
        // duplicates, which gives the table rows in natural string order.
        Hashtable<XMLVoucher, String> vouchList = vtm.getVoucherList();
        for (Iterator<XMLVoucher> i = vouchList.keySet().iterator();
                i.hasNext();) {
            XMLVoucher vouch = i.next();
            issuers.add(vouch.getIssuer());
        }
        TokenTableModel ttm = m_ParentHome.getTokenModel();
        List<XMLToken> allToks = ttm.getAllTokens();
        for (XMLToken tok : allToks) {
            issuers.add(tok.getIssuer());
        }

        // start building table for each Issuer
        JPanel sumPane = new JPanel(new GridBagLayout());
        sumPane.setBorder(null);
        // m_GBC is a shared constraints object, so these settings carry over to every later add on
        // sumPane. REMAINDER puts each component on its own row.
        m_GBC.fill = GridBagConstraints.NONE;
        m_GBC.anchor = GridBagConstraints.NORTH;
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        // For example, 3 issuers give a grid height of 2 * 3 + 5 = 11.
        m_GBC.gridheight = 2 * issuers.size() + 5;
        sumPane.add(Box.createVerticalGlue(), m_GBC);
        sumPane.add(Box.createVerticalStrut(20), m_GBC);

        // build table title row
        Color labColor = UIManager.getColor("standardGray");
        // Six columns: issuer, voucher count, value, equivalent, expiry days and token count. Each
        // data row below uses the same layout and the same 450 by 15 size, so the columns line up
        // under these titles.
        JPanel titlePane = new JPanel(new GridLayout(1, 6));
        titlePane.setBorder(null);
        Dimension rowSize = new Dimension(450, 15);
        titlePane.setPreferredSize(rowSize);

        JLabel issLab = new JLabel("Issuer", SwingConstants.CENTER);
        issLab.setFont(m_ParentHome.M_LabelFont);
        issLab.setForeground(labColor);
        issLab.setToolTipText("The voucher Issuer");
        titlePane.add(issLab);

        JLabel vCntLab = new JLabel("Vouchers", SwingConstants.CENTER);
        vCntLab.setFont(m_ParentHome.M_LabelFont);
        vCntLab.setForeground(labColor);
        vCntLab.setToolTipText("The number of vouchers from this Issuer");
        titlePane.add(vCntLab);

        JLabel valLab = new JLabel("Value", SwingConstants.CENTER);
        valLab.setFont(m_ParentHome.M_LabelFont);
        valLab.setForeground(labColor);
        valLab.setToolTipText("The total value of the vouchers, in asset units");
        titlePane.add(valLab);

        JLabel equivLab = new JLabel("Equiv.", SwingConstants.CENTER);
        equivLab.setFont(m_ParentHome.M_LabelFont);
        equivLab.setForeground(labColor);
        equivLab.setToolTipText("The equivalent in your preferred currency");
        titlePane.add(equivLab);

        JLabel expLab = new JLabel("Exp", SwingConstants.CENTER);
        expLab.setFont(m_ParentHome.M_LabelFont);
        expLab.setForeground(labColor);
        expLab.setToolTipText("The closest voucher expiration, in days");
        titlePane.add(expLab);

        JLabel tokLab = new JLabel("Tokens", SwingConstants.CENTER);
        tokLab.setFont(m_ParentHome.M_LabelFont);
        tokLab.setForeground(labColor);
        tokLab.setToolTipText("The number of tokens from this Issuer");
        titlePane.add(tokLab);
        sumPane.add(titlePane, m_GBC);
        sumPane.add(Box.createVerticalStrut(10), m_GBC);

        // issue placeholder message for empty safe
        if (issuers.isEmpty()) {
            // With no issuers, the message depends on whether the tab manager is still in its
            // login initialization state. The Show Vouchers button is then disabled and the method
            // returns before any row is built.
            String emptyTxt = null;
            TabManager tm = m_Plugin.getTabManager();
            if (tm.getLoginInitState()) {
                emptyTxt = "Downloading safe contents, please wait";
            } else {
                emptyTxt = "Your safe is presently empty";
            }
            JLabel emptyLab = new JLabel(emptyTxt);
            emptyLab.setFont(m_ParentHome.M_HeaderFont);
            sumPane.add(Box.createVerticalStrut(10), m_GBC);
            sumPane.add(emptyLab, m_GBC);
            sumPane.add(Box.createVerticalStrut(150), m_GBC);
            m_WorkArea.setViewportView(sumPane);
            showButton.setEnabled(false);
            showButton.setToolTipText("There are no vouchers to display");
            return;
        }

        // iterate over sorted list of Issuers and add to table
        String selectedIss = vtm.getSelectedIssuer();
        // The selected issuer was saved just above because the loop calls selectIssuer once per
        // row; it is restored after the loop. A grouping size of 0 turns off digit grouping, so
        // 1234.5 prints as 1234.5000 with no thousands separator.
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setGroupingSize(0);
        String prefCurrency = null;

        for (String iss : issuers) {
            // Re-read on every row because a row without a price overwrites prefCurrency with its
            // own display units.
            prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
            JPanel rowPane = new JPanel(new GridLayout(1, 6));
            rowPane.setBorder(null);
            rowPane.setPreferredSize(rowSize);

            JLabel iLab = new JLabel(iss, SwingConstants.CENTER);
            iLab.setFont(m_ParentHome.M_DataFont);
            iLab.setToolTipText("Issuer of vouchers and tokens");
            rowPane.add(iLab);

            // Selecting the issuer makes getIssuerVouchers, getFirstVoucher and getVoucherSum
            // report on this issuer only.
            vtm.selectIssuer(iss);
            Hashtable<XMLVoucher, String> issVouchers =
                    vtm.getIssuerVouchers();
            Integer vCnt = new Integer(issVouchers.size());
            String asset = "";
            // set asset from first voucher (all same)
            if (!issVouchers.isEmpty()) {
                // The first voucher's asset is taken as the asset of the whole issuer. For an
                // issuer with only tokens, the asset stays empty and the tooltip says asset units.
                XMLVoucher first = vtm.getFirstVoucher();
                asset = first.getAsset();
            }
            JLabel vLab = new JLabel(vCnt.toString(), SwingConstants.CENTER);
            vLab.setFont(m_ParentHome.M_DataFont);
            vLab.setToolTipText("Number of vouchers from " + iss);
            rowPane.add(vLab);

            // show value for all Vouchers
            double val = vtm.getVoucherSum();
            // df is shared by both value columns, so the fraction digits are set before each
            // format: four places here, two for the equivalent.
            df.setMaximumFractionDigits(4);
            df.setMinimumFractionDigits(4);
            JLabel gauLab = new JLabel(df.format(val), SwingConstants.CENTER);
            gauLab.setFont(m_ParentHome.M_DataFont);
            String dispUnits = "asset units";
            if (!asset.isEmpty()) {
                dispUnits = XMLVoucher.getDisplayUnits(asset);
            }
            gauLab.setToolTipText("Voucher total in " + dispUnits);
            rowPane.add(gauLab);

            // add equivalent value in preferred currency if supported
            AssetPriceCache apc = m_Plugin.getPricingModule();
            Double assetPrice = null;
            // No price lookup happens when the issuer has no vouchers. A null price from either
            // path falls back to a rate of 1.00, and the issuer's display units replace the
            // currency label.
            if (vCnt.intValue() > 0) {
                String lookUnits = VPAssetConfig.getBasePriceLookupUnits(asset);
                assetPrice = apc.getRelativePrice(lookUnits, prefCurrency);
            }
            if (assetPrice == null) {
                assetPrice = new Double(1.00);
                prefCurrency = dispUnits;
            }

            // calculate and display equivalent in preferred currency
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);
            // For example, a total of 2.5 at a relative price of 1800 shows 4500.00; with the
            // fallback rate it shows 2.50, labeled in the asset's units.
            JLabel eqLab = new JLabel(df.format(val * assetPrice.doubleValue()),
                    SwingConstants.CENTER);
            eqLab.setFont(m_ParentHome.M_DataItalFont);
            eqLab.setToolTipText("Voucher total in " + prefCurrency);
            rowPane.add(eqLab);

            // days to next expiration
            Date now = new Date();
            Date earliest = null;
            for (Iterator<XMLVoucher> i = issVouchers.keySet().iterator();
                    i.hasNext();) {
                XMLVoucher vouch = i.next();
                Date voucherExp = vouch.getExpiration();
                // Keeps the earliest expiration among this issuer's vouchers. It stays null when
                // the issuer has none, and the cell then shows N/A.
                if ((earliest == null) || earliest.after(voucherExp)) {
                    earliest = voucherExp;
                }
            }
            JLabel exLab = new JLabel();
            exLab.setHorizontalAlignment(SwingConstants.CENTER);
            exLab.setFont(m_ParentHome.M_DataFont);
            if (earliest == null) {
                exLab.setText("N/A");
            } else {
                // Seconds to expiry are divided by 86400 and truncated toward zero. Expiry 36
                // hours ahead shows 1, and a voucher that expired 12 hours ago shows 0 yet is
                // still colored as expired.
                long secs = (earliest.getTime() - now.getTime()) / 1000L;
                Long days = new Long(secs / (60L * 60L * 24L));
                Date thirtyDaysHence =  // 30 days in milliseconds
                        new Date(now.getTime() + 30L * 24L * 3600L * 1000L);
                Date tenDaysHence =  // 10 days in milliseconds
                        new Date(now.getTime() + 10L * 24L * 3600L * 1000L);
                exLab.setText(days.toString());
                // The checks run from most to least urgent, so each expiry gets only the first
                // warning that matches: expired, under ten days, under thirty days, otherwise a
                // plain tooltip.
                if (earliest.before(now)) {
                    exLab.setBackground(Color.RED);
                    exLab.setForeground(Color.DARK_GRAY);
                    exLab.setOpaque(true);
                    exLab.setToolTipText("You have an expired voucher!");
                } else if (earliest.before(tenDaysHence)) {
                    exLab.setBackground(new Color(0xfea98d));
                    exLab.setOpaque(true);
                    exLab.setToolTipText("<html>You have a voucher expiring in less<br/>" +
                            "than ten days, please revalidate now</html>");
                } else if (earliest.before(thirtyDaysHence)) {
                    exLab.setBackground(new Color(0xfee26f));
                    exLab.setOpaque(true);
                    exLab.setToolTipText("<html>You have a voucher expiring in less<br/>" +
                            "than thirty days, please revalidate now</html>");
                } else {
                    exLab.setToolTipText("Days to your earliest voucher expiration");
                }
            }
            rowPane.add(exLab);

            // add token count
            Integer tokCnt = new Integer(ttm.getAvailableCount(iss));
            JLabel tLab = new JLabel(tokCnt.toString(), SwingConstants.CENTER);
            tLab.setFont(m_ParentHome.M_DataFont);
            tLab.setToolTipText("Number of tokens from " + iss);
            rowPane.add(tLab);
            // Each issuer row is followed by a 10-pixel strut.
            sumPane.add(rowPane, m_GBC);
            sumPane.add(Box.createVerticalStrut(10), m_GBC);
        }
        // reset selection to whatever it was before
        vtm.selectIssuer(selectedIss);

        // add some space (if needed) to pack things to the top
        int rowSpace = 15 * (8 - issuers.size());
        // The filler height shrinks by 15 for each issuer: 3 issuers give 15 * (8 - 3) = 75 pixels
        // before the closing glue.
        sumPane.add(Box.createVerticalStrut(rowSpace), m_GBC);
        sumPane.add(Box.createVerticalGlue(), m_GBC);

        m_WorkArea.setViewportView(sumPane);
    }

    // close the ShowVouchers popup, if open
    public void closeVoucherPopup() {
        // Deregisters the popup before disposing it, then clears the field so a later Show
        // Vouchers click can open a new one. Does nothing when no popup is open.
        if (m_VoucherPopup != null) {
            m_Plugin.deregisterPopup(m_VoucherPopup);
            m_VoucherPopup.dispose();
            m_VoucherPopup = null;
        }
    }

    public void disableMenu() {
        // Disables every toolbar child except separators, which includes the three buttons and the
        // trailing strut.
        int cnt = m_MenuToolbar.getComponentCount();
        for (int i = 0; i < cnt; i++) {
            Component comp = m_MenuToolbar.getComponentAtIndex(i);
            if (!(comp instanceof JToolBar.Separator)) {
                comp.setEnabled(false);
            }
        }
    }

    /**
     * Re-enables the same non-separator toolbar children that disableMenu turns off.
     */
    public void enableMenu() {
        int cnt = m_MenuToolbar.getComponentCount();
        for (int i = 0; i < cnt; i++) {
            Component comp = m_MenuToolbar.getComponentAtIndex(i);
            if (!(comp instanceof JToolBar.Separator)) {
                comp.setEnabled(true);
            }
        }
    }
}
