// Stand-in for the Unity Ads SCAR adapter (com.unity3d.scar.adapter, served by no registry): it collects bidding
// signals from Google Mobile Ads for Unity Ads. Called members only; with no ad network no signal is ever collected.
package com.unity3d.scar.adapter.common.signals;

import android.content.Context;

import com.unity3d.scar.adapter.common.AdType;
import com.unity3d.scar.adapter.common.AdapterListener;

/** Collects one ad network's signal for an ad unit, or for the ad unit kept for a kind of ad. */
public abstract class SignalsCollector {
    public abstract void getSignal(Context context, String adUnitId, AdType adType, AdapterListener adapterListener,
                                   SignalCallbacks signalCallbacks);

    public abstract void getSignalForFormat(Context context, AdType adType, AdapterListener adapterListener,
                                            SignalCallbacks signalCallbacks);

    /** The ad unit a signal is collected for when only the kind of ad is given. */
    protected String getAdUnitId(AdType adType) {
        return adType.name().toLowerCase();
    }
}
