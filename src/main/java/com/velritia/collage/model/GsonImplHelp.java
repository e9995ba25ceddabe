package com.velritia.collage.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Thin Gson wrapper that parses a JSON array (from assets or remote config) into a list of
 * resource models.
 */
public class GsonImplHelp {

    private static volatile GsonImplHelp instance;

    private final Gson gson = new Gson();

    public static GsonImplHelp get() {
        if (instance == null) {
            synchronized (GsonImplHelp.class) {
                if (instance == null) {
                    instance = new GsonImplHelp();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null for null or empty input; malformed JSON throws Gson's JsonSyntaxException.
     */
    public <T> List<T> toList(String json, Class<T> clazz) {
        return gson.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
    }
}
