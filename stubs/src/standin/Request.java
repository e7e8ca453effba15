// Stand-in for the OFS gateway network (loopback only): not part of the client.
package standin;

import org.dom4j.Element;

/** One incoming service IQ as the handlers see it. */
public class Request
{
  public final String service;   // vsc_ofs, vsc_sds, vsc_dht or sys_pks
  public final String opcode;
  public final Element body;     // the IQ's child element
  public final String from;      // full JID of the sender
  public final String to;        // the service domain addressed
  public final String id;
  public final Session session;
  public final StandInNetwork network;
  // Set by Msg.reply: an error reply (Fault) carries this opcode; call Msg.reply before throwing.
  public String repOpcode;

  public Request(String service, String opcode, Element body, String from, String to,
                 String id, Session session, StandInNetwork network)
  {
    this.service = service;
    this.opcode = opcode;
    this.body = body;
    this.from = from;
    this.to = to;
    this.id = id;
    this.session = session;
    this.network = network;
  } // --- end of Request() ---
} // --- end of Request ---
