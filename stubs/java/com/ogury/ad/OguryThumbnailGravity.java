// Stand-in for the Ogury ads SDK (co.ogury, not served): an ad network. No ad ever fills: every load ends in an ad
// error. Called members only.
package com.ogury.ad;

/** The corner of the screen a thumbnail ad is shown in. */
public enum OguryThumbnailGravity { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
