/*
 * Forwards verbose and debug messages to android.util.Log only when Config.ENABLE_LOG is true;
 * otherwise each call does nothing.
 */
package com.util;

import android.util.Log;

import com.galvonex.its.act.config.Config;

/**
 * Debug Log工具，Config.ENABLE_LOG開啟時才輸出
 */
public class LogUtil {

    public static void v(String tag, String msg) {
        if (Config.ENABLE_LOG) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (Config.ENABLE_LOG) {
            Log.d(tag, msg);
        }
    }
}
