package org.renritro.client.ui;

public final class RecoveryPane extends javax.swing.JPanel
{
}
