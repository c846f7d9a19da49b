/*
 * Logger that passes only error and warning calls to android.util.Log, formatted with
 * formatString. The info, debug and verbose methods are empty, so those messages are discarded
 * without being formatted. The Throwable overloads of e and w hand the throwable to Log so its
 * stack trace is logged.
 */
package com.calretro.sdk.internal.logging;

import android.util.Log;

final class WarningAndroidLogger extends AbstractAndroidLogger {

    @Override
    public void e(String tag, String format, Object... args) {
        Log.e(tag, formatString(format, args));
    }

    @Override
    public void e(Throwable throwable, String tag, String format, Object... args) {
        Log.e(tag, formatString(format, args), throwable);
    }

    /**
     * Info is dropped at this level, which is what separates this logger from InfoAndroidLogger.
     */
    @Override
    public void i(String tag, String format, Object... args) {
    }

    @Override
    public void i(Throwable throwable, String tag, String format, Object... args) {
    }

    /**
     * Debug and verbose are dropped here as well.
     */
    @Override
    public void d(String tag, String format, Object... args) {
    }

    @Override
    public void d(Throwable throwable, String tag, String format, Object... args) {
    }

    @Override
    public void v(String tag, String format, Object... args) {
    }

    @Override
    public void v(Throwable throwable, String tag, String format, Object... args) {
    }

    @Override
    public void w(String tag, String format, Object... args) {
        // Warnings and errors are the only levels this logger writes.
        Log.w(tag, formatString(format, args));
    }

    @Override
    public void w(Throwable throwable, String tag, String format, Object... args) {
        Log.w(tag, formatString(format, args), throwable);
    }
}
