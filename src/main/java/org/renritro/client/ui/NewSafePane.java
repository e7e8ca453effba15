package org.renritro.client.ui;

public final class NewSafePane extends javax.swing.JPanel
{
}
