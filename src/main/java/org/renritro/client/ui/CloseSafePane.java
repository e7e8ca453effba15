package org.renritro.client.ui;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.Log;
import org.renritro.client.OFSMessage;
import org.renritro.client.SafeClient;
import org.renritro.client.VoucherRequest;
import org.renritro.client.VsSecrets;
import org.renritro.client.XMLToken;
import org.renritro.client.XMLVoucher;

/**
 * Closes the logged-in safe. Phase 1 decides whether it can be closed and whether a successor
 * safe is needed for the vouchers it still holds (TabManager then has NewSafePane make one);
 * phase 2 asks the publisher to move the vouchers and remaining tokens to the successor and to
 * close the safe, after which the safe's login is refused.
 */
public final class CloseSafePane extends JPanel
{
  /** Tokens paid to the publisher for moving the vouchers to the successor. */
  static final int M_MoveTokenCost = 12;

  private SafeClient m_Plugin;

  /** The closing safe's secrets, taken at phase 1. */
  private VsSecrets m_Secrets;

  /** Its vouchers with their files, to be moved to the successor. */
  private Hashtable<XMLVoucher, String> m_Vouchers;

  /** The tokens paying for the move, null when nothing moves. */
  private ArrayList<XMLToken> m_FeeTokens;

  public CloseSafePane(SafeClient plugin)
  {
    m_Plugin = plugin;
    setLayout(new GridLayout());
    setOpaque(true);
  } // --- end of CloseSafePane() ---

  /**
   * Has the user confirm the close of the safe. False when the close does not go on: cancelled,
   * or sent to buy the tokens it needs first (it resumes from M_PENDING_TOKENS).
   */
  public boolean initPhase1(VsSecrets secrets)
  {
    TabManager tm = m_Plugin.getTabManager();
    HomePane home = tm.getHomePane();
    if (home == null) return false;
    MenuPane mp = tm.getMenuPane();
    if (mp != null) mp.closeVoucherPopup();
    m_Secrets = secrets;
    m_Vouchers = new Hashtable<XMLVoucher, String>(home.getVoucherModel().getVoucherList());
    String msg = needSuccessor()
      ? "Close safe " + secrets.getVSnumber() + "?\nIts " + m_Vouchers.size() + " voucher(s) and "
        + "remaining tokens move to a new successor safe, which you create next.\nMoving them "
        + "uses " + M_MoveTokenCost + " tokens. The closed safe can no longer be used."
      : "Close safe " + secrets.getVSnumber() + "?\nIt holds no vouchers; any tokens left in it "
        + "are given up. The closed safe can no longer be used.";
    if (JOptionPane.showConfirmDialog(tm, msg, "Close Safe", JOptionPane.YES_NO_OPTION)
        != JOptionPane.YES_OPTION)
      return false;
    m_FeeTokens = null;
    if (needSuccessor())
    {
      m_FeeTokens = home.getTokenModel().getAvailableTokens(M_MoveTokenCost, secrets.getPublisher());
      if (m_FeeTokens == null)
      {
        // not enough tokens: buy them first, then the close sequence starts again
        tm.setPendingTokens(this);
        tm.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
        tm.makeTransition();
        return false;
      }
    }
    return true;
  } // --- end of initPhase1() ---

  /** True when the safe holds vouchers, which only a successor safe can take over. */
  public boolean needSuccessor()
  {
    return !m_Vouchers.isEmpty();
  } // --- end of needSuccessor() ---

  /**
   * Sends the close request (with the move to the successor made by NewSafePane, if needed) and
   * shows the outcome.
   */
  public void initPhase2()
  {
    final String successor = needSuccessor()
      ? m_Plugin.getTabManager().getNewSafePane().getSafeNumber() : null;
    showPane(LoginPane.waitPane(m_Plugin, "Closing safe " + m_Secrets.getVSnumber(),
                                "Closing your safe, please wait"));
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        final OFSMessage rep = sendClose(successor);
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            showResult(rep, successor);
          }
        });
      }
    }, "close safe").start();
  } // --- end of initPhase2() ---

  // the signed close request for the publisher, and its reply
  private OFSMessage sendClose(String successor)
  {
    VoucherRequest vReq = new VoucherRequest();
    vReq.setAction("close");
    vReq.setSigningVS(m_Secrets.getVSnumber());
    vReq.setFolderHash(new String(m_Secrets.getVoucherIndex()));
    vReq.setFolderCap(m_Secrets.getVouchRWCap());
    for (XMLVoucher vouch : m_Vouchers.keySet())
      vReq.getVouchers().put(m_Vouchers.get(vouch), vouch);
    vReq.setInitialized();
    if (m_FeeTokens != null)
    {
      for (XMLToken tok : m_FeeTokens) vReq.addPaymentToken(tok);
    }
    OFSMessage close = new OFSMessage();
    close.setType(IQ.Type.SET);
    close.setOpcode("REQ_close_safe");
    close.setVoucher_publisher(m_Secrets.getPublisher());
    close.setVouchReq(vReq);
    if (successor != null) close.addItem("successor", successor);
    if (!vReq.signDetails(m_Secrets.getPrivKey()) || !vReq.encryptDetails(m_Secrets.getVPKey(), true))
    {
      Log.error("Unable to sign or encrypt the close request");
      OFSMessage rep = new OFSMessage();
      rep.setType(IQ.Type.ERROR);
      rep.setErrmsg("could not sign or encrypt the request");
      return rep;
    }
    return LoginPane.exchange(m_Plugin, close, "close_");
  } // --- end of sendClose() ---

  // the outcome: on success the user logs out, else goes back to the safe
  private void showResult(OFSMessage rep, String successor)
  {
    final boolean closed = rep.getType() != IQ.Type.ERROR;
    String oldNum = m_Secrets.getVSnumber();
    String txt;
    if (closed)
      txt = "\nSafe " + oldNum + " is closed." + (successor == null ? ""
            : " Its vouchers and tokens are now in safe " + successor
              + ": log in to it with the passphrase you chose for it.") + "\n";
    else
    {
      Log.error("Close safe refused: " + rep.getErrcode() + " " + rep.getErrmsg());
      txt = "\nSafe " + oldNum + " could not be closed: " + rep.getErrmsg() + "\n";
    }
    JPanel pane = LoginPane.framePane(closed ? "Safe closed" : "Safe not closed");
    GridBagConstraints gbc = LoginPane.columnConstraints();
    pane.add(LoginPane.textBlock(m_Plugin, txt, 4), gbc);
    pane.add(LoginPane.button(m_Plugin, new AbstractAction(closed ? "Done" : "Back")
    {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        TabManager tm = m_Plugin.getTabManager();
        if (closed) m_Plugin.doLogout();
        tm.queueTransition(new Integer(closed ? TabManager.M_LOGIN1 : TabManager.M_HOME_RETURN));
        tm.makeTransition();
      }
    }, closed ? "Go to the login screen" : "Back to your safe"), gbc);
    showPane(pane);
  } // --- end of showResult() ---

  private void showPane(JPanel pane)
  {
    removeAll();
    add(pane);
    revalidate();
    repaint();
  } // --- end of showPane() ---
}
