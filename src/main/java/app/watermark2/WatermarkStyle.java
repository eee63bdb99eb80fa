/*
 * Lists the twenty watermark styles, each tied to a layout resource and a styleId from 1 to 20,
 * with no id used twice. The original eight fonts pair up, with the plain text one below the art
 * text, as in LOBSTER_TEXT 3 and LOBSTER_ART_TEXT 4. Declaration order differs from styleId order,
 * so ordinal() and styleId do not line up.
 */
package app.watermark2;

import com.hmdglobal.app.camera.R;

public enum WatermarkStyle {
    ALIBABA_PU_HUI_ART_TEXT(17, null, R.layout.wm_alibaba_pu_hui_art_text),
    MESSENGER_MEDAL_ART_TEXT(18, null, R.layout.wm_messenger_medal_art_text),
    TELUGU_SUNSET_ART_TEXT(19, null, R.layout.wm_telugu_sunset_art_text),
    ROZHA_ONE_FLOWER_ART_TEXT(20, null, R.layout.wm_rozha_one_flower_art_text),

    DEFAULT_ART_TEXT(2, 1, R.layout.wm_default_art_text),
    GIRAFFEY_ART_TEXT(10, null, R.layout.wm_giraffey_art_text),
    LOBSTER_ART_TEXT(4, null, R.layout.wm_lobster_art_text),
    MESSENGER_ART_TEXT(14, null, R.layout.wm_messenger_art_text),
    ROZHA_ONE_ART_TEXT(12, null, R.layout.wm_rozha_one_art_text),
    QUENTIN_ART_TEXT(6, null, R.layout.wm_quentin_art_text),
    SHELLA_ART_TEXT(8, null, R.layout.wm_shella_art_text),
    TELUGU_ART_TEXT(16, null, R.layout.wm_telugu_art_text),

    DEFAULT_TEXT(1, 0, R.layout.wm_default_text),
    QUENTIN_TEXT(5, null, R.layout.wm_quentin_text),
    LOBSTER_TEXT(3, null, R.layout.wm_lobster_text),
    SHELLA_TEXT(7, null, R.layout.wm_shella_text),
    MESSENGER_TEXT(13, null, R.layout.wm_messenger_text),
    GIRAFFEY_TEXT(9, null, R.layout.wm_giraffey_text),
    ROZHA_ONE_TEXT(11, null, R.layout.wm_rozha_one_text),
    TELUGU_TEXT(15, null, R.layout.wm_telugu_text);

    public final int layoutRes;
    public final int styleId;
    public final Integer alternateId;

    WatermarkStyle(int styleId, Integer alternateId, int layoutRes) {
        this.styleId = styleId;
        this.alternateId = alternateId;
        this.layoutRes = layoutRes;
    }

    /**
     * With newStyles true the result is alternateId, which only DEFAULT_ART_TEXT (1) and
     * DEFAULT_TEXT (0) set. Otherwise the result is the ordinal, for example 4 for
     * DEFAULT_ART_TEXT and 12 for DEFAULT_TEXT.
     */
    public Integer resolveLayoutId(boolean newStyles) {
        if (newStyles) {
            return this.alternateId.intValue();
        }
        return ordinal();
    }
}
