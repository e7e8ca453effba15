// Stand-in for Spark's SparkRes (the Spark client is not served by a registry):
// only the member the safe client calls, answering a blank placeholder icon per key.
package org.jivesoftware.resource;

import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class SparkRes
{
  private static final HashMap<String, ImageIcon> m_Icons = new HashMap<String, ImageIcon>();

  public static synchronized ImageIcon getImageIcon(String imageName)
  {
    ImageIcon icon = m_Icons.get(imageName);
    if (icon == null)
    {
      icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), imageName);
      m_Icons.put(imageName, icon);
    }
    return icon;
  }
}
