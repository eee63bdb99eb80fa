/*
 * Implements WatermarkSettings on top of a SettingsStore, keeping every key in the "default_scope"
 * scope. Most members are direct reads and writes with fixed defaults. A few derive values: the
 * information type is kept to 0 or 1, the hardwriting image is stored as a string and parsed back
 * into an ImageInfo, image paths are picked from the enabled flags, and the video watermark also
 * needs a feature flag. The presenter changes these values through the interface, so the keys are
 * the state both sides share.
 */
package app.watermark;

import android.content.Context;
import android.text.TextUtils;

import app.camera.defaults.SettingsStore;
import app.camera3.AppHolder;
import app.camera3.FeatureFlags;
import app.watermark2.WatermarkConfig;

import image.ImageInfo;

import java.io.File;

import contract.WatermarkSettings;

/**
 * Persists watermark settings in the settings store.
 */

public class WatermarkSettingsStore implements WatermarkSettings {

    /**
     * Used only to resolve the composed text image path.
     */
    private Context context;
    private SettingsStore preferences;

    public WatermarkSettingsStore(Context context, SettingsStore settingsStore) {
        this.context = context;
        this.preferences = settingsStore;
    }

    @Override
    public boolean isLivePreviewEnabled() {
        return preferences.getBoolean("default_scope","live_preview",true);
    }

    @Override
    public void setLivePreviewEnabled(boolean enabled) {
        preferences.set("default_scope", "live_preview", enabled);
    }

    @Override
    public int getTextWatermarkNumber() {
        // The general and device style numbers are separate keys with separate defaults, so
        // switching modes keeps each selection.
        return preferences.getInteger("default_scope", "text_watermark_number", WatermarkConfig.styleIdBase);
    }

    @Override
    public int getDeviceTextWatermarkNumber() {
        return preferences.getInteger("default_scope", "device_text_watermark_number", 2);
    }

    @Override
    public void setTextWatermarkNumber(int textWatermarkNumber) {
        preferences.set("default_scope","text_watermark_number",textWatermarkNumber);
    }

    @Override
    public void setDeviceTextWatermarkNumber(int textWatermarkNumber) {
        preferences.set("default_scope","device_text_watermark_number",textWatermarkNumber);
    }

    @Override
    public void setHardwritingImageEnabled(boolean enabled) {
        preferences.set("default_scope","hardwriting_image",enabled);
    }

    @Override
    public boolean saveHardwritingImage(ImageInfo info) {
        // The string written here is read back through new ImageInfo(String) in
        // getHardwritingImage, so toString and that constructor have to round-trip.
        preferences.set("default_scope","watermark_ttf_name",info.toString());
        return false;
    }

    @Override
    public boolean isPersonalMessageEnabled() {
        return preferences.getBoolean("default_scope","personal_message",false);
    }

    @Override
    public void setPersonalMessageEnabled(boolean enabled) {
        preferences.set("default_scope", "personal_message", enabled);
    }

    @Override
    public boolean isVideoWatermarkEnabled() {
        // True only when the feature flag is on and the master watermark flag is set.
        if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.ENABLE_WATERMARK_VIDEO_SUPPORTED")){
            if(isWatermarkEnabled()){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isDeviceInformationEnabled() {
        return preferences.getBoolean("default_scope","device_information",false);
    }

    @Override
    public void setDeviceInformationEnabled(boolean enabled) {
        preferences.set("default_scope", "device_information", enabled);
    }

    @Override
    public int getInformationType() {
        int informationType = preferences.getInteger("default_scope", "watermark_information_type", 0);
        // Values above 1 read as 0; for example, a stored 3 returns 0, while negative values pass
        // through unchanged.
        if (informationType > 1)
            informationType = 0;
        return informationType;
    }

    @Override
    public void setInformationType(int index) {
        // An index above 1 is ignored, so the stored type stays as it was.
        if (index > 1) return;
        preferences.set("default_scope", "watermark_information_type", index);
    }

    @Override
    public String getCustomizedInformationMessage() {
        return preferences.getString("default_scope", "watermark_customized_information_message", "");
    }

    @Override
    public void setCustomizedInformationMessage(String customizedWatermarkInformationMessage) {
        preferences.set("default_scope", "watermark_customized_information_message", customizedWatermarkInformationMessage);
    }

    @Override
    public String getPersonalMessageContent() {
        return preferences.getString("default_scope","personal_message_content");
    }

    @Override
    public void setPersonalMessageContent(String message) {
        preferences.set("default_scope", "personal_message_content", message);
    }

    @Override
    public String getSmallWatermarkImagePath() {
        return resolveWatermarkText(1);
    }

    @Override
    public ImageInfo getHardwritingImage() {
        String name = "";
        try {
            // A missing or empty name yields null, and so does any exception while parsing it.
            name = preferences.getString("default_scope", "watermark_ttf_name");
            if(TextUtils.isEmpty(name))
                return null;
            ImageInfo info = new ImageInfo(name);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getWatermarkImagePath() {
        return resolveWatermarkText(0);
    }

    @Override
    public void clearHardwritingImage() {
        try {
            String name = preferences.getString("default_scope", "watermark_ttf_name");
            // The key is removed before any file is deleted, so the setting is cleared even if a
            // deletion fails; both the full and small files are removed.
            preferences.remove("default_scope","watermark_ttf_name");
            if(TextUtils.isEmpty(name))
                return;
            ImageInfo info = new ImageInfo(name);
            new File(info.getPath()).delete();
            new File(info.getSmallPath()).delete();
        } catch (Exception e) {
        }
    }

    @Override
    public void setWatermarkEnabled(boolean enabled) {
        preferences.set("default_scope","pref_water_mark_key",enabled);
    }

    @Override
    public boolean isWatermarkEnabled() {
        return preferences.getBoolean("default_scope","pref_water_mark_key",false);
    }

    @Override
    public boolean isHardwritingImageEnabled() {
        return preferences.getBoolean("default_scope", "hardwriting_image", false);
    }

    // 1 selects the small image, any other value the normal one
    private String resolveWatermarkText(int textSize) {
        // The hardwriting image wins: with it on, the path comes from the stored image, or null if
        // none is stored. Otherwise either text type gives the composed text image path, for
        // example device on with size 1 gives getComposeTextImagePath(context, 1), and with
        // nothing on the result is null.
        boolean personal = isPersonalMessageEnabled();
        boolean device = isDeviceInformationEnabled();
        boolean hardwriting = isHardwritingImageEnabled();
        String path = null;
        if (hardwriting) {
            ImageInfo info = getHardwritingImage();
            if(info != null)
                path = textSize==1?info.getSmallPath():info.getPath();
        } else if (personal || device) {
            path = WatermarkUtil.getComposeTextImagePath(context, textSize);
        }
        return path;
    }
}
