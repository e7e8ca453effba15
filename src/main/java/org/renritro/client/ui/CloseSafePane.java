package org.renritro.client.ui;

public final class CloseSafePane extends javax.swing.JPanel
{
}
