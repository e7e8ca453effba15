package org.renritro.client.ui;

public class VoucherTableModel extends javax.swing.table.AbstractTableModel
{
}
