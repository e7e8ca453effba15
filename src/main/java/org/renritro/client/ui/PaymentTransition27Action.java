/*
 * Menu action that switches the tab manager to the prices view by queuing the transition and then
 * making it. It sends no server request first.
 */
package org.renritro.client.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PaymentTransition27Action extends AbstractAction {
    final MenuPane menuPane;

    PaymentTransition27Action(MenuPane pane, String text) {
        super(text);
        menuPane = pane;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        TabManager tm = menuPane.m_Plugin.getTabManager();
        tm.queueTransition(new Integer(TabManager.M_PRICES));
        tm.makeTransition();
    }
}
