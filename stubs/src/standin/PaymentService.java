// Stand-in for the OFS gateway network (loopback only): not part of the client.
package standin;

import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * Payments between safes, receipts and the DHT: outstanding payments in the
 * payer's folder (files "payment-SERIAL"), receipts in the receipt folder
 * ("receipt-N"), and the DHT records addressed to each safe.
 */
public final class PaymentService
{

  /** One DHT record: its recipient safe and XML text. */
  static final class DhtRecord
  {
    String m_Recipient;
    String m_Xml;
    boolean m_Marked;
  } // --- end of DhtRecord ---

  /** A voucher held by the network for a payee until claimed or reclaimed. */
  static final class Held
  {
    String m_Serial;
    String m_Payer;
    String m_Payee;
    Store.Publisher m_Pub;
    String m_Asset;
    String m_Quantity;
    String m_Units;
    long m_Expires;
    boolean m_Taken;
  } // --- end of Held ---

  private final Map<String, Held> m_Held = new LinkedHashMap<String, Held>();
  private final SafeService m_Safes;
  private final Map<Integer, DhtRecord> m_Dht = new LinkedHashMap<Integer, DhtRecord>();
  private int m_NextRecord = 1;
  private int m_NextReceipt = 1;

  private PaymentService(Store store)
  {
    m_Safes = SafeService.of(store);
  } // --- end of PaymentService() ---

  public static PaymentService of(Store store)
  {
    return store.service(PaymentService.class, PaymentService::new);
  } // --- end of of() ---

  public static void register(StandInNetwork net)
  {
    final PaymentService ps = of(net.getStore());
    net.register("vsc_sds", "REQ_list_payments", req -> ps.listing(req, "REP_payment_list", "payment-"));
    net.register("vsc_sds", "REQ_delete_payment", ps::deletePayment);
    net.register("vsc_sds", "REQ_store_receipt", ps::storeReceipt);
    net.register("vsc_sds", "REQ_list_receipts", req -> ps.listing(req, "REP_receipt_list", "receipt-"));
    net.register("vsc_sds", "REQ_delete_receipts", ps::deleteReceipts);
    net.register("vsc_dht", "REQ_get_records", ps::getRecords);
    net.register("vsc_dht", "REQ_mark_records", ps::markRecords);
    net.register("vsc_ofs", "REQ_payment", ps::payment);
    net.register("vsc_ofs", "REQ_claim_payment", ps::claimPayment);
    net.register("vsc_ofs", "REQ_reclaim_payment", ps::reclaimPayment);
  } // --- end of register() ---

  /**
   * Standing in for a website: each line on standard input
   * {@code order JID PASSPHRASE PAYEE AMOUNT CURRENCY ISSUER WEBSITE [NAME=VALUE ...]}
   * sends an order message to that JID; a word with spaces goes in double quotes.
   */
  static void orderConsole(StandInNetwork net)
  {
    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
    try
    {
      for (String line; (line = in.readLine()) != null;)
      {
        java.util.List<String> words = new java.util.ArrayList<String>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
        String[] w = words.toArray(new String[0]);
        if (w.length < 8 || !w[0].equals("order"))
        {
          if (!line.trim().isEmpty())
            System.out.println("usage: order JID PASSPHRASE PAYEE AMOUNT CURRENCY ISSUER WEBSITE [NAME=VALUE ...]");
          continue;
        }
        StringBuilder info = new StringBuilder(256);
        StringBuilder names = new StringBuilder();
        StringBuilder fields = new StringBuilder();
        for (int i = 8; i < w.length && w[i].indexOf('=') > 0; i++)
        {
          String name = w[i].substring(0, w[i].indexOf('='));
          names.append(names.length() > 0 ? ":--:" : "").append(name);
          fields.append("<" + name + ">" + w[i].substring(name.length() + 1) + "</" + name + ">");
        }
        info.append("<opcode>NFY_order_info</opcode><website>" + w[7] + "</website><VSnumber>" + w[3]
          + "</VSnumber><amount>" + w[4] + "</amount><currency>" + w[5] + "</currency><issuer>"
          + w[6] + "</issuer><baggageFields>" + names + "</baggageFields>" + fields);
        String msg = "<message to=\"" + w[1] + "\" from=\"" + net.getStore().m_OFSDomain
          + "\" type=\"normal\"><web_vsc xmlns=\"jabber:message:voucher-safe#web-vsc\"><info>"
          + orderInfo(w[2], info.toString()) + "</info></web_vsc></message>";
        System.out.println("order sent to " + net.send(w[1], msg) + " session(s)");
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  } // --- end of orderConsole() ---

  /** Base64 of DESede/ECB/PKCS5Padding with the passphrase bytes (zero-padded to 24) as key. */
  public static String orderInfo(String passphrase, String clear) throws GeneralSecurityException
  {
    byte[] key = new byte[24];
    byte[] pass = passphrase.getBytes();
    System.arraycopy(pass, 0, key, 0, Math.min(24, pass.length));
    javax.crypto.Cipher des = javax.crypto.Cipher.getInstance("DESede/ECB/PKCS5Padding");
    des.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "DESede"));
    return Crypto.b64(des.doFinal(clear.getBytes()));
  } // --- end of orderInfo() ---

  /** Puts a record on the DHT for safe {@code number}; returns its id. */
  public int addRecord(String number, String xml)
  {
    DhtRecord rec = new DhtRecord();
    rec.m_Recipient = number;
    rec.m_Xml = xml;
    m_Dht.put(m_NextRecord, rec);
    return m_NextRecord++;
  } // --- end of addRecord() ---

  /**
   * The payee's claim (items serial, receipt): checks the receipt's signature
   * with the payee's key, issues the voucher to the payee's safe and puts the
   * receipt onto the payer's DHT. The reply carries the new voucher.
   */
  Element claimPayment(Request req) throws Fault
  {
    Msg.reply(req, "REP_validation");
    PublisherService.Checked c = PublisherService.of(req.network.getStore()).check(req);
    Held h = held(req, "claim", c);
    if (!h.m_Payee.equals(c.m_Safe.m_Number)) throw new Fault(403, "not the payee of " + h.m_Serial);
    String serial = h.m_Serial;
    if (h.m_Taken || h.m_Expires < System.currentTimeMillis())
      throw new Fault(410, "the payment has expired or was already taken");
    String rctXml;
    Element rct;
    try
    {
      rctXml = new String(Crypto.unb64(Msg.items(req.body, "receipt").get(0)));
      rct = org.dom4j.DocumentHelper.parseText(rctXml).getRootElement();
    }
    catch (Exception e)
    {
      throw new Fault(400, "bad receipt");
    }
    StringBuilder signed = new StringBuilder(256);
    for (String fld : new String[] { "payer", "payee", "serial", "asset", "quantity", "units", "timestamp" })
      signed.append(signed.length() > 0 ? "|" : "").append(rct.elementTextTrim(fld));
    Element bag = rct.element("baggage");
    java.util.TreeMap<String, String> fields = new java.util.TreeMap<String, String>();
    if (bag != null) for (Element f : bag.elements("field")) fields.put(f.attributeValue("name"), f.getText());
    for (Map.Entry<String, String> f : fields.entrySet()) signed.append("|" + f.getKey() + "=" + f.getValue());
    SafeService.Safe payee = m_Safes.getSafe(h.m_Payee);
    if (!h.m_Payee.equals(rct.elementTextTrim("payee")) || !serial.equals(rct.elementTextTrim("serial"))
        || !Crypto.verify(payee.m_PubKey, signed.toString(), rct.elementTextTrim("signature")))
      throw new Fault(403, "the receipt is not signed by the payee");
    h.m_Taken = true;
    addRecord(h.m_Payer, rctXml);
    return voucherReply(req, h.m_Pub, h.m_Asset, new java.math.BigDecimal(h.m_Quantity), h.m_Units, payee);
  } // --- end of claimPayment() ---

  // the payment held under the request's item serial, for a checked request of this action
  private Held held(Request req, String action, PublisherService.Checked c) throws Fault
  {
    if (!c.m_Action.equals(action)) throw new Fault(400, "not a " + action + " request");
    java.util.List<String> serial = Msg.items(req.body, "serial");
    Held h = serial.isEmpty() ? null : m_Held.get(serial.get(0));
    if (h == null) throw new Fault(404, "no payment held under " + serial);
    return h;
  } // --- end of held() ---

  /**
   * A payment (item payment: the order): the payer's vouchers and 13 tokens are spent, the amount
   * is held for the payee until the claim expires, the change comes back in the reply; the payer's
   * folder gets payment-SERIAL, the payee's DHT a pendingPayment and the payer's a confirmPayment.
   */
  Element payment(Request req) throws Fault
  {
    Msg.reply(req, "REP_validation");
    PublisherService.Checked c = PublisherService.of(req.network.getStore()).check(req);
    if (!c.m_Action.equals("payment") || c.m_Outputs.size() != 1)
      throw new Fault(400, "a payment needs one output value");
    if (c.m_TokenSerials.size() < 13) throw new Fault(402, "a payment needs 13 tokens");
    Element order = xmlItem(req, "payment", "payment order");
    SafeService.Safe payee = m_Safes.getSafe(order.elementTextTrim("payee"));
    if (payee == null || payee == c.m_Safe || !payee.m_Publisher.equals(c.m_Pub.m_Name))
      throw new Fault(404, "no payee safe " + order.elementTextTrim("payee") + " of this publisher");
    java.math.BigDecimal amount = c.m_Outputs.get(0);
    java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
    Element model = null;
    for (Element v : c.m_Vouchers.values())
    {
      model = v;
      sum = sum.add(new java.math.BigDecimal(v.elementTextTrim("quantity")));
      if (v.elementTextTrim("expiration").compareTo(Crypto.date(new Date())) < 0)
        throw new Fault(409, "voucher " + v.elementTextTrim("serial") + " has expired");
    }
    if (amount.signum() <= 0 || sum.compareTo(amount) < 0)
      throw new Fault(400, "the vouchers do not cover the amount");
    PublisherService.spend(c);

    Held h = new Held();
    h.m_Serial = Crypto.newSerial();
    h.m_Payer = c.m_Safe.m_Number;
    h.m_Payee = payee.m_Number;
    h.m_Pub = c.m_Pub;
    h.m_Asset = model.elementTextTrim("asset");
    h.m_Quantity = amount.toPlainString();
    h.m_Units = model.elementTextTrim("units");
    h.m_Expires = System.currentTimeMillis() + Long.getLong("standin.claimSeconds", 7L * 24 * 3600) * 1000;
    m_Held.put(h.m_Serial, h);
    order.setName("payment");
    for (String[] fld : new String[][] { { "payer", h.m_Payer }, { "serial", h.m_Serial },
           { "issuer", c.m_Pub.m_Name }, { "asset", h.m_Asset }, { "quantity", h.m_Quantity },
           { "units", h.m_Units }, { "expiration", Crypto.date(new Date(h.m_Expires)) } })
    {
      Element e = order.element(fld[0]);
      (e == null ? order.addElement(fld[0]) : e).setText(fld[1]);
    }
    try
    {
      c.m_Folder.m_Files.put("payment-" + h.m_Serial, Crypto.encrypt(c.m_Safe.m_PubKey, order.asXML()));
    }
    catch (GeneralSecurityException e)
    {
      throw new Fault(500, "cannot store the payment: " + e.getMessage());
    }
    order.setName("pendingPayment");
    addRecord(h.m_Payee, order.asXML());
    order.setName("confirmPayment");
    addRecord(h.m_Payer, order.asXML());
    return voucherReply(req, c.m_Pub, h.m_Asset, sum.subtract(amount), h.m_Units, c.m_Safe);
  } // --- end of payment() ---

  /** The payer takes back a payment left unclaimed past its expiry (item serial). */
  Element reclaimPayment(Request req) throws Fault
  {
    Msg.reply(req, "REP_validation");
    PublisherService.Checked c = PublisherService.of(req.network.getStore()).check(req);
    Held h = held(req, "reclaim", c);
    if (!h.m_Payer.equals(c.m_Safe.m_Number)) throw new Fault(403, "not the payer of " + h.m_Serial);
    if (h.m_Taken) throw new Fault(410, "the payment was already claimed");
    if (h.m_Expires >= System.currentTimeMillis()) throw new Fault(409, "the payment has not expired");
    h.m_Taken = true;
    c.m_Folder.m_Files.remove("payment-" + h.m_Serial);
    return voucherReply(req, h.m_Pub, h.m_Asset, new java.math.BigDecimal(h.m_Quantity), h.m_Units, c.m_Safe);
  } // --- end of reclaimPayment() ---

  /** A REP_validation whose block holds a new voucher of quantity q for safe s (none when q is 0). */
  private Element voucherReply(Request req, Store.Publisher pub, String asset, java.math.BigDecimal q,
                               String units, SafeService.Safe s) throws Fault
  {
    try
    {
      StringBuilder list = new StringBuilder("<validation><voucherList>");
      if (q.signum() > 0)
      {
        String serial = Crypto.newSerial();
        String exp = Crypto.date(new Date(System.currentTimeMillis()
                                          + PublisherService.M_ValidDays * 24L * 3600 * 1000));
        String vXml = Crypto.issueVoucher(pub, serial, asset, q.toPlainString(), units, exp, s.m_Number);
        String file = m_Safes.storeVoucher(s, serial, vXml);
        Element v = org.dom4j.DocumentHelper.parseText(vXml).getRootElement();
        v.addAttribute("filename", file);
        list.append(v.asXML());
      }
      Element rep = Msg.reply(req, "REP_validation");
      Msg.field(rep, "validation", Crypto.encrypt(s.m_PubKey, list + "</voucherList></validation>"));
      return rep;
    }
    catch (Exception e)
    {
      throw new Fault(500, "cannot issue voucher: " + e.getMessage());
    }
  } // --- end of voucherReply() ---

  // the files of one kind in a folder readable with readcap
  private Element listing(Request req, String repOpcode, String prefix) throws Fault
  {
    SafeService.Folder f = m_Safes.checkRead(Msg.text(req.body, "folder_index"),
                                             Msg.text(req.body, "readcap"));
    Element rep = Msg.reply(req, repOpcode);
    for (Map.Entry<String, String> file : f.m_Files.entrySet())
    {
      if (file.getKey().startsWith(prefix)) Msg.item(rep, file.getKey(), file.getValue());
    }
    return rep;
  } // --- end of listing() ---

  /** Removes one outstanding payment file (folder_index, readwritecap, filename). */
  Element deletePayment(Request req) throws Fault
  {
    SafeService.Folder f = m_Safes.checkWrite(Msg.text(req.body, "folder_index"),
                                              Msg.text(req.body, "readwritecap"));
    String file = Msg.text(req.body, "filename");
    if (file == null || !file.startsWith("payment-") || f.m_Files.remove(file) == null)
      throw new Fault(404, "no such payment " + file);
    Element rep = Msg.reply(req, "REP_payment_deleted");
    Msg.field(rep, "filename", file);
    return rep;
  } // --- end of deletePayment() ---

  // The first item of this name, Base64 of an XML document, parsed; 400 when missing or bad.
  private static Element xmlItem(Request req, String name, String what) throws Fault
  {
    try
    {
      return org.dom4j.DocumentHelper.parseText(
        new String(Crypto.unb64(Msg.items(req.body, name).get(0)), "UTF-8")).getRootElement();
    }
    catch (Exception e)
    {
      throw new Fault(400, "bad " + what);
    }
  } // --- end of xmlItem() ---

  /** Stores an encrypted receipt blob, paid with one token, checked and spent as a payment's. */
  Element storeReceipt(Request req) throws Fault
  {
    String index = Msg.text(req.body, "folder_index");
    SafeService.Folder f = m_Safes.checkWrite(index, Msg.text(req.body, "readwritecap"));
    String blob = Msg.text(req.body, "receipt_blob");
    if (blob == null || blob.isEmpty()) throw new Fault(400, "missing receipt_blob");
    if (Msg.items(req.body, "payment_token").isEmpty()) throw new Fault(402, "no payment token");
    SafeService.Safe s = m_Safes.receiptOwner(index);
    PublisherService.Checked c = new PublisherService.Checked();
    c.m_Pub = req.network.getStore().m_Publishers.get(s.m_Publisher);
    c.m_Folder = m_Safes.getFolder(s.m_VoucherIndex);
    PublisherService.checkToken(c, xmlItem(req, "payment_token", "payment token"));
    PublisherService.spend(c);
    String file = "receipt-" + (m_NextReceipt++);
    f.m_Files.put(file, blob);
    Element rep = Msg.reply(req, "REP_receipt_stored");
    Msg.field(rep, "filename", file);
    return rep;
  } // --- end of storeReceipt() ---

  /** Removes the receipt files named by the {@code file} items. */
  Element deleteReceipts(Request req) throws Fault
  {
    SafeService.Folder f = m_Safes.checkWrite(Msg.text(req.body, "folder_index"),
                                              Msg.text(req.body, "readwritecap"));
    for (String file : Msg.items(req.body, "file"))
    {
      if (file.startsWith("receipt-")) f.m_Files.remove(file);
    }
    return Msg.reply(req, "REP_receipts_deleted");
  } // --- end of deleteReceipts() ---

  // the recipient safe of a DHT request, its secret_hash checked
  private String recipient(Request req) throws Fault
  {
    String hash = Msg.text(req.body, "recipient_hash");
    String secret = Msg.text(req.body, "secret_hash");
    for (DhtRecord rec : m_Dht.values())
    {
      if (Crypto.sha1(rec.m_Recipient).equals(hash))
      {
        SafeService.Safe s = m_Safes.getSafe(rec.m_Recipient);
        if (s == null || !s.m_DHTMarkHash.equals(secret)) throw new Fault(403, "secret hash refused");
        return rec.m_Recipient;
      }
    }
    return null;
  } // --- end of recipient() ---

  /** The unread records of the safe (recipient_hash, secret_hash): item name=id, text Base64 XML. */
  Element getRecords(Request req) throws Fault
  {
    String num = recipient(req);
    Element rep = Msg.reply(req, "REP_records");
    for (Map.Entry<Integer, DhtRecord> ent : m_Dht.entrySet())
    {
      DhtRecord rec = ent.getValue();
      if (rec.m_Recipient.equals(num) && !rec.m_Marked)
        Msg.item(rep, ent.getKey().toString(), Crypto.b64(rec.m_Xml.getBytes()));
    }
    return rep;
  } // --- end of getRecords() ---

  /** Marks read the safe's records named by the items' texts. */
  Element markRecords(Request req) throws Fault
  {
    String num = recipient(req);
    Element rep = Msg.reply(req, "REP_records_marked");
    for (String id : Msg.items(req.body, null))
    {
      DhtRecord rec = null;
      try
      {
        rec = m_Dht.get(Integer.valueOf(id));
      }
      catch (NumberFormatException nfe)
      {
        throw new Fault(400, "bad record id " + id);
      }
      if (rec == null || !rec.m_Recipient.equals(num)) throw new Fault(404, "no record " + id);
      rec.m_Marked = true;
      Msg.item(rep, "record", id);
    }
    return rep;
  } // --- end of markRecords() ---
} // --- end of PaymentService ---
