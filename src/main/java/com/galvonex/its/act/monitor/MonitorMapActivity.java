/*
 * Shows every vehicle from a polled monitoring feed as markers on a Google map, and prints one
 * vehicle's details in a text panel. initViews asks for the map asynchronously. onStart fetches
 * data at once and then every fifteen seconds through a self-rescheduling Runnable that onStop
 * cancels. Map readiness and each successful load both call showData, which draws nothing until
 * both flags are set, so whichever arrives last triggers the first draw. Each draw removes the
 * previous markers and rebuilds the marker-to-row map that the click listener reads.
 */
package com.galvonex.its.act.monitor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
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
import com.google.maps.android.ui.IconGenerator;
import com.koushikdutta.async.future.FutureCallback;
import com.util.AlertUtil;
import com.util.JsonUtil;
import com.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MonitorMapActivity extends BaseActivity implements OnMapReadyCallback {

    //for debug
    private static final String tag = "monitor." + MonitorMapActivity.class.getSimpleName();

    private Button mBtnList;
    private Button mBtnMap;
    private GoogleMap mGoogleMap;
    /**
     * Maps a car-icon marker's id to the JSON row it was drawn from. Label markers are never
     * added, so clicks on them find no entry. It is replaced with a new map on every draw.
     */
    private HashMap mMapData;
    private MapFragment mapFragment;
    private TextView mTvContent;
    private Handler mHandler = new Handler();
    /**
     * Delay between polls in milliseconds: 15 * 1000 = 15000, so a new load starts about every
     * fifteen seconds while the activity is started.
     */
    private int mLoopTime = 15 * 1000;
    private ProgressDialog mProgressDialog;
    /**
     * Set once the map is ready; showData needs it because markers can only be added once
     * mGoogleMap holds a map.
     */
    private boolean mIsMapFinished = false;
    /**
     * Set by the first successful load and never cleared here, so later loads redraw as soon as
     * they return.
     */
    private boolean mIsLoadFinished = false;
    /**
     * Limits the camera jump and the first-row description to a single time per activity instance,
     * so redraws from polling do not pull the view away from where the user panned.
     */
    private boolean mIsLocateFinished = false;
    private JsonArray mAllData;
    /**
     * Every marker from the last draw, both labels and car icons, so the next draw can remove them
     * all before adding new ones.
     */
    private List<Marker> mListMarker = new ArrayList<Marker>();

    @Override
    protected int setLayout() {
        return R.layout.activity_monitor_map;
    }

    @Override
    protected Activity thisActivity() {
        return this;
    }

    @Override
    protected boolean showMenu() {
        return false;
    }

    @Override
    protected boolean showReturn() {
        return true;
    }

    @Override
    protected int setActionBarTitle() {
        return R.string.monitor_map_title;
    }

    @Override
    protected void getExtras() {
    }

    @Override
    protected void initViews() {
        mBtnList = (Button) findViewById(R.id.btnList);
        mBtnList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity(), MonitorListActivity.class);
                startActivity(intent);
            }
        });

        mBtnMap = (Button) findViewById(R.id.btnMap);
        // The map tab is the current page, so it is only shown as selected and gets no click
        // handler.
        mBtnMap.setSelected(true);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // onMapReady arrives later; until then mGoogleMap is null and showData waits on
        // mIsMapFinished.
        mapFragment.getMapAsync(this);

        mTvContent = (TextView) findViewById(R.id.tvContent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mGoogleMap = map;
        // 表示タイプ
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // リスナー
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {

                // Only car-icon markers are in mMapData. Returning true for a label marker
                // consumes the click, so the map's default centring and info window do not run and
                // the panel keeps its text.
                if(!mMapData.containsKey(marker.getId())) {
                    return true;
                }
                JsonObject obj = (JsonObject) mMapData.get(marker.getId());
                String carNo = JsonUtil.getString(obj, "car_no", "");
                String driverName = JsonUtil.getString(obj, "driver_name", "");
                int speed = JsonUtil.getInt(obj, "speed", 0);
                String addr = JsonUtil.getString(obj, "address", "");
                String obuStatus = JsonUtil.getString(obj, "obu_status", "");
                // Builds, for example, "ABC-123(D)" plus a full-width space, the speed title and
                // "40 km/h", then the address line, then the status line. The bracketed driver
                // part is left out when the name is empty.
                String desc = carNo;
                if(!driverName.isEmpty()) {
                    desc += "(" + driverName + ")";
                }
                desc += "　" + getString(R.string.title_speed) + "：" + speed + " km/h\n";
                desc += addr + "\n";
                desc += getString(R.string.title_obu_status) + "：" + obuStatus;

                mTvContent.setText(desc);
                return true;
            }
        });

        // Map readiness may come before or after the first load, so this sets its flag and tries
        // to draw; showData returns at once if no data is in yet.
        mIsMapFinished = true;
        showData();
    }

    /**
     * Shows a progress dialog and requests the monitor list with fixed arguments. On Result "1" it
     * stores Rows and draws. On "-1" it shows the login-expired message and goes to login when its
     * button is pressed. Other codes show a matching warning, falling back to a generic error
     * text.
     */
    private void loadData() {
        mProgressDialog = new ProgressDialog(thisActivity());
        mProgressDialog.setTitle(R.string.loading_msg);
        mProgressDialog.show();
        // Each load closes its own dialog: a poll can start a new one before this one answers.
        final ProgressDialog progressDialog = mProgressDialog;

        new WebServiceUtil(thisActivity()).Monitor_Get_MonitorNew(
                200, 1,
                "car_no", "asc",
                new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        progressDialog.dismiss();

                        // A null result is treated as a connection error whatever the exception
                        // was, and the markers from the previous draw stay on the map.
                        if (result == null) {
                            AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.internet_err_msg);
                            return;
                        }

                        LogUtil.d(tag, "result=" + result.toString());
                        String msg = "";
                        String Result = JsonUtil.getString(result, "Result", "");
                        if (Result.equals("1")) {
                            // Replaces the whole data set; showData redraws from it only if the
                            // map is already ready.
                            mAllData = JsonUtil.getJsonArray(result, "Rows");
                            mIsLoadFinished = true;
                            showData();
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
                                    msg = getString(R.string.api_Get_MonitorNew_0);
                                } else if (Result.equals("2")) {
                                    msg = getString(R.string.api_Get_MonitorNew_2);
                                } else if (Result.equals("3")) {
                                    msg = getString(R.string.api_Get_MonitorNew_3);
                                } else if (Result.equals("5")) {
                                    msg = getString(R.string.api_Get_MonitorNew_5);
                                } else {
                                    msg = getString(R.string.unknown_error_msg);
                                }

                                if(!msg.isEmpty()) {
                                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, msg);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Redraws all markers from mAllData once both the map and at least one load are done. Each row
     * becomes a rotated label with the car number plus a car icon at the same position.
     */
    private void showData() {
        if(mIsMapFinished && mIsLoadFinished) {

            //clear all
            for (int idx = 0; idx < mListMarker.size(); idx++) {
                mListMarker.get(idx).remove();
            }
            mListMarker = new ArrayList<Marker>();
            mMapData = new HashMap();

            for (int idx = 0; idx < mAllData.size(); idx++) {
                JsonObject obj = JsonUtil.getJsonObject(mAllData, idx);
                String carNo = JsonUtil.getString(obj, "car_no", "");
                String driverName = JsonUtil.getString(obj, "driver_name", "");
                // Rows without lon or lat fall back to fixed default coordinates instead of
                // failing.
                double lon = JsonUtil.getDouble(obj, "lon", 121.5615012);
                double lat = JsonUtil.getDouble(obj, "lat", 25.0854061);
                int speed = JsonUtil.getInt(obj, "speed", 0);
                String addr = JsonUtil.getString(obj, "address", "");
                String direction = JsonUtil.getString(obj, "direction", "");
                // Marker rotation comes from the direction text and the icon resource from the
                // status text, both through EfmsUtil.
                int rotation = EfmsUtil.getCarDirection(direction);
                String obuStatus = JsonUtil.getString(obj, "obu_status", "");

                int resource = EfmsUtil.getCarResource(obuStatus);

                // label marker showing the car number
                IconGenerator iconFactory = new IconGenerator(this);
                // The bubble is turned 90 degrees while its content is turned back by -90, so the
                // number stays upright inside a rotated bubble.
                iconFactory.setRotation(90);
                iconFactory.setContentRotation(-90);

                // Anchor U is lowered by 0.2, shifting the label sideways by a fifth of its width
                // from the point, so it sits beside the car icon rather than on it.
                Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(lat, lon))
                        .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(carNo)))
                        .anchor(iconFactory.getAnchorU() - 0.2f, iconFactory.getAnchorV()));

                mListMarker.add(marker);

                // car icon marker; only this one reacts to clicks
                marker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(lat, lon))
                        .icon(BitmapDescriptorFactory.fromResource(resource))
                        .rotation(rotation)
                        .anchor(0.5f, 0.5f));

                mListMarker.add(marker);
                // Only the car icon's id is stored, so onMarkerClick answers for it and ignores
                // the label.
                mMapData.put(marker.getId(), obj);

                // On the first draw only, the camera moves to the first row at zoom 15, and that
                // row's details fill the panel in the same format as a marker click.
                if(!mIsLocateFinished) {
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15));
                    mIsLocateFinished = true;

                    String desc = carNo;
                    if(!driverName.isEmpty()) {
                        desc += "(" + driverName + ")";
                    }
                    desc += "　" + getString(R.string.title_speed) + "：" + speed + " km/h\n";
                    desc += addr + "\n";
                    desc += getString(R.string.title_obu_status) + "：" + obuStatus;

                    mTvContent.setText(desc);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Loads immediately and schedules the next poll. onStop removes the pending poll, so each
        // return to the activity starts one fresh cycle.
        loadData();
        mHandler.postDelayed(mRunnable, mLoopTime);
    }

    @Override
    protected void onStop() {
        super.onStop();

        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Each run loads and then posts itself again, so polling continues until removeCallbacks runs
     * in onStop.
     */
    Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            loadData();
            mHandler.postDelayed(this, mLoopTime);
        }
    };
}
