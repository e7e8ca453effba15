package org.renritro.client.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.renritro.client.Log;
import org.renritro.client.XMLPayment;

/***
 * <p>
 * The action which processes an expired pending payment record selected by
 * the user.
 * </p>
 */
class ProcessPendingPaymentAction extends AbstractAction
  {
  HousekeepingPane owner;

  ProcessPendingPaymentAction(HousekeepingPane pane, String name)
    {
    owner = pane;
    super(name);
    }

  @Override
  public void actionPerformed(ActionEvent actionEvent)
    {
    /* Get the selected record, if any. */
    int selRow = owner.m_PaymentRecordTable.getSelectedRow();
    if (selRow == -1)
      {
      owner.showError("cannot process pending payment record", "none selected",
              "select a record");
      return;
      }
    /*
     * The view selected row index may not correspond to the model row index if
     * the table is sorted by the user clicking on the column headers.
     */
    selRow = owner.m_PaymentRecordTable.convertRowIndexToModel(selRow);
    /* Find the payment record for the selected row; only expired ones are processed. */
    XMLPayment pmt = owner.m_PaymentRecordModel.getPaymentAtRow(selRow);
    if (pmt == null)
      {
      Log.error("Cannot find payment record for row " + selRow);
      owner.showError("cannot process pending payment record",
              "not found for table row " + (selRow + 1));
      return;
      } else if (!pmt.isExpired())
        {
      owner.showError("cannot process pending payment record",
              "the selected record has not yet expired",
              "select a record which is past its expiration");
      return;
        }
    // The chosen payment is kept on the owner for the next screen and is set before
    // setupNextScreen is called.
    owner.m_SelectedPayment = pmt;
    owner.setupNextScreen(pmt);
    owner.m_WorkArea.setPreferredSize(owner.m_TwoThirdsHeight);
    // The pane is collapsed here, whereas DHT record processing expands it.
    owner.setCollapsed(true);
    }
  }
