package org.renritro.client.ui;

public final class LoginPane extends javax.swing.JPanel
{
}
