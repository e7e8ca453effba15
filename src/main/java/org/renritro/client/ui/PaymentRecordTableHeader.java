package org.renritro.client.ui;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * <p>
 * This class extends TableHeader to update the Tooltip on the
 * PaymentRecordTable.
 * </p>
 */
class PaymentRecordTableHeader extends JTableHeader
  {
  PaymentRecordTable table;

  PaymentRecordTableHeader(PaymentRecordTable table, TableColumnModel columns)
    {
    this.table = table;
    super(columns);
    }

  @Override
  public String getToolTipText(MouseEvent e)
    {
    /* Default tool tip. */
    String tip = null;
    /* Map the mouse location within the the header to a data column. */
    Point ppp = e.getPoint();
    int index = columnModel.getColumnIndexAtX(ppp.x);
    // Right of the last column there is none, and no tool tip.
    if (index < 0) return tip;
    // Converts the view column to its model index, so tool tips follow the columns after the user
    // drags them.
    int realIndex = columnModel.getColumn(index).getModelIndex();
    // M_PaymentTooltips needs one entry for each model column.
    return table.owner.M_PaymentTooltips[realIndex];
    }
  }
