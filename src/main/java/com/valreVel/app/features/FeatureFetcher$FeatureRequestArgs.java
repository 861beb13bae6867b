package com.valreVel.app.features;

import java.io.Serializable;

public class FeatureFetcher$FeatureRequestArgs
  implements Serializable
{
  private static final long serialVersionUID = 2634636109987379516L;
  public String mPkgName;
  public String mPkgVersion;
  public String mLocale;
  public int mSdkLevel;
  public int mCarrierId = -1;
  public String[] mUserEmails;

  public static FeatureFetcher$FeatureRequestArgs copy(FeatureFetcher$FeatureRequestArgs o)
  {
    FeatureFetcher$FeatureRequestArgs c = new FeatureFetcher$FeatureRequestArgs();
    c.mPkgName = o.mPkgName;
    c.mPkgVersion = o.mPkgVersion;
    c.mLocale = o.mLocale;
    c.mSdkLevel = o.mSdkLevel;
    c.mCarrierId = o.mCarrierId;
    c.mUserEmails = o.mUserEmails;
    return c;
  }
}
