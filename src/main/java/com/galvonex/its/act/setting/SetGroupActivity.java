/*
 * Lets the user pick the current group from a two-level chooser built from the application-wide
 * group tree and saves the choice back to GlobalVariable.Group. Entries with level 1 or 2 fill
 * spGroup, and selecting one of them makes showSubGroup fill spSubGroup with the level 3 entries
 * whose pgid is that group's gid. onCreate preselects the current group, or for a level 3 group
 * its parent, and the spGroup listener then preselects the level 3 group itself in spSubGroup
 * once. The submit button prefers a chosen sub group over a chosen group, falls back to the first
 * entry, stores the result and closes the screen.
 */
package com.galvonex.its.act.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvonex.its.act.GlobalVariable;
import com.galvonex.its.act.R;
import com.galvonex.its.act.base.BaseActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.util.JsonUtil;
import com.util.LogUtil;

import java.util.ArrayList;

/**
 * 轄下群組選擇畫面
 */
public class SetGroupActivity extends BaseActivity {

    private static final String tag = "setting.SetGroupActivity";
    // Local Variables
    private JsonObject mGroup; // 當下群組
    private JsonArray mGroup_contents; // 轄下群組內容
    private ArrayList<Integer> mGroupIds; // 群組IDs
    private ArrayList<String> mGroupNames; // 群組名稱陣列
    /**
     * Position in spGroup to preselect; it stays 0, the placeholder, when no id matches.
     */
    private int mGroupIndex; // 群組索引值
    private ArrayList<Integer> mSubGroupIds; // 子群組IDs
    private ArrayList<String> mSubGroupNames; // 子群組名稱陣列
    /**
     * Read only by the Runnable that the spGroup listener posts.
     */
    private int mSubGroupIndex; // 子群組索引值
    /**
     * Remembers which parent the sub group list was built for; -1 makes the first call build it
     * for any gid other than -1.
     */
    private int mSubGroupPgid = -1; // 子群組列表所屬的群組ID
    // Flag
    private boolean mIsInitialized = false; // 是否初始化填值
    // Local Resources
    private ProgressDialog mProgressDialog;
    // UI Objects
    private TextView tvCurrentGroup;
    private Spinner spGroup;
    private Spinner spSubGroup;
    private Button mBtnAllGroup;
    private Button mBtnSubmit;

    @Override
    protected int setLayout() {
        return R.layout.activity_set_group;
    }

    @Override
    protected int setActionBarTitle() {
        return R.string.setting_set_group;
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
        tvCurrentGroup = (TextView) findViewById(R.id.tvCurrentGroup);
        spGroup = (Spinner) findViewById(R.id.spGroup);
        // This also fires for the selection posted from onCreate, and again when that selection is
        // laid out. Each call for another group rebuilds spSubGroup, which resets its selection.
        spGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 顯示子群組
                showSubGroup();
                // 初始化填值+群組層級為子群組
                if(!mIsInitialized && JsonUtil.getInt(mGroup, "level", 0) == 3) {// 子群組
                    for (int i = 0; i < mSubGroupIds.size(); i++) {
                        // If the gid is not among the rebuilt sub groups, nothing is posted and
                        // mIsInitialized stays false, so the search repeats on the next selection.
                        if (JsonUtil.getInt(mGroup, "gid", 0) == mSubGroupIds.get(i)) {
                            LogUtil.d(tag, "spSubGroup.setSelection:i=" + i);
                            mSubGroupIndex = i;
                            // Posted so the selection is applied after the adapter set in
                            // showSubGroup has been handled.
                            spSubGroup.post(new Runnable() {
                                @Override
                                public void run() {
                                    spSubGroup.setSelection(mSubGroupIndex);
                                    mIsInitialized = true;
                                }
                            });
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spSubGroup = (Spinner) findViewById(R.id.spSubGroup);

        mBtnSubmit = (Button) findViewById(R.id.btnSubmit);
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position1 = spGroup.getSelectedItemPosition();
                int position2 = spSubGroup.getSelectedItemPosition();
                // A sub group choice wins over a group choice and placeholders map to 0. Example:
                // group position 1 with gid 5 and sub group position 2 with gid 12 give 12, while
                // sub group position 0 gives 5.
                int value = position2 > 0 ? mSubGroupIds.get(position2) :
                        position1 > 0 ? mGroupIds.get(position1) : 0;
                // 群組
                if (value > 0) { // 單一群組
                    // Searches the whole tree by gid, so both group and sub group entries are
                    // found; with no match mGroup is unchanged.
                    for (int i = 0; i < mGroup_contents.size(); i++) {
                        JsonObject item = JsonUtil.getJsonObject(mGroup_contents, i);
                        int pk = JsonUtil.getInt(item, "gid", 0);
                        if (pk == value) {
                            mGroup = item;
                            break;
                        }
                    }
                } else { // 全選
                    // Nothing chosen selects the first tree entry, the same default group that
                    // SetCustomerActivity stores.
                    if (mGroup_contents.size() > 0) {
                        mGroup = JsonUtil.getJsonObject(mGroup_contents, 0);
                    }
                }
                // 儲存設定
                GlobalVariable ContextValues =
                        (GlobalVariable) thisActivity().getApplicationContext();
                // Only Group is written; Group_contents is left as loaded.
                ContextValues.Group = mGroup; // 群組
                // 關閉
                finish();
            }
        });
    }

    @Override
    protected void getExtras() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 取得當下群組與轄下群組列表
        GlobalVariable ContextValues =
                (GlobalVariable) getApplicationContext();
        mGroup = ContextValues.Group;
        // mGroup_contents must be non-null since its size is read below.
        mGroup_contents = ContextValues.Group_contents;

        // 新增群組
        mGroupIds = new ArrayList<Integer>();
        mGroupNames = new ArrayList<String>();
        // 目前群組
        tvCurrentGroup.setText(JsonUtil.getString(mGroup, "name", ""));
        // 轄下群組
        mGroupIds.add(0);
        mGroupNames.add(getString(R.string.please_select));
        for (int i = 0; i < mGroup_contents.size(); i++) {
            JsonObject item = JsonUtil.getJsonObject(mGroup_contents, i);

            // 群組或子群組
            if(JsonUtil.getInt(item, "level", 0) == 2
                    || JsonUtil.getInt(item, "level", 0) == 1) {
                // Only level 1 and 2 entries are added, so mGroupIds index p maps to the p-th such
                // entry, not to tree index p - 1.
                mGroupIds.add(JsonUtil.getInt(item, "gid", 0));
                mGroupNames.add(JsonUtil.getString(item,"name", ""));
            }
        }

        ArrayAdapter<String> GroupSpinnerArrayAdapter = new ArrayAdapter<String>(thisActivity(),
                R.layout.item_spinner, mGroupNames);
        spGroup.setAdapter(GroupSpinnerArrayAdapter);

        // 初始化填值+群組層級為群組或預設群組
        if(JsonUtil.getInt(mGroup, "level", 0) == 2
                || JsonUtil.getInt(mGroup, "level", 0) == 1) {// 群組與預設群組
            for (int i = 0; i < mGroupIds.size(); i++) {
                if (JsonUtil.getInt(mGroup, "gid", 0) == mGroupIds.get(i)) {
                    LogUtil.d(tag, "spGroup.setSelection:i=" + i);
                    mGroupIndex = i;
                    break;
                }
            }
        } else if(JsonUtil.getInt(mGroup, "level", 0) == 3) {// 子群組
            for (int i = 0; i < mGroupIds.size(); i++) {
                if (JsonUtil.getInt(mGroup, "pgid", 0) == mGroupIds.get(i)) {
                    LogUtil.d(tag, "spGroup.setSelection:i=" + i);
                    mGroupIndex = i;
                    break;
                }
            }
        }

        // A group of any other level keeps index 0, the placeholder.
        spGroup.post(new Runnable() {
            @Override
            public void run() {
                spGroup.setSelection(mGroupIndex);
            }
        });
    }

    /**
     * Rebuilds the sub group list when another group is selected in spGroup. The list holds the
     * level 3 entries whose pgid equals that group's gid, after a placeholder with id 0.
     */
    private void showSubGroup() {
        // 目前群組
        int pgid = mGroupIds.get(spGroup.getSelectedItemPosition());
        // Skipping an unchanged parent keeps the current sub group selection, since setting a new
        // adapter would reset it.
        if (pgid == mSubGroupPgid) {
            return;
        }
        mSubGroupPgid = pgid;

        // 重新建立列表
        mSubGroupIds = new ArrayList<Integer>();
        mSubGroupNames = new ArrayList<String>();
        // 轄下子群組
        mSubGroupIds.add(0);
        mSubGroupNames.add(getString(R.string.please_select));
        for (int i = 0; i < mGroup_contents.size(); i++) {
            JsonObject item = JsonUtil.getJsonObject(mGroup_contents, i);

            // 達到轄下群組
            if (JsonUtil.getInt(item, "pgid", 0) == pgid &&
                    JsonUtil.getInt(item, "level", 0) == 3) {
                mSubGroupIds.add(JsonUtil.getInt(item, "gid", 0));
                mSubGroupNames.add(JsonUtil.getString(item, "name", ""));
            }
        }

        ArrayAdapter<String> SubGroupSpinnerArrayAdapter =
                new ArrayAdapter<String>(thisActivity(),
                        R.layout.item_spinner, mSubGroupNames);
        spSubGroup.setAdapter(SubGroupSpinnerArrayAdapter);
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
    protected Activity thisActivity() {
        return this;
    }
}
