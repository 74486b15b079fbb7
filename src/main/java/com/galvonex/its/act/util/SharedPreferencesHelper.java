/*
 * Stores and reads two strings under fixed keys in the private preferences file named by
 * Config.PREFS_NAME.
 */
package com.galvonex.its.act.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvonex.its.act.config.Config;

/**
 * Keeps KeyStoreHelper's IV and wrapped AES key in the app's preferences file.
 */
public class SharedPreferencesHelper {
    private static final String KEY_IV = "IV";
    private static final String KEY_AES = "AESKey";

    private SharedPreferences mSharedPreferences;

    public SharedPreferencesHelper(Context context) {
        mSharedPreferences = context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setIV(String iv) {
        // commit writes before it returns, so a getIV made right afterwards sees the new value.
        mSharedPreferences.edit().putString(KEY_IV, iv).commit();
    }

    public String getIV() {
        // Returns "" until setIV has stored a value; getAESKey behaves the same way.
        return mSharedPreferences.getString(KEY_IV, "");
    }

    public void setAESKey(String key) {
        mSharedPreferences.edit().putString(KEY_AES, key).commit();
    }

    public String getAESKey() {
        return mSharedPreferences.getString(KEY_AES, "");
    }
}
