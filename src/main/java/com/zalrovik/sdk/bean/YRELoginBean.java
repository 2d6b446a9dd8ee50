/*
 * Holds four login values, uid, scd, t and ck, fixed at construction and only returned by getters,
 * so new values need a new instance.
 */
package com.zalrovik.sdk.bean;

public class YRELoginBean {
    private final String uid;
    private final String scd;
    private final String t;
    private final String ck;

    public YRELoginBean(String uid, String scd, String t, String ck) {
        this.uid = uid;
        this.scd = scd;
        this.t = t;
        this.ck = ck;
    }

    public String getUid() {
        return uid;
    }

    public String getScd() {
        return scd;
    }

    public String getT() {
        return t;
    }

    public String getCk() {
        return ck;
    }
}
