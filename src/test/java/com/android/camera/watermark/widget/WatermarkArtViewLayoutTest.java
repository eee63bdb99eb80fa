package com.android.camera.watermark.widget;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.watermark2.WatermarkStyle;

/**
 * Every watermark style's layout gives a WatermarkArtView whose attributes (read by index) let it
 * measure and render a full-size bitmap once a message is set.
 */
@RunWith(RobolectricTestRunner.class)
public class WatermarkArtViewLayoutTest {

    @Test
    public void everyStyleRendersItsWatermark() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        for (WatermarkStyle style : WatermarkStyle.values()) {
            WatermarkArtView view = (WatermarkArtView) inflater.inflate(style.layoutRes, null);
            view.setMessage("Shot on", false);
            view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
            Bitmap bitmap = view.getViewBitmap();
            assertTrue(style.name(), bitmap.getWidth() > 0 && bitmap.getHeight() > 0);
        }
    }
}
