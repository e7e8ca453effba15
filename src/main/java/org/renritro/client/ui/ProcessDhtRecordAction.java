package org.renritro.client.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.renritro.client.Log;
import org.renritro.client.XMLConfirmPayment;
import org.renritro.client.XMLPendingPayment;
import org.renritro.client.XMLReceipt;

/***
 * <p>
 * The action which processes user drill-in requests for DHT records.
 * </p>
 */
class ProcessDhtRecordAction extends AbstractAction
  {
  HousekeepingPane owner;

  ProcessDhtRecordAction(HousekeepingPane pane, String name)
    {
    owner = pane;
    super(name);
    }

  @Override
  public void actionPerformed(ActionEvent actionEvent)
    {
    /* Get the selected record, if any. */
    int selRec = owner.m_DhtRecordTable.getSelectedRow();
    if (selRec == -1)
      {
      owner.showError("cannot process DHT record", "none selected",
              "select a record");
      return;
      }
    /*
     * The view selected row index may not correspond to the model row index if
     * the table is sorted by the user clicking on the column headers.
     */
    selRec = owner.m_DhtRecordTable.convertRowIndexToModel(selRec);
    // The record is one of three payment types, and each type goes to its own setupNextScreen
    // overload.
    Object rec = owner.m_DhtTablemodel.getRecordAtRow(selRec);
    if (rec == null)
      {
      Log.error("Cannot find DHT record for row " + selRec);
      owner.showError("cannot process DHT record", "not found for table row "
              + (selRec + 1));
      return;
      }
    if (rec instanceof XMLPendingPayment)
      {
      owner.setupNextScreen((XMLPendingPayment) rec);
      }
    else if (rec instanceof XMLReceipt)
      {
      owner.setupNextScreen((XMLReceipt) rec);
      }
    else if (rec instanceof XMLConfirmPayment)
      {
      owner.setupNextScreen((XMLConfirmPayment) rec);
      }
    else
      {
      Log.error("Bad type on DHT record for row " + selRec);
      owner.showError("cannot process DHT record", "unknown type for row "
              + (selRec + 1));
      }
    /* Resize the work area and expand the current work pane. */
    owner.m_WorkArea.setPreferredSize(owner.m_TwoThirdsHeight);
    owner.setCollapsed(false);
    }
  }
