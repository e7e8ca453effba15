/*
 * Builds an HTML table of gold spot prices from the asset price cache and shows it read-only in
 * the payment pane's calculation area. Each supported currency gets one row with its name, code,
 * price per gram and price per troy ounce. The cache is fetched once when the action is built and
 * read on each click, so each display reflects the cache's contents at that moment.
 */
package org.renritro.client.ui;

import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;

import org.renritro.client.AssetPriceCache;

/***
 * <p>
 * The action which displays the spot price table.
 * </p>
 */
class PriceTableAction extends AbstractAction
  {
  /**
   * Fetched in the constructor through the owner's plugin, so it can only be set after owner is
   * assigned.
   */
  AssetPriceCache apc;
  PaymentPane owner;

  PriceTableAction(PaymentPane pane, String name)
    {
    owner = pane;
    super(name);
    apc = owner.m_Plugin.getPricingModule();
    }

  @Override
  public void actionPerformed(ActionEvent actionEvent)
    {
    // Construct a HTML representation of the latest asset price cache table.
    StringBuilder priceTab = new StringBuilder(4096);
    priceTab.append("<html>\n<body>\n");
    priceTab.append("<table border=\"2\" ");
    priceTab.append("cellspacing=\"10\" cellpadding=\"5\">\n");
    priceTab.append("<caption>Gold price quoted in various " + "national ");
    priceTab.append("fiat currencies</caption>\n<thead>\n<tr>\n");
    priceTab.append("<th align=\"left\">Currency</th>\n");
    priceTab.append("<th align=\"center\">Code</th>\n");
    priceTab.append("<th align=\"right\">Price per gram</th>\n");
    priceTab.append("<th align=\"right\">Price per ozt</th>\n");
    priceTab.append("</tr>\n</thead>\n<tbody>\n");
    Double price = null;
    // Four fixed decimals and no grouping keep the price columns aligned; for example, 1234.5
    // shows as 1234.5000.
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
    df.setMaximumFractionDigits(4);
    df.setMinimumFractionDigits(4);
    df.setGroupingUsed(false);
    price = apc.getCurrPrice("USD");
    for (String cCode : apc.getSupportedCurrencies())
      {
      priceTab.append("<tr>\n<td align=\"left\">");
      priceTab.append(apc.getCurrencyName(cCode));
      priceTab.append("</td>\n<td align=\"center\">" + cCode);
      priceTab.append("</td>\n<td align=\"right\">");
      price = apc.getCurrPrice(cCode);
      // A currency with no price in the cache yet shows empty price cells.
      if (price == null)
        {
        priceTab.append("</td>\n<td></td>\n</tr>\n");
        continue;
        }
      priceTab.append(df.format(price.doubleValue()) + "</td>\n");
      /* Grams per troy ounce. */
      double ozPrice = price * 31.1034768;
      // One troy ounce is 31.1034768 grams, so a gram price of 60 gives 1866.2086 per ozt.
      priceTab.append("<td align=\"right\">" + df.format(ozPrice));
      priceTab.append("</td>\n</tr>\n");
      }
    priceTab.append("</tbody>\n<tfoot>\n");
    priceTab.append("<tr><th colspan=\"4\">Prices provided " + "courtesy ");
    priceTab.append("of <i>dgcsc.org</i> and <i>kitco.com</i>");
    priceTab.append(".</th></tr>\n</tfoot>\n</table>\n");
    priceTab.append("</body>\n</html>\n");
    JEditorPane jep = new JEditorPane();
    jep.setContentType("text/html");
    jep.setEditable(false);
    jep.setText(priceTab.toString());
    // Earlier contents, such as a previously built table, are removed first so only one editor
    // pane is shown.
    owner.m_CalcPane.removeAll();
    owner.m_CalcPane.add(jep);
    // Now expand the editor to display it at full size.
    owner.m_WorkArea.setPreferredSize(owner.m_TwoThirdsHeight);
    // Expanding the pane makes the heading bar visible again alongside the enlarged work area.
    owner.setCollapsed(false);
    /* Reset the recorded last activity. */
    owner.m_Plugin.getVsState().setLastActivity(null);
    }
  }
