package org.renritro.client.ui;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * <p>
 * This class extends the JTable to provide a custom table header.
 * </p>
 */
class PaymentRecordTable extends JTable
  {
  HousekeepingPane owner;

  PaymentRecordTable(HousekeepingPane pane, TableModel model)
    {
    owner = pane;
    super(model);
    }

  @Override
  protected JTableHeader createDefaultTableHeader()
    {
    // JTable calls this while it is being constructed, which installs the header that supplies the
    // column tool tips.
    return new PaymentRecordTableHeader(this, columnModel);
    }
  }
