package com.valreVel.app.features;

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
}
