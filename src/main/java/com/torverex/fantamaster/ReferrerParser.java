/*
 * Turns an install referrer query string such as "utm_source=store&join_code=AB12" into a JSON
 * object. Only the keys in REFERRER_KEYS are kept, in that list's order. Any parsing error is
 * logged and leaves the object empty.
 */
package com.torverex.fantamaster;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReferrerParser {
    private final String[] REFERRER_KEYS = {
            "utm_campaign",
            "utm_source",
            "utm_medium",
            "utm_term",
            "utm_content",
            "join_league",
            "join_code"
    };

    /**
     * Splits on "&" and then at the first "=". Keys and values are URL-decoded, so "%20" and "+"
     * become spaces. A duplicate key keeps its last value. A pair without "=" throws
     * StringIndexOutOfBoundsException.
     */
    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
            String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
            params.put(key, value);
        }
        return params;
    }
    protected JSONObject buildReferrerJson(String referrer){
        JSONObject result = new JSONObject();
        // Null or empty input returns an empty JSON object.
        if (referrer!=null&&!referrer.isEmpty()) {
            try {
                Map<String, String> referrerMap = parseQuery(referrer);
                for (String key: REFERRER_KEYS){
                    if (referrerMap.get(key)!=null){
                        result.put(key, referrerMap.get(key));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Log.e("Referrer Error", e.getMessage());
            } catch (Exception e) {
                Log.e("Referrer Error", e.getMessage());
            }
        }
        return result;
    }
}
