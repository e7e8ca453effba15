/*
 * Keeps one client's session state: a login flag, the time of last activity, the latest request
 * and reply for each of four message kinds, and four counters for conversation ids.
 * setLastActivity(IQ) refreshes the timestamp and files the message as sent or received by its
 * opcode prefix, which later getters read back. isExpired compares the milliseconds elapsed since
 * that timestamp with a timeout given in seconds. Only the counters are advanced under the
 * object's lock; the other fields are read and written without locking.
 */
package org.renritro.client;

import java.util.Date;

import org.jivesoftware.smack.packet.IQ;

/** Class for book keeping of the VS client state.
 */
public final class VsState
  {
   // Inactivity timeout; 10 minutes.
   // This is in seconds; note millis below!
   public static final int M_INACTIVITY_TIMEOUT = 600;

   // Last activity timestamp state value
   private Date m_LastActivity;

   // Client last OFS stuff
   private OFSMessage m_OFSlastSent;
   /**
    * Received slots are filled only from messages whose opcode starts with "REP", and stay null
    * until one is seen.
    */
   private OFSMessage m_OFSlastRecv;

   // Client last PKS stuff
   private PKSMessage m_PKSlastSent;
   private PKSMessage m_PKSlastRecv;

   // Client last SDS stuff
   private SDSMessage m_SDSlastSent;
   private SDSMessage m_SDSlastRecv;

   // Client last DHT stuff
   private DHTMessage m_DHTlastSent;
   private DHTMessage m_DHTlastRecv;

   // Client conversation message IDs
   private long m_NextOFSid;
   /**
    * Each counter starts at zero and is advanced on its own, so ids of one kind never depend on
    * traffic of another.
    */
   private long m_NextPKSid;
   private long m_NextDHTid;
   private long m_NextSDSid;

   // True when the user is logged in
   private boolean m_LoggedIn;

   
   
   //-------------------------------------------------------
   // Client State Constructor
   //-------------------------------------------------------
   public VsState()
     {
      // Stamping at construction means a fresh state reads as active until the timeout elapses,
      // not as expired at once.
      m_LastActivity = new Date();
     }

   
   
   //-------------------------------------------------------
   // Check if the user is logged in
   //-------------------------------------------------------
   public boolean
   isLoggedIn()
     {
      return m_LoggedIn;
     }
   
   
   
   //-------------------------------------------------------
   // Get Last Activity Timestamp
   //-------------------------------------------------------
   public Date
   getLastActivity()
     {
      return m_LastActivity;
     }
   
   
   
   //-------------------------------------------------------
   // Check for Activity Timeout with supplied seconds
   //-------------------------------------------------------
   public boolean
   isExpired(int timeout)
     {
      Date  TimeNow;

      TimeNow=new Date();
      // Difference in milliseconds between now and the last recorded activity.
      long diff=TimeNow.getTime() - m_LastActivity.getTime();
      // The 1000L factor makes the product a long, so large second counts do not overflow int;
      // with 600 the limit is 600000 ms, and exactly 600000 ms elapsed is not yet expired because
      // the test is strictly greater.
      return (diff > timeout * 1000L);
     }
   
   
   
   //-------------------------------------------------------
   // Check for Activity Timeout using default of 10 min.
   //-------------------------------------------------------
   public boolean
   isExpired()
     {
      // Uses M_INACTIVITY_TIMEOUT, i.e. 600 seconds.
      return isExpired(M_INACTIVITY_TIMEOUT);
     }



   //-------------------------------------------------------
   // Get Last Sent OFS message
   //-------------------------------------------------------
   public OFSMessage
   getLastSentOFS()
     {
      // Null until setLastActivity(IQ) has seen an OFS message whose opcode starts with "REQ".
      return m_OFSlastSent;
     }
   
   
   
   //-------------------------------------------------------
   // Get Last Received OFS message
   //-------------------------------------------------------
   public OFSMessage
   getLastRecvOFS()
     {
      return m_OFSlastRecv;
     }
   
   
   
   //-------------------------------------------------------
   // Get Last Sent PKS message
   //-------------------------------------------------------
   public PKSMessage
   getLastSentPKS()
     {
      return m_PKSlastSent;
     }
   
   
   
   //-------------------------------------------------------
   // Get Last Received PKS message
   //-------------------------------------------------------
   public PKSMessage
   getLastRecvPKS()
     {
      return m_PKSlastRecv;
     } 
   
   
   
   //-------------------------------------------------------
   // Get Last Sent DHT message
   //-------------------------------------------------------
   public DHTMessage
   getLastSentDHT()
     {
      return m_DHTlastSent;
     }
   
   
   
   //-------------------------------------------------------
   // Get Last Received DHT message
   //-------------------------------------------------------
   public DHTMessage
   getLastRecvDHT()
     {
      return m_DHTlastRecv;
     }
   
   
   
   //-------------------------------------------------------
   // Get Last Sent SDS message
   //-------------------------------------------------------
   public SDSMessage
   getLastSentSDS()
     {
      return m_SDSlastSent;
     }
   
   
   
   //-------------------------------------------------------
   // Get Last Received SDS message
   //-------------------------------------------------------
   public SDSMessage
   getLastRecvSDS()
     {
      return m_SDSlastRecv;
     }
   
   
   
   //-------------------------------------------------------
   // Get next IQ isn
   //-------------------------------------------------------
   public synchronized long
   getNextOFSid()
     {
      // Incrementing before returning makes the first id handed out 1; the lock keeps two
      // concurrent callers from getting the same value.
      m_NextOFSid++;
      return m_NextOFSid;
     }
   
   
   
   //-------------------------------------------------------
   // Get next IQ isn
   //-------------------------------------------------------
   public synchronized long
   getNextPKSid()
     {
      m_NextPKSid++;
      return m_NextPKSid;
     }
   
   
   
   //-------------------------------------------------------
   // Get next IQ isn
   //-------------------------------------------------------
   public synchronized long
   getNextDHTid()
     {
      m_NextDHTid++;
      return m_NextDHTid;
     }
   
   
   
   //-------------------------------------------------------
   // Get next IQ isn
   //-------------------------------------------------------
   public synchronized long
   getNextSDSid()
     {
      m_NextSDSid++;
      return m_NextSDSid;
     }
   
   
   
   //-------------------------------------------------------
   // Mutators
   //-------------------------------------------------------
   public void
   setLoggedIn(boolean li)
     {
      // The flag is false until set here; nothing else in this class changes it.
      m_LoggedIn=li;
     }
   
   
   
   /**
    * Refreshes the activity time and, for a recognised message kind, stores the message as last
    * sent or last received according to its opcode.
    */
   public void
   setLastActivity(IQ msgContext)
     {
      // The timestamp is updated before the null check, so a null argument still counts as
      // activity.
      m_LastActivity=new Date();
      if(msgContext == null)
        {
         return;
        }
      OFSMessage ofsMsg;
      PKSMessage pksMsg;
      DHTMessage dhtMsg;
      SDSMessage sdsMsg;

      String opcode="";

      if(msgContext instanceof OFSMessage)
        {
         ofsMsg=(OFSMessage)msgContext;
         opcode=ofsMsg.getOpcode();
         // Prefix tests are case-sensitive; an opcode starting with neither "REQ" nor "REP" only
         // refreshes the timestamp and leaves both slots unchanged.
         if(opcode.startsWith("REQ"))
           {
            setLastSentOFS(ofsMsg);
           }
         else if(opcode.startsWith("REP"))
           {
            // Replaces any earlier reply, so only the most recent one is kept.
            setLastRecvOFS(ofsMsg);
           }
        }
      else if(msgContext instanceof PKSMessage)
        {
         pksMsg=(PKSMessage)msgContext;
         opcode=pksMsg.getOpcode();
         if(opcode.startsWith("REQ"))
           {
            setLastSentPKS(pksMsg);
           }
         else if(opcode.startsWith("REP"))
           {
            setLastRecvPKS(pksMsg);
           }
        }
      else if(msgContext instanceof DHTMessage)
        {
         dhtMsg=(DHTMessage)msgContext;
         opcode=dhtMsg.getOpcode();
         if(opcode.startsWith("REQ"))
           {
            setLastSentDHT(dhtMsg);
           }
         else if(opcode.startsWith("REP"))
           {
            setLastRecvDHT(dhtMsg);
           }
        }
      else if(msgContext instanceof SDSMessage)
        {
         sdsMsg=(SDSMessage)msgContext;
         opcode=sdsMsg.getOpcode();
         if(opcode.startsWith("REQ"))
           {
            setLastSentSDS(sdsMsg);
           }
         else if(opcode.startsWith("REP"))
           {
            setLastRecvSDS(sdsMsg);
           }
        }
      else
        {
         // Other IQ types are logged as an error, but the timestamp set above still stands.
         Log.error("Unrecognized last message type seen");
        }
     }



   /**
    * Refreshes the activity time only; no message slot is touched.
    */
   public void
   setLastActivity()
     {
      m_LastActivity=new Date();
     }
   
   
   
   /**
    * Private setters are reached only through the opcode dispatch in setLastActivity(IQ).
    */
   private void
   setLastSentOFS(OFSMessage msg)
     {
      m_OFSlastSent=msg;
     }
   
   
   
   private void
   setLastRecvOFS(OFSMessage msg)
     {
      m_OFSlastRecv=msg;
     }
   
   
   
   private void
   setLastSentPKS(PKSMessage msg)
     {
      m_PKSlastSent=msg;
     }
   
   
   
   private void
   setLastRecvPKS(PKSMessage msg)
     {
      m_PKSlastRecv=msg;
     }
   
   
   
   private void
   setLastSentDHT(DHTMessage msg)
     {
      m_DHTlastSent=msg;
     }
   
   
   
   private void
   setLastRecvDHT(DHTMessage msg)
     {
      m_DHTlastRecv=msg;
     }
   
   
   
   private void
   setLastSentSDS(SDSMessage msg)
     {
      m_SDSlastSent=msg;
     }
   
   
   
   private void
   setLastRecvSDS(SDSMessage msg)
     {
      m_SDSlastRecv=msg;
     }
  } // end class VsState
