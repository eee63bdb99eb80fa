/*
 * Inflates every layout that the app's own res folder holds, under the Theme_Watermark theme and
 * into a fresh FrameLayout parent each time. It collects each failure instead of stopping at the
 * first, so one run reports every broken layout at once.
 */
package com.hmdglobal.app.camera;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout of the app inflates, with the code's own custom views in it. */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {
    @Test
    public void everyLayoutInflates() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), R.style.Theme_Watermark);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failed = new ArrayList<>();
        for (Field field : R.layout.class.getFields()) {
            // the app's own layouts; the libraries' are theirs
            if (!new File("src/main/res/layout", field.getName() + ".xml").exists()) {
                continue;
            }
            try {
                // Passing a parent and attaching to it lets layouts with a merge root inflate,
                // since LayoutInflater throws for a merge root with no parent or without
                // attaching.
                inflater.inflate(field.getInt(null), new FrameLayout(context), true);
            } catch (RuntimeException | LinkageError e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
