package app.camera.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Base of the app's activities. The lifecycle callbacks are handed on to the *Tasks hooks, which
 * subclasses override instead of the callbacks themselves.
 */
public abstract class BaseActivity extends Activity {
    private boolean showWhenLocked = false;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateTasks(savedInstanceState);
    }

    @Override
    protected final void onStart() {
        super.onStart();
        onStartTasks();
    }

    @Override
    protected final void onResume() {
        super.onResume();
        checkExpansionFile();
        onResumeTasks();
    }

    @Override
    protected final void onPause() {
        onPauseTasks();
        super.onPause();
    }

    @Override
    protected final void onStop() {
        onStopTasks();
        super.onStop();
    }

    @Override
    protected final void onDestroy() {
        onDestroyTasks();
        super.onDestroy();
    }

    protected void onCreateTasks(Bundle savedInstanceState) {
    }

    protected void onStartTasks() {
    }

    protected void onResumeTasks() {
    }

    protected void onPauseTasks() {
    }

    protected void onStopTasks() {
    }

    protected void onDestroyTasks() {
    }

    /**
     * Runs at each resume, before onResumeTasks. Activities that need the expansion file mounted
     * check it here; the others need nothing.
     */
    protected void checkExpansionFile() {
    }

    @Override
    public void setShowWhenLocked(boolean showWhenLocked) {
        super.setShowWhenLocked(showWhenLocked);
        this.showWhenLocked = showWhenLocked;
    }

    /** Whether this activity was set to show over the lock screen. */
    protected boolean isActivityOnLockScreen() {
        return showWhenLocked;
    }

    protected boolean isKeyguardLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }
}
