/*
 * Drives capture commands under Robolectric. Rig builds three picture takers
 * (CaptureCommandProvider's delegate, the logical-camera factory's and the legacy factory's) over
 * one StandInCameraSession, and each test asks one of them for a picture in a given capture mode.
 * The request carries a proxy activity: its setResultCode or cancel, or the Processor's close,
 * releases the Shot's latch, so take blocks until the command ends. Processor records image
 * formats, result futures, session parameters and errors into that Shot, which the tests then
 * check per mode.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.bokeh.BokehCaptureListener;
import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera.defaults.CameraDefaults;
import app.camera.defaults.SettingsStore;
import app.camera.factory.OneCamCharImpl;
import app.camera.util.ImageSize;
import app.camera.vendor.CaptureSettingsApplierFactory;
import app.camera2.CameraControl.PhotoRequest.CaptureMode;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.frame.CaptureSessionFactory;
import app.frame.ImageFrame;
import app.frame.ImageReader;
import frame.ImageReaderFactory;
import app.frame.TotalCaptureResultInfo;
import app.surface.PipelineFactory;
import app.tuning.MorphoTuningController;
import app.tuning.TuningController2;
import async.Scheduler;
import frameserver.FrameServer;
import logging.LogFactory;
import observable.BooleanValueProvider;
import observable.Settings2;
import scene.SceneData;
import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;

/**
 * Capture commands as the picture taker of CaptureCommandProvider builds and runs them: each sends
 * its requests to the stand-in camera and hands the camera's images to the processor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class})
public class CaptureCommandsTest {
    // Each test builds its own Rig, because the settings mode differs per test.
    private Rig rig;

    @After
    public void tearDown() {
        // If the Rig constructor threw, the field was never assigned and there is nothing to
        // close.
        if (rig != null) {
            rig.close();
        }
    }

    @Test
    public void normalShotSendsAStillRequestAndHandsOnTheCamerasJpeg() throws Exception {
        rig = new Rig(OneCameraCaptureSetting.CaptureMode.PHOTO);
        Rig.Shot shot = rig.take(CaptureMode.NORMAL);

        // Exactly one JPEG and no RAW frame for a normal shot.
        assertEquals(Arrays.asList(ImageFormat.JPEG), shot.formats);
        // Waits up to 20 s for the capture result of the only frame. Its capture intent shows the
        // request went out as a still capture.
        TotalCaptureResultInfo result = shot.results.get(0).get(20, TimeUnit.SECONDS);
        assertEquals(Integer.valueOf(CaptureResult.CONTROL_CAPTURE_INTENT_STILL_CAPTURE),
                result.get(CaptureResult.CONTROL_CAPTURE_INTENT));
        assertFalse(shot.failed);
    }

    /** Every command on the converged base path brings the camera's image to its processor. */
    @Test
    public void eachConvergedCommandHandsOnTheCamerasImage() throws Exception {
        rig = new Rig(OneCameraCaptureSetting.CaptureMode.PHOTO);
        // Frame counts are not compared here, so modes that take several frames also pass. Only
        // the non-empty list and its set of formats are checked.
        for (CaptureMode mode : new CaptureMode[] {CaptureMode.HDR, CaptureMode.MFNR, CaptureMode.NIGHT_IN_APP_SYRONIX,
                CaptureMode.NIGHT_IN_APP_ARCSOFT, CaptureMode.NIGHT_IN_APP_MORPHO, CaptureMode.NIGHT_IN_APP_SYRONIX_HDR,
                CaptureMode.FLASH_SHOT, CaptureMode.SINGLE_CAM_BOKEH, CaptureMode.SINGLE_CAM_MF_BOKEH,
                CaptureMode.SINGLE_ALGO}) {
            Rig.Shot shot = rig.take(mode);
            assertFalse(mode.name(), shot.formats.isEmpty());
            // Turning the list into a set drops repeats, so a multi-frame mode passes as long as
            // every frame is JPEG.
            assertEquals(mode.name(), Collections.singleton(ImageFormat.JPEG), new HashSet<>(shot.formats));
            assertFalse(mode.name(), shot.failed);
        }
        // The legacy factory's scene-mode command (HAL bokeh) on the same camera.
        assertEquals(Arrays.asList(ImageFormat.JPEG), rig.take(rig.legacyTaker, CaptureMode.MULTI_CAM_BOKEH_IN_HAL).formats);
    }

    /** MFNR takes one frame per entry of the tuning's EV table for the metered ISO. */
    @Test
    public void mfnrTakesAFramePerTuningEv() throws Exception {
        rig = new Rig(OneCameraCaptureSetting.CaptureMode.PHOTO);
        // The tuning loader reads this path under the app's external cache. The folder is created
        // first because the sandbox starts without it.
        File tuning = new File(rig.app.getExternalCacheDir(), "maia/maia.json");
        tuning.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(tuning)) {
            // The entry for camera 0 and sensor type 1 covers ISO 100 to 800, which includes the
            // Rig's metered ISO of 400. Its no-face MFNR EV table lists four entries (ev0, ev0,
            // ev-, ev0), each with a count of 1.
            writer.write("{\"version\":\"1\",\"payload\":[{\"camera_id\":\"0\",\"payload\":[{\"sensor_type\":\"1\","
                    + "\"payload\":[{\"iso_range\":\"100,800\",\"payload\":{\"capture_params\":{\"no_face\":"
                    + "{\"mfnr_ev_table\":[\"ev0\",\"ev0\",\"ev-\",\"ev0\"],\"ev0\":0.0,\"ev0_num\":1,\"ev-\":-1.0,"
                    + "\"ev-_num\":1,\"ev--\":-2.0,\"ev--_num\":1,\"ev++\":2.0,\"ev++_num\":1}}}}]}]}]}");
        }
        // Loading is asynchronous. The latch holds the test until the callback fires, and fails
        // the test after 30 s.
        CountDownLatch loaded = new CountDownLatch(1);
        MorphoTuningController.getInstance().loadTuningData(rig.app, loaded::countDown);
        assertTrue(loaded.await(30, TimeUnit.SECONDS));

        Rig.Shot shot = rig.take(CaptureMode.MFNR);

        // Four JPEGs, one per entry of the table: ev0 three times and ev- once.
        assertEquals(Arrays.asList(ImageFormat.JPEG, ImageFormat.JPEG, ImageFormat.JPEG, ImageFormat.JPEG), shot.formats);
        assertFalse(shot.failed);
    }

    /** In a night scene the exposure bracket adds the tuning's EV steps to its normal frame. */
    @Test
    public void exposureBracketAddsTheTuningsEvSteps() throws Exception {
        rig = new Rig(OneCameraCaptureSetting.CaptureMode.PHOTO);
        File tuning = new File(rig.app.getExternalCacheDir(), "alcyone/alcyone.json");
        tuning.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(tuning)) {
            // The metered ISO of 400 lies inside the 100 to 800 range and above the
            // force_night_mode_iso of 200. The mcmf table holds two steps: ev- at -1.0 and ev+ at
            // +1.0.
            writer.write("{\"version\":\"1\",\"payload\":[{\"camera_id\":\"0\",\"payload\":[{\"sensor_type\":\"1\","
                    + "\"force_night_mode_iso\":200,\"payload\":[{\"iso_range\":\"100,800\",\"payload\":"
                    + "{\"mcmf_capture_params\":{\"mfnr_ev_table\":[\"ev-\",\"ev+\"],\"ev-\":-1.0,\"ev+\":1.0}}}]}]}]}");
        }
        CountDownLatch loaded = new CountDownLatch(1);
        TuningController2.getInstance().loadAsync(rig.app, loaded::countDown);
        assertTrue(loaded.await(30, TimeUnit.SECONDS));

        Rig.Shot shot = rig.take(CaptureMode.SINGLE_CAM_MF_BOKEH);

        // Three frames: the normal frame plus the table's two EV steps.
        assertEquals(3, shot.formats.size());
        assertFalse(shot.failed);
    }

    /**
     * Night in HAL (the face/AWB command, and the legacy factory's AWB-lock one) locks white
     * balance on its frames and tells the processor the scene mode.
     */
    @Test
    public void nightInHalLocksWhiteBalance() throws Exception {
        // The setting is created in NIGHT_IN_HAL mode, unlike the next test, which uses PHOTO and
        // so has no night state setting.
        rig = new Rig(OneCameraCaptureSetting.CaptureMode.NIGHT_IN_HAL);
        // Both the default taker and the legacy one are expected to lock white balance, so each
        // takes a shot on the same Rig.
        for (QuickExposeCallback taker : Arrays.asList(rig.taker, rig.legacyTaker)) {
            Rig.Shot shot = rig.take(taker, CaptureMode.NIGHT_IN_HAL);

            assertEquals(Arrays.asList(ImageFormat.JPEG), shot.formats);
            assertEquals(Boolean.TRUE, shot.results.get(0).get(20, TimeUnit.SECONDS).get(CaptureResult.CONTROL_AWB_LOCK));
            // The cast boxes the key as a Short to match the map's key type. An int key would box
            // to Integer and never be found.
            assertEquals(0, shot.sessionParameters.get((short) -753));
        }
    }

    /** Night in HAL on a camera setting that has no night state setting still hands on its image. */
    @Test
    public void nightInHalWithoutNightStateSettingHandsOnItsImage() throws Exception {
        // PHOTO mode, so the setting lacks the night state setting that NIGHT_IN_HAL mode gives
        // it.
        rig = new Rig(OneCameraCaptureSetting.CaptureMode.PHOTO);
        for (QuickExposeCallback taker : Arrays.asList(rig.taker, rig.legacyTaker)) {
            Rig.Shot shot = rig.take(taker, CaptureMode.NIGHT_IN_HAL);

            assertEquals(Arrays.asList(ImageFormat.JPEG), shot.formats);
            assertFalse(shot.failed);
            // The key must be absent, not merely 0. Without that setting the command puts nothing
            // under it.
            assertFalse(shot.sessionParameters.containsKey((short) -753));
        }
    }

    /** A flash burst takes as many frames as the UI tuning's quick-thumbnail count. */
    @Test
    public void flashBurstTakesTheTuningsCount() throws Exception {
        rig = new Rig(OneCameraCaptureSetting.CaptureMode.PHOTO);
        Rig.Shot shot = rig.take(CaptureMode.FLASH_BURST);

        assertEquals(5, shot.formats.size());
        // The frame count and this session parameter have to agree. The Short cast again makes the
        // key match the map.
        assertEquals(5, shot.sessionParameters.get((short) -1279));
        assertFalse(shot.failed);
    }

    @Test
    public void rawShotHandsOnTheRawAndTheJpeg() throws Exception {
        rig = new Rig(OneCameraCaptureSetting.CaptureMode.PHOTO);
        Rig.Shot shot = rig.take(CaptureMode.RAW);

        // Order is not checked, only that both a RAW_SENSOR and a JPEG image arrived.
        assertEquals(2, shot.formats.size());
        assertTrue(shot.formats.contains(ImageFormat.RAW_SENSOR));
        assertTrue(shot.formats.contains(ImageFormat.JPEG));
    }

    /** Without capture metadata the command stops before any request and the session is cancelled. */
    @Test
    public void missingMetadataCancelsTheSession() throws Exception {
        rig = new Rig(OneCameraCaptureSetting.CaptureMode.PHOTO);
        // -1 marks metadata as missing. Of the three takers, only the default one is given this
        // iso provider, so the shot below uses it.
        rig.iso.update(-1);
        Rig.Shot shot = rig.take(CaptureMode.FLASH_BURST);
        // take returns on the first latch release, which the processor's close can trigger before
        // cancel runs. This loop gives cancel up to 20 more seconds to set its flag.
        for (long end = System.currentTimeMillis() + 20000; !shot.cancelled && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }

        assertTrue(shot.cancelled);
        assertTrue(shot.failed);
        assertTrue(shot.formats.isEmpty());
        // No result code: the command ended through cancel alone, never through setResultCode.
        assertNull(shot.resultCode);
    }

    /** The logical camera's commands (fusion, bokeh, EV bracket) hand on a frame from each lens. */
    @Test
    public void eachLogicalCameraCommandHandsOnBothLensesImages() throws Exception {
        rig = new Rig(OneCameraCaptureSetting.CaptureMode.PHOTO);
        // These modes run on the logical taker, whose logical camera and both lenses all use
        // camera 0's characteristics.
        for (CaptureMode mode : new CaptureMode[] {CaptureMode.MULTI_CAM_NORMAL_UW_FUSION_IN_APP,
                CaptureMode.MULTI_CAM_MFNR_UW_FUSION_IN_APP, CaptureMode.MULTI_CAM_HDR_UW_FUSION_IN_APP,
                CaptureMode.MULTI_CAM_NIGHT_MORPHO_UW_FUSION_IN_APP, CaptureMode.MULTI_CAM_BOKEH_IN_APP,
                CaptureMode.MULTI_CAM_MF_BOKEH_IN_APP}) {
            Rig.Shot shot = rig.take(rig.logicalTaker, mode);
            // Only a lower bound of two frames, at least one per lens, is checked; exact counts
            // per mode are not.
            assertTrue(mode.name(), shot.formats.size() >= 2);
            assertEquals(mode.name(), Collections.singleton(ImageFormat.JPEG), new HashSet<>(shot.formats));
            assertFalse(mode.name(), shot.failed);
        }
    }

    // Owns the camera session and the three takers. Each take replaces the shot field, which every
    // Processor reads when its command creates it.
    static final class Rig {
        /** Metered ISO as the capture result checker last saw it; -1 while no metadata came. */
        final BooleanValueProvider<Integer> iso = new BooleanValueProvider<>(400);
        /** What the processor of the latest picture was given. */
        volatile Shot shot;
        final StandInCameraSession standIn;
        final Application app;
        /**
         * The delegate CaptureCommandProvider returns, and the takers' only one wired to the iso
         * provider and the RAW pipelines.
         */
        final QuickExposeCallback taker;
        /** The taker LogicalOneCameraFactory builds for a logical camera of two lenses. */
        final QuickExposeCallback logicalTaker;
        /** The taker SimpleOneCameraFactory builds for legacy and limited JPEG cameras. */
        final QuickExposeCallback legacyTaker;
        /** The EVs the HDR level checker picked for the scene: under- and over-exposed frames. */
        final List<CameraControl.PhotoRequest.ExposureCompensation> hdrEvs = new ArrayList<>(Arrays.asList(
                CameraControl.PhotoRequest.ExposureCompensation.EV_M2, CameraControl.PhotoRequest.ExposureCompensation.EV_P2));

        Rig(OneCameraCaptureSetting.CaptureMode settingMode) throws Exception {
            // The counts 8 and 4 are passed again to the matching pipeline factories below, so
            // each reader and its pipeline agree.
            final ImageReader jpeg = ImageReaderFactory.create(640, 480, ImageFormat.JPEG, 8);
            final ImageReader raw = ImageReaderFactory.create(640, 480, ImageFormat.RAW_SENSOR, 4);
            // A second JPEG reader. Its pipelines go only to the logical taker, for the other
            // lens.
            final ImageReader aux = ImageReaderFactory.create(640, 480, ImageFormat.JPEG, 8);
            standIn = new StandInCameraSession(jpeg, raw, aux);
            app = standIn.app;
            FrameServer server = standIn.server;
            PipelineFactory pipelines = standIn.pipelines(jpeg, 8);
            PipelineFactory rawPipelines = standIn.pipelines(raw, 4);
            PipelineFactory auxPipelines = standIn.pipelines(aux, 8);
            SettingsStore store = new SettingsStore(app);
            // A fresh store filled with the app's defaults from an empty intent, so the setting
            // reads known values.
            CameraDefaults.restoreDefaults(store, app, new android.content.Intent());
            // A 4000 by 3000 back-camera setting. settingMode is the only part that varies between
            // tests.
            OneCameraCaptureSetting setting = OneCameraCaptureSetting.create(settingMode, new ImageSize(4000, 3000),
                    null, store, StandInCameraSession.features("isSceneMode"), "default_scope", CameraControl.CameraFacing.BACK);
            // One command session, using single-thread executors, shared by all three takers.
            camera.capture2.CaptureSession commands = new camera.capture2.CaptureSession(LogFactory.getDefault(),
                    Executors::newSingleThreadExecutor);
            // Camera 0's characteristics from CameraManager, used as the config of every taker and
            // for all three camera ids of the logical one.
            OneCamCharImpl config = new OneCamCharImpl(app.getSystemService(CameraManager.class).getCameraCharacteristics("0"));
            CaptureSessionFactory requests = standIn.requests;
            // AF state 0 (inactive) and AE state 2 (converged): the camera has settled.
            legacyTaker = new ImageCaptureCommandFactory(LogFactory.getDefault(), Scheduler.create(), commands, "0", config,
                    setting, (mode, listener, state, activity) -> new Processor(shot), server.getHandle(), requests, pipelines,
                    new ImageSize(4000, 3000), Settings2.of(0), Settings2.of(2), Settings2.of(false), Settings2.of(false),
                    state -> { }).getCaptureCommand();
            // Camera id 0 is used for the logical camera and both lenses, with auxPipelines for
            // the second lens. Its exposure and HDR inputs are fixed values, including the same
            // hdrEvs list the default taker gets.
            logicalTaker = ImageCaptureCommandFactory2.create(LogFactory.getDefault(), Scheduler.create(), commands,
                    "0", "0", "0", config, config, config, setting, (mode, listener, state, activity) -> new Processor(shot),
                    server.getHandle(), null, requests, new ImageSize(4000, 3000), new ImageSize(4000, 3000), pipelines,
                    auxPipelines, new ImageSize(4000, 3000), Settings2.of(0), Settings2.of(2), Settings2.of(false),
                    Settings2.of(-12), Settings2.of(12), Settings2.of(33_000_000L), Settings2.of(100f), Settings2.of(false),
                    Settings2.of((Object) hdrEvs), Settings2.of((Object) new int[] {0, 0, 0, 0}), Settings2.of(SceneData.EMPTY),
                    Settings2.of(SceneData.EMPTY.customParam), Settings2.of(new android.hardware.camera2.params.Face[0]),
                    Settings2.of(false), Settings2.of(0), Settings2.of(0), () -> new Rect(0, 0, 4000, 3000), () -> 1f,
                    () -> CameraControl.PhotoRequest.FlashMode.OFF, () -> 0, () -> null, () -> null, () -> null,
                    state -> { }).getCommandFactory();
            // Takes iso, which a test may change, and rawPipelines, so only this taker can deliver
            // the RAW frame of a RAW shot.
            taker = CaptureCommandProvider.create(LogFactory.getDefault(), Scheduler.create(), commands, "0", config,
                    setting, (mode, listener, state, activity) -> new Processor(shot), server.getHandle(), null, requests,
                    pipelines, rawPipelines, new ImageSize(4000, 3000),
                    Settings2.of(0), Settings2.of(2), iso, Settings2.of(100), Settings2.of(33_000_000L),
                    Settings2.of(0f), Settings2.of(false), Settings2.of(false), Settings2.of((Object) hdrEvs),
                    Settings2.of((Object) new int[] {0, 0, 0, 0}), Settings2.of(SceneData.EMPTY),
                    Settings2.of(SceneData.EMPTY.customParam), Settings2.of(new android.hardware.camera2.params.Face[0]),
                    Settings2.of(false), () -> new Rect(0, 0, 4000, 3000), () -> 1f,
                    () -> CameraControl.PhotoRequest.FlashMode.OFF, () -> 0, state -> { }, Settings2.of(false),
                    CaptureSettingsApplierFactory.create()).getDelegate();
        }

        /** Takes one picture in the given mode; returns once the command has closed its processor. */
        Shot take(CameraControl.PhotoRequest.CaptureMode mode) throws InterruptedException {
            return take(taker, mode);
        }

        Shot take(QuickExposeCallback taker, CameraControl.PhotoRequest.CaptureMode mode) throws InterruptedException {
            Shot shot = new Shot();
            // Must be set before onQuickExpose. The processor factory reads this field when the
            // command builds its Processor, so a later write would route images into the previous
            // Shot.
            this.shot = shot;
            taker.onQuickExpose(new CameraControl.PhotoRequest("shot", 0, null, null, null, null, null, 1f, 0f,
                    mode, false), activity(shot));
            // The latch counts down from one, so whichever of setResultCode, cancel or the
            // processor's close comes first ends the wait. After 20 s the test fails.
            if (!shot.done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("command did not finish");
            }
            return shot;
        }

        void close() {
            standIn.close();
        }

        private CameraActivity2 activity(Shot shot) {
            // A dynamic proxy, which java.lang.reflect.Proxy can build only for interfaces.
            // getTitle and getParameters return fixed values, setResultCode and cancel record into
            // the shot and release its latch, and any other method returns false if boolean and
            // null otherwise.
            return (CameraActivity2) Proxy.newProxyInstance(CameraActivity2.class.getClassLoader(),
                    new Class<?>[] {CameraActivity2.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getTitle": return "shot";
                            case "getParameters": return new PhotoCaptureParameters.PhotoCaptureParametersBuilder().build();
                            case "setResultCode": shot.resultCode = (Integer) args[0]; shot.done.countDown(); return null;
                            case "cancel": shot.cancelled = true; shot.done.countDown(); return null;
                            default: return method.getReturnType() == boolean.class ? false : null;
                        }
                    });
        }

        static final class Shot {
            /**
             * Synchronized lists, because frames may be added from the command's threads while the
             * test thread waits.
             */
            final List<Integer> formats = Collections.synchronizedList(new ArrayList<Integer>());
            final List<ListenableFuture<TotalCaptureResultInfo>> results = Collections.synchronizedList(new ArrayList<>());
            final HashMap<Short, Object> sessionParameters = new HashMap<>();
            /**
             * Counts down from one. Extra countDown calls from the other ways a command can end do
             * nothing.
             */
            final CountDownLatch done = new CountDownLatch(1);
            volatile boolean failed;
            volatile boolean cancelled;
            volatile Integer resultCode;
        }

        /** Takes images from one camera, or from each lens of a logical camera. */
        private static final class Processor implements BokehCaptureListener {
            private final Shot shot;

            Processor(Shot shot) { this.shot = shot; }

            @Override public void onSemaphoreReady(Semaphore semaphore) { }
            @Override public void onCaptureStart() { }
            @Override public void onCaptureError() { shot.failed = true; }
            @Override public void startSession(HashMap<Short, Object> parameters) { shot.sessionParameters.putAll(parameters); }
            /**
             * The frame is closed right after its format and result future are recorded; nothing
             * else of the image is kept.
             */
            @Override public void addFullSizeImage(ImageFrame input, ListenableFuture<TotalCaptureResultInfo> resultFuture) {
                shot.formats.add(input.getFormat());
                shot.results.add(resultFuture);
                input.close();
            }
            @Override public void addImageForRole(ImageFrame image, ListenableFuture<TotalCaptureResultInfo> result,
                    CameraControl.CameraRole role) {
                // Each lens's image is recorded like a full-size image, which is how the logical
                // tests see one frame per lens in formats.
                addFullSizeImage(image, result);
            }
            /**
             * Closing the processor also ends take's wait, even when no result code or cancel has
             * come.
             */
            @Override public void close() { shot.done.countDown(); }
        }
    }
}
