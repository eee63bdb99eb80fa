/*
 * Builds CameraControllerImpl with nearly every dependency null and only two LiveData sources, the
 * AF state and the face results, each wrapping a BooleanValueProvider. One direct executor is
 * shared by the controller and every LiveData. Each provider update therefore reaches the
 * listeners on the test thread before update returns, and the assertions need no waiting.
 * Listeners are set first, then the providers are pushed and the collected lists checked.
 */
package app.camera.capture2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;

import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import app.camera2.CameraControl;
import async.CompositeDisposable;
import async.LiveData;
import observable.BooleanValueProvider;

/**
 * The camera's metadata values reach the listeners set on its CameraControl: AF states as the
 * listener's AF state, and a repeated face result only once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraControllerImplTest {
    /**
     * Runs each task inline on the calling thread, so nothing is queued for later.
     */
    private final Executor direct = MoreExecutors.directExecutor();

    private <T> LiveData<T> live(BooleanValueProvider<T> provider) {
        return new LiveData<>(provider, direct);
    }

    @Test
    public void afStateAndFacesReachTheListeners() {
        BooleanValueProvider<Integer> afState = new BooleanValueProvider<>(0);
        BooleanValueProvider<Face[]> faces = new BooleanValueProvider<>(null);
        CameraControllerImpl camera = new CameraControllerImpl(new CompositeDisposable(), null, null,
                null, null, direct, live(afState), null, null, null, null, null, null, null, null,
                null, null, null, null, null, live(faces), null, null, null, null, null, 1.0f,
                null, CameraControl.CameraFacing.BACK, null);

        final List<CameraControl.AfState> states = new ArrayList<>();
        camera.setFocusStateListener(new CameraControl.FocusStateListener() {
            @Override
            public void onFocusStateChanged(CameraControl.AfState state, long lensDistance) {
                states.add(state);
            }
        });
        final List<Face[]> detected = new ArrayList<>();
        camera.setFaceListener(new CameraControl.FaceListener() {
            @Override
            public void onFacesDetected(Face[] faceRects) {
                detected.add(faceRects);
            }
        });

        // Two AF updates give two listener calls: PASSIVE_SCAN comes out as PASSIVE_SCAN and
        // FOCUSED_LOCKED as ACTIVE_FOCUSED.
        afState.update(CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN);
        afState.update(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
        Face[] result = new Face[0];
        // The same array instance is pushed twice, and the listener is expected to hear it only
        // once.
        faces.update(result);
        faces.update(result);

        assertEquals(2, states.size());
        assertEquals(CameraControl.AfState.PASSIVE_SCAN, states.get(0));
        assertEquals(CameraControl.AfState.ACTIVE_FOCUSED, states.get(1));
        assertEquals(1, detected.size());

        // A cleared listener hears nothing more.
        camera.setFaceListener(null);
        // A new array, unlike the repeated one above, so only the cleared listener keeps the count
        // at one.
        faces.update(new Face[0]);
        assertEquals(1, detected.size());
    }
}
