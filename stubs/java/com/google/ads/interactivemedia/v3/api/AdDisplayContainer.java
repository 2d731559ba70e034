// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3, not served): a video ad service. No ad ever
// fills: every request ends in an ad error. Called members only.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

/** Where an ad would play: the container, the player and the views allowed over it. */
public class AdDisplayContainer {
    final ViewGroup container;
    final VideoAdPlayer player;
    final List<FriendlyObstruction> obstructions = new ArrayList<>();

    AdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
        this.container = container;
        this.player = player;
    }

    public void registerFriendlyObstruction(FriendlyObstruction obstruction) {
        obstructions.add(obstruction);
    }
}
