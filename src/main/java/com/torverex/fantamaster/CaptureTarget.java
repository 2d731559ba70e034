package com.torverex.fantamaster;

import android.net.Uri;

import java.io.File;

/**
 * A picture file made to be shared (AppUtils.createPngCaptureTarget, createJpegCaptureTarget): the
 * file to write into and its content Uri from the app's FileProvider. Both stay null when the file
 * could not be created.
 */
public class CaptureTarget {
    private File file;
    private Uri uri;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
