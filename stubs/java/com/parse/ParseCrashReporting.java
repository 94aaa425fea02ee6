package com.parse;

import android.content.Context;

/**
 * STAND-IN: parse-android 1.15.8 has no crash reporting, and crash reporting was a remote service
 * that is not rebuilt here. This only remembers that it was enabled, so initParse runs.
 */
public class ParseCrashReporting {
    private static boolean enabled = false;

    public static boolean isCrashReportingEnabled() {
        return enabled;
    }

    public static void enable(Context context) {
        enabled = true;
    }
}
