package com.example.itemfinder;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.itemmanager";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.1.2";
  public static final String ALICLOUD_SCHEME_CODE = "YOUR_ALICLOUD_SCHEME_CODE";
  public static final String DASHSCOPE_API_KEY = "YOUR_DASHSCOPE_API_KEY";
  public static final String DASHSCOPE_VOCABULARY_ID = "YOUR_DASHSCOPE_VOCABULARY_ID";
  public static final String SERVER_BASE_URL = "https://server.example/api/";
}
