package org.renritro.client.ui;

public class VoucherSelector extends javax.swing.AbstractCellEditor implements javax.swing.table.TableCellEditor
{
}
