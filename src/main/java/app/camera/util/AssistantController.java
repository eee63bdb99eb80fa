/*
 * Tracks whether the camera was started by a voice or assistant-style intent and answers launch
 * questions (facing, timer, motion picture, pro camera, still image) from the saved intent.
 * onNewIntent saves qualifying intents under intentLock and applies a temporary motion-setting
 * override; release undoes that override and clears the intent. The override changes the shared
 * settings store and keeps the previous value in a Releasable, so release must run before the
 * user's own motion preference is back in place.
 */
package app.camera.util;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import app.camera.defaults.SettingsStore;
import app.camera2.CameraControl;
import app.camera3.AppHolder;
import common.Releasable;
import logging.Log2;
import logging.Log2.LogTag;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is for motion specific operation. Like force turn on motion.
 */
public class AssistantController {
    private static final LogTag logger = new LogTag("GoogleAssistantController");
    /**
     * Generated at class load from an Object's string form rather than a fixed literal, so only
     * intents built with this exact value can set this flag.
     */
    public static final String voiceQueryKey = new Object().toString();
    private static AssistantController instance;

    /**
     * Guards applyMotionOverride so it runs once per launch; release sets it back to false.
     */
    AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Restores the motion preference captured before the override; null when no override was
     * applied.
     */
    private Releasable motionRestorer;
    private boolean voiceLaunched = false;
    private boolean voiceQueryFromExtra = false;

    private Intent launchIntent = null;
    private final Object intentLock = new Object();

    /**
     * Held weakly, so the override and its restore are skipped if the settings store has been
     * collected.
     */
    private WeakReference<SettingsStore> cameraRef;

    private AssistantController() {
        cameraRef = new WeakReference<>(AppHolder.getInstance().getSettingsStore());
    }

    public static AssistantController getInstance() {
        if (instance == null) {
            instance = new AssistantController();
        }
        return instance;
    }

    private void logExtras(Bundle bundle) {
        if (bundle == null) return;

        for (String key : bundle.keySet()) {
            Log2.i(logger, "\t" + key + ": " + bundle.get(key));
        }
    }

    /**
     * The two action checks compare the same intent action, so at most one branch runs: a
     * motion-picture launch forces pref_camera_motion on, a still-image launch forces it off, and
     * each first captures the current value for the restorer.
     */
    public void applyMotionOverride() {
        if (started.get()) return;
        if (cameraRef != null && cameraRef.get() != null) {
            if (isMotionPicture()) {
                Log2.i(logger, "turn on motion temporary if needed");
                boolean restoreMotionState = cameraRef.get().getBoolean("default_scope", "pref_camera_motion", false);
                motionRestorer = new Releasable() {
                    @Override
                    public void close() {
                        if (cameraRef != null && cameraRef.get() != null) {
                            Log2.i(logger, "restore motion state");
                            cameraRef.get().set("default_scope", "pref_camera_motion", restoreMotionState);
                        }
                    }
                };
                cameraRef.get().set("default_scope", "pref_camera_motion", true);
            }
            if (isStillImage()) {
                Log2.i(logger, "turn off motion temporary if needed");
                boolean restoreMotionState = cameraRef.get().getBoolean("default_scope", "pref_camera_motion", false);
                motionRestorer = new Releasable() {
                    @Override
                    public void close() {
                        if (cameraRef != null && cameraRef.get() != null) {
                            Log2.i(logger, "restore motion state");
                            cameraRef.get().set("default_scope", "pref_camera_motion", restoreMotionState);
                        }
                    }
                };
                cameraRef.get().set("default_scope", "pref_camera_motion", false);
            }
        }
        synchronized (started) {
            started.set(true);
        }
    }

    public CameraControl.CameraFacing getFacing() {
        if (launchIntent == null) {
            return CameraControl.CameraFacing.BACK;
        }
        // Extras are non-null here because onNewIntent only saves intents whose extras exist; a
        // missing flag means the back camera.
        return launchIntent.getExtras().getBoolean("com.google.assistant.extra.USE_FRONT_CAMERA", false)
                ? CameraControl.CameraFacing.FRONT : CameraControl.CameraFacing.BACK;
    }

    public int getTimerSeconds() {
        if (launchIntent == null) {
            return 3;
        }
        // Falls back to 3 seconds both when nothing was saved and when the extra is absent.
        return launchIntent.getExtras().getInt("com.google.assistant.extra.TIMER_DURATION_SECONDS", 3);
    }

    public void onNewIntent(Intent intent) {
        synchronized (intentLock) {
            // An intent qualifies if it has extras and either voice flag is true or its action is
            // one of the two custom actions; a plain still-image intent without a voice flag is
            // not saved, so isStillImage then stays false.
            if (intent != null && intent.getExtras() != null
                    && (intent.getExtras().getBoolean(voiceQueryKey, false)
                    || intent.getExtras().getBoolean("isVoiceQuery", false)
                    || "com.hmdglobal.action.CAMERA_MOTION_PICTURE".equals(intent.getAction())
                    || "com.hmdglobal.action.CAMERA_PROCAMERA".equals(intent.getAction()))) {
                voiceLaunched = true;
                voiceQueryFromExtra = intent.getExtras().getBoolean(voiceQueryKey, false);
                // save intent
                launchIntent = intent;

                // Runs inside intentLock so the settings override sees the intent just saved.
                applyMotionOverride();
                Log2.i(logger, "Launch From Voice Command: " + intent.getAction());
                logExtras(intent.getExtras());
            } else {
                // A non-qualifying intent clears the launch state but leaves any active motion
                // override in place until release.
                voiceLaunched = false;
                voiceQueryFromExtra = false;
                launchIntent = null;
            }
        }
    }

    public boolean isAssistantLaunch() {
        return isMotionPicture() || isProCamera();
    }

    public boolean isMotionLaunch() {
        return isMotionPicture();
    }

    public boolean isVoiceLaunch() {
        if (launchIntent == null) {
            return false;
        }
        // leaveAssistant clears this flag while keeping launchIntent, so after it this returns
        // false but the action-based checks still answer from the saved intent.
        return voiceLaunched;
    }

    public boolean isMotionPicture() {
        if (launchIntent == null) {
            return false;
        }
        return "com.hmdglobal.action.CAMERA_MOTION_PICTURE".equals(launchIntent.getAction());
    }

    public boolean isCameraOpenOnly() {
        if (launchIntent == null) {
            return true;
        }
        // Only launches carrying voiceQueryKey can ask for more than opening the camera; all
        // others report open-only.
        if (!voiceQueryFromExtra) {
            return true;
        }
        return launchIntent.getExtras().getBoolean("com.google.assistant.extra.CAMERA_OPEN_ONLY", false);
    }

    public boolean isProCamera() {
        if (launchIntent == null) {
            return false;
        }
        return "com.hmdglobal.action.CAMERA_PROCAMERA".equals(launchIntent.getAction());
    }

    public boolean isStillImage() {
        if (launchIntent == null) {
            return false;
        }
        return MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(launchIntent.getAction());
    }

    public void leaveAssistant() {
        Log2.i(logger, "leaveAssistant");
        // set voice flag as no voice voice launching.
        synchronized (intentLock) {
            voiceLaunched = false;
            voiceQueryFromExtra = false;
        }
    }

    /**
     * Closing the restorer writes back the captured motion value; resetting started lets the next
     * launch apply a new override.
     */
    public void release() {
        if (motionRestorer != null) {
            motionRestorer.close();
            motionRestorer = null;
        }
        synchronized (started) {
            started.set(false);
        }
        launchIntent = null;
    }
}
