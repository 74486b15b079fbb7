/*
 * Drives the vehicle monitor screens against the stub server and checks polling by counting the
 * requests it receives, by name. It covers the list's rows, icons, reloads, search, sort and pause
 * while covered; a second login that expires the first key; the map and detail screens; the camera
 * buttons; and the video keep-alive. Timed behaviour is driven by advancing the main looper's
 * clock, while waitFor gives the stub's answers time to arrive.
 */
package com.galvonex.its.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.VideoView;

import com.galvonex.its.act.monitor.MonitorCarVideoActivity;
import com.galvonex.its.act.monitor.MonitorDetailActivity;
import com.galvonex.its.act.monitor.MonitorListActivity;
import com.galvonex.its.act.monitor.MonitorMapActivity;
import com.galvonex.its.act.util.WebServiceUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MonitorTest extends AppTestBase {

    /**
     * Advances the main looper's clock and runs every delayed post that falls due in that span,
     * such as a timed reload.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Counts requests by path in the stub's log. Tests compare values taken before and after an
     * action, since logging in already causes loads.
     */
    private int calls(String name) {
        return Collections.frequency(server.requests(), name);
    }

    private static GoogleMap map(Activity activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Waits for rows first so the adapter exists, clicks the row with its position as id, and
     * returns the screen that the click starts.
     */
    private Activity openRow(Activity list, int position) {
        rows(list, R.id.tvContent);
        ListView lv = list.findViewById(R.id.lvList);
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        return next(list);
    }

    @Test
    public void listShowsVehiclesWithStatusIconsReloadsAndOpensDetail() {
        Activity list = login("demo", "demo1234");
        List<String> rows = rows(list, R.id.tvContent);
        assertEquals(4, rows.size());
        // A full row gives the plate and driver with the speed, then the address, then the report
        // time, each on its own line.
        assertEquals("ABC-1234(王小明)　速度：42 km/h\n台北市信義區市府路1號\n回報時間：2026/12/01 08:30:00", rows.get(0));
        assertTrue(rows.get(1).startsWith("DEF-5678"));
        // The third row has no parenthesized part after its plate.
        assertTrue(rows.get(2).startsWith("KLM-0002　"));
        assertTrue(rows.get(3).startsWith("XYZ-9999"));
        ListView lv = list.findViewById(R.id.lvList);
        // The expected status icon for rows 0 to 3, in order, checked against the resource each
        // drawable was created from.
        int[] icons = {R.drawable.car_status_online, R.drawable.car_status_idle, R.drawable.car_status_offline, R.drawable.car_status_event};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = lv.getAdapter().getView(i, null, lv).findViewById(R.id.ivCarStatus);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        int loads = calls("Monitor/Get_MonitorNew");
        // SwipeRefreshLayout has no public way to fire its listener, so the field is read by
        // reflection and called the way a pull-to-refresh would call it.
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(loads + 1, calls("Monitor/Get_MonitorNew"));
        // Fifteen seconds on the looper clock brings one timed reload, the second load beyond the
        // count taken before the refresh.
        idleFor(15);
        waitFor(() -> calls("Monitor/Get_MonitorNew") == loads + 2);

        Activity detail = openRow(list, 2);
        assertEquals(MonitorDetailActivity.class, detail.getClass());
        assertTrue(text(detail, R.id.tvContent).startsWith("KLM-0002　"));
    }

    @Test
    public void pollingStopsWhenListIsHidden() {
        Activity list = login("demo", "demo1234");
        rows(list, R.id.tvContent);
        // Running pending posts first keeps loads that are already queued from landing after the
        // count is taken.
        shadowOf(Looper.getMainLooper()).idle();
        int loads = calls("Monitor/Get_MonitorNew");
        list.findViewById(R.id.btnMore).performClick();
        next(list);
        // Forty-five seconds covers three 15 s periods. The 500 ms of real time then lets any
        // answer still in flight arrive, and the count must not have grown while the list was
        // covered.
        idleFor(45);
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(loads, calls("Monitor/Get_MonitorNew"));
    }

    @Test
    public void searchFiltersByCarNumberIgnoringCaseAndCancelShowsAll() {
        Activity list = login("demo", "demo1234");
        rows(list, R.id.tvContent);
        shadowOf(list).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, list.findViewById(R.id.llSearch).getVisibility());
        // Lowercase "abc" still matches the first plate, so the filter ignores case.
        type(list, R.id.etSearch, "abc");
        List<String> rows = rows(list, R.id.tvContent);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).startsWith("ABC-1234"));
        // Cancel both empties the field and hides the bar, and all four rows return.
        list.findViewById(R.id.tvSearchCancel).performClick();
        assertEquals("", text(list, R.id.etSearch));
        assertEquals(View.GONE, list.findViewById(R.id.llSearch).getVisibility());
        assertEquals(4, rows(list, R.id.tvContent).size());
    }

    @Test
    public void sortReloadsInChosenOrder() {
        Activity list = login("demo", "demo1234");
        rows(list, R.id.tvContent);
        shadowOf(list).clickMenuItem(R.id.action_sort);
        AlertDialog dialog = alert();
        ((Spinner) dialog.findViewById(R.id.spOrder)).setSelection(3);
        ((RadioButton) dialog.findViewById(R.id.rbOrderTypeDesc)).setChecked(true);
        // Spinner entry 3 with descending order puts XYZ-9999 first and ABC-1234 second.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(list, R.id.tvContent).get(0).startsWith("XYZ-9999"));
        assertTrue(rows(list, R.id.tvContent).get(1).startsWith("ABC-1234"));
    }

    @Test
    public void secondLoginElsewhereEndsFirstKeyAndLeadsToLogin() {
        Activity list = login("demo", "demo1234");
        rows(list, R.id.tvContent);
        // The same account logs in on another phone.
        boolean[] elsewhere = {false};
        // Authenticating the same account again outside the screens makes the stub replace the key
        // the list is using.
        new WebServiceUtil(list).Mgmt_GetAuthenticationKey("demo", "demo1234", (e, result) -> elsewhere[0] = true);
        waitFor(() -> elsewhere[0]);
        // The next timed reload is rejected, and the list shows the expired-login message; its OK
        // button leads to the login screen.
        idleFor(15);
        AlertDialog dialog = alert();
        assertEquals(list.getString(R.string.account_login_expired_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class, next(list).getClass());
    }

    @Test
    public void mapMarksEveryVehicleAndDescribesTappedOne() {
        Activity list = login("demo", "demo1234");
        rows(list, R.id.tvContent);
        list.findViewById(R.id.btnMap).performClick();
        Activity mapScreen = next(list);
        assertEquals(MonitorMapActivity.class, mapScreen.getClass());
        GoogleMap map = map(mapScreen);
        waitFor(() -> map.getMarkers().size() == 8);
        assertTrue(text(mapScreen, R.id.tvContent).startsWith("ABC-1234(王小明)"));
        assertEquals(25.0375, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(15, map.getCameraPosition().zoom, 0);
        // Marker 5 carries the offline car icon and tapping it describes the third vehicle;
        // tapping marker 0 afterwards leaves that text unchanged.
        Marker carIcon = map.getMarkers().get(5);
        assertEquals(R.drawable.car_offline_0, carIcon.getIconResourceId());
        map.tapMarker(carIcon);
        assertTrue(text(mapScreen, R.id.tvContent).startsWith("KLM-0002　"));
        map.tapMarker(map.getMarkers().get(0));
        assertTrue(text(mapScreen, R.id.tvContent).startsWith("KLM-0002　"));
        mapScreen.findViewById(R.id.btnList).performClick();
        assertEquals(MonitorListActivity.class, next(mapScreen).getClass());
    }

    @Test
    public void mapPollDuringSlowLoadLeavesNoLoadingDialog() {
        Activity list = login("demo", "demo1234");
        rows(list, R.id.tvContent);
        int loads = calls("Monitor/Get_MonitorNew");
        list.findViewById(R.id.btnMap).performClick();
        // Holding the server keeps the first load unanswered past the 15 s poll.
        synchronized (server) {
            next(list);
            idleFor(15);
        }
        // Once the lock is released both loads are answered, and then no progress dialog may be
        // left showing.
        waitFor(() -> calls("Monitor/Get_MonitorNew") == loads + 2);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void detailShowsVehicleMarkerPollsAndSendsMessage() {
        Activity detail = openRow(login("demo", "demo1234"), 0);
        // The action bar title is the plate alone, while the panel repeats the list row's text.
        assertEquals("ABC-1234", ((MonitorDetailActivity) detail).getSupportActionBar().getTitle());
        assertTrue(text(detail, R.id.tvContent).startsWith("ABC-1234(王小明)　速度：42 km/h\n"));
        GoogleMap map = map(detail);
        waitFor(() -> map.getMarkers().size() == 1);
        assertEquals(45, map.getMarkers().get(0).getRotation(), 0);
        waitFor(() -> detail.findViewById(R.id.btnMonitorCarVideo).getVisibility() == View.VISIBLE);
        // The camera button's label counts the cameras on its page. Two cameras fit on one page,
        // so the second button stays invisible.
        assertEquals("(2)", text(detail, R.id.btnMonitorCarVideo));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.btnMonitorCarVideo2).getVisibility());

        int loads = calls("Monitor/Get_MonitorNew");
        idleFor(15);
        // The detail screen also reloads on the 15 s clock, one load per period.
        waitFor(() -> calls("Monitor/Get_MonitorNew") == loads + 1);

        detail.findViewById(R.id.ivMessage).performClick();
        AlertDialog dialog = alert();
        ((EditText) dialog.findViewById(R.id.etMessage)).setText("請回站");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stub records messages per vehicle unit id, so the test waits for the send to land
        // before checking the confirmation.
        waitFor(() -> !server.messages("OBU001").isEmpty());
        assertEquals(detail.getString(R.string.monitor_send_message_sus), alertMessage());
        assertEquals(List.of("請回站"), server.messages("OBU001"));
    }

    @Test
    public void emptyMessageWarnsAndSendsNothing() {
        Activity detail = openRow(login("demo", "demo1234"), 0);
        detail.findViewById(R.id.ivMessage).performClick();
        // Pressing OK on the empty message dialog only warns; no broadcast request reaches the
        // stub.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(detail.getString(R.string.monitor_message_is_empty), alertMessage());
        assertEquals(0, calls("Dispatch/Send_BroadCastMsg"));
    }

    @Test
    public void cameraButtonsPageByFourAndHideWithoutCameras() {
        Activity list = login("demo", "demo1234");
        // Row 1 has six cameras, split as four on the first button and two on the second.
        Activity sixCameras = openRow(list, 1);
        waitFor(() -> sixCameras.findViewById(R.id.btnMonitorCarVideo2).getVisibility() == View.VISIBLE);
        assertEquals("(4)", text(sixCameras, R.id.btnMonitorCarVideo));
        assertEquals("(2)", text(sixCameras, R.id.btnMonitorCarVideo2));
        Activity none = openRow(list, 2);
        // Each opened detail screen asks for its camera ids once, so two requests mean the second
        // screen's answer has come; idling then applies that answer.
        waitFor(() -> calls("Video/Get_ObuCamID") == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, none.findViewById(R.id.btnMonitorCarVideo).getVisibility());
    }

    @Test
    public void videoShowsEachCameraStreamAndKeepsItAlive() {
        Activity detail = openRow(login("demo", "demo1234"), 1);
        waitFor(() -> detail.findViewById(R.id.btnMonitorCarVideo).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.btnMonitorCarVideo).performClick();
        Activity video = next(detail);
        assertEquals(MonitorCarVideoActivity.class, video.getClass());
        android.widget.LinearLayout videos = video.findViewById(R.id.llVideo);
        // Only the first page's four cameras get a view, out of the vehicle's six.
        assertEquals(4, videos.getChildCount());
        for (int i = 0; i < 4; i++) {
            VideoView view = (VideoView) videos.getChildAt(i);
            // Each view gets its URI only when its own stream reply arrives, so the test waits for
            // every one.
            waitFor(() -> shadowOf(view).getVideoURIString() != null);
            assertTrue(shadowOf(view).getVideoURIString().startsWith("https://fleet.example/FMS_APP/Video/Live/"));
        }
        // Thirty seconds on the clock is one keep-alive round, with one request per stream token.
        idleFor(30);
        waitFor(() -> calls("Video/Get_KeepUrlLive") == 4);
    }
}
