package org.renritro.client;

import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;

/**
 * The logged-in safe's secrets, held in memory only and never persisted in
 * clear. Login fills the safe's own part, network discovery the addresses of
 * the SDS and DHT services; logout replaces the object with an empty one.
 */
public class VsSecrets
{
  private String m_VSnumber = "";
  private String m_Publisher = "";
  private char[] m_Passphrase = new char[0];  // decodes website orders
  private PrivateKey m_PrivKey;
  private PublicKey m_PubKey;
  private PublicKey m_VPKey;            // the publisher's public key
  private char[] m_VoucherIndex = new char[0];
  private char[] m_VoucherReadCap = new char[0];
  private char[] m_VouchRWCap = new char[0];
  private char[] m_ReceiptIndex = new char[0];
  private char[] m_ReceiptRWCap = new char[0];
  private char[] m_DHTMarkHash = new char[0];
  private ArrayList<InetSocketAddress> m_DHTNodes = new ArrayList<InetSocketAddress>();
  private String m_DHTDomain = "";
  private ArrayList<InetSocketAddress> m_SDSGateways = new ArrayList<InetSocketAddress>();
  private String m_SDSDomain = "";

  public String getVSnumber() { return m_VSnumber; } // --- end of getVSnumber() ---
  public void setVSnumber(String vsNumber) { m_VSnumber = vsNumber; } // --- end of setVSnumber() ---

  public String getPublisher() { return m_Publisher; } // --- end of getPublisher() ---
  public void setPublisher(String publisher) { m_Publisher = publisher; } // --- end of setPublisher() ---

  // As text: WebMessage.decodeInfo takes it so
  public String getPassphrase() { return new String(m_Passphrase); } // --- end of getPassphrase() ---
  public void setPassphrase(char[] pass) { m_Passphrase = pass.clone(); } // --- end of setPassphrase() ---

  public PrivateKey getPrivKey() { return m_PrivKey; } // --- end of getPrivKey() ---
  public void setPrivKey(PrivateKey key) { m_PrivKey = key; } // --- end of setPrivKey() ---

  public PublicKey getPubKey() { return m_PubKey; } // --- end of getPubKey() ---
  public void setPubKey(PublicKey key) { m_PubKey = key; } // --- end of setPubKey() ---

  public PublicKey getVPKey() { return m_VPKey; } // --- end of getVPKey() ---
  public void setVPKey(PublicKey key) { m_VPKey = key; } // --- end of setVPKey() ---

  public char[] getVoucherIndex() { return m_VoucherIndex; } // --- end of getVoucherIndex() ---
  public void setVoucherIndex(char[] index) { m_VoucherIndex = index; } // --- end of setVoucherIndex() ---

  public char[] getVoucherReadCap() { return m_VoucherReadCap; } // --- end of getVoucherReadCap() ---
  public void setVoucherReadCap(char[] cap) { m_VoucherReadCap = cap; } // --- end of setVoucherReadCap() ---

  // As text: VoucherRequest.setFolderCap takes it so
  public String getVouchRWCap() { return new String(m_VouchRWCap); } // --- end of getVouchRWCap() ---
  public void setVouchRWCap(char[] cap) { m_VouchRWCap = cap; } // --- end of setVouchRWCap() ---

  public char[] getReceiptIndex() { return m_ReceiptIndex; } // --- end of getReceiptIndex() ---
  public void setReceiptIndex(char[] index) { m_ReceiptIndex = index; } // --- end of setReceiptIndex() ---

  public char[] getReceiptRWCap() { return m_ReceiptRWCap; } // --- end of getReceiptRWCap() ---
  public void setReceiptRWCap(char[] cap) { m_ReceiptRWCap = cap; } // --- end of setReceiptRWCap() ---

  public char[] getDHTMarkHash() { return m_DHTMarkHash; } // --- end of getDHTMarkHash() ---
  public void setDHTMarkHash(char[] hash) { m_DHTMarkHash = hash; } // --- end of setDHTMarkHash() ---

  public ArrayList<InetSocketAddress> getDHTNodes() { return m_DHTNodes; } // --- end of getDHTNodes() ---
  public void setDHTNodes(ArrayList<InetSocketAddress> nodes)
  {
    m_DHTNodes = (nodes == null) ? new ArrayList<InetSocketAddress>() : nodes;
  } // --- end of setDHTNodes() ---

  public String getDHTDomain() { return m_DHTDomain; } // --- end of getDHTDomain() ---
  public void setDHTDomain(String domain) { m_DHTDomain = domain; } // --- end of setDHTDomain() ---

  public ArrayList<InetSocketAddress> getSDSGateways() { return m_SDSGateways; } // --- end of getSDSGateways() ---
  public void setSDSGateways(ArrayList<InetSocketAddress> gateways)
  {
    m_SDSGateways = (gateways == null) ? new ArrayList<InetSocketAddress>() : gateways;
  } // --- end of setSDSGateways() ---

  public String getSDSDomain() { return m_SDSDomain; } // --- end of getSDSDomain() ---
  public void setSDSDomain(String domain) { m_SDSDomain = domain; } // --- end of setSDSDomain() ---
} // --- end of VsSecrets ---
