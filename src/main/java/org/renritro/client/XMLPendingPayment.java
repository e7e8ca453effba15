package org.renritro.client;

/**
 * An incoming payment record found on the payee's DHT: a voucher held for
 * this safe by the payer, to be claimed before its expiration.
 */
public class XMLPendingPayment extends XMLPayment
{
  private Integer m_DHTid;

  /** Build the record from its {@code <pendingPayment>} XML, or null. */
  public static XMLPendingPayment getPendingPaymentRep(String xml, Integer dhtId)
  {
    XMLPendingPayment pend = new XMLPendingPayment();
    pend.m_DHTid = dhtId;
    return pend.parse(xml, "pendingPayment") ? pend : null;
  } // --- end of getPendingPaymentRep() ---

  @Override
  protected String rootName()
  {
    return "pendingPayment";
  }

  /** The record's id on the DHT, used to mark it read. */
  public Integer getDHTid()
  {
    return m_DHTid;
  }
} // --- end of class XMLPendingPayment ---
