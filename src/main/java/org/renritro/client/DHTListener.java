package org.renritro.client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.renritro.client.ui.TabManager;

/**
 * Smack listener for replies from the DHT (records addressed to the safe). It keeps the raw
 * records of the last query by record id, and the mark requests awaiting their replies.
 */
public final class DHTListener implements PacketListener
{
  private SafeClient m_Plugin;

  // The DHT connection opened by SafeClient.openDHT
  private XMPPConnection m_DHTConnection;

  // Filters of the requests whose replies are awaited here, by packet id
  private ConcurrentHashMap<String, PacketFilter> m_Filters;

  // Accepts a packet when the filter added for its id does
  private PacketFilter m_ReplyFilter;

  // Raw DHT records (XML text) by record id
  private ConcurrentHashMap<Integer, String> m_DHTrecs;

  // Mark requests sent and not yet answered, by packet id
  private ConcurrentHashMap<String, DHTMessage> m_MarkReqs;

  public DHTListener(SafeClient plugin)
  {
    m_Plugin = plugin;
    m_Filters = new ConcurrentHashMap<String, PacketFilter>();
    m_DHTrecs = new ConcurrentHashMap<Integer, String>();
    m_MarkReqs = new ConcurrentHashMap<String, DHTMessage>();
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
  } // --- end of DHTListener() ---

  public XMPPConnection getDHTConnection()
  {
    return m_DHTConnection;
  } // --- end of getDHTConnection() ---

  // Take over a (new) DHT connection and listen there for the awaited replies.
  public void setDHTConnection(XMPPConnection conn)
  {
    if (m_DHTConnection != null) m_DHTConnection.removePacketListener(this);
    m_DHTConnection = conn;
    if (conn != null) conn.addPacketListener(this, m_ReplyFilter);
  } // --- end of setDHTConnection() ---

  public void closeDHTConnection()
  {
    if (m_DHTConnection != null)
    {
      m_DHTConnection.removePacketListener(this);
      m_DHTConnection.disconnect();
      m_DHTConnection = null;
    }
    m_Filters.clear();
    m_MarkReqs.clear();
  } // --- end of closeDHTConnection() ---

  // Route the reply to the request with this packet id to this listener.
  public void addFilter(String id, PacketFilter filter)
  {
    m_Filters.put(id, filter);
  } // --- end of addFilter() ---

  // Keep a mark request until its reply comes back.
  public void recordMarkReq(DHTMessage markReq)
  {
    m_MarkReqs.put(markReq.getPacketID(), markReq);
  } // --- end of recordMarkReq() ---

  // The raw records by id
  public ConcurrentHashMap<Integer, String> getDHTrecs()
  {
    return m_DHTrecs;
  } // --- end of getDHTrecs() ---

  // The same records, under the name the panes use
  public ConcurrentHashMap<Integer, String> getDHTrecs_2()
  {
    return m_DHTrecs;
  } // --- end of getDHTrecs_2() ---

  @Override
  public void processPacket(Packet packet)
  {
    if (packet.getPacketID() != null) m_Filters.remove(packet.getPacketID());
    if (packet instanceof DHTMessage) processPacket((DHTMessage) packet);
    else Log.error("Unexpected packet from DHT: " + packet.toXML());
  } // --- end of processPacket(Packet) ---

  // Dispatch one DHT reply by its opcode.
  public void processPacket(DHTMessage msg)
  {
    String opcode = msg.getOpcode();
    if (opcode == null)
    {
      Log.error("DHT reply without opcode, id " + msg.getPacketID());
      return;
    }
    switch (opcode)
    {
      case "REP_records":
        recordRecords(msg);
        break;
      case "REP_records_marked":
        recordMarked(msg);
        break;
      default:
        Log.error("Unexpected DHT reply " + opcode);
    }
  } // --- end of processPacket(DHTMessage) ---

  // REP_records: the unread records (Base64 XML by id) replace those held, then state 10 goes on
  // with the login pass or housekeeping, also after an error so that the login pass still ends.
  private void recordRecords(DHTMessage msg)
  {
    TabManager tm = m_Plugin.getTabManager();
    if (msg.getType() == IQ.Type.ERROR)
    {
      Log.error("DHT records query failed: " + msg.getErrcode() + " " + msg.getErrmsg());
      if (tm.getHomePane() != null) tm.getHomePane().setCursor(null);
      tm.showError("cannot list the records for your safe", msg.getErrmsg());
    }
    else
    {
      m_DHTrecs.clear();
      for (Map.Entry<String, String> rec : msg.getItems().entrySet())
      {
        try
        {
          m_DHTrecs.put(Integer.valueOf(rec.getKey()),
                        new String(Base64.getDecoder().decode(rec.getValue()), StandardCharsets.UTF_8));
        }
        catch (IllegalArgumentException iae)
        {
          Log.error("Bad DHT record " + rec.getKey(), iae);
        }
      }
    }
    if (tm.getHousekeepingPane() == null) return;
    tm.queueTransition(Integer.valueOf(TabManager.M_WORK_DHT_REGEN));
    tm.makeTransition();
  } // --- end of recordRecords() ---

  // REP_records_marked: the records marked read are dropped, then state 10.
  private void recordMarked(DHTMessage msg)
  {
    TabManager tm = m_Plugin.getTabManager();
    DHTMessage req = m_MarkReqs.remove(msg.getPacketID());
    if (msg.getType() == IQ.Type.ERROR)
    {
      Log.error("Marking DHT records failed: " + msg.getErrcode() + " " + msg.getErrmsg());
      tm.showError("cannot mark the record as read", msg.getErrmsg());
    }
    else
    {
      ArrayList<String> ids = msg.getItemTexts("record");
      if (ids.isEmpty() && req != null) ids = req.getItemTexts("record");
      for (String id : ids)
      {
        m_DHTrecs.remove(Integer.valueOf(id));
      }
    }
    if (tm.getHousekeepingPane() == null) return;
    tm.queueTransition(Integer.valueOf(TabManager.M_WORK_DHT_REGEN));
    tm.makeTransition();
  } // --- end of recordMarked() ---
} // --- end of DHTListener ---
