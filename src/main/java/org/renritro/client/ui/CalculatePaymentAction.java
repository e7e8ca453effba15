/*
 * Converts an amount typed in a chosen currency into a gold weight for the payment pane. The text
 * is parsed, divided by the cached price of one gram in that currency, and written back to the
 * weight field with four decimals.
 */
package org.renritro.client.ui;

import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.AbstractAction;

import org.renritro.client.AssetPriceCache;

/***
 * <p>
 * The action in which a user converts a currency value to an equivalent gold
 * weight using the current gold spot price.
 * </p>
 */
class CalculatePaymentAction extends AbstractAction
  {
  PaymentPane owner;

  CalculatePaymentAction(PaymentPane pane, String name)
    {
    owner = pane;
    super(name);
    }

  @Override
  public void actionPerformed(ActionEvent actionEvent)
    {
    String enteredVal = owner.m_PayValField.getText();
    if (enteredVal.equals(""))
      {
      owner.showError("cannot calculate payment value",
              "no quantity entered", "enter a decimal number");
      return;
      }
    Double value = null;
    try
      {
      value = Double.parseDouble(enteredVal);
      }
    catch (NumberFormatException nfe)
      {
      owner.showError("cannot calculate payment value",
              "invalid quantity entered", "enter a decimal number");
      return;
      }
    String selectedCurr = (String) owner.m_PayCurrList.getSelectedItem();
    AssetPriceCache apc = owner.m_Plugin.getPricingModule();
    double ratio = 1d; // for GAu option
    // gAu is already a gram weight, so the ratio stays 1 and the entered value passes through
    // unchanged.
    if (!selectedCurr.equals("gAu"))
      {
      ratio = apc.getCurrPrice(selectedCurr);
      }
    // For example, 100 entered with a cached price of 50 per gram gives a weight of 2.0000 grams.
    Double weight = new Double(value / ratio);
    // The format follows the default locale, and grouping is off so large weights show no
    // thousands separators.
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
    df.setMaximumFractionDigits(4);
    df.setMinimumFractionDigits(4);
    df.setGroupingUsed(false);
    owner.m_PayWeightField.setText(df.format(weight));
    }
  }
