/*
 * Tests the document photo screen when its own camera cannot open. The error dialog's neutral
 * button hands off to the system camera, and the test writes a JPEG where that intent asked and
 * delivers the result. The screen then enters a review state. Retake returns it to the document's
 * instruction title, and use finishes with the doc type and image URI.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode runs real bitmap encoding, so the photo the test writes is an actual JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KycCameraActivityTest extends AppTestBase {

    /** No camera here: the error dialog's system camera takes the photo, written where it asks. */
    private void takeWithSystemCamera(KycCameraActivity activity) throws Exception {
        AlertDialog error = waitForDialog();
        assertTrue(dialogText(error).startsWith("Camera Error"));
        press(error, DialogInterface.BUTTON_NEUTRAL);
        // The camera must be the next result-expecting intent started after the neutral press.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the output URI's last segment is used, placed in the cache directory, so this
        // matches only when the screen asks for a cache file of that name.
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), output.getLastPathSegment()))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data intent, as the system camera returns when EXTRA_OUTPUT is set,
        // makes the screen read the file just written.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void systemCameraPhotoIsReviewedThenReturnedOrRetaken() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        KycCameraActivity activity = launch(KycCameraActivity.class,
                new Intent(app, KycCameraActivity.class).putExtra("EXTRA_DOC_TYPE", "id_back"));
        assertEquals("National ID (Back)", text(activity, R.id.tv_camera_instruction_title));
        takeWithSystemCamera(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_photo_actions).getVisibility());
        assertEquals("Review Document Quality", text(activity, R.id.tv_camera_instruction_title));

        // Retake hides the review actions, so the second capture again goes through the error
        // dialog.
        click(activity, R.id.btn_retake_photo);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_photo_actions).getVisibility());
        assertEquals("National ID (Back)", text(activity, R.id.tv_camera_instruction_title));

        takeWithSystemCamera(activity);
        click(activity, R.id.btn_use_photo);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("id_back", result.getStringExtra("EXTRA_DOC_TYPE"));
        assertTrue(new File(Uri.parse(result.getStringExtra("EXTRA_IMAGE_URI")).getPath()).length() > 0);
        assertTrue(activity.isFinishing());
    }
}
