/*
 * Contract for the stored watermark choices. It has a master flag, a live-preview flag, the chosen
 * text and device watermark numbers, the information type and texts, and the handwriting image and
 * its files. A video flag can be read but has no setter here. The interface only says what can be
 * read and set; how values are stored is up to the implementation.
 */
package contract;

import image.ImageInfo;

/**
 * The user's watermark choices: whether the watermark is on, its text and device information
 * parts, and the handwriting image.
 */
public interface WatermarkSettings {
    /**
     * The live-preview flag has its own getter and setter, separate from isWatermarkEnabled.
     */
    boolean isLivePreviewEnabled();

    void setLivePreviewEnabled(boolean enabled);

    int getTextWatermarkNumber();

    int getDeviceTextWatermarkNumber();

    void setTextWatermarkNumber(int textWatermarkNumber);

    void setDeviceTextWatermarkNumber(int textWatermarkNumber);

    void setHardwritingImageEnabled(boolean enabled);

    /**
     * Reports success as a boolean; the interface itself does not say what makes it fail.
     */
    boolean saveHardwritingImage(ImageInfo info);

    boolean isPersonalMessageEnabled();

    void setPersonalMessageEnabled(boolean enabled);

    boolean isVideoWatermarkEnabled();

    boolean isDeviceInformationEnabled();

    void setDeviceInformationEnabled(boolean enabled);

    int getInformationType();

    void setInformationType(int index);

    String getCustomizedInformationMessage();

    void setCustomizedInformationMessage(String message);

    String getPersonalMessageContent();

    void setPersonalMessageContent(String message);

    String getSmallWatermarkImagePath();

    ImageInfo getHardwritingImage();

    String getWatermarkImagePath();

    void clearHardwritingImage();

    void setWatermarkEnabled(boolean enabled);

    boolean isWatermarkEnabled();

    boolean isHardwritingImageEnabled();
}
