package org.renritro.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Tokens already spent but possibly still listed in their safe's folder
 * (the publisher removes them there, at times only later), per safe number,
 * so that they are not offered again. Kept in the file spent_tokens in the
 * log directory, one line per token: safe number, time recorded (ms), Base64
 * of the token's XML, tab separated.
 */
public class SpentTokenCache
{
  // After this long a spent token has left its folder, and is purged
  private static final long M_MaxAge = 24L * 60 * 60 * 1000;
  private static final String M_FileName = "spent_tokens";

  private File m_File;
  private ArrayList<Entry> m_Entries = new ArrayList<Entry>();

  private static class Entry
  {
    String m_VSnumber;
    long m_Recorded;
    XMLToken m_Token;
  }

  public SpentTokenCache(SafeClient plugin)
  {
    m_File = new File(plugin.getLogDir(), M_FileName);
    load();
  } // --- end of SpentTokenCache() ---

  private void load()
  {
    if (!m_File.exists()) return;
    try (BufferedReader in = new BufferedReader(new FileReader(m_File, StandardCharsets.UTF_8)))
    {
      String line;
      while ((line = in.readLine()) != null)
      {
        String[] parts = line.split("\t");
        if (parts.length != 3) continue;
        try
        {
          Entry ent = new Entry();
          ent.m_VSnumber = parts[0];
          ent.m_Recorded = Long.parseLong(parts[1]);
          ent.m_Token = XMLToken.getTokenRep(new String(StringUtils.decodeBase64(parts[2]),
                                                        StandardCharsets.UTF_8));
          m_Entries.add(ent);
        }
        catch (NumberFormatException | DocumentException e)
        {
          Log.error("Bad line in spent token cache", e);
        }
      }
    }
    catch (IOException ioe)
    {
      Log.error("Unable to read spent token cache " + m_File, ioe);
    }
  } // --- end of load() ---

  public synchronized void recordToken(XMLToken token, String vsNumber)
  {
    for (Entry ent : m_Entries)
    {
      if (ent.m_Token.equals(token)) return;
    }
    Entry ent = new Entry();
    ent.m_VSnumber = vsNumber;
    ent.m_Recorded = System.currentTimeMillis();
    ent.m_Token = token;
    m_Entries.add(ent);
    syncSpentTokens();
  } // --- end of recordToken() ---

  // The safe's spent tokens (a new list, never null)
  public synchronized ArrayList<XMLToken> getSpentTokens(String vsNumber)
  {
    ArrayList<XMLToken> toks = new ArrayList<XMLToken>();
    for (Entry ent : m_Entries)
    {
      if (ent.m_VSnumber.equals(vsNumber)) toks.add(ent.m_Token);
    }
    return toks;
  } // --- end of getSpentTokens() ---

  // Forgets the tokens; true if any was in the cache
  public synchronized boolean removeTokens(ArrayList<XMLToken> tokens)
  {
    boolean removed = false;
    for (Iterator<Entry> it = m_Entries.iterator(); it.hasNext(); )
    {
      if (tokens.contains(it.next().m_Token))
      {
        it.remove();
        removed = true;
      }
    }
    if (removed) syncSpentTokens();
    return removed;
  } // --- end of removeTokens() ---

  // Drops the tokens recorded longer ago than M_MaxAge; false if the file
  // could not be written
  public synchronized boolean purgeSpentTokens()
  {
    long oldest = System.currentTimeMillis() - M_MaxAge;
    for (Iterator<Entry> it = m_Entries.iterator(); it.hasNext(); )
    {
      if (it.next().m_Recorded < oldest) it.remove();
    }
    return syncSpentTokens();
  } // --- end of purgeSpentTokens() ---

  // Writes the cache to its file; false on failure
  public synchronized boolean syncSpentTokens()
  {
    try (PrintWriter out = new PrintWriter(new FileWriter(m_File, StandardCharsets.UTF_8)))
    {
      for (Entry ent : m_Entries)
      {
        out.println(ent.m_VSnumber + "\t" + ent.m_Recorded + "\t" + StringUtils.encodeBase64(
          ent.m_Token.toXML().getBytes(StandardCharsets.UTF_8), false));
      }
      if (out.checkError()) throw new IOException("write failed");
    }
    catch (IOException ioe)
    {
      Log.error("Unable to write spent token cache " + m_File, ioe);
      return false;
    }
    return true;
  } // --- end of syncSpentTokens() ---
} // --- end of SpentTokenCache ---
