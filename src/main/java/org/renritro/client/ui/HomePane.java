package org.renritro.client.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.EncodingUtils;
import org.renritro.client.Log;
import org.renritro.client.OFSMessage;
import org.renritro.client.SafeClient;
import org.renritro.client.SpentTokenCache;
import org.renritro.client.VsSecrets;
import org.renritro.client.XMLToken;
import org.renritro.client.XMLVoucher;

/**
 * Main client panel holding the voucher and token tables, plus a work bar and a replaceable work
 * pane, all inside one scroll pane.
 */
public final class HomePane extends JPanel
{
    // tooltips for Voucher column headers
    protected final String[] M_VoucherTooltips = new String[] {
                        "Click here to select this voucher",
                        "The quantity of backing asset represented by the voucher",
                        "The equivalent value in your chosen currency",
                        "The expiration date of the voucher" };

    // tooltips for Token column headers
    protected final String[] M_TokenTooltips = new String[] {
                        "The unique serial number of your token",
                        "The quantity of backing asset represented by the token",
                        "The type of backing asset",
                        "The Issuer where the backing assets are stored",
                        "Whether the token bears a valid signature from the publisher" };

    // the plugin instance, for getting access to OFS connection and other client internals
    private SafeClient m_Plugin;

    // text for titlebar of app
    private String m_TitlebarText;

    // handle on voucher-table model in use
    private VoucherTableModel m_VoucherModel;

    // reference to Voucher table component, copied to WorkPane subclasses as needed
    private JTable m_VoucherTable;

    // handle on token-table model in use
    private TokenTableModel m_TokenModel;

    // reference to Token table component, copied to WorkPane subclasses as needed
    private JTable m_TokenTable;

    // pane that is displayed in the middle of home pane, may be replaced depending on user action
    private JPanel m_WorkPane;

    // part of HomePane which can be replaced by actions, for e.g. posting error messages
    private JPanel m_WorkBar;

    // JPanel which contains work-panes as children
    private JPanel m_HomePane;

    // scrollpane containing the whole thing
    private JScrollPane m_ScrollPane;

    // saved for use by rebuildVoucherList
    private Hashtable<String,String> m_IncomingVouchers;

    // split request awaiting output selection
    private OFSMessage m_PendingOperation;

    // work pane used to choose split outputs
    private SplitPane m_SplitPane;


    // colors and fonts
    public final Font M_HeaderFont;
    public final Font M_TableFont;
    public final Font M_LabelFont; 
    public final Font M_DataFont;
    public final Font M_DataItalFont;
    public final Font M_TitleFont;
    public final Font M_DetailFont;
    public final Color M_TitleBackgroundColor;

    /**
     * m_Plugin must be set first because the title text, both table models and mkNewVoucherTable
     * all read it.
     */
    public HomePane(final SafeClient plugin)
    {
        m_Plugin = plugin;
        setLayout(new GridLayout());


        m_TitlebarText = "Voucher Safe Number: " + m_Plugin.getLoginSecrets().getVSnumber() + " ";

        setBorder(BorderFactory.createTitledBorder(m_TitlebarText));

        // create tables with empty Maps
        m_VoucherModel = new VoucherTableModel(new Hashtable<XMLVoucher,String>(), m_Plugin.getLoginSecrets().getVPKey(), m_Plugin);
        // m_VoucherModel must already be assigned here, since mkNewVoucherTable sets its header,
        // registers it as a listener and gives it to the column editor.
        m_VoucherTable = mkNewVoucherTable();

        m_TokenModel = new TokenTableModel(new ArrayList<XMLToken>(), m_Plugin);
        // Same rule for the token table: m_TokenModel must be assigned before the table is built.
        m_TokenTable = mkNewTokenTable();

        // init font/color objects
        M_HeaderFont = new Font("SansSerif", Font.BOLD, 14);
        M_TableFont = new Font("SansSerif", Font.PLAIN, 13);
        M_LabelFont = new Font("SansSerif", Font.BOLD, 13);
        M_DataFont = new Font("SansSerif", Font.PLAIN, 12);
        M_DataItalFont = new Font("SansSerif", Font.ITALIC, 12);
        M_TitleFont = new Font("SansSerif", Font.PLAIN, 16);
        M_DetailFont = new Font("SansSerif", Font.PLAIN, 10);
        M_TitleBackgroundColor = new Color(0x99CCFF);

        // This goes into the global UIManager defaults, so every table that reads "vouchTableDim"
        // shares this 450x240 size.
        UIManager.put("vouchTableDim", new Dimension(450, 240));

        // tips popup, don't need too long though for a help callout
        ToolTipManager ttm = ToolTipManager.sharedInstance();
        // The ToolTipManager is shared, so these delays (in milliseconds) apply to every tooltip
        // in the application.
        ttm.setInitialDelay(200);
        // 240*250 = 60000 ms, so a tooltip stays up for one minute.
        ttm.setDismissDelay(240*250);
        ttm.setReshowDelay(1000);

        // worklet (menubar analog) starts out empty
        m_WorkBar = new JPanel();
        m_WorkBar.setLayout(new BoxLayout(m_WorkBar, BoxLayout.X_AXIS));
        m_WorkBar.setBorder(null);
        // The work bar stays hidden until an action puts content in it.
        m_WorkBar.setVisible(false);
        m_WorkBar.setPreferredSize(new Dimension(450,25));

        // GridLayout workpane, because all work panes should fill available space
        m_WorkPane = new JPanel();
        // A no-argument GridLayout is one row by one column, so the single work pane fills it;
        // getWorkPane reads that pane as child 0.
        m_WorkPane.setLayout(new GridLayout());

        // build homepane
        buildHomePane();

        // Put homepane in scrollpane
        m_ScrollPane = new JScrollPane(m_HomePane);
        m_ScrollPane.setBorder(null);

        add(m_ScrollPane);
    }


    // helper func to set up a homePane
    private void buildHomePane()
    {
        // Builds the centered column of glue, work bar, work pane and glue that the scroll pane
        // wraps.
        GridBagLayout gbl  = new GridBagLayout();

        m_HomePane = new JPanel(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weighty = 1.0;
        // REMAINDER puts each added component on its own row, so the add order below is the
        // top-to-bottom order.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight =  4;
        gbc.anchor = GridBagConstraints.CENTER;
        // NONE keeps each child at its preferred size, centered in its cell, instead of stretching
        // it.
        gbc.fill = GridBagConstraints.NONE;

        // The same gbc object is reused for every add, so all four components get identical
        // constraints.
        m_HomePane.add(Box.createVerticalGlue(), gbc);
        m_HomePane.add(m_WorkBar, gbc);
        m_HomePane.add(m_WorkPane, gbc);
        m_HomePane.add(Box.createVerticalGlue(), gbc);
        m_HomePane.setBorder(null);
    }


    /**
     * Builds the voucher table over m_VoucherModel, with header tooltips, a select column that is
     * only editable in select mode, and custom renderers.
     */
    private JTable mkNewVoucherTable()
    {
        String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
        // Set before the JTable is created so the equivalent-value column header shows the user's
        // preferred currency.
        m_VoucherModel.setEquivHeader(prefCurrency);

        JTable newTab = new JTable(m_VoucherModel)
        {
            protected JTableHeader createDefaultTableHeader()
            {
                return new JTableHeader(columnModel)
                {
                    public String getToolTipText(MouseEvent e)
                    {
                        Point ppp = e.getPoint();
                        int index = columnModel.getColumnIndexAtX(ppp.x);
                        // Uses the model index, not the view index, so each tooltip stays with its
                        // column after the user drags columns into a new order. M_VoucherTooltips
                        // has one entry per model column (4).
                        int realIndex = columnModel.getColumn(index).getModelIndex();

                        return M_VoucherTooltips[realIndex];
                    }
                };
            }

            // only the select column is editable, and only while a select mode is active
            public boolean isCellEditable(int row, int col)
            {
                if (col == 0 && m_VoucherModel.getSelectMode() != 0)
                {
                    return true;
                }

                return false;
            }
        };

        newTab.setCellSelectionEnabled(false);
        newTab.setPreferredScrollableViewportSize(UIManager.getDimension("vouchTableDim"));
        newTab.setFillsViewportHeight(true);

        VoucherRenderer vr = new VoucherRenderer(m_VoucherModel, m_Plugin);
        // Renderers are chosen by the class the model reports for each column, so the model must
        // report these exact types for VoucherRenderer to be used.
        newTab.setDefaultRenderer(JCheckBox.class, vr);
        newTab.setDefaultRenderer(JRadioButton.class, vr);
        newTab.setDefaultRenderer(Float.class, vr);
        newTab.setDefaultRenderer(Double.class, vr);
        newTab.setDefaultRenderer(Date.class, vr);

        // sets min column widths and header renderers
        configTableColumns(newTab);

        // With a row sorter, view rows and model rows can differ, so callers must convert with
        // convertRowIndexToModel before looking up a voucher.
        newTab.setAutoCreateRowSorter(true);
        // If the model fires a structure change, the columns are recreated and lose the widths,
        // header renderers and editor set in configTableColumns. That is why callers reapply
        // configTableColumns after model updates.
        newTab.setAutoCreateColumnsFromModel(true);
        newTab.setRowHeight(20);
        newTab.setIntercellSpacing(new Dimension(2,2));
        newTab.setShowGrid(true);
        newTab.setGridColor(UIManager.getColor("TableHeader.background"));
        // tableChanged calls refresh on table
        m_VoucherModel.addTableModelListener(newTab);

        return newTab;
    }


    /**
     * Builds the token table, with header tooltips, single-interval row selection and user-sized
     * columns.
     */
    private JTable mkNewTokenTable()
    {
        JTable newTab = new JTable(m_TokenModel)
        {
            protected JTableHeader createDefaultTableHeader()
            {
                return new JTableHeader(columnModel)
                {
                    public String getToolTipText(MouseEvent e)
                    {
                        Point ppp = e.getPoint();
                        int index = columnModel.getColumnIndexAtX(ppp.x);
                        // getColumnIndexAtX returns -1 past the last column, and getColumn(-1)
                        // then throws. The catch below handles that case.
                        int realIndex = 0;

                        try
                        {
                            realIndex = columnModel.getColumn(index).getModelIndex();
                        }
                        catch (ArrayIndexOutOfBoundsException aioobe)
                        {
                            // no column under the pointer, so no tooltip
                            return null;
                        }

                        // M_TokenTooltips has one entry per model column (5).
                        return M_TokenTooltips[realIndex];
                    }
                };
            }
        };

        newTab.setRowSelectionAllowed(true);
        newTab.setColumnSelectionAllowed(false);
        // A single interval matches how the actions highlight committed tokens, as one contiguous
        // range from the first to the last paid token.
        newTab.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        newTab.setSelectionBackground(Color.LIGHT_GRAY);
        newTab.setSelectionForeground(Color.RED);

        newTab.setDefaultRenderer(Boolean.class, new TokenRenderer(false));
        newTab.setDefaultRenderer(Double.class, new TokenRenderer(true));

        newTab.setFillsViewportHeight(true);
        newTab.setAutoCreateRowSorter(true);
        newTab.setAutoCreateColumnsFromModel(true);
        // let user size the columns
        newTab.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        newTab.setShowGrid(true);
        newTab.setIntercellSpacing(new Dimension(2,2)); //2pix

        // tableChanged calls refresh on table
        m_TokenModel.addTableModelListener(newTab);

        return newTab;
    }


    /**
     * Applies widths, header renderers and the select editor to the voucher table. The indices are
     * view positions 0..3, so the table must have at least four columns.
     */
    public void configTableColumns(JTable tab)
    {
        // sets min column widths so that oversized headers display properly, doesn't interfere with autoresize

        ExpColRenderer ecr = new ExpColRenderer();
        TableColumnModel tcm = tab.getColumnModel();

        // expiry date
        TableColumn tc = tcm.getColumn(3);
        tc.setMinWidth(135);
        tc.setHeaderRenderer(ecr);

        // eq value
        tc = tcm.getColumn(2);
        tc.setMinWidth(100);
        tc.setHeaderRenderer(ecr);

        // amount
        tc = tcm.getColumn(1);
        tc.setMinWidth(80);
        tc.setHeaderRenderer(ecr);

        // checkbox
        tc = tcm.getColumn(0);
        // The checkbox column is capped at 30 px so it stays narrow.
        tc.setMaxWidth(30);
        tc.setHeaderRenderer(ecr);

        // voucher-select with chkbox editor
        VoucherSelector vs = new VoucherSelector(m_Plugin, m_VoucherModel);
        tc.setCellEditor(vs);
    }


    /**
     * Returns null if there is no work pane, or if the panel has no child (this case is logged).
     * setWorkPane only ever adds WorkPane instances, which is what makes the cast hold.
     */
    public WorkPane getWorkPane()
    {
        if (m_WorkPane == null)
        {
            return null;
        }

        Component comp = null;
        try
        {
            comp = m_WorkPane.getComponent(0);
        }
        catch (ArrayIndexOutOfBoundsException aioobe)
        {
            Log.error("Missing WorkPane subclass in enclosing JPanel!");
        }

        return (WorkPane)comp;
    }


    public TokenTableModel getTokenModel()
    {
        return m_TokenModel;
    }


    public VoucherTableModel getVoucherModel()
    {
        return m_VoucherModel;
    }


    public JTable getVoucherTable()
    {
        return m_VoucherTable;
    }


    public JTable getTokenTable()
    {
        return m_TokenTable;
    }


    public JPanel getMenuBar()
    {
        return m_WorkBar;
    }


    // accessors used by the voucher actions
    static JTable voucherTableOf(HomePane pane)
    {
        return pane.m_VoucherTable;
    }


    static JTable tokenTableOf(HomePane pane)
    {
        return pane.m_TokenTable;
    }


    static VoucherTableModel voucherModelOf(HomePane pane)
    {
        return pane.m_VoucherModel;
    }


    static TokenTableModel tokenModelOf(HomePane pane)
    {
        return pane.m_TokenModel;
    }


    static SafeClient pluginOf(HomePane pane)
    {
        return pane.m_Plugin;
    }


    static void showActionError(HomePane pane, String title, String detail, String remedy)
    {
        pane.m_Plugin.getTabManager().showError(title, detail, remedy);
    }


    /**
     * Selection errors are shown with an empty remedy line.
     */
    static void showSelectionError(HomePane pane, String title, String detail)
    {
        pane.m_Plugin.getTabManager().showError(title, detail, "");
    }


    static void showRequestError(HomePane pane, String detail)
    {
        pane.m_Plugin.getTabManager().showError(detail);
    }


    /**
     * Holds a split request until the user has chosen outputs in the split pane.
     */
    static void setPendingOperation(HomePane pane, OFSMessage operation)
    {
        pane.m_PendingOperation = operation;
    }


    static SplitPane splitPaneOf(HomePane pane)
    {
        return pane.m_SplitPane;
    }


    // set the work pane for HomePane
    public void setWorkPane(WorkPane workPane)
    {
        if (workPane != null)
        {
            // prepDisplay runs before the pane is attached.
            workPane.prepDisplay();
            // Buy Tokens pays with the voucher table's selected row, so only there is that row shown.
            m_VoucherTable.setRowSelectionAllowed(workPane instanceof TokensPane);
            m_WorkPane.removeAll();
            m_WorkPane.add(workPane);
        }

        m_HomePane.revalidate();
        // Setting the same view again makes the scroll pane pick up the new layout.
        m_ScrollPane.setViewportView(m_HomePane);
    }


    // add a single voucher stored in the given file
    public void addVoucher(XMLVoucher voucher, String file)
    {
        // Vouchers that are uninitialised or have no file name are silently ignored.
        if (voucher == null || !voucher.isInit() || file == null || file.isEmpty())
        {
            return;
        }
        
        m_VoucherModel.addVoucher(voucher, file);
        // Column settings are reapplied after every model change.
        configTableColumns(m_VoucherTable);
    }


    // remove spent vouchers from the voucher model
    public void spendVouchers(ArrayList<XMLVoucher> vouchList)
    {
        // A null or empty list is a no-op.
        if (vouchList == null || vouchList.isEmpty())
        {
            return;
        }
        
        m_VoucherModel.removeVouchers(vouchList);
        configTableColumns(m_VoucherTable);
    }


    // store incoming encrypted vouchers for rebuildVoucherList, and reset the cursor
    public void recordVouchers(Hashtable<String,String> vouchers)
    {
        m_IncomingVouchers = vouchers;

        // A null cursor makes this panel inherit its parent's cursor, which ends the wait cursor.
        setCursor(null);
    }


    // handle incoming token list
    public void recordTokens(ArrayList<XMLToken> tokens, int trueCnt)
    {
        // have fresh token list so merge it with extant list where necessary and eliminate spent tokens
        m_TokenModel.mergeTokens(tokens);

        // token-cache code
        SpentTokenCache stc = m_Plugin.getTokenCache();
        String vsNo = m_Plugin.getLoginSecrets().getVSnumber();
        ArrayList<XMLToken> tbPurged = stc.getSpentTokens(vsNo);
        // Cached spent tokens are committed after the merge, so tokens already spent are not
        // offered for new operations.
        m_TokenModel.commitTokens(tbPurged);

        // report tokens which did not parse
        if (trueCnt > tokens.size())
        {
            Log.error((trueCnt - tokens.size())+" tokens in safe did not parse");
            m_Plugin.getTabManager().showError("warning: " + (trueCnt - tokens.size()) + " tokens in safe would not parse");
        }

        setCursor(null);
        // An empty token list returns before pruning, so the spent-token cache is left untouched.
        if (tokens.isEmpty())
        {
            return;
        }

        // keep only cached spent tokens which are no longer in the folder
        tbPurged.removeAll(tokens);

        // see if anything was left, and if so remove it from the cache
        if (stc.removeTokens(tbPurged))
        {
            Log.debug("Removed "+tbPurged.size()+" tokens from SpentTokenCache which are no longer in folder");
        }
    }


    // extract updated vouchers cached in this object and update display
    public void rebuildVoucherList()
    {
        if (m_IncomingVouchers == null || m_IncomingVouchers.isEmpty())
        {
            return;
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        MenuPane mp = m_Plugin.getTabManager().getMenuPane();
        mp.disableMenu();

        VsSecrets secrets = m_Plugin.getLoginSecrets();

        // vouchers already parsed for the same file are reused
        Hashtable<XMLVoucher,String> existingVouchers = m_VoucherModel.getVoucherList();
        // Existing vouchers whose file is not in the incoming set are not carried into this new
        // list.
        Hashtable<XMLVoucher,String> newVouchers = new Hashtable<XMLVoucher,String>();

        // set up decrypting progress bar
        JProgressBar jpb = new JProgressBar();
        jpb.setMinimum(0);
        jpb.setMaximum(m_IncomingVouchers.size());
        jpb.setString("Decoding " + m_IncomingVouchers.size() + " vouchers in safe, please wait");
        jpb.setStringPainted(true);
        jpb.setBackground(Color.LIGHT_GRAY);
        jpb.setFont(M_DataFont);
        jpb.setOpaque(true);
    
        JPanel statBar = m_Plugin.getStatusBar();
        statBar.removeAll();
        statBar.add(jpb);
        statBar.revalidate();
        statBar.repaint();

        // vCnt counts only vouchers that were reused or parsed successfully; failures do not
        // increment it. The progress value therefore advances only on success.
        int vCnt = 0;
        for (String vouchFile : m_IncomingVouchers.keySet())
        {
            // decrypt foreach not found
            jpb.setValue(vCnt+1);

            // A file that already has a parsed voucher is reused rather than decrypted again.
            if (existingVouchers.containsValue(vouchFile))
            {
                vCnt++;

                // so as to not lose vouchers
                for (XMLVoucher keyVouch : existingVouchers.keySet())
                {
                    String value = existingVouchers.get(keyVouch);

                    // slow lookup by value
                    if (value.equals(vouchFile))
                    {
                        newVouchers.put(keyVouch, vouchFile);
                        break;
                    }
                }
                continue;
            }
                
            // else decrypt it
            String encVoucher = m_IncomingVouchers.get(vouchFile);
            // Only files that have not been seen before are decrypted with the safe's private key.
            String decVoucher = EncodingUtils.getStrFromBase64PubkeyEnc(encVoucher, secrets.getPrivKey());

            if (decVoucher == null || decVoucher.isEmpty())
            {
                Log.error("Voucher index " + vCnt + " would not decode with the safe's private key!");
                continue;
            }

            // and parse it
            XMLVoucher vouch = null;
            try
            {
                vouch = XMLVoucher.getVoucherRep(decVoucher);
                vCnt++;
                newVouchers.put(vouch, vouchFile);
            }
            catch (DocumentException de)
            {
                Log.error("Voucher index " + vCnt + " would not parse! XML was: " + decVoucher);
            }
        }

        statBar.remove(jpb);
        m_Plugin.setDefaultStatusBar();
        mp.enableMenu();

        // replace model contents with the rebuilt list
        setCursor(null);
        m_VoucherModel.mergeVouchers(newVouchers);
        configTableColumns(m_VoucherTable);

        // those which didn't get added are bad, could be new format, or crypt probs
        int diff = m_IncomingVouchers.size() - vCnt;
        if (diff > 0)
        {
            Log.error(diff+" vouchers in safe did not decrypt, or parse");
            m_Plugin.getTabManager().showError("warning: " + diff + " vouchers in safe would not decrypt or would not parse");
        }

        // Clearing the set makes a repeated call without new data return early.
        m_IncomingVouchers.clear();
    }


    // update GUI with various/useful stuff returned from reply
    public void processValidateReply(OFSMessage valRep)
    {
        if (valRep == null || !valRep.getOpcode().equalsIgnoreCase("REP_validation"))
        {
            Log.error("processValidateReply, bad input message");
            return;
        }

        ArrayList<XMLVoucher> vList = m_VoucherModel.getCommittedVouchers();

        // error, uncommit vouchers
        if (valRep.getType() == IQ.Type.ERROR)
        {
            m_VoucherModel.uncommitVouchers(vList);

            // and tokens
            ArrayList<XMLToken> tList = m_TokenModel.getCommittedTokens();
            m_TokenModel.uncommitTokens(tList);
            m_TokenTable.clearSelection();
            return;
        }

        // success, vouchers and tokens are spent
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The old vouchers are removed before the block is decrypted. If a later step fails, they
        // are already gone from the list, which is why the remedy given is to log in again.
        m_VoucherModel.removeVouchers(vList);
        configTableColumns(m_VoucherTable);

        // for token GUI
        m_TokenModel.spendTokens(null);
        m_TokenTable.clearSelection();

        VsSecrets secrets = m_Plugin.getLoginSecrets();
        TabManager tm = m_Plugin.getTabManager();
        String err = "error processing validate/split/merge reply";
        String remedy = "log in again to update voucher/token lists";

        String decVal = EncodingUtils.getStrFromBase64PubkeyEnc(valRep.getValidation(), secrets.getPrivKey());
        if (decVal == null || decVal.isEmpty())
        {
            Log.error("Unable to decrypt voucher validate/split/merge reply");
            setCursor(null);
            tm.showError(err, "could not decrypt validation block", remedy);
            return;
        }

        Element valElt = EncodingUtils.buildElement(decVal);
        if (valElt == null)
        {
            Log.error("Unparseable <validation/>");
            setCursor(null);
            tm.showError(err, "validation block did not parse", remedy);
            return;
        }

        Element vListElt = valElt.element("voucherList");
        if (vListElt == null)
        {
            Log.error("Missing <validation/> voucherList");
            setCursor(null);
            tm.showError(err, "new voucher list missing", remedy);
            return;
        }


        // now iterate through <voucherList> to get the new ones
        Iterator vIt = vListElt.elementIterator();
        boolean ok = true;

        // A bad element sets ok to false and is skipped, so the remaining vouchers are still
        // added.
        while (vIt.hasNext())
        {
            Element vElt = (Element)vIt.next();
            // Element names are compared case-insensitively.
            String eltName = vElt.getName().toLowerCase();
            if (!eltName.equals("voucher"))
            {
                ok = false;

                Log.error("Illegal element in <voucherList/> section, "+eltName);
                continue;
            }

            String fname = vElt.attributeValue("filename");
            if (fname == null || fname.isEmpty())
            {
                Log.error("Empty filename attribute in <voucherList>");
                ok = false;
                continue;
            }

            // all ok, voucher and file are well-formed, add it to list
            XMLVoucher vouch = null;
            try
            {
                vouch = XMLVoucher.getVoucherRep(vElt);
            }
            catch (DocumentException de)
            {
                Log.error("Voucher parse error", de);
                ok = false;
                continue;
            }

            addVoucher(vouch, fname);
        }


        setCursor(null);
        if (!ok)
        {
            tm.showError(err, "parse error on one or more vouchers", remedy);
        }

        // display warning popup if user won't have their voucher list updated for a while
        if (valRep.syncPending())
        {
            tm.showError("warning: synchronization pending", "the voucher validate/split/merge succeeded, but the publisher\n" +
                                 "has queued one or more operations due to a connectivity loss at the SDS.",
                                 "wait a few minutes before performing further operations");
        }
    }
}
