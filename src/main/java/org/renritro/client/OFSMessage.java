package org.renritro.client;

/**
 * An IQ to or from the OFS gateway ({@code <vsc_ofs/>}); see VsMessage for
 * the element's shape.
 */
public class OFSMessage extends VsMessage
{
  public static final String M_Element = "vsc_ofs";
  public static final String M_Namespace = "jabber:iq:voucher-safe#vsc-ofs";

  public String getElementName()
  {
    return M_Element;
  } // --- end of getElementName() ---

  public String getNamespace()
  {
    return M_Namespace;
  } // --- end of getNamespace() ---

  public void setVoucher_publisher(String publisher)
  {
    setField("voucher_publisher", publisher);
  } // --- end of setVoucher_publisher() ---

  // The voucher request whose details, encrypted to the publisher, travel in the message
  private VoucherRequest m_VouchReq;

  // Callers set the request before signing and encrypting it, so its text is read when sent.
  public void setVouchReq(VoucherRequest vReq)
  {
    m_VouchReq = vReq;
  } // --- end of setVouchReq() ---

  public String getChildElementXML()
  {
    if (m_VouchReq != null) setField("vouchreq", m_VouchReq.getEncryptedDetails());
    return super.getChildElementXML();
  } // --- end of getChildElementXML() ---

  // The validation block (Base64, encrypted to the safe's public key)
  public String getValidation()
  {
    String val = getField("validation");
    return (val == null) ? "" : val.trim();
  } // --- end of getValidation() ---

  // True when the publisher queued part of the operation for later
  public boolean syncPending()
  {
    return Boolean.parseBoolean(getField("sync_pending"));
  } // --- end of syncPending() ---
} // --- end of OFSMessage ---
