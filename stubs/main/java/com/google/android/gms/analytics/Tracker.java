// Stand-in for Google Analytics (an analytics service no registry serves); see README.md.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker: logs each hit under the tag "GAv4" instead of sending it.
 */
public class Tracker {
    public void send(Map<String, String> params) {
        Log.i("GAv4", "hit " + params);
    }
}
