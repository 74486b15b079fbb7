/*
 * Holds the login session as public fields on the Application object and sends analytics events.
 * Activities reach these fields by casting getApplicationContext() or getApplication(). Login
 * writes the credentials, key, token, VIP flag and group or customer lists here, and clear()
 * resets part of that state. The two analytics clients are created on first use and then reused;
 * their getters are synchronized so that concurrent first calls build only one instance each.
 */
package com.galvonex.its.act;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class GlobalVariable extends Application {
    private Tracker mTracker;
    private FirebaseAnalytics mFirebaseAnalytics;

    public String account = "";
    public String password = "";
    public String Key = "";
    public boolean isVIP = false;

    public JsonArray Group_contents = new JsonArray();
    public JsonObject Group = new JsonObject();

    public JsonArray Customer_Content = new JsonArray();
    public JsonObject Customer = new JsonObject();

    public boolean isInit = true;

    public String Token = "";
    
    /**
     * Replaces the credential strings with empty strings and the JSON containers with new empty
     * instances; isVIP, Customer, Token and isInit keep their current values.
     */
    public void clear()
    {
        account = "";
        password = "";
        Key = "";
        Group_contents = new JsonArray();
        Group = new JsonObject();
        Customer_Content = new JsonArray();

    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    synchronized public FirebaseAnalytics getDefaultFirebaseAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }

    // 向Google及Firebase發送分析
    public void sendGoogleAnalyticsAndFirebase(String category, String section, String action) {
        // Google Analytics
        Tracker tracker = getDefaultTracker();
        // Google Analytics has no separate section field, so section and action are joined with an
        // underscore: section "Login" and action "Submit" are sent as the action "Login_Submit".
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(section + "_" + action)
                        .build()
        );

        // Firebase Analytics
        FirebaseAnalytics firebaseAnalytics = getDefaultFirebaseAnalytics();
        Bundle params = new Bundle();
        params.putString("Section", section);
        params.putString("Action", action);
        // Firebase uses the category as the event name and gets section and action as separate
        // string parameters.
        firebaseAnalytics.logEvent(category, params);
    }
}
