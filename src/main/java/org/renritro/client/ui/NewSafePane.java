/*
 * Walks the user through creating a voucher safe in four screens, each built by an initPhase
 * method. Moving between screens goes through go(), which queues a tab-manager state such as
 * M_NEW_SAFE2 and runs the transition. Phase 1 stores the chosen publisher and phase 2 the
 * passphrase in fields. Phase 3 hands the passphrase to a worker thread whose createSafe makes an
 * RSA key pair and random capabilities, seals them twice and registers the safe. The worker then
 * returns to the event thread to go on to phase 4, or back to phase 2. Phase 4 shows the number
 * and recovery code that createSafe stored, and its Done and both Cancel buttons lead on to the
 * close sequence or to login, depending on forClose.
 */
package org.renritro.client.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.Log;
import org.renritro.client.OFSMessage;
import org.renritro.client.SafeClient;

/**
 * Creates a safe: phase 1 the publisher, phase 2 the passphrase, phase 3 making the keys and
 * registering the safe, phase 4 its number and recovery code. Built with forClose set, it makes
 * the successor safe of Close Safe and then hands back to the close sequence.
 */
public final class NewSafePane extends JPanel {

    /** Letters of a recovery code (no 0/O or 1/I to misread). */
    static final String M_CodeChars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private SafeClient m_Plugin;
    private boolean m_ForClose;
    /**
     * Publishers offered in phase 1; if this is still null when phase 1 runs, it is fetched
     * through LoginPane.
     */
    private ArrayList<String> m_PubList;
    private JComboBox<String> m_PubSel;
    private JPasswordField m_Pass1;
    private JPasswordField m_Pass2;

    // chosen in phases 1 and 2, filled in by phase 3
    private String m_Publisher;
    /**
     * Passphrase from phase 2, held only until phase 3 takes it and nulls this field; the worker
     * thread then blanks the array.
     */
    private char[] m_Passphrase;
    /**
     * Set only by a createSafe that succeeds, together with the recovery code and public key text;
     * phase 4 reads all three.
     */
    private String m_SafeNumber;
    /**
     * Nulled by phase 4's Done, so this pane drops its reference to the code once the user leaves
     * that screen.
     */
    private String m_RecoveryCode;
    private String m_PubKeyText;

    /**
     * The publisher box and both passphrase fields are made once here and reused by every phase;
     * initPhase2 blanks the fields each time it runs. The GridLayout lets the single phase panel
     * that show() adds fill the whole pane.
     */
    public NewSafePane(SafeClient plugin, boolean forClose) {
        m_Plugin = plugin;
        m_ForClose = forClose;
        setLayout(new GridLayout());
        setOpaque(true);
        m_PubSel = new JComboBox<String>();
        m_PubSel.setName("publisher");
        m_Pass1 = new JPasswordField(16);
        m_Pass1.setName("passphrase");
        m_Pass2 = new JPasswordField(16);
        m_Pass2.setName("passphrase2");
    } // --- end of NewSafePane() ---

    /**
     * Set the publishers offered in phase 1 (Close Safe gives only the current one).
     */
    public void setPubList(ArrayList<String> pubList) {
        m_PubList = pubList;
    } // --- end of setPubList() ---

    /**
     * Phase 1: pick the publisher of the new safe.
     */
    public void initPhase1() {
        // Fetched only when setPubList was not called, so a list handed in by Close Safe is kept
        // as is.
        if (m_PubList == null) m_PubList = LoginPane.fetchPublishers(m_Plugin);
        m_PubSel.removeAllItems();
        for (String pub : m_PubList) m_PubSel.addItem(pub);
        // With one publisher, or none, the box is disabled: one entry leaves nothing to choose,
        // and an empty box makes Next report an error.
        m_PubSel.setEnabled(m_PubList.size() > 1);

        String intro = m_ForClose
                ? "\nYour safe still holds vouchers or tokens. They will be moved to a new "
                  + "successor safe of the same publisher, made here.\n"
                : "\nA voucher safe holds the vouchers and tokens of one publisher. Choose "
                  + "the publisher, then a passphrase in the next step.\n";
        JPanel pane = LoginPane.framePane(m_ForClose ? "Create your successor safe"
                : "Create a new voucher safe");
        GridBagConstraints gbc = LoginPane.columnConstraints();
        pane.add(LoginPane.helpRow(m_Plugin, "Step 1 of 3: publisher",
                "The publisher issues the vouchers and tokens your safe<br/>"
                + "will hold. A safe belongs to one publisher."), gbc);
        pane.add(LoginPane.textBlock(m_Plugin, intro, 4), gbc);
        pane.add(Box.createVerticalStrut(10), gbc);
        JPanel form = new JPanel(new GridBagLayout());
        LoginPane.addFormRow(form, 0, "Publisher:", m_PubSel);
        pane.add(form, gbc);
        pane.add(Box.createVerticalStrut(15), gbc);
        JPanel buttons = new JPanel();
        buttons.add(LoginPane.button(m_Plugin, new AbstractAction("Next") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // getSelectedItem gives null only when the publisher list came back empty.
                m_Publisher = (String) m_PubSel.getSelectedItem();
                if (m_Publisher == null) {
                    m_Plugin.getTabManager().showError("cannot create a safe",
                            "no publisher to choose", "connect to the gateway first");
                    return;
                }
                go(TabManager.M_NEW_SAFE2);
            }
        }, "Go on to choose a passphrase"));
        buttons.add(cancelButton());
        pane.add(buttons, gbc);
        show(pane);
    } // --- end of initPhase1() ---

    /**
     * Phase 2: the passphrase, twice.
     */
    public void initPhase2() {
        // Blanked every time, so coming Back, or returning after a failed phase 3, starts with
        // empty fields.
        m_Pass1.setText("");
        m_Pass2.setText("");
        JPanel pane = LoginPane.framePane("Create a voucher safe with " + m_Publisher);
        GridBagConstraints gbc = LoginPane.columnConstraints();
        pane.add(LoginPane.helpRow(m_Plugin, "Step 2 of 3: passphrase",
                "The passphrase locks your safe's keys; nobody else,<br/>"
                + "not even the network, can open them without it."), gbc);
        pane.add(LoginPane.textBlock(m_Plugin,
                "\nChoose the passphrase you will log in with, and enter it twice.\n", 3), gbc);
        JPanel form = new JPanel(new GridBagLayout());
        LoginPane.addFormRow(form, 0, "Passphrase:", m_Pass1);
        LoginPane.addFormRow(form, 1, "Again:", m_Pass2);
        pane.add(form, gbc);
        pane.add(Box.createVerticalStrut(15), gbc);
        AbstractAction create = new AbstractAction("Create Safe") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // getPassword hands out new arrays; the second one is blanked at once, the first
                // only when rejected, because on success it moves into m_Passphrase.
                char[] p1 = m_Pass1.getPassword();
                char[] p2 = m_Pass2.getPassword();
                String err = checkPassphrase(p1, p2);
                Arrays.fill(p2, ' ');
                if (err != null) {
                    Arrays.fill(p1, ' ');
                    m_Plugin.getTabManager().showError("cannot create a safe", err,
                            "enter the passphrase again");
                    return;
                }
                m_Passphrase = p1;
                go(TabManager.M_NEW_SAFE3);
            }
        };
        // Pressing Enter in the second field runs the same create action as the button.
        m_Pass2.setAction(create);
        JPanel buttons = new JPanel();
        buttons.add(LoginPane.button(m_Plugin, create, "Make the keys and register the safe"));
        buttons.add(LoginPane.button(m_Plugin, new AbstractAction("Back") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                go(TabManager.M_NEW_SAFE1);
            }
        }, "Back to the publisher"));
        buttons.add(cancelButton());
        pane.add(buttons, gbc);
        show(pane);
        // Focus is requested after show(), once the field sits in the displayed panel.
        m_Pass1.requestFocusInWindow();
    } // --- end of initPhase2() ---

    /**
     * Phase 3: make the keys and capabilities, seal them under the passphrase and under a new
     * recovery code, and register the safe with the publisher.
     */
    public void initPhase3() {
        show(LoginPane.waitPane(m_Plugin, "Creating your voucher safe",
                "Making keys and registering your safe, please wait"));
        // The field is nulled before the worker starts, leaving the worker's reference as the only
        // one kept. The worker blanks the characters once createSafe returns, whether it succeeded
        // or not.
        final char[] pass = m_Passphrase;
        m_Passphrase = null;
        // Key generation and the network exchange run off the event thread; only the outcome goes
        // back to it through invokeLater, which also makes the next transition.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String err = createSafe(pass);
                Arrays.fill(pass, ' ');
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (err != null) {
                            m_Plugin.getTabManager().showError("cannot create a safe", err,
                                    "please try again");
                            // On failure phase 2 comes back with empty fields, since the
                            // passphrase has already been blanked and must be typed again.
                            go(TabManager.M_NEW_SAFE2);
                        } else go(TabManager.M_NEW_SAFE4);
                    }
                });
            }
        }, "new safe").start();
    } // --- end of initPhase3() ---

    // make and register the safe; null on success, else the reason
    private String createSafe(char[] pass) {
        // One SecureRandom feeds the key pair, every capability, the recovery code and both salts.
        SecureRandom rand = new SecureRandom();
        KeyPair keys;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            // RSA with a 2048-bit modulus; a GeneralSecurityException from getInstance or
            // generation ends the creation before anything is sent.
            kpg.initialize(2048, rand);
            keys = kpg.generateKeyPair();
        } catch (GeneralSecurityException gse) {
            Log.error("Cannot make safe keys", gse);
            return "cannot make keys";
        }
        Base64.Encoder enc = Base64.getEncoder();
        // The private key and six random values go into one Properties text, which is sealed as a
        // whole. The same random values are also sent as plain request fields below, while the
        // private key travels only inside the sealed blobs.
        Properties props = new Properties();
        props.setProperty("privkey", enc.encodeToString(keys.getPrivate().getEncoded()));
        props.setProperty("voucher_index", randomHex(rand));
        props.setProperty("voucher_readcap", randomHex(rand));
        props.setProperty("voucher_rwcap", randomHex(rand));
        props.setProperty("receipt_index", randomHex(rand));
        props.setProperty("receipt_rwcap", randomHex(rand));
        props.setProperty("dht_markhash", randomHex(rand));
        StringWriter sw = new StringWriter();
        try {
            // store writes the properties as key=value lines into the StringWriter, giving the
            // text that both seals below take.
            props.store(sw, null);
        } catch (IOException ioe) {
            return "cannot store keys";
        }

        // Twenty characters drawn from the 32-letter alphabet, with a dash before positions 4, 8,
        // 12 and 16. That gives five groups of four, such as XXXX-XXXX-XXXX-XXXX-XXXX, which is 24
        // characters and hence the builder's capacity.
        StringBuilder code = new StringBuilder(24);
        for (int i = 0; i < 20; i++) {
            if (i > 0 && i % 4 == 0) code.append('-');
            code.append(M_CodeChars.charAt(rand.nextInt(M_CodeChars.length())));
        }
        // Separate salts for the two seals, each 16 random bytes in Base64.
        String salt = randomSalt(rand);
        String recSalt = randomSalt(rand);
        // The sealing key is the code without its dashes, 20 characters, so a code typed later in
        // lower case or with other separators gives the same key through recoveryKey.
        char[] codeKey = recoveryKey(code.toString());
        // The same properties text is sealed twice, once under the passphrase and once under the
        // recovery code, so either one opens the keys; each salt goes with its blob in the
        // request.
        String blob = LoginPane.seal(sw.toString(), pass, salt);
        String recBlob = LoginPane.seal(sw.toString(), codeKey, recSalt);
        // The key characters are blanked before the null check, so they are cleared on both
        // outcomes.
        Arrays.fill(codeKey, ' ');
        if (blob == null || recBlob == null) return "cannot seal the safe's keys";

        String pubKey = enc.encodeToString(keys.getPublic().getEncoded());
        OFSMessage req = new OFSMessage();
        req.setType(IQ.Type.SET);
        req.setOpcode("REQ_new_safe");
        req.setVoucher_publisher(m_Publisher);
        req.setField("pubkey", pubKey);
        req.setField("salt", salt);
        req.setField("safe_blob", blob);
        req.setField("recovery_salt", recSalt);
        req.setField("recovery_blob", recBlob);
        req.setField("folder_index", props.getProperty("voucher_index"));
        req.setField("readcap", props.getProperty("voucher_readcap"));
        req.setField("readwritecap", props.getProperty("voucher_rwcap"));
        req.setField("receipt_index", props.getProperty("receipt_index"));
        req.setField("receipt_rwcap", props.getProperty("receipt_rwcap"));
        req.setField("secret_hash", props.getProperty("dht_markhash"));
        OFSMessage rep = LoginPane.exchange(m_Plugin, req, "newsafe_");
        // An error reply ends here with its message, leaving the safe number, recovery code and
        // key text unset.
        if (rep.getType() == IQ.Type.ERROR) return rep.getErrmsg();
        // A missing or empty number counts as failure too, since phase 4 and getSafeNumber depend
        // on it.
        if (rep.getField("vs_number") == null || rep.getField("vs_number").isEmpty())
            return "no safe number in the reply";
        // Only now, after a usable reply, are the results stored for phase 4.
        m_SafeNumber = rep.getField("vs_number");
        m_RecoveryCode = code.toString();
        m_PubKeyText = pubKey;
        return null;
    } // --- end of createSafe() ---

    /**
     * Phase 4: the new safe's number and recovery code.
     */
    public void initPhase4() {
        JPanel pane = LoginPane.framePane("Your new voucher safe");
        GridBagConstraints gbc = LoginPane.columnConstraints();
        pane.add(LoginPane.helpRow(m_Plugin, "Step 3 of 3: write these down",
                "The safe number is what you log in with.<br/>The recovery code is the only "
                + "way back into<br/>your safe if you forget the passphrase:<br/>"
                + "keep it somewhere safe and private."), gbc);
        pane.add(LoginPane.textBlock(m_Plugin, "\nYour safe was created. Write down its number "
                + "and recovery code now: the recovery code is shown only this once.\n", 3), gbc);
        JPanel form = new JPanel(new GridBagLayout());
        LoginPane.addFormRow(form, 0, "Safe number:", shownText(m_SafeNumber, "newSafeNumber"));
        LoginPane.addFormRow(form, 1, "Recovery code:",
                shownText(m_RecoveryCode, "recoveryCode"));
        pane.add(form, gbc);
        // The public key text appears only when the user's preference asks for safe keys to be
        // shown.
        if (m_Plugin.getUserPreferences().getSafeKeysDisp()) {
            JTextArea key = new JTextArea(m_PubKeyText, 3, 36);
            key.setLineWrap(true);
            key.setEditable(false);
            JScrollPane ks = new JScrollPane(key);
            ks.setPreferredSize(new Dimension(380, 60));
            pane.add(LoginPane.textBlock(m_Plugin, "Public key of the safe:", 1), gbc);
            pane.add(ks, gbc);
        }
        pane.add(Box.createVerticalStrut(15), gbc);
        String tip = m_ForClose ? "Go on closing your old safe" : "Go to the login screen";
        pane.add(LoginPane.button(m_Plugin, new AbstractAction("Done") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // The code is dropped before leaving; with forClose set the flow goes on to the
                // second step of closing, otherwise back to login.
                m_RecoveryCode = null;
                go(m_ForClose ? TabManager.M_CLOSE_SAFE2 : TabManager.M_LOGIN1);
            }
        }, tip), gbc);
        show(pane);
    } // --- end of initPhase4() ---

    /**
     * The number of the safe made in phase 3, null before.
     */
    public String getSafeNumber() {
        return m_SafeNumber;
    } // --- end of getSafeNumber() ---

    /**
     * The rule for a new passphrase; null when it is good, else why not.
     */
    static String checkPassphrase(char[] p1, char[] p2) {
        // The only rule is that both entries match, so two empty entries are equal and pass.
        if (!Arrays.equals(p1, p2)) return "the two passphrases differ";
        return null;
    } // --- end of checkPassphrase() ---

    /**
     * A recovery code as sealing key: upper case, only its letters and digits.
     */
    static char[] recoveryKey(String code) {
        // Example: "abcd-efgh" becomes "ABCDEFGH"; any character outside A-Z and 0-9 left after
        // upper-casing is dropped, not rejected.
        return code.toUpperCase().replaceAll("[^A-Z0-9]", "").toCharArray();
    } // --- end of recoveryKey() ---

    /**
     * 16 random bytes encoded as Base64, which is 24 characters with padding.
     */
    static String randomSalt(SecureRandom rand) {
        byte[] salt = new byte[16];
        rand.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    } // --- end of randomSalt() ---

    /**
     * A uniform 128-bit number, zero-padded to exactly 32 lower-case hex digits, so a small draw
     * such as 255 still comes out as 30 zeros followed by ff.
     */
    private static String randomHex(SecureRandom rand) {
        return String.format("%032x", new BigInteger(128, rand));
    } // --- end of randomHex() ---

    /**
     * Read-only, so the number and code can be selected and copied but not edited.
     */
    private JTextField shownText(String txt, String name) {
        JTextField fld = new JTextField(txt, 22);
        fld.setName(name);
        fld.setEditable(false);
        return fld;
    } // --- end of shownText() ---

    /**
     * Cancel leaves the whole flow; with forClose set it returns to the home screen instead of
     * login.
     */
    private javax.swing.JButton cancelButton() {
        return LoginPane.button(m_Plugin, new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                go(m_ForClose ? TabManager.M_HOME_RETURN : TabManager.M_LOGIN1);
            }
        }, m_ForClose ? "Back to your safe" : "Back to the login screen");
    } // --- end of cancelButton() ---

    /**
     * Each phase replaces the whole content; revalidate and repaint are needed because the
     * components change while the pane is already on screen.
     */
    private void show(JPanel pane) {
        removeAll();
        add(pane);
        revalidate();
        repaint();
    } // --- end of show() ---

    /**
     * Queue, then run: the transition happens at once on the caller's thread, which in every use
     * here is the event thread.
     */
    private void go(int state) {
        TabManager tm = m_Plugin.getTabManager();
        tm.queueTransition(state);
        tm.makeTransition();
    } // --- end of go() ---
}
