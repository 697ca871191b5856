package com.drasavel.storage.utils;

import android.graphics.Bitmap;

import com.drasavel.storage.face.LicenseVerificationTask;

import java.io.File;

public class FileUtils {
    /**
     * Largest width and height the licence photo is shrunk towards before upload.
     */
    private static final int MAX_SIZE = 1024;

    /**
     * Decodes the photo down-sampled by a power of two. Returns null when the file can't be
     * decoded.
     */
    public static Bitmap compressImage(String path) {
        return LicenseVerificationTask.decodeSampledBitmapFromResource(path, MAX_SIZE, MAX_SIZE);
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }
}
