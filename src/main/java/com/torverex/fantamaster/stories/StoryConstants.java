/*
 * Shared constants for the story screens: permission sets requested for camera capture, capture
 * with audio, media access and audio alone, plus the colour palettes offered for styling. The
 * palettes are parsed from hex strings once, when the class loads.
 */
package com.torverex.fantamaster.stories;

import android.Manifest;
import android.graphics.Color;

public class StoryConstants {
    public static String[] cameraPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    public static String[] cameraAudioPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };
    public static String[] mediaPermissions = new String[]{
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO
    };
    public static String[] audioPermissions = new String[]{
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Each palette has one to three colours. The first six entries are single colours and the rest
     * combine two or three, so code reading a palette must handle different lengths.
     */
    public static int[][] colorPalettes = new int[][]{
            {Color.parseColor("#99a3b5")},
            {Color.parseColor("#ff0040")},
            {Color.parseColor("#00a3ff")},
            {Color.parseColor("#00ed96")},
            {Color.parseColor("#090c65")},
            {Color.parseColor("#000240")},
            {Color.parseColor("#b6164e"), Color.parseColor("#ff0040"), Color.parseColor("#ffb300")},
            {Color.parseColor("#090c65"), Color.parseColor("#00a3ff"), Color.parseColor("#ff0040")},
            {Color.parseColor("#00a3ff"), Color.parseColor("#04a464")},
            {Color.parseColor("#04a464"), Color.parseColor("#ffb300")},
            {Color.parseColor("#ff0040"), Color.parseColor("#ffb300")},
            {Color.parseColor("#ff0040"), Color.parseColor("#b6164e")},
            {Color.parseColor("#ff0040"), Color.parseColor("#00a3ff")},
            {Color.parseColor("#00ed96"), Color.parseColor("#00a3ff")},
            {Color.parseColor("#00ed96"), Color.parseColor("#090c65")}
    };
}
