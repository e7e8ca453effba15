// Stand-in for Spark's GraphicUtils (the Spark client is not served by a registry):
// only the member the safe client calls.
package org.jivesoftware.spark.util;

import java.awt.Component;
import java.awt.Window;

public class GraphicUtils
{
  // Places the window centred over the component.
  public static void centerWindowOnComponent(Window window, Component component)
  {
    window.setLocationRelativeTo(component);
  }
}
