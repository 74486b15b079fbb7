/*
 * Collects a search window (a date plus start and end times) and a car, then hands them back to
 * the calling screen as result extras. On creation it seeds the picker positions from the clock
 * and fetches the car list from the web service; each returned car_no is mapped to its obu_id and
 * fed to the autocomplete box. The date and time fields show the last values saved in shared
 * preferences under SearchDate, StartTime and EndTime, and each pick writes its value back there.
 * Submit checks every field and accepts only a car number present in the loaded map, so nothing
 * can be returned until the list has arrived.
 */
package com.galvonex.its.act.record;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galvonex.its.act.R;
import com.galvonex.its.act.base.BaseActivity;
import com.galvonex.its.act.config.Config;
import com.galvonex.its.act.util.WebServiceUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.util.AlertUtil;
import com.util.JsonUtil;
import com.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordSearchActivity extends BaseActivity {
    /**
     * Debug
     */
    private static final String tag = "record.RecordSearchActivity";
    /**
     * Opened in initViews; holds the last picked date and times so they reappear the next time
     * this screen opens.
     */
    SharedPreferences mSharedPreferences;

    /**
     * Starting positions for the date picker, kept in the same zero-based month form that Calendar
     * and DatePickerDialog use, so no conversion is needed between them.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Starting positions for the two time pickers in 24-hour values; picking a start time also
     * moves the end pair to one hour later.
     */
    private int mStartTimeH;
    private int mStartTimeM;
    private int mEndTimeH;
    private int mEndTimeM;
    private ImageView mIvDate;
    private TextView mEtDate;
    private ImageView mIvStartTime;
    private TextView mEtStartTime;
    private ImageView mIvEndTime;
    private TextView mEtEndTime;
    private AutoCompleteTextView mActvCar;
    private Button mBtnSubmit;

    /**
     * Maps car_no to obu_id. It stays empty until the car list loads with Result "1", and its keys
     * are the only car numbers Submit accepts.
     */
    private Map<String, String> mMapCar;
    /**
     * Created in loadData and dismissed both by the load callback and in onDestroy, whichever
     * runs.
     */
    private ProgressDialog mProgressDialog;

    /**
     * This screen reads nothing from its starting Intent.
     */
    @Override
    protected void getExtras() {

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
    protected int setActionBarTitle() {
        return R.string.search_condition;
    }

    @Override
    protected int setLayout() {
        return R.layout.activity_record_search;
    }

    /**
     * Supplies the Context for the preferences, dialogs, adapter and web service below.
     */
    @Override
    protected Activity thisActivity() {
        return RecordSearchActivity.this;
    }

    @Override
    protected void initViews() {
        // The same preference file is read for defaults here and written by each picker, which is
        // how a previous search is restored.
        mSharedPreferences= thisActivity().getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE);

        mEtDate = (TextView) findViewById(R.id.etDate);
        mEtStartTime = (TextView) findViewById(R.id.etStartTime);
        mEtEndTime = (TextView) findViewById(R.id.etEndTime);

        // A saved date wins. Otherwise today is shown as yyyy/MM/dd, the same form the date picker
        // writes, so Submit always sees one date format.
        if(!mSharedPreferences.getString("SearchDate","").isEmpty()){
            mEtDate.setText(mSharedPreferences.getString("SearchDate",""));
        }else {
            Calendar now = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            String strTime = simpleDateFormat.format(now.getTime());

            mEtDate.setText(strTime);
        }
        if(!mSharedPreferences.getString("StartTime","").isEmpty()){
            mEtStartTime.setText(mSharedPreferences.getString("StartTime",""));
        }else {

            Calendar now = Calendar.getInstance();
            SimpleDateFormat timeFormate=new SimpleDateFormat("HH:mm");
            // Only HH:mm is used and the date field shows today, so before 01:00 the start is
            // 00:00 rather than an hour back on the day before.
            if (now.get(Calendar.HOUR_OF_DAY) == 0) {
                now.set(Calendar.MINUTE, 0);
            } else {
                now.add(Calendar.HOUR_OF_DAY, -1);
            }
            String strtime=timeFormate.format(now.getTime());
            mEtStartTime.setText(strtime);
        }
        // With nothing saved, the end time is now and the start time is an hour earlier, giving a
        // one-hour default window.
        if(!mSharedPreferences.getString("EndTime","").isEmpty()){
            mEtEndTime.setText(mSharedPreferences.getString("EndTime",""));
        }else {
            Calendar now = Calendar.getInstance();
            SimpleDateFormat timeFormate=new SimpleDateFormat("HH:mm");
            String strtime=timeFormate.format(now.getTime());
            mEtEndTime.setText(strtime);
        }

        mIvDate = (ImageView) findViewById(R.id.ivDate);
        mIvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens at mYear/mMonth/mDay, which come from onCreate or an earlier
                // pick on this screen, not from the text shown in the field.
                DatePickerDialog dialog = new DatePickerDialog(thisActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                SharedPreferences.Editor editor = mSharedPreferences.edit();
                                // monthOfYear is zero-based, hence the +1, and both parts are
                                // zero-padded; March 5 gives ".../03/05".
                                String dateString = year + "/" + String.format("%02d",(monthOfYear + 1)) + "/" + String.format("%02d",dayOfMonth);
                                editor.putString("SearchDate",dateString);
                                // commit writes synchronously, so the saved date is in place
                                // before the field text changes.
                                editor.commit();

                                mEtDate.setText(dateString);
                                mYear = year;
                                mMonth = monthOfYear;
                                mDay = dayOfMonth;
                            }
                        },
                        mYear,
                        mMonth,
                        mDay);
                dialog.show();
            }
        });

        mIvStartTime = (ImageView) findViewById(R.id.ivStartTime);
        mIvStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last argument is false, so the dialog uses a 12-hour clock, but onTimeSet
                // still reports hour as 0–23.
                TimePickerDialog timePickerDialog = new TimePickerDialog(thisActivity(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                SharedPreferences.Editor editor = mSharedPreferences.edit();
                                // Padding keeps the HH:mm form the defaults use; hour 8, minute 5
                                // gives "08:05".
                                String timeString = String.format("%02d",hour) + ":" + String.format("%02d",minute);
                                editor.putString("StartTime",timeString);
                                editor.commit();

                                mEtStartTime.setText(timeString);
                                mStartTimeH = hour;
                                mStartTimeM = minute;

                                // The end picker's starting position follows the new start time.
                                // Only mEndTimeH and mEndTimeM change; the end field text and the
                                // saved EndTime stay as they were.
                                Calendar c = Calendar.getInstance();
                                c.set(Calendar.HOUR_OF_DAY, hour);
                                c.set(Calendar.MINUTE, minute);
                                // Adding to HOUR rolls across midnight, so a 23:30 start gives
                                // 00:30 here, and HOUR_OF_DAY then reads 0.
                                c.add(Calendar.HOUR, 1); // 將時間加一小時
                                mEndTimeH = c.get(Calendar.HOUR_OF_DAY); // Hour小時
                                mEndTimeM = c.get(Calendar.MINUTE); // Minute分鐘
                            }
                        }, mStartTimeH, mStartTimeM, false);
                timePickerDialog.show();
            }
        });

        mIvEndTime = (ImageView) findViewById(R.id.ivEndTime);
        mIvEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The end pick is stored as typed, and nothing compares it with the start time.
                TimePickerDialog timePickerDialog = new TimePickerDialog(thisActivity(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                SharedPreferences.Editor editor = mSharedPreferences.edit();
                                String timeString = String.format("%02d",hour) + ":" + String.format("%02d",minute);
                                editor.putString("EndTime",timeString);
                                editor.commit();

                                mEtEndTime.setText(timeString);

                                mEndTimeH = hour;
                                mEndTimeM = minute;
                            }
                        }, mEndTimeH, mEndTimeM, false);
                timePickerDialog.show();
            }
        });

        mActvCar = (AutoCompleteTextView) findViewById(R.id.actvCar);
        mActvCar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the Done action is handled. toggleSoftInput flips the keyboard's
                // visibility, which hides a keyboard that is showing, and returning true consumes
                // the action.
                if( actionId == EditorInfo.IME_ACTION_DONE )  {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                    return true;
                }
                return false;
            }
        });

        mBtnSubmit = (Button) findViewById(R.id.btnSubmit);
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All four values are read from the on-screen fields, so whatever a picker or the
                // preferences placed there is what gets submitted.
                String date = mEtDate.getText().toString();
                String startTime = mEtStartTime.getText().toString();
                String endTime = mEtEndTime.getText().toString();
                String strCarNo = mActvCar.getText().toString();

                if(date.isEmpty()) {
                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.record_date_empty);
                    return ;
                }

                if(startTime.isEmpty()) {
                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.record_startTime_empty);
                    return ;
                }

                if(endTime.isEmpty()) {
                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.record_endTime_empty);
                    return ;
                }

                if(strCarNo.isEmpty()) {
                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.record_car_no_empty);
                    return ;
                }

                // The typed text must match a loaded car_no exactly. Before the list arrives, or
                // after a failed load, the map is empty and every entry is rejected here.
                if(!mMapCar.containsKey(strCarNo)) {
                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.record_car_no_invalid);
                    return ;
                }

                String strObuId = mMapCar.get(strCarNo);

                Bundle bundle = new Bundle();
                bundle.putString("car_no", strCarNo);
                bundle.putString("obu_id", strObuId);
                // Seconds are appended so that the end minute counts in full; start "08:15" and
                // end "09:15" become "<date> 08:15:00" and "<date> 09:15:59".
                bundle.putString("Start_time", date + " " + startTime + ":00");
                bundle.putString("End_time", date +  " " + endTime + ":59");

                Intent intent = new Intent();
                intent.putExtras(bundle);

                // The caller receives car_no, obu_id, Start_time and End_time in the result
                // Intent, and this screen closes.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting calendars
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mStartTimeH = c.get(Calendar.HOUR_OF_DAY); // Hour小時
        mStartTimeM = c.get(Calendar.MINUTE); // Minute分鐘
        c.add(Calendar.HOUR, 1); // 將時間加一小時
        mEndTimeH = c.get(Calendar.HOUR_OF_DAY); // Hour小時
        mEndTimeM = c.get(Calendar.MINUTE); // Minute分鐘

        // The map is created before loadData so the callback can fill it.
        mMapCar = new HashMap<String, String>();
        loadData();
    }

    private void loadData() {
        // Loading dialog
        mProgressDialog = new ProgressDialog(thisActivity());
        mProgressDialog.setTitle(R.string.loading_msg);
        mProgressDialog.show();

        // Get car list by api
        int row = 200;
        int page = 1;
        String sort = "car_no";
        String order = "asc";

        WebServiceUtil webService = new WebServiceUtil(thisActivity());
        webService.Monitor_Get_MonitorNew(row, page, sort, order,
                new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Close dialog
                        mProgressDialog.dismiss();
                        // The screen was left before the answer came: nothing more to show.
                        if (isFinishing()) {
                            return;
                        }

                        // Check response is null (internet)
                        if (result == null) {
                            AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.internet_err_msg);
                            return;
                        }

                        // Parser result
                        LogUtil.d(tag, "result=" + result.toString());
                        String resultCode = JsonUtil.getString(result, "Result", "");
                        if (resultCode.equals("1")) {
                            // Each row gives a car_no and an obu_id, with an empty-string fallback
                            // passed in for each. A repeated car_no keeps the obu_id of its last
                            // row in the map but appears twice in the suggestion list.
                            JsonArray arrData = JsonUtil.getJsonArray(result, "Rows");
                            LogUtil.d(tag, "arrData.size()=" + arrData.size());

                            List<String> listCar = new ArrayList<String>();
                            for(int i=0; i<arrData.size(); i++) {
                                JsonObject objVehicle = JsonUtil.getJsonObject(arrData, i);

                                String strCarNo = JsonUtil.getString(objVehicle, "car_no", "");
                                String strObuId = JsonUtil.getString(objVehicle, "obu_id", "");

                                mMapCar.put(strCarNo, strObuId);
                                listCar.add(strCarNo);
                            }

                            // The adapter is created only on success, so after any failure the
                            // autocomplete box offers no suggestions.
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(thisActivity(), R.layout.item_spinner, listCar);
                            mActvCar.setAdapter(adapter);
                        }
                        else {

                            String msg = "";
                            // For -1 the login-expired box sends the user to toLogin when it is
                            // tapped. msg stays empty, so the check below shows no second box.
                            if (resultCode.equals("-1")) {
                                AlertUtil.showMessageBox(thisActivity(), R.string.alert_default_title, R.string.account_login_expired_msg, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        toLogin();
                                    }
                                });

                            } else if (resultCode.equals("0")) {
                                msg = getString(R.string.api_Get_MonitorNew_0);
                            } else if (resultCode.equals("2")) {
                                msg = getString(R.string.api_Get_MonitorNew_2);
                            } else if (resultCode.equals("3")) {
                                msg = getString(R.string.api_Get_MonitorNew_3);
                            } else if (resultCode.equals("5")) {
                                msg = getString(R.string.api_Get_MonitorNew_5);
                            } else {
                                msg = getString(R.string.unknown_error_msg);
                            }

                            if (!msg.isEmpty()) {
                                AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, msg);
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

    @Override
    protected void onDestroy() {
        // Left before the car list came: its loading dialog goes with the screen.
        mProgressDialog.dismiss();
        super.onDestroy();
    }
}
