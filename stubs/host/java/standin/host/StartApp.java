/*
 * Host program: it plays the phone around the app under Robolectric. It installs the camera
 * stand-in (standin.camera.StandInCamera) fed from the input image named by the system property
 * "standin.camera.input", starts the launcher activity (com.android.camera.CaptureActivity, or
 * the one named by "standin.start"), and then reads commands from standard input, one a line,
 * printing what happened:
 *   open CLASS|ACTION     start an activity by class name or intent action
 *   tap ID                click the view with that id name
 *   longpress ID          long-click the view with that id name
 *   type ID TEXT          type TEXT into the text view with that id name
 *   key NAME              press and release a key (KEYCODE_VOLUME_UP, VOLUME_DOWN, CAMERA, ...)
 *   back                  press the back key
 *   wait MS               let MS milliseconds pass (main looper and background threads)
 *   pan left|right DEG    turn the phone DEG degrees, 30 degrees a second (the camera's view moves)
 *   files                 list the files the app saved (media items and the app's own files)
 *   screenshot PATH       save a PNG of the screen (views, with the camera preview frame)
 *   quit
 * Like the system, it starts the activities the app starts, hands results back to the caller when
 * one finishes, gives shown TextureViews their surface (HostDisplay), and, like the user, grants
 * the permissions the app asks for. The media the app
 * saves go to the MediaStore stand-in (HostMediaStore), under "standin.media.dir"
 * (default target/host-media).
 * Run through JUnit (a Robolectric environment needs its runner); see README.
 */
package standin.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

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

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostPhone.install(app);
        HostMediaStore.setRoot(new File(System.getProperty("standin.media.dir", "target/host-media")));
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        String start = System.getProperty("standin.start", "com.android.camera.CaptureActivity");
        open(start);
        settle();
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
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            settle();
        }
        while (!stack.isEmpty()) {
            stack.pop().controller.pause().stop().destroy();
        }
    }

    private void command(String line) throws Exception {
        String[] parts = line.split("\\s+", 3);
        String name = parts[0];
        String arg = parts.length > 1 ? parts[1] : null;
        switch (name) {
            case "open":
                open(arg);
                break;
            case "tap":
                System.out.println(view(arg).performClick() ? "tapped " + arg : "tap on " + arg + " not handled");
                break;
            case "longpress":
                System.out.println(view(arg).performLongClick()
                        ? "long-pressed " + arg : "long-press on " + arg + " not handled");
                break;
            case "type": {
                View v = view(arg);
                if (!(v instanceof TextView)) {
                    System.out.println(arg + " takes no text");
                    break;
                }
                ((TextView) v).append(parts.length > 2 ? parts[2] : "");
                System.out.println(arg + " now reads: " + ((TextView) v).getText());
                break;
            }
            case "key":
                pressKey(arg, KeyEvent.keyCodeFromString(arg.startsWith("KEYCODE_") ? arg : "KEYCODE_" + arg));
                break;
            case "back":
                pressKey("BACK", KeyEvent.KEYCODE_BACK);
                break;
            case "wait":
                pass(Long.parseLong(arg));
                System.out.println("waited " + arg + " ms");
                break;
            case "pan": {
                float degrees = Float.parseFloat(parts[2]);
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

    private void open(String target) {
        Intent intent;
        if (target.contains(".") && isActivityClass(target)) {
            intent = new Intent().setComponent(new ComponentName(app, target));
        } else {
            intent = new Intent(target);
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
                System.out.println("no activity of the app takes " + intent);
                return;
            }
            component = new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
            intent.setComponent(component);
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("not in the app: " + component.getClassName());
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
     * Does what the system and the user do between commands: runs the main looper, grants
     * requested permissions, starts activities the app started and closes finished ones.
     */
    private void settle() {
        boolean wasRunning = !stack.isEmpty();
        boolean changed = true;
        while (changed && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Running running = stack.peek();
            Activity activity = running.activity();
            ShadowActivity shadow = shadowOf(activity);
            if (HostDisplay.attachTextures(activity.getWindow().getDecorView())) {
                changed = true;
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
                System.out.println("finished " + activity.getClass().getName() + " (result " + resultCode + ")");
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
    }

    private View view(String idName) {
        Activity activity = top();
        // "name" is an id of the app; "android:id/name" one of the framework.
        int id = idName.contains(":") ? activity.getResources().getIdentifier(idName, null, null)
                : activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View v = id == 0 ? null : activity.getWindow().getDecorView().findViewById(id);
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
        }
        return v;
    }

    private void pressKey(String name, int keyCode) {
        Activity activity = top();
        long now = SystemClock.uptimeMillis();
        boolean down = activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        boolean up = activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        System.out.println("key " + name + (down || up ? " handled" : " not handled"));
    }

    /** Lets time pass in steps, on Robolectric's clock and for the app's own threads. */
    private void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(STEP_MS, TimeUnit.MILLISECONDS);
            Thread.sleep(STEP_MS);
            settle();
        }
    }

    private void listFiles() {
        Map<Uri, ContentValues> saved = HostMediaStore.saved();
        for (Map.Entry<Uri, ContentValues> row : saved.entrySet()) {
            File file = new File(row.getValue().getAsString(MediaStore.MediaColumns.DATA));
            System.out.println("media " + row.getKey() + " " + file + " "
                    + (file.exists() ? file.length() + " bytes" : "(no bytes written)"));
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

    /** Draws the views of the top activity, with the camera's preview frame in texture views. */
    private void screenshot(File out) throws IOException {
        View root = top().getWindow().getDecorView();
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        drawPreviews(root, bitmap);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ImageIO.write(image, "png", out);
        System.out.println("saved " + out + " (" + width + "x" + height + ")");
    }

    private void drawPreviews(View view, Bitmap screen) {
        if (view instanceof TextureView && view.isShown() && ((TextureView) view).getSurfaceTexture() != null) {
            Bitmap frame = StandInCamera.displayFrame(((TextureView) view).getSurfaceTexture());
            if (frame != null) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                copyScaled(frame, screen, at[0], at[1], view.getWidth(), view.getHeight());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                drawPreviews(group.getChildAt(i), screen);
            }
        }
    }

    private static void copyScaled(Bitmap from, Bitmap to, int left, int top, int width, int height) {
        for (int y = 0; y < height; y++) {
            int ty = top + y;
            if (ty < 0 || ty >= to.getHeight()) {
                continue;
            }
            int sy = y * from.getHeight() / height;
            for (int x = 0; x < width; x++) {
                int tx = left + x;
                if (tx >= 0 && tx < to.getWidth()) {
                    to.setPixel(tx, ty, from.getPixel(x * from.getWidth() / width, sy));
                }
            }
        }
    }
}
