// Stand-in for the OFS gateway network (loopback only): not part of the client.
// The voucher publisher: validate, split, merge, token purchase, reissue of expired vouchers
// (REQ_revalidate) and closing a safe (REQ_close_safe), which marks the safe closed.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Carries out the voucher requests a safe sends its publisher. Every request is decrypted with the
 * publisher's key and checked: the safe's signature, its folder and capability, that the vouchers
 * are files of that folder issued by the publisher to the safe, and that the payment tokens are
 * the publisher's and still in the folder (unspent). The tokens are then spent, the input vouchers
 * removed and the new ones issued into the folder.
 */
public final class PublisherService
{
  /** Grams one token costs. */
  static final BigDecimal M_TokenGrams = new BigDecimal("0.0005");
  /** Days of validity of an issued voucher. */
  static final long M_ValidDays = 180;
  /** Tokens each action costs; a split without tokens is a token purchase. */
  static final Map<String, Integer> M_TokenCost = new LinkedHashMap<String, Integer>();
  static
  {
    M_TokenCost.put("validate", 4);
    M_TokenCost.put("split", 12);
    M_TokenCost.put("merge", 12);
    M_TokenCost.put("reissue", 0);
    M_TokenCost.put("close", 12);
  }


  /** A decrypted and checked voucher request. */
  static final class Checked
  {
    String m_Action;
    SafeService.Safe m_Safe;
    Store.Publisher m_Pub;
    SafeService.Folder m_Folder;
    // input vouchers by file name
    final Map<String, Element> m_Vouchers = new LinkedHashMap<String, Element>();
    // output values (base units)
    final List<BigDecimal> m_Outputs = new ArrayList<BigDecimal>();
    final List<String> m_TokenSerials = new ArrayList<String>();
  } // --- end of Checked ---

  private final Store m_Store;
  private final SafeService m_Safes;

  private PublisherService(Store store)
  {
    m_Store = store;
    m_Safes = SafeService.of(store);
  } // --- end of PublisherService() ---

  public static PublisherService of(Store store)
  {
    return store.service(PublisherService.class, PublisherService::new);
  } // --- end of of() ---

  public static void register(StandInNetwork net)
  {
    final PublisherService ps = of(net.getStore());
    net.register("vsc_ofs", "REQ_revalidate", ps::revalidate);
    net.register("vsc_ofs", "REQ_close_safe", ps::closeSafe);
  } // --- end of register() ---

  /** validate, split, merge, token purchase (split paid with no tokens), reissue. */
  Element revalidate(Request req) throws Fault
  {
    Msg.reply(req, "REP_validation");
    Checked c = check(req);
    Date now = new Date();
    List<Element> ins = new ArrayList<Element>(c.m_Vouchers.values());
    BigDecimal sum = BigDecimal.ZERO;
    for (Element v : ins)
    {
      sum = sum.add(new BigDecimal(v.elementText("quantity")));
      boolean expired = parseDate(v.elementText("expiration")).before(now);
      if (expired != c.m_Action.equals("reissue"))
        throw new Fault(409, expired ? "voucher " + v.elementText("serial") + " has expired"
                                     : "voucher " + v.elementText("serial") + " has not expired");
    }
    List<BigDecimal> outs = new ArrayList<BigDecimal>();
    int newTokens = 0;
    switch (c.m_Action)
    {
      case "validate":
      case "reissue":
        for (Element v : ins) outs.add(new BigDecimal(v.elementText("quantity")));
        break;
      case "merge":
        if (ins.size() < 2) throw new Fault(400, "a merge needs two or more vouchers");
        outs.add(sum);
        break;
      case "split":
        if (ins.size() != 1 || c.m_Outputs.isEmpty())
          throw new Fault(400, "a split needs one voucher and output values");
        BigDecimal rest = sum;
        for (BigDecimal o : c.m_Outputs)
        {
          if (o.signum() <= 0) throw new Fault(400, "output values must be positive");
          rest = rest.subtract(o);
        }
        if (rest.signum() < 0) throw new Fault(400, "the outputs exceed the voucher");
        if (c.m_TokenSerials.isEmpty())
        {
          // token purchase: the first output buys whole tokens, the rest comes back as a voucher
          newTokens = c.m_Outputs.get(0).divide(M_TokenGrams, 0, RoundingMode.DOWN).intValue();
          if (newTokens < 1) throw new Fault(400, "the amount buys no tokens");
          outs.add(sum.subtract(M_TokenGrams.multiply(new BigDecimal(newTokens))));
        }
        else
        {
          outs.addAll(c.m_Outputs);
          outs.add(rest);
        }
        break;
      default:
        throw new Fault(400, "unknown action " + c.m_Action);
    }
    spend(c);
    Element asset = ins.get(0);
    Element list = DocumentHelper.createElement("validation").addElement("voucherList");
    try
    {
      for (BigDecimal q : outs)
      {
        if (q.signum() > 0)
          list.add(issue(c.m_Safe, c.m_Pub, asset, q, c.m_Safe.m_Number, new Date(now.getTime()
                         + M_ValidDays * 24L * 3600L * 1000L)));
      }
      for (int i = 0; i < newTokens; i++)
      {
        String serial = Crypto.newSerial();
        m_Safes.storeToken(c.m_Safe, serial, Crypto.issueToken(c.m_Pub, serial));
      }
      Element rep = Msg.reply(req, "REP_validation");
      Msg.field(rep, "validation",
                Crypto.encrypt(c.m_Safe.m_PubKey, list.getParent().asXML()));
      return rep;
    }
    catch (GeneralSecurityException | DocumentException e)
    {
      throw new Fault(500, "cannot issue vouchers: " + e.getMessage());
    }
  } // --- end of revalidate() ---

  /**
   * Closes the safe. Its request must name every voucher of its folder; with vouchers the fee is
   * paid in tokens and item {@code successor} names a safe of the same publisher, which receives
   * the vouchers (reissued to it, expiry kept) and the remaining tokens.
   */
  Element closeSafe(Request req) throws Fault
  {
    Msg.reply(req, "REP_close_safe");
    Checked c = check(req);
    if (!c.m_Action.equals("close")) throw new Fault(400, "not a close request");
    for (String file : c.m_Folder.m_Files.keySet())
    {
      if (file.startsWith("voucher-") && !c.m_Vouchers.containsKey(file))
        throw new Fault(409, "the request does not name the voucher " + file);
    }
    List<String> succ = Msg.items(req.body, "successor");
    SafeService.Safe to = succ.isEmpty() ? null : m_Safes.getSafe(succ.get(0));
    if (!c.m_Vouchers.isEmpty() && (to == null || to == c.m_Safe || to.m_Closed
                                    || !to.m_Publisher.equals(c.m_Pub.m_Name)))
      throw new Fault(404, "no successor safe of this publisher");
    spend(c);
    try
    {
      for (Element v : c.m_Vouchers.values())
        issue(to, c.m_Pub, v, new BigDecimal(v.elementText("quantity")), to.m_Number,
              parseDate(v.elementText("expiration")));
      for (String file : c.m_Folder.m_Files.keySet())
      {
        if (to != null && file.startsWith("token-"))
        {
          String serial = file.substring("token-".length());
          m_Safes.storeToken(to, serial, Crypto.issueToken(c.m_Pub, serial));
        }
      }
    }
    catch (GeneralSecurityException | DocumentException e)
    {
      throw new Fault(500, "cannot move the safe's contents: " + e.getMessage());
    }
    c.m_Folder.m_Files.clear();
    c.m_Safe.m_Closed = true;
    return Msg.reply(req, "REP_close_safe");
  } // --- end of closeSafe() ---

  /**
   * Decrypts field {@code vouchreq} with the publisher's key and checks it (see the class); 400
   * unreadable, 403 signature or capability refused, 404 unknown safe or file, 402 tokens missing.
   */
  Checked check(Request req) throws Fault
  {
    Checked c = new Checked();
    String pubName = Msg.text(req.body, "voucher_publisher");
    c.m_Pub = pubName == null ? null : m_Store.m_Publishers.get(pubName);
    if (c.m_Pub == null) throw new Fault(404, "unknown publisher " + pubName);
    Element vr;
    String signed;
    try
    {
      String plain = Crypto.decrypt(c.m_Pub.m_Keys.getPrivate(), Msg.text(req.body, "vouchreq"));
      signed = plain.substring(plain.indexOf("<details>"), plain.lastIndexOf("</details>") + 10);
      vr = DocumentHelper.parseText(plain).getRootElement();
    }
    catch (GeneralSecurityException | DocumentException | RuntimeException e)
    {
      throw new Fault(400, "unreadable voucher request: " + e);
    }
    String sig = vr.elementTextTrim("signature");
    vr = vr.element("details");
    c.m_Action = vr.elementTextTrim("action");
    String signer = vr.elementTextTrim("signing_vs");
    c.m_Safe = signer == null ? null : m_Safes.getSafe(signer);
    if (c.m_Safe == null || c.m_Safe.m_Closed || !c.m_Safe.m_Publisher.equals(c.m_Pub.m_Name))
      throw new Fault(404, "no open safe " + signer + " with this publisher");
    if (!Crypto.verify(c.m_Safe.m_PubKey, signed, sig))
      throw new Fault(403, "the safe's signature does not verify");
    String folder = vr.elementTextTrim("folder_hash");
    if (!c.m_Safe.m_VoucherIndex.equals(folder)) throw new Fault(403, "not the safe's folder");
    c.m_Folder = m_Safes.checkWrite(folder, vr.elementTextTrim("folder_cap"));
    String units = null;
    for (Element v : elements(vr, "voucherList", "voucher"))
    {
      String serial = v.elementTextTrim("serial");
      String file = v.attributeValue("filename");
      if (!("voucher-" + serial).equals(file) || !c.m_Folder.m_Files.containsKey(file)
          || !signer.equals(v.elementTextTrim("owner")) || !c.m_Pub.m_Name.equals(v.elementTextTrim("issuer"))
          || !Crypto.verify(c.m_Pub.m_Keys.getPublic(), voucherSigned(v), v.elementTextTrim("signature")))
        throw new Fault(404, "voucher " + serial + " is not in the safe");
      c.m_Vouchers.put(file, v);
      units = v.elementTextTrim("units");
    }
    if (c.m_Vouchers.isEmpty() && !c.m_Action.matches("close|claim|reclaim"))
      throw new Fault(400, "no vouchers in the request");
    for (Element o : elements(vr, "outputList", "output"))
    {
      if (!o.attributeValue("units", "").equalsIgnoreCase(units))
        throw new Fault(400, "output units " + o.attributeValue("units") + " differ from the voucher's");
      c.m_Outputs.add(new BigDecimal(o.getTextTrim()));
    }
    for (Element t : elements(vr, "tokenList", "token")) checkToken(c, t);
    Integer cost = M_TokenCost.get(c.m_Action);
    boolean purchase = c.m_Action.equals("split") && c.m_TokenSerials.isEmpty();
    boolean emptyClose = c.m_Action.equals("close") && c.m_Vouchers.isEmpty();
    if (cost != null && !purchase && !emptyClose && c.m_TokenSerials.size() < cost)
      throw new Fault(402, c.m_Action + " needs " + cost + " tokens");
    return c;
  } // --- end of check() ---

  // adds payment token t to c's tokens: 403 not the publisher's, 402 not in the folder or named twice
  static void checkToken(Checked c, Element t) throws Fault
  {
    String serial = t.elementTextTrim("serial");
    if (!c.m_Pub.m_Name.equals(t.elementTextTrim("issuer"))
        || !Crypto.verify(c.m_Pub.m_Keys.getPublic(), serial + "|" + c.m_Pub.m_Name,
                          t.elementTextTrim("signature")))
      throw new Fault(403, "token " + serial + " is not the publisher's");
    if (!c.m_Folder.m_Files.containsKey("token-" + serial) || c.m_TokenSerials.contains(serial))
      throw new Fault(402, "token " + serial + " is spent");
    c.m_TokenSerials.add(serial);
  } // --- end of checkToken() ---

  // spends the tokens and removes the input vouchers from the folder
  static void spend(Checked c)
  {
    for (String serial : c.m_TokenSerials) c.m_Folder.m_Files.remove("token-" + serial);
    for (String file : c.m_Vouchers.keySet()) c.m_Folder.m_Files.remove(file);
  } // --- end of spend() ---

  // issues a voucher like model (asset, units) of quantity q to owner, stores it in safe's folder;
  // returns it with its file name as attribute, as the validation block lists it
  private Element issue(SafeService.Safe safe, Store.Publisher pub, Element model, BigDecimal q,
                        String owner, Date expiry) throws GeneralSecurityException, DocumentException
  {
    String serial = Crypto.newSerial();
    String xml = Crypto.issueVoucher(pub, serial, model.elementTextTrim("asset"),
      q.setScale(4, RoundingMode.HALF_UP).toPlainString(), model.elementTextTrim("units"),
      Crypto.date(expiry), owner);
    String file = m_Safes.storeVoucher(safe, serial, xml);
    Element v = DocumentHelper.parseText(xml).getRootElement();
    v.detach();
    return v.addAttribute("filename", file);
  } // --- end of issue() ---

  private static List<Element> elements(Element vr, String list, String name)
  {
    Element l = vr.element(list);
    return l == null ? new ArrayList<Element>() : l.elements(name);
  } // --- end of elements() ---

  // the voucher's signed string, PROTOCOL.md Records
  private static String voucherSigned(Element v)
  {
    return v.elementTextTrim("serial") + "|" + v.elementTextTrim("issuer") + "|"
      + v.elementTextTrim("asset") + "|" + v.elementTextTrim("quantity") + "|"
      + v.elementTextTrim("units") + "|" + v.elementTextTrim("expiration") + "|"
      + v.elementTextTrim("owner");
  } // --- end of voucherSigned() ---

  private static Date parseDate(String text) throws Fault
  {
    try
    {
      java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
      return sdf.parse(text);
    }
    catch (java.text.ParseException | NullPointerException e)
    {
      throw new Fault(400, "bad expiration date " + text);
    }
  } // --- end of parseDate() ---
} // --- end of PublisherService ---
