/*
 * Logger that discards every call. Every method body is empty, so no level reaches
 * android.util.Log. Unlike the Android loggers, it does not extend AbstractAndroidLogger and never
 * formats, so a malformed format string passed here raises no error.
 */
package com.calretro.sdk.internal.logging;

/**
 * Each overload accepts its arguments and returns at once, including the Throwable forms.
 */
final class EmptyLogger implements Logger {

    @Override
    public void e(String tag, String format, Object... args) {
    }

    @Override
    public void e(Throwable throwable, String tag, String format, Object... args) {
    }

    @Override
    public void i(String tag, String format, Object... args) {
    }

    @Override
    public void i(Throwable throwable, String tag, String format, Object... args) {
    }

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
    }

    @Override
    public void w(Throwable throwable, String tag, String format, Object... args) {
    }
}
