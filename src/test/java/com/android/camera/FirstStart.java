package com.android.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.camera.ui.WhatsNewPage;
import com.hmdglobal.app.camera.R;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.host.HostDisplay;
import standin.host.HostMediaStore;
import standin.host.HostPhone;

/**
 * The camera's first start as a test plays it on the host's phone: the user grants the permissions
 * asked, skips what's new, and time passes on the main looper and the camera's threads alike.
 */
public final class FirstStart {
    private FirstStart() {}

    /**
     * Starts CaptureActivity for the intent (null: from the launcher) on the host's phone and media
     * store, grants what PermissionsActivity asks (if it is asked), skips what's new and gives the
     * preview its texture.
     */
    public static ActivityController<CaptureActivity> launch(Intent intent) {
        ActivityController<CaptureActivity> controller = start(intent);
        skipWhatsNew(controller);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HostDisplay.attachTextures(controller.get().getWindow().getDecorView()));
        return controller;
    }

    /**
     * Starts CaptureActivity for the intent (null: from the launcher) on the host's phone and media
     * store and grants what PermissionsActivity asks (if it is asked); what's new is still to come.
     */
    public static ActivityController<CaptureActivity> start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        HostPhone.install(app);
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        ShadowActivity camera = shadowOf(controller.get());
        ShadowActivity.IntentForResult asked = camera.peekNextStartedActivityForResult();
        if (asked != null && asked.intent.getComponent().getClassName().equals(PermissionsActivity.class.getName())) {
            camera.getNextStartedActivityForResult();
            PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, asked.intent).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
            shadowOf(app).grantPermissions(request.requestedPermissions);
            permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
            controller.pause().resume();
        }
        return controller;
    }

    /**
     * Lets ms pass, 10 ms at a time, on the main looper's clock and for the camera's threads; each
     * display frame draws the shown windows (HostDisplay.drawFrame), as the start's clock does.
     */
    public static void pass(long ms) throws InterruptedException {
        // Screen frames come as the clock passes them (a paused Choreographer), as in the start.
        ShadowChoreographer.setPaused(true);
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            HostDisplay.drawFrame();
        }
    }

    /** How many lines the app has logged under the tag that start with the text. */
    public static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(line -> line.msg.startsWith(text)).count();
    }

    /** Lets time pass until the condition holds, for at most 30 s; tells whether it holds. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 30_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
            pass(10);
        }
        return condition.getAsBoolean();
    }

    /** Lets time pass until the condition holds; fails after ms (a loaded machine is slow, not wrong). */
    public static void waitFor(String what, long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            pass(10);
        }
    }

    /** The first view under view (itself included) that shows the text, or has it as its description; null if none. */
    public static View find(View view, String text) {
        if (text.contentEquals(view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription() + "")) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger taps the shown part of the view. */
    public static void tap(Activity activity, View view) throws InterruptedException {
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        pass(50);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                shown.exactCenterX(), shown.exactCenterY(), 0));
    }

    /** A finger taps the middle of the shown part of the view, in the view's own window (a dialog's too). */
    public static void tap(View view) throws InterruptedException {
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                shown.exactCenterX(), shown.exactCenterY(), 0));
        pass(50);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                shown.exactCenterX(), shown.exactCenterY(), 0));
        pass(50);
    }

    /**
     * Taps the mode's name in the mode list, or taps More and then the name in the list that
     * opens; waits until the mode has its camera open and shows its preview.
     */
    public static void pickMode(CaptureActivity activity, String name) throws InterruptedException {
        // The finger waits until the strip stands still (a touch stops a strip that still slides).
        RecyclerView modes = activity.findViewById(R.id.mode_list_view);
        waitFor("mode list", 20000, () -> modes.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        View item = find(modes, name);
        if (item == null) {
            tap(activity, find(modes, "More"));
            View more = activity.findViewById(R.id.mode_more_list_view);
            waitFor("more modes", 20000, () -> more.isShown() && find(more, name) != null
                    && find(more, name).getGlobalVisibleRect(new Rect()));
            item = find(more, name);
        }
        Object before = activity.getCurrentModule();
        tap(activity, item);
        waitFor(name, 20000, () -> activity.getCurrentModule() != before
                && ((CaptureModule) activity.getCurrentModule()).isModuleReady());
    }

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
