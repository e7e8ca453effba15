/*
 * Checks the signature rules of vouchers and tokens, and the build of a signed, encrypted voucher
 * request. Helpers sign text with SHA256withRSA over UTF-8 and build voucher and token XML the way
 * Crypto.issueVoucher and issueToken do. ModelRulesTest reuses these builders. One test parses,
 * re-serializes and tampers with records. The other decrypts a request with the publisher's
 * private key and verifies the safe's signature over the exact details text.
 */
package org.renritro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/** Voucher and token signature checks, and the signed and encrypted voucher request. */
public class VoucherRulesTest
{
  static KeyPair keys() throws Exception
  {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    return kpg.generateKeyPair();
  }

  static String sign(PrivateKey key, String text) throws Exception
  {
    Signature sig = Signature.getInstance("SHA256withRSA");
    sig.initSign(key);
    sig.update(text.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(sig.sign());
  }

  /** A voucher as the publisher issues it (PROTOCOL.md), signed with key. */
  public static String voucherXML(PrivateKey key, String serial, String issuer, String quantity,
                                  String expiration) throws Exception
  {
    // Fields are joined with "|" in a fixed order, with the asset, units and owner fixed. Any
    // change to one field's text breaks the signature.
    String sig = sign(key, serial + "|" + issuer + "|GOLD|" + quantity + "|grams|" + expiration + "|100001");
    return "<voucher><serial>" + serial + "</serial><issuer>" + issuer + "</issuer><asset>GOLD</asset>"
           + "<quantity>" + quantity + "</quantity><units>grams</units><expiration>" + expiration
           + "</expiration><owner>100001</owner><signature>" + sig + "</signature></voucher>";
  }

  public static String tokenXML(PrivateKey key, String serial, String issuer) throws Exception
  {
    return "<token><serial>" + serial + "</serial><issuer>" + issuer + "</issuer><signature>"
           + sign(key, serial + "|" + issuer) + "</signature></token>";
  }

  @Test
  void signaturesHoldThroughReparseAndFailOnTampering() throws Exception
  {
    KeyPair vp = keys();
    String xml = voucherXML(vp.getPrivate(), "v1", "Pub", "2.5000", "2031-01-02T03:04:05Z");
    XMLVoucher vouch = XMLVoucher.getVoucherRep(xml);
    assertTrue(vouch.checkSignature(vp.getPublic()));
    // A round trip through toXML must give an equal voucher whose signature still verifies.
    XMLVoucher again = XMLVoucher.getVoucherRep(vouch.toXML());
    assertEquals(vouch, again);
    assertTrue(again.checkSignature(vp.getPublic()));
    assertEquals(2.5, again.getNPV(), 1e-9);

    // Changing only the quantity text from 2.5000 to 25.000 makes verification fail.
    XMLVoucher tampered = XMLVoucher.getVoucherRep(xml.replace("2.5000", "25.000"));
    assertFalse(tampered.checkSignature(vp.getPublic()));
    // An untampered voucher also fails under a public key it was not signed with.
    assertFalse(vouch.checkSignature(keys().getPublic()));
    // Parsing rejects an expiration that is not a date, and rejects a missing owner, with
    // DocumentException.
    assertThrows(DocumentException.class,
                 () -> XMLVoucher.getVoucherRep(xml.replace("2031-01-02T03:04:05Z", "soon")));
    assertThrows(DocumentException.class, () -> XMLVoucher.getVoucherRep(xml.replace("<owner>100001</owner>", "")));

    String tok = tokenXML(vp.getPrivate(), "t1", "Pub");
    assertTrue(XMLToken.getTokenRep(tok).checkSignature(vp.getPublic()));
    // Changing the issuer text invalidates the token's serial|issuer signature.
    assertFalse(XMLToken.getTokenRep(tok.replace("Pub", "Other")).checkSignature(vp.getPublic()));
  }

  @Test
  void requestDecryptsToDetailsSignedBySafe() throws Exception
  {
    KeyPair vp = keys();
    KeyPair safe = keys();
    XMLVoucher vouch = XMLVoucher.getVoucherRep(voucherXML(vp.getPrivate(), "v1", "Pub", "2.5000",
                                                           "2031-01-02T03:04:05Z"));
    XMLToken tok = XMLToken.getTokenRep(tokenXML(vp.getPrivate(), "t1", "Pub"));
    VoucherRequest vReq = new VoucherRequest();
    vReq.setAction("split");
    vReq.setSigningVS("100001");
    vReq.getVouchers().put("voucher-v1", vouch);
    vReq.addOutputValue(0.0005, "GRAMS");
    // signDetails refuses to sign until setInitialized has been called.
    assertFalse(vReq.signDetails(safe.getPrivate()));   // not yet initialized
    vReq.setInitialized();
    vReq.addPaymentToken(tok);
    assertTrue(vReq.signDetails(safe.getPrivate()));
    assertTrue(vReq.encryptDetails(vp.getPublic(), true));

    String plain = EncodingUtils.getStrFromBase64PubkeyEnc(vReq.getEncryptedDetails(), vp.getPrivate());
    // Cuts from "<details>" through the end of "</details>" (10 characters), so the check covers
    // exactly the signed text.
    String details = plain.substring(plain.indexOf("<details>"), plain.indexOf("</details>") + 10);
    Signature sig = Signature.getInstance("SHA256withRSA");
    sig.initVerify(safe.getPublic());
    sig.update(details.getBytes(StandardCharsets.UTF_8));
    Element root = EncodingUtils.buildElement(plain);
    // The signature element, decoded from Base64, must verify over that details text with the
    // safe's public key.
    assertTrue(sig.verify(Base64.getDecoder().decode(root.elementText("signature"))));
    Element det = root.element("details");
    Element vElt = det.element("voucherList").element("voucher");
    // Each voucher in the list keeps the filename key it was put under.
    assertEquals("voucher-v1", vElt.attributeValue("filename"));
    assertTrue(XMLVoucher.getVoucherRep(vElt).checkSignature(vp.getPublic()));
    // The output value appears as the decimal text 0.0005.
    assertEquals("0.0005", det.element("outputList").elementText("output"));
    assertEquals("t1", det.element("tokenList").element("token").elementText("serial"));
  }
}
