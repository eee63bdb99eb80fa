/*
 * Builds every collaborator of the state machine as a reflection proxy through fake. Each proxy
 * answers a call by looking its method name up in a map, so only getters a test puts in a map
 * return anything. The first test starts from ParametersImpl while the module holds a
 * ThumbnailBytes stash, then dispatches ShownEvent. The second starts straight in PhotoReviewState
 * with absent bytes, then dispatches PauseEvent. Both finish by reading the module's callbacks to
 * see what is left stashed.
 */
package app.camera.state;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.common.base.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import app.camera.PictureSaver;
import app.camera.module.CameraContext;
import app.camera.module.CaptureSession;
import app.camera.module.OpenedCamera;
import app.camera.module.PhotoModule;
import app.camera.module.ThumbnailBytes;
import app.camera.module.VideoPreviewTarget;
import app.camera.statemachine.StateContext;
import app.camera.statemachine.StateMachine;
import app.camera.video.PhotoModeUi;
import app.camera2.CameraControl;
import app.model.PauseEvent;
import app.model.ShownEvent;
import async.Scheduler;
import lifecycle.ComponentHolder;

/**
 * A picture stashed on the module by a pause is reviewed again on the next start, and Done hands
 * its bytes to the intent's caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoReviewStateTest {

    @Test
    public void stashedPictureIsReviewedAgainAndDoneReturnsItsBytes() {
        byte[] jpeg = {1, 2, 3};
        // A one-slot array lets the consumer lambda store the bytes it receives.
        byte[][] returned = new byte[1][];
        PhotoModule module = new PhotoModule();
        // Puts the stash that a pause would leave, with the JPEG as the second constructor
        // argument.
        module.setCallbacks(new ThumbnailBytes(null, jpeg));

        Map<String, Object> legacy = new HashMap<>();
        // The bytes handed back come through this consumer, which keeps them in returned.
        legacy.put("getFrameConsumer", (Consumer<byte[]>) data -> returned[0] = data);
        Map<String, Object> context = new HashMap<>();
        context.put("getModule", module);
        context.put("getLegacyStore", fake(app.camera3.CameraContext.class, legacy));
        Map<String, Object> opened = new HashMap<>();
        opened.put("getCamera", fake(CameraControl.class, new HashMap<>()));
        Map<String, Object> session = new HashMap<>();
        // Providers are returned wrapped in ComponentHolder.
        session.put("getContextProvider", new ComponentHolder<>(fake(CameraContext.class, context)));
        session.put("getVideoProvider", new ComponentHolder<>(fake(OpenedCamera.class, opened)));
        session.put("getPictureSaver", fake(PictureSaver.class, new HashMap<>()));
        session.put("getModeUi", fake(PhotoModeUi.class, new HashMap<>()));
        session.put("getSettings", Scheduler.create());

        StateMachine machine = new StateMachine();
        Map<String, Object> previous = new HashMap<>();
        // getContext answers with the machine itself, so a state that asks its context for the
        // machine gets this one.
        previous.put("getContext", machine);
        machine.start(ParametersImpl.create(fake(StateContext.class, previous),
            new ComponentHolder<>(fake(CaptureSession.class, session))));
        // The review state takes the stash off the module as it enters.
        assertNull(module.getCallbacks());

        // ShownEvent is the event after which the bytes are expected at the consumer.
        machine.dispatch(new ShownEvent());
        // Compared by content, so the same three bytes must come back.
        assertArrayEquals(jpeg, returned[0]);
    }

    @Test
    public void pauseBeforeTheBytesArriveLeavesReviewWithNothingStashed() {
        PhotoModule module = new PhotoModule();
        Map<String, Object> context = new HashMap<>();
        context.put("getModule", module);
        Map<String, Object> session = new HashMap<>();
        session.put("getContextProvider", new ComponentHolder<>(fake(CameraContext.class, context)));
        // This session answers getPhotoProvider rather than getVideoProvider, and its context has
        // no getLegacyStore; any other lookup returns null.
        session.put("getPhotoProvider", new ComponentHolder<>(fake(VideoPreviewTarget.class, new HashMap<>())));
        session.put("getPictureSaver", fake(PictureSaver.class, new HashMap<>()));
        session.put("getModeUi", fake(PhotoModeUi.class, new HashMap<>()));
        session.put("getSettings", Scheduler.create());
        // The same holder goes into the parameters and directly into PhotoReviewState.newInstance.
        ComponentHolder<CaptureSession> holder = new ComponentHolder<>(fake(CaptureSession.class, session));

        StateMachine machine = new StateMachine();
        Map<String, Object> previous = new HashMap<>();
        previous.put("getContext", machine);
        ParametersImpl ready = ParametersImpl.create(fake(StateContext.class, previous), holder);
        // The preview frame is shown for review; the JPEG bytes are still on their way.
        machine.start(PhotoReviewState.newInstance(ready, holder, null, Optional.<byte[]>absent()));

        // The pause arrives while review is still waiting for the bytes.
        machine.dispatch(new PauseEvent());
        // Nothing to review again on the next start.
        assertNull(module.getCallbacks());
    }

    /**
     * Proxy.newProxyInstance only accepts interface types. Every call returns answers.get of the
     * method name whatever its arguments, so overloads share one answer and unlisted methods
     * return null.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> answers.get(method.getName()));
    }
}
