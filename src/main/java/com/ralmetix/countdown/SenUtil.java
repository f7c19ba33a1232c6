package com.ralmetix.countdown;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

/** Reads an API reply: a JSON object keyed by SenResponse's field names, its items by SenItem's. */
public class SenUtil {

    public static SenResponse HandleJsonStr(String content) {
        SenResponse response = new SenResponse();
        try {
            JSONObject json = new JSONObject(content);
            fill(response, json);
            JSONArray items = json.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                SenItem item = new SenItem();
                fill(item, items.getJSONObject(i));
                response.items.add(item);
            }
        } catch (JSONException | IllegalAccessException e) {
            response = new SenResponse();
            response.RetCode = "-1";
            response.Message = "服务器返回数据错误";
        }
        return response;
    }

    // Sets each String field from the key of the same name; a missing key leaves it ""
    static void fill(Object target, JSONObject json) throws IllegalAccessException {
        for (Field field : target.getClass().getFields()) {
            if (field.getType() == String.class) {
                field.set(target, json.optString(field.getName(), ""));
            }
        }
    }
}
