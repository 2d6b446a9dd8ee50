package open.pcnc.apk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "open.pcnc.apk";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1000;
    public static final String VERSION_NAME = "1.000";
}
