/*
 * Tab bar that, after each layout pass, walks its tab views and sets every text label to a fixed
 * typeface with all-caps turned off. Because this runs on every layout rather than once, tabs
 * added after construction are styled too.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.tabs.TabLayout;

public class MyTabLayout extends TabLayout {
    public MyTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The base layout runs first, so the tab views exist before their labels are changed.
        super.onLayout(changed, l, t, r, b);
        try {
            // The first child is taken as the strip holding one view per tab, and each tab view's
            // direct children are scanned for its label.
            ViewGroup vg = (ViewGroup) this.getChildAt(0);
            int tabsCount = vg.getChildCount();
            Typeface font = MyApplication.getTypeface("AkrobatBold");
            for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    // Only AppCompatTextView children are changed, so icons and other views inside
                    // a tab are left untouched.
                    if (tabViewChild instanceof AppCompatTextView) {
                        ((TextView) tabViewChild).setAllCaps(false);
                        ((TextView) tabViewChild).setTypeface(font);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unexpected child structure, is logged and ends styling for
            // this pass.
            Log.d("TabLayout", "Error: " + e.getMessage());
        }
    }
}
