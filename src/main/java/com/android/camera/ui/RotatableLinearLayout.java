package com.android.camera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RotatableLinearLayout extends LinearLayout implements SelectionListener {

    private int currentAngle;
    private int targetAngle;
    private ValueAnimator rotationAnimator;

    public RotatableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentAngle = 0;
        targetAngle = 0;
        rotationAnimator = null;
    }

    @Override
    public void onItemSelected(int degree, boolean slowly) {
        // Normalizes to 0..359 for inputs from -360 up, e.g. -90 becomes 270.
        int correctedDegree = (degree + 360) % 360;
        if ((correctedDegree - targetAngle) % 360 == 0) {
            return;
        }

        if (rotationAnimator != null && rotationAnimator.isRunning()) {
            rotationAnimator.cancel();
        }

        targetAngle = (degree + 360) % 360;

        if (slowly) {
            // Takes the shorter way, delta in (-180, 180]; e.g. 0 to 270 turns by -90.
            int delta = targetAngle - currentAngle;
            if (delta > 180) {
                delta -= 360;
            } else if (delta <= -180) {
                delta += 360;
            }

            // 270 degrees per second, so 90 degrees takes 333 ms.
            int duration = (1000 * Math.abs(delta)) / 270;
            rotationAnimator = ValueAnimator.ofInt(currentAngle, currentAngle + delta);
            rotationAnimator.setDuration(duration);
            rotationAnimator.addUpdateListener(animation -> RotatableLinearLayout.this.applyAnimatedRotation(animation));
            rotationAnimator.start();
        } else {
            currentAngle = targetAngle;
            setRotation(-targetAngle);
        }
    }

    private void applyAnimatedRotation(ValueAnimator animation) {
        // The animated value can be negative or past 359; it is wrapped back into 0..359.
        currentAngle = (360 + (Integer) animation.getAnimatedValue()) % 360;
        setRotation(-currentAngle);
    }
}
