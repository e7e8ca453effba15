package org.renritro.client.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

import org.renritro.client.SafeClient;

/**
 * Editor of the voucher table's select column: a check box (select mode 1) or radio button (mode 2)
 * that, once clicked, stores the choice in the model and tells the shown work pane.
 */
public class VoucherSelector extends AbstractCellEditor implements TableCellEditor, ActionListener
{
    private SafeClient m_Plugin;
    private VoucherTableModel m_Model;
    private JToggleButton m_Box;


    public VoucherSelector(SafeClient plugin, VoucherTableModel model)
    {
        m_Plugin = plugin;
        m_Model = model;
    }


    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                                 int row, int column)
    {
        m_Box = (m_Model.getSelectMode() == 2) ? new JRadioButton() : new JCheckBox();
        m_Box.setHorizontalAlignment(SwingConstants.CENTER);
        m_Box.setSelected(Boolean.TRUE.equals(value));
        m_Box.addActionListener(this);
        return m_Box;
    } // --- end of getTableCellEditorComponent() ---


    public Object getCellEditorValue()
    {
        return Boolean.valueOf(m_Box != null && m_Box.isSelected());
    }


    // the box was clicked: store the choice, then tell the pane in view
    public void actionPerformed(ActionEvent ae)
    {
        stopCellEditing();

        WorkPane wp = m_Plugin.getTabManager().getWorkPane();
        if (wp instanceof ValidatePane)
        {
            ((ValidatePane)wp).voucherSelectChanged();
        }
        else if (wp instanceof SplitPane)
        {
            ((SplitPane)wp).voucherSelectChanged();
        }
        else if (wp instanceof MergePane)
        {
            ((MergePane)wp).voucherSelectChanged();
        }
    } // --- end of actionPerformed() ---
}
