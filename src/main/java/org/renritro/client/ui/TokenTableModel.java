package org.renritro.client.ui;

public class TokenTableModel extends javax.swing.table.AbstractTableModel
{
}
