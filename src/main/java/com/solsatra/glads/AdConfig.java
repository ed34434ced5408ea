/*
 * Integer ad-type codes; AdUtils compares against BANNER to choose the banner or fullscreen cache
 * folder.
 */
package com.solsatra.glads;

public final class AdConfig
{
  public static final int BANNER = 1;
  public static final int FULLSCREEN = 2;
  
  protected AdConfig() {}
}
