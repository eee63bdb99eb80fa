/*
 * Holds one set of tuning values for the native super-resolution engine;
 * MorphoSuperResolution.setTuningParams fills it and passes it to the native side in one call.
 * Every field starts at a -1 sentinel, so any value the caller did not supply reaches the engine
 * as -1 or -1.0. Field names match the tuning key strings exactly, including the camel-case
 * IsEnabledCrossNoise.
 */
package com.jalravik.superresolution;

public class SuperResolution2Param {
    /**
     * Sentinel for integer fields left unset. Since -1 is an ordinary int, a setting of -1 and an
     * unset field look the same to the receiver.
     */
    private static final int INVALID_INT = -1;
    /**
     * Same sentinel for double fields; a caller passing -1.0 cannot be told apart from one passing
     * nothing.
     */
    private static final double INVALID_DOUBLE = -1.0;

    /**
     * Fields are public, mutable and unvalidated, so any int or double, including out-of-range
     * values, passes through unchanged.
     */
    public int dark_light_nr_enable = INVALID_INT;
    public int fast_merge_mode = INVALID_INT;
    public int IsEnabledCrossNoise = INVALID_INT;
    public int hfe_level = INVALID_INT;
    public int high_freq_uvnr_enable = INVALID_INT;
    public int hdsr_mode = INVALID_INT;
    public int removebrightnessdiff_image_enable = INVALID_INT;
    public double deghost_deg = INVALID_DOUBLE;
    public double deghost_gauss_sigma0 = INVALID_DOUBLE;
    public int deghost_face_weight = INVALID_INT;
    public double deghost_noise_level = INVALID_DOUBLE;
    public double deghost_ofs = INVALID_DOUBLE;
    public double noise_level_4ghost_ratio_scale = INVALID_DOUBLE;
    public double ghost_nr_level = INVALID_DOUBLE;
    public double gf_eps2 = INVALID_DOUBLE;
    public int gf_eps2_mode = INVALID_INT;
    public int num_nr_times_y = INVALID_INT;
    public double ynr_high_eps = INVALID_DOUBLE;
    public double ynr_low_eps = INVALID_DOUBLE;
    public double dirnr = INVALID_DOUBLE;
    public double dark_area_nr_level = INVALID_DOUBLE;
    public double input_blur = INVALID_DOUBLE;
    public double hwnr_sigma = INVALID_DOUBLE;
    public double noise_level_uv = INVALID_DOUBLE;
    public int num_nr_times_uv = INVALID_INT;
    public int uv_nr_mode = INVALID_INT;
    public int c_nr_clip_sigma = INVALID_INT;
    public int do_unsharp = INVALID_INT;
    public double unsharp_sigma2 = INVALID_DOUBLE;
    public double unsharp_sigma = INVALID_DOUBLE;
    public double unsharp_noise_level = INVALID_DOUBLE;
    public int unsharp_method = INVALID_INT;
    public double contrast_enhance_blur_sigma = INVALID_DOUBLE;
    public int contrast_enhance_extra_arg = INVALID_INT;
    public double deblur_psf = INVALID_DOUBLE;
    public double deblur_scale = INVALID_DOUBLE;
    public double stucture_eps_low = INVALID_DOUBLE;
    public double stucture_eps_high = INVALID_DOUBLE;
    public int stucture_strength = INVALID_INT;
    public double white_edge_level = INVALID_DOUBLE;
    public double black_edge_level = INVALID_DOUBLE;
    public double dither_noise_level = INVALID_DOUBLE;
    public int dither_thr = INVALID_INT;
    public double dither_pepper_noise_level = INVALID_DOUBLE;
    public double dither_uv_noise_level = INVALID_DOUBLE;
    public double do_unsharp_rate_for_skin = INVALID_DOUBLE;
    public int select_base = INVALID_INT;
    public double sharpness_skip_ratio = INVALID_DOUBLE;
    public int incremental_blend_enabled = INVALID_INT;
    public int base_id = INVALID_INT;
    public double noise_level = INVALID_DOUBLE;
    public double noise_level_4ghost_ratio = INVALID_DOUBLE;
}
