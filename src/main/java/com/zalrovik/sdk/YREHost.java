/*
 * Holds a static table of endpoints. Each URL is joined once, when the class is first loaded, from
 * an AppInfoConfig root (host, backup host or CDN), a per-service path segment from AppInfoConfig,
 * and a fixed suffix. Fields initialize in declaration order and copy strings, so AppInfoConfig
 * must be filled before YREHost is first touched. Later changes to AppInfoConfig, or reassigning
 * HOST, do not rebuild the derived URLs.
 */
package com.zalrovik.sdk;

import com.zalrovik.sdk.config.AppInfoConfig;

public class YREHost {
    public static String HOST = AppInfoConfig.host;
    public static String BACKUP_HOST = AppInfoConfig.backup_host;//备份的域名地址
    public static String  CDN = AppInfoConfig.cdn;
    public static String GC = AppInfoConfig.gameCode ;
    public static String LANG = AppInfoConfig.lang;

    /**
     * The root must end with a separator, because nothing is inserted between parts; for example,
     * a host "h/" with yf_login "gw" gives "h/gw/login/v3/logininit".
     */
    public static String YF_LOGIN = HOST+ AppInfoConfig.yf_login+"/login/v3/logininit";

    public static String YF_ANDROID_LOGIN = CDN+"gc_file/applogin/index.html?";

    public static String YF_ANDROID_LOCAL = CDN+"gc_file/auditLogin1/index.html?";

    public static String YF_PAY = HOST+ AppInfoConfig.yf_pay+"/iapGc/"+AppInfoConfig.pay_type+"/init";

    /**
     * The backup endpoints pair BACKUP_HOST with the ip_* path segments instead of the yf_* ones
     * used on HOST.
     */
    public static String YF_BACK_UP_PAY = BACKUP_HOST+ AppInfoConfig.ip_pay +"/iapGc/"+AppInfoConfig.pay_type+"/init";

    public static String YF_PAY_CREATE_ORDER = HOST+ AppInfoConfig.yf_pay+"/iapGc/"+AppInfoConfig.pay_type+"/inapp/init.do";

    public static String YF_CALLBACK = HOST+ AppInfoConfig.yf_pay +"/iapGc/"+AppInfoConfig.pay_type+"/callback";

    public static String YF_INIT = HOST+ AppInfoConfig.yf_appsmobile +"/odc/initVersion.do";

    public static String YF_BACKUP_INIT = BACKUP_HOST+ AppInfoConfig.ip_appsmobile +"/odc/initVersion.do";

    /*** 角色信息收集 */
    public static String YF_TRACK_EVENT = HOST+ AppInfoConfig.tracesdk +"/trace/event.do";
    public static String YF_BACKUP_TRACK_EVENT = BACKUP_HOST+ AppInfoConfig.ip_tracesdk +"/trace/event.do";
    /**
     * The role upload path sits directly under HOST, with no per-service segment from
     * AppInfoConfig.
     */
    public static String YF_REPOST_ROLE = HOST+"role/log.do";// 角色上传接口
    public static String YF_TRACK_ATTRIBUTION_EVENT = HOST+ AppInfoConfig.tracesdk +"/trace/attribution.do";

    public static String YF_REPOST_DELUSERCACHE = HOST+ AppInfoConfig.yf_login +"/login/delUserCache.do";
    public static String YF_CHECK_IS_PAY_FIRST = HOST+ AppInfoConfig.yf_apps +"/pay/payInfo.do";

    public static String YF_Community = HOST+ AppInfoConfig.yf_appsmobile +"/odc/chekOpenPage.do";

    public static String YF_SERVER_URL = AppInfoConfig.yf_server_url;
    public static String YF_COMMUNITY_URL = AppInfoConfig.yf_community_url;
    public static String YF_COMPLAINT_URL = AppInfoConfig.yf_complaint_url;
    public static String YF_AIHELP_URL = CDN+"customer_service/index.html?";

    /**
     * This is the only field here that is not derived from AppInfoConfig; it starts empty.
     */
    public static String INTERNAL_PACKAGE = "";
}
