package com.torverex.fantamaster;

import android.widget.Toast;

import org.json.JSONObject;

/**
 * Result of reporting a story. Both outcomes show a toast and resume the paused story, unless the
 * activity is already destroyed.
 */
class ReportCallback extends wd.j_2 {

    final MoreOptionsListener listener;

    ReportCallback(MoreOptionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void N(int statusCode, sh.e_2[] headers, JSONObject response) {
        if (listener.activity.isDestroyed()) return;
        toast.ToastUtils.success(listener.activity, "Storia segnalata con successo", Toast.LENGTH_SHORT).show();
        listener.activity.resumeStory();
    }

    @Override
    public void K(int statusCode, sh.e_2[] headers, Throwable throwable, JSONObject response) {
        if (listener.activity.isDestroyed()) return;
        toast.ToastUtils.error(listener.activity, "Errore storia non eliminata", Toast.LENGTH_SHORT).show();
        listener.activity.resumeStory();
    }
}
