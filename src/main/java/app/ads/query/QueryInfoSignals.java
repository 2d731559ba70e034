/*
 * Collects ad signals by asking the ads SDK to generate a QueryInfo for an ad unit and format.
 * Each request builds a fresh AdRequest from the injected factory. The result goes to a
 * QueryInfoCallback, which relays it through a SignalListener built from the caller's adapter
 * listener and signal callbacks.
 */
package app.ads.query;

import android.content.Context;

import com.unity3d.scar.adapter.common.AdType;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;

import com.unity3d.scar.adapter.common.AdRequestFactory;
import com.unity3d.scar.adapter.common.signals.SignalCallbacks;
import com.unity3d.scar.adapter.common.signals.SignalListener;
import com.unity3d.scar.adapter.common.signals.SignalsCollector;

public class QueryInfoSignals extends SignalsCollector {
    private AdRequestFactory requestProvider;

    public QueryInfoSignals(AdRequestFactory requestProvider) {
        this.requestProvider = requestProvider;
    }

    @Override
    public void getSignal(Context context, String adUnitId, AdType adFormat, com.unity3d.scar.adapter.common.AdapterListener adapterListener, SignalCallbacks signalCallbacks) {
        AdRequest adRequest = this.requestProvider.buildAdRequest();
        QueryInfoCallback callback = new QueryInfoCallback(adUnitId, new SignalListener<>(adapterListener, signalCallbacks));
        // The outcome reaches the caller only through callback, never as a return value of this
        // method.
        QueryInfo.generate(context, toAdFormat(adFormat), adRequest, callback);
    }

    @Override
    public void getSignalForFormat(Context context, AdType adFormat, com.unity3d.scar.adapter.common.AdapterListener adapterListener, SignalCallbacks signalCallbacks) {
        // Resolves the ad unit id from the format via the inherited getAdUnitId before delegating.
        getSignal(context, getAdUnitId(adFormat), adFormat, adapterListener, signalCallbacks);
    }

    public AdFormat toAdFormat(AdType adFormat) {
        switch (adFormat) {
            case BANNER:
                return AdFormat.BANNER;
            case REWARDED:
                return AdFormat.REWARDED;
            // Any type other than BANNER or REWARDED maps to INTERSTITIAL; a null type would throw
            // from the switch.
            default:
                return AdFormat.INTERSTITIAL;
        }
    }
}
