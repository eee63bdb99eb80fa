package com.android.camera.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.android.camera.CameraActivity;
import com.android.camera.CaptureLayoutHelper;
import com.hmdglobal.app.camera.R;

import java.util.ArrayList;

import app.camera3.DialogManager;

import app.camera.util.ResourceResolver;

/**
 * Base for paged tutorial dialogs. Subclasses give size, layout and content; this class handles
 * page dots, next and skip buttons, orientation from DialogManager and volume keys.
 */
public abstract class TutorialDialog extends Dialog
        implements DialogManager.DialogListener {
    protected final Context context;
    protected CaptureLayoutHelper cameraUi;

    private View whitePoint;
    protected ViewPager viewPager;
    protected Button nextButton;
    protected int orientation = 0;
    protected int pageIndex = 0;
    protected int pointSpacing;
    private LinearLayout pointGroup;
    protected final ArrayList<View> pageViews = new ArrayList<>();

    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) whitePoint
                    .getLayoutParams();
            // Dot offset is (page + fraction) * spacing, e.g. spacing 30, page 1, fraction 0.5
            // gives 45.
            int space = (int) (pointSpacing * positionOffset) + position * pointSpacing;
            layoutParams.leftMargin = space;
            whitePoint.setLayoutParams(layoutParams);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // The index is stored before updatePage so subclasses read the new page.
            pageIndex = position;
            updatePage();
        }
    }

    public TutorialDialog(Context context) {
        this(context, R.style.CustomDialog);
    }

    public TutorialDialog(Context dialogContext, int themeResId) {
        super(dialogContext, themeResId);
        context = dialogContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration must match dismiss, which removes the listener under the same condition.
        // Orientation is read before the first layout so it already matches.
        if (context instanceof CameraActivity && isRegisteredWithCamera()) {
            DialogManager dialogManager = ((CameraActivity) context).getDialogManager();
            dialogManager.addListener(this);
            orientation = dialogManager.getState().getOrientation();
        }
        refreshLayout();
    }

    protected boolean isRegisteredWithCamera() {
        return true;
    }

    protected boolean shouldCancelOnTouchOutside() {
        return false;
    }

    protected void refreshLayout() {
        setCanceledOnTouchOutside(shouldCancelOnTouchOutside());
        updateContentView();
    }

    protected void updateContentView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();
        // Inflated without a parent, so the explicit params and window layout decide the dialog
        // size.
        View root = inflater.inflate(getLayoutRes(), null);
        setContentView(root, new ViewGroup.LayoutParams(
                contentWidth, contentHeight));
        getWindow().setLayout(contentWidth, contentHeight);
        setupContent(root);
    }

    protected abstract int getContentWidth();

    protected abstract int getContentHeight();

    protected abstract int getLayoutRes();

    protected abstract void setupContent(View root);

    /**
     * setup points group
     */
    protected void setupPoints(View root, int size) {
        pointGroup = (LinearLayout) root.findViewById(R.id.point_group);
        whitePoint = root.findViewById(R.id.white_point);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) whitePoint
                .getLayoutParams();
        // pointSpacing is computed further down, so this uses the value from an earlier call (0
        // the first time).
        layoutParams.leftMargin = pointSpacing * pageIndex;
        whitePoint.setLayoutParams(layoutParams);
        pointGroup.removeAllViews();
        int pointSize = context.getResources().getDimensionPixelSize(
                R.dimen.guide_point_size);
        int pointMarginLeft = context.getResources().getDimensionPixelSize(
                R.dimen.guide_point_margin_left);

        for (int i = 0; i < size; i++) {
            View view = new View(context);
            view.setBackgroundResource(R.drawable.shape_point_gray);
            LinearLayout.LayoutParams linearLayoutParams =
                    new LinearLayout.LayoutParams(pointSize, pointSize);
            // Margin only between dots: width is size * pointSize + (size - 1) * margin.
            if (i > 0) {
                linearLayoutParams.leftMargin = pointMarginLeft;
            }
            view.setLayoutParams(linearLayoutParams);
            pointGroup.addView(view);
        }
        // With one page or none, the dots are hidden and pointSpacing keeps its previous value.
        if (size > 1) {
            pointSpacing = pointSize + pointMarginLeft;
        } else {
            pointGroup.setVisibility(View.INVISIBLE);
            whitePoint.setVisibility(View.INVISIBLE);
        }
    }

    private void onSkipClicked(View v) {
        dismiss();
    }

    protected void setupSkipButton(View root) {
        View skipButton = root.findViewById(R.id.tv_skip);
        skipButton.setOnClickListener(v -> TutorialDialog.this.onSkipClicked(v));
    }

    private void onNextClicked(int size, View v) {
        int nextIndex = pageIndex + 1;
        // On the last page Next dismisses instead of moving past the end.
        if (nextIndex >= size) {
            dismiss();
        } else {
            viewPager.setCurrentItem(nextIndex);
        }
    }

    protected void setupNextButton(View root, int pageCount) {
        nextButton = (Button) root.findViewById(R.id.button_next);
        nextButton.setOnClickListener(v -> TutorialDialog.this.onNextClicked(pageCount, v));
    }

    protected void setupPages(View root, int[] layoutIds) {
        // setup pages
        viewPager = (ViewPager) root.findViewById(R.id.view_page);
        GuidePagerAdapter adapter = new GuidePagerAdapter(layoutIds, pageViews);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        viewPager.setCurrentItem(pageIndex);

        // pageViews is handed to the adapter before being cleared and refilled here.
        pageViews.clear();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int layoutId : layoutIds) {
            ImageView imageView = (ImageView) inflater.inflate(R.layout.item_page, null);
            imageView.setScaleType(ImageView.ScaleType.FIT_START);
            // A resolved file path overrides the bundled resource for that page.
            String path = ResourceResolver.getInstance(context).getFilePath(layoutId);
            if (path != null) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(path));
            } else {
                imageView.setImageResource(layoutId);
            }
            pageViews.add(imageView);
        }
    }

    protected abstract void updatePage();

    protected void updateNextButtonText(int size) {
        if (pageIndex == size - 1) {
            nextButton.setText(context.getResources().getString(
                    R.string.pro_mode_tutorial_btn_finish));
        } else {
            nextButton.setText(context.getResources().getString(
                    R.string.startup_dialog_button_next));
        }
    }

    @Override
    public void onOrientationChanged(DialogManager dm, DialogManager.DialogState dialogState) {
        // A new orientation rebuilds the whole content so size and layout for it take effect.
        orientation = dialogState.getOrientation();
        updateContentView();
    }

    @Override
    public void dismiss() {
        if (context instanceof CameraActivity && isRegisteredWithCamera()) {
            ((CameraActivity) context).getDialogManager().removeListener(this);
        }
        super.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed on both down and up while the dialog is shown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    public void setHost(CaptureLayoutHelper captureLayoutHelper) {
        cameraUi = captureLayoutHelper;
    }
}
