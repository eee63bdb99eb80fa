/*
 * Mutable set of panorama tuning values; each is a public field with a default that the caller can
 * overwrite before use.
 */
package app.camera.panorama;

public class PanoramaTuningParams {

    public boolean dumpInputImage = false;

    public boolean useGravitySensor = false;

    public double shrinkRatio = 6.375;

    public int calcSeamPixNum = 0;

    public int motionDetectionMode = 1;

    public boolean useDeform = false;

    public double seamSearchRatio = 1.0;

    public double zRotationCoeff = 0.9;

    public double drawThreshold  = 0.5;

    public int unsharpStrength = 512;

    public int nrStrength = 0;

    public boolean useLc = false;

    public float aovX = 0.0f;

    public float aovY = 0.0f;

    /**
     * Prints every field in declaration order under a lowercase underscore key, so calcSeamPixNum
     * appears as calcseam_pixnum and aovX as aovx.
     */
    @Override
    public String toString() {
        return "PanoramaTuningParams{"
                + "dump_input_image=" + dumpInputImage
                + ", use_gravity_sensor=" + useGravitySensor
                + ", shrink_ratio=" + shrinkRatio
                + ", calcseam_pixnum=" + calcSeamPixNum
                + ", motion_detection_mode=" + motionDetectionMode
                + ", use_deform=" + useDeform
                + ", seamsearch_ratio=" + seamSearchRatio
                + ", zrotation_coeff=" + zRotationCoeff
                + ", draw_threshold=" + drawThreshold
                + ", unsharp_strength=" + unsharpStrength
                + ", nr_strength=" + nrStrength
                + ", use_lc=" + useLc
                + ", aovx=" + aovX
                + ", aovy=" + aovY
                + "}";
    }

}
