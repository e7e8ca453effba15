package org.renritro.client;

import org.jivesoftware.smack.util.StringUtils;

/**
 * An IQ to or from the safe storage service ({@code <vsc_sds/>}); see
 * VsMessage for the element's shape.
 */
public class SDSMessage extends VsMessage
{
  public static final String M_Element = "vsc_sds";
  public static final String M_Namespace = "jabber:iq:voucher-safe#vsc-sds";

  public String getElementName()
  {
    return M_Element;
  } // --- end of getElementName() ---

  public String getNamespace()
  {
    return M_Namespace;
  } // --- end of getNamespace() ---

  public void setFolder_index(String index)
  {
    setField("folder_index", index);
  } // --- end of setFolder_index() ---

  public void setReadcap(String cap)
  {
    setField("readcap", cap);
  } // --- end of setReadcap() ---

  public void setReadwritecap(String cap)
  {
    setField("readwritecap", cap);
  } // --- end of setReadwritecap() ---

  public void setReceipt_blob(String blob)
  {
    setField("receipt_blob", blob);
  } // --- end of setReceipt_blob() ---

  // A token's XML, carried Base64 as an item "payment_token"
  public void addPaymentToken(String tokenXml)
  {
    addItem("payment_token", StringUtils.encodeBase64(tokenXml.getBytes(
      java.nio.charset.StandardCharsets.UTF_8), false));
  } // --- end of addPaymentToken() ---

  public void setFilename(String name)
  {
    setField("filename", name);
  } // --- end of setFilename() ---

  // The name of the file a store request created
  public String getFilename()
  {
    String name = getField("filename");
    return (name == null) ? "" : name.trim();
  } // --- end of getFilename() ---
} // --- end of SDSMessage ---
