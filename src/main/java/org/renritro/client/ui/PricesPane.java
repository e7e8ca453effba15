/*
 * Shows a work pane that renders the pricing module's gold prices as an HTML table. Each supported
 * currency gets a row with its name, code, price per gram and a derived price per troy ounce.
 * prepDisplay rebuilds the work bar, header, label and table on every call and then clears the
 * last-activity time.
 */
package org.renritro.client.ui;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;

import org.renritro.client.AssetPriceCache;
import org.renritro.client.SafeClient;

public final class PricesPane extends WorkPane {

	private AbstractAction m_DoneAction;

	public PricesPane(SafeClient plugin, HomePane home) {
		super(plugin, home);
		m_UserInstructs =
			"This list of gold prices in various other currencies is provided " +
			"solely for reference and comparison.<br/><br/>" +
			"Please note that all voucher transactions are carried out in " +
			"the units of the voucher.  Equivalent prices are subject to " +
			"change in real time as world metals and currency markets " +
			"fluctuate.";

		// With no border on the work area, the table's own border is the only frame.
		m_WorkArea.setBorder(null);
	}

	public void prepDisplay() {

		m_WorkBar.removeAll();
		m_WorkBar.add(m_MainButton);
		m_WorkBar.setVisible(true);

		buildValueHeader();
		// clear the button panel
		m_ButtonPane.removeAll();

		buildScreenLabel("Gold Market Spot Prices");

		AssetPriceCache apc = m_Plugin.getPricingModule();

		StringBuilder priceTab = new StringBuilder(4096);

		priceTab.append("<html>\n<body>\n");
		priceTab.append("<table border=\"2\" ");
		priceTab.append("cellspacing=\"10\" cellpadding=\"5\">\n");
		priceTab.append("<caption><b>Gold price quoted in various other ");
		priceTab.append("currencies</b></caption>\n<thead>\n<tr>\n");
		priceTab.append("<th align=\"left\">Currency</th>\n");
		priceTab.append("<th align=\"center\">Code</th>\n");
		priceTab.append("<th align=\"right\">Price per gram (GAU)</th>\n");
		priceTab.append("<th align=\"right\">Price per troy ounce (XAU)</th>\n");
		priceTab.append("</tr>\n</thead>\n<tbody>\n");

		Double price = null;
		// Uses the default-locale number format, so the decimal separator follows the locale.
		// Fixed four decimals and no grouping show every price as plain digits with equal
		// precision.
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		df.setMaximumFractionDigits(4);	// hundredth of a cent
		df.setMinimumFractionDigits(4);
		df.setGroupingUsed(false);
		price = apc.getCurrPrice("USD");

		// Rows follow the iteration order of the supported-currency set.
		for (String cCode : apc.getSupportedCurrencies()) {

			priceTab.append("<tr>\n<td align=\"left\">");
			priceTab.append(apc.getCurrencyName(cCode));
			priceTab.append("</td>\n<td align=\"center\">" + cCode);
			priceTab.append("</td>\n<td align=\"right\">");

			price = apc.getCurrPrice(cCode);

			// A currency with no cached price is shown as 0.0000 in both price columns.
			if (price == null)
				price = new Double("0.0");

			priceTab.append(df.format(price.doubleValue()) + "</td>\n");

			// grams per troy ounce
			double ozPrice = price.doubleValue() * 31.1034768;
			priceTab.append("<td align=\"right\">" + df.format(ozPrice));
			priceTab.append("</td>\n</tr>\n");
		}

		priceTab.append("</tbody>\n<tfoot>\n");
		priceTab.append("<tr><th colspan=\"4\">Metals prices courtesy of ");
		priceTab.append("<i>dgcsc.org</i> and <i>kitco.com</i>.<br/>");
		priceTab.append("Bitcoin prices courtesy of <i>bitcoincharts.com</i>.");
		priceTab.append("<br/>Litecoin prices courtesy of <i>btc-e.com</i>.");
		priceTab.append("</th></tr>\n</tfoot>\n</table>\n");
		priceTab.append("</body>\n</html>\n");

		JEditorPane jep = new JEditorPane();
		// must be set BEFORE the text or formatting is lost;
		// html will NOT be interpreted properly otherwise
		jep.setContentType("text/html");
		jep.setEditable(false);
		jep.setText(priceTab.toString());
		jep.setBorder(null);

		// A new editor pane replaces the previous view on each call.
		m_WorkArea.setViewportView(jep);

		// clear the last activity time
		m_Plugin.getVsState().setLastActivity(null);
	}
}
