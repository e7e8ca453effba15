package org.renritro.client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.ui.TabManager;

/**
 * Smack listener for replies from the DHT (records addressed to the safe). It keeps the raw
 * records of the last query by record id, and the mark requests awaiting their replies.
 */
public final class DHTListener extends VsListener<DHTMessage>
{
  // Raw DHT records (XML text) by record id
  private ConcurrentHashMap<Integer, String> m_DHTrecs;

  // Mark requests sent and not yet answered, by packet id
  private ConcurrentHashMap<String, DHTMessage> m_MarkReqs;

  public DHTListener(SafeClient plugin)
  {
    super(plugin, "DHT", DHTMessage.class);
    m_DHTrecs = new ConcurrentHashMap<Integer, String>();
    m_MarkReqs = new ConcurrentHashMap<String, DHTMessage>();
  } // --- end of DHTListener() ---

  // The DHT connection opened by SafeClient.openDHT
  public XMPPConnection getDHTConnection()
  {
    return getConnection();
  } // --- end of getDHTConnection() ---

  public void setDHTConnection(XMPPConnection conn)
  {
    setConnection(conn);
  } // --- end of setDHTConnection() ---

  public void closeDHTConnection()
  {
    closeConnection(true);
    m_MarkReqs.clear();
  } // --- end of closeDHTConnection() ---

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

  @Override
  protected boolean dispatch(String opcode, DHTMessage msg)
  {
    switch (opcode)
    {
      case "REP_records":
        recordRecords(msg);
        return true;
      case "REP_records_marked":
        recordMarked(msg);
        return true;
      default:
        return false;
    }
  } // --- end of dispatch() ---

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
    transition(TabManager.M_WORK_DHT_REGEN);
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
    transition(TabManager.M_WORK_DHT_REGEN);
  } // --- end of recordMarked() ---
} // --- end of DHTListener ---
