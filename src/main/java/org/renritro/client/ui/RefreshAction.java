package org.renritro.client.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * <p>
 * Forces the display of the receivables to be refreshed.
 * </p>
 */
class RefreshAction extends AbstractAction
  {
  HousekeepingPane owner;

  RefreshAction(HousekeepingPane pane, String name)
    {
    owner = pane;
    super(name);
    }

  @Override
  public void actionPerformed(ActionEvent actionEvent)
    {
    // All refresh work is done in the owner's refreshReceivables.
    owner.refreshReceivables();
    }
  }
