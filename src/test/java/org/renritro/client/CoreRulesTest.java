package org.renritro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.jupiter.api.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/** Message round trip through the provider, hybrid decryption, spent token persistence. */
public class CoreRulesTest
{
  // Parses an <iq/> as the connection does, with the client's providers registered
  private static IQ parse(String xml) throws Exception
  {
    ProviderManager.getInstance().addIQProvider(SDSMessage.M_Element, SDSMessage.M_Namespace,
                                                new SDSMessageProvider());
    XmlPullParser parser = new MXParser();
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    parser.setInput(new StringReader(xml));
    parser.next();
    return PacketParserUtils.parseIQ(parser, null);
  }

  @Test
  void messageKeepsEverythingThroughTheProvider() throws Exception
  {
    SDSMessage req = new SDSMessage();
    req.setType(IQ.Type.SET);
    req.setPacketID("rstore_1");
    req.setOpcode("REQ_store_receipt");
    req.setFolder_index("idx <&> \"1\"");
    req.addItem("file", "a");
    req.addItem("file", "b");
    req.addPaymentToken("<token><serial>7</serial></token>");
    SDSMessage got = (SDSMessage) parse(req.toXML());
    assertEquals("REQ_store_receipt", got.getOpcode());
    assertEquals("idx <&> \"1\"", got.getField("folder_index"));
    assertEquals(2, got.getItemTexts("file").size());
    assertEquals("b", got.getItemTexts("file").get(1));
    assertEquals(1, got.getItemTexts("payment_token").size());

    SDSMessage rep = new SDSMessage();
    rep.setType(IQ.Type.ERROR);
    rep.setPacketID("rstore_1");
    rep.setOpcode("REP_receipt_stored");
    rep.setErrcode(402);
    rep.setErrmsg("no token");
    got = (SDSMessage) parse(rep.toXML());
    assertEquals(IQ.Type.ERROR, got.getType());
    assertEquals("rstore_1", got.getPacketID());
    assertEquals(402, got.getErrcode());
    assertEquals("no token", got.getErrmsg());
  }

  @Test
  void hybridEncryptionDecryptsOnlyWithItsKey() throws Exception
  {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair mine = kpg.generateKeyPair();
    KeyPair other = kpg.generateKeyPair();
    StringBuilder text = new StringBuilder("<validation>\u00e9");
    for (int iii = 0; iii < 100; iii++) text.append("<voucher/>");   // longer than an RSA block
    text.append("</validation>");
    String enc = EncodingUtils.getBase64PubkeyEnc(text.toString(), mine.getPublic());
    assertEquals(text.toString(), EncodingUtils.getStrFromBase64PubkeyEnc(enc, mine.getPrivate()));
    assertNull(EncodingUtils.getStrFromBase64PubkeyEnc(enc, other.getPrivate()));
  }

  @Test
  void spentTokensSurviveANewCache() throws Exception
  {
    System.setProperty("user.home", Files.createTempDirectory("vsc-home").toString());
    SafeClient client = new SafeClient();
    XMLToken tok = XMLToken.getTokenRep("<token><serial>s1</serial><issuer>P</issuer>"
                                        + "<signature>x</signature></token>");
    new SpentTokenCache(client).recordToken(tok, "1001");

    SpentTokenCache again = new SpentTokenCache(client);
    assertEquals(1, again.getSpentTokens("1001").size());
    assertTrue(again.getSpentTokens("1002").isEmpty());
    ArrayList<XMLToken> gone = again.getSpentTokens("1001");
    assertTrue(again.removeTokens(gone));
    assertFalse(new SpentTokenCache(client).removeTokens(gone));
    client.dispose();
  }
}
