/*
 * Each test calls start. start opens camera 0 through CameraManager and builds a
 * OneCameraCaptureSetting from the mode, scope and FeatureSupport proxy held in fields. It then
 * creates the camera with OneCamCreator and configures one preview texture surface, driving the
 * main looper until the given number of frames arrive. Tests that need their own scene or stored
 * settings install the camera and make the store before start, which then skips that step.
 * repeatingRequest reads the current session's repeating request out of the device's shadow by
 * reflection, so its keys can be checked. Every test closes the camera at its end.
 */
package app.camera.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import app.camera.defaults.CameraDefaults;
import app.camera.defaults.SettingsStore;
import app.camera.stats.QcCaptureRequestKeys;
import app.camera.util.AppContext;
import app.camera.util.PlatformUtil;
import app.camera.util.ImageSize;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.DialogManager;
import app.capture.SensorInfo;
import app.sensor.FeatureSupport;
import async.Scheduler;
import barcode.BarCode;
import camera.capture.CaptureModeSelectorFactory;
import camera.control.StreamUseCase;
import scene.CameraStatus;
import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.camera.StandInCamera;

/**
 * OneCamCreator builds a photo camera on the stand-in device; configuring its preview surface
 * starts a session whose repeating request streams frames to the preview texture. A tap meters at
 * its point in the request while the results' AF state and faces reach the listeners; a stored
 * QR scan setting adds the preview reader whose frames the QR checker reads; and the restored
 * defaults with a stored pro ISO give the pro preview its vendor ISO keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class})
public class OneCamCreatorTest {
    // Set by start and read by repeatingRequest to reach the device's shadow.
    private CameraDevice device;
    private CameraControl camera;
    private SurfaceTexture texture;
    // Null unless a test fills it before start; a non-null store makes start skip installing the
    // camera.
    private SettingsStore store;
    // PHOTO in the default scope unless a test changes them before start, as the pro ISO test
    // does.
    private OneCameraCaptureSetting.CaptureMode mode = OneCameraCaptureSetting.CaptureMode.PHOTO;
    private String scope = "default_scope";
    /** The FeatureSupport questions that the mode answers yes. */
    private final List<String> features = new ArrayList<>();

    @Test
    public void openedCameraStreamsPreviewFrames() throws Exception {
        // Three frames must reach the texture before start returns, and then previewFrame must
        // give one.
        final CountDownLatch frames = new CountDownLatch(3);
        start(frames);
        assertNotNull(StandInCamera.previewFrame(texture));
        camera.close();
    }

    @Test
    public void tapMetersAtItsPointAndResultsReachTheListeners() throws Exception {
        // Makes the proxy answer isFaceDetecting with true; the request check below expects it as
        // SIMPLE face detection.
        features.add("isFaceDetecting");
        start(new CountDownLatch(1));
        final CountDownLatch faces = new CountDownLatch(1);
        camera.setFaceListener(detected -> faces.countDown());
        final CountDownLatch focused = new CountDownLatch(1);
        camera.setFocusStateListener((state, distance) -> {
            if (state == CameraControl.AfState.ACTIVE_FOCUSED) {
                focused.countDown();
            }
        });

        // Upright (0.25, 0.5) is sensor (0.5, 0.75) at 90 degrees: the AF square (a tenth of the
        // 3000 rows) and the AE square (0.15) centre on (2000, 2250).
        camera.setFocusPoint(0.25f, 0.5f, true);
        // Returns once an ACTIVE_FOCUSED state is heard; the face latch then gets one more second.
        loop(focused);
        assertTrue(faces.await(1, TimeUnit.SECONDS));
        CaptureRequest preview = repeatingRequest();
        assertEquals(CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE, (int) preview.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) preview.get(CaptureRequest.CONTROL_AF_MODE));
        // AF side 300 = 3000 / 10, half 150, so left 2000 - 150 = 1850 and top 2250 - 150 = 2100.
        // The AE side 450 = 0.15 × 3000, half 225, gives 1775 and 2025.
        assertEquals(new MeteringRectangle(1850, 2100, 300, 300, MeteringRectangle.METERING_WEIGHT_MAX),
                preview.get(CaptureRequest.CONTROL_AF_REGIONS)[0]);
        assertEquals(new MeteringRectangle(1775, 2025, 450, 450, MeteringRectangle.METERING_WEIGHT_MAX),
                preview.get(CaptureRequest.CONTROL_AE_REGIONS)[0]);
        camera.close();
    }

    @Test
    public void storedQrScanSettingRunsTheQrCheckerOnPreviewFrames() throws Exception {
        File scene = File.createTempFile("scene", ".png");
        BitMatrix code = new QRCodeWriter().encode("https://example.com/qr", BarcodeFormat.QR_CODE, 1000, 1000);
        // The 1000 by 1000 matrix is drawn into a 1200x1600 image at offset (100, 300). Set
        // modules there are black, and all other pixels are white.
        BufferedImage image = new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 1600; y++) {
            for (int x = 0; x < 1200; x++) {
                boolean dark = x >= 100 && x < 1100 && y >= 300 && y < 1300 && code.get(x - 100, y - 300);
                image.setRGB(x, y, dark ? 0 : 0xffffff);
            }
        }
        ImageIO.write(image, "png", scene);
        Application app = RuntimeEnvironment.getApplication();
        // The scene's path goes to StandInCamera.install, and the store is made here, so start
        // skips its own install.
        StandInCamera.install(app, scene.getPath());
        store = new SettingsStore(app);
        // The mode offers QR scanning (the question is named isSlowMotion) and the user turned it on.
        features.add("isSlowMotion");
        // Stored before start, so the setting that start builds reads it.
        store.set("default_scope", "pref_camera_qrcode_scan_key", true);
        start(new CountDownLatch(1));

        final AtomicReference<CameraStatus> found = new AtomicReference<>();
        final CountDownLatch read = new CountDownLatch(1);
        // Only a status with at least one detection counts; null or empty results are skipped.
        camera.setResultListener(status -> {
            if (status != null && !status.detections.isEmpty()) {
                found.set(status);
                read.countDown();
            }
        });
        loop(read);
        // The first detection is read as a BarCode, and its parsed raw text must equal the text
        // that was encoded.
        assertEquals("https://example.com/qr", ((BarCode) found.get().detections.get(0)).parsed.getRawText());
        camera.close();
        scene.delete();
    }

    @Test
    public void storedProIsoReachesTheVendorKeysOfTheProPreview() throws Exception {
        // On a Qualcomm platform the vendor applier turns the pro mode's ISO and shutter settings
        // into the ISO priority keys: a manual ISO with the default auto shutter gives ISO priority.
        ShadowSystemProperties.override("ro.boot.hardware", "qcom");
        // The platform is cached in a static field. Clearing it makes the overridden hardware
        // property be read, and clearing it again in finally keeps later tests from seeing the
        // overridden platform.
        ReflectionHelpers.setStaticField(PlatformUtil.class, "cachedPlatform", null);
        Application app = RuntimeEnvironment.getApplication();
        StandInCamera.install(app);
        store = new SettingsStore(app);
        mode = OneCameraCaptureSetting.CaptureMode.PROFESSION;
        // The camera scope of camera 0, the camera that start opens.
        scope = SettingsStore.getCameraScope("0");
        // The defaults that the activity restores on start, then the user's ISO.
        CameraDefaults.restoreDefaults(store, app, new Intent());
        // Stored after the defaults are restored, so it is the ISO value in place when start
        // builds the setting.
        store.set(scope, "pref_manual_pro_iso_key", "400");
        try {
            start(new CountDownLatch(1));
        } finally {
            ReflectionHelpers.setStaticField(PlatformUtil.class, "cachedPlatform", null);
        }
        CaptureRequest preview = repeatingRequest();
        // 400 is the stored ISO; 0 is the priority value the test expects for ISO priority.
        assertEquals(400, (int) preview.get(QcCaptureRequestKeys.useIsoValue));
        assertEquals(0, (int) preview.get(QcCaptureRequestKeys.isoExpSelectPriority));
        camera.close();
    }

    /** Opens camera 0, builds its photo camera and starts the preview until frames come. */
    private void start(CountDownLatch frames) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // Only when no test has made a store: install the default camera and make one.
        if (store == null) {
            StandInCamera.install(app);
            store = new SettingsStore(app);
        }
        CameraManager manager = app.getSystemService(CameraManager.class);
        final AtomicReference<CameraDevice> opened = new AtomicReference<>();
        manager.openCamera("0", new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice d) { opened.set(d); }
            @Override public void onDisconnected(CameraDevice d) { }
            @Override public void onError(CameraDevice d, int error) { }
        }, new Handler(Looper.getMainLooper()));
        // openCamera reports through a handler on the main looper, so idling it delivers onOpened
        // before opened is read.
        shadowOf(Looper.getMainLooper()).idle();
        device = opened.get();
        CameraCharacteristics characteristics = manager.getCameraCharacteristics("0");
        // A 4000x3000 picture size; the metering test's rectangles are worked out from it.
        OneCameraCaptureSetting setting = OneCameraCaptureSetting.create(mode,
                new ImageSize(4000, 3000), null, store, features(), scope,
                CameraControl.CameraFacing.BACK);
        camera = OneCamCreator.createOneCamera(device, characteristics,
                CaptureModeSelectorFactory.create(app.getContentResolver()), setting, Scheduler.create(), sensor(), null);

        texture = new SurfaceTexture(0);
        texture.setOnFrameAvailableListener(t -> frames.countDown());
        final CountDownLatch started = new CountDownLatch(1);
        // Only the preview texture use case gets a surface here.
        HashMap<StreamUseCase, List<Surface>> surfaces = new HashMap<>();
        surfaces.put(StreamUseCase.PREVIEW_TEXTURE, Collections.singletonList(new Surface(texture)));
        camera.configureSurfaces(surfaces, new CameraControl.StartListener() {
            @Override public void onStart() { started.countDown(); }
            @Override public void attach(CameraControl control) { }
        });
        loop(frames);
        // started must already be open, or open within a second.
        assertTrue(started.await(1, TimeUnit.SECONDS));
    }

    /** Runs the main looper until the latch opens (at most ten seconds). */
    private static void loop(CountDownLatch latch) throws InterruptedException {
        // Each round idles 100 ms of main looper time and sleeps 50 ms, so work from other threads
        // can be posted; the loop ends early once the latch opens.
        for (int i = 0; i < 100 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // The final one-second wait fails the test if the latch never opened.
        assertTrue(latch.await(1, TimeUnit.SECONDS));
    }

    /** The request the stand-in device repeats in its current session. */
    private CaptureRequest repeatingRequest() {
        // Read under the shadow's monitor. The last session in its list is the current one, and
        // that session's first repeating job holds the request.
        ShadowStandInCameraDevice shadow = Shadow.extract(device);
        synchronized (shadow) {
            List<?> sessions = ReflectionHelpers.getField(shadow, "sessions");
            List<?> jobs = ReflectionHelpers.getField(sessions.get(sessions.size() - 1), "repeating");
            return ReflectionHelpers.getField(jobs.get(0), "request");
        }
    }

    private static SensorInfo sensor() {
        return new SensorInfo() {
            // The value 90 in both forms; the metering test relies on it to rotate the tapped
            // point.
            @Override public supplier.ValueSupplier<Integer> getSensorValue() { return () -> 90; }
            @Override public DialogManager.DialogState getSensorData() { return DialogManager.DialogState.of(90); }
        };
    }

    private FeatureSupport features() {
        // Each boolean question is answered true only when its method name is in features; methods
        // of any other return type give null.
        return (FeatureSupport) Proxy.newProxyInstance(FeatureSupport.class.getClassLoader(),
                new Class<?>[] {FeatureSupport.class}, (proxy, method, args) -> method.getReturnType() == boolean.class
                        ? features.contains(method.getName()) : null);
    }
}
