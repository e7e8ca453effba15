package org.renritro.client.ui;

public class TokenRenderer extends javax.swing.table.DefaultTableCellRenderer
{
}
