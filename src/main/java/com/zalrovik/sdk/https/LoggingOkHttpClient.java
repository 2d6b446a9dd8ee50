/*
 * Builds one OkHttpClient on the first call to get and returns that same instance afterward.
 * Because get is synchronized, two threads cannot build two clients.
 */
package com.zalrovik.sdk.https;

import com.zalrovik.sdk.utils.LogUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One shared OkHttpClient whose interceptor logs each request URL and its response code.
 */
public class LoggingOkHttpClient {
    private static OkHttpClient client;

    public static synchronized OkHttpClient get() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            LogUtils.logInfo("http " + request.method() + " " + request.url());
                            Response response = chain.proceed(request);
                            LogUtils.logInfo("http " + response.code() + " " + request.url());
                            return response;
                        }
                    })
                    .build();
        }
        return client;
    }
}
