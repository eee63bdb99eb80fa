/*
 * Checks, on a Robolectric activity, that DialogManager's orientation lock holds the screen locked
 * even when taken twice, and that one unlock restores the orientation the activity requested
 * before the first lock.
 */
package app.camera3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The orientation lock keeps what the activity asked before it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogManagerTest {

    @Test
    public void unlockGivesBackTheOrientationAskedBeforeTheLock() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DialogManager manager = new DialogManager(activity, new Handler(Looper.getMainLooper()));

        manager.lockOrientation();
        // A second lock while already locked must not save LOCKED as the orientation to restore,
        // or the single unlock would leave the screen locked.
        manager.lockOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        manager.unlockOrientation();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
