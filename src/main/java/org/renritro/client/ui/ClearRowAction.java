package org.renritro.client.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/***
 * <p>
 * The action which processes clear payment screen contents request from the
 * user.
 * </p>
 */
class ClearRowAction extends AbstractAction
  {
  PaymentPane owner;

  ClearRowAction(PaymentPane pane, String name)
    {
    owner = pane;
    super(name);
    }

  @Override
  public void actionPerformed(ActionEvent actionEvent)
    {
    // User wants to clear out the displayed record, rebuild screen for new
    // selection.
    owner.setupPaymentPane(-1);
    }
  }
