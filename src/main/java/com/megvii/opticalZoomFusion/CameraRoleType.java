/*
 * Camera role identifiers: default, ultra, wide, tele, periscope, and an invalid marker.
 */
package com.megvii.opticalZoomFusion;

/**
 * 指定camera role type
 */
public enum CameraRoleType {
    ROLE_DEFAULT,
    ROLE_ULTRA,
    ROLE_WIDE,
    ROLE_TELE,
    ROLE_PERISCOPE,
    ROLE_INVALID
};
