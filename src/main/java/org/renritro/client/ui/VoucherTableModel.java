package org.renritro.client.ui;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.table.AbstractTableModel;

import org.renritro.client.AssetPriceCache;
import org.renritro.client.Log;
import org.renritro.client.SafeClient;
import org.renritro.client.VPAssetConfig;
import org.renritro.client.XMLVoucher;

/**
 * The safe's vouchers, each with the file that holds it. The table shows the selected issuer's
 * vouchers that are not committed to a pending operation: select box, amount, equivalent value in
 * the preferred currency, expiration. Select modes: 0 none (the table's own row selection is used),
 * 1 any number of vouchers (check boxes), 2 one voucher (radio buttons).
 */
public class VoucherTableModel extends AbstractTableModel
{
    // all vouchers of the safe, with their file names
    private Hashtable<XMLVoucher,String> m_Vouchers;

    // publisher's key, vouchers must bear its signature
    private PublicKey m_VPKey;

    private SafeClient m_Plugin;

    // vouchers sent off in a request whose reply is awaited
    private ArrayList<XMLVoucher> m_Committed = new ArrayList<XMLVoucher>();

    // selected vouchers, in the order they were selected
    private ArrayList<XMLVoucher> m_Selected = new ArrayList<XMLVoucher>();

    // the rows shown: selected issuer's uncommitted vouchers, earliest expiration first
    private ArrayList<XMLVoucher> m_Rows = new ArrayList<XMLVoucher>();

    private String m_SelectedIssuer = "";
    private int m_SelectMode;
    private String m_EquivCurrency = "";


    public VoucherTableModel(Hashtable<XMLVoucher,String> vouchers, PublicKey vpKey, SafeClient plugin)
    {
        m_Vouchers = vouchers;
        m_VPKey = vpKey;
        m_Plugin = plugin;
        buildRows();
    }


    // rebuild the shown rows after any change of vouchers, commits or issuer
    private void buildRows()
    {
        m_Rows.clear();
        for (XMLVoucher vouch : m_Vouchers.keySet())
        {
            if (vouch.getIssuer().equals(m_SelectedIssuer) && !m_Committed.contains(vouch))
            {
                m_Rows.add(vouch);
            }
        }
        Collections.sort(m_Rows, new Comparator<XMLVoucher>()
        {
            public int compare(XMLVoucher a, XMLVoucher b)
            {
                int cmp = a.getExpiration().compareTo(b.getExpiration());
                return (cmp != 0) ? cmp : a.getSerial().compareTo(b.getSerial());
            }
        });
        m_Selected.retainAll(m_Rows);
        fireTableDataChanged();
    } // --- end of buildRows() ---


    // a voucher is only taken when it bears the publisher's signature
    private boolean checkVoucher(XMLVoucher vouch)
    {
        if (vouch.checkSignature(m_VPKey))
        {
            return true;
        }
        Log.error("Voucher " + vouch.getSerial() + " does not bear the publisher's signature, ignored");
        return false;
    } // --- end of checkVoucher() ---


    public void addVoucher(XMLVoucher vouch, String file)
    {
        if (checkVoucher(vouch))
        {
            m_Vouchers.put(vouch, file);
            buildRows();
        }
    } // --- end of addVoucher() ---


    // replace the vouchers by a freshly read list; commits and selections of vouchers kept stay
    public void mergeVouchers(Hashtable<XMLVoucher,String> vouchers)
    {
        Hashtable<XMLVoucher,String> kept = new Hashtable<XMLVoucher,String>();
        for (Map.Entry<XMLVoucher,String> ent : vouchers.entrySet())
        {
            if (m_Vouchers.containsKey(ent.getKey()) || checkVoucher(ent.getKey()))
            {
                kept.put(ent.getKey(), ent.getValue());
            }
        }
        m_Vouchers.clear();
        m_Vouchers.putAll(kept);
        m_Committed.retainAll(kept.keySet());
        buildRows();
    } // --- end of mergeVouchers() ---


    public void removeVouchers(ArrayList<XMLVoucher> vouchers)
    {
        for (XMLVoucher vouch : vouchers)
        {
            m_Vouchers.remove(vouch);
        }
        m_Committed.removeAll(vouchers);
        buildRows();
    } // --- end of removeVouchers() ---


    public void commitVouchers(ArrayList<XMLVoucher> vouchers)
    {
        for (XMLVoucher vouch : vouchers)
        {
            if (!m_Committed.contains(vouch))
            {
                m_Committed.add(vouch);
            }
        }
        buildRows();
    } // --- end of commitVouchers() ---


    public void uncommitVouchers(ArrayList<XMLVoucher> vouchers)
    {
        m_Committed.removeAll(vouchers);
        buildRows();
    } // --- end of uncommitVouchers() ---


    public ArrayList<XMLVoucher> getCommittedVouchers()
    {
        return new ArrayList<XMLVoucher>(m_Committed);
    }


    // the live list of all vouchers and their files
    public Hashtable<XMLVoucher,String> getVoucherList()
    {
        return m_Vouchers;
    }


    public void selectIssuer(String issuer)
    {
        m_SelectedIssuer = (issuer == null) ? "" : issuer;
        buildRows();
    }


    public String getSelectedIssuer()
    {
        return m_SelectedIssuer;
    }


    // the vouchers shown for the selected issuer, with their files
    public Hashtable<XMLVoucher,String> getIssuerVouchers()
    {
        Hashtable<XMLVoucher,String> issVouchers = new Hashtable<XMLVoucher,String>();
        for (XMLVoucher vouch : m_Rows)
        {
            issVouchers.put(vouch, m_Vouchers.get(vouch));
        }
        return issVouchers;
    } // --- end of getIssuerVouchers() ---


    // total amount of the vouchers shown
    public double getVoucherSum()
    {
        double sum = 0.0;
        for (XMLVoucher vouch : m_Rows)
        {
            sum += vouch.getNPV();
        }
        return sum;
    } // --- end of getVoucherSum() ---


    public XMLVoucher getFirstVoucher()
    {
        return m_Rows.isEmpty() ? null : m_Rows.get(0);
    }


    public XMLVoucher getVoucherAtRow(int row)
    {
        return (row < 0 || row >= m_Rows.size()) ? null : m_Rows.get(row);
    }


    public void setSelectMode(int mode)
    {
        m_SelectMode = mode;
        fireTableDataChanged();
    }


    public int getSelectMode()
    {
        return m_SelectMode;
    }


    public ArrayList<XMLVoucher> getSelectedVouchers()
    {
        return new ArrayList<XMLVoucher>(m_Selected);
    }


    public void deselectAll()
    {
        m_Selected.clear();
        fireTableDataChanged();
    }


    public void deselectVoucher(XMLVoucher vouch)
    {
        m_Selected.remove(vouch);
        fireTableDataChanged();
    }


    // set the currency of the equivalent-value column; the columns are rebuilt for the new header
    public void setEquivHeader(String currency)
    {
        m_EquivCurrency = (currency == null) ? "" : currency;
        fireTableStructureChanged();
    }


    public int getRowCount()
    {
        return m_Rows.size();
    }


    public int getColumnCount()
    {
        return 4;
    }


    public String getColumnName(int col)
    {
        switch (col)
        {
            case 0: return "Sel";
            case 1: return "Amount";
            case 2: return "Equiv. " + m_EquivCurrency;
            default: return "Expires";
        }
    } // --- end of getColumnName() ---


    public Class<?> getColumnClass(int col)
    {
        switch (col)
        {
            case 0: return (m_SelectMode == 2) ? JRadioButton.class : JCheckBox.class;
            case 1:
            case 2: return Double.class;
            default: return Date.class;
        }
    } // --- end of getColumnClass() ---


    public Object getValueAt(int row, int col)
    {
        XMLVoucher vouch = m_Rows.get(row);
        switch (col)
        {
            case 0: return Boolean.valueOf(m_Selected.contains(vouch));
            case 1: return Double.valueOf(vouch.getNPV());
            case 2: return equivValue(vouch);
            default: return vouch.getExpiration();
        }
    } // --- end of getValueAt() ---


    // value in the preferred currency, or null without a price
    private Double equivValue(XMLVoucher vouch)
    {
        AssetPriceCache apc = m_Plugin.getPricingModule();
        if (apc == null)
        {
            return null;
        }
        String lookUnits = VPAssetConfig.getPriceLookupUnits(vouch.getAsset(), vouch.getUnits());
        // a currency that is the lookup units themselves (GAU) needs no price
        Double price = lookUnits.equalsIgnoreCase(m_EquivCurrency) ? Double.valueOf(1.0)
                       : apc.getRelativePrice(lookUnits, m_EquivCurrency);
        return (price == null) ? null : Double.valueOf(vouch.getNPV() * price.doubleValue());
    } // --- end of equivValue() ---


    public boolean isCellEditable(int row, int col)
    {
        return col == 0 && m_SelectMode != 0;
    }


    // the select column: mode 2 keeps a single selection
    public void setValueAt(Object value, int row, int col)
    {
        if (col != 0 || row < 0 || row >= m_Rows.size())
        {
            return;
        }
        XMLVoucher vouch = m_Rows.get(row);
        m_Selected.remove(vouch);
        if (Boolean.TRUE.equals(value))
        {
            if (m_SelectMode == 2)
            {
                m_Selected.clear();
            }
            m_Selected.add(vouch);
        }
        fireTableDataChanged();
    } // --- end of setValueAt() ---
}
