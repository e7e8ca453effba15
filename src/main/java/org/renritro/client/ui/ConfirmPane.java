package org.renritro.client.ui;

public final class ConfirmPane extends WorkPane
{
}
