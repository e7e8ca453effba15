package org.renritro.client.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.jivesoftware.spark.util.GraphicUtils;
import org.renritro.client.XMLReceipt;

/***
 * <p>
 * The action which shows the XML of the selected receipt in a popup window.
 * </p>
 */
class ShowReceiptXmlAction extends AbstractAction
  {
  ReceiptsPane owner;

  ShowReceiptXmlAction(ReceiptsPane pane, String name)
    {
    owner = pane;
    super(name);
    }

  @Override
  public void actionPerformed(ActionEvent actionEvent)
    {
    /* Get the selected records, if any. */
    int selCnt = owner.m_ReceiptRecordTable.getSelectedRowCount();
    // Exactly one row is required; both zero and several selected rows stop here.
    if (selCnt != 1)
      {
      owner.showError("cannot show receipt XML", "none selected",
              "select a single receipt to display");
      return;
      }
    int selRow = owner.m_ReceiptRecordTable.getSelectedRow();
    // Converts the view index to a model index, since the user may have sorted the table.
    selRow = owner.m_ReceiptRecordTable.convertRowIndexToModel(selRow);
    XMLReceipt rect = owner.m_ReceiptModel.getReceiptAtRow(selRow);
    /*
     * Build a basic JFrame (not a separate Spark dialog). No need for special
     * controls or input validation.
     */
    JFrame popup = new JFrame("XML Receipt from " + rect.getPayee());
    // Closing the popup disposes of only that window.
    popup.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    JTextArea xml = new JTextArea(rect.toXML(), 10, 40);
    xml.setEditable(false);
    xml.setLineWrap(true);
    // Wraps at any character because XML can hold long runs without spaces.
    xml.setWrapStyleWord(false);
    popup.add(xml);
    popup.setSize(new Dimension(400, 250));
    GraphicUtils.centerWindowOnComponent(popup, owner.m_ReceiptTablePane);
    popup.setVisible(true);
    }
  }
