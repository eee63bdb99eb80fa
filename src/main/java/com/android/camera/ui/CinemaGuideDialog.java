/*
 * Multi-page tutorial dialog for cinema mode, built on TutorialDialog. The constructor loads page
 * titles, summaries and images from resources, and picks the alternate summary and image arrays
 * when a feature flag is absent or CameraUtil blocks it. setupContent then wires the rotate
 * layout, buttons, page dots and one inflated page per title into a view pager. The second page
 * carries a switch that reads and writes the pref_cinema_h_log boolean in the activity's settings
 * store.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.android.camera.CameraActivity;
import com.android.camera.CaptureLayoutHelper;
import com.hmdglobal.app.camera.R;

import app.camera.defaults.SettingsStore;
import app.camera.util.CameraUtil;
import app.camera3.FeatureFlags;

public class CinemaGuideDialog extends TutorialDialog {

  private final String[] guideTitles;
  private final String[] guideSummaries;
  private final int[] guideImages;
  private RotateLayout rotateLayout;

  public CinemaGuideDialog(Context context, CaptureLayoutHelper cameraUi) {
    super(context);
    setHost(cameraUi);
    boolean hasFbde =
        FeatureFlags.getInstance().isFeatureSupported("com.hmdglobal.android.feature.ZEISS_EXPERIENCE");
    // fbdeEnable is true only when the feature is supported and not blocked.
    boolean blockFbde = !hasFbde || CameraUtil.isZeissBlocked();
    final boolean fbdeEnable = !blockFbde;
    guideTitles = context.getResources().getStringArray(R.array.cinema_guide_titles);
    guideSummaries = context.getResources()
        .getStringArray(fbdeEnable ? R.array.cinema_guide_summaries : R.array.cinema_guide_without_zeiss_summaries);

    // When no cinema quality entry mentions 4k, the first page summary is replaced by a variant,
    // written into the array returned by getStringArray.
    if (!has4KQuality()) {
      guideSummaries[0] = context.getResources().getString(R.string.cinema_title_text_mode_summary_without4K);
    }
    // Sized by the title count so every page has an image slot; entries left unset stay 0.
    guideImages = new int[guideTitles.length];
    TypedArray images = null;
    try {
      images = context.getResources()
          .obtainTypedArray(fbdeEnable ? R.array.cinema_guide_images : R.array.cinema_guide_without_zeiss_images);
      for (int i = 0; i < images.length(); i++) {
        guideImages[i] = images.getResourceId(i, 0);
      }
    } finally {
      if (images != null) {
        images.recycle();
      }
    }
  }

  /**
   * One listener instance, shared by every switch set up in setupPages.
   */
  private final CompoundButton.OnCheckedChangeListener checkedListener = this::onHLogChecked;

  /**
   * Returns false when the context is not a CameraActivity or has no settings store; otherwise the
   * stored value, defaulting to false.
   */
  private boolean isHLogEnabled() {
    if (context instanceof CameraActivity) {
      SettingsStore settings = ((CameraActivity) context).getSettingsStore();
      if (settings != null) {
        return settings.getBoolean("default_scope", "pref_cinema_h_log", false);
      } else {
        return false;
      }
    }
    return false;
  }
  /**
   * Case-insensitive substring check: an entry such as "4K UHD" lowercases to contain "4k" and
   * ends the scan.
   */
  private boolean has4KQuality () {
    String[] entries =  context.getResources().getStringArray(R.array.pref_cinema_quality_index_entries);
    boolean has4K = false;
    for (String entry : entries) {
      if (entry.toLowerCase().contains("4k")) {
        has4K = true;
        break;
      }
    }
    return has4K;
  }

  /**
   * The change is dropped when no CameraActivity or settings store is available.
   */
  private void onHLogChecked(CompoundButton buttonView, boolean isChecked) {
    if (context instanceof CameraActivity) {
      SettingsStore settings = ((CameraActivity) context).getSettingsStore();
      if (settings != null) {
        settings.set("default_scope", "pref_cinema_h_log", isChecked);
      }
    }
  }

  @Override
  protected int getContentHeight() {
    return context != null
        ? context.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_cinema_height)
        : 0;
  }

  /**
   * Full-rect right edge minus the padding dimension on both sides; e.g. right 1080 and padding 40
   * give 1000. Returns 0 without a host.
   */
  @Override
  protected int getContentWidth() {
    return cameraUi != null
        ? (int) cameraUi.getFullRect().right
            - context.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_cinema_padding) * 2
        : 0;
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.dialog_cinema;
  }

  @Override
  protected void setupContent(View view) {
    WindowManager.LayoutParams attribute = getWindow().getAttributes();
    getWindow().setAttributes(attribute);
    getWindow().setGravity(Gravity.CENTER);

    rotateLayout = view.findViewById(R.id.cinema_rotatelayout);
    rotateLayout.setOrientation(orientation, false);
    // Button and dot counts follow the image count, while pages follow the title count.
    setupNextButton(view, guideImages.length);
    setupSkipButton(view);
    setupPoints(view, guideImages.length);
    int[] pageLayouts = new int[guideTitles.length];
    for (int i = 0; i < guideTitles.length; i++) {
      pageLayouts[i] = R.layout.cinema_item_page;
    }
    setupPages(view, pageLayouts);
    updatePage();
  }

  @Override
  protected void setupPages(View view, int[] pageItems) {
    viewPager = view.findViewById(R.id.view_page);
    // The adapter is given the same pageViews list that is cleared and refilled below.
    viewPager.setAdapter(new GuidePagerAdapter(pageItems, pageViews));
    viewPager.addOnPageChangeListener(new PageChangeListener());
    viewPager.setCurrentItem(pageIndex);
    pageViews.clear();
    LayoutInflater inflater = LayoutInflater.from(context);
    for (int i = 0; i < guideTitles.length; i++) {
      View pageView = inflater.inflate(pageItems[i], null);
      ImageView iv = pageView.findViewById(R.id.iv_guide);
      iv.setScaleType(ImageView.ScaleType.FIT_START);
      iv.setImageResource(guideImages[i]);

      TextView tvTitle = pageView.findViewById(R.id.tv_title);
      TextView tvDesc = pageView.findViewById(R.id.tv_desc);
      SwitchCompat switchCompat = pageView.findViewById(R.id.switch_compat);
      tvTitle.setText(guideTitles[i]);
      tvDesc.setText(guideSummaries[i]);
      // Only the second page (index 1) shows the switch. It is set from the stored preference
      // before its listener is attached, so setting the initial state does not write back.
      if (i == 1) {
        switchCompat.setVisibility(View.VISIBLE);
        switchCompat.setChecked(isHLogEnabled());
        switchCompat.setOnCheckedChangeListener(checkedListener);
      } else {
        switchCompat.setVisibility(View.GONE);
      }
      pageViews.add(pageView);
    }
  }

  @Override
  protected boolean isRegisteredWithCamera() {
    return false;
  }

  @Override
  protected void updatePage() {
    updateNextButtonText(guideTitles.length);
  }

  /**
   * Stores the degrees for later content setup, and rotates the existing layout at once when
   * content has already been built.
   */
  public void setRotationDegrees(int rotationDegrees) {
    this.orientation = rotationDegrees;
    if (rotateLayout != null) {
      rotateLayout.setOrientation(orientation, false);
    }
  }
}
