/*
 * Supplies the header cell component for columns 0 to 3. The component is a panel holding one
 * read-only, trailing-aligned text field with the header string, a fixed grey background and
 * 13-point SansSerif type. The same panel is emptied and refilled on every call, and any other
 * column gets null.
 */
package org.renritro.client.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/** Renders header cells of the first four columns as read-only text fields. */

public final class ExpColRenderer extends JPanel implements TableCellRenderer
{    
    public ExpColRenderer()
    {
        // A default GridLayout gives a single cell, so the one text field fills the whole panel.
        setLayout(new GridLayout());
    }
    
    public Component getTableCellRendererComponent(JTable vtab,
                                                   Object colValue,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
    {
        if (column >= 0 && column <= 3)
        { // Set header values for the first four columns
            // The cast requires header values to be Strings; anything else throws
            // ClassCastException.
            String header= (String)colValue;
            // Clearing first keeps the reused panel at one child; without it, fields from earlier
            // calls would pile up.
            removeAll();
            JTextField head= new JTextField(header);
            // A null drop target stops the field from accepting dragged-in content.
            head.setDropTarget(null);
            head.setHorizontalAlignment(SwingConstants.TRAILING); // Equivalent to SwingConstants.RIGHT in a left-to-right language.
            head.setEditable(false);
            head.setBackground(new Color(214, 217, 223));
            int sz= 13;
            Font disp= null;
            // Column 2 is italic, column 1 bold, and columns 0 and 3 plain.
            if (column == 2) disp= new Font("SansSerif", Font.ITALIC, sz);
            else disp= (column == 1) ? new Font("SansSerif", Font.BOLD, sz) :
                                       new Font("SansSerif", Font.PLAIN, sz);
            head.setFont(disp);
            add(head);
            return this;
        } else return null;
    }
}
