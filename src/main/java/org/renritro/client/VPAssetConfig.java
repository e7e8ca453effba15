package org.renritro.client;

import java.util.Hashtable;

/**
 * The publisher's asset configuration, filled at network discovery and
 * cleared at logout: asset code -> its configuration text
 * {@code CODE;units=BASE;lookup=LOOKUP;display=DISPLAY} (stubs/PROTOCOL.md,
 * REP_network_details item {@code asset}).
 */
public class VPAssetConfig
{
  public static final Hashtable<String,String> m_AssetConfig = new Hashtable<String,String>();

  // One key's value from an asset's configuration, null if absent
  private static String getAttribute(String asset, String key)
  {
    String conf = (asset == null) ? null : m_AssetConfig.get(asset);
    if (conf == null) return null;
    for (String part : conf.split(";"))
    {
      int eq = part.indexOf('=');
      if (eq > 0 && part.substring(0, eq).trim().equals(key))
        return part.substring(eq + 1).trim();
    }
    return null;
  } // --- end of getAttribute() ---

  // Units prices are looked up in for quantities of the asset in the given units:
  // the asset's lookup units for its base units, else the units themselves
  public static String getPriceLookupUnits(String asset, String units)
  {
    String base = getAttribute(asset, "units");
    String lookup = getAttribute(asset, "lookup");
    if (lookup != null && base != null && base.equalsIgnoreCase(units)) return lookup;
    return units;
  } // --- end of getPriceLookupUnits() ---

  // Units prices are looked up in for the asset's base units (the asset code if unknown)
  public static String getBasePriceLookupUnits(String asset)
  {
    String lookup = getAttribute(asset, "lookup");
    return (lookup == null) ? asset : lookup;
  } // --- end of getBasePriceLookupUnits() ---

  // Units the asset's quantities are shown in, null if not configured
  public static String getDisplayUnits(String asset)
  {
    return getAttribute(asset, "display");
  } // --- end of getDisplayUnits() ---
} // --- end of VPAssetConfig ---
