/*
 * Logging contract with five levels (v, d, i, w, e), each in two forms: a tag plus a format with
 * varargs, and the same with a Throwable first. The implementations differ only in which levels
 * they pass to android.util.Log.
 */
package com.calretro.sdk.internal.logging;

/**
 * Logger interface.
 */
public interface Logger {

    void v(String tag, String format, Object... args);

    /**
     * The Throwable has to come before the format because Java requires the varargs parameter to
     * be last.
     */
    void v(Throwable throwable, String tag, String format, Object... args);

    void d(String tag, String format, Object... args);

    void d(Throwable throwable, String tag, String format, Object... args);

    void i(String tag, String format, Object... args);

    void i(Throwable throwable, String tag, String format, Object... args);

    void w(String tag, String format, Object... args);

    void w(Throwable throwable, String tag, String format, Object... args);

    void e(String tag, String format, Object... args);

    void e(Throwable throwable, String tag, String format, Object... args);
}
