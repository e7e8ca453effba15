package org.renritro.client;

/**
 * An IQ to or from the public key service ({@code <sys_pks/>}), sent over
 * the OFS connection; see VsMessage for the element's shape.
 */
public class PKSMessage extends VsMessage
{
  public static final String M_Element = "sys_pks";
  public static final String M_Namespace = "jabber:iq:voucher-safe#sys-pks";

  public String getElementName()
  {
    return M_Element;
  } // --- end of getElementName() ---

  public String getNamespace()
  {
    return M_Namespace;
  } // --- end of getNamespace() ---
} // --- end of PKSMessage ---
