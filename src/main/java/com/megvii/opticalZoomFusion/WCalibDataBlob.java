/*
 * Pairs calibration bytes with an integer type code, which stays -1 until assigned.
 */
package com.megvii.opticalZoomFusion;

/**
 * Calib data blob.
 */
public class WCalibDataBlob {
    public byte[] calib_data = null;
    public int calib_type = -1;
}
