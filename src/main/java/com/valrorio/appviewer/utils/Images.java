/*
 * Reads a photo's EXIF orientation through the content resolver and turns it into a rotation in
 * degrees.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class Images {

    /** How many degrees a photo must turn to stand upright, from its EXIF orientation; 0 if unknown. */
    public static int getCameraPhotoOrientation(Context context, Uri photoUri) {
        try (InputStream in = context.getContentResolver().openInputStream(photoUri)) {
            // A missing tag reads as normal, and mirrored orientations fall to the default, so
            // both give 0.
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException | RuntimeException e) {
            // Any read failure, such as a URI that can't be opened or unreadable EXIF data, counts
            // as no rotation instead of reaching the caller.
            return 0;
        }
    }
}
