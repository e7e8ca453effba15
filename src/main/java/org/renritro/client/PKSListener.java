package org.renritro.client;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Smack listener for the PKS (public keys of safes). PKS requests travel over the OFS
 * connection, so closing the PKS connection only lets go of it.
 */
public final class PKSListener extends VsListener<PKSMessage>
{
  public PKSListener(SafeClient plugin)
  {
    super(plugin, "PKS", PKSMessage.class);
  } // --- end of PKSListener() ---

  // Lets go of the connection; the OFS connection itself stays open.
  public void closePKSConnection()
  {
    closeConnection(false);
  } // --- end of closePKSConnection() ---

  // Ask the PKS for a safe's public key and wait for it; null when it cannot be had.
  public PublicKey obtainVSpubkey(String vsNumber)
  {
    XMPPConnection conn = m_Plugin.getOFSConnection();
    if (conn == null || !conn.isConnected())
    {
      Log.error("No OFS connection for a public key lookup");
      return null;
    }
    VsState state = m_Plugin.getVsState();
    PKSMessage req = new PKSMessage();
    req.setType(IQ.Type.GET);
    req.setFrom(conn.getUser());
    req.setTo(conn.getServiceName());
    req.setPacketID("pks_" + state.getNextPKSid());
    req.setOpcode("REQ_get_pubkey");
    req.setField("vs_number", vsNumber);
    PKSMessage rep = send(conn, req, true, "REP_pubkey");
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

  // No PKS reply comes asynchronously: obtainVSpubkey waits for its own.
  @Override
  protected boolean dispatch(String opcode, PKSMessage msg)
  {
    return false;
  } // --- end of dispatch() ---
} // --- end of PKSListener ---
