/*
 * Converts objects to JSON and back through one shared Gson instance, turning parse failures into
 * null. Gson instances are thread-safe, so the single static one can serve every caller.
 */
package com.welrarex.middleware.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class JsonUtil {

    private static final Gson GSON = new Gson();

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    // Null for empty or malformed JSON.
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Type overload for generic targets such as a List of beans, which a Class object cannot
     * describe.
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
