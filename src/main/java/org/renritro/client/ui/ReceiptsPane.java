/*
 * Shows the receipts held in a ReceiptTableModel shared with the housekeeping pane, and lets the
 * user reload them, view one as XML or delete a selection. A reload only sends a query through the
 * menu pane. The SDS reply later reaches recordReceipts, which decrypts each stored item with the
 * login private key, parses it and files it in the model under its SDS file name, then queues the
 * receipt-regen transition to show it. A delete sends one REQ_delete_receipts request, and the
 * named files leave the model only if the reply is not an error.
 */
package org.renritro.client.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableColumn;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.EncodingUtils;
import org.renritro.client.Log;
import org.renritro.client.SDSMessage;
import org.renritro.client.SafeClient;
import org.renritro.client.VsSecrets;
import org.renritro.client.XMLReceipt;

/**
 * Work pane listing the receipts stored in the safe's receipt folder, with
 * Show XML and Delete for the selected ones.
 */
public final class ReceiptsPane extends WorkPane
  {
  /**
   * Five entries, one for each of the five column names of ReceiptTableModel, in the same order.
   */
  final String[] M_ReceiptTooltips = { "The safe you paid", "The amount paid",
          "The serial number of the voucher paid", "When the payee picked the payment up",
          "Order or message details sent with the payment" };

  /** The same model HousekeepingPane.getReceiptModel returns. */
  ReceiptTableModel m_ReceiptModel;
  ReceiptRecordTable m_ReceiptRecordTable;
  /** The panel popups are centred on. */
  JPanel m_ReceiptTablePane = new JPanel(new BorderLayout());

  public ReceiptsPane(SafeClient plugin, HomePane home)
    {
    super(plugin, home);
    m_UserInstructs = "These are the receipts you stored for your payments.<br/><br/>Select one "
            + "and click Show XML to see it as signed by the payee, or select some and "
            + "click Delete to remove them from your safe.";
    // The model is fetched rather than created, so this pane and the housekeeping pane show the
    // same data, and a change made through either fires on the one model.
    m_ReceiptModel = plugin.getTabManager().getHousekeepingPane().getReceiptModel();
    m_ReceiptRecordTable = new ReceiptRecordTable(this, m_ReceiptModel);
    // With a row sorter, view rows can differ from model rows, so a selected view row has to be
    // converted to a model index before it is passed to getReceiptAtRow.
    m_ReceiptRecordTable.setAutoCreateRowSorter(true);
    m_ReceiptRecordTable.setPreferredScrollableViewportSize(new Dimension(400, 160));
    m_ReceiptRecordTable.setDefaultRenderer(Date.class, new PaymentRenderer(false));
    m_WorkArea.setBorder(null);
    m_ReceiptTablePane.add(new JScrollPane(m_ReceiptRecordTable), BorderLayout.CENTER);
    }

  @Override
  void prepDisplay()
    {
    startScreen("Receipts");
    setCollapsed(false);
    // Refires the model and installs the header renderers each time the pane is shown.
    rebuildReceiptList();
    m_WorkArea.setViewportView(m_ReceiptTablePane);
    // prepDisplay runs every time the pane is shown, so the old buttons are removed first to keep
    // them from piling up.
    m_ButtonPane.removeAll();
    m_ButtonPane.add(Box.createHorizontalStrut(20));
    JButton query = new JButton(new QueryReceiptsAction(this, "Reload"));
    query.setToolTipText("Read the receipt list again");
    query.setFont(m_Plugin.M_ButtonFont);
    m_ButtonPane.add(query);
    m_ButtonPane.add(Box.createHorizontalStrut(90));
    JButton show = new JButton(new ShowReceiptXmlAction(this, "Show XML"));
    show.setToolTipText("Show the selected receipt as XML");
    show.setFont(m_Plugin.M_ButtonFont);
    m_ButtonPane.add(show);
    m_ButtonPane.add(Box.createHorizontalStrut(20));
    JButton del = new JButton(new DeleteReceiptsAction(this, "Delete"));
    del.setToolTipText("Delete the selected receipts");
    del.setFont(m_Plugin.M_ButtonFont);
    m_ButtonPane.add(del);
    setButtonState(true);
    }

  /** Redraw the receipt table from the model. */
  public void rebuildReceiptList()
    {
    m_ReceiptModel.fireTableDataChanged();
    // One renderer instance is shared by every column header.
    ReceiptHeaderRenderer hdr = new ReceiptHeaderRenderer();
    for (int iii = 0; iii < m_ReceiptRecordTable.getColumnCount(); iii++)
      {
      TableColumn col = m_ReceiptRecordTable.getColumnModel().getColumn(iii);
      col.setHeaderRenderer(hdr);
      }
    // A null cursor makes the home pane inherit its parent's cursor, which clears any busy cursor
    // a caller set.
    m_ParentHome.setCursor(null);
    }

  /** Empty the table, if {@code clear}, before a new listing arrives. */
  void prepReceiptRecords(boolean clear)
    {
    // With false, the existing rows stay as they are.
    if (clear) m_ReceiptModel.clear();
    }

  /** Ask the SDS for the receipt list; the reply comes to recordReceipts. */
  void queryReceipts()
    {
    // The model is not touched here; it changes only when the reply reaches recordReceipts.
    m_Plugin.getTabManager().getMenuPane().queryReceipts();
    }

  /** The SDS receipt list reply: fill the model, then state 11 shows it. */
  public void recordReceipts(SDSMessage rep)
    {
    // An error reply leaves the model as it was.
    if (rep.getType() == IQ.Type.ERROR)
      {
      showError("cannot list receipts", rep.getErrmsg());
      return;
      }
    // The model is emptied before refilling, so receipts no longer in the listing do not linger.
    m_ReceiptModel.clear();
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    for (Map.Entry<String, String> item : rep.getItems().entrySet())
      {
      // Each item maps an SDS file name to an encrypted receipt. A null decryption or an
      // unparsable receipt is logged under its file name and skipped, so one bad item does not
      // stop the rest.
      String xml = EncodingUtils.getStrFromBase64PubkeyEnc(item.getValue(), secrets.getPrivKey());
      XMLReceipt rct = xml == null ? null : XMLReceipt.getReceiptRep(xml, null);
      if (rct != null) m_ReceiptModel.addReceipt(rct, item.getKey());
      else Log.error("Unreadable stored receipt " + item.getKey());
      }
    TabManager tm = m_Plugin.getTabManager();
    tm.queueTransition(new Integer(TabManager.M_WORK_RECEIPT_REGEN));
    tm.makeTransition();
    }

  /** Delete the receipts stored under these SDS file names, and drop them from the table. */
  void deleteSelectedReceipts(ArrayList<String> files)
    {
    // Reuses the open SDS connection or tries to open one; if neither works, nothing is sent.
    XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
    if (sdsConn == null) sdsConn = m_Plugin.openSDS();
    if (sdsConn == null)
      {
      showError("cannot delete receipts", "SDS unavailable", "try again later");
      return;
      }
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    SDSMessage del = new SDSMessage();
    del.setType(IQ.Type.SET);
    del.setFrom(sdsConn.getUser());
    del.setTo(sdsConn.getServiceName());
    del.setPacketID("rdel_" + m_Plugin.getVsState().getNextSDSid());
    del.setOpcode("REQ_delete_receipts");
    // The folder index and read-write capability come from the login secrets and name the receipt
    // folder the delete applies to.
    del.setFolder_index(new String(secrets.getReceiptIndex()));
    del.setReadwritecap(new String(secrets.getReceiptRWCap()));
    // One "file" item per name; an empty list still sends a request with no items.
    for (String file : files) del.addItem("file", file);
    SDSMessage rep = m_Plugin.getSDSListener().send(sdsConn, del, true, "REP_receipts_deleted");
    // The cursor is reset before the reply is checked, so it is cleared on both the error and the
    // success path.
    m_ParentHome.setCursor(null);
    if (rep.getType() == IQ.Type.ERROR)
      {
      showError("cannot delete receipts", rep.getErrmsg());
      return;
      }
    // The model changes only after success; every entry whose file name is in files is dropped.
    m_ReceiptModel.removeFiles(files);
    rebuildReceiptList();
    }
  }
