/*
 * Restores a chat message row once its audio finishes: resets the player, shows the play icon
 * again, puts back the message's formatted duration and clears the activity's playingIndex.
 */
package com.torverex.fantamaster;

import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.TextView;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final LeagueBidActivity.ChatAdapter chatAdapter;
    final ImageButton button;
    final TextView label;
    final LeagueChat.Message item;

    PlaybackCompletionListener(LeagueBidActivity.ChatAdapter chatAdapter, ImageButton button, TextView label, LeagueChat.Message item) {
        this.chatAdapter = chatAdapter;
        this.button = button;
        this.label = label;
        this.item = item;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.reset();
        button.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(chatAdapter.activity, R.drawable.ic_play_button));
        label.setText(AppUtils.formatDuration(item.duration));
        // -1 marks that no message is playing.
        chatAdapter.activity.playingIndex = -1;
    }
}
