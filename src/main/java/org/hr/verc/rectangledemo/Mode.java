package org.hr.verc.rectangledemo;

/**
 * Touch mode of RectangleZoomableImageView: zoom the photo, draw a new circle, or move or resize
 * the circle in edit mode.
 */
public enum Mode {
    ZOOM, DRAW, MOVE, RESIZE
}
