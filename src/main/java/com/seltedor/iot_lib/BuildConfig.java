package com.seltedor.iot_lib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.seltedor.iot_lib";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "2.1.55";
  public static final String IOT_ENDPOINT = "iot-endpoint.example";
  public static final String IDENTITY_POOL_ID = "YOUR_IDENTITY_POOL_ID";
  public static final String BUILD_TIME = new SimpleDateFormat("yy-MM-dd HH:mm", Locale.getDefault()).format(new Date(1616476526952L));
}
