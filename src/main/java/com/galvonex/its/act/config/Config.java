/*
 * Holds app-wide constants: the debug-log switch, the SharedPreferences file name and the web API
 * base.
 */
package com.galvonex.its.act.config;

public class Config {
    /**
     * 是否開啟Debug Log功能
     */
    public static final boolean ENABLE_LOG = false;
    /**
     * SharedPreference Storage檔名
     */
    public static final String PREFS_NAME = "net.hinet.efms.efmsmanage";

    public static final String API_URL = "https://fleet.example/FMS_APP/Services/API/";
}
