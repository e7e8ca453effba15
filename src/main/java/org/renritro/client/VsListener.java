package org.renritro.client;

import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.renritro.client.ui.TabManager;

/**
 * Common plumbing of the four service listeners (OFS, SDS, DHT, PKS): the connection they listen
 * on, the filters by packet id through which asynchronous replies reach them, and the dispatch of
 * each reply by its opcode. The subclasses name their connection's accessors and handle the opcodes.
 */
abstract class VsListener<M extends VsMessage> implements PacketListener
{
  protected SafeClient m_Plugin;

  // Service name for the log (OFS, SDS, DHT, PKS)
  private String m_Service;

  // The reply class this listener handles
  private Class<M> m_MsgClass;

  // The connection this listener is registered on
  private XMPPConnection m_Connection;

  // Filters of the requests whose replies are awaited here, by packet id
  private ConcurrentHashMap<String, PacketFilter> m_Filters;

  // Accepts a packet when the filter added for its id does
  private PacketFilter m_ReplyFilter;

  VsListener(SafeClient plugin, String service, Class<M> msgClass)
  {
    m_Plugin = plugin;
    m_Service = service;
    m_MsgClass = msgClass;
    m_Filters = new ConcurrentHashMap<String, PacketFilter>();
    m_ReplyFilter = new PacketFilter()
    {
      @Override
      public boolean accept(Packet packet)
      {
        String id = packet.getPacketID();
        PacketFilter pf = (id == null) ? null : m_Filters.get(id);
        return pf != null && pf.accept(packet);
      }
    };
  } // --- end of VsListener() ---

  XMPPConnection getConnection()
  {
    return m_Connection;
  } // --- end of getConnection() ---

  // Take over a (new) connection and listen there for the awaited replies.
  void setConnection(XMPPConnection conn)
  {
    if (m_Connection != null) m_Connection.removePacketListener(this);
    m_Connection = conn;
    if (conn != null) conn.addPacketListener(this, m_ReplyFilter);
  } // --- end of setConnection() ---

  // Let go of the connection (disconnecting it if asked) and of the awaited replies.
  void closeConnection(boolean disconnect)
  {
    XMPPConnection conn = m_Connection;
    setConnection(null);
    if (disconnect && conn != null) conn.disconnect();
    m_Filters.clear();
  } // --- end of closeConnection() ---

  // Queue a screen transition and make it on the Swing thread: at once when called there, else
  // later, as SafeClient's reconnection transitions are made from a network thread.
  protected void transition(int state)
  {
    TabManager tm = m_Plugin.getTabManager();
    tm.queueTransition(Integer.valueOf(state));
    if (SwingUtilities.isEventDispatchThread()) tm.makeTransition();
    else SwingUtilities.invokeLater(m_Plugin);
  } // --- end of transition() ---

  // Route the reply to the request with this packet id to this listener.
  public void addFilter(String id, PacketFilter filter)
  {
    m_Filters.put(id, filter);
  } // --- end of addFilter() ---

  /**
   * Send a request on the connection. With sync, wait for its reply and return it: an error reply
   * with repOpcode and code 504 when none comes in time. Else return null and leave the reply to
   * this listener.
   */
  public M send(XMPPConnection conn, M req, boolean sync, String repOpcode)
  {
    PacketIDFilter pFilter = new PacketIDFilter(req.getPacketID());
    PacketCollector repColl = null;
    if (sync) repColl = conn.createPacketCollector(pFilter);
    else addFilter(req.getPacketID(), pFilter);
    conn.sendPacket(req);
    m_Plugin.getVsState().setLastActivity(req);
    if (!sync) return null;
    IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
    repColl.cancel();
    if (m_MsgClass.isInstance(reply)) return m_MsgClass.cast(reply);
    Log.error(req.getOpcode() + " to " + m_Service + ": timed out");
    M rep;
    try
    {
      rep = m_MsgClass.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException roe)
    {
      throw new IllegalStateException(roe);
    }
    rep.setOpcode(repOpcode);
    rep.setFrom(req.getTo());
    rep.setTo(req.getFrom());
    rep.setPacketID(req.getPacketID());
    rep.setType(IQ.Type.ERROR);
    rep.setErrcode(504);
    rep.setErrmsg("timed out");
    return rep;
  } // --- end of send() ---

  @Override
  public void processPacket(Packet packet)
  {
    if (packet.getPacketID() != null) m_Filters.remove(packet.getPacketID());
    if (m_MsgClass.isInstance(packet)) processPacket(m_MsgClass.cast(packet));
    else Log.error("Unexpected packet from " + m_Service + ": " + packet.toXML());
  } // --- end of processPacket(Packet) ---

  // Dispatch one reply by its opcode.
  public void processPacket(M msg)
  {
    if (!dispatch(msg.getOpcode(), msg))
      Log.error("Unexpected " + m_Service + " reply " + msg.getOpcode());
  } // --- end of processPacket(VsMessage) ---

  // Hand the reply with this opcode to its handler; false for an opcode not handled here.
  protected abstract boolean dispatch(String opcode, M msg);
} // --- end of VsListener ---
