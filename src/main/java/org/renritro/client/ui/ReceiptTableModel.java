package org.renritro.client.ui;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

import org.renritro.client.XMLReceipt;

/**
 * Table model over the stored receipts, each mapped to its SDS file name.
 * Row order is the key-set order of the Hashtable, as in PaymentTableModel.
 */
public final class ReceiptTableModel extends AbstractTableModel
{
  private final String[] M_ColumnNames =
          { "Payee", "Amount", "Serial no.", "Picked up", "Transaction info" };

  private Hashtable<XMLReceipt, String> m_ReceiptList =
          new Hashtable<XMLReceipt, String>();

  public int getRowCount()
  {
    return m_ReceiptList.size();
  }

  public int getColumnCount()
  {
    return M_ColumnNames.length;
  }

  @Override
  public String getColumnName(int col)
  {
    return M_ColumnNames[col];
  }

  public Object getValueAt(int row, int col)
  {
    XMLReceipt rct = getReceiptAtRow(row);
    if (rct == null) return null;
    switch (col)
    {
      case 0: return rct.getPayee();
      case 1: return rct.getQuantity() + " " + rct.getDisplayUnits();
      case 2: return rct.getVoucherSerial();
      case 3: return new Date(rct.getTimestamp() * 1000L);
      default:
        StringBuilder info = new StringBuilder(128);
        for (String fld : rct.getBaggageList().keySet())
          if (!fld.equals("field_names"))
            info.append(fld.substring(1) + ": " + rct.getBaggageList().get(fld) + " | ");
        return info.toString();
    }
  } // --- end of getValueAt() ---

  /** The receipts mapped to their SDS file names. */
  public Hashtable<XMLReceipt, String> getReceiptList()
  {
    return m_ReceiptList;
  }

  public XMLReceipt getReceiptAtRow(int row)
  {
    if (row < 0 || row >= m_ReceiptList.size()) return null;
    return new ArrayList<XMLReceipt>(m_ReceiptList.keySet()).get(row);
  } // --- end of getReceiptAtRow() ---

  /** Add a receipt stored under the SDS file name {@code file}. */
  public void addReceipt(XMLReceipt rct, String file)
  {
    if (rct == null || file == null) return;
    m_ReceiptList.put(rct, file);
    fireTableDataChanged();
  } // --- end of addReceipt() ---

  /** Drop every receipt, before a new listing fills the model. */
  public void clear()
  {
    m_ReceiptList.clear();
    fireTableDataChanged();
  } // --- end of clear() ---

  /** Drop the receipts stored under the given SDS file names. */
  public void removeFiles(ArrayList<String> files)
  {
    m_ReceiptList.values().removeAll(files);
    fireTableDataChanged();
  } // --- end of removeFiles() ---
} // --- end of class ReceiptTableModel ---
