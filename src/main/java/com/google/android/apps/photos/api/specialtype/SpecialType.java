/*
 * Defines three special media types. Each carries a display-name resource, an icon resource,
 * version and category strings, and a type-name string.
 */
package com.google.android.apps.photos.api.specialtype;

import com.hmdglobal.app.camera.R;

enum SpecialType {

    HMD_PROVIDER_CINEMA_TYPE(R.string.cinema_discover_name,
            "1",
            "1",
            R.drawable.cinema_24dp_white,
            "CINEMA_TYPE"),

    HMD_PROVIDER_CINEMA_LOG_TYPE(R.string.cinema_log_discover_name,
            "1",
            "1",
            R.drawable.cinema_log_24dp_white,
            "CINEMA_LOG_TYPE"),

    HMD_PROVIDER_FRONT_PORTRAIT(R.string.front_bokeh_dicover_name,
            "1",
            "1",
            R.drawable.front_portrait_24dp_white,
            "PORTRAIT_FRONT_TYPE");



    /**string for discover page*/
    final int nameRes;

    /**
     * version and category are "1" for every constant.
     */
    final String version;

    final String category;

    final int iconRes;

    /**
     * A text identifier for each constant; it differs from the enum constant name, for example
     * CINEMA_TYPE.
     */
    final String typeName;

    SpecialType(int nameRes, String version, String category, int iconRes, String typeName) {
        this.nameRes = nameRes;
        this.version = version;
        this.category = category;
        this.iconRes = iconRes;
        this.typeName = typeName;
    }
}
