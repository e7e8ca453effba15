package org.renritro.client.ui;

public final class TokensPane extends WorkPane
{
}
