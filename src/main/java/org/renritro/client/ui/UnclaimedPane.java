package org.renritro.client.ui;

public final class UnclaimedPane extends WorkPane
{
}
