package com.soldato.whocalled.util;

import com.google.gson.Gson;

/**
 * The one Gson instance that reads the server's answers.
 */
public class GsonUtil {
    private static final Gson gson = new Gson();

    public static Gson getInstant() {
        return gson;
    }
}
