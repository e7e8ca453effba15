package org.renritro.client.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/***
 * <p>
 * The action which queries and shows the payment records.
 * </p>
 */
class QueryPaymentsAction extends AbstractAction
  {
  HousekeepingPane owner;

  QueryPaymentsAction(HousekeepingPane pane, String name)
    {
    owner = pane;
    super(name);
    }

  @Override
  public void actionPerformed(ActionEvent actionEvent)
    {
    /* Displays the results table (which are empty at first). */
    owner.prepPaymentRecords(true);
    /* Starts the payment query. */
    owner.m_ParentHome.setCursor(owner.M_WaitCursor);
    // Unlike RefreshPaymentsAction, this leaves m_UserSpecifiedQuery unchanged.
    owner.queryPayments(false);
    }
  }
