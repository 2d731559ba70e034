/*
 * Callback contract: start and finish hooks, a result of three string-keyed maps, a failure code
 * with its cause, and a per-id change notice.
 */
package com.torverex.fantamaster;

import java.util.Map;

public interface ApiListener {
    public void onResult(Map<String, String> folks,
                         Map<String, String> leagues,
                         Map<String, String> seasons);
    public void onFailure2(int rc, Throwable throwable);
    public void onStart2();
    public void onFinish();
    public void onChanged(String uid, Boolean notify);
}
