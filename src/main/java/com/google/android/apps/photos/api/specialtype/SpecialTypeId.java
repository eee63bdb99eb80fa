/*
 * Maps each special type to the Android resource ids that describe it: name, description, editor
 * description, editor promo text and icon. Code elsewhere reads the package-visible final fields
 * directly. A resource id of 0 means there is no resource. Several constants share the same ids,
 * so two names can look the same on screen. getConfig gives every constant the same version and
 * category.
 */
package com.google.android.apps.photos.api.specialtype;

import com.hmdglobal.app.camera.R;

/**
 * The special type recorded in a picture's or video's metadata (XMP SpecialTypeID), by the
 * constant's name, with what the photos app shows for it. NONE (no special type) and UNKNOWN
 * (not looked up yet) carry no resources.
 */
enum SpecialTypeId {
    /**
     * NONE and UNKNOWN pass 0 for all five ids, so anything that shows a type has to handle the 0
     * values.
     */
    NONE(0, 0, 0, 0, 0),
    UNKNOWN(0, 0, 0, 0, 0),
    PORTRAIT_TYPE(R.string.special_type_portrait_name, R.string.special_type_portrait_desc,
            R.string.special_type_portrait_editor_desc, R.string.special_type_portrait_editor_promo,
            R.drawable.portrait_24dp_white),
    PORTRAIT_FRONT_TYPE(R.string.special_type_front_portrait_name, R.string.special_type_front_portrait_desc,
            R.string.special_type_portrait_editor_desc, R.string.special_type_portrait_editor_promo,
            R.drawable.front_portrait_24dp_white),
    /**
     * This constant uses the portrait strings with the depth icon, not the depth strings.
     */
    GDEPTH_TYPE_DDSL(R.string.special_type_portrait_name, R.string.special_type_portrait_desc,
            R.string.special_type_portrait_editor_desc, R.string.special_type_portrait_editor_promo,
            R.drawable.depth_24dp_white),
    /**
     * For this constant and G_DEPTH_TYPE, the editor fields reuse the description and the name.
     * The two constants carry exactly the same ids.
     */
    GDEPTH_TYPE(R.string.special_type_depth_name, R.string.special_type_depth_desc,
            R.string.special_type_depth_desc, R.string.special_type_depth_name,
            R.drawable.depth_24dp_white),
    G_DEPTH_TYPE(R.string.special_type_depth_name, R.string.special_type_depth_desc,
            R.string.special_type_depth_desc, R.string.special_type_depth_name,
            R.drawable.depth_24dp_white),
    /**
     * The name is the bokeh string but the description is the depth one.
     */
    DEPTH_TYPE(R.string.special_type_bokeh_name, R.string.special_type_depth_desc,
            R.string.special_type_depth_desc, R.string.special_type_bokeh_name,
            R.drawable.bokeh_24dp_white),
    BOKEH_TYPE(R.string.special_type_bokeh_name, R.string.special_type_bokeh_desc,
            R.string.special_type_bokeh_desc, R.string.special_type_bokeh_name,
            R.drawable.bokeh_24dp_white),
    G_IMAGE_TYPE(R.string.special_type_bokeh_name, R.string.special_type_bokeh_desc,
            R.string.special_type_bokeh_desc, R.string.special_type_bokeh_name,
            R.drawable.bokeh_24dp_white),
    CINEMA_TYPE(R.string.cinema_discover_name, R.string.special_type_cinema_desc,
            R.string.special_type_cinema_editor_desc, R.string.special_type_cinema_editor_promo,
            R.drawable.cinema_24dp_white),
    CINEMA_WITHOUT_ZEISS_TYPE(R.string.cinema_discover_name, R.string.special_type_cinema_desc,
            R.string.special_type_cinema_editor_desc, R.string.special_type_cinema_editor_promo,
            R.drawable.cinema_24dp_white),
    CINEMA_LOG_TYPE(R.string.cinema_log_discover_name, R.string.special_type_cinema_log_desc,
            R.string.special_type_cinema_editor_desc, R.string.special_type_cinema_editor_promo,
            R.drawable.cinema_log_24dp_white),
    DUAL_SIGHT_TYPE(R.string.special_type_dual_sight_name, R.string.special_type_dual_sight_desc,
            R.string.special_type_dual_sight_desc, R.string.special_type_dual_sight_name,
            R.drawable.dualsight_24dp_white),
    /**
     * This lowercase constant has exactly the same ids as DUAL_SIGHT_TYPE. Only its name tells
     * them apart.
     */
    bothie(R.string.special_type_dual_sight_name, R.string.special_type_dual_sight_desc,
            R.string.special_type_dual_sight_desc, R.string.special_type_dual_sight_name,
            R.drawable.dualsight_24dp_white);

    /**
     * These fields hold resource ids (R.string, and R.drawable for iconRes), not text. The
     * constructor only copies them.
     */
    final int nameRes;
    final int description;
    final int editorDescription;
    final int editorPromo;
    final int iconRes;

    SpecialTypeId(int nameRes, int description, int editorDescription, int editorPromo, int iconRes) {
        this.nameRes = nameRes;
        this.description = description;
        this.editorDescription = editorDescription;
        this.editorPromo = editorPromo;
        this.iconRes = iconRes;
    }

    /** The configuration column of the type: the version and category of the special type API. */
    Config getConfig() {
        // The value does not depend on the constant. Each call builds a new Config, so compare
        // configs by their fields, not by identity.
        return new Config("1", "1");
    }

    static final class Config {
        final String version;
        final String category;

        Config(String version, String category) {
            this.version = version;
            this.category = category;
        }

        String serialize() {
            // With the values from getConfig this gives "version=1;category=1".
            return "version=" + version + ";category=" + category;
        }
    }
}
