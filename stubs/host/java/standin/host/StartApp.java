/*
 * Host program: it plays the phone around the app under Robolectric. It installs the phone's parts
 * (HostPhone), with the camera stand-in (standin.camera.StandInCamera) fed from the input image
 * named by the system property "standin.camera.input", starts the launcher activity
 * (com.android.camera.CaptureActivity, or the one named by "standin.start"), and then reads
 * commands from standard input, one a line, printing what happened. A TARGET is a shown view (in
 * the topmost window that has one, dialogs and popups included) by its id name (shutter_button)
 * or its text or content description in double quotes ("Video"), or a point on the screen in
 * pixels (120,300):
 *   open CLASS|ACTION [KEY=VALUE...]    start an activity by class name or intent action, with
 *                         extras (true/false: boolean, digits: int, with "://": Uri, else text)
 *   tap TARGET            touch and release (a view: at its centre)
 *   touch X Y             tap the screen at X,Y
 *   press TARGET MS       touch, hold MS milliseconds, release (a long press)
 *   longpress TARGET      press for 1000 ms
 *   swipe left|right|up|down [TARGET]   a finger stroke across the screen centre (or from TARGET)
 *   pinch in|out [TARGET] two fingers closing (in) or spreading (out) around the centre (or TARGET)
 *   drag FROM TO          hold FROM as a long press, move to TO at a finger's pace (a move each
 *                         display frame, 800 ms), rest there 300 ms and release; a drag and drop
 *                         the app starts then (View.startDragAndDrop) gets the system's drag events
 *   turn portrait|landscape|DEGREES     hold the phone turned (0, 90, 180, 270) for the accelerometer
 *   type ID TEXT          type TEXT into the text view with that id name
 *   key NAME|NUMBER       press and release a key (VOLUME_UP, CAMERA, KEYCODE_VOLUME_DOWN, 400, ...)
 *   back                  press the back key (a shown dialog gets it before the activity)
 *   views                 list the shown views of each shown window: id, class, text, bounds
 *   wait MS               let MS milliseconds pass (main looper and background threads)
 *   pan left|right DEG    turn the phone DEG degrees, 30 degrees a second (the camera's view moves)
 *   files                 list the files the app saved (media items, with a row's location, and the app's own files)
 *   screenshot PATH       save a PNG of the screen (the shown windows, with the camera preview)
 *   broadcast ACTION [KEY=VALUE...]   send a broadcast (to the app's registered and manifest
 *                         receivers); a value is an int, true/false or text
 *   battery LEVEL [charging]  the battery at LEVEL % (HostPhone.battery), on a charger or not
 *   components [enable|disable NAME]  list the enabled state of the app's components (after
 *                         setting NAME's, as the phone's pm command does)
 *   query URI [COLUMN...] [as PACKAGE]  query a content URI (as another app: the provider sees it
 *                         as the caller) and print the rows
 *   save URI PATH [as PACKAGE]  read the file that a content URI opens (as another app) into PATH
 *   obb FOLDER|FILE|none  put the app's expansion file in its OBB folder: the folder's files packed
 *                         as an OBB for the app, a file as it is (ShadowHostStorageManager), or none
 *   quit
 * Touches and keys go through the real dispatch: dispatchTouchEvent / dispatchKeyEvent on the root
 * view of the window that takes them, as the phone's input system delivers them. Like the system,
 * it starts the activities the app starts (and prints each intent that no activity of the app
 * takes, such as a gallery or share intent), hands results back to the caller when one finishes,
 * gives shown TextureViews their surface (HostDisplay), runs the drag and drop the app starts,
 * and, like the user, grants the permissions the app asks for. Looper runs are bounded, so that an
 * endless animation cannot hold a command; after the start, screen frames come as the clock passes
 * them (a paused Choreographer), so animations take the commands' time, and each frame draws the
 * shown windows that changed (HostDisplay.drawFrame). The media the app saves
 * go to the MediaStore stand-in (HostMediaStore), under "standin.media.dir" (default
 * target/host-media).
 * Run through JUnit (a Robolectric environment needs its runner); see README.
 */
package standin.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.camera.ShadowStandInMediaCodec;
import standin.camera.ShadowStandInMediaMuxer;
import standin.camera.ShadowStandInMediaRecorder;
import standin.camera.StandInCamera;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class,
        ShadowStandInImage.class, ShadowStandInMediaRecorder.class, ShadowStandInMediaCodec.class,
        ShadowStandInMediaMuxer.class, ShadowHostStorageManager.class, ShadowHostEgl.class})
public class StartApp {
    private static final long STEP_MS = 10;
    private static final long FRAME_MS = 16;
    private static final int DRAG_MOVES = 50;
    private static final long DRAG_REST_MS = 300;
    private static final int TASKS = 1000;
    private static final long ANR_MS = 10_000;

    /** An activity the host runs, with the request code its starter is waiting on (-1: none). */
    private static final class Running {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        ShadowActivity.PermissionsRequest answered;

        Running(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Deque<Running> stack = new ArrayDeque<>();
    private Application app;
    // Wall-clock time of the main thread's last looper run, and whether a command is running.
    private static volatile long beat;
    private volatile boolean busy;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostPhone.install(app);
        HostMediaStore.setRoot(new File(System.getProperty("standin.media.dir", "target/host-media")));
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        HostDisplay.install();
        String start = System.getProperty("standin.start", "com.android.camera.CaptureActivity");
        watch(Thread.currentThread());
        beat = System.currentTimeMillis();
        busy = true;
        open(start, new ArrayList<>());
        settle();
        // From here frames come as the clock passes them, not each at once with a jump of the clock,
        // so that an animation (a card's fade) takes its time in the commands' time.
        ShadowChoreographer.setPaused(true);
        busy = false;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            beat = System.currentTimeMillis();
            busy = true;
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            try {
                settle();
                nextFrame();
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            busy = false;
            Thread.interrupted(); // a watchdog's interrupt ends with the command
        }
        beat = System.currentTimeMillis();
        busy = true;
        while (!stack.isEmpty()) {
            stack.pop().controller.pause().stop().destroy();
        }
    }

    /**
     * Watches the main thread as the phone does for an app that does not respond: when a command
     * makes no progress (no looper run) for ANR_MS, it prints where the main thread is stuck and
     * interrupts it; if it is still stuck after three times that, the host stops.
     */
    private void watch(Thread main) {
        Thread watchdog = new Thread(() -> {
            boolean told = false;
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                long stuck = System.currentTimeMillis() - beat;
                if (!busy || stuck < ANR_MS) {
                    told = false;
                    continue;
                }
                if (!told) {
                    told = true;
                    StringBuilder where = new StringBuilder();
                    StackTraceElement[] stack = main.getStackTrace();
                    for (int i = 0; i < Math.min(12, stack.length); i++) {
                        where.append("\n    at ").append(stack[i]);
                    }
                    System.out.println("the app is not responding: its main thread has been stuck for "
                            + stuck / 1000 + " s" + where + "\nthe host interrupts it");
                    main.interrupt();
                } else if (stuck >= 3 * ANR_MS) {
                    System.out.println("the main thread is still stuck; the host stops");
                    System.out.flush();
                    Runtime.getRuntime().halt(1);
                }
            }
        }, "host watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private void command(String line) throws Exception {
        // Words, and texts in double quotes kept whole (with their quotes).
        List<String> parts = new ArrayList<>();
        Matcher words = Pattern.compile("\"[^\"]*\"|\\S+").matcher(line);
        while (words.find()) {
            parts.add(words.group());
        }
        String name = parts.get(0);
        String arg = parts.size() > 1 ? parts.get(1) : null;
        switch (name) {
            case "open":
                open(arg, parts.subList(2, parts.size()));
                break;
            case "tap":
                report("tap " + arg, gesture(new float[][] {point(arg)}, null, 50));
                break;
            case "touch": {
                String at = arg + "," + parts.get(2);
                report("touch " + at, gesture(new float[][] {point(at)}, null, 50));
                break;
            }
            case "press":
                report("press " + arg, gesture(new float[][] {point(arg)}, null, Long.parseLong(parts.get(2))));
                break;
            case "longpress":
                report("long press " + arg, gesture(new float[][] {point(arg)}, null, 1000));
                break;
            case "swipe":
                swipe(arg, parts.size() > 2 ? point(parts.get(2)) : null);
                break;
            case "pinch":
                pinch(arg, parts.size() > 2 ? point(parts.get(2)) : null);
                break;
            case "drag":
                drag(point(arg), point(parts.get(2)));
                break;
            case "turn":
                turn(arg);
                break;
            case "type": {
                View v = find(arg);
                if (!(v instanceof TextView)) {
                    System.out.println(arg + " takes no text");
                    break;
                }
                String text = line.replaceFirst("^\\s*type\\s+\\S+\\s?", "");
                ((TextView) v).append(text);
                System.out.println(arg + " now reads: " + ((TextView) v).getText());
                break;
            }
            case "key":
                pressKey(arg, arg.matches("\\d+") ? Integer.parseInt(arg)
                        : KeyEvent.keyCodeFromString(arg.startsWith("KEYCODE_") ? arg : "KEYCODE_" + arg));
                break;
            case "back":
                pressKey("BACK", KeyEvent.KEYCODE_BACK);
                break;
            case "views":
                listViews();
                break;
            case "wait":
                pass(Long.parseLong(arg));
                System.out.println("waited " + arg + " ms");
                break;
            case "pan": {
                float degrees = Float.parseFloat(parts.get(2));
                for (float turned = 0; turned < degrees; turned += 0.3f) {
                    StandInCamera.turn(arg.equals("left") ? -0.3f : 0.3f);
                    pass(10);
                }
                System.out.println("turned " + arg + " " + degrees + " degrees");
                break;
            }
            case "files":
                listFiles();
                break;
            case "screenshot":
                screenshot(new File(arg));
                break;
            case "broadcast": {
                Intent intent = new Intent(arg);
                for (String extra : parts.subList(2, parts.size())) {
                    String[] kv = extra.split("=", 2);
                    if (kv[1].matches("-?\\d+")) {
                        intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                    } else if (kv[1].matches("true|false")) {
                        intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                    } else {
                        intent.putExtra(kv[0], kv[1]);
                    }
                }
                app.sendBroadcast(intent);
                System.out.println("sent " + describe(intent));
                break;
            }
            case "battery":
                HostPhone.battery(app, Integer.parseInt(arg), parts.contains("charging"));
                System.out.println("battery at " + arg + " %" + (parts.contains("charging") ? ", charging" : ""));
                break;
            case "components":
                components(arg, parts.size() > 2 ? parts.get(2) : null);
                break;
            case "obb": {
                File obb = ShadowHostStorageManager.placeObb(app, arg);
                System.out.println(obb.exists() ? "expansion file " + obb + " (" + obb.length() + " bytes)" : "no expansion file");
                break;
            }
            case "query":
            case "save":
                readAs(name, Uri.parse(arg), parts);
                break;
            default:
                System.out.println("unknown command: " + name);
        }
    }

    private Activity top() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("no activity is running");
        }
        return stack.peek().activity();
    }

    private void open(String target, List<String> extras) {
        Intent intent;
        if (target.contains(".") && isActivityClass(target)) {
            intent = new Intent().setComponent(new ComponentName(app, target));
        } else {
            intent = new Intent(target);
        }
        for (String extra : extras) {
            String key = extra.substring(0, extra.indexOf('='));
            String value = extra.substring(key.length() + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else if (value.contains("://")) {
                intent.putExtra(key, Uri.parse(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        startActivity(intent, -1);
    }

    private boolean isActivityClass(String name) {
        try {
            return Activity.class.isAssignableFrom(Class.forName(name));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) {
                System.out.println("no activity of the app takes " + describe(intent));
                return;
            }
            component = new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
            intent.setComponent(component);
        }
        if (!component.getPackageName().equals(app.getPackageName())) {
            System.out.println("handed to another app (" + component.getPackageName() + "): " + describe(intent));
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("not in the app: " + describe(intent));
            return;
        }
        if (!stack.isEmpty()) {
            stack.peek().controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.push(new Running(controller, requestCode));
        System.out.println("started " + type.getName());
        controller.setup();
    }

    /**
     * An intent with its extras (a chooser's intent in full, a bitmap by its size), as the activity
     * that would take it reads it.
     */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.toInsecureString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append("\n    ").append(key).append(" = ")
                        .append(value instanceof Intent ? describe((Intent) value)
                                : value instanceof long[] ? Arrays.toString((long[]) value) : value instanceof Bitmap
                                ? "bitmap " + ((Bitmap) value).getWidth() + "x" + ((Bitmap) value).getHeight()
                                : String.valueOf(value));
            }
        }
        return text.toString();
    }

    /**
     * Does what the system and the user do between commands: runs the main looper, grants
     * requested permissions, starts activities the app started and closes finished ones.
     */
    private void settle() {
        boolean wasRunning = !stack.isEmpty();
        boolean changed = true;
        for (int round = 0; changed && !stack.isEmpty() && round < 100; round++) {
            runLooper(0);
            changed = false;
            Running running = stack.peek();
            Activity activity = running.activity();
            ShadowActivity shadow = shadowOf(activity);
            for (View root : windows()) {
                changed |= HostDisplay.attachTextures(root);
            }
            if (changed) {
                continue;
            }
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != running.answered) {
                running.answered = request;
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                System.out.println("permissions asked and granted: "
                        + String.join(", ", request.requestedPermissions));
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                changed = true;
                continue;
            }
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null) {
                // The system's permission dialog is the user's answer above, not an activity to run.
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                    startActivity(next.intent, next.requestCode);
                }
                changed = true;
                continue;
            }
            if (activity.isFinishing()) {
                int resultCode = shadow.getResultCode();
                Intent data = shadow.getResultIntent();
                stack.pop();
                running.controller.pause().stop().destroy();
                System.out.println("finished " + activity.getClass().getName() + " (result " + resultCode
                        + (data != null ? ", " + describe(data) : "") + ")");
                if (!stack.isEmpty()) {
                    Running caller = stack.peek();
                    if (running.requestCode >= 0) {
                        shadowOf(caller.activity()).receiveResult(running.controller.getIntent(), resultCode, data);
                    }
                    caller.controller.resume();
                }
                changed = true;
            }
        }
        if (wasRunning && stack.isEmpty()) {
            System.out.println("no activity is running");
        }
        HostDisplay.drawFrame();
    }

    /** Lets the clock pass to the screen's next frame, if one is asked for, so that the command's result is drawn. */
    private void nextFrame() {
        long vsync = ShadowChoreographer.getNextVsyncTime();
        if (vsync > 0) {
            runLooper(Math.max(0, vsync - SystemClock.uptimeMillis()));
            settle();
        }
    }

    /** The shown windows' root views, topmost first: dialogs and popups, then the top activity's window. */
    private List<View> windows() {
        List<View> all = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        List<View> sorted = new ArrayList<>(all);
        // Higher window types are above lower ones, later windows above earlier ones.
        sorted.sort(Comparator.comparingInt((View root) -> params(root).type).thenComparingInt(all::indexOf)
                .reversed());
        View base = top().getWindow().getDecorView();
        List<View> shown = new ArrayList<>();
        for (View root : sorted) {
            if (root.getVisibility() == View.VISIBLE && root.isAttachedToWindow() && root.getWidth() > 0) {
                shown.add(root);
            }
            if (root == base) {
                break;
            }
        }
        return shown;
    }

    private static WindowManager.LayoutParams params(View root) {
        return root.getLayoutParams() instanceof WindowManager.LayoutParams
                ? (WindowManager.LayoutParams) root.getLayoutParams() : new WindowManager.LayoutParams();
    }

    private static int[] onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at;
    }

    /** A target's point on the screen: "X,Y", or the centre of the shown part of a shown view. */
    private float[] point(String target) {
        Matcher xy = Pattern.compile("(-?\\d+),(-?\\d+)").matcher(target);
        if (xy.matches()) {
            return new float[] {Float.parseFloat(xy.group(1)), Float.parseFloat(xy.group(2))};
        }
        View view = find(target);
        Rect shown = onScreenRect(view);
        // Where a user taps it: nearest its centre, off the clickable views that lie above it.
        List<Rect> above = new ArrayList<>();
        viewsAbove(view.getRootView(), view, above, new boolean[1]);
        float[] best = null;
        float[] steps = {0.5f, 0.35f, 0.65f, 0.2f, 0.8f, 0.1f, 0.9f};
        for (int i = 0; i < steps.length * steps.length; i++) {
            float fx = steps[i % steps.length];
            float fy = steps[i / steps.length];
            float[] p = {shown.left + shown.width() * fx, shown.top + shown.height() * fy};
            boolean covered = false;
            for (Rect r : above) {
                covered |= r.contains((int) p[0], (int) p[1]);
            }
            if (!covered && (best == null || Math.abs(fx - 0.5f) + Math.abs(fy - 0.5f) < best[2])) {
                best = new float[] {p[0], p[1], Math.abs(fx - 0.5f) + Math.abs(fy - 0.5f)};
            }
        }
        return best != null ? new float[] {best[0], best[1]} : new float[] {shown.exactCenterX(), shown.exactCenterY()};
    }

    /** The screen rectangles of the shown clickable views drawn after target (above it), outside it. */
    private static void viewsAbove(View view, View target, List<Rect> out, boolean[] passed) {
        if (!shown(view) || view == target) {
            passed[0] |= view == target;
            return;
        }
        if (passed[0] && (view.isClickable() || view.isLongClickable())) {
            out.add(onScreenRect(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                viewsAbove(group.getChildAt(i), target, out, passed);
            }
        }
    }

    /** The shown part of a view, on the screen. */
    private static Rect onScreenRect(View view) {
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        int[] at = onScreen(view.getRootView());
        shown.offset(at[0], at[1]);
        return shown;
    }

    /** A shown view by id name, or by its text or content description in double quotes; topmost first. */
    private View find(String target) {
        boolean byText = target.length() > 1 && target.startsWith("\"") && target.endsWith("\"");
        String text = byText ? target.substring(1, target.length() - 1) : null;
        Activity activity = top();
        // "name" is an id of the app; "android:id/name" one of the framework.
        int id = byText ? 0 : target.contains(":") ? activity.getResources().getIdentifier(target, null, null)
                : activity.getResources().getIdentifier(target, "id", activity.getPackageName());
        if (!byText && id == 0) {
            throw new IllegalArgumentException("no id " + target);
        }
        for (View root : windows()) {
            View found = find(root, id, text);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no shown view " + target);
    }

    private static View find(View view, int id, String text) {
        if (!shown(view)) {
            return null;
        }
        if (view instanceof ViewGroup) {
            // Children drawn later lie above earlier ones.
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        boolean match = text == null ? view.getId() == id
                : text.equalsIgnoreCase(textOf(view))
                || text.equalsIgnoreCase(String.valueOf(view.getContentDescription()));
        return match ? view : null;
    }

    private static boolean shown(View view) {
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && view.getAlpha() > 0
                && view.getGlobalVisibleRect(new Rect());
    }

    /** A view's id name, or "-". */
    private static String name(View view) {
        try {
            return view.getId() == View.NO_ID || view.getId() == 0 ? "-"
                    : view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "-"; // an id made at run time
        }
    }

    private static String textOf(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
    }

    private static void report(String what, boolean handled) {
        System.out.println(what + (handled ? " handled" : " not handled"));
    }

    /** The window that a touch at x,y goes to: the topmost touchable one that holds it or takes every touch. */
    private View windowAt(float x, float y) {
        for (View root : windows()) {
            int flags = params(root).flags;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) {
                continue;
            }
            int[] at = onScreen(root);
            boolean inside = x >= at[0] && y >= at[1] && x < at[0] + root.getWidth() && y < at[1] + root.getHeight();
            boolean modal = (flags & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0;
            if (inside || modal) {
                return root;
            }
            if ((flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0) {
                long now = SystemClock.uptimeMillis();
                send(root, now, MotionEvent.ACTION_OUTSIDE, new float[][] {{x, y}});
            }
        }
        throw new IllegalStateException("no window takes a touch at " + x + "," + y);
    }

    /** Sends one touch event with the fingers at these screen points to the window. */
    private static boolean send(View window, long downTime, int action, float[][] fingers) {
        int[] at = onScreen(window);
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[i][0] - at[0];
            coords[i].y = fingers[i][1] - at[1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, fingers.length, properties,
                coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        boolean handled = window.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

    /**
     * One or two fingers touch at from, stay holdMs, move to to (if given) in 15 steps of STEP_MS,
     * and lift; true if the window took the first touch.
     */
    private boolean gesture(float[][] from, float[][] to, long holdMs) throws InterruptedException {
        View window = windowAt(from[0][0], from[0][1]);
        long down = SystemClock.uptimeMillis();
        boolean handled = send(window, down, MotionEvent.ACTION_DOWN, new float[][] {from[0]});
        if (handled) {
            // The view that took the touch: the end of the chain of touch targets.
            View taker = window;
            Object target;
            while (taker instanceof ViewGroup
                    && (target = ReflectionHelpers.getField(taker, "mFirstTouchTarget")) != null) {
                taker = ReflectionHelpers.getField(target, "child");
            }
            System.out.println("touch taken by " + name(taker) + " " + taker.getClass().getSimpleName());
        }
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        if (from.length > 1) {
            send(window, down, MotionEvent.ACTION_POINTER_DOWN | (1 << second), from);
        }
        pass(holdMs);
        float[][] at = from;
        if (to != null) {
            for (int step = 1; step <= 15; step++) {
                at = new float[from.length][];
                for (int i = 0; i < from.length; i++) {
                    at[i] = new float[] {from[i][0] + (to[i][0] - from[i][0]) * step / 15,
                            from[i][1] + (to[i][1] - from[i][1]) * step / 15};
                }
                send(window, down, MotionEvent.ACTION_MOVE, at);
                pass(STEP_MS);
            }
        }
        if (from.length > 1) {
            send(window, down, MotionEvent.ACTION_POINTER_UP | (1 << second), at);
        }
        send(window, down, MotionEvent.ACTION_UP, new float[][] {at[0]});
        return handled;
    }

    /** Screen centre, or the given point. */
    private float[] centre(float[] at) {
        View screen = top().getWindow().getDecorView();
        return at != null ? at : new float[] {screen.getWidth() / 2f, screen.getHeight() / 2f};
    }

    private void swipe(String direction, float[] at) throws InterruptedException {
        float[] c = centre(at);
        View screen = top().getWindow().getDecorView();
        float dx = screen.getWidth() / 3f;
        float dy = screen.getHeight() / 4f;
        float[] move = direction.equals("left") ? new float[] {-dx, 0} : direction.equals("right") ? new float[] {dx, 0}
                : direction.equals("up") ? new float[] {0, -dy} : direction.equals("down") ? new float[] {0, dy} : null;
        if (move == null) {
            throw new IllegalArgumentException("swipe left, right, up or down");
        }
        // From the point given, or through the centre.
        float[] from = at != null ? c : new float[] {c[0] - move[0] / 2, c[1] - move[1] / 2};
        float[] to = {from[0] + move[0], from[1] + move[1]};
        report("swipe " + direction, gesture(new float[][] {from}, new float[][] {to}, 0));
    }

    private void pinch(String direction, float[] at) throws InterruptedException {
        float[] c = centre(at);
        View screen = top().getWindow().getDecorView();
        float near = Math.min(screen.getWidth(), screen.getHeight()) * 0.26f;
        float far = Math.min(screen.getWidth(), screen.getHeight()) * 0.46f;
        if (!direction.equals("in") && !direction.equals("out")) {
            throw new IllegalArgumentException("pinch in or out");
        }
        float from = direction.equals("in") ? far : near;
        float to = direction.equals("in") ? near : far;
        report("pinch " + direction, gesture(new float[][] {{c[0] - from, c[1]}, {c[0] + from, c[1]}},
                new float[][] {{c[0] - to, c[1]}, {c[0] + to, c[1]}}, 0));
    }

    /**
     * Holds the finger on from as a long press, then moves it to to at a finger's pace (a move
     * each display frame), rests it there a moment and lifts it. If the long press started a drag
     * and drop (View.startDragAndDrop), the system takes the finger from the window and sends the
     * drag's events to the window's ViewRootImpl instead, as on a phone.
     */
    private void drag(float[] from, float[] to) throws InterruptedException {
        View window = windowAt(from[0], from[1]);
        long down = SystemClock.uptimeMillis();
        send(window, down, MotionEvent.ACTION_DOWN, new float[][] {from});
        ShadowHostSurface.dragging = true;
        try {
            pass(ViewConfiguration.getLongPressTimeout() + 200);
        } finally {
            ShadowHostSurface.dragging = false;
        }
        Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
        if (attachInfo == null || ReflectionHelpers.getField(attachInfo, "mDragToken") == null) {
            // No drag and drop: the finger moves on in the window.
            for (int step = 1; step <= DRAG_MOVES; step++) {
                send(window, down, MotionEvent.ACTION_MOVE, new float[][] {{from[0] + (to[0] - from[0]) * step / DRAG_MOVES,
                        from[1] + (to[1] - from[1]) * step / DRAG_MOVES}});
                pass(FRAME_MS);
            }
            pass(DRAG_REST_MS);
            send(window, down, MotionEvent.ACTION_UP, new float[][] {to});
            System.out.println("dragged (no drag and drop started)");
            return;
        }
        send(window, down, MotionEvent.ACTION_CANCEL, new float[][] {from});
        int[] at = onScreen(window);
        ViewRootImpl root = window.getViewRootImpl();
        dragEvent(root, DragEvent.ACTION_DRAG_STARTED, from[0] - at[0], from[1] - at[1]);
        for (int step = 0; step <= DRAG_MOVES; step++) {
            dragEvent(root, DragEvent.ACTION_DRAG_LOCATION, from[0] - at[0] + (to[0] - from[0]) * step / DRAG_MOVES,
                    from[1] - at[1] + (to[1] - from[1]) * step / DRAG_MOVES);
        }
        pass(DRAG_REST_MS);
        dragEvent(root, DragEvent.ACTION_DROP, to[0] - at[0], to[1] - at[1]);
        dragEvent(root, DragEvent.ACTION_DRAG_ENDED, to[0] - at[0], to[1] - at[1]);
        System.out.println("dragged and dropped");
    }

    private void dragEvent(ViewRootImpl root, int action, float x, float y) throws InterruptedException {
        root.dispatchDragEvent(DragEvent.obtain(action, x, y, 0, 0, 0, null, null, null, null, null, true));
        pass(FRAME_MS);
    }

    /** Holds the phone turned by degrees (clockwise from upright): the accelerometer reads gravity so. */
    private void turn(String how) {
        int degrees = how.equals("portrait") ? 0 : how.equals("landscape") ? 90 : Integer.parseInt(how);
        double a = Math.toRadians(degrees);
        HostPhone.tilt(app, (float) (-9.81 * Math.sin(a)), (float) (9.81 * Math.cos(a)), 0);
        System.out.println("turned to " + degrees + " degrees");
    }

    /** Presses and releases a key in the topmost window that takes keys (a dialog before its activity). */
    private void pressKey(String name, int keyCode) throws InterruptedException {
        View window = null;
        for (View root : windows()) {
            if ((params(root).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                window = root;
                break;
            }
        }
        if (window == null) {
            throw new IllegalStateException("no window takes keys");
        }
        long now = SystemClock.uptimeMillis();
        boolean down = window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        pass(50);
        boolean up = window.dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP,
                keyCode, 0));
        report("key " + name, down || up);
    }

    /** Prints the shown views that have an id or a text or take clicks, window by window, topmost first. */
    private void listViews() {
        for (View root : windows()) {
            int[] at = onScreen(root);
            System.out.println("window " + root.getClass().getSimpleName() + " type " + params(root).type + " at "
                    + at[0] + "," + at[1] + " " + root.getWidth() + "x" + root.getHeight());
            listViews(root);
        }
    }

    private void listViews(View view) {
        if (!shown(view)) {
            return;
        }
        String text = textOf(view).isEmpty() && view.getContentDescription() != null
                ? String.valueOf(view.getContentDescription()) : textOf(view);
        String id = name(view);
        if (!id.equals("-") || !text.isEmpty() || view.isClickable()) {
            Rect shown = onScreenRect(view);
            System.out.println("  " + id + " " + view.getClass().getSimpleName()
                    + (text.isEmpty() ? "" : " \"" + text + "\"")
                    + " " + shown.toShortString() + (view.isClickable() ? " clickable" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                listViews(group.getChildAt(i));
            }
        }
    }

    /** Lets time pass in steps, on Robolectric's clock and for the app's own threads. */
    private void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += STEP_MS) {
            long step = Math.min(STEP_MS, ms - t);
            runLooper(step);
            Thread.sleep(step);
            settle();
        }
    }

    /**
     * Runs the main looper's tasks due within ms from now, in time order, and moves the clock on by
     * ms; at most TASKS tasks, so that a task that posts itself again at once cannot hold the host.
     */
    private static void runLooper(long ms) {
        beat = System.currentTimeMillis();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        for (int i = 0; i < TASKS; i++) {
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (next == 0 || next > end) {
                break;
            }
            if (next > SystemClock.uptimeMillis()) {
                SystemClock.setCurrentTimeMillis(next);
            }
            looper.runOneTask();
        }
        if (end > SystemClock.uptimeMillis()) {
            SystemClock.setCurrentTimeMillis(end);
        }
    }

    private void listFiles() {
        Map<Uri, ContentValues> saved = HostMediaStore.saved();
        for (Map.Entry<Uri, ContentValues> row : saved.entrySet()) {
            File file = new File(row.getValue().getAsString(MediaStore.MediaColumns.DATA));
            System.out.println("media " + row.getKey() + " " + file + " "
                    + (file.exists() ? file.length() + " bytes" : "(no bytes written)")
                    + (row.getValue().containsKey(MediaStore.Images.ImageColumns.LATITUDE) ? " at " + row.getValue()
                    .get(MediaStore.Images.ImageColumns.LATITUDE) + "," + row.getValue().get(MediaStore.Images.ImageColumns.LONGITUDE) : ""));
        }
        File[] roots = {app.getFilesDir(), app.getCacheDir(), app.getExternalFilesDir(null)};
        int count = 0;
        for (File root : roots) {
            count += listTree(root);
        }
        System.out.println(saved.size() + " media items, " + count + " files of the app");
    }

    private int listTree(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isDirectory()) {
            int count = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    count += listTree(child);
                }
            }
            return count;
        }
        System.out.println("file " + file + " " + file.length() + " bytes");
        return 1;
    }

    /**
     * Saves what the screen shows: the shown windows drawn bottom up at their places (dimmed behind a
     * dialog that dims), the camera frames in their texture views (ShadowHostTextureView).
     */
    private void screenshot(File out) throws IOException {
        Point size = new Point();
        top().getWindowManager().getDefaultDisplay().getRealSize(size);
        Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = windows.get(i);
            WindowManager.LayoutParams params = params(root);
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            int[] at = onScreen(root);
            // A window is drawn in a layer of its own, laid over those beneath it (where a shown
            // texture has no frame it leaves the window clear, not the screen).
            canvas.saveLayer(null, null);
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream file = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("saved " + out + " (" + size.x + "x" + size.y + ")");
    }

    /** Sets a component's enabled state (enable|disable NAME), then prints each component's. */
    private void components(String how, String component) throws PackageManager.NameNotFoundException {
        PackageManager pm = app.getPackageManager();
        if (how != null) {
            pm.setComponentEnabledSetting(new ComponentName(app, component), how.equals("enable")
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        }
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS | PackageManager.MATCH_DISABLED_COMPONENTS);
        List<ComponentInfo> all = new ArrayList<>();
        for (ComponentInfo[] kind : new ComponentInfo[][] {info.activities, info.receivers, info.providers}) {
            all.addAll(Arrays.asList(kind == null ? new ComponentInfo[0] : kind));
        }
        String[] states = {"default", "enabled", "disabled"};
        for (ComponentInfo c : all) {
            int state = pm.getComponentEnabledSetting(new ComponentName(app, c.name));
            System.out.println("component " + c.name + " " + (state < states.length ? states[state] : "state " + state));
        }
    }

    /**
     * query URI [COLUMN...] [as PACKAGE]: prints the rows; save URI PATH [as PACKAGE]: copies the
     * file the URI opens to PATH. The app's provider sees PACKAGE (else the app) as its caller.
     */
    private void readAs(String how, Uri uri, List<String> parts) throws IOException {
        int as = parts.indexOf("as");
        List<String> args = parts.subList(2, as < 0 ? parts.size() : as);
        ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(uri);
        ContentProvider provider = client == null ? null : client.getLocalContentProvider();
        if (provider != null) {
            shadowOf(provider).setCallingPackage(as < 0 ? app.getPackageName() : parts.get(as + 1));
        }
        try {
            if (how.equals("save")) {
                try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                    Files.copy(in, Paths.get(args.get(0)), StandardCopyOption.REPLACE_EXISTING);
                }
                System.out.println("saved " + args.get(0) + " (" + new File(args.get(0)).length() + " bytes)");
                return;
            }
            try (Cursor rows = app.getContentResolver().query(uri, args.isEmpty() ? null : args.toArray(new String[0]),
                    null, null, null)) {
                System.out.println(rows == null ? "no cursor" : rows.getCount() + " rows");
                while (rows != null && rows.moveToNext()) {
                    StringBuilder row = new StringBuilder("  ");
                    for (int i = 0; i < rows.getColumnCount(); i++) {
                        row.append(i > 0 ? ", " : "").append(rows.getColumnName(i)).append("=")
                                .append(rows.getType(i) == Cursor.FIELD_TYPE_BLOB ? "(blob)" : rows.getString(i));
                    }
                    System.out.println(row);
                }
            }
        } finally {
            if (provider != null) {
                shadowOf(provider).setCallingPackage(app.getPackageName());
                client.close();
            }
        }
    }
}
