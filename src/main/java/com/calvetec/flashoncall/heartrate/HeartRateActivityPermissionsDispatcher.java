/*
 * Gates HeartRateActivity's camera feature behind the CAMERA runtime permission.
 * showCameraWithCheck either calls showCamera at once, hands the activity a request object to use
 * with a rationale, or asks the system directly. The system's answer must be forwarded by the
 * activity to onRequestPermissionsResult, which routes it to showCamera, onCameraDenied or
 * onCameraNeverAskAgain. Both requests use code 0, so that is the only code acted on.
 */
package com.calvetec.flashoncall.heartrate;

import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class HeartRateActivityPermissionsDispatcher {
    /**
     * Request code passed to requestPermissions; results arrive under the same code.
     */
    private static final int REQUEST_SHOWCAMERA = 0;

    private static final String[] PERMISSION_SHOWCAMERA = {"android.permission.CAMERA"};

    private HeartRateActivityPermissionsDispatcher() {
    }

    static void showCameraWithCheck(HeartRateActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWCAMERA)) {
            target.showCamera();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWCAMERA)) {
            target.showRationaleForCamera(new HeartRateActivityPermissionsDispatcher.ShowCameraPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
        }
    }

    static void onRequestPermissionsResult(HeartRateActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWCAMERA:
                // For an app targeting below Android M the grant array is not consulted; the
                // permission is checked directly and its absence counts as a plain denial.
                if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWCAMERA)) {
                    target.onCameraDenied();
                    break;
                }

                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showCamera();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWCAMERA)) {
                    target.onCameraNeverAskAgain();
                } else {
                    target.onCameraDenied();
                }
            default:
                break;
        }
    }

    private static final class ShowCameraPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so a pending rationale does not keep the activity alive; once the activity
         * is collected, proceed and cancel do nothing.
         */
        private final WeakReference<HeartRateActivity> weakTarget;

        private ShowCameraPermissionRequest(HeartRateActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        public void proceed() {
            HeartRateActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
            }

        }

        public void cancel() {
            HeartRateActivity target = this.weakTarget.get();
            if (target != null) {
                target.onCameraDenied();
            }

        }
    }
}
