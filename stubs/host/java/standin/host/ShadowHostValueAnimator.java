/*
 * Host: the phone's animators. Robolectric's own ValueAnimator shadow turns an infinite repeat
 * count into one repeat; on a phone an infinitely repeating animator (night's progress spinner)
 * runs until the app cancels it. This shadow keeps the count as set, and such an animator takes
 * its frames one display frame (16 ms of the clock) apart, as the phone's vsync gives them, so
 * that Robolectric's idle, which runs the frames it asks for at once, ends between two of them.
 * StartApp's and the tests' looper runs are bounded in time, so an endless animation holds neither.
 */
package standin.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.animation.AnimationHandler;
import android.animation.ValueAnimator;
import android.view.Choreographer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowValueAnimator;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(ValueAnimator.class)
public class ShadowHostValueAnimator extends ShadowValueAnimator {
    private static final long FRAME_MS = 16;

    /** Per thread (as the animators' own handler): frames a display frame apart. */
    private static final ThreadLocal<AnimationHandler> ENDLESS = ThreadLocal.withInitial(() -> {
        AnimationHandler handler = new AnimationHandler();
        handler.setProvider(new AnimationHandler.AnimationFrameCallbackProvider() {
            @Override
            public void postFrameCallback(Choreographer.FrameCallback callback) {
                Choreographer.getInstance().postFrameCallbackDelayed(callback, FRAME_MS);
            }

            @Override
            public void postCommitCallback(Runnable runnable) {
                Choreographer.getInstance().postCallback(Choreographer.CALLBACK_COMMIT, runnable, null);
            }

            @Override
            public long getFrameTime() {
                return Choreographer.getInstance().getFrameTime();
            }

            @Override
            public long getFrameDelay() {
                return Choreographer.getFrameDelay();
            }

            @Override
            public void setFrameDelay(long delay) {
                Choreographer.setFrameDelay(delay);
            }
        });
        return handler;
    });

    @RealObject
    private ValueAnimator realObject;

    @Implementation
    @Override
    protected void setRepeatCount(int count) {
        reflector(Animator.class, realObject).setRepeatCount(count);
        if (count == ValueAnimator.INFINITE) {
            realObject.setAnimationHandler(ENDLESS.get());
        }
    }

    @ForType(ValueAnimator.class)
    interface Animator {
        @Direct
        void setRepeatCount(int count);
    }
}
