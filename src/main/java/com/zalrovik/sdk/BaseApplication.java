/*
 * An abstract Application that wires up SDK startup. onCreate turns logging on, loads the asset
 * and Adjust configs, obtains the subclass's YREBaseEvent through getBaseEventLib, and registers a
 * lifecycle callback that forwards every activity's resume and pause to that object. It then
 * starts GoogleIabOrdersHandler, requests device ids (keeping the Google ad id in YREAdBean),
 * fetches the install referrer and installs CrashHandler. getUtmSource is a static helper that
 * extracts utm_source from a referrer string. hookOkHttpClient builds a reflective proxy whose
 * build handler inserts an interceptor that logs adjust.com traffic.
 */
package com.zalrovik.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.zalrovik.sdk.bean.YREAdBean;
import com.zalrovik.sdk.crash.CrashHandler;
import com.zalrovik.sdk.https.LoggingOkHttpClient;
import com.zalrovik.sdk.referrer.InstallReferrerUtil;
import com.zalrovik.sdk.utils.AssetsUtils;
import com.zalrovik.sdk.utils.DeviceIdManager;
import com.zalrovik.sdk.utils.LogUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public abstract class BaseApplication extends Application {
    /**
     * Null until onCreate assigns it; the lifecycle callbacks dereference it without a check and
     * are registered only after the assignment.
     */
    private YREBaseEvent mBaseEventLib;
    private InstallReferrerUtil referrerUtil;
    private Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.setLogEnabled(true);
        // Both configs are loaded before getBaseEventLib, because an event object built there,
        // such as AdjustEventImpl reading AdjustEventConfig.APP_TOKEN, needs the values at
        // construction.
        AssetsUtils.getAssetsConfig(this);
        AssetsUtils.getAdjustConfig(this);
        mBaseEventLib = getBaseEventLib();
        mContext = this;
        // Registered after mBaseEventLib is set, so no resume or pause can reach a null event
        // object.
        registerActivityLifecycleCallbacks(new BaseLifecycleCallbacks());
        //初始化
        GoogleIabOrdersHandler.start(getBaseContext());
        //获取设备ID
        DeviceIdManager.getInstance(this).getDeviceId(new DeviceIdManager.DeviceIdCallback() {
            @Override
            public void onDeviceIdReceived(String googleAdId, String androidId) {
                // Only the Google ad id is kept; androidId is not stored here.
                YREAdBean.setGoogleAdId(googleAdId);
            }
        });

        // 安装链接获取
        referrerUtil = new InstallReferrerUtil(this);
        // Referrer failures and unavailability are only logged; neither stops startup.
        referrerUtil.fetchInstallReferrer(new InstallReferrerUtil.ReferrerCallback() {
            @Override
            public void onReferrerSuccess(String referrerUrl) {

            }

            @Override
            public void onReferrerFailed(String error) {
                LogUtils.logInfo("Referrer failed: " + error);
            }

            @Override
            public void onReferrerUnavailable(String error) {
                LogUtils.logInfo("Referrer unavailable: " + error);
            }
        });

        // The crash handler is installed last, after every other startup step above has been
        // started.
        CrashHandler.getInstance(this).init();
    }

    /**
     * A bare query such as "utm_source=google&utm_medium=cpc" is prefixed with "?" so that Uri
     * parses it as a query, giving "google". A string starting with "http" is parsed as it is. A
     * missing parameter returns "Not found", and any exception, including one from a null input,
     * returns "Error parsing query string".
     */
    public static String getUtmSource(String referrerUrl) {
        try {
            // 创建一个完整的URL
            String fullUrl = referrerUrl.startsWith("http") ? referrerUrl : "?" + referrerUrl;
            // 使用Uri解析参数
            Uri uri = Uri.parse(fullUrl);
            String utmSource = uri.getQueryParameter("utm_source");
            return utmSource != null ? utmSource : "Not found";
        } catch (Exception e) {
            e.printStackTrace();
            return "Error parsing query string";
        }
    }

    /**
     * Implemented by the concrete application and called once in onCreate; the returned object
     * receives every activity's resume and pause.
     */
    protected abstract YREBaseEvent getBaseEventLib();

    /**
     * 声明周期监听
     */
    private final class BaseLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }


        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Only resume and pause are forwarded; the other lifecycle callbacks do nothing.
            mBaseEventLib.onActivityResumed(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            mBaseEventLib.onActivityPaused(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

    }

    private void hookOkHttpClient() {
        try {
            // If OkHttp is not on the classpath this throws ClassNotFoundException, which the
            // catch at the bottom prints, so startup carries on.
            Class.forName("okhttp3.OkHttpClient");
            // 获取 OkHttpClient 的 Builder 类
            Class<?> builderClass = Class.forName("okhttp3.OkHttpClient$Builder");
            Method buildMethod = builderClass.getDeclaredMethod("build");
            buildMethod.setAccessible(true);

            // 获取 Builder 实例中的拦截器列表字段
            Field interceptorsField = builderClass.getDeclaredField("interceptors");
            interceptorsField.setAccessible(true);

            // 创建 InvocationHandler 来拦截 build 方法
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Only build is intercepted; every other method is passed to method.invoke.
                    if ("build".equals(method.getName())) {
                        // 在 build 方法中添加自定义拦截器
                        List<Interceptor> interceptors = (List<Interceptor>) interceptorsField.get(proxy);
                        if (interceptors != null) {
                            // Inserting at index 0 makes this the first application interceptor,
                            // so it sees each request before the interceptors already in the list.
                            interceptors.add(0, new Interceptor() { // 添加到拦截器列表的开头
                                @Override
                                public Response intercept(Chain chain) throws IOException {
                                    Request request = chain.request();
                                    String url = request.url().toString();

                                    // 打印请求 URL 和请求体
                                    if (url.contains("adjust.com")) {
                                        Log.e("ADJUST_LOG", "URL: " + url);
                                        RequestBody requestBody = request.body();
                                        if (requestBody != null) {
                                            Buffer buffer = new Buffer();
                                            // The body is copied into an okio Buffer and decoded
                                            // as UTF-8 for the log.
                                            requestBody.writeTo(buffer);
                                            Log.e("ADJUST_LOG", "Body: " + buffer.readUtf8());
                                        }
                                    }

                                    // 处理请求并记录响应
                                    Response response = chain.proceed(request);
                                    if (url.contains("adjust.com")) {
                                        // peekBody copies at most 1024 * 1024 = 1,048,576 bytes,
                                        // so the returned response body can still be read by the
                                        // caller.
                                        String responseBody = response.peekBody(1024 * 1024).string();
                                        Log.e("ADJUST_LOG", "Response: " + responseBody);
                                    }

                                    return response;
                                }
                            });
                        }
                        // The handler returns LoggingOkHttpClient.get() rather than calling the
                        // builder's own build.
                        return LoggingOkHttpClient.get();
                    } else {
                        return method.invoke(proxy, args);
                    }
                }
            };

            // 创建代理对象
            Object proxy = Proxy.newProxyInstance(builderClass.getClassLoader(),
                    new Class<?>[] { builderClass },
                    handler);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
