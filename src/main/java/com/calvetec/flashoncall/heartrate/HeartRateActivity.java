/*
 * Measures heart rate by opening the camera once CAMERA permission is granted, showing its preview
 * on a SurfaceView and analysing each preview frame. Each frame yields one red value, kept in a
 * running mean over all frames. A beat counts each time the value moves from at or below the mean
 * to above it. At the end of each window the count becomes beats per minute, is shown, and
 * restarts. onPause releases the camera.
 */
package com.calvetec.flashoncall.heartrate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetec.flashoncall.R;

import java.io.IOException;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;

/**
 * 心率测量：手指盖住摄像头，按预览帧红色均值的起伏计数心跳
 */
public class HeartRateActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * 每次测量的时长（毫秒）
     */
    private static final long MEASURE_TIME = 10000;

    private SurfaceHolder surfaceHolder;
    private boolean surfaceReady = false;
    private TextView tvHeartRate;
    private Camera camera;
    private Camera.Size previewSize;
    private long startTime;
    private int frames;
    /**
     * The mean across every frame since the camera opened; it is not reset between windows.
     */
    private double averageRed;
    /**
     * Holds which side of the mean the previous frame was on, so a beat counts only on the rising
     * edge, not for every frame above the mean.
     */
    private boolean aboveAverage;
    private int beats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart_rate);
        surfaceHolder = ((SurfaceView) findViewById(R.id.sv_preview)).getHolder();
        surfaceHolder.addCallback(this);
        tvHeartRate = (TextView) findViewById(R.id.tv_heart_rate);
        // The PermissionsDispatcher helper calls showCamera directly if CAMERA is already granted;
        // otherwise it asks and routes the answer through onRequestPermissionsResult.
        HeartRateActivityPermissionsDispatcher.showCameraWithCheck(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding a granted request would never reach showCamera.
        HeartRateActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    void showCamera() {
        camera = Camera.open();
        // The size is read once here, and onPreviewFrame decodes every frame with it.
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        if (surfaceReady) {
            startPreview();
        }
    }

    /**
     * The preview needs a created surface; whichever of the camera and the surface comes last
     * starts it.
     */
    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            // On failure the exception is only printed, and the preview is still started.
            e.printStackTrace();
        }
        camera.startPreview();
        // Each window is timed from the moment the preview starts.
        startTime = SystemClock.elapsedRealtime();
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    void showRationaleForCamera(final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.permission_camera_rationale)
                .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // proceed() makes the system permission request; cancel() leads to
                        // onCameraDenied.
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .show();
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    void onCameraDenied() {
        Toast.makeText(this, R.string.permission_camera_denied, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    void onCameraNeverAskAgain() {
        Toast.makeText(this, R.string.permission_camera_never_ask_again, Toast.LENGTH_SHORT).show();
    }

    /**
     * A beat is the frame's red average rising above the running average of all frames so far.
     * After MEASURE_TIME the beats are shown per minute and a new measurement starts.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        int red = ImageProcessing.decodeYUV420SPtoRedAvg(data, previewSize.width, previewSize.height);
        frames++;
        // Incremental mean with no stored history: the first frame at 200 gives 200, then a frame
        // at 210 gives 200 + 10/2 = 205.
        averageRed += (red - averageRed) / frames;
        boolean above = red > averageRed;
        if (above && !aboveAverage) {
            beats++;
        }
        aboveAverage = above;

        // Frames arrive at their own rate, so a window usually ends a little after MEASURE_TIME,
        // and the real length is what divides the count.
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        if (elapsed >= MEASURE_TIME) {
            // 12 beats over 10000 ms gives 12 × 60000 / 10000 = 72; over 10200 ms, long division
            // gives 720000 / 10200 = 70.
            tvHeartRate.setText(getString(R.string.heart_rate_bpm, (int) (beats * 60000 / elapsed)));
            startTime = SystemClock.elapsedRealtime();
            // Only beats and startTime reset, so frames, averageRed and aboveAverage carry into
            // the next window.
            beats = 0;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before stopping, so no frame reaches onPreviewFrame on a
            // camera that is being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
