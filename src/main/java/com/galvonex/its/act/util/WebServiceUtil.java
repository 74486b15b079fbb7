/*
 * Sends GET requests to endpoints under Config.API_URL and delivers each server reply to the
 * caller's FutureCallback as a parsed JsonObject, through Ion's asynchronous loader. Every request
 * method follows the same steps. It puts its parameters in a map, and every map holds Type = 1.
 * appendQueryParameter URL-encodes the map and joins it onto the endpoint. The URL is logged only
 * up to the '?', and then Ion loads it. Apart from authentication, each call reads the API key,
 * and for some calls the token or group, from the GlobalVariable application object, so those
 * values must already be stored there.
 */
package com.galvonex.its.act.util;

import android.content.Context;

import com.galvonex.its.act.GlobalVariable;
import com.galvonex.its.act.config.Config;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.util.CryptUtil;
import com.util.JsonUtil;
import com.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * EFMS App用Web Service類別
 */

public class WebServiceUtil {
    private static final String tag = "util.WebServiceUtil";
    /**
     * Used both to start Ion requests and to reach the GlobalVariable application object, so its
     * application context must be a GlobalVariable or the helpers throw ClassCastException.
     */
    private Context mContext;

    /**
     * WebServiceUtil建構子
     *
     * @param Activity Context接口物件
     */
    public WebServiceUtil(Context Activity) {
        mContext = Activity;
    }

    /**
     * 取得認證碼Key
     *
     * @param UserName    使用者名稱
     * @param Password    密碼
     * @param _Callback   UI Callback實作功能物件
     */
    public void Mgmt_GetAuthenticationKey(String UserName, String Password, FutureCallback<JsonObject> _Callback) {
        String apiUrl, Ip;
        Map queryValues;

        // This is the only request that sends no Key; it authenticates with the account and a
        // password hash instead.
        apiUrl = Config.API_URL + "Mgmt/Get_AuthenticationKey.aspx";

        queryValues = new HashMap();
        queryValues.put("Account", UserName);
        // The password is lowercased before hashing, so passwords that differ only in case produce
        // the same value.
        queryValues.put("Password", CryptUtil.md5(Password.toLowerCase()));
        queryValues.put("Type", "1");
        queryValues.put("Account_Type", "1");
        queryValues.put("Ip", IPUtils.getIPAddress(true));

        // The map is raw-typed, so this passes unchecked into the Map<String, String> parameter;
        // every value placed in it here is a String.
        apiUrl = appendQueryParameter(apiUrl, queryValues);
        // appendQueryParameter always leaves a '?' in the URL, so indexOf never returns -1 here.
        // Cutting at it keeps the account and password hash out of the log.
        LogUtil.d(tag, "apiUrl=" + apiUrl.substring(0, apiUrl.indexOf('?')));

        Ion.with(mContext)
                .load(apiUrl)
                .asJsonObject()
                .setCallback(_Callback);
    }

    /**
     * 取得用戶清單
     *
     * @param _Callback UI Callback實作功能物件
     */
    public void Monitor_Get_CustomerList(FutureCallback<JsonObject> _Callback) {
        String apiUrl, Key;
        Map queryValues;

        apiUrl = Config.API_URL + "Monitor/Get_CustomerList.aspx";
        // Read from GlobalVariable on every call, so a key changed there is picked up by the next
        // request.
        Key = getApiKey(mContext);

        queryValues = new HashMap();
        queryValues.put("Key", Key);
        queryValues.put("Type", "1");

        apiUrl = appendQueryParameter(apiUrl, queryValues);
        LogUtil.d(tag, "apiUrl=" + apiUrl.substring(0, apiUrl.indexOf('?')));

        Ion.with(mContext)
                .load(apiUrl)
                .asJsonObject()
                .setCallback(_Callback);
    }

    /**
     * 取得群組清單
     *
     * @param _Callback UI Callback實作功能物件
     */
    public void Monitor_Get_GroupTree(FutureCallback<JsonObject> _Callback) {
        String apiUrl, Key;
        Map queryValues;

        // Same endpoint as the overload below, but without Customer_id.
        apiUrl = Config.API_URL + "Monitor/Get_GroupTree.aspx";
        Key = getApiKey(mContext);

        queryValues = new HashMap();
        queryValues.put("Key", Key);
        queryValues.put("Type", "1");

        apiUrl = appendQueryParameter(apiUrl, queryValues);
        LogUtil.d(tag, "apiUrl=" + apiUrl.substring(0, apiUrl.indexOf('?')));

        Ion.with(mContext)
                .load(apiUrl)
                .asJsonObject()
                .setCallback(_Callback);
    }

    /**
     * 取得群組清單
     *
     * @param CustomerID 用戶ID
     * @param _Callback  UI Callback實作功能物件
     */
    public void Monitor_Get_GroupTree(int CustomerID, FutureCallback<JsonObject> _Callback) {
        String apiUrl, Key;
        Map queryValues;

        apiUrl = Config.API_URL + "Monitor/Get_GroupTree.aspx";
        Key = getApiKey(mContext);

        queryValues = new HashMap();
        queryValues.put("Key", Key);
        queryValues.put("Type", "1");
        // The only difference from the no-argument overload is this extra customer filter.
        queryValues.put("Customer_id", String.valueOf(CustomerID));

        apiUrl = appendQueryParameter(apiUrl, queryValues);
        LogUtil.d(tag, "apiUrl=" + apiUrl.substring(0, apiUrl.indexOf('?')));

        Ion.with(mContext)
                .load(apiUrl)
                .asJsonObject()
                .setCallback(_Callback);
    }

    /**
     * 取得組織內車輛即時狀態
     *
     * @param P_size     每頁數量
     * @param P_idx      頁數
     * @param Order      排序欄位
     * @param OrderType  排序類型
     * @param _Callback  UI Callback實作功能物件
     */
    public void Monitor_Get_MonitorNew(int P_size, int P_idx, String Order, String OrderType, FutureCallback<JsonObject> _Callback) {
        String apiUrl, Key, GroupID;
        Map queryValues;

        apiUrl = Config.API_URL + "Monitor/Get_MonitorNew.aspx";
        Key = getApiKey(mContext);
        // Comes from the gid field of the stored group JSON and defaults to 0 when that field is
        // missing.
        GroupID = String.valueOf(getGroupID(mContext));

        queryValues = new HashMap();
        queryValues.put("Key", Key);
        queryValues.put("Type", "1");
        // This overload scopes the query by group, while the ObuID overload below sends ObuID and
        // no Group_id.
        queryValues.put("Group_id", GroupID);
        queryValues.put("P_size", String.valueOf(P_size));
        queryValues.put("P_idx", String.valueOf(P_idx));
        queryValues.put("Order", Order);
        queryValues.put("OrderType", OrderType);

        apiUrl = appendQueryParameter(apiUrl, queryValues);
        LogUtil.d(tag, "apiUrl=" + apiUrl.substring(0, apiUrl.indexOf('?')));

        Ion.with(mContext)
                .load(apiUrl)
                .asJsonObject()
                .setCallback(_Callback);
    }

    /**
     * 取得單一車輛即時狀態
     *
     * @param ObuID     車輛ObuId
     * @param P_size    每頁數量
     * @param P_idx     頁數
     * @param Order     排序欄位
     * @param OrderType 排序類型
     * @param _Callback UI Callback實作功能物件
     */
    public void Monitor_Get_MonitorNew(String ObuID, int P_size, int P_idx, String Order, String OrderType, FutureCallback<JsonObject> _Callback) {
        String apiUrl, Key;
        Map queryValues;

        apiUrl = Config.API_URL + "Monitor/Get_MonitorNew.aspx";
        Key = getApiKey(mContext);

        queryValues = new HashMap();
        queryValues.put("Key", Key);
        queryValues.put("Type", "1");
        queryValues.put("ObuID", ObuID);
        queryValues.put("P_size", String.valueOf(P_size));
        queryValues.put("P_idx", String.valueOf(P_idx));
        queryValues.put("Order", Order);
        queryValues.put("OrderType", OrderType);

        apiUrl = appendQueryParameter(apiUrl, queryValues);
        LogUtil.d(tag, "apiUrl=" + apiUrl.substring(0, apiUrl.indexOf('?')));

        Ion.with(mContext)
                .load(apiUrl)
                .asJsonObject()
                .setCallback(_Callback);
    }

    /**
     * 取得車輛歷史資料
     *
     * @param ObuId      車輛ObuId
     * @param Start_time 開始時間
     * @param End_time   結束時間
     * @param _Callback  UI Callback實作功能物件
     */
    public void Monitor_Get_MonitorRecord(String ObuId, String Start_time, String End_time, FutureCallback<JsonObject> _Callback) {
        String apiUrl, Key;
        Map queryValues;

        apiUrl = Config.API_URL + "Monitor/Get_MonitorRecord.aspx";
        Key = getApiKey(mContext);

        queryValues = new HashMap();
        queryValues.put("Key", Key);
        queryValues.put("Type", "1");
        queryValues.put("ObuID", ObuId);
        // Both times are passed through as given; only URL encoding is applied.
        queryValues.put("Start_time", Start_time);
        queryValues.put("End_time", End_time);

        apiUrl = appendQueryParameter(apiUrl, queryValues);
        LogUtil.d(tag, "apiUrl=" + apiUrl.substring(0, apiUrl.indexOf('?')));

        Ion.with(mContext)
                .load(apiUrl)
                .asJsonObject()
                .setCallback(_Callback);
    }


    /**
     * 派遣廣播訊息
     *
     * @param ObuId     車輛ObuId
     * @param Msg       訊息內容
     * @param _Callback UI Callback實作功能物件
     */
    public void Dispatch_Send_BroadCastMsg(String ObuId, String Msg, FutureCallback<JsonObject> _Callback) {
        String apiUrl, Key;
        Map queryValues;

        apiUrl = Config.API_URL + "Dispatch/Send_BroadCastMsg.aspx";
        Key = getApiKey(mContext);

        queryValues = new HashMap();
        queryValues.put("Key", Key);
        queryValues.put("Type", "1");
        queryValues.put("ObuID", ObuId);
        // Free-text messages are safe to put in the query string because appendQueryParameter
        // URL-encodes each value in UTF-8, so spaces become '+' and other characters become %XX
        // escapes.
        queryValues.put("Msg", Msg);

        apiUrl = appendQueryParameter(apiUrl, queryValues);
        LogUtil.d(tag, "apiUrl=" + apiUrl.substring(0, apiUrl.indexOf('?')));

        Ion.with(mContext)
                .load(apiUrl)
                .asJsonObject()
                .setCallback(_Callback);
    }

    /**
     * 取得Token
     *
     * @param Activity Context接口物件
     * @return token
     */
    public static String getToken(Context Activity) {
        // Reads the Token field straight from the application object, with no check; it returns
        // whatever was stored, which may be null.
        return ((GlobalVariable) Activity.getApplicationContext()).Token;
    }

    /**
     * 取得ApiKey
     *
     * @param Activity Context接口物件
     * @return ApiKey
     */
    public static String getApiKey(Context Activity) {
        return ((GlobalVariable) Activity.getApplicationContext()).Key;
    }

    /**
     * 取得GroupID
     *
     * @param Activity Context接口物件
     * @return GroupID
     */
    public static int getGroupID(Context Activity) {
        // JsonUtil.getInt returns 0 as the default when gid cannot be read from the stored Group.
        return JsonUtil.getInt(((GlobalVariable) Activity.getApplicationContext()).Group, "gid", 0);
    }

    /**
     * 產生API 網址
     *
     * @param URL         URL
     * @param QueryValues 查詢字串
     * @return 產生的URL
     */
    static public String appendQueryParameter(String URL, Map<String, String> QueryValues) {
        // Built as "&key=value" pairs; the leading '&' is removed further down when '?' is
        // appended.
        String queryString = "";

        // The map is a HashMap at every call site, so parameter order in the URL is unspecified;
        // the server has to match parameters by name.
        Iterator iter = QueryValues.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            try {
                // Only the value is encoded, not the key. A null value makes URLEncoder.encode
                // throw NullPointerException, and that exception is not caught here.
                queryString += "&" + key + "=" + URLEncoder.encode(QueryValues.get(key), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported on Java, so in practice this fallback, which would
                // send an empty value, is not reached.
                queryString += "&" + key + "=";
            }
        }

        // Example: "X.aspx" with {Key=k, Type=1} gives "X.aspx?Key=k&Type=1", in either order. If
        // the URL already ends in '?', the query keeps its leading '&', giving "X.aspx?&Key=k…".
        // With an empty map and no '?', substring(1) on "" throws StringIndexOutOfBoundsException,
        // so callers must pass at least one parameter.
        if (!URL.endsWith("?")) {
            URL += "?";
            queryString = queryString.substring(1);
        }

        return URL + queryString;
    }

    /**
     * Sends only Key and Type; the reply body goes to the callback.
     */
    public void Video_Get_LiveStreamToken(FutureCallback<JsonObject> _Callback) {
        String apiUrl, Key;
        Map queryValues;

        apiUrl = Config.API_URL + "Video/Get_Token.aspx";
        Key = getApiKey(mContext);

        queryValues = new HashMap();
        queryValues.put("Key", Key);
        queryValues.put("Type", "1");

        apiUrl = appendQueryParameter(apiUrl, queryValues);
        LogUtil.d(tag, "apiUrl=" + apiUrl.substring(0, apiUrl.indexOf('?')));

        Ion.with(mContext)
                .load(apiUrl)
                .asJsonObject()
                .setCallback(_Callback);
    }


    /**
     * withResponse wraps the result in an Ion Response, so this callback receives the HTTP
     * response together with the JsonObject, while every other method here receives only the
     * JsonObject.
     */
    public void Video_Get_LiveStream(String ObuID, String CamID, String StreamType, FutureCallback<Response<JsonObject>> _Callback) {
        String apiUrl, Key, Token;
        Map queryValues;

        apiUrl = Config.API_URL + "Video/Get_LiveStream.aspx";
        Key = getApiKey(mContext);
        // Sent as "Token" here. Get_KeepUrlLive below sends the same stored value under the
        // lowercase name "token".
        Token = getToken(mContext);

        queryValues = new HashMap();
        queryValues.put("Key", Key);
        queryValues.put("Type", "1");
        queryValues.put("Token", Token);
        queryValues.put("ObuID", ObuID);
        queryValues.put("CamID", CamID);
        queryValues.put("StreamType", StreamType);

        apiUrl = appendQueryParameter(apiUrl, queryValues);
        LogUtil.d(tag, "apiUrl=" + apiUrl.substring(0, apiUrl.indexOf('?')));

        Ion.with(mContext)
                .load(apiUrl)
                .asJsonObject()
                .withResponse()
                .setCallback(_Callback);
    }

    /**
     * Sends both the stored session token and the caller's urlToken, a value separate from the
     * stored one.
     */
    public void Video_Get_KeepUrlLive(String urlToken, FutureCallback<JsonObject> _Callback) {
        String apiUrl, Key, Token;
        Map queryValues;

        apiUrl = Config.API_URL + "Video/Get_KeepUrlLive.aspx";
        Key = getApiKey(mContext);
        Token = getToken(mContext);

        queryValues = new HashMap();
        queryValues.put("Key", Key);
        queryValues.put("Type", "1");
        queryValues.put("token", Token);
        queryValues.put("urlToken", urlToken);

        apiUrl = appendQueryParameter(apiUrl, queryValues);
        LogUtil.d(tag, "apiUrl=" + apiUrl.substring(0, apiUrl.indexOf('?')));

        Ion.with(mContext)
                .load(apiUrl)
                .asJsonObject()
                .setCallback(_Callback);
    }

    /**
     * Looks up camera IDs for one vehicle by ObuID; the reply reaches the callback as a
     * JsonObject.
     */
    public void Video_Get_ObuCamID(String ObuID, FutureCallback<JsonObject> _Callback) {
        String apiUrl, Key;
        Map queryValues;

        apiUrl = Config.API_URL + "Video/Get_ObuCamID.aspx";
        Key = getApiKey(mContext);

        queryValues = new HashMap();
        queryValues.put("Key", Key);
        queryValues.put("Type", "1");
        queryValues.put("ObuID", ObuID);

        apiUrl = appendQueryParameter(apiUrl, queryValues);
        LogUtil.d(tag, "apiUrl=" + apiUrl.substring(0, apiUrl.indexOf('?')));

        Ion.with(mContext)
                .load(apiUrl)
                .asJsonObject()
                .setCallback(_Callback);
    }
}
