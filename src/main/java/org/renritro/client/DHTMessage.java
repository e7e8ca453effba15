package org.renritro.client;

/**
 * An IQ to or from the DHT record service ({@code <vsc_dht/>}); see
 * VsMessage for the element's shape.
 */
public class DHTMessage extends VsMessage
{
  public static final String M_Element = "vsc_dht";
  public static final String M_Namespace = "jabber:iq:voucher-safe#vsc-dht";

  public String getElementName()
  {
    return M_Element;
  } // --- end of getElementName() ---

  public String getNamespace()
  {
    return M_Namespace;
  } // --- end of getNamespace() ---

  public void setRecipient_hash(String hash)
  {
    setField("recipient_hash", hash);
  } // --- end of setRecipient_hash() ---

  public void setSecret_hash(String hash)
  {
    setField("secret_hash", hash);
  } // --- end of setSecret_hash() ---

  // Names a record (by its id) to be marked read, as an item "record"
  public void markRecord(Integer recId)
  {
    addItem("record", recId.toString());
  } // --- end of markRecord() ---
} // --- end of DHTMessage ---
