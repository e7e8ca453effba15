package org.renritro.client.ui;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

import org.renritro.client.Log;
import org.renritro.client.XMLPayment;

/**
 * Table model over a payment Hashtable. Row order is the key-set iteration order, rebuilt on each
 * lookup. Row numbers from getValueAt and getPaymentAtRow agree only while the table is not
 * changed between calls.
 */
public final class PaymentTableModel extends AbstractTableModel {

	private final String[] M_ColumnNames =
			{"Payee", "Amount", "Serial no.", "Expiration", "Transaction info"};

	private Hashtable<XMLPayment, String> m_PaymentList;
	private ArrayList<XMLPayment> m_Payments;

	public PaymentTableModel(Hashtable<XMLPayment, String> payments) {
		// The caller's Hashtable is stored by reference, so later additions or removals by the
		// caller change the row count.
		m_PaymentList = payments;
	}

	public int getRowCount() {
		return m_PaymentList.size();
	}

	public int getColumnCount() {
		return M_ColumnNames.length;
	}

	public String getColumnName(int col) {

		// ensure col is non-negative and within bounds
		if ((col >= 0) && (col < M_ColumnNames.length))
			return M_ColumnNames[col];

		return null;
	}

	/**
	 * Get the value at a particular cell.
	 * @param row	row #
	 * @param col	column #
	 * @return	The cell's contents, or null if row or col is out of bounds
	 */
	public Object getValueAt(int row, int col) {

		// first ensure row is within bounds
		if ((row < m_PaymentList.size()) && (row >= 0)) {
			if ((col >= 0) && (col < M_ColumnNames.length)) {
				// The list is rebuilt on every cell read, so row N is whatever key the Hashtable
				// yields Nth at that moment.
				m_Payments = new ArrayList<XMLPayment> (m_PaymentList.keySet());
				XMLPayment payment = m_Payments.get(row);

				Object ret = null;

				switch (col) {
				case 0:
					ret = payment.getPayee();
					break;
				case 1:
					String amt =
						payment.getQuantity() + " " + payment.getUnits() +
						" of " +  payment.getAsset();
					ret = amt;
					break;
				case 2:
					ret = payment.getSerialNumber();
					break;
				case 3:
					// getTTL is taken as milliseconds since the epoch by the Date constructor.
					ret = new Date(payment.getTTL());
					break;
				case 4:
					StringBuilder transInfo = new StringBuilder(512);
					Hashtable<String, String> baggage = payment.getBaggageList();
					if (!baggage.isEmpty()) {
						for (String field : baggage.keySet()) {
							// The "field_names" entry is skipped. Every other key loses its first
							// character, so an empty key would throw. Each entry ends with " | ".
							if (field.equals("field_names"))
								continue;
							transInfo.append(
									field.substring(1) + ": " +
									baggage.get(field) + " | ");
						}
					}
					ret = transInfo.toString();
					break;
				default:
					Log.error("Impossible column number, " + col);
				}

				return ret;

			}
		}

		return null;
	}

	/** getColumnClass:  Returns the actual column type for
	 * determining editors and renderers.
	 */
	public Class getColumnClass(int col) {

		// The column type comes from row 0. An empty table falls back to String, and column 3
		// reports Date.
		Object val = getValueAt(0, col);

		if (val != null)
			return val.getClass();
		else {
			String dummy = "";
			return dummy.getClass();
		}
	}

	/**
	 * Accessor for the full payment list.
	 */
	public Hashtable<XMLPayment, String> getPaymentList() {
		return m_PaymentList;
	}

	/**
	 * Get requested payment entry.
	 */
	public XMLPayment getPaymentAtRow(int row) {

		// first ensure row is within bounds
		if ((row < m_PaymentList.size()) && (row >= 0)) {
			m_Payments = new ArrayList<XMLPayment> (m_PaymentList.keySet());
			return m_Payments.get(row);
		}

		return null;
	}

	protected void finalize() throws Throwable {
		try {
			// Only the model's own row list: the payment table is the caller's.
			if ((m_Payments != null) && (!m_Payments.isEmpty()))
				m_Payments.clear();
		} finally {
			super.finalize();
		}
	}

}
