/*
 * Chooses which bokeh effects to offer from device feature flags, and describes each effect by its
 * resources and engine spot type. getTypes asks queryBokehLevel for a level and returns one of
 * three fixed six-element lists. getSpotTypeValues maps that same list to integer spot-type
 * values, so both results share one order. Nothing is cached, so every call queries the feature
 * flags again.
 */
package app.bokeh2;

import com.arcsoft.common.SpotType;
import com.hmdglobal.app.camera.R;

import java.util.List;

import app.camera3.FeatureFlags;

import app.camera.util.CameraUtil;

public class BokehTypes {

    /**
     * The order inside each list is also the order of getSpotTypeValues, so index i of that array
     * belongs to element i here. Any level other than the two constants falls to default,
     * including the -1 returned when neither flag applies.
     */
    public static List<BokehType> getTypes() {
        switch (queryBokehLevel()) {
        case HMD_ZEISS_LEVEL:
            return List.of(BokehType.ZEISS_MODERN, BokehType.ZEISS_SWIRLY, BokehType.ZEISS_CREAMY,
                    BokehType.CLASSIC, BokehType.STAR, BokehType.HEART);

        case HMD_CUSTOM_LEVEL:
            return List.of(BokehType.CLASSIC, BokehType.SPIN, BokehType.RADIAL, BokehType.HEART,
                    BokehType.WATERDROP, BokehType.BUTTERFLY);

        default:
            return List.of(BokehType.CLASSIC, BokehType.STAR, BokehType.HEART, BokehType.WATERDROP,
                    BokehType.FLACK, BokehType.BUTTERFLY);
        }

    }

    /**
     * These two values are only compared in the switch; the custom level is the same number that
     * queryBokehLevel passes to isSupportedSince as the minimum.
     */
    private static final int HMD_ZEISS_LEVEL = 0;
    private static final int HMD_CUSTOM_LEVEL = 1001;

    /**
     * The ZEISS feature is checked first: with it present, a blocked state gives the custom level
     * without consulting the custom-bokeh feature at all. Without it, the custom level is returned
     * only if that feature is supported at 1001 or later, else -1, which selects the default list.
     */
    private static int queryBokehLevel() {
        if (FeatureFlags.getInstance().hasFeature("com.hmdglobal.android.feature.ZEISS_EXPERIENCE")) {
            if (CameraUtil.isZeissBlocked()) {
                return HMD_CUSTOM_LEVEL;
            }
            return HMD_ZEISS_LEVEL;
        } else {
            return (FeatureFlags.getInstance().isSupportedSince(
                    "com.hmdglobal.feature.camera.CUSTOM_BOKEH_EFFECT_SUPPORTED", 1001)) ?
                            HMD_CUSTOM_LEVEL : -1;
        }
    }

    /**
     * Each constant carries a preview drawable, a display name string, a badge drawable, a
     * tutorial drawable, a second string kept in firebaseNameRes, and the SpotType whose integer
     * value getSpotTypeValues reports. All fields are public final and set only by the
     * constructor.
     */
    public static enum BokehType {
        ZEISS_MODERN(R.drawable.bokeh_1_zeiss_morden, R.string.bokeh_type_text_morden,
                R.drawable.bokeh_badge_modern,
                R.drawable.tutorial_portrait_02,
                R.string.firebase_bokeh_type_text_morden,
                SpotType.SPOT_TYPE_BATIS),

        ZEISS_SWIRLY(R.drawable.bokeh_2_zeiss_swirly, R.string.bokeh_type_text_swirl,
                R.drawable.bokeh_badge_swirl,
                R.drawable.tutorial_portrait_03,
                R.string.firebase_bokeh_type_text_swirl,
                SpotType.SPOT_TYPE_BIOTAR),

        ZEISS_CREAMY(R.drawable.bokeh_3_zeiss_creamy, R.string.bokeh_type_text_creamy,
                R.drawable.bokeh_badge_smooth,
                R.drawable.tutorial_portrait_04,
                R.string.firebase_bokeh_type_text_creamy,
                SpotType.SPOT_TYPE_CREAMY),
        CLASSIC(R.drawable.bokeh_4_classic, R.string.bokeh_type_text_dot, R.drawable.bokeh_badge_classic,
                R.drawable.tutorial_portrait_05,
                R.string.firebase_bokeh_type_text_dot,
                SpotType.SPOT_TYPE_BLUR),
        STAR(R.drawable.bokeh_5_star, R.string.bokeh_type_text_star, R.drawable.bokeh_badge_star,
                R.drawable.tutorial_portrait_06,
                R.string.firebase_bokeh_type_text_star,
                SpotType.SPOT_TYPE_STAR),
        HEART(R.drawable.bokeh_6_heart, R.string.bokeh_type_text_heart, R.drawable.bokeh_badge_heart,
                R.drawable.tutorial_portrait_07,
                R.string.firebase_bokeh_type_text_heart,
                SpotType.SPOT_TYPE_HEART),
        BUTTERFLY(R.drawable.bokeh_7_butterfly, R.string.bokeh_type_text_butterfly,
                R.drawable.bokeh_badge_butterfly,
                R.drawable.tutorial_portrait_08,
                R.string.firebase_bokeh_type_text_butterfly,
                SpotType.SPOT_TYPE_BUTTERFLY),
        FLACK(R.drawable.bokeh_8_flack, R.string.bokeh_type_text_flake, R.drawable.bokeh_badge_flake,
                R.drawable.tutorial_portrait_09,
                R.string.firebase_bokeh_type_text_flake,
                SpotType.SPOT_TYPE_FLAKE),
        WATERDROP(R.drawable.bokeh_9_waterdrop, R.string.bokeh_type_text_waterdrop,
                R.drawable.bokeh_badge_waterdrop,
                R.drawable.tutorial_portrait_10,
                R.string.firebase_bokeh_type_text_waterdrop,
                SpotType.SPOT_TYPE_WATERDROP),
        SPIN(R.drawable.bokeh_10_spin, R.string.bokeh_type_text_spin, R.drawable.bokeh_badge_spin,
                R.drawable.tutorial_portrait_11,
                R.string.firebase_bokeh_type_text_spin,
                SpotType.SPOT_TYPE_SPIN),
        RADIAL(R.drawable.bokeh_11_radial, R.string.bokeh_type_text_radial,
                R.drawable.bokeh_badge_radial,
                R.drawable.tutorial_portrait_12,
                R.string.firebase_bokeh_type_text_radial,
                SpotType.SPOT_TYPE_RADIAL),
        /**
         * The lone semicolon ends the constant list before the fields.
         */
        ;

        public final int previewRes;
        public final int nameRes;
        public final int badgeRes;
        public final int tutorialRes;
        public final int firebaseNameRes;
        public final com.arcsoft.common.SpotType spotType;

        BokehType(int previewRes,
                int nameRes,
                int badgeRes,
                int tutorialRes,
                int firebaseNameRes,
                com.arcsoft.common.SpotType spotType) {
            this.previewRes = previewRes;
            this.nameRes = nameRes;
            this.badgeRes = badgeRes;
            this.tutorialRes = tutorialRes;
            this.firebaseNameRes = firebaseNameRes;
            this.spotType = spotType;
        }
    }

    /**
     * Example: with neither feature present, the default list yields the values of SPOT_TYPE_BLUR,
     * STAR, HEART, WATERDROP, FLAKE and BUTTERFLY, in that order.
     */
    public static int[] getSpotTypeValues() {
        return getTypes().stream().mapToInt(type -> getSpotTypeValue(type)).toArray();
    }

    private static int getSpotTypeValue(BokehType type) {
        return type.spotType.getValue();
    }
}
