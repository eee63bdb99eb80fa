/*
 * An image button that shows one image from a loaded list of resource ids and steps to the next
 * one on each click, wrapping back to the first. An integer state indexes both the image list and
 * an optional content-description list, and every state change goes through setStateInternal. That
 * method stops and resets any animated vector drawables, swaps the image and description,
 * reapplies the stored image level, notifies the state listener, and then plays or resets the
 * animations on whatever drawable is now shown. Alpha set from outside is scaled by a factor kept
 * here.
 */
package com.android.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.android.camera.ui.RotateImageView;
import com.hmdglobal.app.camera.R;


import logging.Log2;

import java.util.HashMap;

/**
 * The multi-toggle image button as its name describes, it is a image button
 * with multiple states toggling between user clicks.
 */
public class MultiToggleImageButton extends RotateImageView {

    private static final Log2.LogTag logTag = new Log2.LogTag("MultiToggleImageButton");

    /**
     * Image resource ids indexed by state; null until loadImageIds runs, and while null, state
     * changes leave the image alone.
     */
    private int[] imageIds;
    /**
     * Content-description string ids indexed by the same state, so a state reached through
     * setStateInternal must lie inside this array whenever it is non-null.
     */
    private int[] contentDescriptionIds;
    /**
     * Starts at -1 so that loadImageIds, called from the constructor before setState(0), skips
     * redrawing for a state that is not yet valid.
     */
    private int state = -1;
    private OnStateChangeListener preChangeListener;
    private OnStateChangeListener stateChangeListener;
    protected OnButtonClickListener buttonClickListener;
    private boolean clickEnabled = true;
    /**
     * Last level passed to setImageLevel, reapplied after every image swap so the level carries
     * over to the newly set drawable.
     */
    private int imageLevel;
    /**
     * Factor applied to every later setAlpha call; 1.0 leaves alpha unchanged.
     */
    private float alphaScale = 1.0f;

    /**
     * Order matters: the click handler is installed, then the image and description arrays are
     * loaded, and only then does setState(0) show the first image; no listener is registered yet,
     * so that first notification reaches nobody.
     */
    public MultiToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        loadAttributes(context, attrs);
        setState(0);
    }

    @Override
    public void setAlpha(float alpha) {
        // For example, with alphaScale 0.5 a call to setAlpha(0.8f) applies 0.4.
        super.setAlpha(alpha * alphaScale);
    }

    /**
     * Stores the factor and applies the raw value as the alpha itself, not multiplied by the old
     * factor.
     */
    public void setAlphaScale(float alpha) {
        alphaScale = alpha;
        super.setAlpha(alpha);
    }

    /**
     * An observer to watch the state changing.
     */
    public interface OnStateChangeListener {
        void onStateChanged(View v, int state);
    }

    // The interface that can handle the click event.
    public interface OnButtonClickListener {
        void onButtonClick();
    }

    /**
     * For a StateListDrawable, returns the child matching the view's current drawable state;
     * otherwise returns the drawable as is, possibly null. updateImageForState uses this to tell
     * whether an animation will be shown.
     */
    private Drawable getFinalDrawable() {
        Drawable drawable = getDrawable();
        if (drawable instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) drawable;
            drawable = stateListDrawable.getStateDrawable(
                    stateListDrawable.findStateDrawableIndex(getDrawableState()));
        }
        return drawable;
    }

    private void cycleState() {
        int nextState = state + 1;
        // Wraps around: with three images, state 2 gives next 3, which is not less than 3, so
        // state becomes 0. Reads imageIds.length, so images must be loaded before a click cycles.
        setState(nextState >= imageIds.length ? 0 : nextState);
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }

    /**
     * When false, clicks stop cycling state and are passed to buttonClickListener instead, if one
     * is set.
     */
    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    /**
     * Installs the click handling and the scale type.
     */
    protected void initView() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycling goes through setState, so a click both animates and notifies the state
                // listener.
                if (isClickEnabled()) {
                    cycleState();
                } else if (buttonClickListener != null) {
                    buttonClickListener.onButtonClick();
                }
            }
        });

        setScaleType(ImageView.ScaleType.MATRIX);
    }

    public void loadContentDescriptions(int contentDescriptionsId) {
        TypedArray contentDescriptionArray = null;
        try {
            contentDescriptionArray = getResources().obtainTypedArray(
                    contentDescriptionsId);
            // Array entries that are not resource references become 0.
            contentDescriptionIds = new int[contentDescriptionArray.length()];
            for (int i = 0; i < contentDescriptionArray.length(); i++) {
                contentDescriptionIds[i] = contentDescriptionArray
                        .getResourceId(i, 0);
            }
        } finally {
            // Recycled in the finally block so the TypedArray is released even when reading
            // throws.
            if (contentDescriptionArray != null) {
                contentDescriptionArray.recycle();
            }
        }
    }

    public int[] getContentDescriptionIds() {
        return contentDescriptionIds;
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        // Styleable index 1 holds the image list and index 0 holds the description list; a
        // resource id of 0 means the attribute is absent and that list is not loaded.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.MultiToggleImageButton, 0, 0);
        // Index 1: list of image ids
        int imageIdsId = array.getResourceId(1, 0);
        if (imageIdsId > 0) {
            loadImageIds(imageIdsId, null);
        }
        // Index 0: list of content descriptions
        int contentDescriptionId = array.getResourceId(0, 0);
        if (contentDescriptionId > 0) {
            loadContentDescriptions(contentDescriptionId);
        }
        array.recycle();
    }

    public int[] getImageIds() {
        return imageIds;
    }

    public int getState() {
        return state;
    }

    public void onImageIdsSet(int[] imageIds) {

    }

    /**
     * The caller can pass a hashMap of from old resource id to new resource id
     * to replace the icon in the loaded image id array.
     */
    public void loadImageIds(int srcListId, HashMap<Integer, Integer> iconIdMap) {
        TypedArray imagesIdList = null;
        try {
            imagesIdList = getResources().obtainTypedArray(srcListId);
            imageIds = new int[imagesIdList.length()];
            for (int i = 0; i < imagesIdList.length(); i++) {
                Integer id = null;
                if (iconIdMap != null) {
                    // The map is keyed by the original resource id; a miss returns null and the
                    // loaded id is kept.
                    id = iconIdMap.get(imagesIdList.getResourceId(i, 0));
                }
                if (id == null) {
                    imageIds[i] = imagesIdList.getResourceId(i, 0);
                } else {
                    Log2.debug(logTag, "Icon replaced.");
                    imageIds[i] = id;
                }
            }
        } finally {
            if (imagesIdList != null) {
                imagesIdList.recycle();
            }
        }
        // Redraws the current image only when the state falls inside the new array, so during
        // construction (state -1) nothing is drawn until setState(0).
        if (state >= 0 && state < imageIds.length) {
            setImageByState(state);
        }
    }

    public void changeState(int nextState, boolean notify) {
        // The notify flag also serves as the animation flag, so a silent change is also an
        // unanimated one.
        setStateInternal(nextState, notify, notify);
    }

    public void applyState(int newState, boolean notify, boolean animated) {
        // Lets callers choose animation independently of notifying the listener.
        setStateInternal(newState, notify, animated);
    }

    private void setStateInternal(int nextState, boolean notify, boolean animated) {
        // The previous state is kept so updateImageForState can leave the old image in place while
        // its animation plays.
        int oldState = state;
        state = nextState;
        if (getDrawable() instanceof StateListDrawable) {
            StateListDrawable
                    sld = (StateListDrawable) getDrawable();
            // Only the leading animated children are reset; the loop stops at the first child that
            // is not an AnimatedVectorDrawable.
            for (int i = 0; i < sld.getStateCount(); i++) {
                Drawable drawable = sld.getStateDrawable(i);
                if (drawable instanceof AnimatedVectorDrawable) {
                    resetAnimatedDrawable((AnimatedVectorDrawable) drawable);
                    Log2.debug(logTag, "resetAnimatedDrawable: " + getContentDescription());
                } else {
                    break;
                }
            }
        } else if (getDrawable() instanceof AnimatedVectorDrawable) {
            resetAnimatedDrawable((AnimatedVectorDrawable) getDrawable());
            Log2.debug(logTag, "resetAnimatedDrawable: " + getContentDescription());
        }

        if (imageIds != null) {
            // Receives notify and animated as the two animation flags; if either is set and an
            // animated drawable is shown, the old image stays.
            updateImageForState(oldState, state, notify, animated);
        }
        if (contentDescriptionIds != null) {
            // String.valueOf turns a null description into the text "null", which is non-empty, so
            // a button without a description still gets one set and announced on its first change.
            String oldContentDescription =
                    String.valueOf(getContentDescription());
            String newContentDescription =
                    getResources().getString(contentDescriptionIds[state]);
            // An empty description is never replaced, and an unchanged one is not announced again.
            if (!oldContentDescription.isEmpty()
                    && !oldContentDescription.equals(newContentDescription)) {
                setContentDescription(newContentDescription);
                announceForAccessibility(getResources().getString(
                        R.string.button_change_announcement,
                        newContentDescription));
            }
        }
        // Do not overwrite the image level set from outside
        super.setImageLevel(imageLevel);

        // Fires after the image, description and level are updated, with the new state.
        if (notify && stateChangeListener != null) {
            stateChangeListener.onStateChanged(this, getState());
        }
        Log2.debug(logTag, "setStateInternal: " + getContentDescription() + ", animated = " + animated);
        // Runs on the drawable present after the swap, so a newly set animated image plays from
        // its start.
        if (getDrawable() instanceof StateListDrawable) {
            StateListDrawable
                    sld = (StateListDrawable) getDrawable();
            for (int i = 0; i < sld.getStateCount(); i++) {
                Drawable drawable = sld.getStateDrawable(i);
                if (drawable instanceof AnimatedVectorDrawable) {
                    playAnimatedDrawable((AnimatedVectorDrawable) drawable, animated);
                    Log2.debug(logTag, "playAnimatedDrawable: " + getContentDescription());
                } else {
                    break;
                }
            }
        } else if (getDrawable() instanceof AnimatedVectorDrawable) {
            playAnimatedDrawable((AnimatedVectorDrawable) getDrawable(), animated);
            Log2.debug(logTag, "playAnimatedDrawable: " + getContentDescription());
        }
    }

    /**
     * true restarts the animation from its beginning; false stops it and leaves it reset.
     */
    private void playAnimatedDrawable(AnimatedVectorDrawable drawable, boolean playAnimated) {
        if (playAnimated) {
            drawable.reset();
            drawable.start();
        } else {
            resetAnimatedDrawable(drawable);
        }
    }

    private void resetAnimatedDrawable(AnimatedVectorDrawable drawable) {
        drawable.stop();
        drawable.reset();
    }

    private void updateImageForState(int from, int to, boolean enableFromLongAnim, boolean enableToLongAnim) {
        // The image switches straight to the target state when no animation is requested or the
        // current visible drawable is not animated; otherwise the image of the previous state is
        // set again and its animation carries the change. Example: changeState(2, false) always
        // shows image 2 at once.
        if ((!enableFromLongAnim && !enableToLongAnim)
                || !(getFinalDrawable() instanceof AnimatedVectorDrawable)) {
            setImageByState(to);
        } else {
            setImageByState(from);
        }
    }

    public void setOnPreChangeListener(OnStateChangeListener listener) {
        preChangeListener = listener;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        stateChangeListener = listener;
    }

    public void setState(int nextState) {
        // Notifies and animates, the same path a click takes.
        changeState(nextState, true);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.buttonClickListener = listener;
    }

    /**
     * Changes the image by the state.
     * 
     * @param index
     *            The index of the image id to change with.
     */
    protected void setImageByState(int index) {
        // Marks the view activated each time an image is set.
        if (imageIds != null) {
            setImageResource(imageIds[index]);
            setActivated(true);
        }
        // Do not overwrite the image level set from outside
        super.setImageLevel(imageLevel);
    }

    @Override
    public void setImageLevel(int level) {
        // Stored so that later image swaps restore this level instead of the new drawable's
        // default.
        super.setImageLevel(level);
        imageLevel = level;
    }
}
