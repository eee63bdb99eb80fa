/*
 * Lets the user set up the camera watermark: a grid of art styles, a personal message, device or
 * customized information text, and a handwriting image picked from the gallery. The activity is
 * the view side of a presenter pair: switch toggles, grid clicks, dialog results and picked images
 * are passed to WatermarkPresenter, which calls back through the WatermarkView methods to restyle
 * the grid and rebuild the overlay in the preview area. Switch listeners are attached only in
 * refresh and detached in prepareForUpdate. When started with launch_from_secure, Back and Up
 * relaunch CameraActivity in a cleared task instead of just finishing. getResources pins font
 * scale and density to DisplayUtil's values, so system text-size changes do not resize this
 * screen.
 */
package com.android.camera.watermark;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.camera3.AppHolder;
import contract.WatermarkSettings;
import contract.WatermarkView;
import logging.Log2;
import mvp.BaseActivity;
import app.camera.util.DisplayUtil;
import app.watermark.WatermarkPresenter;
import app.watermark.WatermarkUtil;
import com.android.camera.CameraActivity;
import com.android.camera.ScreenBrightnessController;
import com.android.camera.watermark.widget.WatermarkArtGridLayout;
import com.android.camera.watermark.widget.WatermarkArtView;
import com.android.camera.watermark.widget.WatermarkSwitch;
import com.google.android.material.textfield.TextInputLayout;
import com.hmdglobal.app.camera.R;
import image.BaseSubscriber;
import image.ImageInfo;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Emitter;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Screen for editing the camera watermark. mPreviewArea holds a base child at index 0 and at most
 * one overlay at index 1, either a WatermarkArtView or an ImageView. Every path that adds an
 * overlay removes the one at index 1 first, so the child count never goes above two.
 */
public class WatermarkActivity
        extends BaseActivity<WatermarkView, WatermarkSettings, WatermarkPresenter>
        implements WatermarkView, WatermarkSwitch.SwitchCheckedListener {
    /**
     * Tag for every Log2 call in this class.
     */
    private static final Log2.LogTag logger = new Log2.LogTag("WatermarkActivity");

    /**
     * Ties openFilePicker's request to the check in onActivityResult; the two must stay equal or
     * picked images are ignored.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1;
    /**
     * Whitelist for both text dialogs: ASCII letters, digits, space and common punctuation.
     * AllowedCharFilter tests each typed character against this string one character at a time, so
     * order inside it does not matter.
     */
    private static final String SUPPORTED_CHARS =
            "qwertyuioplkjhgfdsazxcvbnmQWERTYUIOPLKJHGFDSAZXCVBNM1234567890 ~!@#$%^&*(){}|\\:;\"'<>,.?/";

    /**
     * Set once from the intent in onCreate and decides whether Back and Up go to
     * launchCameraActivity or just finish.
     */
    private boolean mLaunchFromSecure = false;
    /**
     * Stay -1 unless launch_from_secure is true; they are handed back unchanged to CameraActivity
     * in launchCameraActivity.
     */
    private int mSourceCameraId = -1;
    private int mSourceModuleId = -1;

    /**
     * Obtained in onCreate, forwarded pause and resume, and dropped in onDestroy; each lifecycle
     * method checks it for null first.
     */
    private ScreenBrightnessController mScreenBrightnessController;

    private ImageView mCoverImage;
    private WatermarkSwitch mPersonalMessageSwitch;
    private WatermarkSwitch mDeviceInfoSwitch;
    private WatermarkSwitch mHardingImageSwitch;
    private WatermarkSwitch mLivePreviewSwitch;
    private WatermarkArtGridLayout mArtGridLayout;
    private FrameLayout mMashArea;
    private FrameLayout mPreviewArea;

    /**
     * Pixel margin read once in initViews and used as both margin arguments whenever an overlay is
     * laid out.
     */
    private int mDrawMargin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ids are read only for a secure launch; otherwise they stay -1.
        mLaunchFromSecure = getIntent().getBooleanExtra("launch_from_secure", false);
        if (mLaunchFromSecure) {
            mSourceCameraId = getIntent().getIntExtra("source_camera_id", -1);
            mSourceModuleId = getIntent().getIntExtra("source_module_id", -1);
        }
        Log2.info(logger, "onCreate: mLaunchFromSecure = " + mLaunchFromSecure
                + ", mSourceCameraId = " + mSourceCameraId + ", mSourceModuleId = " + mSourceModuleId);

        // The guard keeps an existing controller instead of fetching the singleton again.
        if (mScreenBrightnessController == null) {
            Log2.info(logger, "init ScreenBrightnessController");
            mScreenBrightnessController = ScreenBrightnessController.getInstance();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mScreenBrightnessController != null) {
            Log2.info(logger, "mScreenBrightnessController onPause");
            mScreenBrightnessController.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mScreenBrightnessController != null) {
            Log2.info(logger, "mScreenBrightnessController onResume");
            // The controller receives this activity on resume but nothing on pause.
            mScreenBrightnessController.onResume(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        // The result code is not inspected; the presenter gets data exactly as delivered, even
        // when the picker returns without a choice.
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            mPresenter.importGalleryImage(data);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onDestroy() {
        // The controller reference is dropped before super.onDestroy, and the view fields are
        // cleared after it.
        if (mScreenBrightnessController != null) {
            Log2.info(logger, "mScreenBrightnessController onDestroy set to null");
            mScreenBrightnessController = null;
        }
        super.onDestroy();

        mCoverImage = null;
        mPersonalMessageSwitch = null;
        mDeviceInfoSwitch = null;
        mHardingImageSwitch = null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only for a secure launch does Back relaunch the camera; returning true keeps the default
        // Back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK && mLaunchFromSecure) {
            launchCameraActivity();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != DisplayUtil.getScale() || newConfig.densityDpi != DisplayUtil.getDefaultDisplayDensity()) {
            // getResources() restores the default font scale and density
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    //屏蔽系统默认的实现，保持系统全局字体大小不变
    @Override
    public Resources getResources() {
        // Mutates the Configuration held by the Resources and pushes it back with
        // updateConfiguration, so later lookups use the pinned scale and density. The check skips
        // the update when both values already match.
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != DisplayUtil.getScale() || res.getConfiguration().densityDpi != DisplayUtil.getDefaultDisplayDensity()) {
            res.getConfiguration().fontScale = DisplayUtil.getScale();//设置默认
            res.getConfiguration().densityDpi = DisplayUtil.getDefaultDisplayDensity();
            res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back: secure launches go back through a fresh CameraActivity, normal
            // ones just finish.
            if (mLaunchFromSecure) {
                launchCameraActivity();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Drops any character absent from allowedChars and calls the listener once per dropped
     * character. For example, pasting "a€b" keeps "ab" and calls onReject once.
     */
    private static class AllowedCharFilter implements InputFilter {
        String allowedChars;
        RejectListener listener;

        /**
         * Called on every rejected character, so a paste with three unsupported characters
         * triggers it three times.
         */
        interface RejectListener {
            void onReject();
        }

        public AllowedCharFilter(RejectListener listener, String allowedChars) {
            this.listener = listener;
            this.allowedChars = allowedChars;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {

            // An editable builder is edited in place and returned, which keeps its spans; any
            // other CharSequence is copied into a plain String.
            if (source instanceof SpannableStringBuilder) {
                SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;

                // Walking from end - 1 down to start means each delete only shifts characters
                // already checked, so the remaining indices stay valid.
                for (int i = end - 1; i >= start; i--) {
                    if (!allowedChars.contains(source.subSequence(i, i + 1))) {
                        sourceAsSpannableBuilder.delete(i, i + 1);
                        if (listener != null) {
                            listener.onReject();
                        }
                    }
                }

                // Returning a non-null value tells the framework to insert this result in place of
                // the original source range.
                return source;
            } else {
                StringBuilder filteredStringBuilder = new StringBuilder();

                for (int i = start; i < end; i++) {
                    char currentChar = source.charAt(i);

                    if (allowedChars.contains(source.subSequence(i, i + 1))) {
                        filteredStringBuilder.append(currentChar);
                    } else {
                        if (listener != null) {
                            listener.onReject();
                        }
                    }
                }

                // An empty result is returned when every character was rejected, so nothing is
                // inserted.
                return filteredStringBuilder.toString();
            }
        }
    }

    @Override
    public void startImageImport() {
        showImagePrepareDialog();
    }

    @Override
    public void updateWatermarkArt(int index, boolean lightFontStyle, boolean addShadow,
                           String messageType, int messageState, String text) {
        // A null view leaves the preview unchanged.
        WatermarkArtView previewView = WatermarkUtil.createWatermarkView(getContext(), index);
        if (previewView == null) {
            return;
        }
        // Adding is posted to the preview area so it runs on the UI thread after pending layout,
        // when mPreviewArea.getHeight() has a real value for addPreviewView.
        mPreviewArea.post(() -> addPreviewView(previewView, index, lightFontStyle, addShadow,
                messageType, messageState, text));
    }

    @Override
    public void updateWatermarkPreview(int index, boolean lightFontStyle, boolean addShadow,
                              String messageType, int messageState, String text) {
        // Either a light font style or a shadow means the overlay is drawn; when both are false
        // the mask is shown and any overlay removed. For example, lightFontStyle false and
        // addShadow true hides the mask and keeps or builds an overlay.
        boolean drawText = (addShadow || lightFontStyle);
        mMashArea.setVisibility(drawText ? View.GONE : View.VISIBLE);

        // The grid is restyled on every call, whether or not an overlay is drawn.
        mArtGridLayout.applyStyle(lightFontStyle, addShadow, messageType, messageState, text);

        // With at most two children, a count above one means an overlay exists at index 1.
        int previewCount = mPreviewArea.getChildCount();
        if (!drawText) {
            if (previewCount > 1) {
                mPreviewArea.removeViewAt(1);
            }
            return;
        }

        if (previewCount > 1) {
            View v = mPreviewArea.getChildAt(1);
            // The existing overlay is reused only when it is a WatermarkArtView whose tag equals
            // index. Any other case builds a new view through updateWatermarkArt.
            if (v instanceof WatermarkArtView && ((Integer) v.getTag()) == index) {
                WatermarkArtView drawView = (WatermarkArtView) v;
                drawView.updateContent(lightFontStyle, addShadow, messageType, messageState, text);
                return;
            }
        }
        // Reached with no overlay, an ImageView overlay, or an art view for a different index.
        updateWatermarkArt(index, lightFontStyle, addShadow, messageType, messageState, text);
    }

    @Override
    public void updatePersonalMessage(String text, boolean add) {
        mArtGridLayout.updateMessage(text, add);
    }

    @Override
    public void selectWatermarkNumber(int id) {
        mArtGridLayout.setWatermarkSelectionId(id);
    }

    @Override
    public void setHardwritingMode(boolean lightFontStyle) {
        mArtGridLayout.reorderItems(lightFontStyle);
    }

    @Override
    public void showPersonalMessageInput() {
        // The layout is inflated without a parent because the AlertDialog takes it as its content
        // view.
        View content = LayoutInflater.from(this)
                .inflate(R.layout.watermark_personal_message_dialog, null);

        EditText personalText = (EditText) content.findViewById(R.id.et_personal_message_dialog);
        TextView hintTitle = (TextView) content.findViewById(R.id.hint_title);
        TextView hintSample = (TextView) content.findViewById(R.id.hint_sample);
        // OK and Cancel share one listener; onPersonalMessageDialogClick tells them apart by
        // which.
        DialogInterface.OnClickListener clickListener = (dialog, which) -> onPersonalMessageDialogClick(
                personalText, dialog, which);

        // Back or a touch outside goes to the cancel listener, not the button listener; the
        // dismiss listener runs after every way of closing.
        final AlertDialog personalDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.watermark_personal_message)
                .setView(content)
                .setNegativeButton(R.string.dialog_cancel, clickListener)
                .setPositiveButton(R.string.OK, clickListener)
                .setOnCancelListener((dialog) -> onPersonalMessageCancel(dialog))
                .setOnDismissListener((dialog) -> resetPersonalMessageKeyListener(personalText, dialog))
                .show();

        DisplayUtil.resizeDialogWidth(personalDialog, getResources());
        // getButton is read after show(), since AlertDialog creates its buttons only when shown.
        Button positiveButton = personalDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        int maxLength = getResources().getInteger(R.integer.watermark_personal_max_length);

        // Filters run in order, so the length limit cuts the input first and unsupported
        // characters are then removed from what is left.
        personalText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(maxLength),
                new AllowedCharFilter(() -> showPersonalSupportHints(hintTitle, hintSample),
                        SUPPORTED_CHARS)
        });
        personalText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Before any edit to empty or blank text, the hint lines return to the sample
                // text, replacing support hints shown by an earlier rejection.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    hintTitle.setText(R.string.watermark_personal_message_sample);
                    hintSample.setText(R.string.watermark_personal_message_sample_example);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means whitespace alone counts as empty and keeps OK disabled; for
                // example "  " disables it and "hi " enables it.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    positiveButton.setEnabled(false);
                    hintTitle.setText(R.string.watermark_personal_message_sample);
                    hintSample.setText(R.string.watermark_personal_message_sample_example);
                } else {
                    positiveButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The watcher is added before this setText, so a stored message triggers onTextChanged and
        // enables OK; otherwise OK starts disabled.
        String personalMessageStored = mPresenter.getPersonalMessageContent();
        if (!TextUtils.isEmpty(personalMessageStored)) {
            personalText.setText(personalMessageStored);
        } else {
            positiveButton.setEnabled(false);
        }
    }

    @Override
    public void showHardwritingImage(String path) {
        // Decoding runs asynchronously; the result is posted to the preview area so the view
        // change happens on the UI thread.
        WatermarkUtil.decodeBitmapAsync(path, new BaseSubscriber<Bitmap>() {
            @Override
            protected void handleValue(Bitmap bitmap) {
                mPreviewArea.post(() -> addImage(bitmap));
            }

            // Replaces any overlay at index 1 with an ImageView, keeping the two-child limit.
            private void addImage(Bitmap bitmap) {
                if (mPreviewArea.getChildCount() > 1) {
                    mPreviewArea.removeViewAt(1);
                }
                ImageView imageView = new ImageView(getContext());
                // Uses -1 as the index argument, unlike the art path, which passes the selected
                // watermark index.
                WatermarkUtil.setWatermarkLayout(imageView, -1, mPreviewArea.getHeight(), mDrawMargin, mDrawMargin, true);
                imageView.setImageBitmap(bitmap);
                mPreviewArea.addView(imageView);
            }
        });
    }

    @Override
    protected WatermarkSettings createModel() {
        // The model is the app-wide WatermarkSettings from AppHolder, shared with the rest of the
        // app.
        return AppHolder.getInstance().getWatermarkSettings();
    }

    @Override
    protected WatermarkPresenter createPresenter() {
        return new WatermarkPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_watermark;
    }

    @Override
    protected void initViews() {
        // The margin is read before any overlay can be laid out, since both overlay paths read
        // mDrawMargin.
        mDrawMargin = getResources().getDimensionPixelSize(R.dimen.watermark_draw_margin);
        mCoverImage = (ImageView) findViewById(R.id.iv_watermark_cover);
        mPreviewArea = (FrameLayout) findViewById(R.id.watermark_preview_area);

        mPersonalMessageSwitch = (WatermarkSwitch) findViewById(R.id.personal_message_switch);
        mDeviceInfoSwitch = (WatermarkSwitch) findViewById(R.id.device_information_switch);
        mHardingImageSwitch = (WatermarkSwitch) findViewById(R.id.harding_image_switch);
        mLivePreviewSwitch = (WatermarkSwitch) findViewById(R.id.live_preview_switch);

        mMashArea = (FrameLayout) findViewById(R.id.fl_watermark_text_mash);
        mMashArea.setOnClickListener(v -> onMashAreaClick(v));
        mArtGridLayout = (WatermarkArtGridLayout) findViewById(R.id.art_grid_layout);
        // The grid items are populated before the click listener is set.
        mArtGridLayout.populateItems();
        mArtGridLayout.setOnItemClickListener((artView, position)
                -> onWatermarkItemClick(artView, position));

        // Text taps on the three switches open their dialogs; the live preview switch has no text
        // action.
        mPersonalMessageSwitch.setOnTextClickListener(v -> onPersonalMessageClick(v));
        mDeviceInfoSwitch.setOnTextClickListener(v -> onDeviceInfoClick(v));
        mHardingImageSwitch.setOnTextClickListener(v -> onHardImageClick(v));

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void refresh() {
        // The only place the switch listeners are attached, so check changes reach the presenter
        // only after the first refresh.
        mPersonalMessageSwitch.setOnCheckedChangeListener(this);
        mDeviceInfoSwitch.setOnCheckedChangeListener(this);
        mHardingImageSwitch.setOnCheckedChangeListener(this);
        mLivePreviewSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void prepareForUpdate() {
        // With the listeners detached, check changes made now are not forwarded to the presenter
        // until refresh attaches them again.
        mPersonalMessageSwitch.setOnCheckedChangeListener(null);
        mDeviceInfoSwitch.setOnCheckedChangeListener(null);
        mHardingImageSwitch.setOnCheckedChangeListener(null);
        mLivePreviewSwitch.setOnCheckedChangeListener(null);
    }

    @Override
    public WatermarkSwitch getPersonalMessageSwitch() {
        return mPersonalMessageSwitch;
    }

    @Override
    public WatermarkSwitch getDeviceInformationSwitch() {
        return mDeviceInfoSwitch;
    }

    @Override
    public WatermarkSwitch getHardwritingImageSwitch() {
        return mHardingImageSwitch;
    }

    @Override
    public WatermarkSwitch getLivePreviewSwitch() {
        return mLivePreviewSwitch;
    }

    @Override
    public WatermarkArtView getWatermarkArtView(int index) {
        // Looks the art view up in the grid by index.
        return mArtGridLayout.findArtContent(index);
    }

    @Override
    public Dialog getLoadingDialog() {
        // Builds a new dialog on each call and does not show it; the caller shows and dismisses
        // it. It cannot be cancelled with Back.
        ProgressDialog progressDialog = new ProgressDialog(WatermarkActivity.this);
        progressDialog.setMessage(getString(R.string.wait));
        progressDialog.setCancelable(false);
        // create() builds the dialog's window and views now, before any show().
        progressDialog.create();
        return progressDialog;
    }

    @Override
    public void onCheckedChanged(int id, boolean checked) {
        mPresenter.onSwitchChanged(id, checked);
    }

    private void launchCameraActivity() {
        Intent intent = new Intent(this, CameraActivity.class);
        // NEW_TASK with CLEAR_TASK removes this activity's task and starts CameraActivity as the
        // root of a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The secure flag and source ids are passed back so the camera reopens in the same secure
        // state, camera and module.
        intent.putExtra("launch_from_secure", true);
        intent.putExtra("source_camera_id", mSourceCameraId);
        intent.putExtra("source_module_id", mSourceModuleId);
        Log2.info(logger, "launchCameraActivity with mSourceCameraId = " + mSourceCameraId
                + ", mSourceModuleId = " + mSourceModuleId);
        startActivity(intent);
        // finish is still called after the task is cleared.
        finish();
    }

    private void openFilePicker() {
        // Any image provider may answer; the result comes back to onActivityResult under
        // REQUEST_CODE_PICK_IMAGE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    private void showWatermarkInfoDialog() {
        View content = LayoutInflater.from(this)
                .inflate(R.layout.watermark_tag_information_dialog, null);
        RadioButton deviceInfo = (RadioButton) content.findViewById(R.id.radio_button_customized);
        TextInputLayout textInputLayout = (TextInputLayout) content.findViewById(R.id.text_input_layout_customized);
        EditText customizedInfo = (EditText) content.findViewById(R.id.edit_text_customized);
        TextView hintTitle = (TextView) content.findViewById(R.id.hint_title);
        TextView hintSample = (TextView) content.findViewById(R.id.hint_sample);
        // Type 1 pre-checks deviceInfo. The radio listener is not attached yet, so this does not
        // run onRadioSelectionChanged.
        if (mPresenter.getInformationType() == 1) {
            deviceInfo.setChecked(true);
        }
        // OK and Cancel share one listener; only OK changes settings.
        DialogInterface.OnClickListener dialogListener = (dialog, which)
                -> onWatermarkInfoDialogClick(deviceInfo, customizedInfo, dialog, which);
        final AlertDialog watermarkDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.watermark_information)
                .setView(content)
                .setNegativeButton(R.string.dialog_cancel, dialogListener)
                .setPositiveButton(R.string.OK, dialogListener)
                .setOnDismissListener((dialog) -> resetInfoKeyListener(customizedInfo, dialog))
                .show();

        DisplayUtil.resizeDialogWidth(watermarkDialog, getResources());
        Button positiveButton = watermarkDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        RadioGroup radioGroup = (RadioGroup) content.findViewById(R.id.radio_group);
        // Attached only after the initial check state is set, so it reacts to user changes only.
        radioGroup.setOnCheckedChangeListener((group, checkedId)
                -> onRadioSelectionChanged(customizedInfo, positiveButton, textInputLayout, hintTitle, hintSample, group, checkedId));

        // This dialog uses its own maximum length resource, separate from the personal message
        // limit.
        int maxLength = getResources().getInteger(R.integer.watermark_secondary_max_length);
        customizedInfo.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(maxLength),
                new AllowedCharFilter(() -> showInfoSupportHints(hintTitle, hintSample),
                        SUPPORTED_CHARS)
        });
        customizedInfo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    hintTitle.setText(R.string.watermark_personal_message_sample);
                    hintSample.setText(R.string.watermark_personal_message_sample_example);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field directly instead of s; both hold the same text here.
                if (TextUtils.isEmpty(customizedInfo.getText().toString().trim())) {
                    positiveButton.setEnabled(false);
                    hintTitle.setText(R.string.watermark_personal_message_sample);
                    hintSample.setText(R.string.watermark_personal_message_sample_example);
                } else {
                    // Once text exists, the floating hint is cleared so it does not overlap the
                    // entered text.
                    textInputLayout.setHint(null);
                    positiveButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The watcher is already attached, so a stored value enables OK through onTextChanged.
        String storedInfo = mPresenter.getCustomizedInformationMessage();
        if (!TextUtils.isEmpty(storedInfo)) {
            customizedInfo.setText(storedInfo);
            textInputLayout.setHint(null);
        }

        // Added after the prefill and before requestFocus below, so the focus request runs
        // onTextFocusChanged.
        customizedInfo.setOnFocusChangeListener((v, hasFocus)
                -> onTextFocusChanged(deviceInfo, textInputLayout, customizedInfo, v, hasFocus));

        // The radio listener missed the initial check, so the hints and focus it would have set
        // are applied here.
        if (deviceInfo.isChecked()) {
            customizedInfo.requestFocus();
            hintTitle.setVisibility(View.VISIBLE);
            hintSample.setVisibility(View.VISIBLE);
        }
    }

    private void showChangeHardImageDialog() {

        // Change opens the picker; Remove turns the watermark image off.
        DialogInterface.OnClickListener dialogListener = (dialog, which)
                -> onChangeImageDialogClick(dialog, which);

        View content = LayoutInflater.from(this)
                .inflate(R.layout.change_hard_image_dialog, null);
        final AlertDialog changeImageDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.watermark_personalized_image)
                .setView(content)
                .setPositiveButton(R.string.watermark_Change, dialogListener)
                .setNegativeButton(R.string.watermark_remove, dialogListener)
                .show();

        // The dialog is already visible, so the image and text below fill in after it appears.
        DisplayUtil.resizeDialogWidth(changeImageDialog, getResources());

        ImageView image = (ImageView) content.findViewById(R.id.iv_change_hard_image_dialog);
        TextView info = (TextView) content.findViewById(R.id.tv_change_hard_image_info_dialog);

        ImageInfo font = mPresenter.getWatermarkFont();
        // With no image info the dialog stays open, with its image and text left as inflated.
        if (font == null) {
            return;
        }

        // The image is decoded on an IO thread and set on the main thread.
        Observable.<Bitmap>create(emitter
                -> decodeHardImage(font, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<Bitmap>() {
                    @Override
                    protected void handleValue(Bitmap bitmap) {
                        if (image != null) {
                            image.setImageBitmap(bitmap);
                        }
                    }
                });

        // The info reads as name, then width x height and size on a second line; for example a 400
        // by 200 image gives "<name>\n400x200 | <size>".
        info.setText(font.getName() + "\n"
                + font.getWidth() + "x" + font.getHeight() + " | " + font.getSize());
    }

    private void showImagePrepareDialog() {

        View content = LayoutInflater.from(this)
                .inflate(R.layout.warn_hardwriting_image, null);
        // The inflated layout root is the TextView itself, so it is cast directly.
        TextView message = (TextView) content;
        message.setText(R.string.harding_image_prepare_content);
        // The positive button gets a null dialog listener here; its real click handler is set on
        // the button after show().
        final AlertDialog prepareDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.watermark_file)
                .setTitle(R.string.harding_image_prepare_title)
                .setPositiveButton(R.string.harding_image_next, null)
                .setView(content)
                .show();

        DisplayUtil.resizeDialogWidth(prepareDialog, getResources());
        Button positiveButton = prepareDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Replacing the button's own click listener stops AlertDialog from dismissing on Next, so
        // the same dialog can switch to the upload step.
        positiveButton.setOnClickListener(view -> onImagePrepareNext(prepareDialog, message, view));
    }

    /**
     * Reuses the open dialog for the second step: new icon, title, button text and button action,
     * and message text with a clickable USB hint.
     */
    private void showImageUploadHint(AlertDialog dialog, TextView message) {

        dialog.setIcon(R.drawable.watermark_upload);
        dialog.setTitle(R.string.harding_image_upload_title);
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setText(R.string.harding_image_got_it);
        // Got it also replaces the button's click listener, so the dialog closes only through
        // onImageGotItClick.
        positiveButton.setOnClickListener(view -> onImageGotItClick(dialog, view));

        String upload = getString(R.string.harding_image_upload_cotent);
        String usbHint = getString(R.string.harding_image_upload_hint);
        // The single space joins the parts; the span below starts just after it. For example, with
        // upload "Upload" (6 chars) and hint "USB" (3), the string has 10 chars and the span
        // covers 7 to 10.
        String contentString = upload + " " + usbHint;

        SpannableString spannableString = new SpannableString(contentString);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                // Colors the link like the dialog buttons, without an underline.
                ds.setColor(getColor(R.color.dialog_button_font_color));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                // Swaps the dialog to the USB instructions; the plain message text replaces the
                // span, so the link is gone afterward.
                dialog.setIcon(null);
                dialog.setTitle(getString(R.string.harding_image_usb_title));
                message.setText(R.string.harding_image_usb_content);
            }
        };
        spannableString.setSpan(clickableSpan, upload.length() + 1, contentString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setText(spannableString);
        // Without a LinkMovementMethod the TextView does not send touches to
        // ClickableSpan.onClick.
        message.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void decodeHardImage(ImageInfo font, Emitter<Bitmap> emitter) {

        // The bitmap is scaled to fit the dialog's maximum image size; this runs on the IO thread
        // from showChangeHardImageDialog.
        int maxImgSize = getResources().getDimensionPixelSize(R.dimen.watermark_dialog_hard_image_max_size);
        // Emits exactly one bitmap.
        emitter.onNext(WatermarkUtil.decodeScaledBitmap(font.getPath(), maxImgSize));
    }

    private void onImagePrepareNext(AlertDialog dialog, TextView message, View v) {
        showImageUploadHint(dialog, message);
    }

    private void onPersonalMessageDialogClick(EditText editText, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The stored and shown text is trimmed; onTextChanged keeps OK disabled for blank
            // input, so this text is non-empty.
            String inputText = editText.getText().toString().trim();
            mPresenter.setPersonalMessage(inputText);
            mPersonalMessageSwitch.setChecked(true);
            mPersonalMessageSwitch.setSummary(inputText);
        } else {
            String stored = mPresenter.getPersonalMessageContent();
            // Cancel turns the switch off only when no message is stored, so the switch is never
            // left on with nothing to show.
            if (TextUtils.isEmpty(stored) && mPersonalMessageSwitch.isChecked()) {
                mPersonalMessageSwitch.setChecked(false);
            }
        }
        dialog.dismiss();
    }

    private void onPersonalMessageCancel(DialogInterface dialog) {
        // Back or an outside touch applies the same rule as the Cancel button.
        String stored = mPresenter.getPersonalMessageContent();
        if (TextUtils.isEmpty(stored) && mPersonalMessageSwitch.isChecked()) {
            mPersonalMessageSwitch.setChecked(false);
        }
    }

    /**
     * Runs on every dismissal, so the key listener is cleared after OK, Cancel or Back alike.
     */
    private static void resetPersonalMessageKeyListener(EditText editText, DialogInterface dialog) {
        editText.setOnKeyListener(null);
    }

    /**
     * Runs from AllowedCharFilter on each rejected character, replacing the sample hint with the
     * supported-character hint.
     */
    private static void showPersonalSupportHints(TextView title, TextView sample) {
        title.setText(R.string.watermark_personal_message_support_char);
        sample.setText(R.string.watermark_personal_message_support_char_sample);
    }

    private void onWatermarkInfoDialogClick(RadioButton deviceRadio, EditText editText, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // A checked deviceInfo maps to type 1, otherwise type 0; the same mapping is read back
            // at the top of showWatermarkInfoDialog.
            int informationType = deviceRadio.isChecked() ? 1 : 0;
            String inputText = editText.getText().toString().trim();
            mPresenter.setCustomizedInformation(informationType, inputText);

            // OK always turns the switch on. Type 0 shows a fixed device label; type 1 shows the
            // entered text.
            mDeviceInfoSwitch.setChecked(true);
            if (informationType == 0) {
                mDeviceInfoSwitch.setSummary(getString(R.string.watermark_device));
            } else {
                mDeviceInfoSwitch.setSummary(inputText);
            }
        }
        dialog.dismiss();
    }

    private static void resetInfoKeyListener(EditText editText, DialogInterface dialog) {
        editText.setOnKeyListener(null);
    }

    private static void onRadioSelectionChanged(EditText editText, View positiveButton,
                                                TextInputLayout textInputLayout, TextView hintTitle,
                                                TextView hintSample, RadioGroup group, int checkedId) {
        // Choosing the customized option focuses the field and enables OK only for non-blank text,
        // matching the watcher's rule.
        if (checkedId == R.id.radio_button_customized) {
            editText.requestFocus();
            if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                positiveButton.setEnabled(false);
            } else {
                textInputLayout.setHint(null);
                positiveButton.setEnabled(true);
            }
            hintTitle.setVisibility(View.VISIBLE);
            hintSample.setVisibility(View.VISIBLE);
        } else if (checkedId == R.id.radio_button_device) {
            editText.clearFocus();
            positiveButton.setEnabled(true);
            hintTitle.setVisibility(View.GONE);
            hintSample.setVisibility(View.GONE);
        }
    }

    /**
     * Same hint swap as the personal message dialog, run on each rejected character in the
     * information field.
     */
    private static void showInfoSupportHints(TextView title, TextView sample) {
        title.setText(R.string.watermark_personal_message_support_char);
        sample.setText(R.string.watermark_personal_message_support_char_sample);
    }

    private void onTextFocusChanged(RadioButton deviceRadio, TextInputLayout textInputLayout,
                                    EditText editText, View v, boolean hasFocus) {
        // Focusing the field checks deviceInfo, which runs onRadioSelectionChanged through the
        // group listener.
        if (hasFocus) {
            deviceRadio.setChecked(true);
            textInputLayout.setHint(null);
        } else {
            // On losing focus the floating hint comes back only when the field is blank.
            if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
                return;
            }
            textInputLayout.setHint(getString(R.string.watermark_secondary));
        }
    }

    // Consumes clicks on the mask so they do not reach the views below
    private static void onMashAreaClick(View v) {
    }

    private void onWatermarkItemClick(WatermarkArtView artView, int position) {
        // The presenter handles the selection and then calls back to update the grid and preview.
        mPresenter.onWatermarkNumberChanged(artView, position);
    }

    private void addPreviewView(WatermarkArtView previewView, int index, boolean lightFontStyle, boolean addShadow, String messageType, int messageState, String text) {
        // Removing first keeps the two-child limit even when several posted adds run back to back.
        if (mPreviewArea.getChildCount() > 1) {
            mPreviewArea.removeViewAt(1);
        }
        // Uses the preview area's current height, which is why this runs from a post instead of
        // directly.
        WatermarkUtil.setWatermarkLayout(previewView, index, mPreviewArea.getHeight(),
                mDrawMargin, mDrawMargin, true);

        // Content is set before the view is added.
        previewView.updateContent(lightFontStyle, addShadow, messageType, messageState, text);
        mPreviewArea.addView(previewView);
    }

    private void onPersonalMessageClick(View v) {
        showPersonalMessageInput();
    }

    private void onDeviceInfoClick(View v) {
        showWatermarkInfoDialog();
    }

    private void onHardImageClick(View v) {
        // With an image already stored the user can change or remove it; otherwise the two-step
        // import flow starts.
        if (mPresenter.hasWatermarkFile()) {
            showChangeHardImageDialog();
        } else {
            showImagePrepareDialog();
        }
    }

    private void onChangeImageDialogClick(DialogInterface dialog, int which) {
        // Any button other than Remove, in practice Change, opens the picker.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            mPresenter.onWatermarkDisabled();
        } else {
            openFilePicker();
        }
        dialog.dismiss();
    }

    private void onImageGotItClick(AlertDialog dialog, View v) {
        // The picker is launched before the dialog is dismissed; the chosen image returns through
        // onActivityResult.
        openFilePicker();
        dialog.dismiss();
    }
}
