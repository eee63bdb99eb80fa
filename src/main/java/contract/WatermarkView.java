package contract;

import android.app.Dialog;
import android.content.Context;

import com.android.camera.watermark.widget.WatermarkArtView;
import com.android.camera.watermark.widget.WatermarkSwitch;

/**
 * The watermark editor screen as its presenter drives it.
 */
public interface WatermarkView {
    Context getContext();

    WatermarkSwitch getLivePreviewSwitch();

    WatermarkSwitch getPersonalMessageSwitch();

    WatermarkSwitch getDeviceInformationSwitch();

    WatermarkSwitch getHardwritingImageSwitch();

    Dialog getLoadingDialog();

    WatermarkArtView getWatermarkArtView(int index);

    /** Stops reacting to the switches while the presenter sets them. */
    void prepareForUpdate();

    /** Reacts to the switches again after an update. */
    void refresh();

    void selectWatermarkNumber(int number);

    void setHardwritingMode(boolean enabled);

    void showHardwritingImage(String path);

    void showPersonalMessageInput();

    void startImageImport();

    void updatePersonalMessage(String message, boolean byUser);

    void updateWatermarkArt(int number, boolean device, boolean personal, String personalMessage,
            int informationType, String informationText);

    void updateWatermarkPreview(int number, boolean device, boolean personal,
            String personalMessage, int informationType, String informationText);
}
