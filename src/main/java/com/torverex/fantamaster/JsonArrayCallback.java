/*
 * Callback for a JSON array result: onSuccess carries the array, onError the failure.
 */
package com.torverex.fantamaster;

import org.json.JSONArray;

public interface JsonArrayCallback {
    void onSuccess(JSONArray result);
    void onError(Exception e);
}
