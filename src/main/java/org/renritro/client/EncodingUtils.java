package org.renritro.client;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;

/**
 * XML and encryption helpers. Text "encrypted to a public key" is Base64 of
 * RSA/ECB/PKCS1Padding(aesKey) || iv (16 bytes) || AES/CBC/PKCS5Padding(UTF-8 text),
 * the RSA block being the key's modulus length (stubs/PROTOCOL.md).
 */
public class EncodingUtils
{
  private static final String M_RSA = "RSA/ECB/PKCS1Padding";
  private static final String M_AES = "AES/CBC/PKCS5Padding";
  private static final int M_IvLen = 16;

  // The root element of the XML text, or null when it does not parse
  public static Element buildElement(String xml)
  {
    if (xml == null) return null;
    try
    {
      return DocumentHelper.parseText(xml).getRootElement();
    }
    catch (DocumentException de)
    {
      Log.error("Unparseable XML", de);
      return null;
    }
  } // --- end of buildElement() ---

  // Decrypts Base64 text encrypted to the key's public half; null on failure
  public static String getStrFromBase64PubkeyEnc(String b64, PrivateKey key)
  {
    if (b64 == null || b64.isEmpty() || key == null)
    {
      Log.error("Nothing to decrypt, or no key");
      return null;
    }
    try
    {
      byte[] enc = StringUtils.decodeBase64(b64);
      int rsaLen = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
      if (enc == null || enc.length < rsaLen + M_IvLen)
      {
        Log.error("Encrypted text too short");
        return null;
      }
      Cipher rsa = Cipher.getInstance(M_RSA);
      rsa.init(Cipher.DECRYPT_MODE, key);
      byte[] aesKey = rsa.doFinal(enc, 0, rsaLen);
      Cipher aes = Cipher.getInstance(M_AES);
      aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
               new IvParameterSpec(Arrays.copyOfRange(enc, rsaLen, rsaLen + M_IvLen)));
      byte[] clear = aes.doFinal(enc, rsaLen + M_IvLen, enc.length - rsaLen - M_IvLen);
      return new String(clear, StandardCharsets.UTF_8);
    }
    catch (GeneralSecurityException | ClassCastException e)
    {
      Log.error("Unable to decrypt with private key", e);
      return null;
    }
  } // --- end of getStrFromBase64PubkeyEnc() ---

  // Encrypts text to a public key, as Base64 without line breaks; null on failure
  public static String getBase64PubkeyEnc(String text, PublicKey key)
  {
    if (text == null || key == null)
    {
      Log.error("Nothing to encrypt, or no key");
      return null;
    }
    try
    {
      KeyGenerator kg = KeyGenerator.getInstance("AES");
      kg.init(128);
      SecretKey aesKey = kg.generateKey();
      byte[] iv = new byte[M_IvLen];
      new SecureRandom().nextBytes(iv);
      Cipher rsa = Cipher.getInstance(M_RSA);
      rsa.init(Cipher.ENCRYPT_MODE, key);
      byte[] wrapped = rsa.doFinal(aesKey.getEncoded());
      Cipher aes = Cipher.getInstance(M_AES);
      aes.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
      byte[] body = aes.doFinal(text.getBytes(StandardCharsets.UTF_8));
      byte[] all = new byte[wrapped.length + iv.length + body.length];
      System.arraycopy(wrapped, 0, all, 0, wrapped.length);
      System.arraycopy(iv, 0, all, wrapped.length, iv.length);
      System.arraycopy(body, 0, all, wrapped.length + iv.length, body.length);
      return StringUtils.encodeBase64(all, false);
    }
    catch (GeneralSecurityException gse)
    {
      Log.error("Unable to encrypt with public key", gse);
      return null;
    }
  } // --- end of getBase64PubkeyEnc() ---
} // --- end of EncodingUtils ---
