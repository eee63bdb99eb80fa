package com.arcsoft.common;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * This is the Meta data from camera
 */

public class MetaData {


    /**
     * The point of focus
     */
    public Point ptFocus;
    /**
     * The Rect of focus
     */
    public Rect rtFocus;
    /**
     * The Status of focus rect valid
     */
    public boolean bFocusRectValid;
    /**
     * The face info
     */
    public FaceInfo stFaceParam;
    /**
     * The scene mode
     */
    public int i32SceneMode;
    /**
     * The current iso
     */
    public int i32CurrentISO;
    /**
     * The CameraType Type
     */
    public int i32CameraType;

    /**
     * Focus point and rect start as empty objects rather than null. bFocusRectValid stays false
     * until a caller sets it.
     */
    public MetaData() {
        this.ptFocus = new Point();
        this.bFocusRectValid = false;
        this.rtFocus = new Rect();
        this.stFaceParam = null;
        // Ints hold enum values, so scene and camera both start at 0, which is SCENE_UNKNOWN and
        // CAMERA_REAR.
        this.i32SceneMode = SceneType.SCENE_UNKNOWN.getValue();
        this.i32CurrentISO = 100;
        this.i32CameraType = CameraType.CAMERA_REAR.getValue();
    }
}
