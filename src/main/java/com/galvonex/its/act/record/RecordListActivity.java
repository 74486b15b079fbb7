/*
 * Lists driving-record rows for one vehicle over a time range, and lets the user change the
 * criteria or switch to a map of the same records. The criteria are four strings (car_no, obu_id,
 * Start_time and End_time), taken from the launch extras or from RecordSearchActivity's result. If
 * any of the last three is empty when the activity is created, the search screen opens first.
 * Otherwise, and after each accepted search, loadData fetches the rows and puts them in a new
 * RecordListAdapter.
 */
package com.galvonex.its.act.record;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.galvonex.its.act.GlobalVariable;
import com.galvonex.its.act.R;
import com.galvonex.its.act.base.BaseActivity;
import com.galvonex.its.act.util.WebServiceUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.util.AlertUtil;
import com.util.JsonUtil;
import com.util.LogUtil;

public class RecordListActivity extends BaseActivity {

    //for debug
    private static final String tag = "record." + RecordListActivity.class.getSimpleName();

    /**
     * Request code for RecordSearchActivity, matched in onActivityResult. It is used both from
     * onCreate and from the search menu item.
     */
    public static final int REQUEST_SEARCH = 1;

    private Button mBtnList;
    private Button mBtnMap;
    private RecordListAdapter mListAdapter;
    private ListView mLvList;
    private ProgressDialog mProgressDialog;
    /**
     * Search criteria; each starts empty so that onCreate opens the search screen when no extras
     * supplied them.
     */
    private String mCarNo = "";
    private String mObuID = "";
    private String mStartTime = "";
    private String mEndTime = "";

    @Override
    protected int setLayout() {
        return R.layout.activity_record_list;
    }

    @Override
    protected Activity thisActivity() {
        return this;
    }

    @Override
    protected boolean showMenu() {
        return true;
    }

    @Override
    protected boolean showReturn() {
        return false;
    }

    @Override
    protected int setActionBarTitle() {
        return R.string.record_title;
    }

    @Override
    protected void getExtras() {
        // Extras may be absent entirely, in which case the empty defaults stay.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCarNo = extras.getString("car_no");
            mObuID = extras.getString("obu_id");
            mStartTime = extras.getString("Start_time");
            mEndTime = extras.getString("End_time");
        }
    }

    @Override
    protected void initViews() {
        mBtnList = (Button) findViewById(R.id.btnList);
        mBtnList.setSelected(true);
        // The list tab is the current page and is only marked selected. The map tab sends an
        // analytics event and opens RecordMapActivity with the same four criteria under the same
        // keys, so both pages show the same query.
        mBtnMap = (Button) findViewById(R.id.btnMap);
        mBtnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalVariable) getApplication()).sendGoogleAnalyticsAndFirebase("行車紀錄", "行車紀錄標籤", "地圖");

                Intent intent = new Intent(thisActivity(), RecordMapActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("car_no", mCarNo);
                bundle.putString("obu_id", mObuID);
                bundle.putString("Start_time", mStartTime);
                bundle.putString("End_time", mEndTime);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        mLvList = (ListView) findViewById(R.id.lvList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an obu_id and both times there is nothing to query, so the search screen opens
        // for a result instead. The car number is not required because it only sets the page
        // title.
        if(mObuID.isEmpty() || mStartTime.isEmpty() || mEndTime.isEmpty()) {
            Intent intent = new Intent(thisActivity(), RecordSearchActivity.class);
            startActivityForResult(intent, REQUEST_SEARCH);
        } else {
            setPageTitle(mCarNo);

            loadData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_record, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the search item is handled here; every item, including search, is still passed on
        // to the superclass.
        if (id == R.id.action_search) {
            ((GlobalVariable) getApplication()).sendGoogleAnalyticsAndFirebase("行車紀錄", "行車紀錄選單", "搜尋");

            Intent intent = new Intent(thisActivity(), RecordSearchActivity.class);
            startActivityForResult(intent, REQUEST_SEARCH);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled search or any other request code leaves the criteria and the shown list
        // unchanged.
        if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                mCarNo = extras.getString("car_no");
                setPageTitle(mCarNo);
                mObuID = extras.getString("obu_id");
                mStartTime = extras.getString("Start_time");
                mEndTime = extras.getString("End_time");
                loadData();
            }
        }
    }

    /**
     * Fetches records for mObuID between mStartTime and mEndTime. On Result "1" a new adapter
     * replaces the list contents, and on "-1" the login-expired message leads to login. Codes 0,
     * 2, 4, 6 and 7 each show their own warning, while any other code gets the generic error text.
     */
    private void loadData() {
        mProgressDialog = new ProgressDialog(thisActivity());
        mProgressDialog.setTitle(R.string.loading_msg);
        mProgressDialog.show();

        new WebServiceUtil(thisActivity()).Monitor_Get_MonitorRecord(mObuID, mStartTime, mEndTime, new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                mProgressDialog.dismiss();

                // A null result is shown as a connection error and leaves the previous list in
                // place.
                if (result == null) {
                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.internet_err_msg);
                    return;
                }

                LogUtil.d(tag, "result=" + result.toString());
                String msg = "";
                String Result = JsonUtil.getString(result, "Result", "");
                if (Result.equals("1")) {
                    JsonArray arrData = JsonUtil.getJsonArray(result, "Rows");

                    LogUtil.d(tag, "arrData.size()=" + arrData.size());

                    // A fresh adapter per load instead of appending, so each search shows only its
                    // own rows.
                    mListAdapter = new RecordListAdapter(thisActivity(), arrData);
                    mLvList.setAdapter(mListAdapter);
                } else {
                    if (Result.equals("-1")) {
                        AlertUtil.showMessageBox(thisActivity(), R.string.alert_default_title, R.string.account_login_expired_msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                toLogin();
                            }
                        });
                    } else {
                        if (Result.equals("0")) {
                            msg = getString(R.string.api_Get_MonitorRecord_0);
                        } else if (Result.equals("2")) {
                            msg = getString(R.string.api_Get_MonitorRecord_2);
                        } else if (Result.equals("4")) {
                            msg = getString(R.string.api_Get_MonitorRecord_4);
                        } else if (Result.equals("6")) {
                            msg = getString(R.string.api_Get_MonitorRecord_6);
                        } else if (Result.equals("7")) {
                            msg = getString(R.string.api_Get_MonitorRecord_7);
                        } else {
                            msg = getString(R.string.unknown_error_msg);
                        }

                        if(!msg.isEmpty()) {
                            AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, msg);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
