package com.zalrovik.sdk.utils;

/**
 * No decoder: decodeIP returns the value exactly as given. There is no working decoding rule for
 * hidden strings, so SDKConfig.json holds the backup addresses as plain local settings.
 */
public class IPDecoder {

    public static String decodeIP(String value) {
        return value;
    }
}
