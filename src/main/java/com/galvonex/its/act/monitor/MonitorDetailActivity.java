/*
 * Shows one vehicle on a map with a speed, address and status summary, and keeps that view fresh.
 * Values first come from intent extras. After that, a timer calls loadData every 15 seconds while
 * the activity is started, and each response is drawn by showMap. showMap always updates the text
 * but only touches the map once onMapReady has set mIsMapFinished. At startup, a camera-ID request
 * fills two pages of at most four and then another page of the rest, which feed the video buttons.
 * The message icon opens a dialog that broadcasts text to this vehicle.
 */
package com.galvonex.its.act.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.its.act.R;
import com.galvonex.its.act.base.BaseActivity;
import com.galvonex.its.act.util.EfmsUtil;
import com.galvonex.its.act.util.WebServiceUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.util.AlertUtil;
import com.util.JsonUtil;
import com.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class MonitorDetailActivity extends BaseActivity implements OnMapReadyCallback {

    private static final String tag = "monitor.MonitorDetailActivity";

    private MapFragment mapFragment;
    private GoogleMap mGoogleMap;
    private ImageView mIvLocation;
    private ImageView mIvMessage;
    private TextView mTvContent;

    /**
     * Holds the camera IDs from the last camera response, each prefixed with "0". VideoPage1 gets
     * the first four and VideoPage2 the remainder, and these lists are passed to the video screen.
     */
    private ArrayList<String> cameraID_List = new ArrayList<>();
    private ArrayList<String> VideoPage1=new ArrayList<>();
    private ArrayList<String> VideoPage2=new ArrayList<>();

    private String mObuId = "";
    private String mCarNo = "";
    private String mDriverName = "";
    private String mObuStatus = "";
    private String mGpsStatus = "";
    private int mSpeed = 0;
    private String mAddress = "";
    /**
     * Starting coordinates, used only when the intent has no extras at all.
     */
    private double mLon = 121.5615012, mLat = 25.0854061;
    private String mReportTime = "";
    private int mDirection = 0;

    /**
     * Set true in onMapReady. Until then, mGoogleMap is null and every map call is skipped.
     */
    private boolean mIsMapFinished = false;
    /**
     * Created on the first showMap after the map is ready, then moved and restyled in place so
     * only one marker exists.
     */
    private Marker mMarker = null;

    private Handler mHandler = new Handler();
    /**
     * Polling interval in milliseconds: 15 × 1000 = 15000.
     */
    private int mLoopTime = 15 * 1000;


    @Override
    protected Activity thisActivity() {
        return this;
    }

    @Override
    protected int setActionBarTitle() {
        return R.string.monitor_map_title;
    }

    @Override
    protected int setLayout() {
        return R.layout.activity_monitor_detail;
    }

    @Override
    protected boolean showReturn() {
        return true;
    }

    @Override
    protected boolean showMenu() {
        return false;
    }

    @Override
    protected void getExtras() {
        // BaseActivity.onCreate calls this before initViews, so mObuId is set in time for the
        // camera request. If extras exist but lack "lon" or "lat", getDouble yields 0.0 rather
        // than the defaults.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mObuId = b.getString("obu_id");
            mCarNo = b.getString("car_no");
            mDriverName = b.getString("driver_name");
            mLon = b.getDouble("lon");
            mLat = b.getDouble("lat");
            mReportTime = b.getString("report_time");
            mSpeed = b.getInt("speed");
            mAddress = b.getString("address");
            mDirection = b.getInt("direction");
            mObuStatus = b.getString("obu_status");
            mGpsStatus = b.getString("gps_status");
        }

    }

    @Override
    protected void initViews() {
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously, and onMapReady receives it later.
        mapFragment.getMapAsync(this);

        mIvLocation = (ImageView) findViewById(R.id.ivLocation);
        mIvLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored until the map is ready, because mGoogleMap is still null.
                if (mIsMapFinished) {
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mLat, mLon)));
                }
            }
        });
        mIvMessage = (ImageView) findViewById(R.id.ivMessage);
        mIvMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View dialogView = LayoutInflater.from(thisActivity()).inflate(R.layout.dialog_monitor_message, null);
                new AlertDialog.Builder(thisActivity())
                        .setTitle(R.string.monitor_send_message)
                        .setView(dialogView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // An empty message shows a warning and is not sent. Otherwise it
                                // goes to sendMessage.
                                String message = ((EditText)dialogView.findViewById(R.id.etMessage)).getText().toString();
                                if (message.isEmpty()) {
                                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.monitor_message_is_empty);
                                    return;
                                }
                                sendMessage(message);
                            }
                        })
                        .show();
            }
        });
        mTvContent = (TextView) findViewById(R.id.tvContent);

        WebServiceUtil mWebService = new WebServiceUtil(thisActivity());
        // Requests this vehicle's camera IDs once per creation. Its callback also installs both
        // video button listeners.
        mWebService.Video_Get_ObuCamID(mObuId, new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // A null result returns before the listeners below are attached, so both video
                // buttons stay inert.
                if (result == null) {
                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.internet_err_msg);
                    return;
                }
                LogUtil.v(tag, "Result=" + result.toString());

                String Result = JsonUtil.getString(result,"Result","");
                Button btnMonitorCarVideo=(Button)findViewById(R.id.btnMonitorCarVideo);
                Button btnMonitorCarVideo2=(Button)findViewById(R.id.btnMonitorCarVideo2);
                if (Result.equals("1")) {
                    String camIDs = JsonUtil.getString(result,"camID","");
                    // An empty camID means no cameras; split would give one empty ID.
                    cameraID_List = camIDs.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(camIDs.split(",")));

                    // Prefixes each ID with "0": "12,34" becomes ["012", "034"].
                    for(int i=0;i<cameraID_List.size();i++){
                        cameraID_List.set(i, "0" + cameraID_List.get(i));
                    }

                    // Example: with 6 IDs, page 1 gets IDs 0–3 and is labelled "(4)", and page 2
                    // gets IDs 4–5 and is labelled "(2)". With 3 IDs, only the first button shows
                    // "(3)". With 0 IDs, both buttons are hidden.
                    int listSize = cameraID_List.size();
                    if(listSize ==0) {
                        btnMonitorCarVideo.setVisibility(View.INVISIBLE);
                        btnMonitorCarVideo2.setVisibility(View.INVISIBLE);
                    }
                    else if (listSize > 4){
                        btnMonitorCarVideo.setText("(4)");
                        for (int i = 0; i < 4; i++) {
                            VideoPage1.add(cameraID_List.get(i));
                        }
                        btnMonitorCarVideo2.setText("(" + (listSize-4) + ")");
                        for (int i = 4; i < cameraID_List.size(); i++) {
                            VideoPage2.add(cameraID_List.get(i));
                        }
                        btnMonitorCarVideo.setVisibility(View.VISIBLE);
                        btnMonitorCarVideo2.setVisibility(View.VISIBLE);
                    }
                    else {
                        btnMonitorCarVideo.setText("(" + listSize + ")");
                        for (int i = 0; i < cameraID_List.size(); i++) {
                            VideoPage1.add(cameraID_List.get(i));
                        }
                        btnMonitorCarVideo.setVisibility(View.VISIBLE);
                        btnMonitorCarVideo2.setVisibility(View.INVISIBLE);
                    }
                }else {
                    // Failure codes only pick a log message; the user sees both buttons hidden and
                    // no dialog.
                    String errMsg = "";
                    if (Result.equals("-1")) {
                        errMsg = getString(R.string.api_Get_Video_1);
                    } else if (Result.equals("0")) {
                        errMsg = getString(R.string.api_Get_Video_0);
                    } else if (Result.equals("2")) {
                        errMsg = getString(R.string.api_Get_Video_2);
                    } else if (Result.equals("3")) {
                        errMsg = getString(R.string.api_Get_Video_3);
                    }else if (Result.equals("4")) {
                        errMsg = getString(R.string.api_Get_Video_4);
                    } else {
                        errMsg = "非預期錯誤";
                    }

                    LogUtil.v(tag, "errMsg=" + errMsg);
                    btnMonitorCarVideo.setVisibility(View.INVISIBLE);
                    btnMonitorCarVideo2.setVisibility(View.INVISIBLE);
                }

                // Listeners are attached after either branch, so a hidden button still gets one.
                // Each passes the vehicle ID and its page of camera IDs as extras.
                findViewById(R.id.btnMonitorCarVideo).setOnClickListener(unused -> {
                    Intent intent = new Intent(thisActivity(), MonitorCarVideoActivity.class);
                    intent.putExtra("mObuID",mObuId);
                    intent.putExtra("mCamIDs",VideoPage1);
                    startActivity(intent);
                });
                findViewById(R.id.btnMonitorCarVideo2).setOnClickListener(unused -> {
                    Intent intent = new Intent(thisActivity(), MonitorCarVideoActivity.class);
                    intent.putExtra("mObuID",mObuId);
                    intent.putExtra("mCamIDs",VideoPage2);
                    startActivity(intent);
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already run getExtras, so mCarNo holds the intent's car number when
        // it replaces the resource title.
        super.onCreate(savedInstanceState);

        setPageTitle(mCarNo);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Centres on the last known position at zoom 15, then marks the map ready so showMap can
        // place the marker.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLat, mLon), 15));
        mIsMapFinished = true;
        showMap();
    }

    private void loadData() {
        WebServiceUtil mWebService = new WebServiceUtil(thisActivity());
        // Called only from mRunnable. The response's first row replaces the position, speed,
        // address, direction and statuses.
        mWebService.Monitor_Get_MonitorNew(mObuId, 100, 1, "car_no", "asc", new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (result == null) {
                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.internet_err_msg);
                    return;
                }
                LogUtil.d(tag, "result=" + result.toString());
                String Result = JsonUtil.getString(result, "Result", "");
                if (Result.equals("1")) {
                    JsonArray rows = JsonUtil.getJsonArray(result,"Rows");
                    // Only the first row is used.
                    JsonObject data = JsonUtil.getJsonObject(rows, 0);
                    // Each read passes the current value as its fallback. Direction is the
                    // exception: it is recomputed from the row's string via EfmsUtil, with "" when
                    // absent.
                    mLon = JsonUtil.getDouble(data, "lon", mLon);
                    mLat = JsonUtil.getDouble(data, "lat", mLat);
                    mSpeed = JsonUtil.getInt(data, "speed", mSpeed);
                    mAddress = JsonUtil.getString(data, "address", mAddress);
                    mDirection = EfmsUtil.getCarDirection(JsonUtil.getString(data, "direction", ""));
                    mObuStatus = JsonUtil.getString(data, "obu_status", mObuStatus);
                    mGpsStatus = JsonUtil.getString(data, "gps_status", mGpsStatus);

                    showMap();
                }
                else {
                    String msg = "";
                    if (Result.equals("-1")) {
                        // Result "-1" means the login expired. The dialog's button calls toLogin,
                        // and msg stays empty, so no second warning follows.
                        AlertUtil.showMessageBox(thisActivity(), R.string.alert_default_title, R.string.account_login_expired_msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                toLogin();
                            }
                        });
                    }
                    else if (Result.equals("0")) {
                        msg = getString(R.string.api_Get_MonitorNew_0);
                    }
                    else if (Result.equals("2")) {
                        msg = getString(R.string.api_Get_MonitorNew_2);
                    }
                    else if (Result.equals("3")) {
                        msg = getString(R.string.api_Get_MonitorNew_3);
                    }
                    else if (Result.equals("5")) {
                        msg = getString(R.string.api_Get_MonitorNew_5);
                    }
                    else {
                        msg = getString(R.string.unknown_error_msg);
                    }
                    // An empty msg happens only in the "-1" case, which has already shown its own
                    // dialog.
                    if (!msg.isEmpty()) {
                        AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, msg);
                    }
                }
            }
        });
    }

    private void sendMessage(String message) {
        WebServiceUtil mWebService = new WebServiceUtil(thisActivity());
        // Sends the typed text for this vehicle and reports the outcome in a dialog. "-1" again
        // leads back to login.
        mWebService.Dispatch_Send_BroadCastMsg(mObuId, message, new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (result == null) {
                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.internet_err_msg);
                    return;
                }
                LogUtil.d(tag, "result=" + result.toString());
                String Result = JsonUtil.getString(result, "Result", "");
                if (Result.equals("1")) {
                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_success_title, R.string.monitor_send_message_sus);
                }
                else {
                    String msg = "";
                    if (Result.equals("-1")) {
                        AlertUtil.showMessageBox(thisActivity(), R.string.alert_default_title, R.string.account_login_expired_msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                toLogin();
                            }
                        });
                    }
                    else if (Result.equals("2")) {
                        msg = getString(R.string.api_Send_BroadCastMsg_2);
                    }
                    else if (Result.equals("4")) {
                        msg = getString(R.string.api_Send_BroadCastMsg_4);
                    }
                    else if (Result.equals("11")) {
                        msg = getString(R.string.api_Send_BroadCastMsg_11);
                    }
                    else {
                        msg = getString(R.string.unknown_error_msg);
                    }
                    if (!msg.isEmpty()) {
                        AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, msg);
                    }
                }
            }
        });
    }

    private void showMap() {
        // Builds the summary text, for example: car number, then "(driver)" if a driver name is
        // known, a full-width space, the speed label with "60 km/h", then the address line and the
        // OBU status line.
        String driver = "";
        if (!mDriverName.isEmpty()) {
            driver = "(" + mDriverName + ")";
        }
        String content = mCarNo + driver + "　";
        content += getString(R.string.title_speed) + "：" + mSpeed + " km/h\n";
        content += mAddress + "\n";
        content += getString(R.string.title_obu_status) + "：" + mObuStatus;
        mTvContent.setText(content);

        // Before the map is ready, only the text changes, and onMapReady calls this again later.
        if (mIsMapFinished) {
            // The icon is chosen from the OBU status, and the marker is rotated by mDirection
            // around its centre anchor (0.5, 0.5).
            int drawableId = EfmsUtil.getCarResource(mObuStatus);
            if (mMarker == null) {
                mMarker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(mLat, mLon))
                        .title(mCarNo)
                        .anchor(0.5f,0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(drawableId))
                        .rotation(mDirection));
            }
            else {
                mMarker.setPosition(new LatLng(mLat, mLon));
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(drawableId));
                mMarker.setRotation(mDirection);
            }
            // The camera follows the vehicle on every refresh, so manual panning is undone on the
            // next update.
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mLat, mLon)));
        }
    }

    /**
     * Refreshes the data, then reschedules itself, so one post keeps a 15-second loop running
     * until it is removed.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            loadData();
            mHandler.postDelayed(this, mLoopTime);
        }
    };

    @Override
    protected void onStart() {
        // The first refresh comes 15 seconds after the activity starts. Until then, the intent
        // values are shown.
        super.onStart();
        //定時更新
        mHandler.postDelayed(mRunnable, mLoopTime);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the polling loop so no requests run while the activity is not visible. onStart
        // restarts it.
        mHandler.removeCallbacks(mRunnable);
    }

}
