/*
 * Exercises the voucher and token table models directly, without a running UI. The voucher model
 * is filled with signed vouchers from two issuers plus one signed by an unrelated key. The test
 * then traces issuer filtering, expiry ordering, commit and uncommit, merging a fresh listing,
 * removal, and the two check-box selection modes. The token model is built on a SafeClient whose
 * private login secrets and spent-token cache are injected by reflection. Committing and spending
 * tokens then moves them into that cache.
 */
package org.renritro.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.renritro.client.SafeClient;
import org.renritro.client.SpentTokenCache;
import org.renritro.client.VoucherRulesTest;
import org.renritro.client.VsSecrets;
import org.renritro.client.XMLToken;
import org.renritro.client.XMLVoucher;

/** Commit, uncommit, remove, merge and selection rules of the voucher and token models. */
public class ModelRulesTest
{
  private static KeyPair keys() throws Exception
  {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    return kpg.generateKeyPair();
  }

  private static XMLVoucher vouch(KeyPair vp, String serial, String issuer, String qty, String exp)
    throws Exception
  {
    return XMLVoucher.getVoucherRep(VoucherRulesTest.voucherXML(vp.getPrivate(), serial, issuer, qty, exp));
  }

  private static ArrayList<XMLVoucher> list(XMLVoucher... v)
  {
    return new ArrayList<XMLVoucher>(Arrays.asList(v));
  }

  @Test
  void voucherModelCommitsMergesAndSelectsPerIssuer() throws Exception
  {
    KeyPair vp = keys();
    XMLVoucher a1 = vouch(vp, "a1", "A", "1.0000", "2031-01-01T00:00:00Z");
    XMLVoucher a2 = vouch(vp, "a2", "A", "2.5000", "2030-01-01T00:00:00Z");
    XMLVoucher b1 = vouch(vp, "b1", "B", "7.0000", "2031-01-01T00:00:00Z");
    // Signed by a fresh key pair, so the model's check against vp's public key fails and the
    // voucher is not added.
    XMLVoucher forged = vouch(keys(), "a3", "A", "9.0000", "2031-01-01T00:00:00Z");
    // The model starts empty and checks signatures with the publisher's public key.
    VoucherTableModel vtm = new VoucherTableModel(new Hashtable<XMLVoucher,String>(), vp.getPublic(), null);
    vtm.addVoucher(a1, "f-a1");
    vtm.addVoucher(a2, "f-a2");
    vtm.addVoucher(b1, "f-b1");
    vtm.addVoucher(forged, "f-a3");
    assertEquals(3, vtm.getVoucherList().size());

    vtm.selectIssuer("A");
    assertEquals(2, vtm.getRowCount());
    // Rows are ordered by expiry: a2 (2030) comes before a1 (2031).
    assertEquals(a2, vtm.getFirstVoucher());   // earliest expiration first
    // 1.0 + 2.5 = 3.5 across issuer A's rows.
    assertEquals(3.5, vtm.getVoucherSum(), 1e-9);

    // Committing a2 takes it out of the rows and the sum, leaving 1.0, and a1 moves to row 0.
    vtm.commitVouchers(list(a2));
    assertEquals(1.0, vtm.getVoucherSum(), 1e-9);
    assertEquals(a1, vtm.getVoucherAtRow(0));
    vtm.uncommitVouchers(list(a2));
    assertEquals(3.5, vtm.getVoucherSum(), 1e-9);

    // a fresh listing keeps the commit of a voucher still there, drops the voucher gone
    vtm.commitVouchers(list(a1));
    Hashtable<XMLVoucher,String> fresh = new Hashtable<XMLVoucher,String>();
    // The re-parsed a1 counts as equal to a1, so the commit survives; a2 is missing from the
    // listing and is dropped.
    fresh.put(vouch(vp, "a1", "A", "1.0000", "2031-01-01T00:00:00Z"), "f-a1");
    fresh.put(b1, "f-b1");
    vtm.mergeVouchers(fresh);
    assertEquals(list(a1), vtm.getCommittedVouchers());
    // Issuer A shows no rows: a1 is committed and a2 is gone.
    assertEquals(0, vtm.getRowCount());
    vtm.removeVouchers(list(a1));
    assertTrue(vtm.getCommittedVouchers().isEmpty());
    // Only b1 remains once a1 is removed from both the commit list and the voucher list.
    assertEquals(1, vtm.getVoucherList().size());

    // mode 1 keeps the selection order, mode 2 a single voucher
    vtm.addVoucher(a1, "f-a1");
    vtm.addVoucher(a2, "f-a2");
    vtm.setSelectMode(1);
    // Row 1 holds a1 and row 0 holds a2, so the boxes are checked in the order a1, a2.
    vtm.setValueAt(Boolean.TRUE, 1, 0);
    vtm.setValueAt(Boolean.TRUE, 0, 0);
    assertEquals(list(a1, a2), vtm.getSelectedVouchers());
    vtm.setSelectMode(2);
    vtm.deselectAll();
    vtm.setValueAt(Boolean.TRUE, 0, 0);
    // In mode 2 the second check replaces the first, so only a1 remains selected.
    vtm.setValueAt(Boolean.TRUE, 1, 0);
    assertEquals(list(a1), vtm.getSelectedVouchers());
    vtm.selectIssuer("B");
    assertTrue(vtm.getSelectedVouchers().isEmpty());
  }

  @Test
  void tokenModelCountsPerIssuerAndSpendsCommitted() throws Exception
  {
    // Points user.home at a new temporary directory before the client is built; the property stays
    // changed for later tests in this JVM.
    System.setProperty("user.home", Files.createTempDirectory("vsc-home").toString());
    KeyPair vp = keys();
    SafeClient client = new SafeClient();
    VsSecrets secrets = new VsSecrets();
    secrets.setVSnumber("100001");
    secrets.setVPKey(vp.getPublic());
    set(client, "m_LoginSecrets", secrets);
    SpentTokenCache stc = new SpentTokenCache(client);
    set(client, "m_SpentCache", stc);

    ArrayList<XMLToken> toks = new ArrayList<XMLToken>();
    for (int iii = 0; iii < 5; iii++)
      toks.add(XMLToken.getTokenRep(VoucherRulesTest.tokenXML(vp.getPrivate(), "a" + iii, "A")));
    toks.add(XMLToken.getTokenRep(VoucherRulesTest.tokenXML(vp.getPrivate(), "b0", "B")));
    // Signed by another key, so b1 is not counted as available.
    toks.add(XMLToken.getTokenRep(VoucherRulesTest.tokenXML(keys().getPrivate(), "b1", "B")));
    TokenTableModel ttm = new TokenTableModel(new ArrayList<XMLToken>(), client);
    ttm.mergeTokens(toks);

    assertEquals(5, ttm.getAvailableCount("A"));
    assertEquals(1, ttm.getAvailableCount("B"));   // b1's signature fails
    // Asking for more tokens than are available returns null, not a partial list.
    assertNull(ttm.getAvailableTokens(2, "B"));
    ArrayList<XMLToken> four = ttm.getAvailableTokens(4, "A");
    // Committing four of the five A tokens leaves one available.
    ttm.commitTokens(four);
    assertEquals(1, ttm.getAvailableCount("A"));
    assertNull(ttm.getAvailableTokens(2, "A"));

    ttm.spendTokens(null);
    assertTrue(ttm.getCommittedTokens().isEmpty());
    // Spending removes the four committed tokens from the model (7 - 4 = 3) and records them in
    // the spent cache under the safe's number.
    assertEquals(3, ttm.getAllTokens().size());
    assertEquals(4, stc.getSpentTokens("100001").size());
    client.dispose();
  }

  private static void set(Object obj, String field, Object value) throws Exception
  {
    // The field is always looked up on SafeClient.class, so obj must be a SafeClient.
    Field fld = SafeClient.class.getDeclaredField(field);
    fld.setAccessible(true);
    fld.set(obj, value);
  }
}
