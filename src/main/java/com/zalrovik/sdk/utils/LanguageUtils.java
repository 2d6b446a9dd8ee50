/*
 * Chooses the language code the SDK sends to its server. Only for game code LMHZEN is it derived
 * from the device's primary locale, mapped onto a fixed set of codes with English as the fallback;
 * every other game gets YREHost.LANG unchanged.
 */
package com.zalrovik.sdk.utils;

import android.content.Context;

import com.zalrovik.sdk.SharedPreferencesSingleton;
import com.zalrovik.sdk.YREHost;

import java.util.Locale;

public class LanguageUtils {
    public static String getLanguageCode(Context context){
        if (YREHost.GC.equals("LMHZEN")){
            Locale locale;
            // From API 24 the primary locale is the first entry of the configuration's locale
            // list; older releases expose a single locale field.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }
            SharedPreferencesSingleton.getInstance(context).getBoolean("is_init",false);
            // 根据语言代码设置默认语言名称
            String langCode = locale.getLanguage();
            String country = locale.getCountry();
            // zh with country TW or HK gives TW and with any other country gives ZH, pt from any
            // country gives BR, and an unlisted language such as ja gives English.
            switch (langCode) {
                case "zh":
                    // 识别中文的不同地区代码
                    if ("TW".equals(country) || "HK".equals(country)) {
                        return "TW"; // 中文繁体（台湾/香港）
                    } else {
                        return "ZH"; // 中文简体
                    }
                case "ko":
                    return "KR";   // 韩语
                case "de":
                    return "DE";   // 德语
                case "ru":
                    return "RU";   // 俄语
                case "fr":
                    return "FR";  // 法语
                case "es":
                    return "ES";  // 西班牙语
                case "pt":
                    return "BR";   // 葡萄牙语（巴西）
                case "vi":
                    return "VN";  // 越南语
                default:
                    return "English";  // 默认返回英语
            }
        }else {
            return YREHost.LANG;
        }
    }
}
