package com.zalrovik.sdk.bean;

/**
 * Ad ids shared across the SDK. Both stay non-null, since CoreManager posts them unguarded.
 */
public class YREAdBean {
    private static String googleAdId = "";
    private static String adid = "";

    public static String getGoogleAdId() {
        return googleAdId;
    }

    public static void setGoogleAdId(String googleAdId) {
        YREAdBean.googleAdId = googleAdId == null ? "" : googleAdId;
    }

    public static String getAdid() {
        return adid;
    }

    public static void setAdid(String adid) {
        YREAdBean.adid = adid == null ? "" : adid;
    }
}
