package org.renritro.client.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.EncodingUtils;
import org.renritro.client.Log;
import org.renritro.client.SDSMessage;
import org.renritro.client.SafeClient;
import org.renritro.client.VsSecrets;
import org.renritro.client.VsState;
import org.renritro.client.XMLConfirmPayment;
import org.renritro.client.XMLPayment;
import org.renritro.client.XMLPendingPayment;
import org.renritro.client.XMLReceipt;

/**
 * Work pane of the housekeeping items: the records addressed to this safe on
 * the DHT (incoming payments, receipts, payment confirmations) and the
 * outstanding payments of this safe, whose expired ones may be reclaimed.
 * Items are processed one by one, either automatically (per the preference)
 * or as the user picks them from the two tables.
 */
public final class HousekeepingPane extends WorkPane
  {
  final String[] M_DHTTooltips = { "The kind of record", "The record's DHT number",
          "The other safe in the transaction", "When the record expires" };
  final String[] M_PaymentTooltips = { "The safe paid", "The amount paid",
          "The serial number of the voucher held for the payee",
          "When the payee's claim expires and you may reclaim the payment",
          "Order or message details sent with the payment" };

  DHTTableModel m_DhtTablemodel;
  DhtRecordTable m_DhtRecordTable;
  PaymentTableModel m_PaymentRecordModel;
  PaymentRecordTable m_PaymentRecordTable;
  /** The expired payment picked for reclaiming, shown by UnclaimedPane. */
  XMLPayment m_SelectedPayment;
  boolean m_UserSpecifiedDhtQuery;
  /** Set when the user asked for the query, so that an empty result is reported. */
  boolean m_UserSpecifiedQuery;

  /** Outstanding payments mapped to their file names in the safe. */
  private Hashtable<XMLPayment, String> m_Payments = new Hashtable<XMLPayment, String>();
  private ReceiptTableModel m_ReceiptModel = new ReceiptTableModel();
  private XMLReceipt m_ReceiptRecord;
  private XMLPendingPayment m_PendingPayment;
  private XMLConfirmPayment m_Confirmation;
  /** Key (see itemKey) of the item now shown, and of the items put off until later. */
  private String m_CurrentItem;
  private HashSet<String> m_Deferred = new HashSet<String>();
  private boolean m_Automating;

  public HousekeepingPane(SafeClient plugin, HomePane home)
    {
    super(plugin, home);
    m_UserInstructs = "These are the items waiting for you: payments to accept, receipts "
            + "and confirmations of your payments, and payments the payee never claimed."
            + "<br/><br/>Select an item and click Process, or Reclaim for an expired payment.";
    m_PaymentRecordModel = new PaymentTableModel(m_Payments);
    m_PaymentRecordTable = new PaymentRecordTable(this, m_PaymentRecordModel);
    m_PaymentRecordTable.setDefaultRenderer(Date.class, new PaymentRenderer(true));
    m_PaymentRecordTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_PaymentRecordTable.setPreferredScrollableViewportSize(new Dimension(400, 54));
    m_DhtTablemodel = new DHTTableModel(new Object[0], null);
    m_DhtRecordTable = new DhtRecordTable(this, m_DhtTablemodel);
    m_DhtRecordTable.setDefaultRenderer(Date.class, new DHTRenderer(true));
    m_DhtRecordTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_DhtRecordTable.setAutoCreateRowSorter(true);
    m_DhtRecordTable.setPreferredScrollableViewportSize(new Dimension(400, 54));
    m_WorkArea.setBorder(null);
    }

  public PaymentTableModel getPaymentModel()
    {
    return m_PaymentRecordModel;
    }

  /** The stored receipts; ReceiptsPane shows the same model. */
  public ReceiptTableModel getReceiptModel()
    {
    return m_ReceiptModel;
    }

  /** The receipt now in process, for NewReceiptPane. */
  public XMLReceipt getReceiptRecord()
    {
    return m_ReceiptRecord;
    }

  /** The incoming payment now in process, for IncomingPane. */
  public XMLPendingPayment getPendingPayment()
    {
    return m_PendingPayment;
    }

  /** The payment confirmation now in process, for ConfirmPane. */
  public XMLConfirmPayment getConfirmation()
    {
    return m_Confirmation;
    }

  /** The expired payment now in process, for UnclaimedPane. */
  public XMLPayment getSelectedPayment()
    {
    return m_SelectedPayment;
    }

  /** True while items are processed without asking the user. */
  public boolean automating()
    {
    return m_Automating;
    }

  /** Start a processing round: automatic or manual per the preference, nothing put off. */
  public void initProcessing()
    {
    m_Automating = m_Plugin.getUserPreferences().getAutoHousekeeping();
    m_Deferred.clear();
    }

  /** Rebuild the payment table from the payment list. */
  public void updatePaymentRecords()
    {
    m_PaymentRecordModel.fireTableDataChanged();
    }

  /** Rebuild the DHT table from the raw records the DHT listener holds. */
  public void updateDHTrecords()
    {
    ConcurrentHashMap<Integer, String> raw = m_Plugin.getDHTListener().getDHTrecs();
    ArrayList<Object> recs = new ArrayList<Object>(raw.size());
    for (Map.Entry<Integer, String> ent : new TreeMap<Integer, String>(raw).entrySet())
      {
      Object rec = parseDHTrecord(ent.getValue(), ent.getKey());
      if (rec != null) recs.add(rec);
      }
    m_DhtTablemodel = new DHTTableModel(recs.toArray(), m_Plugin.getLoginSecrets().getPubKey());
    m_DhtRecordTable.setModel(m_DhtTablemodel);
    }

  /** One DHT record by its root element: pendingPayment, receipt or confirmPayment. */
  static Object parseDHTrecord(String xml, Integer id)
    {
    String rec = xml.trim();
    if (rec.startsWith("<pendingPayment"))
      return XMLPendingPayment.getPendingPaymentRep(rec, id);
    if (rec.startsWith("<receipt"))
      return XMLReceipt.getReceiptRep(rec, id);
    if (rec.startsWith("<confirmPayment"))
      return XMLConfirmPayment.getConfirmPaymentRep(rec, id);
    Log.error("Unknown DHT record " + id + ": " + rec);
    return null;
    }

  private static String itemKey(Object item)
    {
    if (item instanceof XMLPendingPayment) return "dht" + ((XMLPendingPayment) item).getDHTid();
    if (item instanceof XMLConfirmPayment) return "dht" + ((XMLConfirmPayment) item).getDHTid();
    if (item instanceof XMLReceipt) return "dht" + ((XMLReceipt) item).getDHTid();
    return "pmt" + ((XMLPayment) item).getSerialNumber();
    }

  /** The items still to do: DHT records, then expired payments, less those put off. */
  private ArrayList<Object> pendingItems()
    {
    ArrayList<Object> items = new ArrayList<Object>();
    for (int iii = 0; iii < m_DhtTablemodel.getRowCount(); iii++)
      items.add(m_DhtTablemodel.getRecordAtRow(iii));
    for (XMLPayment pmt : m_Payments.keySet())
      if (pmt.isExpired()) items.add(pmt);
    ArrayList<Object> left = new ArrayList<Object>(items.size());
    for (Object item : items)
      if (!m_Deferred.contains(itemKey(item))) left.add(item);
    return left;
    }

  /**
   * Go on with housekeeping: with nothing left, back to the menu; otherwise
   * the next item when automating, else the list of items for the user.
   */
  public void doHousekeeping()
    {
    m_Plugin.setDefaultStatusBar();
    m_ParentHome.setCursor(null);
    TabManager tm = m_Plugin.getTabManager();
    if (pendingItems().isEmpty())
      {
      m_CurrentItem = null;
      m_Deferred.clear();
      m_ParentHome.setWorkPane(tm.getMenuPane());
      if (m_UserSpecifiedQuery) tm.showInfo("There are no housekeeping items to process.");
      m_UserSpecifiedQuery = false;
      return;
      }
    m_UserSpecifiedQuery = false;
    if (m_Automating) processNextItem(0);
    else m_ParentHome.setWorkPane(this);
    }

  /**
   * Show the pane for item {@code idx} of the items left; -1 puts off the
   * current item and goes on with the rest.
   */
  public void processNextItem(int idx)
    {
    if (idx < 0)
      {
      if (m_CurrentItem != null) m_Deferred.add(m_CurrentItem);
      doHousekeeping();
      return;
      }
    ArrayList<Object> items = pendingItems();
    if (idx >= items.size())
      {
      doHousekeeping();
      return;
      }
    Object item = items.get(idx);
    if (item instanceof XMLPendingPayment) setupNextScreen((XMLPendingPayment) item);
    else if (item instanceof XMLReceipt) setupNextScreen((XMLReceipt) item);
    else if (item instanceof XMLConfirmPayment) setupNextScreen((XMLConfirmPayment) item);
    else setupNextScreen((XMLPayment) item);
    }

  private void goState(int state, Object item)
    {
    m_CurrentItem = itemKey(item);
    TabManager tm = m_Plugin.getTabManager();
    tm.queueTransition(new Integer(state));
    tm.makeTransition();
    }

  void setupNextScreen(XMLPendingPayment pend)
    {
    m_PendingPayment = pend;
    goState(29, pend);
    }

  void setupNextScreen(XMLReceipt rct)
    {
    m_ReceiptRecord = rct;
    goState(30, rct);
    }

  void setupNextScreen(XMLConfirmPayment conf)
    {
    m_Confirmation = conf;
    goState(34, conf);
    }

  void setupNextScreen(XMLPayment pmt)
    {
    m_SelectedPayment = pmt;
    goState(31, pmt);
    }

  /** Drop a receipt that has been stored or discarded from the items waiting. */
  public void discardReceipt(XMLReceipt rct)
    {
    if (rct == null) return;
    if (rct == m_ReceiptRecord) m_ReceiptRecord = null;
    if (rct.getDHTid() != null) m_Plugin.getDHTListener().getDHTrecs().remove(rct.getDHTid());
    }

  /** Query the DHT for new records in the background; the reply goes on with housekeeping. */
  public void refreshDHT(final boolean noHKP)
    {
    m_UserSpecifiedQuery = true;
    new Thread(new Runnable()
      {
      public void run()
        {
        m_Plugin.getTabManager().queryDHTrecords(noHKP);
        }
      }).start();
    }

  /** The Refresh button: query the DHT again and process what comes. */
  void refreshReceivables()
    {
    m_ParentHome.setCursor(M_WaitCursor);
    refreshDHT(false);
    initProcessing();
    }

  /** Show the DHT table, emptied first if {@code clear}, while a query runs. */
  void prepDHTrecords(boolean clear)
    {
    if (clear)
      {
      m_DhtTablemodel = new DHTTableModel(new Object[0], null);
      m_DhtRecordTable.setModel(m_DhtTablemodel);
      }
    m_UserSpecifiedQuery = true;
    }

  /** Show the payment table, emptied first if {@code clear}, while a query runs. */
  void prepPaymentRecords(boolean clear)
    {
    if (clear)
      {
      m_Payments.clear();
      m_PaymentRecordModel.fireTableDataChanged();
      }
    m_UserSpecifiedQuery = true;
    }

  /**
   * Ask the SDS for the outstanding payments in this safe; the reply
   * (recordPayments) fills the payment model. Waits for it if {@code forceSync}.
   */
  public void queryPayments(boolean forceSync)
    {
    XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
    if (sdsConn == null) sdsConn = m_Plugin.openSDS();
    if (sdsConn == null)
      {
      Log.error("Cannot list payments without SDS connection");
      showError("cannot list outstanding payments", "SDS unavailable", "try again later");
      return;
      }
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    VsState state = m_Plugin.getVsState();
    SDSMessage getPmts = new SDSMessage();
    getPmts.setType(IQ.Type.GET);
    getPmts.setFrom(sdsConn.getUser());
    getPmts.setTo(sdsConn.getServiceName());
    getPmts.setPacketID("plist_" + state.getNextSDSid());
    getPmts.setOpcode("REQ_list_payments");
    getPmts.setFolder_index(new String(secrets.getVoucherIndex()));
    getPmts.setReadcap(new String(secrets.getVoucherReadCap()));
    SDSMessage rep = m_Plugin.getSDSListener().send(sdsConn, getPmts, forceSync,
            "REP_payment_list");
    if (rep != null) m_Plugin.getSDSListener().processPacket(rep);
    }

  /** The SDS payments list reply: fill the payment model, then state 12. */
  public void recordPayments(SDSMessage rep)
    {
    if (rep.getType() == IQ.Type.ERROR)
      {
      Log.error("Payment list error " + rep.getErrcode() + ": " + rep.getErrmsg());
      m_Plugin.getTabManager().showError("cannot list outstanding payments",
              rep.getErrmsg());
      }
    else
      {
      m_Payments.clear();
      VsSecrets secrets = m_Plugin.getLoginSecrets();
      for (Map.Entry<String, String> item : rep.getItems().entrySet())
        {
        String xml = EncodingUtils.getStrFromBase64PubkeyEnc(item.getValue(),
                secrets.getPrivKey());
        XMLPayment pmt = xml == null ? null : XMLPayment.getPaymentRep(xml);
        if (pmt != null) m_Payments.put(pmt, item.getKey());
        else Log.error("Unreadable outstanding payment " + item.getKey());
        }
      }
    TabManager tm = m_Plugin.getTabManager();
    tm.queueTransition(new Integer(TabManager.M_WORK_PAYMENT_REGEN));
    tm.makeTransition();
    }

  /**
   * Delete an outstanding payment from the safe. If {@code sync}, return the
   * reply; otherwise the SDS listener gets it (processDelPendPmtReply).
   */
  public SDSMessage sendDelPendPmt(XMLPayment pmt, boolean sync)
    {
    XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
    if (sdsConn == null) sdsConn = m_Plugin.openSDS();
    if (sdsConn == null || pmt == null || !m_Payments.containsKey(pmt))
      {
      Log.error("Cannot delete outstanding payment: no SDS connection or no such payment");
      return null;
      }
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    SDSMessage del = new SDSMessage();
    del.setType(IQ.Type.SET);
    del.setFrom(sdsConn.getUser());
    del.setTo(sdsConn.getServiceName());
    del.setPacketID("pdel_" + m_Plugin.getVsState().getNextSDSid());
    del.setOpcode("REQ_delete_payment");
    del.setFolder_index(new String(secrets.getVoucherIndex()));
    del.setReadwritecap(new String(secrets.getVouchRWCap()));
    del.setFilename(m_Payments.get(pmt));
    return m_Plugin.getSDSListener().send(sdsConn, del, sync, "REP_payment_deleted");
    }

  /** An asynchronous delete reply: drop the payment from the list on success. */
  public void processDelPendPmtReply(SDSMessage rep)
    {
    if (rep.getType() == IQ.Type.ERROR)
      {
      showError("unable to remove outstanding payment", rep.getErrmsg());
      return;
      }
    m_Payments.values().remove(rep.getFilename());
    updatePaymentRecords();
    }

  /** Drop a payment from the list once the network no longer holds it. */
  void removePayment(XMLPayment pmt)
    {
    m_Payments.remove(pmt);
    updatePaymentRecords();
    }

  /** The two tables, each with its query buttons, and the process buttons. */
  @Override
  void prepDisplay()
    {
    startScreen("Housekeeping");

    JPanel tables = new JPanel(new GridLayout(2, 1));
    JPanel dhtPane = new JPanel(new BorderLayout());
    JPanel dhtBar = new JPanel();
    dhtBar.add(new JLabel("New records for your safe"));
    dhtBar.add(LoginPane.button(m_Plugin, new QueryDhtRecordsAction(this, "Query"),
            "Query the DHT for new records"));
    dhtPane.add(dhtBar, BorderLayout.NORTH);
    dhtPane.add(new JScrollPane(m_DhtRecordTable), BorderLayout.CENTER);
    tables.add(dhtPane);
    JPanel pmtPane = new JPanel(new BorderLayout());
    JPanel pmtBar = new JPanel();
    pmtBar.add(new JLabel("Outstanding payments"));
    pmtBar.add(LoginPane.button(m_Plugin, new QueryPaymentsAction(this, "Query"),
            "List your outstanding payments"));
    pmtBar.add(LoginPane.button(m_Plugin, new RefreshPaymentsAction(this, "Refresh"),
            "Read the outstanding payments again"));
    pmtPane.add(pmtBar, BorderLayout.NORTH);
    pmtPane.add(new JScrollPane(m_PaymentRecordTable), BorderLayout.CENTER);
    tables.add(pmtPane);
    m_WorkArea.setViewportView(tables);

    m_ButtonPane.removeAll();
    m_ButtonPane.add(Box.createHorizontalStrut(20));
    m_ButtonPane.add(LoginPane.button(m_Plugin, new ProcessDhtRecordAction(this, "Process Record"),
            "Process the selected DHT record"));
    m_ButtonPane.add(Box.createHorizontalStrut(20));
    m_ButtonPane.add(LoginPane.button(m_Plugin, new ProcessPendingPaymentAction(this, "Reclaim Payment"),
            "Reclaim the selected expired payment"));
    m_ButtonPane.add(Box.createHorizontalStrut(20));
    m_ButtonPane.add(LoginPane.button(m_Plugin, new RefreshAction(this, "Refresh"), "Check for new items"));
    }
  }
