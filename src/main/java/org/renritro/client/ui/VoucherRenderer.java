package org.renritro.client.ui;

public class VoucherRenderer extends javax.swing.table.DefaultTableCellRenderer
{
}
