package org.renritro.client.ui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.JTable;

import org.renritro.client.Log;
import org.renritro.client.VoucherRequest;
import org.renritro.client.VsSecrets;
import org.renritro.client.XMLVoucher;

/***
 * <p>
 * The action which initiates a user purchase of tokens using existing
 * vouchers owned by the user.
 * </p>
 */
class BuyTokensAction extends AbstractAction
  {
  TokensPane owner;

  BuyTokensAction(TokensPane pane, String name)
    {
    owner = pane;
    super(name);
    }

  @Override
  public void actionPerformed(ActionEvent actionEvent)
    {
    /* Make sure the user entered a token value. */
    String tokQuanStr = owner.m_PayTokenField.getText();
    if (tokQuanStr == null || tokQuanStr.equals(""))
      {
      owner.showError("could not buy tokens", "no quantity entered",
              "please enter your desired number of tokens");
      return;
      }
    Integer tQuant = null;
    try
      {
      tQuant = Integer.parseInt(tokQuanStr);
      }
    catch (NumberFormatException nfe)
      {
      owner.showError("could not buy tokens", "invalid quantity entered",
              "please enter an integer token count");
      return;
      }
    // A zero or negative count would pass the size check below, as grVal is then 0 or less.
    if (tQuant <= 0)
      {
      owner.showError("could not buy tokens", "invalid quantity entered",
              "please enter a positive token count");
      return;
      }
    /*
     * Check the user's selected vouchers. There must be at exactly one row selected to
     * use for the purchase. Then make sure it is worth more than the quantity entered
     * by the user.
     */
    JTable vouchTable = owner.m_ParentHome.getVoucherTable();
    // Exactly one voucher must be selected; a purchase never combines several vouchers.
    if (vouchTable.getSelectedRowCount() != 1)
      {
      owner.showError("could not buy tokens", "no vouchers selected",
              "please select exactly one voucher to use for payment");
      return;
      }
    int selRow = vouchTable.getSelectedRow();
    // Converts the view index to a model index, since the voucher table can be sorted.
    selRow = vouchTable.convertRowIndexToModel(selRow);
    VoucherTableModel vtm = owner.m_ParentHome.getVoucherModel();
    XMLVoucher voucher = vtm.getVoucherAtRow(selRow);
    if (voucher == null)
      {
      Log.error("Could not find voucher in list for row " + (selRow + 1));
      owner.showError("could not buy tokens",
              "voucher selection not found in table");
      return;
      }
    /* Each token costs 0.0005 grams. */
    double grVal = SplitPane.roundGrams(tQuant * 0.0005);
    double vVal = voucher.baseUnitValue();
    // baseUnitValue is compared directly with the gram figure, matching the grams named in the
    // error text.
    if (vVal < grVal)
      {
      owner.showError("could not buy tokens",
              "your voucher is of insufficient size",
              "please select a voucher worth at least " + grVal + " grams");
      return;
      }
    /*
     * Locate the voucher filename. This should not throw errors if UI is working as
     * desired.
     */
    Hashtable<XMLVoucher, String> vouchers = vtm.getVoucherList();
    // The voucher came from this same model, so its filename is expected to be present.
    String sdsFile = vouchers.get(voucher);
    /*
     * Prepare a VoucherRequest to send to the VP with the request that the VP take
     * control of the voucher and return tokens of equivalent value.
     */
    VsSecrets secData = owner.m_Plugin.getLoginSecrets();
    VoucherRequest vReq = new VoucherRequest();
    vReq.setAction("split");
    vReq.setSigningVS(secData.getVSnumber());
    /* Folder hash and capability entitle VP to "spend" the voucher. */
    vReq.setFolderHash(new String(secData.getVoucherIndex()));
    vReq.setFolderCap(secData.getVouchRWCap());
    /* Include the voucher. */
    HashMap<String, XMLVoucher> inpVouchers = vReq.getVouchers();
    inpVouchers.put(sdsFile, voucher);
    // One output of grVal grams is requested.
    vReq.addOutputValue(grVal, "GRAMS");
    /* Sign and encrypt for the VP. */
    vReq.setInitialized();
    if (!vReq.signDetails(secData.getPrivKey()))
      {
      Log.error("Unable to sign VR with VS privkey");
      owner.showError("could not buy tokens",
              "error signing token purchase request");
      return;
      }
    if (!vReq.encryptDetails(secData.getVPKey(), false))
      {
      Log.error("Unable to encrypt VR with VP pubkey");
      owner.showError("could not buy tokens",
              "error encrypting purchase request for VP");
      return;
      }
    /* Mark the voucher as committed to this purchase. */
    ArrayList<XMLVoucher> vList = new ArrayList<XMLVoucher>(1);
    vList.add(voucher);
    // The voucher is committed only after signing and encryption succeed, and before the request
    // is sent.
    vtm.commitVouchers(vList);
    owner.sendVoucherRequest(vReq);
    /* Resize the work area and collapse the current work pane. */
    owner.m_WorkArea.setPreferredSize(owner.m_TwoThirdsHeight);
    owner.setCollapsed(true);
    }
  }
