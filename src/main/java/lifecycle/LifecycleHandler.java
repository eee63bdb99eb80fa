package lifecycle;

import android.os.Handler;
import android.os.Looper;

/**
 * The main-thread handler of the process lifecycle owner, on which its delayed pause is posted.
 */
final class LifecycleHandler extends Handler {
    final ProcessLifecycleOwner owner;

    LifecycleHandler(ProcessLifecycleOwner owner) {
        super(Looper.getMainLooper());
        this.owner = owner;
    }
}
