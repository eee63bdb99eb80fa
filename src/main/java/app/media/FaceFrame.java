/*
 * Mutable holder for one frame's raw bytes and size, plus results attached to it later: faces,
 * bounds, pose angles, landmarks and scores. The constructor sets only data, width and height.
 * Every other value is set through plain setters or public fields, and nothing here derives one
 * value from another.
 */
package app.media;

import android.graphics.Rect;

import com.syronix.android.util.FaceInfo;

public class FaceFrame{
    public int width;
    public int height;
    public int rotation;
    public long frameId;
    /** Position of the frame in the captured sequence. */
    public int index;

    /**
     * Only the array reference is kept. The constructor and setData copy nothing, so later changes
     * the caller makes to the array show through getData.
     */
    protected byte[] data;
    protected FaceInfo[] faces;
    protected int faceCount;
    /**
     * Starts at -1 and changes only through setTrackId; there is no getter for it here.
     */
    protected int trackId = -1;
    /**
     * Starts as an empty Rect, so getBounds returns a non-null value until setBounds replaces it.
     * setBounds stores the given object itself, and later edits to that Rect show through.
     */
    protected Rect bounds = new Rect();
    protected int minFaceSize = 3;
    protected int detectMode = 1;
    protected int flipMode = 0;
    /**
     * This field is separate from rotation, which starts at 0; setRotation and getRotation read
     * and write only rotation.
     */
    protected int orientation = 90;
    protected int format = 0;
    protected float pitch;
    protected float yaw;
    protected float roll;
    /**
     * Null until setLandmarks is called. getLandmarks hands back that same array, not a copy.
     */
    protected int[] landmarks = null;
    /**
     * Public and readable through getScore, but there is no setter for it here.
     */
    public float score;
    protected float confidence = 0F;
    protected float quality = 0F;
    protected float brightness = 0F;
    protected float blur = 0F;
    protected float smile = 0F;
    protected float blink = 0F;
    protected double scale;
    protected float tilt;

    /**
     * The field itself is public, while setTimestamp is protected, so outside code can assign it
     * directly.
     */
    public long timestamp;


    public FaceFrame(byte[] data, int width, int height) {
        this.width = width;
        this.height = height;
        this.data = data;
    }


    protected Rect getBounds() {
        return this.bounds;
    }


    protected void setScale(double scale) {
        this.scale = scale;
    }


    protected void setYaw(float yaw) {
        this.yaw = yaw;
    }


    /**
     * Stored independently of faces; nothing here keeps faceCount equal to faces.length.
     */
    protected void setFaceCount(int count) {
        this.faceCount = count;
    }


    protected void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    protected void setBounds(Rect bounds) {
        this.bounds = bounds;
    }


    protected void setLandmarks(int[] landmarks) {
        this.landmarks = landmarks;
    }


    protected void setFaces(FaceInfo[] faces) {
        this.faces = faces;
    }


    protected float getPitch() {
        return this.pitch;
    }


    protected void setPitch(float pitch) {
        this.pitch = pitch;
    }


    protected void setTrackId(int trackId) {
        this.trackId = trackId;
    }


    protected float getTilt(){
        return this.tilt;
    }


    protected void setRoll(float roll) {
        this.roll = roll;
    }


    protected float getYaw(){
        return this.yaw;
    }


    protected void setTilt(float tilt) {
        this.tilt = tilt;
    }


    protected double getScale() {
        return this.scale;
    }


    protected int[] getLandmarks() {
        return this.landmarks;
    }


    public FaceInfo[] getFaces() {
        return this.faces;
    }


    public long getFrameId() {
        return this.frameId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }


    public int getRotation() {
        return rotation;
    }


    public float getScore() {
        return score;
    }


    public long getTimestamp() {
        return this.timestamp;
    }


    public byte[] getData() {
        return this.data;
    }


    public void setFrameId(long frameId) {
        this.frameId = frameId;
    }


    public void setRotation(int rotation) {
        this.rotation = rotation;
    }


    public void setData(byte[] data) {
        this.data = data;
    }
}
