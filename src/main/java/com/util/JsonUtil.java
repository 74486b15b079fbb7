/*
 * Reads typed values from Gson trees without throwing on absent data. Each field getter goes
 * through get, which reduces a null object, a missing key and a JSON null alike to null; the
 * getter then substitutes its default or an empty container.
 */
package com.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Gson讀值工具：物件、欄位或索引不存在時回傳預設值
 */
public class JsonUtil {

    private static JsonElement get(JsonObject obj, String key) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return null;
        }
        return obj.get(key);
    }

    public static String getString(JsonObject obj, String key, String defValue) {
        JsonElement value = get(obj, key);
        // Any primitive is returned as text, so the number 42 reads as "42" and true reads as
        // "true". An object or an array gives defValue.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : defValue;
    }

    public static int getInt(JsonObject obj, String key, int defValue) {
        try {
            JsonElement value = get(obj, key);
            // A string primitive that doesn't parse, such as "abc", throws NumberFormatException
            // and yields defValue.
            return value != null && value.isJsonPrimitive() ? value.getAsInt() : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static double getDouble(JsonObject obj, String key, double defValue) {
        try {
            JsonElement value = get(obj, key);
            return value != null && value.isJsonPrimitive() ? value.getAsDouble() : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * @return 欄位的陣列，不存在時為空陣列
     */
    public static JsonArray getJsonArray(JsonObject obj, String key) {
        JsonElement value = get(obj, key);
        // The fallback is a new container that isn't part of obj, so adding to it changes nothing
        // in obj.
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /**
     * @return 欄位的物件，不存在時為空物件
     */
    public static JsonObject getJsonObject(JsonObject obj, String key) {
        JsonElement value = get(obj, key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /**
     * @return 索引位置的物件，不存在時為空物件
     */
    public static JsonObject getJsonObject(JsonArray arr, int index) {
        // A negative index, an index past the end and a non-object element all fall back to a new
        // empty object.
        if (arr == null || index < 0 || index >= arr.size() || !arr.get(index).isJsonObject()) {
            return new JsonObject();
        }
        return arr.get(index).getAsJsonObject();
    }
}
