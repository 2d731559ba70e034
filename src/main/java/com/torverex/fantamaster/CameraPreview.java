package com.torverex.fantamaster;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows a camera's live preview on a surface and restarts it whenever the surface changes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        this.holder = getHolder();
        holder.addCallback(this);
        // The call has no effect from API 11 on.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.d("ContentValues", "Error setting camera preview: " + e.getMessage());
        }
    }

    /**
     * The preview is not stopped or the camera released here.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (this.holder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: no preview to stop
        }

        // start preview with new settings
        try {
            camera.setPreviewDisplay(this.holder);
            // The rotation is fixed at 90 degrees and set again on every surface change while the
            // preview is stopped.
            camera.setDisplayOrientation(90);
            camera.startPreview();

        } catch (Exception e){
            Log.d("ContentValues", "Error starting camera preview: " + e.getMessage());
        }
    }

}
