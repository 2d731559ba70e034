// Stand-in for the Unity Ads SCAR adapter (com.unity3d.scar.adapter, served by no registry): it collects bidding
// signals from Google Mobile Ads for Unity Ads. Called members only; with no ad network no signal is ever collected.
package com.unity3d.scar.adapter.common.signals;

import com.unity3d.scar.adapter.common.AdapterListener;

/** Hands a generated query on as the ad unit's signal, then tells the adapter this signal is done. */
public class SignalListener<T> implements QueryInfoListener<T> {
    private final AdapterListener adapterListener;
    private final SignalCallbacks signalCallbacks;

    public SignalListener(AdapterListener adapterListener, SignalCallbacks signalCallbacks) {
        this.adapterListener = adapterListener;
        this.signalCallbacks = signalCallbacks;
    }

    @Override
    public void onSuccess(String adUnitId, String query, T queryInfo) {
        signalCallbacks.onSuccess(adUnitId, query);
        adapterListener.onSignalDone();
    }

    @Override
    public void onFailure(String error) {
        signalCallbacks.onFailure(error);
        adapterListener.onSignalDone();
    }
}
