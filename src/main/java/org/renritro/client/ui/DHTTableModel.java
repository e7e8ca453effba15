/*
 * Exposes an array of pending-payment, receipt and payment-confirmation records to a JTable as
 * four read-only columns: record type label, DHT id, counterparty and an expiry Date. getValueAt
 * first identifies the row's record class, then uses the requested column to pick the matching
 * accessor. getColumnClass samples row 0 so the table can choose a renderer by value type. The
 * constructor stores the caller's array itself rather than a copy, and finalize clears its slots.
 */
package org.renritro.client.ui;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

import org.renritro.client.Log;
import org.renritro.client.XMLConfirmPayment;
import org.renritro.client.XMLPendingPayment;
import org.renritro.client.XMLReceipt;

/** TableModel-compliant model class for the DHT table, backed by an array
 * of DHT records.
 * 
 */
public final class DHTTableModel extends AbstractTableModel
{
    /**
     * The order here fixes the column indices 0 to 3 that getValueAt switches on.
     */
    private final String[] M_ColumnNames= 
            { "Record type", "ID Number", "Counterparty", "Exp. date" };
    /**
     * Entries must be one of the three record classes; any other object makes every column of its
     * row read as null.
     */
    private Object[] m_DHTRecords= null;
    private PublicKey m_SigKey= null;

    public DHTTableModel(Object[] records, PublicKey pubKey)
    {
        m_DHTRecords= records;
        m_SigKey= pubKey;
    }

    // TableModel methods must be implemented by all subclasses
    public int getRowCount()
    {
        if (m_DHTRecords != null) return m_DHTRecords.length; else return 0;
    }

    public int getColumnCount()
    {
        return M_ColumnNames.length;
    }

    public String getColumnName(int col)
    {
        if (col >= 0 && col < M_ColumnNames.length)
            return M_ColumnNames[col]; else
            return null;
    }

    public Object getValueAt(int row, int col)
    {
        // No array, or an out-of-range row or column, yields null instead of throwing.
        if (m_DHTRecords != null && row < m_DHTRecords.length && row >= 0 && col >= 0 && col < M_ColumnNames.length)
        {
            Object ret= null;
            XMLPendingPayment pendPay= null;
            XMLReceipt receipt= null;
            XMLConfirmPayment confPay= null;
            // Codes 1 to 3 record which class matched, so the per-column switches below use the
            // one typed reference that is non-null.
            int type= 0;
            Object rec= m_DHTRecords[row];
            if (rec instanceof XMLPendingPayment) { pendPay= (XMLPendingPayment)rec; type=1;}
            else if (rec instanceof XMLReceipt) { receipt= (XMLReceipt)rec; type=2;}
            else if (rec instanceof XMLConfirmPayment) { confPay= (XMLConfirmPayment)rec; type=3;}
            else
            {
                Log.error("Unrecognized DHT record type encountered in table model");
                return null;
            }
            switch (col)
            {
                case 0: String recType= null;
                        switch (type)
                        {
                            case 1: recType= "Incoming Payment"; break;
                            case 2: recType= "Receipt"; break;
                            case 3: recType= "Payment Confirmation"; break;
                            default : break;
                        }
                        ret= recType;
                        break;
                case 1: switch(type)
                        {
                            case 1: ret= pendPay.getDHTid(); break;
                            case 2: ret= receipt.getDHTid(); break;
                            case 3: ret= confPay.getDHTid(); break;
                            default : break;
                        }
                        break;
                case 2: String counterparty= null;
                        switch (type)
                        {
                            case 1: counterparty= pendPay.getPayer(); break;
                            case 2: counterparty= receipt.getPayee(); break;
                            case 3: counterparty= confPay.getPayee(); break;
                            default : break;
                        }
                        ret= counterparty;
                        break;
                // Starts at the epoch, so a record whose TTL is 0 gets an expiry in the past and
                // renders as expired.
                case 3: Date exp= new Date(0);
                        switch (type)
                        {
                            // The TTL goes to Date unchanged, so it is read as an absolute time in
                            // milliseconds since the epoch, not as a duration.
                            case 1: if (pendPay.getTTL() != 0) exp= new Date(pendPay.getTTL()); break;
                            // Receipts carry no TTL; expiry is their timestamp in seconds plus
                            // seven days, then scaled to ms, e.g. timestamp 1,000,000 gives
                            // (1,000,000 + 604,800) * 1000 = 1,604,800,000 ms.
                            case 2: exp= new Date((receipt.getTimestamp() + (7 * 24 * 60 * 60L)) * 1000L); break;
                            case 3: if (confPay.getTTL() != 0) exp= new Date(confPay.getTTL());  break;
                            default: break;
                        }
                        ret= exp;
                        break;
                default : Log.error("Impossible column number, " + col); break;                
            }
            return ret;
        }
        return null;
    }
    
    public Class getColumnClass(int col)
    {
        String dummy= "";
        // The column class comes from row 0. An empty model, or a row 0 with no value, reports
        // String.
        Object first= (m_DHTRecords == null || m_DHTRecords.length == 0) ? null : getValueAt(0, col);
        return first == null ? dummy.getClass() : first.getClass();
    }
    
    // Accessor method for individual records.
    public Object getRecordAtRow(int row)
    {
        // Returns the raw record so callers can act on a chosen row, using the same bounds rule as
        // getValueAt and null when out of range.
        if (m_DHTRecords != null && row < m_DHTRecords.length && row >= 0)
            return m_DHTRecords[row]; else
            return null;
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            // Nulling the slots also empties the caller's array, because it is the same object;
            // super.finalize still runs via finally if this throws.
            if (m_DHTRecords != null && m_DHTRecords.length > 0)
                Arrays.fill(m_DHTRecords, null);
        } finally { super.finalize(); }
    }
    
    
}
