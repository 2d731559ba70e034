/*
 * Bridges the Huawei native ad SDK into AdMob mediation as a custom native event. requestNativeAd
 * stores the AdMob listener and context, builds a NativeAdLoader that reports to this object and
 * to a NativeAdLoadedListener, applies the consent settings and starts the load. Huawei ad events
 * arriving in the AdListener overrides are forwarded to the stored listener, and onAdLoaded hands
 * over the mapper field. NativeAdMapper copies a Huawei native ad's assets into AdMob's unified
 * format, wrapping each image in NativeImageAdapter, and routes clicks and impressions back to the
 * Huawei ad.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.mediation.customevent.CustomEventListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventNative;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.HwAds;
import com.huawei.hms.ads.Image;
import com.huawei.hms.ads.RequestOptions;
import com.huawei.hms.ads.nativead.NativeAdLoader;
import com.ogury.cm.OguryChoiceManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class HuaweiNativeAdapter extends AdListener implements CustomEventNative {
    private static String TAG = "HUAWEI_NATIVE_ADS";
    /**
     * Package-visible and not assigned by any method in this class; onAdLoaded forwards whatever
     * it holds at that moment, so it has to be set before the Huawei SDK reports the load.
     */
    NativeAdMapper mapper;
    /**
     * Read by NativeAdMapper's constructor and handleClick, so it is set in requestNativeAd before
     * the loader is built.
     */
    private Context context;
    private CustomEventNativeListener listener;
    private NativeAdLoader nativeAdLoader;
    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestNativeAd(Context context, CustomEventNativeListener listener, String serverParameter,
                                NativeMediationAdRequest mediationAdRequest, Bundle customEventExtra) {
        // Stored before the try so that both failure branches below can report through it.
        this.listener = listener;
        try {
            // The load only starts when MyApplication.l() and MyApplication.c(MyApplication.a)
            // both return true; otherwise AdMob gets a no-fill error at once, and any exception
            // while setting up becomes an internal error instead.
            if (MyApplication.l() && MyApplication.c(MyApplication.a)) {
                this.context = context;
                NativeAdLoader.Builder builder = new NativeAdLoader.Builder(context,serverParameter);
                // The AdMob native options are handed to the loaded listener together with this
                // adapter.
                NativeAdOptions adOptions = mediationAdRequest.getNativeAdOptions();
                builder.setNativeAdLoadedListener(new NativeAdLoadedListener(this, adOptions));
                builder.setAdListener(this);
                nativeAdLoader = builder.build();
                // Must run before loadAd, since it replaces the global HwAds request options that
                // the load is made with.
                consent();
                AdParam adParam = new AdParam.Builder().build();
                nativeAdLoader.loadAd(adParam);
            } else {
                this.listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_NO_FILL,"No ad available", "com.google.android.gms.ads"));
            }
        } catch (Exception e) {
            this.listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR,"Internal Error", "com.google.android.gms.ads"));
        }
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    @Override
    public void onAdFailed(int errorCode) {
        super.onAdFailed(errorCode);
        if (listener != null) {
            // Every Huawei error code is reported to AdMob as the same no-fill error; errorCode
            // itself is not passed on.
            listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_NO_FILL,"No ad available", "com.google.android.gms.ads"));
        }
    }

    @Override
    public void onAdImpression() {
        super.onAdImpression();
        if (listener != null) {
            listener.onAdImpression();
        }
    }

    @Override
    public void onAdLeave() {
        super.onAdLeave();
        // Huawei's leave event is reported as AdMob's left-application event.
        if (listener != null) {
            listener.onAdLeftApplication();
        }
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        if (listener != null) {
            listener.onAdLoaded(mapper);
        }
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
        if (listener != null) {
            listener.onAdOpened();
        }
    }

    /**
     * Rebuilds the global Huawei request options from the current ones, so their other settings
     * are kept. With a non-empty TCF v2 string from the consent manager, that string is passed as
     * consent and personalized ads are allowed (nonPersonalizedAd 0); with a null or empty string,
     * only non-personalized ads are requested (1).
     */
    private void consent() {
        String tcf20String = OguryChoiceManager.TcfV2.getIabString();
        RequestOptions last = HwAds.getRequestOptions();
        if(tcf20String != null && !tcf20String.isEmpty()) {
            HwAds.setRequestOptions(last.toBuilder().setConsent(tcf20String).setNonPersonalizedAd(0).build());
        } else {
            HwAds.setRequestOptions(last.toBuilder().setNonPersonalizedAd(1).build());
        }
    }

    /**
     * Wraps a Huawei Image as an AdMob native image; a null image yields a null drawable, a scale
     * of 0 and a null URI rather than throwing.
     */
    public class NativeImageAdapter extends NativeAd.Image {
        private Image image;

        public NativeImageAdapter(Image image) {
            this.image = image;
        }

        @Override
        public Drawable getDrawable() {
            if (image != null) {
                return image.getDrawable();
            }
            return null;
        }

        @Override
        public double getScale() {
            if (image != null) {
                return image.getScale();
            }
            return 0;
        }

        @Override
        public Uri getUri() {
            if (image != null) {
                return image.getUri();
            }
            return null;
        }
    }

    /**
     * Inner class, not static, because it reads the outer adapter's context to build the
     * ad-choices view and to open the why-this-ad page.
     */
    public class NativeAdMapper extends UnifiedNativeAdMapper {
        private final com.huawei.hms.ads.nativead.NativeAd nativeAd;

        public NativeAdMapper(com.huawei.hms.ads.nativead.NativeAd nativeAd, NativeAdOptions adOptions) {
            this.nativeAd = nativeAd;
            this.setHeadline(nativeAd.getTitle());
            this.setBody(nativeAd.getDescription());
            this.setCallToAction(nativeAd.getCallToAction());
            this.setStarRating(nativeAd.getRating());
            this.setIcon(new NativeImageAdapter(nativeAd.getIcon()));
            this.setAdvertiser(nativeAd.getAdSource());
            this.setStore(nativeAd.getMarket());
            // The image list is set only when Huawei returns one; otherwise the mapper is given no
            // images.
            List<Image> images = nativeAd.getImages();
            List<NativeAd.Image> adMobImages = new ArrayList<>();
            if (nativeAd.getImages() != null) {
                for (Image image : images) {
                    NativeImageAdapter adapter = new NativeImageAdapter(image);
                    adMobImages.add(adapter);
                }
                this.setImages(adMobImages);
            }
            if (nativeAd.getPrice() != null) {
                // Formatted with the default locale's currency format, so the symbol and
                // separators follow the device settings.
                this.setPrice(NumberFormat.getCurrencyInstance().format(nativeAd.getPrice()));
            }
            this.setExtras(nativeAd.getExtraBundle());
            // With both overrides false, the Google SDK tracks clicks and impressions itself and
            // calls handleClick and recordImpression below, which forward them to the Huawei ad.
            this.setOverrideClickHandling(false);
            this.setOverrideImpressionRecording(false);
            // The tag "choice" is what handleClick uses to tell a tap on this ad-choices icon from
            // a tap on the ad itself.
            ImageView ivTag = new ImageView(context);
            ivTag.setTag("choice");
            Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_baseline_info_12);
            d.setTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.bluegrey)));
            ivTag.setImageDrawable(d);
            this.setAdChoicesContent(ivTag);
        }

        @Override
        public void handleClick(View view) {
            // Only an ImageView whose tag equals "choice" opens the why-this-ad page; any other
            // view records a click and then triggers the Huawei click.
            if (view instanceof ImageView && view.getTag() instanceof String && "choice".equals(view.getTag())) {
                nativeAd.gotoWhyThisAdPage(context);
            } else {
                nativeAd.recordClickEvent();
                nativeAd.triggerClick(null);
            }
        }

        @Override
        public void recordImpression() {
            nativeAd.recordImpressionEvent(null);
        }
    }
}
