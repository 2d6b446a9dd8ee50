/*
 * Holds SDK-wide configuration strings in public static fields with no initial values, so each
 * stays null until other code assigns it.
 */
package com.zalrovik.sdk.config;

public class AppInfoConfig {
    public static String gameCode;
    public static String static_server;
    public static String cdn;
    public static String backup_cdn;
    public static String host;
    public static String backup_host;
    public static String ip_login;
    public static String ip_tracesdk;
    public static String ip_pay;
    public static String ip_apps;
    public static String ip_appsmobile;
    public static String ip_port;
    public static String pay_type;
    public static String lang;
    public static String platform;
    public static String tracesdk;

    public static String yf_login;
    public static String yf_pay;
    public static String yf_complaint_url;
    public static String yf_server_url;
    public static String yf_community_url;
    public static String yf_apps;
    public static String yf_appsmobile;

    /**
     * Read by R2GoogleAccountSignInAct.signIn as the server client ID for the requested ID token,
     * so it must be set before a fresh sign-in starts.
     */
    public static String google_client_id;
}
