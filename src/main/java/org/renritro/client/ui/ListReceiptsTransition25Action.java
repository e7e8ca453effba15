/*
 * Menu action that asks the server for a fresh receipts listing through its MenuPane. It then
 * moves the tab manager to the split view by queuing that transition and running it.
 */
package org.renritro.client.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ListReceiptsTransition25Action extends AbstractAction {
    final MenuPane menuPane;

    ListReceiptsTransition25Action(MenuPane pane, String text) {
        super(text);
        menuPane = pane;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        menuPane.queryReceipts();
        TabManager tm = menuPane.m_Plugin.getTabManager();
        tm.queueTransition(new Integer(TabManager.M_SPLIT));
        tm.makeTransition();
    }
}
