// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served): an ad network. No ad ever fills and nothing is
// rewarded. Called members only.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/** The binder's layout, inflated into this view; an ad would fill its views, and none comes. */
public class MaxNativeAdView extends FrameLayout {
    private final TextView titleTextView;
    private final TextView advertiserTextView;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        View content = LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
        titleTextView = content.findViewById(binder.titleTextViewId);
        advertiserTextView = content.findViewById(binder.advertiserTextViewId);
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getAdvertiserTextView() {
        return advertiserTextView;
    }
}
