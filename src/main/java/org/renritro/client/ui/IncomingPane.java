package org.renritro.client.ui;

public final class IncomingPane extends WorkPane
{
}
