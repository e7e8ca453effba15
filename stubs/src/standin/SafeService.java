// Stand-in for the OFS gateway network (loopback only): not part of the client.
// Safes and their SDS folders: seeded safes, New Safe, login, recovery (refused for a closed
// safe), voucher and token listings.
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.Element;

/**
 * The safes of the network. A safe's private key and capabilities are kept only sealed under its
 * passphrase (and a second time under its recovery code); the stand-in hands the sealed form out
 * and checks capabilities, it never sees them open except for seeded safes, which it builds at
 * start. Other services reach the safes and folders through {@link #of(Store)}.
 */
public class SafeService
{
  /** An SDS folder: capabilities and files (file name -> Base64 content), in store order. */
  public static class Folder
  {
    public String m_ReadCap;
    public String m_RWCap;
    public final Map<String, String> m_Files = new LinkedHashMap<String, String>();
  } // --- end of Folder ---

  /** A safe as the network knows it. */
  public static class Safe
  {
    public String m_Number;
    public String m_Publisher;
    public PublicKey m_PubKey;
    public String m_Salt;
    public String m_Blob;
    public String m_RecoverySalt;
    public String m_RecoveryBlob;
    public String m_VoucherIndex;   // folder of vouchers and tokens
    public String m_ReceiptIndex;   // folder of receipts
    public String m_DHTMarkHash;    // secret_hash of its DHT requests
    public boolean m_Closed;        // set by PublisherService.closeSafe
  } // --- end of Safe ---

  private static final SecureRandom M_Random = new SecureRandom();

  private final Store m_Store;
  private final Map<String, Safe> m_Safes = new LinkedHashMap<String, Safe>();
  private final Map<String, Folder> m_Folders = new LinkedHashMap<String, Folder>();
  private int m_NextNumber = 100001;

  private SafeService(Store store)
  {
    m_Store = store;
  } // --- end of SafeService() ---

  /** The safes of this store's network. */
  public static SafeService of(Store store)
  {
    return store.service(SafeService.class, SafeService::new);
  } // --- end of of() ---

  public static void register(StandInNetwork net) throws Exception
  {
    final SafeService ss = of(net.getStore());
    ss.seed();
    net.register("vsc_ofs", "REQ_open_safe", new Handler()
    {
      public Element handle(Request req) throws Fault
      {
        Safe s = ss.findOpenSafe(req);
        Element rep = Msg.reply(req, "REP_open_safe");
        Msg.field(rep, "salt", s.m_Salt);
        Msg.field(rep, "safe_blob", s.m_Blob);
        Msg.field(rep, "pubkey", Crypto.publicKeyText(s.m_PubKey));
        Msg.field(rep, "vp_key", Crypto.publicKeyText(
          ss.m_Store.m_Publishers.get(s.m_Publisher).m_Keys.getPublic()));
        return rep;
      }
    });
    net.register("vsc_ofs", "REQ_recover_safe", new Handler()
    {
      public Element handle(Request req) throws Fault
      {
        Safe s = ss.findOpenSafe(req);
        Element rep = Msg.reply(req, "REP_recover_safe");
        Msg.field(rep, "recovery_salt", s.m_RecoverySalt);
        Msg.field(rep, "recovery_blob", s.m_RecoveryBlob);
        return rep;
      }
    });
    net.register("vsc_ofs", "REQ_reset_passphrase", new Handler()
    {
      public Element handle(Request req) throws Fault
      {
        Safe s = ss.findSafe(req);
        if (!ss.m_Folders.get(s.m_VoucherIndex).m_RWCap.equals(Msg.text(req.body, "readwritecap")))
          throw new Fault(403, "the safe's capability does not match");
        s.m_Salt = need(req, "salt");
        s.m_Blob = need(req, "safe_blob");
        return Msg.reply(req, "REP_reset_passphrase");
      }
    });
    net.register("vsc_ofs", "REQ_new_safe", new Handler()
    {
      public Element handle(Request req) throws Fault
      {
        String pub = need(req, "voucher_publisher");
        if (!ss.m_Store.m_Publishers.containsKey(pub))
          throw new Fault(404, "unknown publisher " + pub);
        Safe s = new Safe();
        s.m_Publisher = pub;
        try
        {
          s.m_PubKey = Crypto.publicKey(need(req, "pubkey"));
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
          throw new Fault(400, "bad public key");
        }
        s.m_Salt = need(req, "salt");
        s.m_Blob = need(req, "safe_blob");
        s.m_RecoverySalt = need(req, "recovery_salt");
        s.m_RecoveryBlob = need(req, "recovery_blob");
        s.m_VoucherIndex = need(req, "folder_index");
        s.m_ReceiptIndex = need(req, "receipt_index");
        s.m_DHTMarkHash = need(req, "secret_hash");
        if (ss.m_Folders.containsKey(s.m_VoucherIndex) || ss.m_Folders.containsKey(s.m_ReceiptIndex))
          throw new Fault(409, "folder already exists");
        ss.addSafe(s, need(req, "readcap"), need(req, "readwritecap"), need(req, "receipt_rwcap"));
        return Msg.field(Msg.reply(req, "REP_new_safe"), "vs_number", s.m_Number);
      }
    });
    net.register("vsc_sds", "REQ_list_vouchers", new Handler()
    {
      public Element handle(Request req) throws Fault
      {
        return ss.listing(req, "REP_voucher_list", "voucher-");
      }
    });
    net.register("vsc_sds", "REQ_list_tokens", new Handler()
    {
      public Element handle(Request req) throws Fault
      {
        return ss.listing(req, "REP_token_list", "token-");
      }
    });
  } // --- end of register() ---

  /** The safe of this number, or null. */
  public Safe getSafe(String number)
  {
    return m_Safes.get(number);
  } // --- end of getSafe() ---

  /** The folder of this index, or null. */
  public Folder getFolder(String index)
  {
    return m_Folders.get(index);
  } // --- end of getFolder() ---

  /** The safe whose receipt folder has this index, or null. */
  public Safe receiptOwner(String index)
  {
    for (Safe s : m_Safes.values())
    {
      if (s.m_ReceiptIndex.equals(index)) return s;
    }
    return null;
  } // --- end of receiptOwner() ---

  /** The folder when cap is its read or read-write capability; else a 403 fault. */
  public Folder checkRead(String index, String cap) throws Fault
  {
    Folder f = index == null ? null : m_Folders.get(index);
    if (f == null) throw new Fault(404, "no such folder");
    if (cap == null || !(cap.equals(f.m_ReadCap) || cap.equals(f.m_RWCap)))
      throw new Fault(403, "read capability refused");
    return f;
  } // --- end of checkRead() ---

  /** The folder when cap is its read-write capability; else a 403 fault. */
  public Folder checkWrite(String index, String cap) throws Fault
  {
    Folder f = index == null ? null : m_Folders.get(index);
    if (f == null) throw new Fault(404, "no such folder");
    if (cap == null || !cap.equals(f.m_RWCap)) throw new Fault(403, "write capability refused");
    return f;
  } // --- end of checkWrite() ---

  /** Stores a voucher (its XML) in the safe's folder, encrypted to the safe; returns the file name. */
  public String storeVoucher(Safe s, String serial, String xml) throws GeneralSecurityException
  {
    return store(s, "voucher-" + serial, xml);
  } // --- end of storeVoucher() ---

  /** Stores a token (its XML) in the safe's folder, encrypted to the safe; returns the file name. */
  public String storeToken(Safe s, String serial, String xml) throws GeneralSecurityException
  {
    return store(s, "token-" + serial, xml);
  } // --- end of storeToken() ---

  private String store(Safe s, String file, String xml) throws GeneralSecurityException
  {
    m_Folders.get(s.m_VoucherIndex).m_Files.put(file, Crypto.encrypt(s.m_PubKey, xml));
    return file;
  } // --- end of store() ---

  // the listing of one kind of file in a checked folder
  private Element listing(Request req, String repOpcode, String prefix) throws Fault
  {
    Folder f = checkRead(Msg.text(req.body, "folder_index"), Msg.text(req.body, "readcap"));
    Element rep = Msg.reply(req, repOpcode);
    for (Entry<String, String> file : f.m_Files.entrySet())
    {
      if (file.getKey().startsWith(prefix)) Msg.item(rep, file.getKey(), file.getValue());
    }
    return rep;
  } // --- end of listing() ---

  // the safe named by voucher_publisher and vs_number
  private Safe findSafe(Request req) throws Fault
  {
    String num = Msg.text(req.body, "vs_number");
    Safe s = num == null ? null : m_Safes.get(num);
    if (s == null || !s.m_Publisher.equals(Msg.text(req.body, "voucher_publisher")))
      throw new Fault(404, "no safe " + num + " with this publisher");
    return s;
  } // --- end of findSafe() ---

  // findSafe for login and recovery, which a closed safe is refused (410).
  private Safe findOpenSafe(Request req) throws Fault
  {
    String num = Msg.text(req.body, "vs_number");
    Safe s = m_Safes.get(num);
    if (s != null && s.m_Closed)
      throw new Fault(410, "safe " + num + " is closed");
    return findSafe(req);
  } // --- end of findOpenSafe() ---

  private static String need(Request req, String field) throws Fault
  {
    String val = Msg.text(req.body, field);
    if (val == null || val.isEmpty()) throw new Fault(400, "missing " + field);
    return val;
  } // --- end of need() ---

  // number the safe and make its two folders
  private void addSafe(Safe s, String readCap, String rwCap, String rctRWCap)
  {
    if (s.m_Number == null) s.m_Number = String.valueOf(m_NextNumber);
    m_NextNumber = Math.max(m_NextNumber, Integer.parseInt(s.m_Number)) + 1;
    Folder vf = new Folder();
    vf.m_ReadCap = readCap;
    vf.m_RWCap = rwCap;
    m_Folders.put(s.m_VoucherIndex, vf);
    Folder rf = new Folder();
    rf.m_ReadCap = rctRWCap;
    rf.m_RWCap = rctRWCap;
    m_Folders.put(s.m_ReceiptIndex, rf);
    m_Safes.put(s.m_Number, s);
  } // --- end of addSafe() ---

  // the seed's <safe> elements: keys, sealed secrets, folders, issued vouchers and tokens
  private void seed() throws Exception
  {
    for (Element e : m_Store.m_Seed.elements("safe"))
    {
      Store.Publisher pub = m_Store.m_Publishers.get(e.attributeValue("publisher"));
      KeyPair keys = Crypto.newKeyPair();
      Safe s = new Safe();
      s.m_Number = e.attributeValue("number");
      s.m_Publisher = pub.m_Name;
      s.m_PubKey = keys.getPublic();
      s.m_VoucherIndex = hex();
      s.m_ReceiptIndex = hex();
      s.m_DHTMarkHash = hex();
      String readCap = hex();
      String rwCap = hex();
      String rctCap = hex();
      String secrets = "privkey=" + Crypto.privateKeyText(keys.getPrivate())
        + "\nvoucher_index=" + s.m_VoucherIndex + "\nvoucher_readcap=" + readCap
        + "\nvoucher_rwcap=" + rwCap + "\nreceipt_index=" + s.m_ReceiptIndex
        + "\nreceipt_rwcap=" + rctCap + "\ndht_markhash=" + s.m_DHTMarkHash + "\n";
      s.m_Salt = Crypto.b64(salt());
      s.m_Blob = seal(secrets, e.attributeValue("passphrase").toCharArray(), s.m_Salt);
      s.m_RecoverySalt = Crypto.b64(salt());
      s.m_RecoveryBlob = seal(secrets,
        e.attributeValue("recovery").replaceAll("[^A-Z0-9]", "").toCharArray(), s.m_RecoverySalt);
      addSafe(s, readCap, rwCap, rctCap);

      long day = 24L * 3600L * 1000L;
      for (Element v : e.elements("voucher"))
      {
        String asset = v.attributeValue("asset");
        String serial = Crypto.newSerial();
        Date exp = new Date(System.currentTimeMillis() + Long.parseLong(v.attributeValue("days")) * day);
        storeVoucher(s, serial, Crypto.issueVoucher(pub, serial, asset, v.attributeValue("quantity"),
          pub.m_Assets.get(asset).get("units"), Crypto.date(exp), s.m_Number));
      }
      Element toks = e.element("tokens");
      int cnt = toks == null ? 0 : Integer.parseInt(toks.attributeValue("count"));
      for (int i = 0; i < cnt; i++)
      {
        String serial = Crypto.newSerial();
        storeToken(s, serial, Crypto.issueToken(pub, serial));
      }
    }
  } // --- end of seed() ---

  private static String hex()
  {
    return String.format("%032x", new BigInteger(128, M_Random));
  } // --- end of hex() ---

  private static byte[] salt()
  {
    byte[] b = new byte[16];
    M_Random.nextBytes(b);
    return b;
  } // --- end of salt() ---

  /** Base64(iv 12 bytes || AES/GCM(PBKDF2WithHmacSHA256(pass, salt, 65536, 256 bit), text)). */
  private static String seal(String text, char[] pass, String saltB64) throws GeneralSecurityException
  {
    byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
      new PBEKeySpec(pass, Crypto.unb64(saltB64), 65536, 256)).getEncoded();
    byte[] iv = new byte[12];
    M_Random.nextBytes(iv);
    Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
    gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    byte[] ct = gcm.doFinal(text.getBytes(StandardCharsets.UTF_8));
    byte[] out = new byte[iv.length + ct.length];
    System.arraycopy(iv, 0, out, 0, iv.length);
    System.arraycopy(ct, 0, out, iv.length, ct.length);
    return Crypto.b64(out);
  } // --- end of seal() ---
} // --- end of SafeService ---
