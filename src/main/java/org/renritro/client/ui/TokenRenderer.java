package org.renritro.client.ui;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the token table's value column (numeric) to four decimals, or its signature column as
 * "yes", or "NO" in red for a token whose signature does not check.
 */
public class TokenRenderer extends DefaultTableCellRenderer
{
    private boolean m_Numeric;


    public TokenRenderer(boolean numeric)
    {
        m_Numeric = numeric;
    }


    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        if (m_Numeric)
        {
            setHorizontalAlignment(SwingConstants.TRAILING);
            setText((value instanceof Number) ? new DecimalFormat("0.0000").format(((Number)value).doubleValue()) : "");
        }
        else
        {
            setHorizontalAlignment(SwingConstants.CENTER);
            boolean valid = Boolean.TRUE.equals(value);
            setText(valid ? "yes" : "NO");
            if (!valid)
            {
                setForeground(Color.RED);
            }
        }
        return this;
    } // --- end of getTableCellRendererComponent() ---
}
