package com.galvonex.its.act;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.AutoCompleteTextView;

import com.galvonex.its.act.record.RecordListActivity;
import com.galvonex.its.act.record.RecordMapActivity;
import com.galvonex.its.act.record.RecordSearchActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordTest extends AppTestBase {

    /** Logs in and opens the record list from the bottom menu; it asks for the search screen. */
    private Activity[] openSearch() {
        Activity monitor = login("demo", "demo1234");
        monitor.findViewById(R.id.btnRecord).performClick();
        Activity list = next(monitor);
        return new Activity[]{list, next(list)};
    }

    private static void pickDate(Activity search, int year, int month, int day) {
        search.findViewById(R.id.ivDate).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void pickTime(Activity search, int icon, int hour, int minute) {
        search.findViewById(icon).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Fills the search for ABC-1234 on 2026/12/01 08:00 to 08:04 and submits it. */
    private static void searchAbc(Activity search) {
        pickDate(search, 2026, 11, 1);
        searchCar(search, 8, 0, 8, 4, "ABC-1234");
    }

    /** Picks the times, types the car once the suggestions are there, and submits. */
    private static void searchCar(Activity search, int startHour, int startMinute, int endHour, int endMinute, String carNo) {
        pickTime(search, R.id.ivStartTime, startHour, startMinute);
        pickTime(search, R.id.ivEndTime, endHour, endMinute);
        AutoCompleteTextView car = search.findViewById(R.id.actvCar);
        waitFor(() -> car.getAdapter() != null);
        type(search, R.id.actvCar, carNo);
        search.findViewById(R.id.btnSubmit).performClick();
    }

    /** Hands the finished search's result back to the screen that asked for it. */
    private void returnResult(Activity search, Activity caller) {
        shadowOf(caller).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        resume(caller);
    }

    /** The time some minutes ago, as the search screen shows it, or a minute earlier. */
    private static Set<String> minutesAgo(int minutes) {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, -minutes);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        String shown = format.format(now.getTime());
        now.add(Calendar.MINUTE, -1);
        return Set.of(shown, format.format(now.getTime()));
    }

    /** The record list with the records of ABC-1234 on 2026/12/01 08:00 to 08:04. */
    private Activity listAbc() {
        Activity[] screens = openSearch();
        searchAbc(screens[1]);
        returnResult(screens[1], screens[0]);
        return screens[0];
    }

    @Test
    public void searchStartsFromNowStoresPicksSuggestsCarsAndReturnsCriteria() {
        Activity[] screens = openSearch();
        Activity search = screens[1];
        assertEquals(RecordSearchActivity.class, search.getClass());
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), text(search, R.id.etDate));
        assertTrue(minutesAgo(60).contains(text(search, R.id.etStartTime)));
        assertTrue(minutesAgo(0).contains(text(search, R.id.etEndTime)));
        AutoCompleteTextView car = search.findViewById(R.id.actvCar);
        waitFor(() -> car.getAdapter() != null);
        assertEquals(List.of("ABC-1234", "DEF-5678", "KLM-0002", "XYZ-9999"),
                List.of(car.getAdapter().getItem(0), car.getAdapter().getItem(1), car.getAdapter().getItem(2), car.getAdapter().getItem(3)));

        searchAbc(search);
        Intent result = shadowOf(search).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals("OBU001", result.getStringExtra("obu_id"));
        assertEquals("2026/12/01 08:00:00", result.getStringExtra("Start_time"));
        assertEquals("2026/12/01 08:04:59", result.getStringExtra("End_time"));

        Activity again = launch(RecordSearchActivity.class, null);
        assertEquals("2026/12/01", text(again, R.id.etDate));
        assertEquals("08:00", text(again, R.id.etStartTime));
        assertEquals("08:04", text(again, R.id.etEndTime));
    }

    @Test
    public void listShowsRecordsOfSearchAndHandsCriteriaToMap() {
        Activity list = listAbc();
        assertEquals("ABC-1234", ((AppCompatActivity) list).getSupportActionBar().getTitle());
        assertEquals(List.of("2026/12/01 08:00:00", "2026/12/01 08:01:00", "2026/12/01 08:02:00",
                "2026/12/01 08:03:00", "2026/12/01 08:04:00"), rows(list, R.id.tvTime));
        assertEquals("台北市信義區松高路11號", rows(list, R.id.tvAddr).get(1));
        assertEquals("25", rows(list, R.id.tvSpeed).get(1));

        shadowOf(list).clickMenuItem(R.id.action_search);
        assertEquals(RecordSearchActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.findViewById(R.id.btnMap).performClick();
        Intent map = shadowOf(list).getNextStartedActivity();
        assertEquals(RecordMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("OBU001", map.getStringExtra("obu_id"));
        assertEquals("2026/12/01 08:04:59", map.getStringExtra("End_time"));
    }

    @Test
    public void mapDrawsRouteAndPlaysPausesAndStops() {
        Activity list = listAbc();
        list.findViewById(R.id.btnMap).performClick();
        Activity mapScreen = next(list);
        GoogleMap map = ((MapFragment) mapScreen.getFragmentManager().findFragmentById(R.id.map)).getMap();
        waitFor(() -> map.getPolylines().size() == 1);
        assertEquals(5, map.getPolylines().get(0).getPoints().size());
        assertTrue(mapScreen.findViewById(R.id.btnPlay).isEnabled());
        Marker marker = map.getMarkers().get(0);
        assertEquals(25.0330, marker.getPosition().latitude, 1e-9);
        assertTrue(text(mapScreen, R.id.tvContent).endsWith("台北市信義區松高路1號\nGPS時間：2026/12/01 08:00:00"));

        mapScreen.findViewById(R.id.btnPlay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(25.0351, marker.getPosition().latitude, 1e-9);
        mapScreen.findViewById(R.id.btnPause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(25.0351, marker.getPosition().latitude, 1e-9);
        mapScreen.findViewById(R.id.btnStop).performClick();
        assertEquals(25.0330, marker.getPosition().latitude, 1e-9);

        mapScreen.findViewById(R.id.btnList).performClick();
        Intent back = shadowOf(mapScreen).getNextStartedActivity();
        assertEquals(RecordListActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("2026/12/01 08:00:00", back.getStringExtra("Start_time"));

        // A new search from the menu, paused mid-route: its route replaces the old one and plays
        // from its own first row.
        mapScreen.findViewById(R.id.btnPlay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        mapScreen.findViewById(R.id.btnPause).performClick();
        shadowOf(mapScreen).clickMenuItem(R.id.action_search);
        Activity search = next(mapScreen);
        searchCar(search, 7, 0, 7, 30, "DEF-5678");
        returnResult(search, mapScreen);
        waitFor(() -> map.getPolylines().get(0).getPoints().size() == 2);
        assertEquals(1, map.getPolylines().size());
        mapScreen.findViewById(R.id.btnPlay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(25.012, marker.getPosition().latitude, 1e-9);
    }

    @Test
    public void leavingSearchBeforeCarListClosesItsDialog() {
        Activity monitor = login("demo", "demo1234");
        monitor.findViewById(R.id.btnRecord).performClick();
        Activity list = next(monitor);
        // Holding the server keeps the car list from coming before the screen is left.
        synchronized (server) {
            Activity search = next(list);
            Dialog loading = ShadowDialog.getLatestDialog();
            close(search);
            assertFalse(loading.isShowing());
        }
    }

    @Test
    public void unknownCarIsRefused() {
        Activity search = openSearch()[1];
        AutoCompleteTextView car = search.findViewById(R.id.actvCar);
        waitFor(() -> car.getAdapter() != null);
        type(search, R.id.actvCar, "NOPE-0000");
        search.findViewById(R.id.btnSubmit).performClick();
        assertEquals(search.getString(R.string.record_car_no_invalid), alertMessage());
        assertFalse(search.isFinishing());
    }

    @Test
    public void rangeWithoutRecordsShowsItsMessage() {
        Activity[] screens = openSearch();
        pickDate(screens[1], 2026, 10, 30);
        AutoCompleteTextView car = screens[1].findViewById(R.id.actvCar);
        waitFor(() -> car.getAdapter() != null);
        type(screens[1], R.id.actvCar, "ABC-1234");
        screens[1].findViewById(R.id.btnSubmit).performClick();
        returnResult(screens[1], screens[0]);
        assertEquals(screens[0].getString(R.string.api_Get_MonitorRecord_0), alertMessage());
    }
}
