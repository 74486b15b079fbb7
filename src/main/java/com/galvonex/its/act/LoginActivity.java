/*
 * Signs the user in with account and password, then loads the data the next screen needs and opens
 * that screen. The button runs doLogin, which rejects empty fields and requests an authentication
 * key. On success it stores the credentials and key in GlobalVariable, requests a live-stream
 * token in the background, and saves the account to shared preferences, plus the password
 * encrypted by KeyStoreHelper when the box is ticked. Result "3" marks the user VIP and runs
 * getCustomerList; result "1" runs getGroupTree. onStart refills the form from the saved
 * preferences.
 */
package com.galvonex.its.act;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galvonex.its.act.config.Config;
import com.galvonex.its.act.monitor.MonitorListActivity;
import com.galvonex.its.act.setting.SetCustomerActivity;
import com.galvonex.its.act.util.KeyStoreHelper;
import com.galvonex.its.act.util.SharedPreferencesHelper;
import com.galvonex.its.act.util.WebServiceUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.util.AlertUtil;
import com.util.JsonUtil;
import com.util.LogUtil;

public class LoginActivity extends AppCompatActivity {
    private static final String tag = "LoginActivity";

    private Button mBtnLogin;
    private CheckBox mCbRememberPassword;
    private EditText mEtAccount;
    private EditText mEtPassword;

    /**
     * One field is reused for several dialogs: doLogin's callback dismisses its dialog before
     * getGroupTree or getCustomerList assigns a new one.
     */
    private ProgressDialog mProgressDialog;
    private SharedPreferencesHelper preferencesHelper;
    /**
     * Encrypts the remembered password before it is written to shared preferences, and decrypts it
     * in onStart.
     */
    private KeyStoreHelper keyStoreHelper;

    /**
     * Stores the key "account" in plain text and the key "password" in encrypted form.
     */
    SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setStyle();
        // The preferences and helpers have to exist before onStart reads them, so they are created
        // here in onCreate.
        mSharedPreferences = thisActivity().getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE);
        preferencesHelper = new SharedPreferencesHelper(getApplicationContext());
        keyStoreHelper = new KeyStoreHelper(getApplicationContext(), preferencesHelper);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible, including on return from a later
        // screen, so the fields are reset to the saved values and unsaved edits are dropped.
        mEtAccount.setText(mSharedPreferences.getString("account", ""));
        String tmp_password = mSharedPreferences.getString("password", "");
        // decrypt is called even when nothing is stored. Its result is used only when a stored
        // value exists and decrypt returned non-null; in every other case the password field is
        // cleared.
        String plain_password = keyStoreHelper.decrypt(tmp_password);
        if (!tmp_password.isEmpty() && plain_password != null) {
            mEtPassword.setText(plain_password);
        }
        else {
            mEtPassword.setText("");
        }

        // The checkbox follows whether a password is stored, not whether it decrypted, so a stored
        // value that decrypts to null leaves the box ticked and the field empty.
        if(!tmp_password.isEmpty()) {
            mCbRememberPassword.setChecked(true);
        }
        else {
            mCbRememberPassword.setChecked(false);
        }
    }


    /**
     * Has to run after setContentView, because findViewById searches the inflated layout.
     */
    private void initView(){
        mEtAccount = (EditText) findViewById(R.id.etAccount);
        mEtPassword = (EditText) findViewById(R.id.etPassword);
        mCbRememberPassword = (CheckBox) findViewById(R.id.cbRememberPassword);
        mBtnLogin = (Button) findViewById(R.id.btnLogin);

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
    }

    private void doLogin(){
        final String account = mEtAccount.getText().toString();
        final String password = mEtPassword.getText().toString();

        // The account is checked first, so with both fields empty only the account message is
        // shown. Whitespace-only input is not empty and is sent to the service.
        if (account.isEmpty()) {
            AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.account_account_empty_msg);
        }
        else if (password.isEmpty()) {
            AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.account_password_empty_msg);
        }
        else {
            mProgressDialog = new ProgressDialog(thisActivity());
            mProgressDialog.setTitle(R.string.account_login_loading_msg);
            mProgressDialog.show();

            WebServiceUtil mWebServiceUtil = new WebServiceUtil(thisActivity());
            mWebServiceUtil.Mgmt_GetAuthenticationKey(account, password, new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result)
                {
                    // The dialog is dismissed first so that each branch below starts with no
                    // dialog on screen, whether it shows an error box or the dialog of the next
                    // request.
                    mProgressDialog.dismiss();
                    // A null result covers every case in which no JSON came back; the exception e
                    // is not read, so each such case shows the same internet error.
                    if(result == null) {
                        AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.internet_err_msg);
                    }
                    else {
                        LogUtil.v(tag, "result=" + JsonUtil.getString(result, "Result", ""));
                        String Result = JsonUtil.getString(result, "Result", "");
                        // Both "1" and "3" count as a successful login; "3" also marks the user as
                        // VIP further down.
                        if (Result.equals("1") || Result.equals("3")) {
                            String key = JsonUtil.getString(result, "Key", "");

                            ((GlobalVariable) getApplication()).sendGoogleAnalyticsAndFirebase("登入", "登入系統", "登入");

                            GlobalVariable gv = (GlobalVariable) thisActivity().getApplicationContext();
                            gv.account = account;
                            gv.password = password;
                            gv.Key = key;

                            // 取得影像 token
                            WebServiceUtil mWebServiceUtil = new WebServiceUtil(thisActivity());
                            // Nothing waits for this request: the code below runs at once, so the
                            // next screen can open before gv.Token is set.
                            mWebServiceUtil.Video_Get_LiveStreamToken(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    if (result == null) {
                                        AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.internet_err_msg);
                                    } else {
                                        LogUtil.v(tag, "Result=" + JsonUtil.getString(result, "Result", ""));
                                        String Result = JsonUtil.getString(result, "Result", "");

                                        // Only "1" stores the token. Every other code is mapped to
                                        // a message that is only logged, so the login goes on
                                        // without a token.
                                        if ( Result.equals("1") ) {
                                            String token = JsonUtil.getString(result, "token", "");

                                            GlobalVariable gv = (GlobalVariable) thisActivity().getApplicationContext();
                                            gv.Token = token;
                                        }
                                        else {
                                            String msg = "";
                                            if (Result.equals("-1")) {
                                                msg = getString(R.string.api_Get_Video_1);
                                            }
                                            else if (Result.equals("0")) {
                                                msg = getString(R.string.api_Get_Video_0);
                                            }
                                            else if (Result.equals("2")) {
                                                msg = getString(R.string.api_Get_Video_2);
                                            }
                                            else if (Result.equals("3")) {
                                                msg = getString(R.string.api_Get_Video_3);
                                            }
                                            else if (Result.equals("99")) {
                                                msg = getString(R.string.api_Get_Video_99);
                                            }

                                            LogUtil.d("@@", msg);
                                        }
                                    }
                                }
                            });

                            // Preferences are written only after a successful login, so a failed
                            // attempt leaves the saved account as it was.
                            SharedPreferences.Editor editor = mSharedPreferences.edit();
                            editor.putString("account", account);
                            // When the box is unticked, a password saved earlier is removed rather
                            // than kept.
                            if (mCbRememberPassword.isChecked()) {
                                editor.putString("password", keyStoreHelper.encrypt(password));
                            }
                            else {
                                editor.remove("password");
                            }

                            // commit finishes the write before it returns, unlike apply; its
                            // boolean result is ignored here.
                            editor.commit();

                            // The branch chooses the next screen: result "3" sets isVIP and loads
                            // the customer list, and result "1" loads the group tree.
                            if ( Result.equals("3") ) {
                                gv.isVIP = true;

                                getCustomerList();
                            }
                            else {
                                getGroupTree();
                            }
                        } else {
                            // For codes other than 11, 2 and 5, msg stays empty and the box shows
                            // only its title.
                            String msg = "";
                            if (Result.equals("11")) {
                                msg = getString(R.string.api_Get_AuthenticationKey_11);
                            }
                            else if (Result.equals("2")) {
                                msg = getString(R.string.api_Get_AuthenticationKey_2);
                            }
                            else if (Result.equals("5")) {
                                msg = getString(R.string.api_Get_AuthenticationKey_5);
                            }
                            AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, msg);
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads the monitoring groups for a regular account. On result "1" it stores the whole list
     * and its first entry in GlobalVariable and opens MonitorListActivity; otherwise it shows a
     * warning.
     */
    private void getGroupTree(){
        mProgressDialog = new ProgressDialog(thisActivity());
        mProgressDialog.setTitle(R.string.account_login_loading_msg);
        mProgressDialog.show();

        WebServiceUtil mWebServiceUtil = new WebServiceUtil(thisActivity());
        mWebServiceUtil.Monitor_Get_GroupTree(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, final JsonObject result)
            {
                mProgressDialog.dismiss();
                if(result == null) {
                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.internet_err_msg);
                }
                else {
                    LogUtil.v(tag, "result=" + result.toString());
                    String Result = JsonUtil.getString(result, "Result", "");
                    // The array is read before the result is checked, but it is used only when
                    // Result is "1".
                    JsonArray contents = JsonUtil.getJsonArray(result, "Group_contents");

                    if (Result.equals("1")) {
                        // The entry at index 0 becomes the current Group, and the full array is
                        // kept alongside it.
                        JsonObject group = JsonUtil.getJsonObject(contents, 0);

                        GlobalVariable gv = (GlobalVariable) thisActivity().getApplicationContext();
                        gv.Group_contents = contents;
                        gv.Group = group;

                        Intent intent = new Intent(thisActivity(), MonitorListActivity.class);
                        startActivity(intent);
                    } else {
                        String msg = "";
                        if (Result.equals("-1")) {
                            msg = getString(R.string.account_login_expired_msg);
                        } else if (Result.equals("2")) {
                            // For code 2 the message is a literal string rather than a string
                            // resource.
                            msg = "輸入的參數有缺漏";
                        }
                        AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, msg);
                    }
                }
            }
        });
    }

    /**
     * Does the same as getGroupTree for a VIP account, reading Customer_Content and opening
     * SetCustomerActivity instead.
     */
    private void getCustomerList(){
        mProgressDialog = new ProgressDialog(thisActivity());
        mProgressDialog.setTitle(R.string.account_login_loading_msg);
        mProgressDialog.show();

        WebServiceUtil mWebServiceUtil = new WebServiceUtil(thisActivity());
        mWebServiceUtil.Monitor_Get_CustomerList(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, final JsonObject result)
            {
                mProgressDialog.dismiss();
                if(result == null) {
                    AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, R.string.internet_err_msg);
                }
                else {
                    LogUtil.v(tag, "result=" + result.toString());
                    String Result = JsonUtil.getString(result, "Result", "");
                    JsonArray contents = JsonUtil.getJsonArray(result, "Customer_Content");

                    if (Result.equals("1")) {
                        // The customer at index 0 becomes the current Customer, and the full array
                        // is kept alongside it.
                        JsonObject customer = JsonUtil.getJsonObject(contents, 0);

                        GlobalVariable gv = (GlobalVariable) thisActivity().getApplicationContext();
                        gv.Customer_Content = contents;
                        gv.Customer = customer;

                        Intent intent = new Intent(thisActivity(), SetCustomerActivity.class);
                        startActivity(intent);
                    } else {
                        String msg = "";
                        if (Result.equals("-1")) {
                            msg = getString(R.string.account_login_expired_msg);
                        } else if (Result.equals("2")) {
                            msg = getString(R.string.api_Get_CustomerList_2);
                        }
                        AlertUtil.showMessageBox(thisActivity(), R.string.alert_warning_title, msg);
                    }
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu resource, so the menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // action_settings is consumed and does nothing; any other id goes to the superclass.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setStyle(){
        // The login screen has no action bar; getSupportActionBar is available because the class
        // extends AppCompatActivity.
        getSupportActionBar().hide();
    }

    /**
     * Gives the anonymous callbacks a short way to reach this activity, since a plain this inside
     * them would be the callback object.
     */
    private Activity thisActivity(){return this;}
}
