/*
 * Lets the user switch the current customer to one of the customers held in the application-wide
 * list, then loads that customer's group tree. onCreate copies the current customer and the list
 * from GlobalVariable, fills a spinner whose position 0 is a placeholder with id 0 and whose later
 * positions follow the list order, and preselects the current customer. The submit button resolves
 * the chosen id back to its JSON entry, writes it to GlobalVariable.Customer and calls
 * getGroupTree, which on success stores the group tree and its first group in GlobalVariable
 * before opening MonitorListActivity.
 */
package com.galvonex.its.act.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvonex.its.act.GlobalVariable;
import com.galvonex.its.act.R;
import com.galvonex.its.act.base.BaseActivity;
import com.galvonex.its.act.monitor.MonitorListActivity;
import com.galvonex.its.act.util.WebServiceUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.util.AlertUtil;
import com.util.JsonUtil;
import com.util.LogUtil;

import java.util.ArrayList;

/**
 * 轄下客戶選擇畫面
 */
public class SetCustomerActivity extends BaseActivity {

    private static final String tag = "setting.SetCustomerActivity";
    // Local Variables
    private JsonObject mCustomer; // 當下客戶
    private JsonArray mCustomer_Content; // 轄下客戶內容
    /**
     * Index-aligned with mCustomerNames and the spinner adapter: index 0 holds 0 for the
     * placeholder and index p holds the id of list entry p - 1.
     */
    private ArrayList<Integer> mCustomerIds; // 客戶IDs
    private ArrayList<String> mCustomerNames; // 客戶名稱陣列
    /**
     * Spinner position of the current customer, computed in onCreate and applied later in a posted
     * Runnable; it stays 0, the placeholder, when no id matches.
     */
    private int mCustomerIndex; // 客戶索引值
    // Flag
    private boolean mIsInitialized = false; // 是否初始化填值
    // Local Resources
    private ProgressDialog mProgressDialog;
    // UI Objects
    private TextView tvCurrentCustomer;
    private Spinner spCustomer;
    private Button mBtnSubmit;

    @Override
    protected int setLayout() {
        return R.layout.activity_set_customer;
    }

    @Override
    protected int setActionBarTitle() {
        return R.string.setting_set_customer;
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
    protected void initViews() {
        tvCurrentCustomer = (TextView) findViewById(R.id.tvCurrentCustomer);
        spCustomer = (Spinner) findViewById(R.id.spCustomer);

        mBtnSubmit = (Button) findViewById(R.id.btnSubmit);
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = spCustomer.getSelectedItemPosition();
                // Position 0 is the placeholder and maps to 0, and an entry whose customer_id is
                // itself 0 is treated the same way. Example: ids [0, 7, 9] and position 2 give
                // value 9.
                int value = position > 0 ? mCustomerIds.get(position) : 0;
                // 客戶
                if (value > 0) { // 單一客戶
                    // Linear search by id; if no entry matches, mCustomer keeps its previous
                    // value.
                    for (int i = 0; i < mCustomer_Content.size(); i++) {
                        JsonObject item = JsonUtil.getJsonObject(mCustomer_Content, i);
                        int pk = JsonUtil.getInt(item, "customer_id", 0);
                        if (pk == value) {
                            mCustomer = item;
                            break;
                        }
                    }
                } else { // 全選
                    // With nothing chosen the first customer in the list becomes current; an empty
                    // list leaves mCustomer unchanged.
                    if (mCustomer_Content.size() > 0) {
                        mCustomer = JsonUtil.getJsonObject(mCustomer_Content, 0);
                    }
                }
                // 儲存設定
                GlobalVariable ContextValues =
                        (GlobalVariable) thisActivity().getApplicationContext();
                // Written before the group tree is fetched, so the customer stays changed even if
                // the request fails.
                ContextValues.Customer = mCustomer; // 客戶
                // 取得群組樹結構
                getGroupTree();
            }
        });
    }

    @Override
    protected void getExtras() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 取得當下客戶與轄下客戶列表
        GlobalVariable ContextValues =
                (GlobalVariable) getApplicationContext();
        // Both come straight from the application object; mCustomer_Content must be non-null since
        // its size is read below.
        mCustomer = ContextValues.Customer;
        mCustomer_Content = ContextValues.Customer_Content;

        // 新增客戶
        mCustomerIds = new ArrayList<Integer>();
        mCustomerNames = new ArrayList<String>();
        // 目前客戶
        tvCurrentCustomer.setText(JsonUtil.getString(mCustomer, "customer_name", ""));
        // 轄下客戶
        mCustomerIds.add(0);
        mCustomerNames.add(getString(R.string.please_select));
        for (int i = 0; i < mCustomer_Content.size(); i++) {
            JsonObject item = JsonUtil.getJsonObject(mCustomer_Content, i);

            mCustomerIds.add(JsonUtil.getInt(item, "customer_id", 0));
            mCustomerNames.add(JsonUtil.getString(item,"customer_name", ""));
        }

        ArrayAdapter<String> CustomerSpinnerArrayAdapter = new ArrayAdapter<String>(thisActivity(),
                R.layout.item_spinner, mCustomerNames);
        spCustomer.setAdapter(CustomerSpinnerArrayAdapter);

        for (int i = 0; i < mCustomerIds.size(); i++) {
            // A current customer without customer_id reads as 0 and so matches the placeholder at
            // index 0.
            if (JsonUtil.getInt(mCustomer, "customer_id", 0) == mCustomerIds.get(i)) {
                LogUtil.d(tag, "spCustomer.setSelection:i=" + i);
                mCustomerIndex = i;
                break;
            }
        }
        // Posted so the selection is applied after the adapter has been set.
        spCustomer.post(new Runnable() {
            @Override
            public void run() {
                spCustomer.setSelection(mCustomerIndex);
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

    private void getGroupTree() {
        // Show Loading
        mProgressDialog = new ProgressDialog(thisActivity());
        mProgressDialog.setTitle(R.string.account_login_loading_msg);
        mProgressDialog.show();

        WebServiceUtil WS = new WebServiceUtil(thisActivity());
        // Reads the customer saved by the submit button; a missing id is sent as 0.
        int customer_id = JsonUtil.getInt(mCustomer, "customer_id", 0);
        WS.Monitor_Get_GroupTree(customer_id, new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // Dismiss Loading
                mProgressDialog.dismiss();
                // Check Result
                if (result == null) {
                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title,
                            R.string.internet_err_msg);
                    return;
                }

                LogUtil.v(tag, "result=" + result.toString());
                String Result = JsonUtil.getString(result, "Result", "");
                JsonArray contents = JsonUtil.getJsonArray(result,"Group_contents");
                // Result is compared as a string: "1" is success, "-1" an expired login, "2" a
                // service-specific failure, and any other value shows an empty message.
                if (Result.equals("1")) {
                    // 預設群組
                    JsonObject group = JsonUtil.getJsonObject(contents, 0);

                    GlobalVariable ContextValues =
                            (GlobalVariable) thisActivity().getApplicationContext();
                    ContextValues.Group_contents = contents; // 群組樹內容
                    ContextValues.Group = group; // 群組

                    Intent intent = new Intent(thisActivity(), MonitorListActivity.class);
                    startActivity(intent);
                } else {
                    String msg = "";
                    if (Result.equals("-1")) {
                        msg = getString(R.string.account_login_expired_msg);
                    } else if (Result.equals("2")) {
                        msg = getString(R.string.api_Get_GroupTree_2);
                    }
                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, msg);
                }

            }
        });
    }

    @Override
    protected Activity thisActivity() {
        return this;
    }
}
