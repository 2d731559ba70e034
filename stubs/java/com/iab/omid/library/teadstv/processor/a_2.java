// Stand-in for the IAB Open Measurement SDK as embedded in the Teads SDK (com.iab.omid.library.teadstv, served by no
// registry; its classes carry these short names). Called members only.
package com.iab.omid.library.teadstv.processor;

import android.view.View;

import org.json.JSONObject;

/** Measures a view as JSON and visits the views under it. */
public interface a_2 {
    JSONObject a(View view);

    void a(View view, JSONObject json, a_3 callback, boolean sortByZ, boolean childFlag);

    /** Told of each child view visited. */
    interface a_3 {
        void a(View view, a_2 processor, JSONObject json, boolean childFlag);
    }
}
