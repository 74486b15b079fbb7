/*
 * Shows the "more" screen as a list of actions that is built in code, and handles taps on it. The
 * class plugs into BaseActivity by returning its title, layout and toolbar choices from hook
 * methods, and it builds its view in initViews. Each list entry is a JsonObject: its "activity"
 * key is matched by the click handler and its "name" is shown through MoreAdapter. A VIP user gets
 * a customer-settings entry first, and then every user gets group settings, a phone call and
 * logout.
 */
package com.galvonex.its.act;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galvonex.its.act.base.BaseActivity;
import com.galvonex.its.act.setting.SetCustomerActivity;
import com.galvonex.its.act.setting.SetGroupActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.util.JsonUtil;

public class MoreActivity extends BaseActivity {
    private static final String tag = "MoreActivity";

    private ListView mLvList;

    private ProgressDialog mProgressDialog;

    private MoreAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int setActionBarTitle() {
        return R.string.more_title;
    }

    @Override
    protected int setLayout() {
        return R.layout.activity_more;
    }

    @Override
    protected void initViews() {
        mLvList = (ListView) findViewById(R.id.lvList);

        mLvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are matched on the "activity" key, not on position, because the VIP entry
                // shifts the others: position 0 is set_group for a regular user but set_customer
                // for a VIP.
                JsonObject item = mListAdapter.getItem(position);

                // With "" as the default, an item that lacks the key matches no branch, and
                // tapping it does nothing.
                if (JsonUtil.getString(item, "activity", "").equals("logout")) {
                    doLogout();
                }
                else if (JsonUtil.getString(item, "activity", "").equals("set_customer")) {
                    Intent intent = new Intent(thisActivity(), SetCustomerActivity.class);
                    startActivity(intent);
                }
                else if (JsonUtil.getString(item, "activity", "").equals("set_group")) {
                    Intent intent = new Intent(thisActivity(), SetGroupActivity.class);
                    startActivity(intent);
                }
                else if (JsonUtil.getString(item, "activity", "").equals("call_365")) {
                    // On API 23 and up, without CALL_PHONE the permission is asked for instead of
                    // the call; once it is granted, the next tap calls.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(thisActivity(),
                                android.Manifest.permission.CALL_PHONE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(thisActivity(),
                                    new String[]{android.Manifest.permission.CALL_PHONE}, 0);
                            return;
                        }
                    }

                    // ACTION_CALL places the call directly instead of opening the dialer, which is
                    // why the CALL_PHONE check above is needed.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "0800000000"));
                    startActivity(intent);
                }

            }
        });

        // The order in which items are added below is the order they appear on screen.
        JsonArray contents = new JsonArray();

        // isVIP is set during login when the service returns result "3", so only those accounts
        // see the customer-settings entry.
        if (mGlobalVariable.isVIP == true) {
            JsonObject custItem = new JsonObject();
            custItem.addProperty("activity", "set_customer");
            custItem.addProperty("name", getString(R.string.more_set_customer));
            contents.add(custItem);
        }

        JsonObject groupItem = new JsonObject();
        groupItem.addProperty("activity", "set_group");
        groupItem.addProperty("name", getString(R.string.more_set_group));
        contents.add(groupItem);

        JsonObject callItem = new JsonObject();
        callItem.addProperty("activity", "call_365");
        callItem.addProperty("name", getString(R.string.more_call_365));
        contents.add(callItem);

        JsonObject logoutItem = new JsonObject();
        logoutItem.addProperty("activity", "logout");
        logoutItem.addProperty("name", getString(R.string.more_logout));
        contents.add(logoutItem);

        // The adapter is created only after the list is complete and holds the JsonArray built
        // above.
        mListAdapter = new MoreAdapter(thisActivity(), contents);
        mLvList.setAdapter(mListAdapter);
    }

    @Override
    protected Activity thisActivity() {
        return this;
    }

    @Override
    protected boolean showReturn() {
        return false;
    }

    @Override
    protected boolean showMenu() {
        return true;
    }

    /**
     * This screen reads no intent extras.
     */
    @Override
    protected void getExtras() {

    }

    /**
     * Logout does no work of its own and hands off entirely to toLogin.
     */
    private void doLogout() {
        toLogin();
    }
}
