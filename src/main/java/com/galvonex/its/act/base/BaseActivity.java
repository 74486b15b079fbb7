/*
 * Supplies the shared scaffolding for every screen: onCreate sets the subclass layout, fetches the
 * application-wide GlobalVariable, and then calls the subclass hooks in a fixed order: extras, the
 * optional bottom menu, views, title, and action-bar background. Subclasses answer the abstract
 * questions (layout, title, whether to show the up arrow and the menu), and this class reads those
 * answers during onCreate. When the menu is shown, the button for the current screen is
 * highlighted, and each button opens its list screen. toLogin gives subclasses one way to drop
 * session state and go back to the login screen.
 */
package com.galvonex.its.act.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.galvonex.its.act.GlobalVariable;
import com.galvonex.its.act.LoginActivity;
import com.galvonex.its.act.MoreActivity;
import com.galvonex.its.act.R;
import com.galvonex.its.act.monitor.MonitorListActivity;
import com.galvonex.its.act.record.RecordListActivity;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String tag = "base.BaseActivity";

    /**
     * Assigned in onCreate and null before it; toLogin depends on it being set.
     */
    protected GlobalVariable mGlobalVariable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initBaseView and initViews, because both look up views
        // with findViewById.
        setContentView(setLayout());
        // The cast assumes the manifest's application class is GlobalVariable; any other
        // application class throws ClassCastException here.
        mGlobalVariable = (GlobalVariable) thisActivity().getApplicationContext();
        // Extras are read before initViews, so subclasses can use intent values when they build
        // their views and start requests.
        getExtras();
        initBaseView();
        initViews();
        // The title is applied after initViews, so a subclass can still replace it with
        // setPageTitle(String) after super.onCreate returns.
        setPageTitle();
        setStyle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_base, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow, enabled when showReturn is true, simply finishes this activity. The event
        // still goes on to super.
        if (item.getItemId() == android.R.id.home) {
            thisActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }


    abstract protected Activity thisActivity();

    /**
     * Returning 0 leaves the action bar's default title unchanged; see setPageTitle.
     */
    abstract protected int setActionBarTitle();

    abstract protected int setLayout();

    abstract protected void initViews();

    abstract protected void getExtras();

    abstract protected boolean showReturn();

    abstract protected boolean showMenu();


    private void initBaseView() {
        // When showMenu is true, the layout must contain btnMonitor, btnRecord and btnMore,
        // otherwise the lookups below return null and fail.
        if (showMenu()) {
            //即時監控
            Button btnMonitor = (Button) findViewById(R.id.btnMonitor);
            // getLocalClassName gives the class name relative to the app package, for example
            // "monitor.MonitorListActivity". Renaming or moving that activity stops its button
            // from being highlighted.
            if (thisActivity().getLocalClassName().equals("monitor.MonitorListActivity")) {
                btnMonitor.setSelected(true);
                btnMonitor.setTextColor(Color.WHITE);
                // The active icon is placed in the top compound-drawable slot. The themed
                // getDrawable overload exists only from Lollipop on.
                btnMonitor.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                getResources().getDrawable(R.drawable.menu_icon_monitor_act, getTheme()) :
                                getResources().getDrawable(R.drawable.menu_icon_monitor_act),
                        null,
                        null);
            }
            btnMonitor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GlobalVariable)getApplication()).sendGoogleAnalyticsAndFirebase("即時監控","主選單","即時監控");
                    Intent intent = new Intent(thisActivity(), MonitorListActivity.class);
                    startActivity(intent);
                }
            });

            //行車紀錄
            Button btnRecord = (Button) findViewById(R.id.btnRecord);
            if (thisActivity().getLocalClassName().equals("record.RecordListActivity")) {
                btnRecord.setSelected(true);
                btnRecord.setTextColor(Color.WHITE);
                btnRecord.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                getResources().getDrawable(R.drawable.menu_icon_record_act, getTheme()) :
                                getResources().getDrawable(R.drawable.menu_icon_record_act),
                        null,
                        null);
            }
            btnRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GlobalVariable)getApplication()).sendGoogleAnalyticsAndFirebase("行車紀錄","主選單","行車紀錄");
                    Intent intent = new Intent(thisActivity(), RecordListActivity.class);
                    startActivity(intent);
                }
            });

            //更多
            Button btnMore = (Button) findViewById(R.id.btnMore);
            if (thisActivity().getLocalClassName().equals("MoreActivity")) {
                btnMore.setSelected(true);
                btnMore.setTextColor(Color.WHITE);
                btnMore.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                getResources().getDrawable(R.drawable.menu_icon_more_act, getTheme()) :
                                getResources().getDrawable(R.drawable.menu_icon_more_act),
                        null,
                        null);
            }
            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(thisActivity(), MoreActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    private void setPageTitle() {
        // A getSupportActionBar that returns null would fail here, so every subclass theme needs
        // an action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(showReturn());
        if (setActionBarTitle() != 0) {
            getSupportActionBar().setTitle(setActionBarTitle());
        }
    }

    protected void setPageTitle(String text) {
        getSupportActionBar().setTitle(text);
    }

    private void setStyle() {
        // The two-argument getDrawable that takes a theme is only available from API 21, so older
        // devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bg, thisActivity().getTheme()));
        }
        else {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bg));
        }
    }

    /**
     * Clears the shared state first, then opens login. FLAG_ACTIVITY_CLEAR_TOP finishes any
     * activities above an existing LoginActivity in the task.
     */
    protected void toLogin() {
        mGlobalVariable.clear();
        Intent intent = new Intent(thisActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
