/*
 * Table header renderer that returns itself: one reused panel holding a freshly made, read-only,
 * right-aligned text field in 13-point sans-serif, with column 3 in bold. Columns outside 0..4 get
 * null.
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

public final class ReceiptHeaderRenderer
		extends JPanel implements TableCellRenderer {

	public ReceiptHeaderRenderer() {
		setLayout(new GridLayout());
		setCursor(null);
	}

	public Component getTableCellRendererComponent(
			JTable rtab, Object colValue, boolean isSelected,
			boolean hasFocus, int row, int column) {
		if ((column < 0) || (column > 4))
			return null;

		// colValue must be a String or null, or the cast throws. removeAll drops the field from
		// the previous call, since every header reuses this panel.
		String header = (String)colValue;
		removeAll();
		JTextField head = new JTextField(header);
		head.setDropTarget(null);
		head.setHorizontalAlignment(SwingConstants.TRAILING);
		head.setEditable(false);
		head.setBackground(new Color(214, 217, 223));
		Font disp = null;
		int sz = 13;

		if (column == 3)	// column 3 header shown in bold
			disp = new Font("SansSerif", Font.BOLD, sz);
		else
			disp = new Font("SansSerif", Font.PLAIN, sz);

		head.setFont(disp);
		add(head);

		return this;
	}

}
