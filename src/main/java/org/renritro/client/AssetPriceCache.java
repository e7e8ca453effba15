package org.renritro.client;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.renritro.client.ui.PreferencesUI;
import org.renritro.client.ui.VSPreferences;

/**
 * Asset prices pulled from the OFS gateway (REQ_asset_prices): the price of one price lookup unit
 * (GAU: a gram of gold) in each supported currency, and the currencies' names.
 */
public final class AssetPriceCache implements Runnable
{
  // Lookup units of the plain gold price
  private static final String M_GoldUnits = "GAU";

  // Pull period, in milliseconds
  private static final long M_FetchPeriod = 15L * 60L * 1000L;

  private SafeClient m_Plugin;

  // Periodic pulls
  private Timer m_FetchTimer;

  // currency code -> name, in the gateway's order
  private Map<String, String> m_CurrencyNames;

  // "LOOKUP:CURRENCY" -> price of one lookup unit
  private Map<String, Double> m_Prices;

  public AssetPriceCache(SafeClient plugin)
  {
    m_Plugin = plugin;
    m_CurrencyNames = new LinkedHashMap<String, String>();
    m_Prices = new LinkedHashMap<String, Double>();
  } // --- end of AssetPriceCache() ---

  // Pull the prices periodically from now on (the first pull is the caller's run()).
  public synchronized void initPriceFetching()
  {
    cancelPriceFetching();
    m_FetchTimer = new Timer("price fetching", true);
    m_FetchTimer.schedule(new TimerTask()
    {
      @Override
      public void run()
      {
        AssetPriceCache.this.run();
      }
    }, M_FetchPeriod, M_FetchPeriod);
  } // --- end of initPriceFetching() ---

  public synchronized void cancelPriceFetching()
  {
    if (m_FetchTimer != null)
    {
      m_FetchTimer.cancel();
      m_FetchTimer = null;
    }
  } // --- end of cancelPriceFetching() ---

  // One pull now, over the OFS connection; the prices known so far stay when it fails.
  @Override
  public void run()
  {
    XMPPConnection conn = m_Plugin.getOFSConnection();
    if (conn == null || !conn.isConnected()) return;
    OFSMessage req = new OFSMessage();
    req.setType(IQ.Type.GET);
    req.setFrom(conn.getUser());
    req.setTo(conn.getServiceName());
    req.setPacketID("price_" + m_Plugin.getVsState().getNextOFSid());
    req.setOpcode("REQ_asset_prices");
    PacketCollector repColl = conn.createPacketCollector(new PacketIDFilter(req.getPacketID()));
    conn.sendPacket(req);
    IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
    repColl.cancel();
    if (!(reply instanceof OFSMessage) || reply.getType() == IQ.Type.ERROR)
    {
      Log.error("Asset price pull failed" +
                (reply instanceof OFSMessage ? ": " + ((OFSMessage) reply).getErrmsg() : ""));
      return;
    }
    OFSMessage rep = (OFSMessage) reply;
    Map<String, String> names = new LinkedHashMap<String, String>();
    for (String cur : rep.getItemTexts("currency"))
    {
      int eq = cur.indexOf('=');
      names.put(cur.substring(0, eq), cur.substring(eq + 1));
    }
    Map<String, Double> prices = new LinkedHashMap<String, Double>();
    for (String price : rep.getItemTexts("price"))
    {
      int eq = price.indexOf('=');
      try
      {
        prices.put(price.substring(0, eq), Double.valueOf(price.substring(eq + 1)));
      }
      catch (NumberFormatException nfe)
      {
        Log.error("Bad price " + price, nfe);
      }
    }
    boolean hadNone;
    synchronized (this)
    {
      hadNone = m_CurrencyNames.isEmpty();
      m_CurrencyNames = names;
      m_Prices = prices;
    }

    // The preferences' currency list was built before any prices came: build it again now,
    // and put the saved settings back into the rebuilt form.
    if (hadNone && !names.isEmpty())
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          VSPreferences prefs = m_Plugin.getUserPreferences();
          if (prefs == null || m_Plugin.getPricingModule() != AssetPriceCache.this) return;
          ((PreferencesUI) prefs.getGUI()).buildUI();
          prefs.load();
        }
      });
    }
  } // --- end of run() ---

  // Price of a gram of gold in the currency, or null when not known
  public Double getCurrPrice(String currency)
  {
    return getRelativePrice(M_GoldUnits, currency);
  } // --- end of getCurrPrice() ---

  // Price of one lookup unit in the currency, or null when not known
  public synchronized Double getRelativePrice(String lookUnits, String currency)
  {
    return m_Prices.get(lookUnits + ":" + currency);
  } // --- end of getRelativePrice() ---

  // Currency codes with prices, in the gateway's order
  public synchronized Set<String> getSupportedCurrencies()
  {
    return new LinkedHashSet<String>(m_CurrencyNames.keySet());
  } // --- end of getSupportedCurrencies() ---

  public synchronized String getCurrencyName(String currency)
  {
    return m_CurrencyNames.get(currency);
  } // --- end of getCurrencyName() ---
} // --- end of AssetPriceCache ---
