// Stand-in for the Unity Ads SCAR adapter (com.unity3d.scar.adapter, served by no registry): it collects bidding
// signals from Google Mobile Ads for Unity Ads. Called members only; with no ad network no signal is ever collected.
package com.unity3d.scar.adapter.common;

/** The kind of ad a signal is collected for. */
public enum AdType { BANNER, INTERSTITIAL, REWARDED }
