/*
 * Shows a vehicle's recorded track for a chosen time range on a Google Map and replays it point by
 * point. The query values come from the intent extras or from the result of RecordSearchActivity,
 * and loadData fetches the matching rows through WebServiceUtil. Two flags let showData draw the
 * route line only after both the map and the data are ready. showMarker moves one car marker and
 * rewrites the text panel for a single row. A Handler-posted runnable steps mPlayIndex through the
 * rows every mPlayInterval milliseconds under control of the Play, Pause and Stop buttons.
 */
package com.galvonex.its.act.record;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.util.AlertUtil;
import com.util.JsonUtil;
import com.util.LogUtil;

public class RecordMapActivity extends BaseActivity implements OnMapReadyCallback {

    private static final String tag = "record.RecordMapActivity";

    /**
     * Request code passed to startActivityForResult from both onCreate and the search menu item;
     * onActivityResult acts only on this code when it comes back with RESULT_OK.
     */
    public static final int REQUEST_SEARCH = 1;

    private MapFragment mapFragment;
    private GoogleMap mGoogleMap;

    private Button mBtnList;
    private Button mBtnMap;

    private ProgressDialog mProgressDialog;

    /**
     * Created when the activity is constructed, so it posts to that thread's looper and the replay
     * steps run where they may touch the marker and text view.
     */
    private Handler handler = new Handler();
    /**
     * Query values shared by the extras, the search result, loadData and the list button; they
     * start empty so onCreate can tell that nothing was supplied.
     */
    private String mCarNo = "";
    private String mObuID = "";
    private String mStartTime = "";
    private String mEndTime = "";
    /**
     * Rows of the last successful load, starting empty so the replay code sees size 0 before any
     * data arrives.
     */
    private JsonArray mAllData = new JsonArray();
    private boolean mIsMapFinished = false;
    private boolean mIsLoadFinished = false;
    /**
     * One marker and one route line, reused across searches: the marker is moved rather than
     * recreated, and the old line is removed before a new one is added.
     */
    private Marker mMarker = null;
    private Polyline mPolyline = null;
    /**
     * Index of the row the replay currently shows; 0 is the first row, which showData places.
     */
    private int mPlayIndex = 0;
    /**
     * Delay in milliseconds between replay steps; with 1000 and 50 rows, the marker reaches row 49
     * about 49 seconds after Play.
     */
    private int mPlayInterval = 1000;

    private TextView mTvContent;
    private ImageButton mBtnPlay;
    private ImageButton mBtnPause;
    private ImageButton mBtnStop;

    @Override
    protected void getExtras() {
        // The same four keys, including the capitalised time keys, are written by the list button
        // and read from the search result.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            mCarNo = bundle.getString("car_no");
            mObuID = bundle.getString("obu_id");
            mStartTime = bundle.getString("Start_time");
            mEndTime = bundle.getString("End_time");
        }
    }

    @Override
    protected void initViews() {
        mBtnList = (Button)findViewById(R.id.btnList);
        mBtnList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the current query unchanged so the list screen shows the same records
                // as this map.
                Intent intent = new Intent(thisActivity(), RecordListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("car_no", mCarNo);
                bundle.putString("obu_id", mObuID);
                bundle.putString("Start_time", mStartTime);
                bundle.putString("End_time", mEndTime);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        mBtnMap = (Button)findViewById(R.id.btnMap);
        mBtnMap.setSelected(true);

        mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady, so the lookups below can run before mGoogleMap
        // is set.
        mapFragment.getMapAsync(this);

        mTvContent = (TextView)findViewById(R.id.tvContent);

        mBtnPlay = (ImageButton)findViewById(R.id.btnPlay);
        // The replay buttons stay disabled until showData enables them, which happens only after
        // both the map and the data are ready, so their handlers never reach showMarker while
        // mGoogleMap is unset.
        mBtnPlay.setEnabled(false);
        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button selects itself and deselects the other two, swapping in the _act
                // image only for itself, so exactly one of the three shows as active.
                mBtnPlay.setSelected(true);
                mBtnPlay.setImageResource(R.drawable.btn_play_act);
                mBtnPause.setSelected(false);
                mBtnPause.setImageResource(R.drawable.btn_pause);
                mBtnStop.setSelected(false);
                mBtnStop.setImageResource(R.drawable.btn_stop);
                doPlay();
            }
        });

        mBtnPause = (ImageButton)findViewById(R.id.btnPause);
        mBtnPause.setEnabled(false);
        mBtnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnPlay.setSelected(false);
                mBtnPlay.setImageResource(R.drawable.btn_play);
                mBtnPause.setSelected(true);
                mBtnPause.setImageResource(R.drawable.btn_pause_act);
                mBtnStop.setSelected(false);
                mBtnStop.setImageResource(R.drawable.btn_stop);
                doPause();
            }
        });

        mBtnStop = (ImageButton)findViewById(R.id.btnStop);
        mBtnStop.setEnabled(false);
        mBtnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnPlay.setSelected(false);
                mBtnPlay.setImageResource(R.drawable.btn_play);
                mBtnPause.setSelected(false);
                mBtnPause.setImageResource(R.drawable.btn_pause);
                mBtnStop.setSelected(true);
                mBtnStop.setImageResource(R.drawable.btn_stop_act);
                doStop();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If any of the three query values is still empty here, the search screen is opened to
        // collect them and the answer returns through onActivityResult; otherwise the load starts
        // at once.
        if (mObuID.isEmpty() || mStartTime.isEmpty() || mEndTime.isEmpty()) {
            Intent intent = new Intent(thisActivity(), RecordSearchActivity.class);
            startActivityForResult(intent, REQUEST_SEARCH);
        } else {
            setPageTitle(mCarNo);
            loadData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_record, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The flag is set before showData is called, so if the rows already arrived the route is
        // drawn now; otherwise the load callback draws it later.
        mIsMapFinished = true;
        showData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search item reopens the search screen; a confirmed search replaces the current query
        // in onActivityResult.
        if (id == R.id.action_search) {
            Intent intent = new Intent(thisActivity(), RecordSearchActivity.class);
            startActivityForResult(intent, REQUEST_SEARCH);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled search or any other request code leaves the current query and route
        // untouched.
        if ((requestCode == REQUEST_SEARCH) && (resultCode == Activity.RESULT_OK)) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                mCarNo = bundle.getString("car_no");
                setPageTitle(mCarNo);
                mObuID = bundle.getString("obu_id");
                mStartTime = bundle.getString("Start_time");
                mEndTime = bundle.getString("End_time");
                // mIsLoadFinished stays set from an earlier load, so when this reload succeeds
                // showData redraws at once and replaces the old route.
                loadData();
            }
        }
    }

    private void loadData() {
        // A new dialog is made for each load and dismissed first in the callback, whatever the
        // outcome.
        mProgressDialog = new ProgressDialog(thisActivity());
        mProgressDialog.setTitle(R.string.loading_msg);
        mProgressDialog.show();

        WebServiceUtil svc = new WebServiceUtil(thisActivity());
        svc.Monitor_Get_MonitorRecord(mObuID, mStartTime, mEndTime, new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                mProgressDialog.dismiss();

                // A null result, such as when the request fails, shows the connection error
                // message instead of reading any fields.
                if (result == null) {
                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.internet_err_msg);
                } else {
                    LogUtil.d(tag, "result=" + result.toString());

                    // The code is read as a string with an empty default, so a response without
                    // Result falls through to the unknown-error message, just as an unlisted code
                    // such as "3" does.
                    String Result = JsonUtil.getString(result, "Result", "");
                    if (Result.equals("1")) {            // 成功
                        // Replaces the previous rows entirely; playback does not restart here but
                        // in showData.
                        mAllData = JsonUtil.getJsonArray(result, "Rows");
                        LogUtil.d(tag, "mAllData.size()=" + mAllData.size());
                        mIsLoadFinished = true;
                        showData();
                    } else {
                        String msg = "";
                        // This case shows its own box whose OK button leads to toLogin, and leaves
                        // msg empty so the check below adds no second box.
                        if (Result.equals("-1")) {   // 帳號在別處登入或尚未登入
                            AlertUtil.showMessageBox(thisActivity(), R.string.alert_default_title,
                                    R.string.account_login_expired_msg,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            toLogin();
                                        }
                                    });
                        } else if (Result.equals("0")) {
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
                        if (!msg.isEmpty()) {
                            AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, msg);
                        }
                    }
                }
            }
        });
    }

    private void showData() {
        // Runs from both onMapReady and the load callback, and draws only once both flags are set,
        // so whichever of the two finishes second draws the route. Neither flag is ever cleared.
        // A new search replaces the route drawn before and starts playback from its first row.
        if (mIsMapFinished && mIsLoadFinished) {
            mPlayIndex = 0;
            PolylineOptions mTrafficPolylineOptions = new PolylineOptions();
            for (int i = 0; i < mAllData.size(); i++) {
                JsonObject jsonObject = JsonUtil.getJsonObject(mAllData, i);
                // A row without lon or lat still adds a point, at fixed default coordinates.
                double lng = JsonUtil.getDouble(jsonObject, "lon", 121.5615012);
                double lat = JsonUtil.getDouble(jsonObject, "lat", 25.0854061);
                mTrafficPolylineOptions.add(new LatLng(lat, lng));

                // Only the first row places the marker and fills the text panel; the other rows
                // only extend the line.
                if (i == 0) {           // 第1筆
                    showMarker(jsonObject);
                }
            }
            mTrafficPolylineOptions.color(Color.BLUE);
            mTrafficPolylineOptions.width(10);
            if (mPolyline != null) {
                mPolyline.remove();
            }
            mPolyline = mGoogleMap.addPolyline(mTrafficPolylineOptions);

            // The replay buttons are enabled only after the line has been added.
            mBtnPlay.setEnabled(true);
            mBtnPause.setEnabled(true);
            mBtnStop.setEnabled(true);
        }
    }

    private void showMarker(JsonObject jsonObject) {
        String obu_status = JsonUtil.getString(jsonObject, "obu_status", "");
        // Missing fields fall back to defaults, so a row without speed shows 0 km/h and a missing
        // address leaves an empty line.
        int speed = JsonUtil.getInt(jsonObject, "speed", 0);
        String address = JsonUtil.getString(jsonObject, "address", "");
        double lng = JsonUtil.getDouble(jsonObject, "lon", 121.5615012);
        double lat = JsonUtil.getDouble(jsonObject, "lat", 25.0854061);
        String gps_time = JsonUtil.getString(jsonObject, "gps_time", "");
        String direction = JsonUtil.getString(jsonObject, "direction", "");

        // EfmsUtil turns the direction string into an integer that becomes the marker's rotation
        // in degrees.
        int iDirection = EfmsUtil.getCarDirection(direction);

        String content = "";
        // The panel has three lines: status and speed, then the address, then the GPS time.
        content += getString(R.string.title_obu_status) + "：" + obu_status + "　"
                + getString(R.string.title_speed) + "：" + speed + " km/h" + "\n";
        content += address + "\n";
        content += getString(R.string.title_gps_time) + "：" + gps_time;
        mTvContent.setText(content);

        // The icon is chosen from the status, so the marker's look can change from row to row
        // during replay.
        int resId = EfmsUtil.getCarResource(obu_status);
        // The first call creates the marker; later calls move, re-icon and rotate that same
        // marker, so only one car marker exists.
        if (mMarker == null) {
            mMarker = mGoogleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(lat, lng))
                            .title(mCarNo)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(resId))
                            .rotation(iDirection)
            );
        } else {
            mMarker.setPosition(new LatLng(lat, lng));
            mMarker.setIcon(BitmapDescriptorFactory.fromResource(resId));
            mMarker.setRotation(iDirection);
        }
        // The camera jumps without animation to each shown point at zoom 15, keeping the car in
        // view as it moves.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
    }

    private void doPlay() {     // 播放
        // The first step fires after one interval, not at once. A second Play while playing
        // restarts that wait instead of starting a second chain.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, mPlayInterval);
    }

    private void doPause() {    // 暫停
        handler.removeCallbacks(runnable);
    }

    private void doStop() {     // 停止
        // Pending steps are cancelled before the reset, so a queued step cannot move the marker to
        // row 1 right after Stop.
        handler.removeCallbacks(runnable);

        mPlayIndex = 0;
        // With no rows (size 0) there is nothing to show; otherwise the first row is shown again.
        if (mPlayIndex >= mAllData.size()) {
            return;
        }
        showMarker(JsonUtil.getJsonObject(mAllData, mPlayIndex));
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The index grows before the row is read, because row 0 is already on screen; with 3
            // rows the steps show rows 1 and 2, and the third step reaches 3 and ends.
            mPlayIndex += 1;
            // After the last row the index stays at the array size, so Play does nothing more
            // until Stop or a new search resets it to 0.
            if (mPlayIndex >= mAllData.size()) {
                handler.removeCallbacks(runnable);
            } else {
                JsonObject jsonObject = JsonUtil.getJsonObject(mAllData, mPlayIndex);
                showMarker(jsonObject);

                // Each step schedules the next, so the chain continues until the rows run out or
                // Pause, Stop or onDestroy removes it.
                handler.postDelayed(runnable, mPlayInterval);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Playback ends with the screen.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    protected int setLayout() {
        // This layout holds every view that initViews looks up by id, including the map fragment.
        return R.layout.activity_record_map;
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
        return R.string.record_title;
    }

    @Override
    protected Activity thisActivity() {
        // Used as the context for the intents, dialogs and the web service call in this class.
        return this;
    }
}
