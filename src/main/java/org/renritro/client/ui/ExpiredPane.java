package org.renritro.client.ui;

public final class ExpiredPane extends WorkPane
{
}
