/*
 * Table cell renderer that shows a payment's expiration date and colours the cell by time left:
 * expired, under one day, under three days, or later. One JLabel is reused for every cell, so each
 * call with a Date resets colours, tooltip and text for that cell.
 */
package org.renritro.client.ui;

import java.awt.Color;
import java.awt.Component;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import org.renritro.client.Log;

/**
 * Class to render a payment's expiration date, colored by how soon the payment expires.
 */

public class PaymentRenderer extends JLabel
		       implements TableCellRenderer
    {
    /**
     * Borders are built on first use and then cached, so their colours are the table's at that
     * moment.
     */
    private Border                  m_UnselectedBorder = null;
    private Border                  m_SelectedBorder = null;
    private boolean                 m_Bordered = true;
    private java.text.SimpleDateFormat m_DateFormatter = null;

    /**
     * Basic constructor for payment renderer.
     * @param bordered		if true, delineate selected row
     */
     public PaymentRenderer (boolean bordered)
	{
	m_Bordered = bordered;
	setOpaque(true);
	m_DateFormatter = new java.text.SimpleDateFormat ("yyyy-MMM-dd HH:mm:ss");
	}

    public Component getTableCellRendererComponent (JTable        pmtTable,
                                                    Object        colValue,
                                                    boolean       isSelected,
                                                    boolean       hasFocus,
                                                    int           row, 
                                                    int           column)
	{
	// A non-Date value is only logged; the label keeps whatever text and colours it had from the
	// previous cell.
	if (!(colValue instanceof Date))
	   Log.error ("Unexpected column type in payment renderer, " +
				colValue.getClass());
	 else
	  {
	  // The limits are recomputed from the current time on each call. A date 30 hours away is past
	  // oneDayHence but before threeDaysHence, so it shows pink.
	  Date expDate = (Date) colValue, now = new Date(),
               threeDaysHence = new Date (now.getTime() + 72 * 3600 * 1000),
               oneDayHence    = new Date (now.getTime() + 24 * 3600 * 1000);
	  // The tests run from most to least urgent, so each date gets only the first colour that
	  // applies.
	  if (expDate.before (now))
	    {
	    setBackground (Color.DARK_GRAY);
	    setForeground (Color.RED);
	    setToolTipText ("This payment has expired and you may reclaim it");
	    }
	   else  if (expDate.before (oneDayHence))
	    {
	    setBackground (Color.RED);
	    setForeground (Color.BLACK);
	    setToolTipText ("This payment expires in less than 1 day");
	    }
	   else  if (expDate.before (threeDaysHence))
	    {
	    setBackground (Color.PINK);
	    setForeground (Color.BLACK);
	    setToolTipText ("This payment expires in less than 3 days");
	    }
	   else
	    {
	    setBackground (Color.GREEN);
	    setForeground (Color.BLACK);
	    setToolTipText ("");
	    }
	  setText (m_DateFormatter.format (expDate));
	  }

	if (m_Bordered)
	  {
	  if (isSelected)
	    {
	    // The matte border is 2 pixels top and bottom and 5 at the sides, in the selection or
	    // table background colour.
	    if (m_SelectedBorder == null)
	       m_SelectedBorder = BorderFactory.createMatteBorder (2, 5, 2, 5,
						pmtTable.getSelectionBackground());
	    setBorder (m_SelectedBorder);
	    }
	   else
	    {
	    if (m_UnselectedBorder == null)
	       m_UnselectedBorder = BorderFactory.createMatteBorder (2, 5, 2, 5,
						pmtTable.getBackground());
	    setBorder (m_UnselectedBorder);
	    }
	  }
	return this;
	}
    }
