package com.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galvonex.its.act.R;

/**
 * 訊息對話框工具
 */
public class AlertUtil {

    /**
     * 顯示訊息對話框
     *
     * @param activity 顯示對話框的畫面
     * @param title    標題Resource Id
     * @param message  訊息Resource Id
     */
    public static void showMessageBox(Activity activity, int title, int message) {
        showMessageBox(activity, title, activity.getString(message), null);
    }

    /**
     * 顯示訊息對話框
     *
     * @param activity 顯示對話框的畫面
     * @param title    標題Resource Id
     * @param message  訊息內容
     */
    public static void showMessageBox(Activity activity, int title, String message) {
        showMessageBox(activity, title, message, null);
    }

    /**
     * 顯示訊息對話框，按下確定後執行listener
     *
     * @param activity 顯示對話框的畫面
     * @param title    標題Resource Id
     * @param message  訊息Resource Id
     * @param listener 確定按鈕的處理
     */
    public static void showMessageBox(Activity activity, int title, int message, DialogInterface.OnClickListener listener) {
        showMessageBox(activity, title, activity.getString(message), listener);
    }

    private static void showMessageBox(Activity activity, int title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }
}
