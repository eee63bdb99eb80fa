package com.android.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.camera.ui.WhatsNewPage;
import com.hmdglobal.app.camera.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The phone shows what's new at the camera's first start; the user skips it, as a test that launches the app does. */
public final class FirstStart {
    private FirstStart() {}

    /** If the resumed camera activity started the what's new page, taps its skip and hands its result back. */
    public static void skipWhatsNew(ActivityController<? extends Activity> controller) {
        ShadowActivity camera = shadowOf(controller.get());
        ShadowActivity.IntentForResult started = camera.peekNextStartedActivityForResult();
        ComponentName page = started == null ? null : started.intent.getComponent();
        if (page == null || !page.getClassName().equals(WhatsNewPage.class.getName())) {
            return;
        }
        Intent shown = camera.getNextStartedActivityForResult().intent;
        WhatsNewPage whatsNew = Robolectric.buildActivity(WhatsNewPage.class, shown).setup().get();
        assertTrue(whatsNew.findViewById(R.id.tv_skip).performClick());
        controller.pause();
        camera.receiveResult(shown, shadowOf(whatsNew).getResultCode(), null);
        controller.resume();
    }
}
