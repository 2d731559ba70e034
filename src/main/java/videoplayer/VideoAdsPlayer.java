package videoplayer;

import android.media.AudioManager;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

/**
 * The article's sticky VideoView as the player IMA plays its ads in: it reports the playing
 * position and the music volume, and is told when the article video has ended.
 */
public class VideoAdsPlayer implements VideoAdPlayer {
    private final VideoView videoView;
    private final AudioManager audioManager;
    private boolean contentCompleted;

    public VideoAdsPlayer(VideoView videoView, AudioManager audioManager) {
        this.videoView = videoView;
        this.audioManager = audioManager;
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        if (contentCompleted || videoView.getDuration() <= 0) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
        return new VideoProgressUpdate(videoView.getCurrentPosition(), videoView.getDuration());
    }

    /** The music stream's volume as a percentage of its maximum. */
    @Override
    public int getVolume() {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return max <= 0 ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max;
    }

    /** The article video ended: no further progress is reported for it. */
    public void notifyContentComplete() {
        contentCompleted = true;
    }
}
