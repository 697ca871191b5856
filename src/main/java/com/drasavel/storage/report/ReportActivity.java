/*
 * Lets the user describe a problem with the unit stored as current in PrefsHelper, attach an
 * optional camera photo, and post both through ApiService.reportIssue. A photo needs three steps:
 * camera permission, a capture into a new temp file under the app's external pictures folder, and
 * then onActivityResult, which makes that file the one to send. Sending requires a message and
 * shows a progress dialog while it waits. The activity closes only on a success answer; after a
 * failure the screen stays so the user can try again.
 */
package com.drasavel.storage.report;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.drasavel.storage.R;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.FileUtils;
import com.drasavel.storage.utils.PrefsHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reports an issue with the current unit: a message and an optional camera photo, sent as one
 * incident. The screen closes once the server has it.
 */
public class ReportActivity extends AppCompatActivity {

    /**
     * Codes this activity checks when the camera and the permission dialog answer.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 13425;
    private static final int PERMISSION_REQUEST = 1234;

    private Unit unit;
    private EditText mMessage;
    private ImageView mPhoto;
    /**
     * The file the camera writes into, and the one sent once a capture has succeeded.
     */
    private File mPendingPhoto;
    /**
     * Stays null until a capture succeeds. A later cancelled capture keeps the photo already
     * chosen.
     */
    private File mPhotoFile;

    public static Intent createIntent(Context context) {
        return new Intent(context, ReportActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_activity);

        // Read once here, so the report goes for this unit even if the current unit changes while
        // the screen is open.
        unit = new PrefsHelper(getApplication()).getCurrentUnit();
        ((TextView) findViewById(R.id.unit)).setText(getString(R.string.report_unit, unit.unitName));
        mMessage = findViewById(R.id.message);
        mPhoto = findViewById(R.id.photo);
        findViewById(R.id.take_photo).setOnClickListener(v -> takePhoto());
        findViewById(R.id.send).setOnClickListener(v -> send());
    }

    /**
     * Without camera permission this only asks for it; the capture starts once it is granted.
     */
    private void takePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no camera app to handle the intent, the tap does nothing.
        if (intent.resolveActivity(getPackageManager()) == null) {
            return;
        }
        try {
            // Every capture gets a new file with the REPORT_ prefix and a .jpg suffix. If the file
            // can't be created, the tap does nothing.
            mPendingPhoto = File.createTempFile("REPORT_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException e) {
            return;
        }
        // Same provider as the license photo in LicenseManager.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mPendingPhoto);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write into the provider URI passed as the output.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // Checks the permission again instead of reading grantResults, then starts the whole
            // capture over.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Only a successful capture promotes the pending file, so a cancel never replaces a
            // photo already shown.
            mPhotoFile = mPendingPhoto;
            // The preview is the bitmap from FileUtils.compressImage. send uses the file in
            // mPhotoFile.
            mPhoto.setImageBitmap(FileUtils.compressImage(mPhotoFile.getAbsolutePath()));
            mPhoto.setVisibility(ImageView.VISIBLE);
        }
    }

    private void send() {
        String message = mMessage.getText().toString();
        if (TextUtils.isEmpty(message)) {
            mMessage.setError(getString(R.string.required_field));
            return;
        }
        // Without a photo the report goes as a plain JSON post.
        HashMap<String, File> files = null;
        if (mPhotoFile != null) {
            files = new HashMap<>();
            files.put("photo", mPhotoFile);
        }

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.report_sending));
        dialog.show();
        ApiService.reportIssue(unit, files, message, (success, error) -> {
            dialog.dismiss();
            // success is a Boolean that may be null. Only a true value counts as sent.
            if (success != null && success) {
                Toast.makeText(this, R.string.report_success, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(this, R.string.report_failure, Toast.LENGTH_LONG).show();
            }
        });
    }
}
