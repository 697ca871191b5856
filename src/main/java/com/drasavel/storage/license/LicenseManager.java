/*
 * Runs the driver's-license capture flow: it checks camera permission, asks the user to confirm,
 * creates a JPEG file in the app's external pictures directory and starts the camera so it writes
 * into that file through a FileProvider URI. The file's path is kept in mCurrentPhotoPath.
 * onPictureTaken later passes that path to LicenseVerificationTask and, on success, to the
 * callback. The same instance must therefore handle both attemptGetLicense and onPictureTaken, and
 * the caller routes the REQUEST_IMAGE_CAPTURE result to onPictureTaken.
 */
package com.drasavel.storage.license;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.drasavel.storage.R;
import com.drasavel.storage.face.LicenseVerificationTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenseManager {
    private static final String TAG = "LicenseManager";
    /**
     * Request code for the camera permission request; the fragment's permission result comes back
     * with this value.
     */
    public static final int PERMISSION_REQUEST = 1233;
    /**
     * Request code for the camera activity; the fragment's onActivityResult receives it when the
     * picture is done.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 13424;

    /**
     * Absolute path of the last file made by createImageFile. It is null until the first capture
     * attempt, is replaced on every attempt, and is read by onPictureTaken.
     */
    private String mCurrentPhotoPath;


    /**
     * If camera permission is missing, this call only requests it and does nothing else, so the
     * caller must call again once it is granted. Otherwise a confirmation dialog is shown, and
     * only its OK button goes on to create the file and launch the camera.
     */
    public void attemptGetLicense(final Fragment fragment) {
        if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // No dialog is shown in this branch; the permission result arrives at the fragment
            // with PERMISSION_REQUEST.
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST);
        } else {
            new AlertDialog.Builder(fragment.getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage("Take picture of your driver's license on the next screen.")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            // A null result means no app can take the picture; in that case OK
                            // closes the dialog and nothing else happens.
                            if (takePictureIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                                // Create the File where the photo should go
                                File photoFile = null;
                                try {
                                    // An IOException leaves photoFile null, so no camera is
                                    // launched and the user is told.
                                    photoFile = createImageFile(fragment.getActivity());
                                } catch (IOException ex) {
                                    Toast.makeText(fragment.getActivity(), "Unable to save a picture. Please check your storage.", Toast.LENGTH_LONG).show();
                                }
                                // Continue only if the File was successfully created
                                if (photoFile != null) {
                                    // The authority is the package name plus ".fileprovider", so
                                    // it has to match a FileProvider authority registered for this
                                    // app or getUriForFile fails.
                                    Uri photoURI = FileProvider.getUriForFile(fragment.getActivity(),
                                            fragment.getActivity().getPackageName() + ".fileprovider",
                                            photoFile);
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                    // Lets the camera app write the photo through the content URI,
                                    // which it could not do with this app's private file path.
                                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    // Started from the fragment rather than the activity, so the
                                    // result is delivered to the fragment's onActivityResult.
                                    fragment.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                                }
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * The name is "JPEG_", a second-resolution timestamp and "_". createTempFile adds a unique
     * suffix, so two captures in the same second still get separate files. As a side effect it
     * records the path that onPictureTaken will use.
     */
    private File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Shows a spinner, then verifies the file at mCurrentPhotoPath with LicenseVerificationTask.
     * When the task completes, the spinner is dismissed. Success hands that same path to the
     * callback, and failure shows a toast instead. A null callback is allowed and simply skips the
     * handoff.
     */
    public void onPictureTaken(final Context context, final LicenseManagerCallback callback) {
        final ProgressDialog spinner = new ProgressDialog(context);
        spinner.setMessage(context.getString(R.string.verifying_licence));
        spinner.show();

        new LicenseVerificationTask(new LicenseVerificationTask.LicenseVerificationTaskCallback() {
            @Override
            public void onTaskComplete(boolean success) {
                spinner.dismiss();

                if (success) {
                    if (callback != null) {
                        callback.openCreditCardFragment(mCurrentPhotoPath);
                    }
                } else {
                    Toast.makeText(context, R.string.license_verification_failure, Toast.LENGTH_LONG).show();
                }
            }
        }).execute(mCurrentPhotoPath);
    }

    /**
     * Receives the path of the verified license photo
     *
     */
    public interface LicenseManagerCallback {
        /**
         * Invoked only after verification succeeds, with the path that was verified.
         */
        void openCreditCardFragment(String path);
    }
}
