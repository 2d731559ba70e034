// Stand-in for the IAB Open Measurement SDK as embedded in the Teads SDK (com.iab.omid.library.teadstv, served by no
// registry; its classes carry these short names). Called members only.
package com.iab.omid.library.teadstv.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class c_2 {
    private c_2() {
    }

    /** A view's on-screen rectangle as JSON: x, y, width and height. */
    public static JSONObject a(int x, int y, int width, int height) {
        JSONObject json = new JSONObject();
        try {
            json.put("x", x);
            json.put("y", y);
            json.put("width", width);
            json.put("height", height);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
