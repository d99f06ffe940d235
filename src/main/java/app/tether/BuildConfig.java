package app.tether;

public final class BuildConfig {
  public static final int VERSION_CODE = 132;
  public static final String VERSION_NAME = "0.3.32-lab";
  public static final String TETHER_VERSION = "1.3.3";
  public static final String APPLICATION_ID = "com.ralvotec.relio";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String RELIO_SUPPORT_RELAY = "https://relay.example/relio/support/";
  public static final String RELIO_LICENSE_ORIGIN = "";
  public static final String RELIO_LICENSE_PIN = "";
  public static final boolean RELIO_WIFI_LAB = false;
}
