/*
 * Walks a 360 by 740 dp portrait phone by taps, through every screen reachable from the first
 * start, and checks each one with assertUsable. assertUsable waits 300 ms, then passes the
 * display's pixel bounds to faults and asserts that the list of faults is empty, with the screen's
 * name as the failure message. faults walks the view tree recursively and skips hidden subtrees.
 * It reports each used view that has zero size or lies off the screen outside a scrolling
 * ancestor, labelled by name. Screens opened as other activities are built by hand from the
 * intents the camera recorded as started.
 */
package com.android.camera;

import static com.android.camera.FirstStart.find;
import static com.android.camera.FirstStart.pass;
import static com.android.camera.FirstStart.pickMode;
import static com.android.camera.FirstStart.tap;
import static com.android.camera.FirstStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.camera.settings.CameraSettingsActivity;
import com.android.camera.ui.TopPanel;
import com.android.camera.ui.WhatsNewPage;
import com.hmdglobal.app.camera.R;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.host.HostDisplay;

/**
 * On a small phone (360 by 740 dp) the user goes by touch from the first screen through what's
 * new, the camera, its top panel, the settings, the more modes, mode editing and the modes of the
 * mode list; on each screen every shown control and text has a size and lies on the screen (or
 * in a list that scrolls), and each control tapped on the way takes the touch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-port-xxhdpi",
        shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class})
public class SmallScreenWalkTest {

    private static String name(View view) {
        // Views without an id have View.NO_ID, -1, so only positive ids are looked up; the others
        // show as "-".
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // A view with no id and no text yields "- View", since the quoted part is added only for
        // non-empty text.
        return id + " " + view.getClass().getSimpleName() + (text != null && text.length() > 0 ? " \"" + text + "\"" : "");
    }

    private static boolean inScroller(View view) {
        // Climbs ancestors until a parent is not a View, which is the window's root.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            // ViewPager counts as a scroller because its pages lie beside each other, outside the
            // screen.
            if (parent instanceof ScrollView || parent instanceof HorizontalScrollView || parent instanceof AbsListView
                    || parent instanceof RecyclerView || parent instanceof ViewPager) {
                return true;
            }
        }
        return false;
    }

    /**
     * The shown controls (clickable views) and the shown texts and pictures under view that are 0 px,
     * or that lie off the screen outside any list that scrolls.
     */
    private static void faults(View view, Rect screen, List<String> out) {
        // isShown is false when the view or any ancestor is not visible, so the whole subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // && binds tighter than ||, so a TextView counts only with text and an ImageView only with
        // a drawable.
        boolean used = view.isClickable() || view instanceof TextView && ((TextView) view).length() > 0
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null;
        int[] at = new int[2];
        // Screen coordinates, to compare with the screen rectangle that starts at 0,0.
        view.getLocationOnScreen(at);
        Rect bounds = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        // Zero width or height is reported even inside a scroller.
        if (used && bounds.isEmpty()) {
            out.add("0 px: " + name(view));
        } else if (used && view.getAlpha() > 0 && !screen.contains(bounds) && !inScroller(view)) {
            out.add("off the screen: " + name(view) + " " + bounds.toShortString());
        }
        // The instanceof test in the condition keeps leaf views from looping.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            faults(((ViewGroup) view).getChildAt(i), screen, out);
        }
    }

    private static void assertUsable(String screen, View root) throws InterruptedException {
        pass(300);
        DisplayMetrics display = root.getResources().getDisplayMetrics();
        List<String> found = new ArrayList<>();
        // At xxhdpi, 3 px per dp, the 360 by 740 dp screen gives a 1080 by 2220 px rectangle.
        faults(root, new Rect(0, 0, display.widthPixels, display.heightPixels), found);
        assertEquals(screen, new ArrayList<String>(), found);
    }

    @Test
    public void everyScreenWithinReachIsUsableOnASmallPhone() throws Exception {
        // The first start asks for the what's-new activity for result; Robolectric only records
        // it, so it is built below from that intent.
        ActivityController<CaptureActivity> camera = FirstStart.start(null);
        CaptureActivity activity = camera.get();
        ShadowActivity shadow = shadowOf(activity);

        // What's new: its list of news, then its pages, by Next and Skip.
        Intent news = shadow.getNextStartedActivityForResult().intent;
        WhatsNewPage whatsNew = Robolectric.buildActivity(WhatsNewPage.class, news).setup().get();
        View page = whatsNew.getWindow().getDecorView();
        assertUsable("what's new", page);
        tap(page.findViewById(R.id.agenda_button));
        assertTrue(page.findViewById(R.id.view_page).isShown());
        assertUsable("what's new pages", page);
        tap(page.findViewById(R.id.button_next));
        assertUsable("what's new, second page", page);
        tap(page.findViewById(R.id.tv_skip));
        assertTrue(whatsNew.isFinishing());
        // Pausing before the result and resuming after it follows how a result reaches an activity
        // that was in the background.
        camera.pause();
        shadow.receiveResult(news, shadowOf(whatsNew).getResultCode(), null);
        camera.resume();
        pass(100);
        assertTrue(HostDisplay.attachTextures(activity.getWindow().getDecorView()));
        // Waits up to 20 seconds for the camera preview to be ready.
        waitFor("preview", 20000, () -> ((CaptureModule) activity.getCurrentModule()).isModuleReady());
        View root = activity.getWindow().getDecorView();
        assertUsable("camera", root);

        // The top panel and the settings that its button opens.
        tap(activity.findViewById(R.id.more_settings_button));
        TopPanel panel = activity.findViewById(R.id.layout_top_panel);
        waitFor("top panel", 5000, panel::getOpen);
        assertUsable("top panel", root);
        tap(activity.findViewById(R.id.settings_view));
        Intent opened = shadow.getNextStartedActivity();
        assertEquals(CameraSettingsActivity.class.getName(), opened.getComponent().getClassName());
        // The settings were started with a plain intent, read by getNextStartedActivity; mode
        // editing below was started for result.
        assertUsable("settings", Robolectric.buildActivity(CameraSettingsActivity.class, opened).setup().get()
                .getWindow().getDecorView());
        tap(activity.findViewById(R.id.more_settings_button));
        // The panel is closed again before the mode list is used.
        waitFor("top panel closed", 5000, () -> !panel.getOpen());

        // The more modes, and mode editing.
        tap(find(activity.findViewById(R.id.mode_list_view), "More"));
        View more = activity.findViewById(R.id.mode_more_list_view);
        waitFor("more modes", 5000, more::isShown);
        assertUsable("more modes", root);
        tap(activity.findViewById(R.id.mode_edit_btn));
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        assertEquals(ModeEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertUsable("mode editing", Robolectric.buildActivity(ModeEditActivity.class, edit.intent).setup().get()
                .getWindow().getDecorView());

        // The modes of the mode list; Pro shows its guide first.
        for (String mode : new String[] {"Night", "Portrait", "Video", "Pro"}) {
            // Each mode is checked on the camera's own window after it is picked.
            pickMode(activity, mode);
            assertUsable(mode, root);
        }
        // Picking Pro last leaves its guide as the newest dialog.
        View guide = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertUsable("pro guide", guide);
        tap(guide.findViewById(R.id.tv_skip));
        // Skipping the guide dismisses it before the Pro screen itself is checked.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertUsable("pro", root);
    }
}
