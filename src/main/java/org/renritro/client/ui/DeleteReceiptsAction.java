package org.renritro.client.ui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.AbstractAction;

import org.renritro.client.Log;
import org.renritro.client.XMLReceipt;

/***
 * <p>
 * The action which deletes the receipts selected by the user.
 * </p>
 */
class DeleteReceiptsAction extends AbstractAction
  {
  ReceiptsPane owner;

  DeleteReceiptsAction(ReceiptsPane pane, String name)
    {
    owner = pane;
    super(name);
    }

  @Override
  public void actionPerformed(ActionEvent actionEvent)
    {
    /* Get the selected records, if any. */
    int selCnt = owner.m_ReceiptRecordTable.getSelectedRowCount();
    if (selCnt < 1)
      {
      owner.showError("cannot delete receipts", "none selected",
              "select one or more receipts be deleted");
      return;
      }
    /* Build a list of the SDS receipt filenames for deletion. */
    ArrayList<String> delFiles = new ArrayList<String>(selCnt);
    // Maps each receipt to its SDS filename; the filenames, not the receipts, are handed over for
    // deletion.
    Hashtable<XMLReceipt, String> allReceipts = owner.m_ReceiptModel
            .getReceiptList();
    int[] selRows = owner.m_ReceiptRecordTable.getSelectedRows();
    for (int iii = 0; iii < selRows.length; iii++)
      {
      // Each view index is converted to a model index in place, because sorting can reorder rows.
      selRows[iii] = owner.m_ReceiptRecordTable
              .convertRowIndexToModel(selRows[iii]);
      XMLReceipt rect = owner.m_ReceiptModel.getReceiptAtRow(selRows[iii]);
      // A row with no receipt is logged and skipped, so delFiles can be shorter than selCnt, or
      // empty.
      if (rect != null)
        delFiles.add(allReceipts.get(rect));
      else
        Log.error("No receipt found for selected row " + selRows[iii]);
      }
    owner.m_ParentHome.setCursor(owner.M_WaitCursor);
    owner.deleteSelectedReceipts(delFiles);
    /* Resize the work area and collapse the current work pane. */
    owner.m_WorkArea.setPreferredSize(owner.m_TwoThirdsHeight);
    owner.setCollapsed(true);
    }
  }
