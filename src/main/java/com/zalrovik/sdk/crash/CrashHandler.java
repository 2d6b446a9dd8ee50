/*
 * Installs itself as the default uncaught exception handler once init is called on the singleton.
 * On a crash it logs the stack trace, sends it through SDKTrackEvent.reportLog tagged "crash",
 * then passes the thread and throwable to whichever handler was default when init ran.
 */
package com.zalrovik.sdk.crash;

import android.content.Context;

import com.zalrovik.sdk.SDKTrackEvent;
import com.zalrovik.sdk.utils.LogUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports an uncaught exception as a "crash" log, then hands it to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private final Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized CrashHandler getInstance(Context context) {
        if (instance == null) {
            // Later calls return this first instance and ignore their context argument.
            instance = new CrashHandler(context);
        }
        return instance;
    }

    public void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // a second init must not chain the handler to itself
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        LogUtils.logError("crash: " + stackTrace);
        try {
            SDKTrackEvent.reportLog(mContext, stackTrace, "crash");
        } catch (Throwable t) {
            LogUtils.logError("crash report failed: " + t);
        }
        // With no earlier handler, nothing runs after the report and the method returns.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }
}
