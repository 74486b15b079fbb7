/*
 * Shows a live list of vehicles returned by the monitor web service, reloaded every fifteen
 * seconds while the screen is started. The user can filter the list by car number, change the sort
 * order, open one vehicle's detail screen or switch to the map. onStart loads the data at once and
 * schedules mRunnable, which reloads and reschedules itself until onStop removes it;
 * swipe-to-refresh and the sort dialog also call loadData. Each successful load replaces mAllData
 * and passes it through showList, which applies the current search text before handing rows to the
 * shared MonitorListAdapter. The sort field and direction live in mOrder and mOrderType and are
 * sent with every request.
 */
package com.galvonex.its.act.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvonex.its.act.GlobalVariable;
import com.galvonex.its.act.R;
import com.galvonex.its.act.base.BaseActivity;
import com.galvonex.its.act.util.EfmsUtil;
import com.galvonex.its.act.util.WebServiceUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.util.AlertUtil;
import com.util.JsonUtil;
import com.util.LogUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class MonitorListActivity extends BaseActivity {
    private static final String tag = "monitor.MonitorListActivity";
    /**
     * Created with the activity on the main thread, so it is bound to the main looper and every
     * poll runs loadData on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Polling interval in milliseconds: 15000 gives one reload every 15 seconds.
     */
    private int mLoopTime = 15000;
    private LinearLayout mLlSearch;
    private EditText mEtSearch;
    private TextView mTvSearchCancel;
    private ListView mLvList;
    private MonitorListAdapter mListAdapter;
    private Button mBtnList;
    private Button mBtnMap;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private JsonObject mRowDefine;
    /**
     * Full, unfiltered rows from the last successful load; showList filters this array into what
     * the adapter shows.
     */
    private JsonArray mAllData;
    /**
     * Service field name to sort by, paired with mOrderType ("asc" or "desc"); both start as
     * car_no ascending and only the sort dialog changes them.
     */
    private String mOrder;
    private String mOrderType;
    /**
     * Maps each localized column label shown in the sort spinner to its service field name; being
     * a LinkedHashMap, it keeps the spinner entries in insertion order.
     */
    private Map<String,String> mOrderFields;
    private ProgressDialog mProgressDialog;

    /**
     * Reloads and then reposts itself, so a single post keeps polling going until onStop removes
     * it; posting it a second time without removing it would start a second chain of reloads.
     */
    Runnable mRunnable = new Runnable() {
        public void run() {
            loadData();
            mHandler.postDelayed(this, mLoopTime);
        }
    };

    @Override
    protected Activity thisActivity() {
        return this;
    }

    @Override
    protected int setLayout() {
        return R.layout.activity_monitor_list;
    }

    @Override
    protected int setActionBarTitle() {
        return R.string.monitor_list_title;
    }

    @Override
    protected boolean showReturn() {
        return false;
    }

    @Override
    protected boolean showMenu() {
        return true;
    }

    @Override
    protected void getExtras() {
    }

    @Override
    protected void initViews() {
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // The loading indicator is switched off in loadData's callback, whatever the
                // response.
                mSwipeRefreshLayout.setRefreshing(true);
                loadData();
            }
        });

        mLvList = (ListView)findViewById(R.id.lvList);
        mLvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 寫入統計事件
                GlobalVariable globalVariable = ((GlobalVariable)getApplication());
                globalVariable.sendGoogleAnalyticsAndFirebase("即時監控", "即時監控列表", "詳細資料");


                // Copies the tapped row's fields into extras for MonitorDetailActivity; a missing
                // string becomes "" and a missing speed becomes 0.
                JsonObject jo = mListAdapter.getItem(position);
                String obuID = JsonUtil.getString(jo, "obu_id", "");
                String carNo = JsonUtil.getString(jo, "car_no", "");
                String driverName = JsonUtil.getString(jo, "driver_name", "");
                String obuStatus = JsonUtil.getString(jo, "obu_status", "");
                String gpsStatus = JsonUtil.getString(jo, "gps_status", "");
                int speed = JsonUtil.getInt(jo, "speed", 0);
                String address = JsonUtil.getString(jo, "address", "");
                // Missing coordinates fall back to fixed defaults, so the detail screen always
                // receives a position.
                double lon = JsonUtil.getDouble(jo, "lon", 121.5615012);
                double lat = JsonUtil.getDouble(jo, "lat", 25.0854061);
                String reportTime = JsonUtil.getString(jo, "report_time", "");
                // The direction string is converted to an int by EfmsUtil before it is passed on.
                int direction = EfmsUtil.getCarDirection(JsonUtil.getString(jo, "direction", ""));

                Intent intent = new Intent(thisActivity(), MonitorDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("obu_id", obuID);
                bundle.putString("car_no", carNo);
                bundle.putString("driver_name", driverName);
                bundle.putString("obu_status", obuStatus);
                bundle.putString("gps_status", gpsStatus);
                bundle.putInt("speed", speed);
                bundle.putString("address", address);
                bundle.putDouble("lon", lon);
                bundle.putDouble("lat", lat);
                bundle.putString("report_time", reportTime);
                bundle.putInt("direction", direction);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });

        // Starts with an empty array so the list can render before the first response arrives; the
        // adapter later receives new arrays through setData.
        mAllData = new JsonArray();
        mListAdapter = new MonitorListAdapter(thisActivity(), mAllData);
        mLvList.setAdapter(mListAdapter);
        mEtSearch = (EditText)findViewById(R.id.etSearch);
        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence keyword, int start, int before, int count) {
                // Filters on every keystroke; the keyword is lowercased here so that showList
                // compares without regard to case.
                showList(keyword.toString().toLowerCase());
            }

            @Override
            public void beforeTextChanged(CharSequence keyword, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable keyword) {

            }
        });
        mTvSearchCancel = (TextView)findViewById(R.id.tvSearchCancel);
        mTvSearchCancel.setClickable(true);
        mTvSearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher with an empty keyword, which restores the
                // full list before the search bar hides.
                mEtSearch.setText("");
                mLlSearch.setVisibility(View.GONE);
            }
        });
        mLlSearch = (LinearLayout)findViewById(R.id.llSearch);

        mBtnList = (Button)findViewById(R.id.btnList);
        // Marks the list tab as the current one; the map button leaves this screen for
        // MonitorMapActivity.
        mBtnList.setSelected(true);
        mBtnMap = (Button)findViewById(R.id.btnMap);
        mBtnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 寫入統計事件
                GlobalVariable globalVariable = ((GlobalVariable)getApplication());
                globalVariable.sendGoogleAnalyticsAndFirebase("即時監控", "即時監控標籤", "地圖");

                Intent intent = new Intent(thisActivity(), MonitorMapActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOrder = "car_no";
        mOrderType = "asc";
        // Labels come from string resources, so the keys follow the device language while the
        // values stay fixed service field names.
        mOrderFields = new LinkedHashMap<String,String>();
        mOrderFields.put(getString(R.string.title_car_no), "car_no");
        mOrderFields.put(getString(R.string.title_driver_name), "driver_name");
        mOrderFields.put(getString(R.string.title_obu_status), "obu_status");
        mOrderFields.put(getString(R.string.title_speed), "speed");
        mOrderFields.put(getString(R.string.title_address), "address");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_monitor, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        GlobalVariable globalVariable = ((GlobalVariable)getApplication());
        int optionID = item.getItemId();
        switch (optionID) {
            case R.id.action_sort:
                // 寫入統計事件
                globalVariable.sendGoogleAnalyticsAndFirebase("即時監控", "即時監控選單", "排序");

                LayoutInflater inflater = LayoutInflater.from(thisActivity());
                View sortView = inflater.inflate(R.layout.dialog_monitor_sort, null);
                final Spinner spOrder = (Spinner)sortView.findViewById(R.id.spOrder);
                // Taking the keys in map order gives the spinner entries, so index i here matches
                // the spinner position read in the OK handler.
                final String[] orderFields = mOrderFields.keySet().toArray(new String[0]);
                ArrayAdapter<String> orderAdapter = new ArrayAdapter<String>(thisActivity(), R.layout.item_spinner, orderFields);
                orderAdapter.setDropDownViewResource(R.layout.item_spinner);
                spOrder.setAdapter(orderAdapter);
                // Preselects the entry whose field equals the current mOrder; for example, with
                // mOrder "speed" the fourth label, at index 3, is selected.
                for(int i=0; i<orderFields.length; i++) {
                    String field = orderFields[i];
                    if(mOrderFields.get(field).equals(mOrder)) {
                        spOrder.setSelection(i);
                    }
                }
                final RadioGroup rgOrderType = (RadioGroup)sortView.findViewById(R.id.rgOrderType);
                final RadioButton rbOrderTypeAsc = (RadioButton)sortView.findViewById(R.id.rbOrderTypeAsc);
                final RadioButton rbOrderTypeDesc = (RadioButton)sortView.findViewById(R.id.rbOrderTypeDesc);
                // Any value other than "desc" is shown as ascending.
                if(mOrderType.equals("desc")) {
                    rbOrderTypeDesc.setChecked(true);
                }
                else {
                    rbOrderTypeAsc.setChecked(true);
                }
                new AlertDialog.Builder(thisActivity())
                        .setTitle(R.string.set_sort)
                        .setView(sortView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Turns the chosen label back into its field name, so mOrder
                                // always holds a service field and never a label.
                                String field = orderFields[spOrder.getSelectedItemPosition()];
                                mOrder = mOrderFields.get(field);
                                // Reads the direction from the checked radio button; one of the
                                // two is always checked when the dialog opens.
                                switch(rgOrderType.getCheckedRadioButtonId()) {
                                    case R.id.rbOrderTypeAsc:
                                        mOrderType = "asc";
                                        break;
                                    case R.id.rbOrderTypeDesc:
                                        mOrderType = "desc";
                                        break;
                                }
                                // The new order is sent with a fresh request; the rows already
                                // loaded are not re-sorted locally.
                                loadData();
                            }
                        })
                        .show();
                break;
            // 搜尋
            case R.id.action_search:
                // 寫入統計事件
                globalVariable.sendGoogleAnalyticsAndFirebase("即時監控", "即時監控選單", "搜尋");

                mLlSearch.setVisibility(View.VISIBLE);
                break;
        }
        // Both handled items still pass through to the base class's handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests the monitor rows with the current sort settings and shows a progress dialog until
     * the callback runs. On success it stores the rows and re-applies the search filter; otherwise
     * it shows a message that matches the result code.
     */
    private void loadData() {
        mProgressDialog = new ProgressDialog(thisActivity());
        mProgressDialog.setTitle(R.string.loading_msg);
        mProgressDialog.show();
        // Each load closes its own dialog: a poll can start a new one before this one answers.
        final ProgressDialog progressDialog = mProgressDialog;
        WebServiceUtil webService = new WebServiceUtil(thisActivity());
        // The sort field and direction go to the service; the other two arguments are the same on
        // every call.
        webService.Monitor_Get_MonitorNew(200, 1, mOrder, mOrderType, new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception ex, JsonObject result) {
                // Dismissed before the result is checked, so the dialog also closes on failure.
                progressDialog.dismiss();
                mSwipeRefreshLayout.setRefreshing(false);
                // A null result is treated as a connection failure.
                if(result == null) {
                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.internet_err_msg);
                } else {
                    LogUtil.d(tag, "result=" + result.toString());
                    String resultCode = JsonUtil.getString(result, "Result", "");

                    // Only "1" counts as success, and in that case both the row definition and the
                    // rows are replaced.
                    if(resultCode.equals("1")) {
                        mRowDefine = JsonUtil.getJsonObject(result, "Row_Define");
                        mAllData = JsonUtil.getJsonArray(result, "Rows");
                        // Re-applies the current search text so that a refresh keeps the user's
                        // filter.
                        showList(mEtSearch.getText().toString().toLowerCase());
                    }
                    else {
                        // errMsg stays empty for "-1", whose own dialog sends the user to the
                        // login screen when tapped, so the check below shows no second warning.
                        // Codes 0, 2, 3 and 5 have their own messages, and any other code gets the
                        // generic error text.
                        String errMsg = "";
                        if(resultCode.equals("-1")) {
                            AlertUtil.showMessageBox(thisActivity(), R.string.alert_default_title, R.string.account_login_expired_msg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    toLogin();
                                }
                            });
                        } else if(resultCode.equals("0")) {
                            errMsg = getString(R.string.api_Get_MonitorNew_0);
                        } else if(resultCode.equals("2")) {
                            errMsg = getString(R.string.api_Get_MonitorNew_2);
                        } else if(resultCode.equals("3")) {
                            errMsg = getString(R.string.api_Get_MonitorNew_3);
                        } else if(resultCode.equals("5")) {
                            errMsg = getString(R.string.api_Get_MonitorNew_5);
                        } else {
                            errMsg = getString(R.string.unknown_error_msg);
                        }
                        if(!errMsg.isEmpty()) {
                            AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, errMsg);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the rows to display from mAllData. An empty keyword shows every row; otherwise only
     * rows whose lowercased car_no contains the keyword are kept. For example, keyword "ab" keeps
     * "XAB-12" because "xab-12" contains it. The caller must pass an already-lowercased keyword.
     */
    private void showList(String keyword) {
        JsonArray arrData;
        if(keyword.isEmpty()) {
            // Uses the very same array object as mAllData, not a copy.
            arrData = mAllData;
        }
        else {
            // 進行關鍵字搜尋
            arrData = new JsonArray();
            for(int i=0; i<mAllData.size(); i++) {
                JsonObject data = JsonUtil.getJsonObject(mAllData,i);
                // 以車號進行搜尋
                if(JsonUtil.getString(data, "car_no", "").toLowerCase().indexOf(keyword) != -1) {
                    arrData.add(data);
                }
            }
        }
        LogUtil.d(tag, "arrData.size()=" + arrData.size());
        // setData only swaps the reference, so the notify call is what redraws the list.
        mListAdapter.setData(arrData);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loads immediately; the first poll then fires one interval later.
        loadData();
        mHandler.postDelayed(mRunnable, mLoopTime);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops polling while the screen is not visible; onStart starts it again.
        mHandler.removeCallbacks(mRunnable);
    }

}
