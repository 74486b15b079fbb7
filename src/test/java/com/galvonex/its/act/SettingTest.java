package com.galvonex.its.act;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.galvonex.its.act.monitor.MonitorListActivity;
import com.galvonex.its.act.record.RecordListActivity;
import com.galvonex.its.act.setting.SetCustomerActivity;
import com.galvonex.its.act.setting.SetGroupActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppTestBase {

    /** Logs in (a VIP keeps the first customer) and opens More from the bottom menu. */
    private Activity more(String account, String password) {
        Activity monitor = login(account, password);
        if (monitor instanceof SetCustomerActivity) {
            monitor.findViewById(R.id.btnSubmit).performClick();
            monitor = next(monitor);
        }
        monitor.findViewById(R.id.btnMore).performClick();
        return next(monitor);
    }

    private static void clickItem(Activity more, int position) {
        ListView lv = more.findViewById(R.id.lvList);
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    private static void assertHighlighted(Activity screen, int buttonId, int actIcon) {
        Button button = screen.findViewById(buttonId);
        assertTrue(button.isSelected());
        assertEquals(Color.WHITE, button.getCurrentTextColor());
        assertEquals(actIcon, shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId());
    }

    @Test
    public void groupChoiceChangesListedVehicles() {
        Activity more = more("demo", "demo1234");
        clickItem(more, 0);
        Activity groups = next(more);
        assertEquals(SetGroupActivity.class, groups.getClass());
        assertEquals("東區客運", text(groups, R.id.tvCurrentGroup));
        Spinner group = groups.findViewById(R.id.spGroup);
        Spinner subGroup = groups.findViewById(R.id.spSubGroup);
        waitFor(() -> group.getSelectedItemPosition() == 1);
        assertEquals(List.of("請選擇", "東區客運", "台北站", "新北站"), items(group));
        group.setSelection(2);
        waitFor(() -> subGroup.getCount() == 3);
        assertEquals(List.of("請選擇", "台北一隊", "台北二隊"), items(subGroup));
        subGroup.setSelection(1);
        groups.findViewById(R.id.btnSubmit).performClick();
        assertTrue(groups.isFinishing());

        Activity again = launch(SetGroupActivity.class, null);
        Spinner againGroup = again.findViewById(R.id.spGroup);
        Spinner againSub = again.findViewById(R.id.spSubGroup);
        waitFor(() -> againGroup.getSelectedItemPosition() == 2 && againSub.getSelectedItemPosition() == 1);

        more.findViewById(R.id.btnMonitor).performClick();
        Activity list = next(more);
        assertEquals(1, rows(list, R.id.tvContent).size());
        assertTrue(rows(list, R.id.tvContent).get(0).startsWith("ABC-1234"));
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new java.util.ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add((String) spinner.getItemAtPosition(i));
        }
        return items;
    }

    @Test
    public void moreListsItemsInOrderAndLogsOut() {
        Activity more = more("demo", "demo1234");
        assertEquals(List.of("群組設定", "撥打客服專線", "登出"), rows(more, R.id.tvName));
        clickItem(more, 2);
        Intent login = shadowOf(more).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("", global(more).Key);
        assertEquals(0, global(more).Group_contents.size());

        Activity vip = more("vip", "vip1234");
        assertEquals(List.of("客戶設定", "群組設定", "撥打客服專線", "登出"), rows(vip, R.id.tvName));
        clickItem(vip, 0);
        assertEquals(SetCustomerActivity.class, next(vip).getClass());
    }

    @Test
    public void bottomMenuHighlightsCurrentScreenAndOpensEach() {
        Activity monitor = login("demo", "demo1234");
        assertHighlighted(monitor, R.id.btnMonitor, R.drawable.menu_icon_monitor_act);
        assertFalse(monitor.findViewById(R.id.btnRecord).isSelected());
        ShadowLog.clear();
        monitor.findViewById(R.id.btnRecord).performClick();
        assertTrue(ShadowLog.getLogsForTag("GAv4").get(0).msg.contains("主選單_行車紀錄"));
        Activity record = next(monitor);
        assertEquals(RecordListActivity.class, record.getClass());
        assertHighlighted(record, R.id.btnRecord, R.drawable.menu_icon_record_act);
        record.findViewById(R.id.btnMore).performClick();
        Activity more = next(record);
        assertEquals(MoreActivity.class, more.getClass());
        assertHighlighted(more, R.id.btnMore, R.drawable.menu_icon_more_act);
        more.findViewById(R.id.btnMonitor).performClick();
        assertEquals(MonitorListActivity.class, next(more).getClass());
    }

    @Test
    public void callNeedsCallPhonePermission() {
        Activity more = more("demo", "demo1234");
        clickItem(more, 1);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(more).getLastRequestedPermission().requestedPermissions);
        assertNotEquals(Intent.ACTION_CALL, shadowOf(more).getNextStartedActivity().getAction());
        shadowOf(more.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        clickItem(more, 1);
        Intent call = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0800000000", call.getDataString());
    }
}
