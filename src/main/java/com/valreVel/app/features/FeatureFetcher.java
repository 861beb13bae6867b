/*
 * Holds the addresses of the feature-list endpoint and the arguments sent with a request.
 * URL_DEFAULT is set once, in the static initializer, to URL_PRIMARY.
 */
package com.valreVel.app.features;

import java.io.Serializable;

public class FeatureFetcher
{
  static String URL_PRIMARY = "http://dev-api.example/api/v1/features/list";
  static String URL_SECONDARY = "https://test-api.example/api/v1/features/list";
  static String URL_WEB = "https://www.vendor.example/api/v1/features/list";
  static String URL_DEFAULT;

  static
  {
    URL_DEFAULT = URL_PRIMARY;
  }

  public static class FeatureRequestArgs
    implements Serializable
  {
    private static final long serialVersionUID = 2634636109987379516L;
    public String mPkgName;
    public String mPkgVersion;
    public String mLocale;
    public int mSdkLevel;
    /**
     * -1 means no carrier id has been set.
     */
    public int mCarrierId = -1;
    public String[] mUserEmails;

    /**
     * Makes a shallow copy. mUserEmails still points to the same array as o, so changing one of
     * its elements shows in both objects. A null o throws NullPointerException.
     */
    public static FeatureRequestArgs copy(FeatureRequestArgs o)
    {
      FeatureRequestArgs c = new FeatureRequestArgs();
      c.mPkgName = o.mPkgName;
      c.mPkgVersion = o.mPkgVersion;
      c.mLocale = o.mLocale;
      c.mSdkLevel = o.mSdkLevel;
      c.mCarrierId = o.mCarrierId;
      c.mUserEmails = o.mUserEmails;
      return c;
    }
  }
}
