/*
 * Shows one newly delivered receipt as a housekeeping work item, then either stores it at the SDS,
 * paying with one token, or discards it. prepDisplay loads the receipt from the housekeeping pane
 * and checks the payee's signature. When automating and the signature is valid, it schedules a
 * store at once; otherwise it builds Skip, Discard and Store buttons and the receipt details.
 * sendStoreReceipt reserves a token, sends an encrypted store request and waits for the reply.
 * processRctStoreReply then spends or uncommits the token, records the receipt and removes the
 * matching pending payment. m_ReceiptRecord and m_PaymentTokens carry the receipt and its token
 * from the request to that reply.
 */
package org.renritro.client.ui;

import java.awt.event.ActionEvent;
import java.security.PublicKey;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.AssetPriceCache;
import org.renritro.client.Log;
import org.renritro.client.SDSMessage;
import org.renritro.client.SafeClient;
import org.renritro.client.SpentTokenCache;
import org.renritro.client.VPAssetConfig;
import org.renritro.client.VsSecrets;
import org.renritro.client.VsState;
import org.renritro.client.XMLPayment;
import org.renritro.client.XMLReceipt;
import org.renritro.client.XMLToken;
import org.renritro.client.XMLVoucher;

/**
 * Work pane that customizes processing of newly received receipts.
 * @see WorkPane
 */
public final class NewReceiptPane extends WorkPane
					{

	/**
	 * Tokens reserved for the store request in flight. sendStoreReceipt fills this by asking the
	 * token model for one token. Each reply that processRctStoreReply accepts empties it again, so
	 * tokens from one request never leak into the next.
	 */
	private java.util.ArrayList<XMLToken>     m_PaymentTokens = new java.util.ArrayList();
	/**
	 * Receipt currently shown. prepDisplay sets it, and it becomes null once the receipt is stored
	 * or discarded; sendStoreReceipt refuses to run while it is null.
	 */
	private XMLReceipt		          m_ReceiptRecord;
	private javax.swing.AbstractAction	  m_StoreAction,
						  m_DiscardAction,
						  m_SkipAction;

	/**
	 * Builds the three actions once. The Discard and Skip actions capture the housekeeping pane
	 * and tab manager found here and keep using them for the life of this pane.
	 */
	public NewReceiptPane (SafeClient plugin,
			       HomePane   home)
		{
		super(plugin, home);
		m_UserInstructs =
			"You can store this receipt for your records, or discard it." +
			"<br/><br/>If you store it, you can discard it later if you wish.";
		m_TokenCost.setText("To store uses 1 token");
		setStoreAction();
		TabManager tm = plugin.getTabManager();
		final HousekeepingPane hkp = tm.getHousekeepingPane();
		m_DiscardAction =
			new javax.swing.AbstractAction("Discard")
			    {
			    public void actionPerformed(ActionEvent actionEvent)
				    {
				    // Discard runs the same steps as a successful store: drop the receipt from the
				    // housekeeping list, remove its pending payment, mark it read on the DHT and
				    // clear the buttons. No token is spent and nothing is added to the receipt
				    // model.
				    hkp.discardReceipt(m_ReceiptRecord);
				    removeCorrespondingPendingPayment (m_ReceiptRecord);
				    m_ParentHome.setCursor (M_WaitCursor);
				    tm.markReadOnDHT (m_ReceiptRecord.getDHTid(), false);
				    m_ReceiptRecord = null;
				    m_ButtonPane.removeAll();
				    }
			    };
		m_SkipAction =
			new javax.swing.AbstractAction("Do this one later")
			    {
			    public void actionPerformed(ActionEvent actionEvent)
				    {
				    // Leaves this receipt as it is, neither discarded nor marked read, and asks
				    // the housekeeping pane for its next item by passing -1.
				    hkp.processNextItem(-1);
				    }
			    };
		m_HeadingPane.setLayout(new java.awt.GridLayout (1, 3));
		m_WorkArea.setBorder(null);
		}
    
   /**
    * Process the reply we get when we submit a store receipt request.
    * @param storeRep  the reply received
    * @sideeffect   marks the receipt as read
    */
   public void processRctStoreReply (SDSMessage storeRep)
	{
	  // A missing reply, or one with another opcode, is only logged. The cursor, the disabled
	  // buttons and the reserved tokens stay as sendStoreReceipt left them.
	  if (storeRep == null ||
	      !storeRep.getOpcode().equalsIgnoreCase("REP_receipt_stored"))
	    {
	     Log.error ("Bad receipt store reply received");
	    }
	  else
	    {
	     TokenTableModel     ttm = m_ParentHome.getTokenModel();
	    // Undo the wait cursor and disabled buttons that sendStoreReceipt set before sending,
	    // ahead of acting on the outcome.
	    m_ParentHome.setCursor (null);
	    setButtonState (true);
	    HousekeepingPane hkp = m_Plugin.getTabManager().getHousekeepingPane();
	    SpentTokenCache stc = m_Plugin.getTokenCache();
	    String          vsNo = m_Plugin.getLoginSecrets().getVSnumber();
	    if (storeRep.getType() == IQ.Type.ERROR)
	      {
	      // Error 402 is handled as a bad token. The token is marked spent in the token table and
	      // recorded in the spent-token cache under this safe's VS number. The store is then
	      // retried, and the retry asks for a fresh token.
	      if (storeRep.getErrcode() == 402)  // token was bad
		{
		ttm.spendTokens (this.m_PaymentTokens);
		stc.recordToken (m_PaymentTokens.get(0),  vsNo);
		m_PaymentTokens.clear();
		Runnable retry = new Runnable() {
		   public void run()
		    {
		     sendStoreReceipt();
		    }
		  };
		 // The retry runs on the Swing thread once this handler has returned, as every store
		 // does, with the buttons off until then.
		 setButtonState (false);
		 javax.swing.SwingUtilities.invokeLater (retry);
		}
	       else
		{
		// Any other error uncommits the reserved token rather than spending it. This includes the
		// 504 that sendStoreReceipt builds on timeout. Under automation the message also suggests
		// switching to manual processing.
		ttm.uncommitTokens (this.m_PaymentTokens);
		m_PaymentTokens.clear();
		if (hkp.automating())
		   showError ("error storing receipt", "code " + storeRep.getErrcode() + ": " +
							storeRep.getErrmsg(),
			          "switch to manual processing");
		  else
		   showError ("error storing receipt", "code " + storeRep.getErrcode() + ": " +
							storeRep.getErrmsg());
		}
	      }
	    else
	      {
	      // On success the token is spent and the receipt is added to the receipt model under the
	      // filename the server returned. The receipt is then cleared from the housekeeping list,
	      // as a discard would do.
	      ttm.spendTokens (m_PaymentTokens);
	      stc.recordToken (m_PaymentTokens.get(0),  vsNo);
	      m_PaymentTokens.clear();
	      // The DHT id is saved before m_ReceiptRecord is nulled, because marking the receipt read
	      // happens after the record is cleared.
	      Integer dhtId = null;
	      if (m_ReceiptRecord != null)
		{
		dhtId = m_ReceiptRecord.getDHTid();
		hkp.getReceiptModel().addReceipt (m_ReceiptRecord, storeRep.getFilename());
		}
	      hkp.discardReceipt (m_ReceiptRecord);
	      removeCorrespondingPendingPayment (m_ReceiptRecord);
	      m_ReceiptRecord = null;
	      if (dhtId != null)
		{
		m_ParentHome.setCursor (M_WaitCursor);
		m_Plugin.getTabManager().markReadOnDHT (dhtId, false);
		}
	       else
		{
		Log.error ("XMLReceipt record from DHT without DHT id on it");
		showError ("could not mark receipt record read on DHT", "no DHT id found");
		}
	      // Removes Skip, Discard and Store, since no receipt remains for them to act on.
	      m_ButtonPane.removeAll();
	      }
	      }
	 }

   /**
    * Attempt to remove a pending payment that is matched to the receipt provided.
    * @param receipt   newly-delivered receipt
    */
   private void removeCorrespondingPendingPayment (XMLReceipt receipt)
	{
	  if (receipt == null  ||  !receipt.isInit())
	    Log.error ("Null or uninitialized receipt object supplied");
	  else
	    {
	    String err = "unable to remove pending payment corresponding to receipt";
	    HousekeepingPane hkp = m_Plugin.getTabManager().getHousekeepingPane();
	    Hashtable<XMLPayment,String> payments = hkp.getPaymentModel().getPaymentList();
	    XMLPayment pmt = null;
	    boolean    matched = false;
	    // A pending payment matches when its payee and serial number equal the receipt's payee and
	    // voucher serial. The search runs over a copy of the table and stops at the first match.
	    // The entry is removed from the table itself only after the server's delete reply is not
	    // an error.
	    Hashtable<XMLPayment,String> loopHash = new Hashtable(payments);
	    for (XMLPayment entry : loopHash.keySet())
	      {
	      if (entry.getPayee().equals (receipt.getPayee())  &&
		  entry.getSerialNumber().equals (receipt.getVoucherSerial()))
		{
		pmt = entry;
		matched = true;
		break;
		}
	      }
	    if (matched)
	      {
	      // sendDelPendPmt returns its reply directly, so the wait cursor and disabled buttons
	      // cover only that call and are restored before the reply is checked.
	      m_ParentHome.setCursor (M_WaitCursor);
	      setButtonState (false);
	      SDSMessage delReply = hkp.sendDelPendPmt (pmt, true);
	      m_ParentHome.setCursor (null);
	      setButtonState (true);
	      if (delReply == null)
		showError (err, "deletion of pending payment failed");
	       else  if (delReply.getType() == IQ.Type.ERROR)
		showError (err, delReply.getErrmsg());
	       else
		{  // safe has seen fit to remove pending payment -- now we're free to do so here
		payments.remove (pmt);
		}
	      }
	     else
	      {
	      Log.error ("Could not find pending payment to match this receipt: " +
				receipt.toXML());
	      showError (err, "could not match receipt to a pending payment",
			 "this can occur if you tried to reclaim the payment " +
				  "before you processed this receipt");
	      }
	    }
	}

   /**
    * Fill the panel with the details of the receipt to be processed, or report
    * an error if no receipt is available.
    */
   public void prepDisplay()
	 {
	 HousekeepingPane hkp = m_Plugin.getTabManager().getHousekeepingPane();
	 // The receipt comes from the housekeeping pane. If there is none, an error is shown and
	 // nothing else is built.
	 m_ReceiptRecord = hkp.getReceiptRecord();
	 if (m_ReceiptRecord == null)
	    {
	     Log.error ("Missing receipt record, cannot process");
	     showError ("cannot do housekeeping item", "new receipt not found");
	     return;
	    }
	 buildValueHeader ();
	 buildScreenLabel ("Incoming Receipt");

	 // now build button pane, displaying this below the button pane for this superclass
	 m_WorkBar.removeAll();
	 // The payee's public key is fetched once. It serves both the automation test and the
	 // signature checks on the manual path. A null key means it could not be obtained.
	 PublicKey payeeKey = m_Plugin.getPKSListener().obtainVSpubkey (m_ReceiptRecord.getPayee());
	 // When automating, a receipt whose payee signature checks out is stored straight ahead, with
	 // no buttons built. invokeLater defers it until prepDisplay has returned. Any other receipt is
	 // shown with its buttons and the error.
	 if (hkp.automating() && payeeKey != null && m_ReceiptRecord.validateSig (payeeKey))
	   {
	   Runnable doStore = new Runnable()
		{
		public void run()
		    {
		    sendStoreReceipt();
		    }
		};
	   javax.swing.SwingUtilities.invokeLater (doStore);
	   return;
	   }
	 // The buttons are built before the signature checks below so those checks can disable them.
	 m_WorkBar.add(m_MainButton);
	 m_WorkBar.setVisible(true);
	 m_ButtonPane.removeAll();
	 JButton skipButton = new JButton(m_SkipAction);
	 skipButton.setToolTipText ("Click here to skip to the next housekeeping item");
	 skipButton.setFont (m_Plugin.M_ButtonFont);
	 m_ButtonPane.add (javax.swing.Box.createHorizontalStrut (20));
	 m_ButtonPane.add (skipButton);
	 m_ButtonPane.add (javax.swing.Box.createHorizontalStrut (85));
	 JButton discardButton = new JButton(m_DiscardAction);
	 discardButton.setToolTipText ("Click here to discard this receipt");
	 discardButton.setFont (m_Plugin.M_ButtonFont);
	 m_ButtonPane.add (discardButton);
	 m_ButtonPane.add (javax.swing.Box.createHorizontalStrut (40));
	 JButton storeButton = new JButton(m_StoreAction);
	 storeButton.setToolTipText ("Click here to store this receipt");
	 storeButton.setFont (m_Plugin.M_ButtonFont);
	 m_ButtonPane.add (storeButton);

	 /////////////////////
	 // now the receipt details
	 JPanel rctDets = new JPanel (new java.awt.GridBagLayout());
	 m_GBC.fill = java.awt.GridBagConstraints.NONE;
	 m_GBC.anchor = java.awt.GridBagConstraints.NORTHWEST;
	 m_GBC.gridwidth = java.awt.GridBagConstraints.REMAINDER;
	 rctDets.add (Box.createVerticalGlue(), m_GBC);
	 rctDets.add (Box.createVerticalStrut(10), m_GBC);
	 java.awt.Color labColor =
		javax.swing.UIManager.getColor ("standardGray");
	 // Without a payee key both Store and Discard are disabled, leaving only Skip. With a key but
	 // a bad signature only Store is disabled, so the receipt can still be discarded.
	 if (payeeKey == null)
	    {
	     showError ("unable to validate receipt signature",
			"could not obtain payee safe's public key",
			"check validity of payee, or try again later");
	     storeButton.setEnabled(false);
	     discardButton.setEnabled(false);
	    }
	   else
	    {
	     boolean validSig = m_ReceiptRecord.validateSig (payeeKey);
	     if (!validSig)
		{
		showError ("cannot process receipt",
		 "signature of payee safe issuing receipt could not be verified");
		storeButton.setEnabled(false);
		}
	    }

	 JLabel sentLab = new JLabel("This receipt is from:  ");
	 sentLab.setFont (m_ParentHome.M_LabelFont);
	 sentLab.setForeground (labColor);
	 m_GBC.gridwidth = java.awt.GridBagConstraints.RELATIVE;
	 rctDets.add (sentLab, m_GBC);
	 JLabel sent = new JLabel (m_ReceiptRecord.getPayee(), SwingConstants.LEADING);
	 sent.setFont (m_ParentHome.M_DataFont);
	 m_GBC.gridwidth = java.awt.GridBagConstraints.REMAINDER;
	 rctDets.add (sent, m_GBC);
	 rctDets.add (Box.createVerticalStrut(5), m_GBC);
	 JLabel dateLab = new JLabel("Voucher picked up: ");
	 dateLab.setFont (m_ParentHome.M_LabelFont);
	 dateLab.setForeground (labColor);
	 m_GBC.gridwidth = java.awt.GridBagConstraints.RELATIVE;
	 rctDets.add (dateLab, m_GBC);
	 // The timestamp is taken as seconds and multiplied by 1000L into milliseconds in long
	 // arithmetic. For example, 1,000,000,000 becomes 1,000,000,000,000.
	 Date pickupDate = new Date (m_ReceiptRecord.getTimestamp() * 1000L);
	 java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat ("yyyy-MMM-dd HH:mm:ss");
	 JLabel pickup = new JLabel (sdf.format (pickupDate), SwingConstants.LEADING);
	 pickup.setFont (m_ParentHome.M_DataFont);
	 m_GBC.gridwidth = java.awt.GridBagConstraints.REMAINDER;
	 rctDets.add (pickup, m_GBC);
	 rctDets.add (Box.createVerticalStrut(5), m_GBC);
	 JLabel amtLab = new JLabel("Amount:");
	 amtLab.setFont (m_ParentHome.M_LabelFont);
	 amtLab.setForeground (labColor);
	 m_GBC.gridwidth = java.awt.GridBagConstraints.RELATIVE;
	 rctDets.add (amtLab, m_GBC);
	 double quan = m_ReceiptRecord.getQuantity();
	 StringBuilder amtTxt = new StringBuilder (32);
	 // The amount shows up to four decimals with no forced zeros, grouped in threes; e.g. 1234.5
	 // prints as 1,234.5 in a comma-grouping locale. The same formatter is later switched to
	 // exactly two decimals for the value line.
	 DecimalFormat df = (DecimalFormat) java.text.NumberFormat.getInstance();
	 df.setMaximumFractionDigits (4);
	 df.setMinimumFractionDigits (0);
	 df.setGroupingSize (3);
	 String dispUnits = m_ReceiptRecord.getDisplayUnits();
	 amtTxt.append (df.format (quan) + " " + dispUnits);
	 JLabel amt = new JLabel (amtTxt.toString());
	 amt.setFont (m_ParentHome.M_DataFont);
	 m_GBC.gridwidth = java.awt.GridBagConstraints.REMAINDER;
	 rctDets.add (amt, m_GBC);

	 // using cached price info, calculate the fiat equivalent
	 String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
	 String lookUnits = VPAssetConfig.getPriceLookupUnits (m_ReceiptRecord.getAsset(),
							       m_ReceiptRecord.getUnits());
	 AssetPriceCache apc = m_Plugin.getPricingModule();
	 Double price = apc.getRelativePrice (lookUnits, prefCurrency);
	 if (price == null)   // no price known, so show the amount in its own units
	    {
	    price = new Double (1.0);
	    prefCurrency = dispUnits;
	    }
	 // Example: quantity 2.5 at a price of 40.0 shows ( 100.00 EUR ). With no price the factor is
	 // 1.0 and the line repeats the amount in the receipt's display units, e.g. ( 2.50 grams ).
	 df.setMaximumFractionDigits (2);
	 df.setMinimumFractionDigits (2);
	 StringBuilder fiatAmt = new StringBuilder (32);
	 fiatAmt.append ("( ");
	 fiatAmt.append (df.format (quan * price));
	 fiatAmt.append (" " + prefCurrency + " )");
	 m_GBC.gridwidth = java.awt.GridBagConstraints.RELATIVE;
	 rctDets.add (Box.createHorizontalStrut(50), m_GBC);
	 JLabel fiat = new JLabel (fiatAmt.toString(), SwingConstants.LEADING);
	 fiat.setFont (m_ParentHome.M_DataItalFont);
	 m_GBC.gridwidth = java.awt.GridBagConstraints.REMAINDER;
	 rctDets.add (fiat, m_GBC);
	 rctDets.add (Box.createVerticalStrut(10), m_GBC);

	 // display Baggage fields, if any
	 JTextArea bagTxt;
	 // Baggage entries are shown in the TreeMap's sorted key order.
	 java.util.TreeMap<String, String> rctBaggage = m_ReceiptRecord.getBaggageList();
	 for (String bagFld : rctBaggage.keySet())
	    {
	     String bagVal = rctBaggage.get(bagFld),
		    bagNm = bagFld;
	     // Each label drops the key's first character. Message and BMessage are renamed first, so
	     // they display as Payee message and Your message. A key such as Xnote would show as
	     // note:.
	     if (bagFld.equals ("Message"))
		bagNm = "BPayee message";
	      else  if  (bagFld.equals ("BMessage"))
		bagNm = "BYour message";
	     JLabel bagLab = new JLabel (bagNm.substring (1) + ":");
	     bagLab.setFont (m_ParentHome.M_LabelFont);
	     bagLab.setForeground (labColor);
	     m_GBC.gridwidth = java.awt.GridBagConstraints.RELATIVE;
	     rctDets.add (bagLab, m_GBC);
	     // Values sit in a read-only, unfocusable text area 20 columns wide that wraps on words,
	     // so long text adds lines instead of widening the row.
	     bagTxt = new JTextArea (1, 20);
	     bagTxt.setText (bagVal);
	     bagTxt.setFont (m_ParentHome.M_DataFont);
	     bagTxt.setEditable (false);
	     bagTxt.setBorder (null);
	     bagTxt.setBackground (m_Plugin.m_LabelBackColor);
	     bagTxt.setLineWrap(true);	// wrap on words
	     bagTxt.setWrapStyleWord (true);
	     bagTxt.setFocusable (false);
	     m_GBC.gridwidth = java.awt.GridBagConstraints.REMAINDER;
	     rctDets.add (bagTxt, m_GBC);
	     rctDets.add (Box.createVerticalStrut(5), m_GBC);
	    }
	 rctDets.add (Box.createVerticalStrut(15), m_GBC);

	 // Voucher serial number literally goes at the bottom
	 JLabel serialLab = new JLabel("Voucher serial number:");
	 serialLab.setFont (m_ParentHome.M_DetailFont);
	 serialLab.setForeground (labColor);
	 m_GBC.gridwidth = java.awt.GridBagConstraints.RELATIVE;
	 rctDets.add (serialLab, m_GBC);
	 JLabel serial = new JLabel (m_ReceiptRecord.getVoucherSerial(), SwingConstants.LEADING);
	 serial.setFont (m_ParentHome.M_DetailFont);
	 m_GBC.gridwidth = java.awt.GridBagConstraints.REMAINDER;
	 rctDets.add (serial, m_GBC);
	 rctDets.add (Box.createVerticalGlue(), m_GBC);
	 // Setting the viewport replaces whatever the previous item showed in the work area.
	 m_WorkArea.setViewportView (rctDets);
	 }

   /**
    * Creates the store button action.
    */
   private void setStoreAction()
	 {
	 m_StoreAction =
	    new javax.swing.AbstractAction("Store")
		{
		public void actionPerformed(ActionEvent actionEvent)
		    {
		    sendStoreReceipt();
		    }
		};
	 }

   /**
    * Attempt to store the current receipt at the SDS, paying with one token.
    * If no token is available, the client transitions to obtain tokens first.
    */
   private void sendStoreReceipt()
	{
	  // Reached from the Store button, from automated processing in prepDisplay and from the 402
	  // retry, so each call checks the receipt, login and connection afresh.
	  if (m_ReceiptRecord == null  ||  !m_ReceiptRecord.isInit())
	    Log.error ("Missing or uninitialized receipt record cannot be stored");
	   else
	    {
	    String genErr = "cannot store receipt";
	    VsState state = m_Plugin.getVsState();
	    if (!state.isLoggedIn())
	      {
	       Log.error ("Cannot store receipts while not logged in!");
	       showError (genErr, "not logged in", "please log in first");
	       return;
	      }
	    // An existing SDS connection is reused. Only when there is none is one opened, and if that
	    // also fails nothing is sent.
	    XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
	    if (sdsConn == null)
	       sdsConn = m_Plugin.openSDS();
	    if (sdsConn == null)
	      {
	       Log.error ("Cannot store receipt without SDS connection!");
	       showError (genErr, "SDS unavailable", "try again later");
	       return;
	      }
	 
	    // encrypt the receipt data, which is needed for final storage
	    VsSecrets secrets = m_Plugin.getLoginSecrets();
	    // The receipt is encrypted with this safe's own public key. An empty Base64 result is how
	    // a failed encryption is detected here.
	    String encRctRec = m_ReceiptRecord.getEncryptedBase64 (secrets.getPubKey());
	    if (encRctRec.isEmpty())
	      {
	       Log.error ("error encrypting XMLReceipt record with public key");
	       showError (genErr, "encrypt failed");
	       return;
	      }
	 
	    SDSMessage storeRct = new SDSMessage();
	    storeRct.setType (IQ.Type.SET);
	    storeRct.setFrom (sdsConn.getUser());
	    storeRct.setTo (sdsConn.getServiceName());
	    // The collector below filters replies on this packet ID, "rstore_" plus the next SDS id,
	    // so it must be set before the collector is made.
	    storeRct.setPacketID ("rstore_" + state.getNextSDSid());
	    storeRct.setOpcode ("REQ_store_receipt");
	    String rIdx = new String (secrets.getReceiptIndex());
	    storeRct.setFolder_index (rIdx);
	    String rwCap = new String(secrets.getReceiptRWCap());
	    storeRct.setReadwritecap (rwCap);
	    storeRct.setReceipt_blob (encRctRec);
    
	  // pay with a token from the issuer of a voucher in the receipt's asset, if any
	    TokenTableModel     ttm = m_ParentHome.getTokenModel();
	    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
	    Hashtable<XMLVoucher,String> allVouchers = vtm.getVoucherList();
	    String tokenIssuer = vtm.getSelectedIssuer();
	    // The selected issuer is the default. It is replaced by the issuer of the first voucher in
	    // the receipt's asset that the loop reaches, and that issuer becomes the selected one.
	    // Hashtable order is unspecified, so with several matching vouchers the choice is not
	    // fixed.
	    for (XMLVoucher vouch : allVouchers.keySet())
	      {
	      if (vouch.getAsset().equals (m_ReceiptRecord.getAsset()))
		{
		tokenIssuer = vouch.getIssuer();
		break;
		}
	      }
	    vtm.selectIssuer (tokenIssuer);
	    m_PaymentTokens = ttm.getAvailableTokens (1, tokenIssuer);
    
	    // a token is needed to store the receipt
	    if (m_PaymentTokens == null  ||  m_PaymentTokens.isEmpty())
	      {
	      // transition the client state, then re-enter this method later
	      TabManager tm = m_Plugin.getTabManager();
	      // With no token, this pane is registered as waiting for tokens and the client moves to
	      // token purchase. Nothing is sent, and the cursor and buttons are left unchanged.
	      tm.setPendingTokens (this);
	      tm.queueTransition (new Integer (TabManager.M_PURCHASE_TOKENS));
	      tm.makeTransition();
	      return;
	      }
	    storeRct.addPaymentToken (m_PaymentTokens.get(0).toXML());
    
	    // if we came here with no recoverable error, we can actually send out the request
	     m_ParentHome.setCursor (M_WaitCursor);
	     setButtonState (false);
	     // The collector is created before sending so an early reply is still caught. It is
	     // cancelled after one timed wait, whether or not a reply came.
	     PacketIDFilter pFilter = new PacketIDFilter (storeRct.getPacketID());
	     PacketCollector repColl = sdsConn.createPacketCollector (pFilter);
	     sdsConn.sendPacket (storeRct);
	     state.setLastActivity (storeRct);
	    SDSMessage rep = null;
	    IQ reply = (IQ) repColl.nextResult (m_Plugin.getTimeout());
	    repColl.cancel ();
	    // On timeout a reply is built by hand with the store opcode, error type, code 504 and
	    // swapped addresses. processRctStoreReply therefore accepts it and takes the non-402
	    // branch, uncommitting the token.
	    if (reply == null)
	      {
	      rep = new SDSMessage();
	      rep.setOpcode ("REP_receipt_stored");
	      rep.setFrom (storeRct.getTo());
	      rep.setTo (storeRct.getFrom());
	      rep.setPacketID (storeRct.getPacketID());
	      rep.setType (IQ.Type.ERROR);
	      rep.setErrcode (504);
	      rep.setErrmsg ("timed out");
	      }
	     else
	      rep = (SDSMessage) reply;
	    // Real and built replies alike go to the SDS listener's processPacket rather than straight
	    // to processRctStoreReply.
	    m_Plugin.getSDSListener().processPacket (rep);
	    }
	 }

   }
