/*
 * Drives the watermark settings screen: on attach it copies the stored flags into the view's
 * switches, and each later switch change writes back to the WatermarkSettings model, settles
 * conflicts, then re-renders the preview. The hardwriting image excludes device information and
 * personal message: turning it on turns them off, and turning either of them on turns it off. The
 * hardwritingEnabled field is true only when device information alone is shown with information
 * type 0, and it decides which of two stored style numbers is read or written. After text content
 * changes, the art view's full and small bitmaps are saved asynchronously, and a gallery import
 * runs asynchronously behind a loading dialog.
 */
package app.watermark;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.camera.watermark.widget.WatermarkArtView;
import com.android.camera.widget.ToastWrapper;
import com.hmdglobal.app.camera.R;

import app.camera.util.DisplayUtil;

import logging.Log2;

import image.BaseSubscriber;
import image.ImageInfo;

import java.io.File;

import mvp.BasePresenter;

import contract.WatermarkSettings;
import contract.WatermarkView;

/**
 * Presenter for the watermark settings.
 */
public class WatermarkPresenter extends BasePresenter<WatermarkView, WatermarkSettings> {
    static Log2.LogTag getLogger() {
        return logger;
    }

    private static final Log2.LogTag logger = new Log2.LogTag("WatermarkPresenter");

    /**
     * Set only by updateHardwritingMode; getTextWatermarkNumber and applyTextWatermarkNumber read
     * it to choose the device style slot over the general one, so it must be updated before either
     * is called.
     */
    private boolean hardwritingEnabled = false;

    @Override
    public void onAttachedUpdate() {
        super.onAttachedUpdate();
        getView().getLivePreviewSwitch().setChecked(getModel().isLivePreviewEnabled());
        boolean personal = getModel().isPersonalMessageEnabled();
        boolean device = getModel().isDeviceInformationEnabled();
        boolean hardwriting = getModel().isHardwritingImageEnabled();
        boolean hardwritingChecked = getModel().isHardwritingImageEnabled();
        getView().getPersonalMessageSwitch().setChecked(personal);
        getView().getDeviceInformationSwitch().setChecked(device);
        getView().getHardwritingImageSwitch().setChecked(hardwritingChecked);
        String personalMessage = getPersonalMessageContent();
        // The summary is replaced only for a non-empty message, so an empty one leaves the
        // switch's existing summary.
        if(!TextUtils.isEmpty(personalMessage)) {
            getView().getPersonalMessageSwitch().setSummary(personalMessage);
        }
        getView().updatePersonalMessage(personalMessage, false);
        int informationType = getModel().getInformationType();
        // Type 1 means a user-written device line; the store reads any stored value above 1 as 0.
        boolean typeCustomized = informationType == 1;
        String deviceTitle = getView().getContext().getResources().getString(R.string.watermark_device);
        if (typeCustomized) {
            deviceTitle = getModel().getCustomizedInformationMessage();
        }
        getView().getDeviceInformationSwitch().setSummary(deviceTitle);
        if (personal || device) {
            // The style number is picked by the same test as updateHardwritingMode below, read
            // from the model because the field is not yet updated: personal off, device on,
            // hardwriting off, type 0 gives the device number (default 2); any other mix gives the
            // text number.
            getView().updateWatermarkArt((!personal && device && !hardwriting && !typeCustomized)
                    ? getModel().getDeviceTextWatermarkNumber() : getModel().getTextWatermarkNumber(), device, personal, personalMessage,
                    informationType, typeCustomized ? deviceTitle : "");
        }
        if (hardwritingChecked) {
            applyWatermarkFont();
        }
        if (!personal && device && !hardwriting && !typeCustomized) {
            updateHardwritingMode(true);
        } else {
            updateHardwritingMode(false);
        }
        // refreshWatermark reads getTextWatermarkNumber, so it has to run after
        // updateHardwritingMode has set the field.
        refreshWatermark(device, personal);
        getView().refresh();
    }

    /**
     * Returns null with no model attached; the next two accessors likewise fall back to null and
     * 0.
     */
    public String getCustomizedInformationMessage() {
        return getModel() != null ? getModel().getCustomizedInformationMessage() : null;
    }

    public String getPersonalMessageContent() {
        return getModel() != null ? getModel().getPersonalMessageContent() : null;
    }

    public int getInformationType() {
        return getModel() != null ? getModel().getInformationType() : 0;
    }

    /**
     * Stores the message, redraws the preview and saves new bitmaps; an empty message also
     * unchecks the personal message switch.
     */
    public void setPersonalMessage(String message) {
        if (getModel() != null) {
            getModel().setPersonalMessageContent(message);
            getView().updatePersonalMessage(message, true);
        }
        if (getView() != null) {
            boolean personal = getModel().isPersonalMessageEnabled();
            refreshWatermark(getModel().isDeviceInformationEnabled(), personal);
            saveWatermarkBitmaps(getView().getWatermarkArtView(getTextWatermarkNumber()));
            if (TextUtils.isEmpty(message)) {
                if (getView().getPersonalMessageSwitch().isChecked()) {
                    getView().getPersonalMessageSwitch().setChecked(false);
                }
            }
        }
    }

    /**
     * After storing the type and text, it reuses the device switch path as if the switch were
     * turned on, so the hardwriting image is turned off and the preview and bitmaps are redone.
     * The store ignores a type above 1.
     */
    public void setCustomizedInformation(int informationType, String customizedMessage) {
        if (getModel() != null) {
            getModel().setCustomizedInformationMessage(customizedMessage);
            getModel().setInformationType(informationType);
        }
        onSwitchChanged(R.id.device_information_switch, true);
    }

    public ImageInfo getWatermarkFont() {
        return getModel() != null? getModel().getHardwritingImage():null;
    }

    /**
     * True only when an image record is stored and its full-size file is still on disk.
     */
    public boolean hasWatermarkFile(){
        if(getModel()==null)
            return false;
        ImageInfo info = getModel().getHardwritingImage();
        if(info == null)
            return false;
        String path = info.getPath();
        return new File(path).exists();
    }

    public void importGalleryImage(Intent intent) {
        if(intent==null) {
            Log2.warn(logger, "setGalleryData with NULL intent.");
            return;
        }
        if(getModel() != null && getView() != null){
            // The dialog stays up until one of the callbacks below dismisses it.
            Dialog dialog = getView().getLoadingDialog();
            dialog.show();
            DisplayUtil.resizeDialogWidth(dialog, getView().getContext().getResources());
            Uri uri = intent.getData();
            Log2.info(logger, "setGalleryData with uri: " + uri);
            WatermarkUtil.saveComposeImageAsync(getView().getContext(), getModel(), uri, new BaseSubscriber<String>() {

                @Override
                protected void handleValue(String s) {
                    // The result can arrive after the screen has detached; returning early keeps
                    // the callback from using a view that is gone.
                    if(!isAttached()){
                        return;
                    }
                    WatermarkSettings settings = getModel();
                    if(settings==null)
                        return;
                    // The image is shown only when the hardwriting flag is already on; checking
                    // the switch afterwards is what turns the feature on.
                    if (settings.isHardwritingImageEnabled()){
                        getView().showHardwritingImage(s);
                    }
                    if(!getView().getHardwritingImageSwitch().isChecked()){
                        getView().getHardwritingImageSwitch().setChecked(true);
                    }
                    // Dismiss failures are ignored so a dialog whose window has gone cannot break
                    // the callback.
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(Throwable error) {
                    if(!isAttached()){
                        Log2.warn(getLogger(), "saveComposeImage.onError after detach: " + error);
                        return;
                    }
                    Log2.error(getLogger(), "saveComposeImage.onError: " + error, error);
                    super.onError(error);
                    // A failed import unchecks the switch, so the feature is not left on with no
                    // image, and a toast reports the error.
                    if(getView().getHardwritingImageSwitch().isChecked()){
                        getView().getHardwritingImageSwitch().setChecked(false);
                    }
                    ToastWrapper.makeText(getView().getContext(), R.string.harding_image_import_error, Toast.LENGTH_SHORT).show();
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Clears the stored image record, which in the store also deletes both image files, and
     * unchecks the switch.
     */
    public void onWatermarkDisabled() {
        if(getModel()!=null) {
            getModel().clearHardwritingImage();
        }
        if(getView() !=null){
            getView().getHardwritingImageSwitch().setChecked(false);
        }
    }


    /**
     * The live preview switch only stores its flag and returns with no redraw; every other switch
     * updates the model, settles conflicts, and then runs the common refresh below.
     */
    public void onSwitchChanged(int id, boolean enabled) {
        if (getModel() == null || getView() == null) {
            return;
        }
        // preview switch.
        if(id==R.id.live_preview_switch){
            getModel().setLivePreviewEnabled(enabled);
            return;
        }
        getView().prepareForUpdate();
        // Device information.
        if (id == R.id.device_information_switch) {
            getModel().setDeviceInformationEnabled(enabled);
            if(getModel().isHardwritingImageEnabled()&&enabled){
                getView().getHardwritingImageSwitch().setChecked(false);
                getModel().setHardwritingImageEnabled(false);
            }
        }
        // hardwriting image.
        else if(id == R.id.harding_image_switch) {
            // Turning the switch on with no stored image unchecks it and starts an import instead,
            // leaving the model flag unchanged; a successful import checks the switch again.
            boolean needImportImage = enabled && getWatermarkFont()==null;
            if(needImportImage) {
                getView().getHardwritingImageSwitch().setChecked(false);
                getView().startImageImport();
            }else{
                getModel().setHardwritingImageEnabled(enabled);
                if(getModel().isDeviceInformationEnabled()&&enabled){
                    getView().getDeviceInformationSwitch().setChecked(false);
                    getModel().setDeviceInformationEnabled(false);
                }
                if(getModel().isPersonalMessageEnabled()&&enabled){
                    getView().getPersonalMessageSwitch().setChecked(false);
                    getModel().setPersonalMessageEnabled(false);
                }
            }
        }
        // personal message.
        else if(id == R.id.personal_message_switch){
            // Turning the switch on with no stored text unchecks it and opens the input instead.
            boolean needInputMessage = enabled && TextUtils.isEmpty(getModel().getPersonalMessageContent());
            if (needInputMessage) {           // personal message is empty
                getView().getPersonalMessageSwitch().setChecked(false);
                getView().showPersonalMessageInput();
            }else{
                getModel().setPersonalMessageEnabled(enabled);
                if(getModel().isHardwritingImageEnabled()&&enabled){
                    getView().getHardwritingImageSwitch().setChecked(false);
                    getModel().setHardwritingImageEnabled(false);
                }
            }
        }
        // Flags are read back from the model because the branches above may have changed several
        // of them.
        boolean personal = getModel().isPersonalMessageEnabled();
        boolean device = getModel().isDeviceInformationEnabled();
        boolean hardwriting = getModel().isHardwritingImageEnabled();
        boolean typeCustomized = device && getModel().getInformationType() == 1;
        // The master watermark flag is on whenever at least one content type is on.
        if(personal || device || hardwriting){
            getModel().setWatermarkEnabled(true);
        }else{
            getModel().setWatermarkEnabled(false);
        }

        if (!personal && device && !hardwriting && !typeCustomized) {
            updateHardwritingMode(true);
        } else {
            updateHardwritingMode(false);
        }

        refreshWatermark(device, personal);
        if(hardwriting){
            applyWatermarkFont();
        }
        // Bitmaps are saved only when there is text content to draw.
        if(personal||device){
            saveWatermarkBitmaps(getView().getWatermarkArtView(getTextWatermarkNumber()));
        }
        getView().refresh();
    }

    /**
     * Does nothing when neither text type is on. The art is rebuilt and the number stored only
     * when it differs from the current one, but bitmaps are saved either way. The view must be a
     * WatermarkArtView or the cast throws.
     */
    public void onWatermarkNumberChanged(View view, int newWatermarkNumber) {
        boolean personal = getModel().isPersonalMessageEnabled();
        boolean device = getModel().isDeviceInformationEnabled();
        if (!personal && !device) {
            return;
        }
        if (newWatermarkNumber != getTextWatermarkNumber()) {
            getView().updateWatermarkArt(newWatermarkNumber, device, personal, personal ? getPersonalMessageContent() : null,
                    getModel().getInformationType(), getModel().getCustomizedInformationMessage());
            applyTextWatermarkNumber(newWatermarkNumber);
        }
        saveWatermarkBitmaps((WatermarkArtView) view);
    }

    /**
     * Index 0 saves the full-size bitmap and 1 the small one. Any exception, including one from
     * rendering, is swallowed, so the files from the last successful save stay.
     */
    private void saveWatermarkBitmaps(WatermarkArtView artView) {
        try {
            Bitmap watermark = artView.getViewBitmap();
            WatermarkUtil.saveTextWatermarkAsync(artView.getContext(), watermark, 0);
            Bitmap watermarkSmall = artView.getSmallViewBitmap();
            WatermarkUtil.saveTextWatermarkAsync(artView.getContext(), watermarkSmall, 1);
        } catch (Exception e) {
        }
    }

    /**
     * For example, with the field true and nothing stored it returns the device default of 2.
     */
    private int getTextWatermarkNumber() {
        boolean hardwriting = this.hardwritingEnabled;
        WatermarkSettings settings = getModel();
        return hardwriting? settings.getDeviceTextWatermarkNumber() : settings.getTextWatermarkNumber();
    }

    /**
     * Writes into the same slot that getTextWatermarkNumber reads, so a later read returns the new
     * number.
     */
    private void applyTextWatermarkNumber(int newWatermarkNumber) {
        boolean hardwriting = this.hardwritingEnabled;
        WatermarkSettings settings = getModel();
        if(hardwriting) {
            settings.setDeviceTextWatermarkNumber(newWatermarkNumber);
        }else{
            settings.setTextWatermarkNumber(newWatermarkNumber);
        }
    }

    private void applyWatermarkFont() {
        ImageInfo imageInfo = getModel().getHardwritingImage();
        if(imageInfo!=null) {
            getView().showHardwritingImage(imageInfo.getPath());
        }
    }

    private void refreshWatermark(boolean device, boolean personal) {
        getView().updateWatermarkPreview(getTextWatermarkNumber()
                , device, personal, personal ? getPersonalMessageContent() : null, getModel().getInformationType(), getModel().getCustomizedInformationMessage());
    }

    /**
     * The field is set before selectWatermarkNumber so the view selects the number from the
     * matching slot.
     */
    private void updateHardwritingMode(boolean enabled) {
        hardwritingEnabled = enabled;
        getView().setHardwritingMode(hardwritingEnabled);
        getView().selectWatermarkNumber(getTextWatermarkNumber());
    }
}
