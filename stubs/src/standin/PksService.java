// Stand-in for the OFS gateway network (loopback only): not part of the client.
package standin;

import org.dom4j.Element;

/** The PKS: public keys of safes, asked for over the OFS connection. */
public final class PksService
{
  private PksService() {}

  public static void register(StandInNetwork net)
  {
    net.register("sys_pks", "REQ_get_pubkey", PksService::getPubkey);
  } // --- end of register() ---

  /** The public key of the safe vs_number. */
  static Element getPubkey(Request req) throws Fault
  {
    Element rep = Msg.reply(req, "REP_pubkey");
    String number = Msg.text(req.body, "vs_number");
    SafeService.Safe safe = number == null ? null
                            : SafeService.of(req.network.getStore()).getSafe(number);
    if (safe == null || safe.m_PubKey == null) throw new Fault(404, "no such safe " + number);
    Msg.field(rep, "pubkey", Crypto.publicKeyText(safe.m_PubKey));
    return rep;
  } // --- end of getPubkey() ---
} // --- end of PksService ---
