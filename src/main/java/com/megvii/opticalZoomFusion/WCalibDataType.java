/*
 * Lists the kinds of calibration data; FusionConfigUtil reports WCALIB_TYPE_W_U.
 */
package com.megvii.opticalZoomFusion;

/**
 * Calib data type.
 */
public enum WCalibDataType {
    WCALIB_TYPE_W_U,
    WCALIB_TYPE_W_T,
    WCALIB_TYPE_T_P,
    WCALIB_TYPE_W_P,
    WCALIB_TYPE_MAX
}
