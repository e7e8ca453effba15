/*
 * Draws each voucher table cell according to the type of its value. Boolean cells become a shared
 * check box or radio button, chosen by the model's select mode. All other cells reuse this label
 * with trailing alignment and the home pane's table font. Dates get a red expired warning, numbers
 * get four or two decimals by column, and anything else, such as a missing equivalent value, shows
 * as n/a.
 */
package org.renritro.client.ui;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.renritro.client.SafeClient;

/**
 * Renders the voucher table's cells: the select box as a check box or radio button (per select
 * mode), amounts to four decimals, equivalent values to two, and expiration dates, red once past.
 */
public class VoucherRenderer extends DefaultTableCellRenderer
{
    private VoucherTableModel m_Model;
    private SafeClient m_Plugin;
    /**
     * One instance of each box is reused for every select cell, so each call sets its whole state
     * before returning it.
     */
    private JCheckBox m_CheckBox = new JCheckBox();
    private JRadioButton m_RadioButton = new JRadioButton();


    public VoucherRenderer(VoucherTableModel model, SafeClient plugin)
    {
        m_Model = model;
        m_Plugin = plugin;
        m_CheckBox.setHorizontalAlignment(SwingConstants.CENTER);
        m_RadioButton.setHorizontalAlignment(SwingConstants.CENTER);
    }


    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column)
    {
        if (value instanceof Boolean)
        {
            // Mode 2 selects a single voucher and shows radio buttons; modes 0 and 1 use the check
            // box.
            JToggleButton box = (m_Model.getSelectMode() == 2) ? m_RadioButton : m_CheckBox;
            box.setSelected(((Boolean)value).booleanValue());
            // In mode 0 the box is drawn disabled, matching the model, which then makes the column
            // uneditable.
            box.setEnabled(m_Model.getSelectMode() != 0);
            box.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            return box;
        }

        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setHorizontalAlignment(SwingConstants.TRAILING);
        // Reset on every call because an earlier expired date may have left this shared label red.
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        HomePane home = m_Plugin.getTabManager().getHomePane();
        if (home != null)
        {
            setFont(home.M_TableFont);
        }

        if (value instanceof Date)
        {
            Date exp = (Date)value;
            setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(exp));
            // Compared with the current time at each paint, so a voucher turns red once it expires
            // without any change to the data.
            if (exp.before(new Date()))
            {
                setForeground(Color.RED);
                setToolTipText("This voucher has expired");
            }
            else
            {
                setToolTipText(null);
            }
        }
        else if (value instanceof Number)
        {
            // column 1 is the amount, column 2 the equivalent value
            boolean equiv = table.convertColumnIndexToModel(column) == 2;
            // The column is mapped to its model index, so moving columns keeps the format: 12.3
            // shows as 12.3000 in the amount column and as 12.30 in the equivalent column.
            setText(new DecimalFormat(equiv ? "0.00" : "0.0000").format(((Number)value).doubleValue()));
            setToolTipText(null);
        }
        else
        {
            // Reached for null, which the model returns as the equivalent value when no price is
            // known.
            setText("n/a");
            setToolTipText("No price known for this currency");
        }
        return this;
    } // --- end of getTableCellRendererComponent() ---
}
