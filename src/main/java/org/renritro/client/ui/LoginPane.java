/*
 * Runs the login screen in three phases, each entered through a TabManager transition. Phase 1
 * shows the form; startLogin checks it, copies publisher, number and passphrase into fields, and
 * queues phase 2. initPhase2 passes those values to a background thread. That thread asks the OFS
 * for the safe's sealed secrets, opens them with an AES-GCM key derived from the passphrase by
 * PBKDF2, loads the keys and capabilities into VsSecrets and marks the state logged in. The result
 * is passed back to the event thread, which queues either the home pane or the form. The static
 * helpers cover the waiting OFS exchange, sealing and unsealing, loading secrets and common layout
 * pieces.
 */
package org.renritro.client.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.Log;
import org.renritro.client.OFSMessage;
import org.renritro.client.SafeClient;
import org.renritro.client.VsSecrets;
import org.renritro.client.VsState;

/**
 * The login screen: phase 0 after an automatic logout, phase 1 the login form, phase 2 opening
 * the safe. The safe's secrets come from the OFS sealed under a key derived from the passphrase,
 * so only the right passphrase opens them. The static helpers here are shared with NewSafePane
 * and RecoveryPane.
 */
public final class LoginPane extends JPanel {

    /** PBKDF2 rounds for the key that seals a safe's secrets. */
    static final int M_KeyRounds = 65536;

    /**
     * Gives this pane the tab manager, preferences, OFS connection, secrets and state.
     */
    private SafeClient m_Plugin;
    private JComboBox<String> m_PubList;
    private JTextField m_SafeNumber;
    private JPasswordField m_Passphrase;

    // what the form handed to phase 2
    private String m_LoginPublisher;
    private String m_LoginNumber;
    /**
     * Holds the array from getPassword between startLogin and initPhase2. initPhase2 sets the
     * field back to null and leaves the array with the login thread.
     */
    private char[] m_LoginPass;

    public LoginPane(SafeClient plugin) {
        m_Plugin = plugin;
        setLayout(new GridLayout());
        setOpaque(true);
        m_PubList = new JComboBox<String>();
        m_PubList.setName("publisher");
        m_PubList.setToolTipText("The publisher whose vouchers your safe holds");
        m_SafeNumber = new JTextField(16);
        m_SafeNumber.setName("safeNumber");
        // With no drop target, text cannot be dragged into the field.
        m_SafeNumber.setDropTarget(null);
        m_SafeNumber.setToolTipText("The number of your voucher safe");
        m_Passphrase = new JPasswordField(16);
        m_Passphrase.setName("passphrase");
        m_Passphrase.setDropTarget(null);
        m_Passphrase.setToolTipText("The passphrase that unlocks your voucher safe");
    } // --- end of LoginPane() ---

    /**
     * Ask the OFS for its publishers and put them in the form's list, the preferred one selected.
     */
    public void getPublisherList() {
        ArrayList<String> pubs = fetchPublishers(m_Plugin);
        // The list is emptied before the refill, so repeated calls do not add duplicates.
        m_PubList.removeAllItems();
        String pref = m_Plugin.getUserPreferences().getPrefPublisher();
        for (String pub : pubs) {
            m_PubList.addItem(pub);
            // The preferred publisher is matched by suffix: a preference "bank" selects
            // "eastbank". If several names end with it, the last one added stays selected. A null
            // or empty preference leaves the combo box's own selection.
            if (pref != null && !pref.isEmpty() && pub.endsWith(pref)) {
                m_PubList.setSelectedItem(pub);
            }
        }
    } // --- end of getPublisherList() ---

    /**
     * Phase 0: shown after the inactivity logout, which also disconnected from the gateway.
     */
    public void initPhase0() {
        removeAll();
        JPanel pane = framePane("Logged out of your voucher safe");
        GridBagConstraints gbc = columnConstraints();
        // The preference value is put into the text directly in front of "minutes".
        String txt = "\nYou were logged out of your voucher safe after "
                + m_Plugin.getUserPreferences().getInactivity()
                + " minutes without activity, and disconnected from the gateway.\n\n"
                + "Click Reconnect to connect again and log in.\n";
        pane.add(Box.createVerticalGlue(), gbc);
        pane.add(textBlock(m_Plugin, txt, 6), gbc);
        pane.add(Box.createVerticalStrut(20), gbc);
        JButton reconnect = new JButton(new AbstractAction("Reconnect") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Reconnect passes the plugin's connect action a new event whose command is
                // RECONNECT and whose source is this action.
                m_Plugin.getConnectAction().actionPerformed(
                        new ActionEvent(this, 0, "RECONNECT"));
            }
        });
        reconnect.setFont(m_Plugin.M_ButtonFont);
        pane.add(reconnect, gbc);
        pane.add(Box.createVerticalGlue(), gbc);
        add(pane);
        revalidate();
        repaint();
    } // --- end of initPhase0() ---

    /**
     * Phase 1: the login form, with the ways to a new or a recovered safe.
     */
    public void initPhase1() {
        removeAll();
        m_Plugin.setDefaultStatusBar();
        // The passphrase field is cleared every time the form is built, so returning to it after a
        // failed login never shows a passphrase.
        m_Passphrase.setText("");
        JPanel pane = framePane("Log in to your voucher safe");
        GridBagConstraints gbc = columnConstraints();
        pane.add(Box.createVerticalGlue(), gbc);
        pane.add(helpRow(m_Plugin, "Enter your safe's details",
                "Choose the publisher of your safe, enter its number and<br/>"
                + "the passphrase you chose for it, then click Log In.<br/><br/>"
                + "New Safe creates a safe; Recover Safe sets a new<br/>"
                + "passphrase with the recovery code of your safe."), gbc);
        pane.add(Box.createVerticalStrut(15), gbc);

        JPanel form = new JPanel(new GridBagLayout());
        addFormRow(form, 0, "Publisher:", m_PubList);
        addFormRow(form, 1, "Safe number:", m_SafeNumber);
        addFormRow(form, 2, "Passphrase:", m_Passphrase);
        pane.add(form, gbc);
        pane.add(Box.createVerticalStrut(15), gbc);

        AbstractAction login = new AbstractAction("Log In") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                startLogin();
            }
        };
        // Set on the password field, the action also runs when Enter is pressed there.
        m_Passphrase.setAction(login);
        JPanel buttons = new JPanel();
        buttons.add(button(m_Plugin, login, "Open your voucher safe"));
        buttons.add(Box.createHorizontalStrut(15));
        buttons.add(button(m_Plugin, transitionAction("New Safe", TabManager.M_NEW_SAFE1),
                "Create a new voucher safe"));
        buttons.add(button(m_Plugin, transitionAction("Recover Safe", TabManager.M_RECOV1),
                "Set a new passphrase with your recovery code"));
        pane.add(buttons, gbc);
        pane.add(Box.createVerticalGlue(), gbc);
        add(pane);
        revalidate();
        repaint();
        // later, so that it follows the focus coming back from a closed error dialog
        final JComponent first = m_SafeNumber.getText().isEmpty() ? m_SafeNumber : m_Passphrase;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                first.requestFocusInWindow();
            }
        });
    } // --- end of initPhase1() ---

    // check the form and go on to phase 2
    private void startLogin() {
        TabManager tm = m_Plugin.getTabManager();
        String pub = (String) m_PubList.getSelectedItem();
        String vsNum = m_SafeNumber.getText().trim();
        // The selection is null when the list is empty, for example when fetchPublishers found no
        // connection.
        if (pub == null || pub.isEmpty()) {
            tm.showError("cannot log in", "no publisher selected",
                    "connect to the gateway first");
            return;
        }
        if (vsNum.isEmpty()) {
            tm.showError("cannot log in", "the safe number is empty",
                    "enter the number of your voucher safe");
            return;
        }
        m_LoginPublisher = pub;
        m_LoginNumber = vsNum;
        // The passphrase is taken as a char array and the field is cleared at once; the form
        // values go to phase 2 through the M_LOGIN2 transition.
        m_LoginPass = m_Passphrase.getPassword();
        m_Passphrase.setText("");
        tm.queueTransition(TabManager.M_LOGIN2);
        tm.makeTransition();
    } // --- end of startLogin() ---

    /**
     * Phase 2: open the safe away from the event thread, then go on to the home pane, or back to
     * the form with the reason it failed.
     */
    public void initPhase2() {
        removeAll();
        add(waitPane(m_Plugin, "Opening your voucher safe",
                "Opening voucher safe " + m_LoginNumber + ", please wait"));
        revalidate();
        repaint();
        // The values are copied into locals for the thread, and m_LoginPass is set to null so a
        // later login cannot pick up this array.
        final String pub = m_LoginPublisher;
        final String vsNum = m_LoginNumber;
        final char[] pass = m_LoginPass;
        m_LoginPass = null;
        // exchange waits for the OFS reply, so opening the safe runs off the event thread. The
        // outcome comes back through invokeLater, because the tab manager and Swing are used on
        // the event thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String err = openSafe(pub, vsNum, pass);
                if (pass != null) Arrays.fill(pass, ' ');
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        TabManager tm = m_Plugin.getTabManager();
                        // A non-null reason means failure: the error is shown and the form comes
                        // back through M_LOGIN1. Otherwise M_HOME_INIT follows.
                        if (err != null) {
                            tm.showError("cannot log in to safe " + vsNum, err,
                                    "check the safe number and passphrase");
                            tm.queueTransition(TabManager.M_LOGIN1);
                        } else {
                            tm.queueTransition(TabManager.M_HOME_INIT);
                        }
                        tm.makeTransition();
                    }
                });
            }
        }, "login").start();
    } // --- end of initPhase2() ---

    // fetch the sealed secrets and unlock them; null when logged in, else the reason
    private String openSafe(String pub, String vsNum, char[] pass) {
        OFSMessage req = new OFSMessage();
        req.setType(IQ.Type.GET);
        req.setOpcode("REQ_open_safe");
        req.setVoucher_publisher(pub);
        req.setField("vs_number", vsNum);
        OFSMessage rep = exchange(m_Plugin, req, "open_");
        // The OFS error message, or exchange's own message when there is no connection, becomes
        // the reason shown to the user.
        if (rep.getType() == IQ.Type.ERROR) return rep.getErrmsg();

        // The reply carries the sealed blob and its salt. unseal returns null both for a wrong
        // passphrase and for a damaged blob.
        String clear = unseal(rep.getField("safe_blob"), pass, rep.getField("salt"));
        if (clear == null) return "the passphrase does not unlock this safe";
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        // resetSecrets is called whenever fillSecrets reports failure.
        if (!fillSecrets(secrets, clear, rep.getField("pubkey"), rep.getField("vp_key"))) {
            m_Plugin.resetSecrets();
            return "the safe's keys would not load";
        }
        // Number, publisher and passphrase are stored only after the keys have loaded. The
        // logged-in flag and the last-activity time are set after that.
        secrets.setVSnumber(vsNum);
        secrets.setPublisher(pub);
        secrets.setPassphrase(pass);
        VsState state = m_Plugin.getVsState();
        state.setLoggedIn(true);
        state.setLastActivity();
        return null;
    } // --- end of openSafe() ---

    // -------------------------------------------------------
    // Helpers shared with NewSafePane and RecoveryPane
    // -------------------------------------------------------

    /**
     * Send a request over the OFS connection and wait for its reply; a missing connection or a
     * timeout gives an error reply.
     */
    static OFSMessage exchange(SafeClient plugin, OFSMessage req, String idPrefix) {
        // The reply opcode keeps everything after the first three characters, so REQ_open_safe
        // expects REP_open_safe.
        String repOpcode = "REP" + req.getOpcode().substring(3);
        XMPPConnection conn = plugin.getOFSConnection();
        // Only a connection that exists and is connected is used. Otherwise an ERROR reply with
        // code 504 is built locally, saying "not connected" when there is no connection and "timed
        // out" when there is one that is not connected.
        if (conn != null && conn.isConnected()) {
            req.setFrom(conn.getUser());
            req.setTo(conn.getServiceName());
            // The id is the caller's prefix followed by the next OFS number from VsState, for
            // example "open_" plus that number.
            req.setPacketID(idPrefix + plugin.getVsState().getNextOFSid());
            return plugin.getOFSListener().send(conn, req, true, repOpcode);
        }
        OFSMessage rep = new OFSMessage();
        rep.setOpcode(repOpcode);
        rep.setPacketID(req.getPacketID());
        rep.setType(IQ.Type.ERROR);
        rep.setErrcode(504);
        rep.setErrmsg(conn == null ? "not connected to the gateway" : "timed out");
        Log.error(req.getOpcode() + ": " + rep.getErrmsg());
        return rep;
    } // --- end of exchange() ---

    /**
     * The OFS's publishers, empty when not connected.
     */
    static ArrayList<String> fetchPublishers(SafeClient plugin) {
        ArrayList<String> pubs = new ArrayList<String>();
        // With no connection, no request is sent; an ERROR reply also gives an empty list, so
        // callers only ever see a list.
        if (plugin.getOFSConnection() == null) return pubs;
        OFSMessage req = new OFSMessage();
        req.setType(IQ.Type.GET);
        req.setOpcode("REQ_publisher_list");
        OFSMessage rep = exchange(plugin, req, "pubs_");
        if (rep.getType() == IQ.Type.ERROR) {
            Log.error("No publisher list: " + rep.getErrmsg());
            return pubs;
        }
        pubs.addAll(rep.getItemTexts("publisher"));
        return pubs;
    } // --- end of fetchPublishers() ---

    /**
     * Seal a safe's secrets (java.util.Properties text) under a key derived from the passphrase:
     * Base64 of iv (12 bytes) and AES/GCM output.
     */
    static String seal(String clear, char[] pass, String salt) {
        try {
            // A fresh random 12-byte IV is made for every seal, and the GCM tag is 128 bits. For
            // 100 bytes of text, the output is 12 + 100 + 16 = 128 bytes, which is 172 Base64
            // characters.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.ENCRYPT_MODE, passKey(pass, salt), new GCMParameterSpec(128, iv));
            // getBytes with a charset name can throw UnsupportedEncodingException, which is an
            // IOException; that is why IOException is caught.
            byte[] ct = gcm.doFinal(clear.getBytes("UTF-8"));
            byte[] out = Arrays.copyOf(iv, iv.length + ct.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException | IOException e) {
            // Any failure gives null, so callers must check before storing the result.
            Log.error("Cannot seal safe secrets", e);
            return null;
        }
    } // --- end of seal() ---

    /**
     * Open what seal made; null when the passphrase is wrong or the blob is damaged.
     */
    static String unseal(String blob, char[] pass, String salt) {
        // Any missing input gives null before the key is derived.
        if (blob == null || salt == null || pass == null) return null;
        try {
            byte[] in = Base64.getDecoder().decode(blob);
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.DECRYPT_MODE, passKey(pass, salt),
                    new GCMParameterSpec(128, in, 0, 12));
            return new String(gcm.doFinal(in, 12, in.length - 12), "UTF-8");
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            // A wrong passphrase is an ordinary user error, so it is logged only at debug level.
            Log.debug("Safe secrets did not open: " + e);
            return null;
        }
    } // --- end of unseal() ---

    // PBKDF2 key from the passphrase and the Base64 salt
    private static SecretKeySpec passKey(char[] pass, String salt)
            throws GeneralSecurityException {
        // PBKDF2-HMAC-SHA256 over the decoded salt gives a 256-bit AES key. The same passphrase
        // and salt always give the same key, which is what lets unseal open what seal made.
        PBEKeySpec spec = new PBEKeySpec(pass, Base64.getDecoder().decode(salt),
                M_KeyRounds, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).getEncoded();
        // clearPassword wipes the spec's own copy of the passphrase once the key bytes are out.
        spec.clearPassword();
        return new SecretKeySpec(key, "AES");
    } // --- end of passKey() ---

    /**
     * Load unsealed secrets and the two public keys into the safe's secrets.
     */
    static boolean fillSecrets(VsSecrets secrets, String clear, String pubKey, String vpKey) {
        Properties props = new Properties();
        try {
            props.load(new StringReader(clear));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            Base64.Decoder dec = Base64.getDecoder();
            // privkey in the unsealed text is Base64 PKCS#8; the two public keys from the reply
            // are Base64 X.509. A null or bad value throws, is caught, and gives false.
            PrivateKey priv = kf.generatePrivate(
                    new PKCS8EncodedKeySpec(dec.decode(props.getProperty("privkey"))));
            PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(dec.decode(pubKey)));
            PublicKey vp = kf.generatePublic(new X509EncodedKeySpec(dec.decode(vpKey)));
            // The three keys are set only after all three have been built, so a failure while
            // building any one of them sets none of them.
            secrets.setPrivKey(priv);
            secrets.setPubKey(pub);
            secrets.setVPKey(vp);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            Log.error("Safe secrets would not load", e);
            return false;
        }
        secrets.setVoucherIndex(props.getProperty("voucher_index").toCharArray());
        secrets.setVoucherReadCap(props.getProperty("voucher_readcap").toCharArray());
        secrets.setVouchRWCap(props.getProperty("voucher_rwcap").toCharArray());
        secrets.setReceiptIndex(props.getProperty("receipt_index").toCharArray());
        secrets.setReceiptRWCap(props.getProperty("receipt_rwcap").toCharArray());
        secrets.setDHTMarkHash(props.getProperty("dht_markhash").toCharArray());
        return true;
    } // --- end of fillSecrets() ---

    /** A titled pane laid out as one centred column. */
    static JPanel framePane(String title) {
        JPanel pane = new JPanel(new GridBagLayout());
        pane.setOpaque(true);
        pane.setBorder(BorderFactory.createTitledBorder(title));
        return pane;
    } // --- end of framePane() ---

    static GridBagConstraints columnConstraints() {
        GridBagConstraints gbc = new GridBagConstraints();
        // REMAINDER ends the row with every add, so each component gets its own row of one centred
        // column.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.weighty = 0.0;
        return gbc;
    } // --- end of columnConstraints() ---

    /** A heading with the help icon carrying the screen's instructions. */
    static JPanel helpRow(SafeClient plugin, String heading, String help) {
        JPanel row = new JPanel();
        JLabel head = new JLabel(heading);
        head.setFont(new Font("SansSerif", Font.BOLD, 14));
        row.add(head);
        row.add(Box.createHorizontalStrut(8));
        // The help icon is the plugin's single shared component. A Swing component has one parent,
        // so adding it here takes it out of any earlier row, and this tooltip replaces the
        // previous one.
        plugin.M_HelpIcon.setToolTipText("<html>" + help + "</html>");
        row.add(plugin.M_HelpIcon);
        return row;
    } // --- end of helpRow() ---

    static JTextArea textBlock(SafeClient plugin, String txt, int rows) {
        JTextArea area = new JTextArea(txt, rows, 36);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setFocusable(false);
        area.setBorder(null);
        area.setFont(new Font("SansSerif", Font.PLAIN, 13));
        // With the plugin's label background, the read-only, unfocusable area reads as plain text.
        area.setBackground(plugin.m_LabelBackColor);
        return area;
    } // --- end of textBlock() ---

    static void addFormRow(JPanel form, int row, String label, JComponent field) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = row;
        gbc.insets = new Insets(4, 8, 4, 8);
        gbc.anchor = GridBagConstraints.EAST;
        JLabel lab = new JLabel(label);
        lab.setFont(new Font("SansSerif", Font.BOLD, 13));
        lab.setLabelFor(field);
        form.add(lab, gbc);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Every field gets a width of 220 so the form's columns line up; each keeps its own
        // preferred height.
        field.setPreferredSize(new Dimension(220, field.getPreferredSize().height));
        form.add(field, gbc);
    } // --- end of addFormRow() ---

    static JButton button(SafeClient plugin, AbstractAction act, String tip) {
        JButton but = new JButton(act);
        but.setFont(plugin.M_ButtonFont);
        but.setToolTipText(tip);
        // The button's name is the action's NAME, for example "Log In".
        but.setName((String) act.getValue(AbstractAction.NAME));
        return but;
    } // --- end of button() ---

    /** A pane with a message and a running progress bar. */
    static JPanel waitPane(SafeClient plugin, String title, String msg) {
        JPanel pane = framePane(title);
        GridBagConstraints gbc = columnConstraints();
        JProgressBar pb = new JProgressBar();
        // An indeterminate bar keeps moving with no progress value and paints the message as its
        // text.
        pb.setIndeterminate(true);
        pb.setString(msg);
        pb.setStringPainted(true);
        pb.setPreferredSize(new Dimension(380, 24));
        pane.add(pb, gbc);
        return pane;
    } // --- end of waitPane() ---

    // an action that queues one transition
    private AbstractAction transitionAction(String name, final int state) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                TabManager tm = m_Plugin.getTabManager();
                // Queue and make run together, the same pair startLogin and phase 2 use, here for
                // New Safe and Recover Safe.
                tm.queueTransition(state);
                tm.makeTransition();
            }
        };
    } // --- end of transitionAction() ---
}
