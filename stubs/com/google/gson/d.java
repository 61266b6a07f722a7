/*
 * Stand-in: the shrunk name under which the app's build calls Gson. It hands on to the real Gson.
 */
package com.google.gson;

public class d {
    public <T> T a(String json, Class<T> classOfT) {
        return new Gson().fromJson(json, classOfT);
    }
}
