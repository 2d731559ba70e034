// Stand-in for the Unity Ads SCAR adapter (com.unity3d.scar.adapter, served by no registry): it collects bidding
// signals from Google Mobile Ads for Unity Ads. Called members only; with no ad network no signal is ever collected.
package com.unity3d.scar.adapter.common.signals;

/** Receives one collected signal, or why it could not be collected. */
public interface SignalCallbacks {
    void onSuccess(String adUnitId, String signal);

    void onFailure(String error);
}
