/*
 * A serializable record for one promoted feature. It holds the display text, icon, screenshots,
 * package and product ids, and pricing in public fields that callers read and set directly.
 */
package com.valreVel.app.features;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.Serializable;
import java.util.List;

public class Feature implements Serializable
{
  /**
   * A fixed serialVersionUID keeps serialized instances readable across compatible changes to the
   * fields.
   */
  private static final long serialVersionUID = -765267884643640399L;
  public int mIconId;
  public Bitmap mIconBitmap;
  public String mName;
  public String mLongDescription;
  public String mShortDescription;
  public List mTextFeatures;
  public List mScreenshots;
  public List mGaCampaignUrls;
  public String mPackageName;
  public String mPackageVersion;
  public String mProductId;
  /**
   * IN_APP and MARKET_APP are the values meant for mType.
   */
  public static final int IN_APP = 0;
  public static final int MARKET_APP = 1;
  public int mType;
  public String mIcon;
  public boolean mThirdParty;
  public double mPrice;
  public String mPriceReadable;
  public int mPercentOff;
  public String mPriceOnSaleReadable;
  public boolean mOnSale;
  /**
   * Both colors are fully opaque, with alpha 255.
   */
  public static final int COLOR_PRICE = Color.argb(255, 68, 121, 162);
  public static final int COLOR_SALE = Color.argb(255, 236, 145, 72);
}
