// Stand-in for the Unity Ads SCAR adapter (com.unity3d.scar.adapter, served by no registry): it collects bidding
// signals from Google Mobile Ads for Unity Ads. Called members only; with no ad network no signal is ever collected.
package com.unity3d.scar.adapter.common.signals;

/** Receives the query string generated for an ad unit, with the object that holds it. */
public interface QueryInfoListener<T> {
    void onSuccess(String adUnitId, String query, T queryInfo);

    void onFailure(String error);
}
