package com.veltedor.MyAppUI.CameraAndImageSelection;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.veltedor.MyAppUI.R;

import java.io.File;

/**
 * Asks whether a photo comes from the gallery or the camera, gets it and finishes.
 *
 * Result: RESULT_OK with either the gallery's pick (getData, or getClipData when the boolean extra
 * "multipleSelection" allowed several), or, from the camera, an intent whose action is
 * MediaStore.ACTION_IMAGE_CAPTURE and whose data is the content Uri of the photo taken (a file in
 * the cache's shared_images). Anything else is RESULT_CANCELED.
 */
public class CameraOrImagePickerActivity extends AppCompatActivity {

    private static final int GALLERY_REQUEST = 1;
    private static final int CAMERA_REQUEST = 2;
    private static final String AUTHORITY = "com.veltedor.MyAppUI.shareprovider";

    /**
     * Where the camera writes; kept across a re-creation while the camera is open.
     */
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_or_image_picker);
        setTitle(R.string.add_photo);
        if (savedInstanceState != null)
            cameraUri = savedInstanceState.getParcelable("cameraUri");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraUri", cameraUri);
    }

    public void onClickGallery(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getBooleanExtra("multipleSelection", false));
        start(intent, GALLERY_REQUEST);
    }

    public void onClickCamera(View view) {
        File directory = new File(getCacheDir(), "shared_images");
        directory.mkdirs();
        cameraUri = FileProvider.getUriForFile(this, AUTHORITY, new File(directory, "camera_" + System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(intent, CAMERA_REQUEST);
    }

    public void onClickCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Without an app for the choice, a toast says so and the other choice stays open.
     */
    private void start(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_app_to_open, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent result = null;
        if (resultCode == RESULT_OK && requestCode == GALLERY_REQUEST && data != null && (data.getData() != null || data.getClipData() != null)) {
            result = new Intent();
            result.setData(data.getData());
            result.setClipData(data.getClipData());
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else if (resultCode == RESULT_OK && requestCode == CAMERA_REQUEST && cameraUri != null) {
            result = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, cameraUri);
        }
        setResult(result == null ? RESULT_CANCELED : RESULT_OK, result);
        finish();
    }
}
