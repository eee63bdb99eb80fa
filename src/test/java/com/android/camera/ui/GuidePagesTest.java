/*
 * Drives each mode's guide dialog and the what's new page through their pages in Robolectric,
 * tapping Next until each screen stops showing or finishes. The helper nextUntilClosed serves all
 * three paging tests: it first checks the Skip label, then taps with a cap of 20. Because of the
 * cap, a screen that never closes fails an assertion instead of looping forever. Two further tests
 * launch the full capture activity and check that a guide or the what's new page comes up only on
 * first use. They assert that re-picking Pro returns the same dialog object, and that no later
 * start request follows, neither after the result comes back nor on a new launch.
 */
package com.android.camera.ui;

import static com.android.camera.FirstStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.camera.CaptureActivity;
import com.android.camera.CaptureLayoutHelper;
import com.android.camera.FirstStart;
import com.hmdglobal.app.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.host.HostPhone;

/**
 * Each guide dialog and the what's new page open, page through with Next and close on the last
 * page; a mode's guide shows once on the mode's first use, what's new once at the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidePagesTest {

    /** Taps Next until the screen closes, the Skip beside it showing its word; gives the number of taps. */
    private static int nextUntilClosed(View next, java.util.function.BooleanSupplier open) throws InterruptedException {
        // The Skip label is looked up from the Next button's root view, so the same check works
        // whether the button sits in a dialog window or an activity.
        assertEquals("Skip", ((TextView) next.getRootView().findViewById(R.id.tv_skip)).getText().toString());
        int taps = 0;
        // The open check runs before every tap, so a screen already closed gives 0 taps. The cap
        // of 20 ends the loop if the screen never closes, and callers then fail on their own
        // checks.
        while (open.getAsBoolean() && taps < 20) {
            tap(next);
            taps++;
        }
        return taps;
    }

    @Test
    public void guideDialogsPageThroughAndClose() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CaptureLayoutHelper layout = new CaptureLayoutHelper(
                activity.getResources().getDimensionPixelSize(R.dimen.bottom_bar_margin_bottom),
                activity.getResources().getDimensionPixelSize(R.dimen.bottom_bar_mode_list_height),
                activity.getResources().getDimensionPixelSize(R.dimen.bottom_bar_mode_list_margin_h),
                activity.getResources().getDimensionPixelSize(R.dimen.bottom_bar_mode_more_button_margin_top), 0);
        // The window size is given to the helper before any dialog that takes it is built.
        layout.onNonDecorWindowSizeChanged(1080, 2340);
        Dialog[] guides = {
                new NightGuideDialog(activity, layout, true, true, true),
                new ProGuideDialog(activity, layout),
                new HyperlapseGuideDialog(activity, layout),
                new HyperlapseGuideDialog2(activity, layout),
                new TimelapseGuideDialog(activity, layout),
                new DualSightGuideDialog(activity, layout),
                new FlashShotGuideDialog(activity, layout),
                new CinemaGuideDialog(activity, layout),
        };
        for (Dialog guide : guides) {
            guide.show();
            FirstStart.pass(50);
            assertTrue(guide.getClass().getSimpleName(), guide.isShowing());
            View next = guide.findViewById(R.id.button_next);
            int taps = nextUntilClosed(next, guide::isShowing);
            assertFalse(guide.getClass().getSimpleName(), guide.isShowing());
            // At least one tap shows that Next did the closing. Fewer than 20 shows the loop
            // stopped because the guide closed, not because it reached the cap.
            assertTrue(guide.getClass().getSimpleName() + " " + taps, taps >= 1 && taps < 20);
        }
    }

    /** Pro mode's guide shows when the user first picks the mode, closes on its last page, and shows once. */
    @Test
    @Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class})
    public void proGuideShowsOnTheModesFirstUse() throws Exception {
        CaptureActivity activity = FirstStart.launch(null).get();
        // Picking the mode is what raises the guide; waitFor polls, with a limit of 20000, until
        // the latest dialog is a showing ProGuideDialog.
        FirstStart.pickMode(activity, "Pro");
        FirstStart.waitFor("pro guide", 20000, () -> ShadowDialog.getLatestDialog() instanceof ProGuideDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog guide = ShadowDialog.getLatestDialog();
        nextUntilClosed(guide.findViewById(R.id.button_next), guide::isShowing);
        assertFalse(guide.isShowing());
        FirstStart.pickMode(activity, "Photo");
        FirstStart.pickMode(activity, "Pro");
        // After switching away and back, the latest dialog is still the guide closed above, so the
        // second pick of Pro raised no new guide.
        assertSame(guide, ShadowDialog.getLatestDialog());
    }

    @Test
    public void whatsNewPagesThroughAndFinishes() throws Exception {
        WhatsNewPage page = Robolectric.buildActivity(WhatsNewPage.class).setup().get();
        // Runs the work queued on the main looper so the page is set up before the first tap.
        shadowOf(Looper.getMainLooper()).idle();
        // The list of what is new comes first; its button opens the pages.
        tap(page.findViewById(R.id.agenda_button));
        // The page counts as open until it is finishing, so the loop stops on the tap that
        // finishes the activity.
        int taps = nextUntilClosed(page.findViewById(R.id.button_next), () -> !page.isFinishing());
        assertTrue(page.isFinishing());
        assertTrue("" + taps, taps < 20);
        // Paging through to the end reports RESULT_OK to whoever started the page.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    @Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class})
    public void whatsNewShowsOnceAtAppStart() {
        Application app = RuntimeEnvironment.getApplication();
        HostPhone.install(app);
        // Permissions are granted before launch; the first activity the capture activity then
        // starts for a result is expected to be the what's new page.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.ACCESS_MEDIA_LOCATION);
        ActivityController<CaptureActivity> first = Robolectric.buildActivity(CaptureActivity.class).setup();
        // Taking the next started activity also removes it from the shadow's queue, so the later
        // null checks see only new requests.
        Intent shown = shadowOf(first.get()).getNextStartedActivityForResult().intent;
        assertEquals(WhatsNewPage.class.getName(), shown.getComponent().getClassName());
        WhatsNewPage page = Robolectric.buildActivity(WhatsNewPage.class, shown).setup().get();
        // Skip finishes the page without paging; its result code is handed back below.
        page.findViewById(R.id.tv_skip).performClick();
        assertTrue(page.isFinishing());
        // The result is delivered between pause and resume, the order in which a returning result
        // reaches an activity.
        first.pause();
        shadowOf(first.get()).receiveResult(shown, shadowOf(page).getResultCode(), null);
        first.resume();
        // Once the result is back, resuming starts no second what's new request.
        assertNull(shadowOf(first.get()).getNextStartedActivityForResult());
        first.pause().stop().destroy();
        // A fresh capture activity after the first is destroyed also asks for nothing, so the
        // shown state outlives the activity instance.
        ActivityController<CaptureActivity> next = Robolectric.buildActivity(CaptureActivity.class).setup();
        assertNull(shadowOf(next.get()).getNextStartedActivityForResult());
    }
}
