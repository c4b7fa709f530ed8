package org.hr.verc;

import android.hardware.Camera;

import java.util.Arrays;

public class FlashModeManager {

    private String[] appFlashModes = {
            Camera.Parameters.FLASH_MODE_OFF,
            Camera.Parameters.FLASH_MODE_ON,
            Camera.Parameters.FLASH_MODE_AUTO
    };

    private ContextInterface context;
    private CameraInterface camera;

    public FlashModeManager(ContextInterface context, CameraInterface camera) {
        this.context = context;
        this.camera = camera;
    }

    private static boolean inArray(final String[] a, final String v) {
        for (String n : a) {
            if (n.equals(v)) {
                return true;
            }
        }
        return false;
    }

    // this one runs through the flash modes informed by the app, that way if there are some modes that
    // are no supported by the mobile device, it won't show it
    public String getNextSupportedAvailFlashMode() {
        String[] supportedFlashModes = camera.getSupportedFlashModes();
        int next = Arrays.asList(appFlashModes).indexOf(getNextAvailFlashMode());
        for (int i = 0; i < appFlashModes.length; i++) {
            String flashMode = appFlashModes[(next + i) % appFlashModes.length];
            if (inArray(supportedFlashModes, flashMode)) {
                return flashMode;
            }
        }
        return Camera.Parameters.FLASH_MODE_OFF;
    }

    public void storeFlashMode(String whichFlashMode) {
        context.setStringPreference ("flashMode", whichFlashMode);
    }

    public String getFlashMode() {
        return context.getStringPreference("flashMode");
    }

    // Cycles through the available flash modes informed by the app
    public String getNextAvailFlashMode() {
        int i = 0;

        while ((i < appFlashModes.length) && (!getFlashMode().equals(appFlashModes[i]))) {
            i++;
        }
        return appFlashModes[++i % appFlashModes.length];
    }
}
