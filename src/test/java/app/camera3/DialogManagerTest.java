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

/** Capture orientation is the sensor angle rounded to the nearest quarter turn. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogManagerTest {

    @Test
    public void anglesRoundToTheNearestQuarterTurn() {
        assertEquals(DialogManager.DialogState.CLOCKWISE_0, DialogManager.DialogState.of(44));
        assertEquals(DialogManager.DialogState.CLOCKWISE_90, DialogManager.DialogState.of(46));
        assertEquals(DialogManager.DialogState.CLOCKWISE_0, DialogManager.DialogState.of(350));
        assertEquals(DialogManager.DialogState.CLOCKWISE_270, DialogManager.DialogState.of(-90));
    }

    @Test
    public void unlockGivesBackTheOrientationAskedBeforeTheLock() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DialogManager manager = new DialogManager(activity, new Handler(Looper.getMainLooper()));

        manager.lockOrientation();
        manager.lockOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        manager.unlockOrientation();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
