/*
 * Checks that a token recorded as spent under a safe number is read back by a fresh
 * SpentTokenCache on the same client, is kept apart per safe number, and can be removed only once.
 */
package org.renritro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** Spent token persistence. */
public class CoreRulesTest
{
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
    // A third cache reads what the removal left behind, so false here shows the removal was kept.
    assertFalse(new SpentTokenCache(client).removeTokens(gone));
    client.dispose();
  }
}
