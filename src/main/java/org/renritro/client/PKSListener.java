package org.renritro.client;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Smack listener for the PKS (public keys of safes). PKS requests travel over the OFS
 * connection, so closing the PKS connection only lets go of it.
 */
public final class PKSListener implements PacketListener
{
  private SafeClient m_Plugin;

  // The connection PKS requests go over (the OFS connection)
  private XMPPConnection m_PKSConnection;

  // Filters of the requests whose replies are awaited here, by packet id
  private ConcurrentHashMap<String, PacketFilter> m_Filters;

  // Accepts a packet when the filter added for its id does
  private PacketFilter m_ReplyFilter;

  public PKSListener(SafeClient plugin)
  {
    m_Plugin = plugin;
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
  } // --- end of PKSListener() ---

  public XMPPConnection getPKSConnection()
  {
    return m_PKSConnection;
  } // --- end of getPKSConnection() ---

  public void setPKSConnection(XMPPConnection conn)
  {
    if (m_PKSConnection != null) m_PKSConnection.removePacketListener(this);
    m_PKSConnection = conn;
    if (conn != null) conn.addPacketListener(this, m_ReplyFilter);
  } // --- end of setPKSConnection() ---

  // Lets go of the connection; the OFS connection itself stays open.
  public void closePKSConnection()
  {
    setPKSConnection(null);
    m_Filters.clear();
  } // --- end of closePKSConnection() ---

  // Route the reply to the request with this packet id to this listener.
  public void addFilter(String id, PacketFilter filter)
  {
    m_Filters.put(id, filter);
  } // --- end of addFilter() ---

  // Ask the PKS for a safe's public key and wait for it; null when it cannot be had.
  public PublicKey obtainVSpubkey(String vsNumber)
  {
    XMPPConnection conn = m_Plugin.getOFSConnection();
    if (conn == null || !conn.isConnected())
    {
      Log.error("No OFS connection for a public key lookup");
      return null;
    }
    if (m_PKSConnection != conn) setPKSConnection(conn);
    VsState state = m_Plugin.getVsState();
    PKSMessage req = new PKSMessage();
    req.setType(IQ.Type.GET);
    req.setFrom(conn.getUser());
    req.setTo(conn.getServiceName());
    req.setPacketID("pks_" + state.getNextPKSid());
    req.setOpcode("REQ_get_pubkey");
    req.setField("vs_number", vsNumber);
    PacketCollector repColl = conn.createPacketCollector(new PacketIDFilter(req.getPacketID()));
    conn.sendPacket(req);
    state.setLastActivity(req);
    IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
    repColl.cancel();
    if (!(reply instanceof PKSMessage))
    {
      Log.error("No public key reply for safe " + vsNumber);
      return null;
    }
    PKSMessage rep = (PKSMessage) reply;
    state.setLastActivity(rep);
    if (rep.getType() == IQ.Type.ERROR)
    {
      Log.error("Public key of safe " + vsNumber + " not found: " + rep.getErrmsg());
      return null;
    }
    try
    {
      byte[] keyBytes = StringUtils.decodeBase64(rep.getField("pubkey"));
      return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
    }
    catch (Exception e)
    {
      Log.error("Bad public key for safe " + vsNumber, e);
      return null;
    }
  } // --- end of obtainVSpubkey() ---

  @Override
  public void processPacket(Packet packet)
  {
    if (packet.getPacketID() != null) m_Filters.remove(packet.getPacketID());
    if (packet instanceof PKSMessage) processPacket((PKSMessage) packet);
    else Log.error("Unexpected packet from PKS: " + packet.toXML());
  } // --- end of processPacket(Packet) ---

  // Dispatch one PKS reply by its opcode.
  public void processPacket(PKSMessage msg)
  {
    String opcode = msg.getOpcode();
    if (opcode == null)
    {
      Log.error("PKS reply without opcode, id " + msg.getPacketID());
      return;
    }
    switch (opcode)
    {
      default:
        Log.error("Unexpected PKS reply " + opcode);
    }
  } // --- end of processPacket(PKSMessage) ---
} // --- end of PKSListener ---
