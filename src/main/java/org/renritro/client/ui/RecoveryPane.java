/*
 * Walks the user through three screens chosen by TabManager states. Phase 1 asks the publisher for
 * the safe's recovery blob and opens it with a key derived from the recovery code. Phase 2
 * collects the new passphrase twice and checks it. Phase 3, on a background thread, seals the
 * opened secrets under that passphrase with a fresh salt and sends them in a REQ_reset_passphrase
 * request. Between phases, the opened secrets wait in m_Secrets and the passphrase in m_NewPass,
 * so the phases only work in order. Every screen change goes through go().
 */
package org.renritro.client.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.StringReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.Log;
import org.renritro.client.OFSMessage;
import org.renritro.client.SafeClient;

/**
 * Gives back access to a safe with the recovery code New Safe showed: phase 1 the safe and its
 * recovery code, phase 2 a new passphrase, phase 3 sealing the safe's secrets under it.
 */
public final class RecoveryPane extends JPanel {

    private SafeClient m_Plugin;
    private JComboBox<String> m_PubSel;
    private JTextField m_SafeNumber;
    private JTextField m_Code;
    private JPasswordField m_Pass1;
    private JPasswordField m_Pass2;

    // the safe being recovered and its opened secrets
    private String m_Publisher;
    private String m_VsNumber;
    /**
     * Opened secrets in Properties text form; set by phase 1 and cleared after a successful reset
     * or on Cancel.
     */
    private String m_Secrets;
    /**
     * Handed from phase 2 to phase 3, which nulls the field and blanks the array after use.
     */
    private char[] m_NewPass;

    public RecoveryPane(SafeClient plugin) {
        m_Plugin = plugin;
        // A GridLayout with one cell lets the single panel shown by show() fill the pane.
        setLayout(new GridLayout());
        setOpaque(true);
        m_PubSel = new JComboBox<String>();
        m_PubSel.setName("publisher");
        m_SafeNumber = new JTextField(16);
        m_SafeNumber.setName("safeNumber");
        m_Code = new JTextField(22);
        m_Code.setName("recoveryCode");
        m_Pass1 = new JPasswordField(16);
        m_Pass1.setName("passphrase");
        m_Pass2 = new JPasswordField(16);
        m_Pass2.setName("passphrase2");
    } // --- end of RecoveryPane() ---

    /**
     * Phase 1: the safe and its recovery code.
     */
    public void initPhase1() {
        // Cleared on every start of phase 1, so secrets from an earlier attempt cannot reach phase
        // 3.
        m_Secrets = null;
        // The publisher list is fetched again and the combo box is rebuilt on every visit.
        ArrayList<String> pubs = LoginPane.fetchPublishers(m_Plugin);
        m_PubSel.removeAllItems();
        for (String pub : pubs) m_PubSel.addItem(pub);
        JPanel pane = LoginPane.framePane("Recover your voucher safe");
        GridBagConstraints gbc = LoginPane.columnConstraints();
        pane.add(LoginPane.helpRow(m_Plugin, "Step 1 of 2: your safe",
                "The recovery code was shown when your safe was made.<br/>"
                + "With it you choose a new passphrase for the safe."), gbc);
        pane.add(LoginPane.textBlock(m_Plugin, "\nEnter your safe's publisher and number, "
                + "and the recovery code you wrote down when you made the safe.\n", 3), gbc);
        JPanel form = new JPanel(new GridBagLayout());
        LoginPane.addFormRow(form, 0, "Publisher:", m_PubSel);
        LoginPane.addFormRow(form, 1, "Safe number:", m_SafeNumber);
        LoginPane.addFormRow(form, 2, "Recovery code:", m_Code);
        pane.add(form, gbc);
        pane.add(Box.createVerticalStrut(15), gbc);
        AbstractAction next = new AbstractAction("Next") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                String err = openWithCode();
                // On failure the user stays on phase 1, with the fields kept so they can be
                // corrected.
                if (err != null) {
                    m_Plugin.getTabManager().showError("cannot recover the safe", err,
                            "check the safe number and recovery code");
                    return;
                }
                go(TabManager.M_RECOV2);
            }
        };
        // Pressing Enter in the code field fires the same action as the Next button.
        m_Code.setAction(next);
        JPanel buttons = new JPanel();
        buttons.add(LoginPane.button(m_Plugin, next, "Check the recovery code"));
        buttons.add(cancelButton());
        pane.add(buttons, gbc);
        show(pane);
    } // --- end of initPhase1() ---

    // fetch the safe's recovery blob and open it with the code; null on success
    private String openWithCode() {
        // Publisher and number are kept for phase 2's title and phase 3's request.
        m_Publisher = (String) m_PubSel.getSelectedItem();
        m_VsNumber = m_SafeNumber.getText().trim();
        // Checked before any request is sent; the selection is null when no publishers were
        // fetched.
        if (m_Publisher == null) return "no publisher selected";
        if (m_VsNumber.isEmpty()) return "the safe number is empty";
        OFSMessage req = new OFSMessage();
        req.setType(IQ.Type.GET);
        req.setOpcode("REQ_recover_safe");
        req.setVoucher_publisher(m_Publisher);
        req.setField("vs_number", m_VsNumber);
        OFSMessage rep = LoginPane.exchange(m_Plugin, req, "recov_");
        // On an error reply, m_Secrets stays null.
        if (rep.getType() == IQ.Type.ERROR) return rep.getErrmsg();
        char[] key = NewSafePane.recoveryKey(m_Code.getText());
        m_Secrets = LoginPane.unseal(rep.getField("recovery_blob"), key, rep.getField("recovery_salt"));
        // The derived key is blanked right after unsealing, whether or not the unseal worked.
        Arrays.fill(key, ' ');
        // A null from unseal is read as a wrong code for this safe.
        if (m_Secrets == null) return "the recovery code does not open this safe";
        // The code field is cleared only on success; after a failure the user can correct what was
        // typed.
        m_Code.setText("");
        return null;
    } // --- end of openWithCode() ---

    /**
     * Phase 2: the new passphrase, twice.
     */
    public void initPhase2() {
        // Both fields are emptied on each entry, including the return here after a failed phase 3.
        m_Pass1.setText("");
        m_Pass2.setText("");
        JPanel pane = LoginPane.framePane("Recover voucher safe " + m_VsNumber);
        GridBagConstraints gbc = LoginPane.columnConstraints();
        pane.add(LoginPane.helpRow(m_Plugin, "Step 2 of 2: new passphrase",
                "Your recovery code was right. The new passphrase<br/>"
                + "replaces the old one."), gbc);
        pane.add(LoginPane.textBlock(m_Plugin,
                "\nChoose a new passphrase for your safe, and enter it twice.\n", 3), gbc);
        JPanel form = new JPanel(new GridBagLayout());
        LoginPane.addFormRow(form, 0, "New passphrase:", m_Pass1);
        LoginPane.addFormRow(form, 1, "Again:", m_Pass2);
        pane.add(form, gbc);
        pane.add(Box.createVerticalStrut(15), gbc);
        AbstractAction set = new AbstractAction("Set Passphrase") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                char[] p1 = m_Pass1.getPassword();
                char[] p2 = m_Pass2.getPassword();
                String err = NewSafePane.checkPassphrase(p1, p2);
                // p2 is needed only for the check and is blanked at once. p1 is blanked on error;
                // on success the array passes to m_NewPass.
                Arrays.fill(p2, ' ');
                if (err != null) {
                    Arrays.fill(p1, ' ');
                    m_Plugin.getTabManager().showError("cannot set the passphrase", err,
                            "enter the passphrase again");
                    return;
                }
                m_NewPass = p1;
                go(TabManager.M_RECOV3);
            }
        };
        // Pressing Enter in the second field submits.
        m_Pass2.setAction(set);
        JPanel buttons = new JPanel();
        buttons.add(LoginPane.button(m_Plugin, set, "Lock your safe with the new passphrase"));
        buttons.add(cancelButton());
        pane.add(buttons, gbc);
        show(pane);
        m_Pass1.requestFocusInWindow();
    } // --- end of initPhase2() ---

    /**
     * Phase 3: seal the secrets under the new passphrase and store them with the publisher; the
     * safe's read-write capability shows the OFS that the recovery code was known.
     */
    public void initPhase3() {
        show(LoginPane.waitPane(m_Plugin, "Recovering your voucher safe",
                "Setting the new passphrase, please wait"));
        // The field is nulled so the thread holds the only reference, and the thread blanks that
        // array once storePassphrase returns.
        final char[] pass = m_NewPass;
        m_NewPass = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String err = storePassphrase(pass);
                Arrays.fill(pass, ' ');
                // Results are posted back with invokeLater because Swing components must be
                // changed on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (err != null) {
                            m_Plugin.getTabManager().showError("cannot set the passphrase",
                                    err, "please try again");
                            // On failure the flow goes back to phase 2 for another passphrase;
                            // m_Secrets is still set, because it is cleared only on success.
                            go(TabManager.M_RECOV2);
                        } else showDone();
                    }
                });
            }
        }, "recovery").start();
    } // --- end of initPhase3() ---

    // seal and send; null on success
    private String storePassphrase(char[] pass) {
        Properties props = new Properties();
        try {
            // The secrets are parsed only to read voucher_rwcap; the raw text is what gets sealed.
            props.load(new StringReader(m_Secrets));
        } catch (IOException ioe) {
            Log.error("Recovered secrets would not load", ioe);
            return "the recovered secrets are damaged";
        }
        // A fresh random salt is made on each attempt and sent with the blob it sealed.
        String salt = NewSafePane.randomSalt(new SecureRandom());
        String blob = LoginPane.seal(m_Secrets, pass, salt);
        if (blob == null) return "cannot seal the safe's keys";
        OFSMessage req = new OFSMessage();
        req.setType(IQ.Type.SET);
        req.setOpcode("REQ_reset_passphrase");
        req.setVoucher_publisher(m_Publisher);
        req.setField("vs_number", m_VsNumber);
        req.setField("salt", salt);
        req.setField("safe_blob", blob);
        req.setField("readwritecap", props.getProperty("voucher_rwcap"));
        OFSMessage rep = LoginPane.exchange(m_Plugin, req, "reset_");
        if (rep.getType() == IQ.Type.ERROR) return rep.getErrmsg();
        // Cleared only after the publisher accepts, so a failed attempt can be retried from phase
        // 2.
        m_Secrets = null;
        return null;
    } // --- end of storePassphrase() ---

    // the end of phase 3
    private void showDone() {
        JPanel pane = LoginPane.framePane("Voucher safe " + m_VsNumber + " recovered");
        GridBagConstraints gbc = LoginPane.columnConstraints();
        pane.add(LoginPane.textBlock(m_Plugin, "\nThe new passphrase is set. Your recovery "
                + "code stays the same. Log in to your safe with the new passphrase.\n", 4), gbc);
        pane.add(Box.createVerticalStrut(15), gbc);
        pane.add(LoginPane.button(m_Plugin, new AbstractAction("Go to Login") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                go(TabManager.M_LOGIN1);
            }
        }, "Go to the login screen"), gbc);
        show(pane);
    } // --- end of showDone() ---

    private javax.swing.JButton cancelButton() {
        return LoginPane.button(m_Plugin, new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Cancel drops the opened secrets before leaving for the login screen.
                m_Secrets = null;
                go(TabManager.M_LOGIN1);
            }
        }, "Back to the login screen");
    } // --- end of cancelButton() ---

    private void show(JPanel pane) {
        // Replaces whatever screen was shown; revalidate and repaint are needed because the
        // children changed after layout.
        removeAll();
        add(pane);
        revalidate();
        repaint();
    } // --- end of show() ---

    private void go(int state) {
        // The state is queued and then the transition is made; every phase change in this pane
        // comes through here.
        TabManager tm = m_Plugin.getTabManager();
        tm.queueTransition(state);
        tm.makeTransition();
    } // --- end of go() ---
}
