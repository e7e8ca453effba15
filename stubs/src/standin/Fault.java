// Stand-in for the OFS gateway network (loopback only): not part of the client.
package standin;

/** Thrown by a handler: the request is answered with an error reply carrying code and message. */
public class Fault extends Exception
{
  public final int m_Code;

  public Fault(int code, String msg)
  {
    super(msg);
    m_Code = code;
  } // --- end of Fault() ---
} // --- end of Fault ---
