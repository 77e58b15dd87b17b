package com.calvetec.flashoncall.Utils;

import android.hardware.Camera;

/**
 * 闪光灯开关工具类（android.hardware.Camera，API 23 以下及对话框预览闪烁使用）
 */
public class FlashUtil {

    /**
     * The one shared camera. It is null while the torch is off, so closeLighting can be called any
     * number of times.
     */
    private static Camera camera;

    /**
     * Opens the camera on the first call; later calls while lit keep the torch on.
     */
    public static void startLighting() {
        if (camera == null) {
            // Camera.open throws a RuntimeException when another client holds the camera.
            camera = Camera.open();
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        // The preview is started so that the torch mode takes effect.
        camera.startPreview();
    }

    /**
     * Turns the torch off and releases the camera for other apps.
     */
    public static void closeLighting() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            camera.stopPreview();
            camera.release();
            // Cleared so the next startLighting opens the camera again.
            camera = null;
        }
    }
}
