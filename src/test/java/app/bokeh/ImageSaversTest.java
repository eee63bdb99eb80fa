/*
 * Tests each image saver by giving it 64x48 frames, each with an already completed capture result,
 * then closing it and waiting on the session's latches. The test then checks how many images were
 * saved and what metadata the saver attached to them. Every saver is first given session
 * parameters built by params from pairs of keys and values, and most are told that capture has
 * started before frames arrive. In each test the argument to session matches the number of saves
 * the test asserts.
 */
package app.bokeh;

import static app.portrait.CaptureFixtures.params;
import static app.portrait.CaptureFixtures.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.camera.factory.OneCamCharImpl;
import app.camera.process.ImagePipeline;
import app.camera2.CameraControl.CameraRole;
import app.camera3.DialogManager.DialogState;
import app.frame.TotalCaptureResultImpl;
import app.frame.TotalCaptureResultInfo;
import app.portrait.CaptureFixtures;
import app.portrait.CaptureFixtures.YuvFrame;
import bokeh.NightHdrCaptureCommand;
import vendortags.CameraVendorKeys;

/**
 * The image savers take the frames of a capture through the image pipeline to YUV, run their own
 * rule on them and hand the result back to the pipeline, which encodes it and saves it through the
 * capture session. (The session is a stand-in that keeps what it is asked to save.) Needs the
 * native stand-ins (RUNTEST_LIBPATH).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSaversTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own saved list
     * and latches.
     */
    private final CaptureFixtures.SavingSession saves = new CaptureFixtures.SavingSession();

    @Test
    public void halSaverSavesTheFrameAsJpegTaggedWithItsAlgorithm() throws Exception {
        // The crop rectangle matches the 64x48 frames. The direct executor runs submitted work on
        // the thread that submits it.
        HalImageSaver saver = new HalImageSaver(new ImagePipeline(), new Rect(0, 0, 64, 48),
                MoreExecutors.directExecutor(), saves.session(1), DialogState.CLOCKWISE_0, null);
        // params pairs each key with the value after it, filling the Short-keyed map that
        // startSession takes.
        saver.startSession(params(-510, config((byte) 0), -753, 2));
        saver.onCaptureStart();
        saver.addFullSizeImage(new YuvFrame(64, 48, 1000L), Futures.immediateFuture(result(200)));
        // Closing ends the input. The test then waits for the save to finish instead of assuming
        // it is done.
        saver.close();

        assertTrue(saves.finished.await(5, TimeUnit.SECONDS));
        assertEquals(1, saves.saved.size());
        // The saved bytes decode as an image of the frame's full 64x48 size, so nothing was scaled
        // or cropped.
        Bitmap jpeg = BitmapFactory.decodeByteArray(saves.saved.get(0), 0, saves.saved.get(0).length);
        assertEquals(64, jpeg.getWidth());
        assertEquals(48, jpeg.getHeight());
        // Tripod super night in the HAL is tagged with its own key.
        assertEquals(-1, saver.currentFrame.extras.get(1802));
        // 200 is the ISO given by result(200) when the frame was added.
        assertEquals(200, saver.currentFrame.iso);
    }


    @Test
    public void rawSaverSavesOnlyTheNewestRawAndYuvFrames() throws Exception {
        RawImageSaver saver = new RawImageSaver(new ImagePipeline(), new Rect(0, 0, 64, 48),
                MoreExecutors.directExecutor(), saves.session(2), DialogState.CLOCKWISE_0, null);
        // Only a camera configuration is given; the raw saver needs no frame count.
        saver.startSession(params(-508, config((byte) 0)));
        YuvFrame older = new YuvFrame(64, 48, 1000L);
        YuvFrame raw = new YuvFrame(ImageFormat.RAW_SENSOR, 64, 48, 2000L);
        // The YUV frame at 1000 must be dropped once a newer YUV frame, at 2000, arrives.
        saver.addFullSizeImage(older, Futures.immediateFuture(result(100)));
        add(saver, 2000L);
        // The raw frame has the same timestamp, 2000, as the YUV frame kept with it.
        saver.addFullSizeImage(raw, Futures.immediateFuture(result(100)));
        // The older frame is closed before close() is called, so it was dropped on arrival rather
        // than at the end.
        assertTrue(older.closed.get());
        saver.close();

        assertTrue(saves.finished.await(5, TimeUnit.SECONDS));
        // Raw data is saved first, and the YUV image then ends the session.
        assertEquals(Arrays.asList("saveRawData", "saveAndFinish"), saves.savedBy);
        // 64 * 48 = 3072 bytes is the raw save, one byte per pixel of the frame.
        assertEquals(64 * 48, saves.saved.get(0).length);
    }

    @Test
    public void burstSaverSavesEachFrameUpToItsLimitThenFinishes() throws Exception {
        BurstYuvImageSaver saver = new BurstYuvImageSaver(new ImagePipeline(), new Rect(0, 0, 64, 48),
                MoreExecutors.directExecutor(), saves.session(20), DialogState.CLOCKWISE_0, null);
        // An empty parameter map, as the burst saver reads no parameters here.
        saver.startSession(new HashMap<Short, Object>());
        YuvFrame extra = new YuvFrame(64, 48, 100000L);
        // Twenty frames with timestamps 1000 to 20000 fill the saver's limit.
        for (int i = 0; i < 20; i++) {
            add(saver, 1000L * (i + 1));
        }
        // A 21st frame beyond the limit is closed at once and not saved.
        saver.addFullSizeImage(extra, Futures.immediateFuture(result(100)));
        assertTrue(extra.closed.get());
        saver.close();

        assertTrue(saves.finished.await(10, TimeUnit.SECONDS));
        // After the last save, the session itself also finishes.
        assertTrue(saves.sessionFinished.await(5, TimeUnit.SECONDS));
        assertEquals(20, saves.saved.size());
    }

    @Test
    public void mfnrSaverMergesTheBurstIntoOneSavedImage() throws Exception {
        MfnrImageSaver saver = new MfnrImageSaver(new ImagePipeline(), new Rect(0, 0, 64, 48),
                MoreExecutors.directExecutor(), saves.session(1), DialogState.CLOCKWISE_0, null);
        // Besides the frame size 64 and 48 and the NV21 format, the pairs carry the list 0, -2,
        // one value for each of the two frames added.
        saver.startSession(params(-241, config((byte) 0), -255, 2, -254, 64, -253, 48,
                -251, ImageFormat.NV21, -245, new ArrayList<>(Arrays.asList(0f, -2f))));
        saver.onCaptureStart();
        add(saver, 1000L, 2000L);
        saver.close();

        assertTrue(saves.finished.await(5, TimeUnit.SECONDS));
        assertEquals(1, saves.saved.size());
        // The list given to startSession appears as text under extra 1539 of the merged image.
        assertEquals(1, saver.yuv_base.extras.get(1800));
        assertEquals("[0.0, -2.0]", saver.yuv_base.extras.get(1539));
    }

    @Test
    public void superNightSaverTagsFramesWithTheirEvAndSavesTheMerge() throws Exception {
        SuperNightImageSaver saver = nightSaver();
        add(saver, 1000L, 2000L);
        saver.close();

        assertTrue(saves.finished.await(5, TimeUnit.SECONDS));
        assertEquals(1, saves.saved.size());
        // The image checked is the first of the two frames: index 0, with EV 0, the first entry of
        // nightSaver's list.
        assertEquals(0f, saver.currentImage.evValue, 0f);
        assertEquals(0, saver.currentImage.captureIndex);
    }

    @Test
    public void superNightSaverSavesTheMergeWhenTheResultHasNoSensitivityBoost() throws Exception {
        SuperNightImageSaver saver = nightSaver();
        // A device without CONTROL_POST_RAW_SENSITIVITY_BOOST reports only the sensitivity.
        TotalCaptureResultInfo noBoost = new TotalCaptureResultImpl(TotalCaptureResultBuilder
                .newBuilder().set(CaptureResult.SENSOR_SENSITIVITY, 400).build());
        // Both frames share the same result that has no boost.
        saver.addFullSizeImage(new YuvFrame(64, 48, 1000L), Futures.immediateFuture(noBoost));
        saver.addFullSizeImage(new YuvFrame(64, 48, 2000L), Futures.immediateFuture(noBoost));
        saver.close();

        assertTrue(saves.finished.await(5, TimeUnit.SECONDS));
        assertEquals(1, saves.saved.size());
        // A sensitivity of 400 gives a sensor gain of 4.0, a ratio of 100 to 1.
        assertEquals(4.0f, saver.currentImage.sensorGain, 0f);
        // No boost reported means no boost applied.
        assertEquals(1.0f, saver.currentImage.ispGain, 0f);
    }

    @Test
    public void flashBurstSaverSavesEveryFrameOnItsOwn() throws Exception {
        FlashBurstImageSaver saver = new FlashBurstImageSaver(new ImagePipeline(),
                new Rect(0, 0, 64, 48), MoreExecutors.directExecutor(), saves.session(2),
                DialogState.CLOCKWISE_0, null);
        // Two frames go in with session(2), and each one is saved on its own.
        saver.startSession(params(-241, config((byte) 0), -255, 1,
                -245, new ArrayList<>(Arrays.asList(0f)), -1279, 2, -254, 64, -253, 48,
                -251, ImageFormat.NV21));
        saver.onCaptureStart();
        add(saver, 1000L, 2000L);
        saver.close();

        assertTrue(saves.finished.await(5, TimeUnit.SECONDS));
        assertEquals(2, saves.saved.size());
    }


    @Test
    public void fusionSaverFusesMainAndAuxFramesIntoOneSavedImage() throws Exception {
        // Unlike the other savers, this one takes no crop rectangle.
        ImageFusionProcessor saver = new ImageFusionProcessor(new ImagePipeline(),
                MoreExecutors.directExecutor(), saves.session(1), DialogState.CLOCKWISE_0, null);
        // Three camera configurations are passed: two with layout 0 and one with layout 2.
        saver.startSession(params(-507, new ArrayList<>(Arrays.asList(0f)), -506, false,
                -255, 2, -495, 1, -494, 700, -510, config((byte) 0), -504, config((byte) 0),
                -502, config((byte) 2)));
        saver.onCaptureStart();
        // The main and aux frames are 1 apart in timestamp (1000 and 1001), and each is tagged
        // with its role.
        saver.addImageForRole(new YuvFrame(64, 48, 1000L), Futures.immediateFuture(result(100)),
                CameraRole.MAIN);
        saver.addImageForRole(new YuvFrame(64, 48, 1001L), Futures.immediateFuture(result(100)),
                CameraRole.AUX);
        saver.close();

        assertTrue(saves.finished.await(5, TimeUnit.SECONDS));
        assertEquals(1, saves.saved.size());
        assertEquals(1, saver.currentFrame.extras.get(1807));
        // The fused image keeps the main camera as its capture stage.
        assertEquals(CameraRole.MAIN, saver.currentFrame.captureStage);
    }

    @Test
    public void nightHdrCommandSavesTheNewestOfSeveralFrames() throws Exception {
        // The command is built like the savers and is checked by the same session counts.
        NightHdrCaptureCommand command = new NightHdrCaptureCommand(new ImagePipeline(),
                new Rect(0, 0, 64, 48), MoreExecutors.directExecutor(), saves.session(1),
                DialogState.CLOCKWISE_0, null);
        command.startSession(params(-510, config((byte) 0)));
        command.onCaptureStart();
        // Two frames arrive before close: only the newest is kept and processed.
        add(command, 1000L, 2000L);
        command.close();

        assertTrue(saves.finished.await(5, TimeUnit.SECONDS));
        assertEquals(1, saves.saved.size());
        // 2000 is the later of the two frames that were added.
        assertEquals(2000L, command.yuvImage.timestamp);
    }

    /** A night saver for two frames at 0 and -2 EV, its capture started. */
    private SuperNightImageSaver nightSaver() {
        SuperNightImageSaver saver = new SuperNightImageSaver(new ImagePipeline(),
                new Rect(0, 0, 64, 48), MoreExecutors.directExecutor(), saves.session(1),
                DialogState.CLOCKWISE_0, null);
        saver.startSession(params(-255, 2, -253, config((byte) 0), -254, "tuning", -252, 800,
                -251, new ArrayList<>(Arrays.asList(0f, -2f))));
        // Capture is marked as started before the helper returns, so tests can add frames right
        // away.
        saver.onCaptureStart();
        return saver;
    }

    private static OneCamCharImpl config(byte layout) {
        // A back-facing camera whose vendor layout byte is the given value, as the savers read it.
        return CaptureFixtures.config(CameraCharacteristics.LENS_FACING,
                CameraCharacteristics.LENS_FACING_BACK, CameraVendorKeys.cameraLayout, layout);
    }

    /** Adds a 64x48 frame at each timestamp, with an ISO 100 capture result. */
    private static void add(ImageProcessor saver, long... timestamps) {
        // Every frame gets its own completed ISO 100 result.
        for (long timestamp : timestamps) {
            saver.addFullSizeImage(new YuvFrame(64, 48, timestamp), Futures.immediateFuture(result(100)));
        }
    }
}
