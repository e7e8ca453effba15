package org.renritro.client.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/***
 * <p>
 * The action which queries and shows the contents of the connected Safe.
 * </p>
 */
class QuerySafeContentsAction extends AbstractAction
  {
  WorkPane owner;

  QuerySafeContentsAction(WorkPane pane, String name)
    {
    owner = pane;
    super(name);
    }

  @Override
  public void actionPerformed(ActionEvent actionEvent)
    {
    TabManager tm = owner.m_Plugin.getTabManager();
    // TabManager runs the query itself; this action only starts it and passes false through.
    tm.querySafeContents(false);
    }
  }
