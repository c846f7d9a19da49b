/*
 * Base for the Android loggers, supplying the shared formatString helper.
 */
package com.calretro.sdk.internal.logging;

abstract class AbstractAndroidLogger implements Logger {

    protected String formatString(String format, Object... args) {
        // With no args the format is returned as is, so a literal '%' in a plain message is not
        // parsed by String.format.
        return (args.length == 0) ? format : String.format(format, args);
    }

}
