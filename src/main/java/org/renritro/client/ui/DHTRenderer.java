/*
 * Paints an expiry-date table cell as a formatted date on an opaque label. The background,
 * foreground and tooltip are chosen by comparing that date with the current time. When enabled,
 * the label is also framed with a matte border that matches the table's selection or plain
 * background. One label instance serves every cell: each call resets its colours, tooltip and text
 * and returns itself for Swing to paint before the next cell overwrites it.
 */
package org.renritro.client.ui;

import java.awt.Color;
import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import org.renritro.client.Log;

/** Custom cell renderer for DHT record table. */
public class DHTRenderer extends JLabel implements TableCellRenderer
{
    /* Renders a DHT record expiry date, as a string with coloring according
     * to the record expiry date. Expired records are colored dark, those
     * expiring under 24 hours are colored red, those expiring under 3 days
     * are colored pink, and others colored green.
     * 
     */
    private Border m_UnselectedBorder= null;
    /**
     * Built on the first selected cell from the table's selection background at that moment, then
     * reused for every later selected cell.
     */
    private Border m_SelectedBorder= null;
    private boolean m_Bordered= true;
    private SimpleDateFormat m_DateFormatter= null;
    
    public DHTRenderer(boolean bordered)
    {
        m_Bordered= bordered;
        // Opaque so the per-cell background colour is actually painted, since a JLabel is
        // transparent by default.
        setOpaque(true);
        m_DateFormatter= new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
    }
    
    public Component getTableCellRendererComponent(JTable dhtTable,
                                                   Object colValue,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
    {
        if (colValue instanceof Date)
        {
            Date expDate= (Date)colValue;
            Date now= new Date();
            // Cutoffs are recomputed on every call from the current clock, e.g. 3 * 24 * 60 * 60 *
            // 1000 = 259,200,000 ms ahead; the L suffix keeps the product in long arithmetic.
            Date threeDaysHence= new Date(now.getTime() + 3 * 24 * 60 * 60 * 1000L);
            Date oneDayHence= new Date(now.getTime() + 24 * 60 * 60 * 1000L);
            // Tests go from the nearest cutoff outward, and before() is strict, so a date exactly
            // equal to now is shown red rather than expired, and a date exactly one day ahead is
            // shown pink; every branch sets both colours so nothing carries over from the previous
            // cell.
            if (expDate.before(now))
            {
                setBackground(Color.DARK_GRAY);
                setForeground(Color.RED);
                setToolTipText("This record has expired!");
            } else
            if (expDate.before(oneDayHence))
            {
                setBackground(Color.RED);
                setForeground(Color.BLACK);
                setToolTipText("This record expires in less than 1 day, please process it immediately");                
            } else
            if (expDate.before(threeDaysHence))
            {
                setBackground(Color.PINK);
                setForeground(Color.BLACK);
                setToolTipText("This record expires in less than 3 days, please process it soon");                
            } else
            {
                setBackground(Color.GREEN);
                setForeground(Color.BLACK);
                setToolTipText("");
            }
            setText(m_DateFormatter.format(expDate));
        } else
            Log.error("Unexpected column type in DHT renderer, "
                      + (colValue == null ? null : colValue.getClass()));
        if (m_Bordered)
        { // Apply border if bordered is true in the constructor.
            if (isSelected)
            {
                // Lazy creation means the border colour is read from the table only once, on the
                // first selected cell.
                if (m_SelectedBorder == null)
                    m_SelectedBorder= BorderFactory.createMatteBorder(2,5,2,5, dhtTable.getSelectionBackground());
                setBorder(m_SelectedBorder);
            } else
            {
                if (m_UnselectedBorder == null)
                    m_UnselectedBorder= BorderFactory.createMatteBorder(2, 5, 2, 5, dhtTable.getBackground());
                setBorder(m_UnselectedBorder);
            }
        }
        // Returning the shared label rather than a new component is what lets one instance render
        // the whole column.
        return this;
    }
}
