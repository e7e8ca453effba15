package org.renritro.client;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A request to the voucher publisher to work on vouchers of the safe (validate, split, merge, ...).
 * Its details are signed with the safe's key and then encrypted for the publisher; the OFS message
 * carries only the encrypted text (getEncryptedDetails). The formats are in stubs/PROTOCOL.md.
 */
public class VoucherRequest
{
  private String m_Action = "";
  private String m_SigningVS = "";
  private String m_FolderHash = "";
  private String m_FolderCap = "";
  /** Input vouchers, keyed by their file name in the safe's folder. */
  private HashMap<String, XMLVoucher> m_Vouchers = new HashMap<String, XMLVoucher>();
  /** Requested outputs: value, then units. */
  private ArrayList<String[]> m_Outputs = new ArrayList<String[]>();
  private ArrayList<XMLToken> m_PaymentTokens = new ArrayList<XMLToken>();
  private boolean m_Initialized;
  /** The signed {@code <details>} text and its signature, set by signDetails. */
  private String m_Details;
  private String m_Signature;
  private String m_EncDetails;

  public VoucherRequest()
  {
  }

  public void setAction(String action)
  {
    m_Action = action;
  }

  public void setSigningVS(String vsNumber)
  {
    m_SigningVS = vsNumber;
  }

  public void setFolderHash(String folderHash)
  {
    m_FolderHash = folderHash;
  }

  public void setFolderCap(String folderCap)
  {
    m_FolderCap = folderCap;
  }

  /** The live map of input vouchers by file name, for callers to fill. */
  public HashMap<String, XMLVoucher> getVouchers()
  {
    return m_Vouchers;
  }

  public void addPaymentToken(XMLToken token)
  {
    m_PaymentTokens.add(token);
  }

  /** Ask for an output voucher of the given value in the given units. */
  public void addOutputValue(double value, String units)
  {
    m_Outputs.add(new String[] { BigDecimal.valueOf(value).stripTrailingZeros().toPlainString(), units });
  }

  /** Marks the request's input vouchers as complete; only then can it be signed. */
  public void setInitialized()
  {
    m_Initialized = true;
  }

  /** The details as sent: Base64 text encrypted for the publisher, or null before encryptDetails. */
  public String getEncryptedDetails()
  {
    return m_EncDetails;
  }

  /** Builds the {@code <details>} text of the request. */
  private String buildDetails() throws DocumentException
  {
    Element det = DocumentHelper.createElement("details");
    det.addElement("action").setText(m_Action);
    det.addElement("signing_vs").setText(m_SigningVS);
    det.addElement("folder_hash").setText(m_FolderHash);
    det.addElement("folder_cap").setText(m_FolderCap == null ? "" : m_FolderCap);
    Element vList = det.addElement("voucherList");
    for (Map.Entry<String, XMLVoucher> ent : m_Vouchers.entrySet())
    {
      Element vElt = DocumentHelper.parseText(ent.getValue().toXML()).getRootElement().createCopy();
      vElt.addAttribute("filename", ent.getKey());
      vList.add(vElt);
    }
    Element oList = det.addElement("outputList");
    for (String[] out : m_Outputs)
    {
      oList.addElement("output").addAttribute("units", out[1]).setText(out[0]);
    }
    Element tList = det.addElement("tokenList");
    for (XMLToken tok : m_PaymentTokens)
    {
      tList.add(DocumentHelper.parseText(tok.toXML()).getRootElement().createCopy());
    }
    return det.asXML();
  } // --- end of buildDetails() ---

  /** Sign the details with the safe's private key (SHA256withRSA); false if not possible. */
  public boolean signDetails(PrivateKey vsKey)
  {
    if (!m_Initialized || vsKey == null)
    {
      Log.error("VoucherRequest not ready for signing");
      return false;
    }
    try
    {
      m_Details = buildDetails();
      Signature sig = Signature.getInstance("SHA256withRSA");
      sig.initSign(vsKey);
      sig.update(m_Details.getBytes(StandardCharsets.UTF_8));
      m_Signature = Base64.getEncoder().encodeToString(sig.sign());
      return true;
    }
    catch (DocumentException | GeneralSecurityException e)
    {
      Log.error("Error signing VoucherRequest", e);
      return false;
    }
  } // --- end of signDetails() ---

  /**
   * Encrypt the signed details for the publisher. paidByTokens is false for requests whose fee the
   * publisher takes from the input voucher (token purchase) or that cost none (reclaim of expired
   * vouchers).
   */
  public boolean encryptDetails(PublicKey vpKey, boolean paidByTokens)
  {
    if (m_Details == null || vpKey == null)
    {
      Log.error("VoucherRequest not signed, or no publisher key");
      return false;
    }
    String plain = "<voucherRequest>" + m_Details + "<signature>" + m_Signature
                   + "</signature></voucherRequest>";
    m_EncDetails = EncodingUtils.getBase64PubkeyEnc(plain, vpKey);
    return m_EncDetails != null && !m_EncDetails.isEmpty();
  } // --- end of encryptDetails() ---
} // --- end of VoucherRequest ---
