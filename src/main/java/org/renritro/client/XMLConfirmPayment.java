package org.renritro.client;

/**
 * A payment confirmation record found on the payer's DHT: the network has
 * taken the payment and announced it to the payee, who has until the
 * expiration to claim it.
 */
public class XMLConfirmPayment extends XMLPayment
{
  private Integer m_DHTid;

  /** Build the record from its {@code <confirmPayment>} XML, or null. */
  public static XMLConfirmPayment getConfirmPaymentRep(String xml, Integer dhtId)
  {
    XMLConfirmPayment conf = new XMLConfirmPayment();
    conf.m_DHTid = dhtId;
    return conf.parse(xml, "confirmPayment") ? conf : null;
  } // --- end of getConfirmPaymentRep() ---

  @Override
  protected String rootName()
  {
    return "confirmPayment";
  }

  /** The record's id on the DHT, used to mark it read. */
  public Integer getDHTid()
  {
    return m_DHTid;
  }
} // --- end of class XMLConfirmPayment ---
