package org.renritro.client.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.renritro.client.Log;

/***
 * <p>
 * The action which logs the user out and tears down the logged-in screens.
 * </p>
 */
class LogoutAction extends AbstractAction
  {
  WorkPane owner;

  LogoutAction(WorkPane pane, String name)
    {
    owner = pane;
    super(name);
    }

  @Override
  public void actionPerformed(ActionEvent actionEvent)
    {
    /* Have to do these first, logout calls are slow to return. */
    owner.m_ParentHome.setCursor(owner.M_WaitCursor);
    /* Prevents automated logins. */
    owner.m_Plugin.getVsState().setLoggedIn(false);
    /* Purge all of the tokens that are no longer of interest. */
    if (!owner.m_Plugin.getTokenCache().purgeSpentTokens())
      {
      Log.error("Unable to purge spent tokens, will retain list");
      }
    /*
     * Deactivate the VPs DHT state tracking and session data (need to do that before
     * we destroy the secrets).
     */
    owner.m_Plugin.getDHTListener().closeDHTConnection();
    // Cleared after the connection is closed, and both happen before the secrets are reset below.
    owner.m_Plugin.getDHTListener().getDHTrecs().clear();
    owner.m_Plugin.getSDSListener().closeSDSConnection();
    owner.m_Plugin.resetSecrets();
    /*
     * Now completely destroy the HomePane and its layouts so that the complete garbage
     * collection occurs.
     */
    owner.removeAll();
    owner.m_ParentHome.removeAll();
    owner.m_ParentHome.setCursor(null);
    // From here on this pane can't reach its home, so the transition below goes through m_Plugin.
    owner.m_ParentHome = null;
    TabManager tm = owner.m_Plugin.getTabManager();
    tm.queueTransition(new Integer(TabManager.M_LOGIN1));
    tm.makeTransition();
    // Drops this action's link to the pane so the pane can be collected even while the action
    // stays reachable.
    owner = null;
    /* Request collection of the discarded screens. */
    System.gc();
    }
  }
