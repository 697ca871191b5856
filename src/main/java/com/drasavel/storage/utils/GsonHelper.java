package com.drasavel.storage.utils;

import com.google.gson.Gson;

/**
 * One shared Gson for storing objects as JSON text. A null or empty text reads as null.
 */
public class GsonHelper {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
