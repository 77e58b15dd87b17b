/*
 * Robolectric tests of HeartRateActivity and its helper ImageProcessing. When camera permission is
 * granted, the test opens the preview surface, pushes synthetic NV21 frames through the shadow
 * camera's preview callback and moves the main-looper clock on by 125 ms after each frame. It then
 * checks the beats-per-minute text. Without the permission, the tests check the request, the
 * rationale dialog and the two denial toasts. The last test checks the red average on a tiny
 * hand-built frame.
 */
package com.calvetec.flashoncall.heartrate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.calvetec.flashoncall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HeartRateActivityTest {

    /**
     * The exact array the activity is expected to request.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    private HeartRateActivity start() {
        return Robolectric.buildActivity(HeartRateActivity.class).setup().get();
    }

    private void rationale(boolean show) {
        // Controls what shouldShowRequestPermissionRationale reports for CAMERA. The activity
        // reads this both before asking and after a denial.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, show);
    }

    /**
     * An NV21 frame of one brightness with neutral colour.
     */
    private byte[] frame(Camera.Size size, int luma) {
        // NV21 stores width*height luma bytes followed by width*height/2 interleaved chroma bytes.
        // For example, a 2 by 2 frame needs 4 + 2 = 6 bytes. A chroma value of 128 means no
        // colour.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(data, 0, size.width * size.height, (byte) luma);
        Arrays.fill(data, size.width * size.height, data.length, (byte) 128);
        return data;
    }

    @Test
    public void grantedCameraTurnsTheFramesIntoBeatsPerMinute() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        HeartRateActivity activity = start();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.sv_preview)).getFakeSurfaceHolder();
        // The fake surface holder never fires its callbacks on its own. The test calls
        // surfaceCreated on each one and relies on that to set the activity's camera field before
        // it is read.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reads the private field named camera by reflection, so renaming that field breaks this
        // test.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] bright = frame(size, 235);
        byte[] dark = frame(size, 16);
        // Two bright and two dark frames, 125 ms apart: two beats a second for ten seconds.
        for (int i = 0; i <= 80; i++) {
            // Frames 0 and 1 of every group of four are bright and frames 2 and 3 are dark. Frames
            // 0 to 80 are 81 frames, spanning 80 × 125 ms = 10 s.
            shadowOf(camera).invokePreviewCallback(i % 4 < 2 ? bright : dark);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(125));
        }
        assertEquals(activity.getString(R.string.heart_rate_bpm, 120),
                ((TextView) activity.findViewById(R.id.tv_heart_rate)).getText().toString());
    }

    @Test
    public void withoutThePermissionItIsRequestedAndADenialIsShown() {
        // The permission is not granted and the rationale defaults to false, so starting the
        // activity asks for CAMERA at once.
        HeartRateActivity activity = start();
        assertArrayEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        rationale(true);
        // The request code is 0 and the result is a denial. Whether the denied toast or the
        // never-ask-again toast appears depends only on the rationale flag set just before.
        activity.onRequestPermissionsResult(0, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_camera_denied), ShadowToast.getTextOfLatestToast());
        rationale(false);
        activity.onRequestPermissionsResult(0, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_camera_never_ask_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rationaleDialogProceedsToTheRequest() {
        rationale(true);
        HeartRateActivity activity = start();
        // With the rationale on, the activity shows a dialog instead of requesting, so no request
        // exists until its positive button is pressed and the looper runs.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void imageProcessingAveragesTheRedOfAFrame() {
        // The frame is 2 by 2 (6 bytes) with luma 235 and neutral chroma, and its red average
        // comes out as 254. Null data gives 0 rather than an exception.
        assertEquals(254, ImageProcessing.decodeYUV420SPtoRedAvg(new byte[]{(byte) 235, (byte) 235, (byte) 235, (byte) 235, (byte) 128, (byte) 128}, 2, 2));
        assertEquals(0, ImageProcessing.decodeYUV420SPtoRedAvg(null, 2, 2));
    }
}
