/*
 * Swing action that, when triggered, queues the main-menu transition on the pane's plugin tab
 * manager and then runs it.
 */
package org.renritro.client.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DoneAction extends AbstractAction {
	final PricesPane pane;

	DoneAction(PricesPane pane, String text) {
		super(text);
		this.pane = pane;
	}

	public void actionPerformed(ActionEvent actionEvent) {
		TabManager tm = pane.m_Plugin.getTabManager();

		tm.queueTransition(new Integer(TabManager.M_GO_MAIN_MENU));
		tm.makeTransition();
	}
}
