// Stand-in for the OFS gateway network (loopback only): not part of the client.
package standin;

import org.dom4j.Element;

/** Answers one request (service element + opcode); returns the reply body, see Msg.reply. */
public interface Handler
{
  Element handle(Request req) throws Fault;
} // --- end of Handler ---
