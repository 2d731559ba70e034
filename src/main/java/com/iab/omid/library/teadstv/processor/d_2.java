/*
 * Reports a view's on-screen rectangle and walks the direct children of a view group, handing each
 * child to a caller-supplied callback. a(View) reads the view's width, height and screen position
 * and passes those four numbers to c_2.a. The five-argument a does nothing for a view that is not
 * a ViewGroup. For a ViewGroup it visits children either in child-index order or grouped by
 * ascending Z, with the same JSON object and flag passed to every callback call. It does not
 * recurse; any deeper walk is left to the callback.
 */
package com.iab.omid.library.teadstv.processor;

import android.annotation.TargetApi;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class d_2 implements a_2 {
    /**
     * Scratch buffer for getLocationOnScreen, reused by every a(View) call instead of being
     * allocated each time, so it is state shared between calls.
     */
    private final int[] location = new int[2];

    private void forEachChild(ViewGroup viewGroup, JSONObject json, a_2.a_3 callback, boolean childFlag) {
        View view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            view = viewGroup.getChildAt(i);
            // Each child gets this processor plus the same json and childFlag, so the callback can
            // call back into this class for the child's own children.
            callback.a(view, this, json, childFlag);
        }
    }

    // Visits the children grouped and ordered by their Z value
    @TargetApi(21)
    private void forEachChildByZ(ViewGroup viewGroup, JSONObject json, a_2.a_3 callback, boolean childFlag) {
        View view;
        // Keys are the boxed float Z values. Children with equal Z share one list and keep their
        // child-index order.
        HashMap hashMap = new HashMap();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            view = viewGroup.getChildAt(i);
            ArrayList arrayList = (ArrayList) hashMap.get(view.getZ());
            if (arrayList == null) {
                arrayList = new ArrayList();
                hashMap.put(view.getZ(), arrayList);
            }
            arrayList.add(view);
        }
        ArrayList zValues = new ArrayList(hashMap.keySet());
        // Ascending sort puts lower Z first. For example, children A (z=0), B (z=4), C (z=0) are
        // visited as A, C, B.
        Collections.sort(zValues);
        Iterator it = zValues.iterator();
        while (it.hasNext()) {
            Iterator it2 = ((ArrayList) hashMap.get(it.next())).iterator();
            while (it2.hasNext()) {
                View child = (View) it2.next();
                callback.a(child, this, json, childFlag);
            }
        }
    }

    @Override
    public JSONObject a(View view) {
        if (view == null) {
            // A null view yields the same four-argument call with every value 0 instead of
            // throwing.
            return com.iab.omid.library.teadstv.utils.c_2.a(0, 0, 0, 0);
        }
        int width = view.getWidth();
        int height = view.getHeight();
        // Fills location with the view's x and y in screen coordinates; width and height were read
        // just before.
        view.getLocationOnScreen(this.location);
        return com.iab.omid.library.teadstv.utils.c_2.a(location[0], location[1], width, height);
    }

    @Override
    public void a(View view, JSONObject json, a_2.a_3 callback, boolean sortByZ, boolean childFlag) {
        // Only a ViewGroup has children to visit; any other view produces no callback calls.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            if (sortByZ) {
                forEachChildByZ(viewGroup, json, callback, childFlag);
            } else {
                forEachChild(viewGroup, json, callback, childFlag);
            }
        }
    }
}
