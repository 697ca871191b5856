/*
 * Checks in the background whether the image file at a given path shows at least one face, and
 * hands the yes/no answer to a callback on the main thread. doInBackground decodes the file, runs
 * FaceDetector on it, and if nothing is found rotates the image a quarter turn at a time for up to
 * three more attempts. onPostExecute then passes the Boolean to the callback. The two static
 * helpers, calculateInSampleSize and decodeSampledBitmapFromResource, decode a downscaled bitmap
 * in two passes, and doInBackground does not call them.
 */
package com.drasavel.storage.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.util.Log;

public class LicenseVerificationTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "LicenseVerificationTask";

    private final LicenseVerificationTaskCallback callback;

    public interface LicenseVerificationTaskCallback {
        void onTaskComplete(boolean isValidLicense);
    }

    public LicenseVerificationTask(LicenseVerificationTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Exactly one path is expected, so a null array, no path or extra paths all give false
        // without touching the file system.
        if(params == null || params.length != 1) {
            return false;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // android.media.FaceDetector only accepts RGB_565 bitmaps, so the decode has to ask for
        // that config.
        options.inPreferredConfig =	Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(params[0], options);
        if(bitmap == null) {
            return false;
        }

        // Passing a limit of one face and a one-element array stops the search at the first face,
        // which is all the yes/no answer needs.
        FaceDetector faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), 1);
        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        int faceCount = faceDetector.findFaces(bitmap, faces);
        Log.d(TAG, "Face Count: " + faceCount);

        if(faceCount == 0) {
            int tries = 3;
            // i runs from 1 to 3, and each pass rotates the previous result by another 90 degrees,
            // so the tries cover 90, 180 and 270 degrees from the original. A new detector is
            // built each time because a quarter turn swaps width and height.
            for(int i=1; i<tries + 1; i++) {
                bitmap = rotateBitmap(bitmap, 90);
                faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), 1);
                faceCount = faceDetector.findFaces(bitmap, faces);
                Log.d(TAG, "Face Count after rotation " + i + ": " + faceCount);
                if(faceCount > 0) {
                    break;
                }
            }
        }

       if(faceCount < 1) {
           Log.d(TAG, "No faces found");
           return false;
       } else {
           return true;
       }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        callback.onTaskComplete(aBoolean);
    }

    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The matrix form of createBitmap returns a new, rotated bitmap, and filter=true smooths
        // the resampling.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // For example, a 4000x3000 image with a requested 1000x750 gives halves of 2000x1500. With
        // 1, both 2000>1000 and 1500>750 hold, so the size doubles to 2. With 2, 1500/2=750 is not
        // above 750, so the loop stops and returns 2, which decodes at 2000x1500. An image already
        // within the requested size keeps 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    public static Bitmap decodeSampledBitmapFromResource(String path,
                                                         int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight without allocating pixels, and
        // calculateInSampleSize reads those fields, so it must run first.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // The flag must be cleared again, or the second decode would also return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
