/*
 * Plays one live HLS stream per camera id from the intent extras and keeps those streams alive
 * while the screen is started. initViews adds a VideoView per camera and requests its stream. A
 * reply with Result "1" records its urlToken and starts playback; any other code shows a message
 * through showVideoError. mRunnable is posted in onStart and removed in onStop; it calls
 * keepUrlLive and reposts itself, so each recorded token is pinged every mKeepTime ms.
 */
package com.galvonex.its.act.monitor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.galvonex.its.act.R;
import com.galvonex.its.act.base.BaseActivity;
import com.galvonex.its.act.util.WebServiceUtil;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.util.AlertUtil;
import com.util.JsonUtil;
import com.util.LogUtil;

import java.util.ArrayList;

/**
 * Live video of one vehicle: one VideoView per camera id of the page it is given. While the screen
 * is started, every stream URL is kept alive each mKeepTime ms.
 */
public class MonitorCarVideoActivity extends BaseActivity {

    private static final String tag = "monitor.MonitorCarVideoActivity";

    private LinearLayout mLlVideo;
    private String mObuID = "";
    private ArrayList<String> mCamIDs = new ArrayList<>();
    /**
     * urlTokens of the streams that are playing; a token the server no longer keeps is dropped.
     */
    private ArrayList<String> mUrlTokens = new ArrayList<>();

    /**
     * A Handler built without a looper binds to the thread that creates the activity, so mRunnable
     * runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * 30 * 1000 = 30000 ms, the stream URLs are kept alive every 30 seconds.
     */
    private int mKeepTime = 30 * 1000;

    /**
     * Reposting itself after each round is what makes the keep-alive repeat; the chain lasts until
     * onStop removes it.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            keepUrlLive();
            mHandler.postDelayed(this, mKeepTime);
        }
    };

    @Override
    protected Activity thisActivity() {
        return this;
    }

    @Override
    protected int setActionBarTitle() {
        return R.string.monitor_car_video_title;
    }

    @Override
    protected int setLayout() {
        return R.layout.activity_monitor_car_video;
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
        Bundle b = getIntent().getExtras();
        // Without extras, mObuID stays "" and mCamIDs stays empty, so no video view is created.
        if (b != null) {
            mObuID = b.getString("mObuID");
            mCamIDs = b.getStringArrayList("mCamIDs");
        }
    }

    @Override
    protected void initViews() {
        mLlVideo = (LinearLayout) findViewById(R.id.llVideo);

        WebServiceUtil mWebService = new WebServiceUtil(thisActivity());
        for (String camID : mCamIDs) {
            final VideoView videoView = new VideoView(thisActivity());
            // Height 0 with weight 1 splits the layout's space evenly, so four cameras each get a
            // quarter.
            mLlVideo.addView(videoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            // Replies can arrive in any order, so mUrlTokens follows completion order rather than
            // camera order.
            mWebService.Video_Get_LiveStream(mObuID, camID, "hls", new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> response) {
                    JsonObject result = response == null ? null : response.getResult();
                    // A failed request gives a null response or result. The message box is shown,
                    // that camera's view stays blank, and no token is recorded.
                    if (result == null) {
                        AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.internet_err_msg);
                        return;
                    }
                    LogUtil.d(tag, "result=" + result.toString());
                    String Result = JsonUtil.getString(result, "Result", "");
                    if (Result.equals("1")) {
                        // The token is added before playback starts, so the next keep-alive round
                        // includes this stream. A reply without urlToken adds "".
                        mUrlTokens.add(JsonUtil.getString(result, "urlToken", ""));
                        videoView.setVideoURI(Uri.parse(JsonUtil.getString(result, "url", "")));
                        videoView.start();
                    } else {
                        showVideoError(Result);
                    }
                }
            });
        }
    }

    private void keepUrlLive() {
        WebServiceUtil mWebService = new WebServiceUtil(thisActivity());
        // Each round sends one request per token; with no tokens, nothing is sent.
        for (final String urlToken : mUrlTokens) {
            mWebService.Video_Get_KeepUrlLive(urlToken, new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // On a network failure the token is kept, so the stream is pinged again next
                    // round.
                    if (result == null) {
                        AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.internet_err_msg);
                        return;
                    }
                    LogUtil.d(tag, "result=" + result.toString());
                    String Result = JsonUtil.getString(result, "Result", "");
                    if (!Result.equals("1")) {
                        // Dropping the token stops further pings for that stream; its VideoView is
                        // left untouched.
                        mUrlTokens.remove(urlToken);
                        showVideoError(Result);
                    }
                }
            });
        }
    }

    private void showVideoError(String Result) {
        // Maps the server's Result code to its message. Any other code, including the "" default
        // for a missing field, gives unknown_error_msg.
        String msg;
        if (Result.equals("-1")) {
            msg = getString(R.string.api_Get_Video_1);
        } else if (Result.equals("0")) {
            msg = getString(R.string.api_Get_Video_0);
        } else if (Result.equals("2")) {
            msg = getString(R.string.api_Get_Video_2);
        } else if (Result.equals("3")) {
            msg = getString(R.string.api_Get_Video_3);
        } else if (Result.equals("4")) {
            msg = getString(R.string.api_Get_Video_4);
        } else if (Result.equals("99")) {
            msg = getString(R.string.api_Get_Video_99);
        } else {
            msg = getString(R.string.unknown_error_msg);
        }
        AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, msg);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first round runs one full mKeepTime after the screen starts, not at once, and each
        // restart begins a new delay.
        mHandler.postDelayed(mRunnable, mKeepTime);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mRunnable);
    }
}
