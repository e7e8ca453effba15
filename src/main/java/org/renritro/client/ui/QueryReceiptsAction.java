package org.renritro.client.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/***
 * <p>
 * The action which queries and shows the receipt records.
 * </p>
 */
class QueryReceiptsAction extends AbstractAction
  {
  ReceiptsPane owner;

  QueryReceiptsAction(ReceiptsPane pane, String name)
    {
    owner = pane;
    super(name);
    }

  @Override
  public void actionPerformed(ActionEvent actionEvent)
    {
    /* Displays the results table (which are empty at first). */
    owner.prepReceiptRecords(true);
    /* Starts the receipt query. */
    owner.m_ParentHome.setCursor(owner.M_WaitCursor);
    // Started after the cursor change, so the wait cursor shows while the receipt query runs.
    owner.queryReceipts();
    }
  }
