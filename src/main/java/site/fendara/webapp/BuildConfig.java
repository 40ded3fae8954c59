package site.fendara.webapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "site.meltavex.webapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "meltaVex";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.8";
  public static final String HOME_URL = "https://www.learning-portal.example";
  public static final String ALLOWED_ORIGIN = "https://www.learning-portal.example";
  public static final String LOG_TAG = "AI-STORY";
  public static final String APK_LOG_PREFIX = "AI-STORY APK";
  public static final String APP_CHANNEL = "class_ai";
}
