package org.renritro.client;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * The client's error log: time-stamped lines appended to the error log file
 * (to stderr before Init and after deInit). Errors also go as a chat message
 * to the error JID, if one is set, while the OFS connection is up.
 */
public class Log
{
  private static Log m_Instance;
  private String m_FileName;
  private SafeClient m_Plugin;
  private PrintWriter m_Out;
  private String m_ErrRecip;

  public Log(String file, SafeClient plugin)
  {
    m_FileName = file;
    m_Plugin = plugin;
  } // --- end of Log() ---

  // Opens the log file for appending and makes this the log in use
  public void Init()
  {
    try
    {
      m_Out = new PrintWriter(new FileWriter(m_FileName, true), true);
    }
    catch (IOException ioe)
    {
      System.err.println("Cannot open error log " + m_FileName + ": " + ioe.getMessage());
    }
    m_Instance = this;
  } // --- end of Init() ---

  public void deInit()
  {
    synchronized (Log.class)
    {
      if (m_Instance == this) m_Instance = null;
      if (m_Out != null) m_Out.close();
      m_Out = null;
    }
  } // --- end of deInit() ---

  public void setErrRecip(String jid)
  {
    m_ErrRecip = jid;
  } // --- end of setErrRecip() ---

  public static void debug(String msg)
  {
    write("DEBUG", msg, null);
  } // --- end of debug() ---

  public static void error(String msg)
  {
    write("ERROR", msg, null);
  } // --- end of error() ---

  public static void error(String msg, Throwable thr)
  {
    write("ERROR", msg, thr);
  } // --- end of error() ---

  private static synchronized void write(String level, String msg, Throwable thr)
  {
    String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) +
      " " + level + " " + msg + ((thr == null) ? "" : ": " + thr);
    Log log = m_Instance;
    PrintWriter out = (log == null || log.m_Out == null) ? null : log.m_Out;
    if (out == null)
    {
      System.err.println(line);
      if (thr != null) thr.printStackTrace();
    }
    else
    {
      out.println(line);
      if (thr != null) thr.printStackTrace(out);
    }
    if (level.equals("ERROR") && log != null && log.m_ErrRecip != null && log.m_Plugin != null)
    {
      XMPPConnection conn = log.m_Plugin.getOFSConnection();
      if (conn != null && conn.isConnected())
      {
        Message errMsg = new Message(log.m_ErrRecip, Message.Type.chat);
        errMsg.setBody(line);
        conn.sendPacket(errMsg);
      }
    }
  } // --- end of write() ---
} // --- end of Log ---
