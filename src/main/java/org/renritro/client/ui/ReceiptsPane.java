package org.renritro.client.ui;

public final class ReceiptsPane extends WorkPane
{
}
