package org.renritro.client.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/***
 * <p>
 * The action which queries and shows the contents of the DHT.
 * </p>
 */
class QueryDhtRecordsAction extends AbstractAction
  {
  HousekeepingPane owner;

  QueryDhtRecordsAction(HousekeepingPane pane, String name)
    {
    owner = pane;
    super(name);
    }

  @Override
  public void actionPerformed(ActionEvent actionEvent)
    {
    /* Displays the results table (which are empty at first). */
    owner.prepDHTrecords(true);
    /* Starts the DHT query. */
    owner.m_ParentHome.setCursor(owner.M_WaitCursor);
    // The flag is cleared before queryDHTrecords runs, so the query sees it as false.
    owner.m_UserSpecifiedDhtQuery = false;
    TabManager tm = owner.m_Plugin.getTabManager();
    tm.queryDHTrecords(owner.m_UserSpecifiedDhtQuery);
    }
  }
