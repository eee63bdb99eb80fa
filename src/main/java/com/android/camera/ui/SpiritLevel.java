/*
 * Rotates the level image to follow the device tilt. Near 0, ±90 and ±180 it snaps to those angles
 * and marks the view activated. It keeps itself and an optional auxiliary line centred on the
 * preview bounds from onPreviewRectChanged. If it is shown before it has a width, it waits for a
 * later global layout to place itself. The line also follows its visibility and turns horizontal
 * or vertical according to the angle.
 */
package com.android.camera.ui;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * This is a spirit level (bubble level) view.
 */
public class SpiritLevel extends ImageView implements OrientationSource.LayoutListener {

    /**
     * Copy of the last preview bounds; null until onPreviewRectChanged runs.
     */
    private RectF levelBounds;
    private View auxiliaryLine;

    public SpiritLevel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Centres this view and the auxiliary line on the level bounds. onPreviewRectChanged must have run
     * first.
     */
    private void updatePosition() {
        // Bounds centred at (540, 960) with a 100 by 100 view give x 490 and y 910. The line gets
        // the same top-left, so it shares the centre only when it is the same size.
        float x = levelBounds.centerX() - getWidth()/2.0f;
        float y = levelBounds.centerY() - getHeight()/2.0f;
        setX(x);
        setY(y);
        if (auxiliaryLine != null) {
            auxiliaryLine.setX(x);
            auxiliaryLine.setY(y);
            auxiliaryLine.invalidate();
        }
        invalidate();
    }

    @Override
    public void onPreviewRectChanged(RectF bounds) {
        // Copied so that later changes to the caller's rect do not move the view.
        levelBounds = new RectF(bounds);
        updatePosition();
    }

    /**
     * Set the angle relative to the ground in degrees.
     * Angles near 0, 90 and 180 (or their negatives) snap to those values without animation.
     */
    public void setLevelAngle(float angleInDegrees) {
        float absAngle = Math.abs(angleInDegrees);

        boolean aligned;
        ViewPropertyAnimator rotateAnimation;

        // Near ±180 the sign comes from the current rotation, not the new angle: a current
        // rotation of 170 with an angle of -179 snaps to 180.
        if (absAngle < 2) {
            rotateAnimation = animate().rotation(0);
            rotateAnimation.setDuration(0);
            aligned = true;
        } else if (absAngle > 178) {
            rotateAnimation = animate().rotation(getRotation() > 0 ? 180 : -180);
            rotateAnimation.setDuration(0);
            aligned = true;
        } else if (absAngle > 88 && absAngle < 92) {
            rotateAnimation = animate().rotation(angleInDegrees > 0 ? 90 : -90);
            rotateAnimation.setDuration(0);
            aligned = true;
        } else {
            float oldAngle = getRotation();
            // A jump of more than 180 degrees is unwrapped first. Going from -170 to 170, the
            // rotation is reset to 190, so the animation turns 20 degrees instead of 340.
            if (Math.abs(angleInDegrees - oldAngle) > 180) {
                if (angleInDegrees > 0 && oldAngle < 0) {
                    setRotation(oldAngle + 360);
                } else if (angleInDegrees < 0 && oldAngle > 0){
                    setRotation(oldAngle - 360);
                }
            }
            rotateAnimation = animate().rotation(angleInDegrees);
            rotateAnimation.setDuration(180);
            aligned = false;
        }

        if (auxiliaryLine != null) {
            // Angles whose size is between 45 and 135 make the line vertical and all others
            // horizontal: 60 gives 90 and 150 gives 0.
            if (Math.abs(absAngle - 90) < 45) {
                auxiliaryLine.setRotation(90);
            } else {
                auxiliaryLine.setRotation(0);
            }
        }

        // Acts only when the aligned state changes. Entering it starts the drawable's animation,
        // leaving it resets the drawable, and the activated state records it.
        if (isActivated() != aligned) {
            if (getDrawable() instanceof AnimatedVectorDrawable) {
                AnimatedVectorDrawable avd = (AnimatedVectorDrawable) getDrawable();
                if (aligned) {
                    avd.start();
                } else {
                    avd.reset();
                }
            }
            setActivated(aligned);
        }
        invalidate();
    }

    /**
     * Once set, the line follows this view's position, visibility and rotation.
     */
    public void setAuxiliaryLine(View auxiliaryLine) {
        this.auxiliaryLine = auxiliaryLine;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (auxiliaryLine != null) {
            auxiliaryLine.setVisibility(visibility);
        }
        // A view shown before layout waits for a global layout with a width, positions itself,
        // then removes the listener. levelBounds must be set by then.
        if (visibility == View.VISIBLE && getWidth() == 0) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getWidth() > 0) {
                        SpiritLevel.this.updatePosition();
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }
}
