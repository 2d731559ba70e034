package recorder;

/**
 * Receives the result of an AudioRecorderDialog: the recorded audio (AAC in an MPEG-4 container)
 * and its length in milliseconds, a dismissal without sending, or an error.
 */
public interface RecorderListener {
    void onRecorded(byte[] audioData, String milliseconds);

    void onDismiss();

    void onError(Exception error);
}
