package org.renritro.client.ui;

public final class HousekeepingPane extends WorkPane
{
}
