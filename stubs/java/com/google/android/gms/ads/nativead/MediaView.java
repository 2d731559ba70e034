// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served): an ad network. No ad ever
// fills and nothing is rewarded. Called members only.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MediaContent;

/** Where a native ad's video or main image shows. */
public class MediaView extends FrameLayout {
    private MediaContent mediaContent;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaContent(MediaContent mediaContent) {
        this.mediaContent = mediaContent;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }
}
