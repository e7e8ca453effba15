package org.renritro.client.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * <p>
 * Forces the display to be updated with current XMLPayment objects.
 * </p>
 */
class RefreshPaymentsAction extends AbstractAction
  {
  HousekeepingPane owner;

  RefreshPaymentsAction(HousekeepingPane pane, String name)
    {
    owner = pane;
    super(name);
    }

  @Override
  public void actionPerformed(ActionEvent ev)
    {
    // Marks the query as user-requested; QueryPaymentsAction makes the same call without setting
    // this flag.
    owner.m_UserSpecifiedQuery = true;
    owner.m_ParentHome.setCursor(owner.M_WaitCursor);
    owner.queryPayments(false);
    }
  }
