package org.renritro.client.ui;

public final class PaymentPane extends WorkPane
{
}
