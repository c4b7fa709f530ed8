/*
 * Abstraction over a camera that can list its supported flash modes.
 */
package org.hr.verc;

interface CameraInterface {
    String[] getSupportedFlashModes ();

}
