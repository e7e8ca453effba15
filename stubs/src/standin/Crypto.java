// Stand-in for the OFS gateway network (loopback only): not part of the client.
package standin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** Key text forms, hybrid encryption, signatures and signed records, as PROTOCOL.md fixes them. */
public final class Crypto
{
  private static final SecureRandom M_Random = new SecureRandom();

  private Crypto() {}

  public static KeyPair newKeyPair()
  {
    try
    {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
      kpg.initialize(2048, M_Random);
      return kpg.generateKeyPair();
    }
    catch (GeneralSecurityException gse)
    {
      throw new IllegalStateException(gse);
    }
  } // --- end of newKeyPair() ---

  public static String b64(byte[] data)
  {
    return Base64.getEncoder().encodeToString(data);
  } // --- end of b64() ---

  public static byte[] unb64(String text)
  {
    return Base64.getMimeDecoder().decode(text.trim());
  } // --- end of unb64() ---

  /** Base64 of the X.509 encoding. */
  public static String publicKeyText(PublicKey key)
  {
    return b64(key.getEncoded());
  } // --- end of publicKeyText() ---

  /** Base64 of the PKCS#8 encoding. */
  public static String privateKeyText(PrivateKey key)
  {
    return b64(key.getEncoded());
  } // --- end of privateKeyText() ---

  public static PublicKey publicKey(String text) throws GeneralSecurityException
  {
    return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(unb64(text)));
  } // --- end of publicKey() ---

  /** Base64(RSA(aesKey) || iv || AES-CBC(text)), always wrapped. */
  public static String encrypt(PublicKey key, String text) throws GeneralSecurityException
  {
    KeyGenerator kg = KeyGenerator.getInstance("AES");
    kg.init(128, M_Random);
    SecretKey aes = kg.generateKey();
    byte[] iv = new byte[16];
    M_Random.nextBytes(iv);
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.ENCRYPT_MODE, key);
    byte[] wrapped = rsa.doFinal(aes.getEncoded());
    Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cbc.init(Cipher.ENCRYPT_MODE, aes, new IvParameterSpec(iv));
    byte[] body = cbc.doFinal(text.getBytes(StandardCharsets.UTF_8));
    ByteBuffer bb = ByteBuffer.allocate(wrapped.length + iv.length + body.length);
    bb.put(wrapped).put(iv).put(body);
    return b64(bb.array());
  } // --- end of encrypt() ---

  public static String decrypt(PrivateKey key, String b64Text) throws GeneralSecurityException
  {
    byte[] all = unb64(b64Text);
    int kLen = (((java.security.interfaces.RSAKey) key).getModulus().bitLength() + 7) / 8;
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.DECRYPT_MODE, key);
    byte[] aes = rsa.doFinal(all, 0, kLen);
    Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cbc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes, "AES"),
             new IvParameterSpec(all, kLen, 16));
    byte[] body = cbc.doFinal(all, kLen + 16, all.length - kLen - 16);
    return new String(body, StandardCharsets.UTF_8);
  } // --- end of decrypt() ---

  /** SHA256withRSA over the UTF-8 bytes, Base64. */
  public static String sign(PrivateKey key, String data) throws GeneralSecurityException
  {
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initSign(key);
    s.update(data.getBytes(StandardCharsets.UTF_8));
    return b64(s.sign());
  } // --- end of sign() ---

  public static boolean verify(PublicKey key, String data, String sigB64)
  {
    try
    {
      Signature s = Signature.getInstance("SHA256withRSA");
      s.initVerify(key);
      s.update(data.getBytes(StandardCharsets.UTF_8));
      return s.verify(unb64(sigB64));
    }
    catch (GeneralSecurityException | IllegalArgumentException e)
    {
      return false;
    }
  } // --- end of verify() ---

  /** Base64 of SHA-1 over the platform bytes of text (the client's DHT recipient hash). */
  public static String sha1(String text)
  {
    try
    {
      return b64(MessageDigest.getInstance("SHA-1").digest(text.getBytes()));
    }
    catch (GeneralSecurityException gse)
    {
      throw new IllegalStateException(gse);
    }
  } // --- end of sha1() ---

  /** UTC date in the records' form. */
  public static String date(Date when)
  {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(when);
  } // --- end of date() ---

  public static String newSerial()
  {
    byte[] b = new byte[12];
    M_Random.nextBytes(b);
    StringBuilder sb = new StringBuilder(24);
    for (byte x : b) sb.append(String.format("%02x", x));
    return sb.toString();
  } // --- end of newSerial() ---

  /** A voucher signed by the publisher: serial|issuer|asset|quantity|units|expiration|owner. */
  public static String issueVoucher(Store.Publisher pub, String serial, String asset,
                                    String quantity, String units, String expiration,
                                    String owner) throws GeneralSecurityException
  {
    Element v = DocumentHelper.createElement("voucher");
    v.addElement("serial").setText(serial);
    v.addElement("issuer").setText(pub.m_Name);
    v.addElement("asset").setText(asset);
    v.addElement("quantity").setText(quantity);
    v.addElement("units").setText(units);
    v.addElement("expiration").setText(expiration);
    v.addElement("owner").setText(owner);
    String signed = serial + "|" + pub.m_Name + "|" + asset + "|" + quantity + "|" + units +
                    "|" + expiration + "|" + owner;
    v.addElement("signature").setText(sign(pub.m_Keys.getPrivate(), signed));
    return v.asXML();
  } // --- end of issueVoucher() ---

  /** A token signed by the publisher: serial|issuer. */
  public static String issueToken(Store.Publisher pub, String serial)
    throws GeneralSecurityException
  {
    Element t = DocumentHelper.createElement("token");
    t.addElement("serial").setText(serial);
    t.addElement("issuer").setText(pub.m_Name);
    t.addElement("signature").setText(sign(pub.m_Keys.getPrivate(), serial + "|" + pub.m_Name));
    return t.asXML();
  } // --- end of issueToken() ---
} // --- end of Crypto ---
