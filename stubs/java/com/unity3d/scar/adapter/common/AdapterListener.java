// Stand-in for the Unity Ads SCAR adapter (com.unity3d.scar.adapter, served by no registry): it collects bidding
// signals from Google Mobile Ads for Unity Ads. Called members only; with no ad network no signal is ever collected.
package com.unity3d.scar.adapter.common;

/** Told when one of the signals the adapter waits for has come in, or failed. */
public interface AdapterListener {
    void onSignalDone();
}
