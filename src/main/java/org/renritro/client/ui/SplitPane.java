package org.renritro.client.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.Log;
import org.renritro.client.OFSMessage;
import org.renritro.client.SafeClient;
import org.renritro.client.VoucherRequest;
import org.renritro.client.VsSecrets;
import org.renritro.client.VsState;
import org.renritro.client.XMLToken;
import org.renritro.client.XMLVoucher;

/**
 * WorkPane implementation for splitting a <i>voucher</i>.
 * This class uses the underlying OFS infrastructure
 * to implement the voucher split.
 */
public final class SplitPane extends WorkPane
{
  /** maximum output splits */
  private static final int M_MaxSplitOutputs = 2;
  
  /** computes changes to split output fields */
  final class SplitDocumentListener implements DocumentListener
  {
    /** text component of interest */
    JTextField m_TextComp;
    
    /** creates a new listener for the given component */
    public SplitDocumentListener(JTextField txtComp)
      { m_TextComp = txtComp; }
    
    /**
     * Swing forbids changing a document from inside its own notification, so corrections are
     * queued through queueTextMod instead of being applied here.
     */
    @Override
    public void insertUpdate(DocumentEvent de)
    {
      // The queued setText fires its own remove and insert events while m_DoingUndo is still true,
      // so those events are ignored here and do not start another correction.
      if (m_DoingUndo) return;
      Document doc = de.getDocument();
      String curTxt = "";
      
      // automatically prepend 0 on single '.' input
      int curLen = doc.getLength();
      // A lone "." becomes "0." so the field always starts with a digit, and the caret ends up
      // after the point.
      if (curLen == 1)
      {
        try { curTxt = doc.getText(0, 1); }
        catch (BadLocationException ble)
          { Log.error("Bad insert doc location", ble); }
        if (curTxt.equals("."))      // prepend zero
        {
          queueTextMod(m_TextComp, "0.");
          return;
        }
      }
      
      // check the inserted text; masking is not feasible due to locale dependence
      int changeAt = de.getOffset();
      // The full text is read after the insertion so the character at the insert offset can be
      // checked.
      try
        { curTxt = doc.getText(0, doc.getLength()); }
      catch (BadLocationException ble)
        {
          Log.error("Cannot undo bad value edit", ble);
          return;
        }
      // Only the first inserted character is checked, so a multi-character paste is judged by its
      // first character.
      char chg = curTxt.charAt(changeAt);
      // Commas are accepted as well as points because the grouping and decimal separators depend
      // on the locale.
      if (!Character.isDigit(chg) && chg != '.' && chg != ',')
      {
        // Drops just that one character; for example "12x" with the x inserted at offset 2 becomes
        // "12".
        String modTxt = curTxt.substring(0, changeAt) + curTxt.substring(changeAt+1);
        queueTextMod(m_TextComp, modTxt);
        return;
      }

      // should now have a numeric string
      if (parseValue())
        recomputeRemainder(m_TextComp);
      else
        {        
          // A character that leaves the text unparseable is removed in the same way, and the
          // stored value is left as it was.
          String modTxt = curTxt.substring(0, changeAt) + curTxt.substring(changeAt+1);
          queueTextMod(m_TextComp, modTxt);
        }
    }

    @Override
    public void removeUpdate(DocumentEvent de)
    {
      // Events caused by our own queued setText are ignored.
      if (m_DoingUndo) return;
      Document doc = de.getDocument();
      int curLen = doc.getLength();
      
      // automatically prepend 0 on single '.' input
      if (curLen == 1)
      {
        // Deleting the "0" from "0." leaves ".", which is turned back into "0.".
        String curTxt = "";
        try { curTxt = doc.getText(0, 1); }
        catch (BadLocationException ble)
          { Log.error("Bad remove doc location", ble); }
        if (curTxt.equals("."))
        {
          queueTextMod(m_TextComp, "0.");
          return;
        }
      }

      // Removals are never undone; if the remaining text does not parse, the stored split value
      // keeps its previous amount.
      if (parseValue())
        recomputeRemainder(m_TextComp);
    }

    /**
     * changedUpdate only reports attribute changes, which a plain JTextField does not produce.
     */
    @Override
    public void changedUpdate(DocumentEvent de)
      { Log.debug("Got unexpected changedUpdate event from JTextField"); }

    /**
     * return <b>true</b> iff we can currently parse the contents
     * of the text component into a viable quantity
     */
    private boolean parseValue()
    {
      String enteredVal = m_TextComp.getText();
      // Empty text and "0.00" are accepted without parsing; an empty field later counts as a zero
      // output.
      if (enteredVal.isEmpty() || enteredVal.equals("0.00")) return true;

      double vvv = 0.0;
      // DecimalFormat.parse reads a leading number and ignores the rest, so "1.2.3" is accepted
      // here as 1.2; it fails only when no number is found at the start.
      DecimalFormat df = new DecimalFormat("0.0");
      try
      {
        Number val = df.parse(enteredVal);
        vvv = val.doubleValue();
      }
      catch (java.text.ParseException pe) { return false; }
      // A negative result counts as unparseable.
      if (vvv < 0.0) return false;
      return true;
    }
  }
  
  /** Runnable to modify text fields for later events */
  class TextFieldMod implements Runnable
  {
    /** field to modify */
    JTextField m_ModComponent;
    
    /** new contents for field */
    String m_NewContents;
    
    /** creates a new field mod */
    public TextFieldMod(JTextField txtField, String newText)
    {
      m_ModComponent = txtField;
      m_NewContents = newText;
    }
    
    /** Mod a DocumentEvent listener text component */
    public void run()
    {
      // we can modify the document iff changes from the previous
      // DocEvent listener have percolated it thru the event queue
      try { Thread.sleep(25); }
      catch (InterruptedException ie) { }
      // setText fires remove and insert events while m_DoingUndo is still true, so the listener
      // skips them.
      m_ModComponent.setText(m_NewContents);
      // Cleared only after setText so that the listener ignores the events this change caused.
      m_DoingUndo = false;
      m_ModComponent.setCaretPosition(m_NewContents.length());
      // The listener skipped the events from this change, so the remainder is recomputed here
      // instead.
      recomputeRemainder(m_ModComponent);
    }
  }

  /** action performing the split */
  private AbstractAction m_SplitAction;

  /** TextFields where the user enters split output values */
  private JTextField[] m_SplitInputs;

  /** TextField showing the split remainder */
  private JTextField m_Remainder;

  /** split output values, followed by the remainder */
  private double[] m_SplitValues;
  
  /** button for invoking the split */
  private JButton m_SplitButton;
  
  /** Panel where the split form fields are entered */
  private JPanel m_SplitEntry;

  /** true while doing our undo on invalid text */
  private boolean m_DoingUndo;
  
  /** data asset for voucher to split */
  private String m_VoucherAssetType;

  /** creates a new SplitPane instance */
  public SplitPane(SafeClient plugin, HomePane home)
  {
    super(plugin, home);
    m_HeadingPane.setLayout(new GridLayout(1, 3));
    
    // These first fields have no document listener; prepDisplay replaces them with listened fields
    // before the pane is shown.
    m_SplitInputs = new JTextField[M_MaxSplitOutputs];
    for (int iii=0; iii<m_SplitInputs.length; iii++)
    {
      m_SplitInputs[iii] = new JTextField(8);
      m_SplitInputs[iii].setDropTarget(null);
      m_SplitInputs[iii].setHorizontalAlignment(SwingConstants.TRAILING);
      m_SplitInputs[iii].setFont(home.M_DataFont);
      m_SplitInputs[iii].addActionListener(this);
    }
    // Slots 0 to M_MaxSplitOutputs-1 hold the entered outputs and the last slot holds the
    // remainder, so two outputs need three slots.
    m_SplitValues = new double[1+M_MaxSplitOutputs];

    m_SplitEntry = new JPanel();
    m_SplitEntry.setOpaque(true);
    m_SplitEntry.setBorder(null);
    m_SplitEntry.setPreferredSize(new Dimension(420, 90));

    String splitTxt = "Select a voucher then enter split amount(s).  The" +
      " remainder is calculated automatically to make the final voucher" +
      " in the split.<br/><br/>Note: splitting is not usually necessary." +
      "  Vouchers are split automatically during payments where the voucher" +
      " has a greater value than the payment.";
    m_UserInstructs = splitTxt;
    m_VoucherAssetType = "";
    // This text must agree with tokCost in the split action.
    m_TokenCost.setText("Split uses 12 tokens");
    // Must run before the button is created, because the button is built from m_SplitAction.
    setSplitAction();

    m_SplitButton = new JButton(m_SplitAction);
    m_SplitButton.setToolTipText("<html>Click here to split the selected<br/>voucher as indicated</html>");
    m_SplitButton.setFont(m_Plugin.M_ButtonFont);

    m_Remainder = new JTextField(8);
    m_Remainder.setDropTarget(null);
    m_Remainder.setEditable(false);
    m_Remainder.setOpaque(false);
    m_Remainder.setHorizontalAlignment(SwingConstants.RIGHT);
    m_Remainder.setFont(home.M_LabelFont);
    m_Remainder.setBorder(m_InsetBorder);
    m_Remainder.setBackground(m_Plugin.m_LabelBackColor);
    m_Remainder.setFocusable(false);

    m_WorkArea.setBorder(null);
  }

  /** gives the split actions in this package access to the split values */
  double[] getSplitValues()
  {
    // Returns the live array rather than a copy, so callers see the current entries and remainder.
    return m_SplitValues;
  }

  /** set the action for this user operation */
  private void setSplitAction()
  {
    m_SplitAction = new AbstractAction("Split now")
      {
        public void actionPerformed(ActionEvent actionEvent)
        {
          // get input vouchers and tokens
          VoucherTableModel vtm = m_ParentHome.getVoucherModel();
          ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
          // A split needs exactly one input voucher; zero or several are refused before any tokens
          // are looked up.
          if (selVouchers.size() < 1)
          {
            showError("cannot perform split", "no vouchers selected",
                        "please select a voucher to split");
            return;
          }
          if (selVouchers.size() > 1)
          {
            showError("too many vouchers to split", "more than one selected",
                        "please select exactly one voucher to split");
            return;
          }

          int tokCost = 12;
          TokenTableModel ttm = m_ParentHome.getTokenModel();
          // Tokens are requested for the selected issuer; a null result is handled as not enough
          // tokens, and this pane is left pending with the tab manager.
          ArrayList<XMLToken> safeTokens = ttm.getAvailableTokens(tokCost, vtm.getSelectedIssuer());
          TabManager tm = m_Plugin.getTabManager();
          if (safeTokens == null)
          {
            // not enough tokens; hand over to the tab manager with this pane pending
            tm.setPendingTokens(tm.getSplitPane());
            tm.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
            tm.makeTransition();
            return;
          }
          
          // get input voucher and verify that split can proceed
          XMLVoucher vouch = selVouchers.get(0);
          // The outputs plus a positive remainder must not exceed the voucher's NPV. For example,
          // NPV 10 with outputs 3 and 2 and a remainder of 5 gives 10, which is allowed. A
          // negative remainder is left out of the sum.
          double outTotGr = 0.0;
          for (int iii=0; iii<M_MaxSplitOutputs; iii++) outTotGr += m_SplitValues[iii];
          double rem = m_SplitValues[M_MaxSplitOutputs];
          if (rem > 0.0) outTotGr += rem;
          if (roundGrams(outTotGr) > roundGrams(vouch.getNPV()))
          {
            showError("could not execute split", "output value exceeds input",
                      "adjust output values or select a larger voucher");
            return;
          }
          // A total equal to the remainder means every entered output is zero; for example outputs
          // 0 and 0 with a remainder of 10 give 10 == 10.
          if (outTotGr <= 0.0 || outTotGr == rem)
          {
            showError("could not execute split", "no split values specified",
                      "please enter at least one split value");
            return;
          }
          
          // should now be OK to actually do the split
          XMPPConnection conn = m_Plugin.getOFSConnection();
          VsState stData = m_Plugin.getVsState();
          VsSecrets secData = m_Plugin.getLoginSecrets();
          OFSMessage split = new OFSMessage();
          split.setType(IQ.Type.SET);
          split.setFrom(conn.getUser());
          split.setTo(conn.getServiceName());
          // The packet ID is taken from a running counter, and the reply collector below filters
          // on it.
          split.setPacketID("valid_" + stData.getNextOFSid());
          split.setOpcode("REQ_revalidate");
          split.setVoucher_publisher(secData.getPublisher());
          VoucherRequest vReq = new VoucherRequest();
          vReq.setAction("split");
          vReq.setSigningVS(secData.getVSnumber());
          vReq.setFolderHash(new String(secData.getVoucherIndex()));
          vReq.setFolderCap(secData.getVouchRWCap());
          // Only positive entered outputs are requested; the remainder is never added as an output
          // here.
          for (int iii=0; iii<M_MaxSplitOutputs; iii++)
          {
            if (m_SplitValues[iii] > 0.0)
              vReq.addOutputValue(m_SplitValues[iii], vouch.getUnits());
          }
          split.setVouchReq(vReq);

          // add vouchers to the VR
          Hashtable<XMLVoucher,String> vouchers = vtm.getVoucherList();  // fs filenames
          HashMap<String, XMLVoucher> inpVouchers = vReq.getVouchers();  // list for VR
          String sdsFile = vouchers.get(vouch);
          inpVouchers.put(sdsFile, vouch);
          // Marked initialized only after the input voucher has been added.
          vReq.setInitialized();

          // add tokens to VR
          for (int iii=0; iii<tokCost; iii++) vReq.addPaymentToken(safeTokens.get(iii));
          // The request is signed only after all vouchers and tokens are in it, and it is signed
          // before it is encrypted.
          if (!vReq.signDetails(secData.getPrivKey()))
          {
            Log.error("Unable to sign split VR with VS privkey");
            showError("could not sign voucherRequest!");
            return;
          }
          if (!vReq.encryptDetails(secData.getVPKey(), true))
          {
            Log.error("Unable to encrypt split VR with VP pubkey");
            showError("could not encrypt voucherRequest for VP!");
            return;
          }

          // have all we need to perform split; mark vouchers and tokens
          // unavailable until response is received or error occurs
          vtm.commitVouchers(selVouchers);
          // Committed only after signing and encryption succeed, so a failure there leaves the
          // vouchers and tokens available.
          ttm.commitTokens(safeTokens);

          // The collector exists before sendPacket, so a reply that arrives quickly cannot be
          // missed.
          PacketIDFilter pFilter = new PacketIDFilter(split.getPacketID());
          PacketCollector repColl = conn.createPacketCollector(pFilter);
          m_ParentHome.setCursor(M_WaitCursor);
          setButtonState(false);          // disable button temporarily
          conn.sendPacket(split);
          stData.setLastActivity(split);
          // The reply is awaited on a thread of its own for up to the plugin timeout, so the wait
          // cursor and disabled button are painted meanwhile; it is handled on the Swing thread.
          new Thread(new Runnable()
          {
            @Override
            public void run()
            {
              final IQ reply = (IQ)repColl.nextResult(m_Plugin.getTimeout()); // block for response
              repColl.cancel();
              SwingUtilities.invokeLater(new Runnable()
              {
                @Override
                public void run()
                {
                  OFSMessage rep = null;
                  m_ParentHome.setCursor(null);
                  setButtonState(true);
                  // A timeout is turned into a local ERROR reply with code 504, addressed back as
                  // if it came from the service.
                  if (reply == null)
                  {
                    rep = new OFSMessage();
                    rep.setOpcode("REP_validation");
                    rep.setFrom(split.getTo());
                    rep.setTo(split.getFrom());
                    rep.setPacketID(split.getPacketID());
                    rep.setType(IQ.Type.ERROR);
                    rep.setErrcode(504);
                    rep.setErrmsg("timed out");
                  }
                  else rep = (OFSMessage)reply;
                  // Replies and timeouts both go through the same OFS listener path.
                  m_Plugin.getOFSListener().processPacket(rep);
                }
              });
            }
          }).start();
        }
      };
  }

  /** re-compute the remainder after the JTextField was changed */
  private void recomputeRemainder(JTextField textField)
  {
    // Only the split input fields are handled; any other field is logged and ignored.
    if (textField == null) return;
    int idx = -1;
    for (int iii=0; iii<M_MaxSplitOutputs; iii++)
    {
      if (m_SplitInputs[iii] == textField)
      {
        idx = iii;
        break;
      }
    }
    if (idx < 0)
    {
      Log.error("Did not find JTextField in m_SplitInputs");
      return;
    }
    
    double vvv = 0.0;
    String dispUnits = XMLVoucher.getDisplayUnits(m_VoucherAssetType);
    String vStr = textField.getText();
    // This pattern allows grouping separators; like parseValue, it parses only a leading number.
    DecimalFormat df = new DecimalFormat("#,###,##0.0###");
    if (!vStr.isEmpty())
    {
      try
      { 
        Number val = df.parse(vStr);
        vvv = val.doubleValue();
        // GOLD and SILVER allow outputs down to 0.0001, and other assets down to 0.01. Zero is
        // allowed and means no output from this field.
        if (m_VoucherAssetType.equals("GOLD") || m_VoucherAssetType.equals("SILVER"))
        {
          if (vvv > 0.0 && vvv < 0.0001)
          {
            // On error, both the stored value for this field and the remainder keep their previous
            // amounts.
            showError("illegal split output value", "value in field "+(idx+1)+" is too small",
                      "please enter a value at least 0.0001 "+dispUnits);
            return;
          }
        }
        else
        {
          if (vvv > 0.0 && vvv < 0.01)
          {
            showError("illegal split output value", "value in field "+(idx+1)+" is too small",
                      "please enter a value at least 0.01 "+dispUnits);
            return;
          }
        }
        m_SplitValues[idx] = vvv;
      }
      catch (java.text.ParseException pe)
      {
        showError("illegal split output value", "non-numeric value \""+vStr+"\" in field "+(idx+1),
                  "please enter a valid positive decimal number");
        return;
      }
    }
    else m_SplitValues[idx] = 0.0;
    
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
    // With no selection, the entered value is stored but the remainder is not updated.
    if (selVouchers.isEmpty())
    {
      showError("cannot compute split portions", "no voucher selected", "please select an input voucher to split");
      return;
    }
    XMLVoucher vouch = selVouchers.get(0);
    double vAmt = vouch.getNPV();
    double rem = vAmt;
    for (int jjj=0; jjj<M_MaxSplitOutputs; jjj++) rem = roundGrams(rem - m_SplitValues[jjj]);
    // A negative remainder or no outputs at all disables the split. For example, NPV 10 with
    // outputs 4 and 7 gives -1, shown in red.
    if (rem < 0 || rem == vAmt)
    {
      m_Remainder.setForeground(Color.RED);
      m_SplitButton.setEnabled(false);
      m_SplitButton.setToolTipText("Enter split amounts first");
    }
    else
    {
      m_Remainder.setForeground(Color.BLACK);
      m_SplitButton.setEnabled(true);
      m_SplitButton.setToolTipText("<html>Click here to split the selected<br/>voucher as indicated</html>");
    }
    // The remainder is stored even when negative; the split action leaves a negative remainder out
    // of its total.
    m_SplitValues[M_MaxSplitOutputs] = rem;   // re-calc remainder
    // The panel is rebuilt to show the new remainder.
    buildSplitEntry();
    // Rebuilding the panel moves focus, so it is returned to the edited field.
    textField.requestFocusInWindow();
  }

  /** Invoked immediately prior to this pane being shown */
  @Override
  public void prepDisplay()
  {
    buildValueHeader();
    
    m_WorkBar.removeAll();
    m_WorkBar.add(m_MainButton);
    m_WorkBar.setVisible(true);

    buildScreenLabel("Split a Voucher");
    m_ButtonPane.removeAll();
    // The button stays disabled until voucherSelectChanged sees a selected voucher.
    m_SplitButton.setEnabled(false);
    m_SplitButton.setToolTipText("Please select a voucher to split");
    m_ButtonPane.add(Box.createHorizontalStrut(350));
    m_ButtonPane.add(m_SplitButton);
    
    // Cleared so that a flag left set cannot block the listeners on the new fields.
    m_DoingUndo = false;
    
    // reset the values and recreate the input fields with their listeners
  	for (int iii=0; iii<m_SplitValues.length; iii++) m_SplitValues[iii] = 0.0;
    // New fields are made on every display, so each field has exactly one listener. They stay
    // disabled until a voucher is selected.
    for (int jjj=0; jjj<m_SplitInputs.length; jjj++)
    {
      JTextField txtField = new JTextField(8);
      txtField.setDropTarget(null);
      txtField.setText("");
      txtField.setHorizontalAlignment(SwingConstants.TRAILING);
      txtField.setFont(m_ParentHome.M_DataFont);
      txtField.addActionListener(this);
      
      SplitDocumentListener docLis = new SplitDocumentListener(txtField);
      txtField.getDocument().addDocumentListener(docLis);
      txtField.setEnabled(false);
      txtField.setToolTipText("Please select a voucher to split");
      m_SplitInputs[jjj] = txtField;
    }
    m_Remainder.setForeground(Color.BLACK);
    
    buildSplitEntry();
    
    // set up voucher table
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    vtm.deselectAll();
    // voucherSelectChanged only acts while the select mode is 2.
    vtm.setSelectMode(2);
    JTable vt = m_ParentHome.getVoucherTable();
    JScrollPane vouchSelect = new JScrollPane(vt);
    vouchSelect.setOpaque(true);
    vouchSelect.setPreferredSize(new Dimension(450, 135));
    
    // take the asset type from the first voucher, if there is one
    XMLVoucher vvv = vtm.getFirstVoucher();
    // With an empty table, the asset type keeps its previous value, which is "" on first display;
    // this affects the units shown and the minimum amounts.
    if (vvv != null) m_VoucherAssetType = vvv.getAsset();

    JPanel splitPane = new JPanel(new GridBagLayout());
    splitPane.setOpaque(true);
    splitPane.setBorder(null);
    // m_GBC is shared, so every constraint used here is set explicitly.
    m_GBC.fill = GridBagConstraints.NONE;
    m_GBC.gridheight = 3;
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    m_GBC.anchor = GridBagConstraints.NORTH;
    splitPane.add(vouchSelect, m_GBC);
    splitPane.add(Box.createVerticalStrut(10), m_GBC);
    splitPane.add(m_SplitEntry, m_GBC);
    
    m_WorkArea.setViewportView(splitPane);
  }

  /** builds the entry field panel */
  private void buildSplitEntry()
  {
    // Three rows of three cells: label, field and spacer for each output, then label, value and
    // units for the remainder.
    m_SplitEntry.setLayout(new GridLayout(3, 3, 10, 5));
    m_SplitEntry.removeAll();

    String dispUnits = XMLVoucher.getDisplayUnits(m_VoucherAssetType);
    for (int iii=0; iii<M_MaxSplitOutputs; iii++)
    {
      JLabel lab = new JLabel("Amount ("+dispUnits+"): ");
      lab.setFont(m_ParentHome.M_LabelFont);
      lab.setHorizontalAlignment(SwingConstants.TRAILING);
      lab.setLabelFor(m_SplitInputs[iii]);
      m_SplitEntry.add(lab);
      m_SplitEntry.add(m_SplitInputs[iii]);
      m_SplitEntry.add(Box.createHorizontalStrut(20));
    }
    JLabel rLab = new JLabel("Remainder: ");
    rLab.setFont(m_ParentHome.M_LabelFont);
    rLab.setBorder(m_InsetBorder);
    rLab.setHorizontalAlignment(SwingConstants.TRAILING);
    // Uses the default locale with exactly four decimals; for example 1234.5 shows as "1,234.5000"
    // in an English locale.
    DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
    df.setMaximumFractionDigits(4);
    df.setMinimumFractionDigits(4);
    df.setGroupingSize(3);
    m_Remainder.setText(df.format(m_SplitValues[M_MaxSplitOutputs]));
    rLab.setLabelFor(m_Remainder);
    m_SplitEntry.add(rLab);
    m_SplitEntry.add(m_Remainder);
    JLabel rLab2 = new JLabel(" "+dispUnits);
    rLab2.setFont(m_ParentHome.M_LabelFont);
    rLab2.setBorder(m_InsetBorder);
    m_SplitEntry.add(rLab2);
    m_SplitEntry.revalidate();
    m_SplitEntry.repaint();
  }

  /**
   * Called when the selection of vouchers has changed.
   * The split operation requires exactly one voucher be selected,
   * so this method updates the user data accordingly.
   */
  public void voucherSelectChanged()
  {
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
    // Deselection and other select modes are ignored, and the fields are left unchanged.
    if (selVouchers.isEmpty() ||
        vtm.getSelectMode() != 2) return;
    XMLVoucher vouch = selVouchers.get(0);
    // The selected voucher's asset sets the units shown and the minimum output amounts.
    m_VoucherAssetType = vouch.getAsset();
    for (int iii=0; iii<m_SplitInputs.length; iii++)
    {
      JTextField txtField = m_SplitInputs[iii];
      txtField.setEnabled(true);
      txtField.setToolTipText("Enter a positive decimal number");
    }
    double vAmt = vouch.getNPV();
    double rem = vAmt;
    // Amounts already entered are kept, so switching vouchers recomputes the remainder against the
    // new NPV.
    for (int jjj=0; jjj<M_MaxSplitOutputs; jjj++) rem = roundGrams(rem - m_SplitValues[jjj]);
    m_SplitValues[M_MaxSplitOutputs] = rem;
    // The entry panel is rebuilt, so its labels show the selected voucher's units and the new
    // remainder.
    buildSplitEntry();
    
    // The same enable rule as in recomputeRemainder.
    if (rem < 0.0 || rem == vAmt)
    {
      m_Remainder.setForeground(Color.RED);
      m_SplitButton.setEnabled(false);
      m_SplitButton.setToolTipText("Enter split amounts first");
    }
    else
    {
      m_Remainder.setForeground(Color.BLACK);
      m_SplitButton.setEnabled(true);
      m_SplitButton.setToolTipText("<html>Click here to split the<br/>selected voucher as indicated</html>");
    }
  }

  /** queue text field modifications for later */
  private void queueTextMod(JTextField txtField, String newText)
  {
    if (txtField == null || newText == null) return;
    // Only one correction is pending at a time; further requests are dropped until
    // TextFieldMod.run clears the flag.
    if (m_DoingUndo) return;
    TextFieldMod modifier = new TextFieldMod(txtField, newText);
    m_DoingUndo = true;
    // Runs after the current event has finished, once the document can be changed again.
    SwingUtilities.invokeLater(modifier);          // after events from previous mod pass
  }

  /** handler for various UI actions */
  @Override
  public void actionPerformed(ActionEvent ae)
  {
    Object src = ae.getSource();
    
    // handle the issuer selection
    if (src == m_IssuerSel)
    {
      // Issuer selection is handled by WorkPane.
      super.actionPerformed(ae);
      return;
    }
    
    // transfer focus from input field
    if (src instanceof JTextField)
    {
      // Pressing Enter in a split field moves focus to the next component.
      JTextField input = (JTextField)src;
      input.transferFocus();
    }
  }

  /** A gram figure rounded to 0.0001 g, the precision of voucher quantities. */
  static double roundGrams(double grams)
  {
    return Math.round(grams * 10000.0) / 10000.0;
  }
}
