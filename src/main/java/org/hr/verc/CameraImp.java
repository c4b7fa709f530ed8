/*
 * Adapts a legacy android.hardware.Camera to CameraInterface, reporting its supported flash modes
 * as an array. A null camera, or a device that lists no flash modes, yields an empty array rather
 * than null.
 */
package org.hr.verc;

import android.hardware.Camera;

import java.util.List;

public class CameraImp implements CameraInterface {

    private Camera camera;

    public CameraImp(Camera camera) {
        this.camera = camera;
    }

    @Override
    public String[] getSupportedFlashModes () {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> tempFlashModes = parameters.getSupportedFlashModes();
            if (tempFlashModes != null) {
                return tempFlashModes.toArray(new String[tempFlashModes.size()]);
            }
        }
        return new String[0];
    }
}
