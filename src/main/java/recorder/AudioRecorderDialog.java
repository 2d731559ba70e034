package recorder;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Records a voice message while shown: recording starts when the dialog opens (after the
 * microphone permission is granted), "INVIA" stops it and hands the audio to the listener,
 * "ANNULLA" or dismissing discards it.
 */
public class AudioRecorderDialog extends DialogFragment {

    private static final int PERMISSION_REQUEST = 7;

    private Context context;
    private RecorderListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private File outputFile;
    private long startTime;
    private TextView timerView;
    private boolean finished;

    /** Used by the framework to recreate the dialog (a rotation), which then closes. */
    public AudioRecorderDialog() {
    }

    public AudioRecorderDialog(Context context, RecorderListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (recorder == null || timerView == null)
                return;
            long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            timerView.setText(String.format(Locale.ITALY, "%02d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 500);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated without its listener, it closes without recording: the recording of the
        // instance it replaces was discarded when that one was dismissed.
        if (listener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        timerView = new TextView(context);
        timerView.setTextSize(32);
        timerView.setGravity(android.view.Gravity.CENTER);
        timerView.setPadding(0, 40, 0, 40);
        timerView.setText("00:00");

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("MESSAGGIO VOCALE")
                .setView(timerView)
                .setPositiveButton("INVIA", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        send();
                    }
                })
                .setNegativeButton("ANNULLA", null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (recorder != null || finished)
            return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            startRecording();
        else
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST)
            return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            fail(new SecurityException("Permesso microfono negato"));
        }
    }

    private void startRecording() {
        try {
            outputFile = File.createTempFile("voice", ".m4a", context.getCacheDir());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            startTime = SystemClock.elapsedRealtime();
            handler.post(tick);
        } catch (Exception e) {
            releaseRecorder();
            if (outputFile != null)
                outputFile.delete();
            fail(e);
        }
    }

    private void send() {
        if (finished)
            return;
        if (recorder == null) {
            fail(new IllegalStateException("Nessuna registrazione"));
            return;
        }
        long duration = SystemClock.elapsedRealtime() - startTime;
        try {
            recorder.stop();
            releaseRecorder();
            byte[] data = new byte[(int) outputFile.length()];
            try (FileInputStream in = new FileInputStream(outputFile)) {
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0)
                        break;
                    read += n;
                }
            }
            outputFile.delete();
            finished = true;
            listener.onRecorded(data, String.valueOf(duration));
        } catch (IOException | RuntimeException e) {
            releaseRecorder();
            outputFile.delete();
            fail(e);
        }
    }

    private void fail(Exception error) {
        finished = true;
        listener.onError(error);
        dismissAllowingStateLoss();
    }

    private void releaseRecorder() {
        handler.removeCallbacks(tick);
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception ignored) {
            }
            recorder = null;
        }
    }

    /**
     * A recording still running when the dialog goes away is discarded.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception ignored) {
            }
        }
        releaseRecorder();
        if (outputFile != null && !finished)
            outputFile.delete();
        if (!finished) {
            finished = true;
            listener.onDismiss();
        }
    }
}
