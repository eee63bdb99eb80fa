/*
 * Checks AfTriggerTracker, which takes capture results one at a time through update and answers
 * through awaitResultTimeout whether the autofocus scan ended focused. Each result pairs a frame
 * number and an AF state with a real CaptureRequest that carries an AF trigger value. This lets
 * the tracker see both the trigger that was sent and the state that came back. The requests are
 * built from a camera opened on Robolectric's shadow CameraManager.
 */
package app.camera.focus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import app.frame.CaptureResultInfo;
import app.frame.ResultRecorder;

/**
 * A tap-to-focus scan ends on the first locked AF state from the frame of its START trigger on;
 * a locked state before the trigger does not end it, and a not-focused lock reports failure.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AfTriggerTrackerTest {

    /**
     * One tracker is fed three frames in order. Frame 1 locks with no trigger yet, frame 2 carries
     * START, and frame 3 locks; only the frame 3 lock may end the scan.
     */
    @Test
    public void scanEndsOnLockAfterTrigger() throws Exception {
        CameraDevice camera = openCamera();
        CaptureRequest idle = request(camera, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        CaptureRequest start = request(camera, CaptureRequest.CONTROL_AF_TRIGGER_START);

        AfTriggerTracker tracker = new AfTriggerTracker();
        tracker.update(result(1, idle, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED));
        try {
            // The short wait has to time out; returning a value here would mean the frame 1 lock
            // ended a scan that was never triggered.
            tracker.awaitResultTimeout(10, TimeUnit.MILLISECONDS);
            fail("a lock before the trigger ended the scan");
        } catch (TimeoutException expected) {
        }
        // Frame 2 carries the START trigger, and its ACTIVE_SCAN state is not a lock, so it ends
        // nothing.
        tracker.update(result(2, start, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN));
        // Frame 3's own request is idle, so the tracker has to remember the trigger seen on frame
        // 2 rather than need it on the locking frame.
        tracker.update(result(3, idle, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED));
        assertTrue(tracker.awaitResultTimeout(1, TimeUnit.SECONDS));

        // A fresh tracker, so nothing from the first scan carries over.
        AfTriggerTracker failed = new AfTriggerTracker();
        // START and NOT_FOCUSED_LOCKED arrive on the same frame, so the trigger's own frame
        // already counts, and the unfocused lock makes the wait return false.
        failed.update(result(4, start, CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED));
        assertFalse(failed.awaitResultTimeout(1, TimeUnit.SECONDS));
    }

    /**
     * Registers camera "0" with default characteristics, opens it with a main-looper handler, then
     * idles that looper so onOpened has run before the reference is read; without the idle, get
     * would still return null.
     */
    private static CameraDevice openCamera() {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        final AtomicReference<CameraDevice> opened = new AtomicReference<>();
        try {
            manager.openCamera("0", new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice camera) { opened.set(camera); }
                @Override public void onDisconnected(CameraDevice camera) { }
                @Override public void onError(CameraDevice camera, int error) { }
            }, new Handler(Looper.getMainLooper()));
        } catch (Exception e) {
            // Checked exceptions from openCamera are rethrown as AssertionError so the helper
            // declares none.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return opened.get();
    }

    /**
     * A TEMPLATE_PREVIEW request whose AF trigger is set to the given value.
     */
    private static CaptureRequest request(CameraDevice camera, int trigger) throws Exception {
        CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, trigger);
        return builder.build();
    }

    /**
     * Answers only the frame number, a sequence id of 0 and the AF state for CONTROL_AF_STATE,
     * with null for every other key. The request is wrapped in a ResultRecorder so the tracker can
     * read the trigger from it.
     */
    private static CaptureResultInfo result(final long frame, final CaptureRequest request,
            final int afState) {
        return new CaptureResultInfo() {
            @Override public long getFrameNumber() { return frame; }
            @Override public int getSequenceId() { return 0; }
            @SuppressWarnings("unchecked")
            @Override public <T> T get(CaptureResult.Key<T> key) {
                // The unchecked cast holds because CONTROL_AF_STATE is an Integer key.
                return key.equals(CaptureResult.CONTROL_AF_STATE) ? (T) Integer.valueOf(afState) : null;
            }
            @Override public ResultRecorder getRequest() { return new ResultRecorder(request); }
        };
    }
}
