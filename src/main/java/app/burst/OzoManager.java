/*
 * Picks one effect path per process and builds a recording effect on it when an unprocessed
 * recording starts. isFeatureEnabled reads feature flags once and caches the mode in a static
 * field. The singleton's constructor reads per-camera ids from resources and creates either the
 * mode 1 bridge or the two mode 2 bridges. attachEffect waits for the first UNPROCESSED recording,
 * builds the effect through buildEffect for the given facing and orientation, and completes a
 * future with a Releasable that undoes it. isReady, isEffectSupported and isWnrEnabled report what
 * the chosen path can do.
 */
package app.burst;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;

import com.hmdglobal.app.camera.R;

import logging.Log2;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera2.CameraControl;

import app.camera3.FeatureFlags;

import common.Releasable;

public class OzoManager {
    private static final Log2.LogTag tag = new Log2.LogTag("OZOManager");
    private static OzoManager instance = null;
    /**
     * Device id strings per camera and orientation; getDeviceId picks one for mode 1 when setID is
     * not available.
     */
    private final String mainLandscapeId;
    private final String mainRotatedLandscapeId;
    private final String mainPortraitId;
    private final String selfieLandscapeId;
    private final String selfieRotatedLandscapeId;
    private final String selfiePortraitId;
    /**
     * Mode 2 init values from resources, used when the int init overload is absent.
     */
    private final String defaultDeviceId;
    private final int defaultMicChannel;
    private OzoEffectBridge effectV1;
    private OzoLibEffectBridge effectLib;
    private OzoAudioBridge audioBridge;
    /**
     * Guards singleton creation in getInstance.
     */
    private final static Object lock = new Object();

    // -1: Don't check it, 0: Disabled, 1: Enabled(Version 1), 2: Enabled(Version 2)
    public static int mode = -1;

    /**
     * Cleared by isFeatureEnabled for the version 2 without WNR flag; isWnrEnabled then returns
     * false whatever the bridges offer.
     */
    public static boolean wnrSupported = true;

    private OzoManager(Context context) {
        Resources resources = context.getResources();
        mainLandscapeId = resources.getString(R.string.ozo_main_camera_normal_landscape);
        mainRotatedLandscapeId = resources.getString(R.string.ozo_main_camera_rotated_landscape);
        mainPortraitId = resources.getString(R.string.ozo_main_camera_portrait_mode);
        selfieLandscapeId = resources.getString(R.string.ozo_selfie_camera_normal_landscape);
        selfieRotatedLandscapeId = resources.getString(R.string.ozo_selfie_camera_rotated_landscape);
        selfiePortraitId = resources.getString(R.string.ozo_selfie_camera_portrait_mode);
        defaultDeviceId = resources.getString(R.string.ozo_v2_default_device_id);
        defaultMicChannel = resources.getInteger(R.integer.ozo_v2_default_mic_channel);

        // Returns early with every bridge null, so isReady is false and attachEffect returns null.
        if (!isFeatureEnabled()) {
            Log2.warn(tag, "This feature is disabled.");
            return;
        }

        try {
            // mode is 1 or 2 here because isFeatureEnabled passed, so the else branch serves mode
            // 2.
            if (mode == 1) {
                effectV1 = new OzoEffectBridge();
            } else {
                effectLib = new OzoLibEffectBridge();
                audioBridge = new OzoAudioBridge();
            }
        } catch (ClassNotFoundException e) {
            Log2.error(tag, "OzoAudioEffect is not found.");
        }

    }

    /**
     * Returns null when no effect could be made; in mode 1 it also releases an effect that fails
     * to enable.
     */
    private AudioEffect buildEffect(int audioSessionId,
                                    final CameraControl.CameraFacing facing, int deviceOrientation, boolean enabled) {
        AudioEffect audioEffect = null;
        if (mode == 1) {
            audioEffect = effectV1.createEffect(audioSessionId);

            if (audioEffect == null) {
                Log2.error(tag, "Error when initialize Ozo effect");
                return null;
            }

            // Prefers a numeric channel through setID, else the device id string for the same
            // facing and orientation; for example BACK at 90 gives setEffectId(effect, 2), or
            // setDeviceId with mainRotatedLandscapeId.
            if (effectV1.isIdSupported()) {
                effectV1.setEffectId(audioEffect, getMicChannel(facing, deviceOrientation));
            } else {
                effectV1.setDeviceId(audioEffect, getDeviceId(facing, deviceOrientation));
            }

            // The id and WNR results are ignored; only setEnabled(true) below decides whether the
            // effect is kept.
            effectV1.setWnrEnabled(audioEffect, enabled);

            int status = audioEffect.setEnabled(true);
            if (status != AudioEffect.SUCCESS) {
                Log2.error(tag, "Error when creating Ozo effect: " + status);
                audioEffect.release();
                return null;
            }
        } else {
            // The session is created before the effect so its id can be bound to it below; init
            // tries the int overload, then String, and uses the String plus int form when neither
            // single-argument form was found.
            audioBridge.createOzoAudio(audioSessionId);
            if (audioBridge.hasInitIntParam()) {
                audioBridge.initWithId(getMicChannel(facing, deviceOrientation));
            } else if (audioBridge.hasInitStringParam()) {
                // Uses the fixed default device id from resources, not one derived from facing or
                // orientation.
                audioBridge.initWithDeviceId(defaultDeviceId);
            } else {
                audioBridge.initWithDeviceAndMic(defaultDeviceId, defaultMicChannel);
            }
            audioEffect = effectLib.createEffect(audioSessionId);
            if (audioEffect != null) {
                // After binding, the effect is enabled, the session applies it, WNR is set and the
                // session prepared; none of these results is checked, so a non-null effect is
                // returned even if a step failed.
                effectLib.setOzoSessionId(audioEffect, audioBridge.getSessionId());
                effectLib.setEnabled(audioEffect, true);
                audioBridge.applyEffect();
                audioBridge.setWnrEnabled(enabled);
                audioBridge.prepareSession();
            } else {
                // The session opened by createOzoAudio is still released later, because
                // attachEffect builds its Releasable even when this returns null.
                Log2.error(tag, "OZO audio effect create failed");
            }
        }
        return audioEffect;
    }

    private String getDeviceId(CameraControl.CameraFacing facing, int deviceOrientation) {
        Log2.debug(tag, "getDeviceId: facing = " + facing + ", deviceOrientation = " + deviceOrientation);
        // Orientations 0 and 180 share the portrait id, 90 picks the rotated landscape id and 270
        // the normal landscape id; any other value, such as 45, leaves the switch and falls back
        // to mainPortraitId.
        switch (facing) {
            case FRONT: {
                switch (deviceOrientation) {
                    case 0:
                    case 180:
                        return selfiePortraitId;
                    case 90:
                        return selfieRotatedLandscapeId;
                    case 270:
                        return selfieLandscapeId;
                }
                break;
            }
            case BACK: {
                switch (deviceOrientation) {
                    case 0:
                    case 180:
                        return mainPortraitId;
                    case 90:
                        return mainRotatedLandscapeId;
                    case 270:
                        return mainLandscapeId;
                }
                break;
            }
        }

        Log2.warn(tag, "getDeviceId: Can't find, and use the default one.");
        return mainPortraitId;
    }

    // Mic channel id per camera facing and device orientation
    private int getMicChannel(CameraControl.CameraFacing facing, int deviceOrientation) {
        Log2.debug(tag, "getDeviceId: facing = " + facing + ", deviceOrientation = " + deviceOrientation);
        // Same layout as getDeviceId with numbers: FRONT gives 4, 6 and 5 and BACK gives 3, 2 and
        // 1 for 0 or 180, 90 and 270; FRONT at 270 returns 5, while BACK at 45 falls through and
        // returns 3.
        switch (facing) {
            case FRONT: {
                switch (deviceOrientation) {
                    case 0:
                    case 180:
                        return 4;
                    case 90:
                        return 6;
                    case 270:
                        return 5;
                }
                break;
            }
            case BACK: {
                switch (deviceOrientation) {
                    case 0:
                    case 180:
                        return 3;
                    case 90:
                        return 2;
                    case 270:
                        return 1;
                }
                break;
            }
        }

        Log2.warn(tag, "getDeviceId: Can't find, and use the default one.");
        return 3;
    }

    public static
    OzoManager getInstance(Context context) {
        // Built once from the application context, so the singleton keeps no reference to the
        // caller; later calls ignore their argument.
        synchronized (lock) {
            if (instance == null) {
                instance = new OzoManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Checks whether the OZO effect classes are available for the current mode.
     * @return true if they are available, otherwise false.
     */
    public static boolean isEffectSupported() {
        // Mode 2 needs both library classes present; mode 1 needs only the effect class.
        if (!isFeatureEnabled()) return false;
        else if (mode == 1) return OzoEffectBridge.isAvailable();
        else if (mode == 2 && OzoLibEffectBridge.isAvailable() && OzoAudioBridge.isAvailable())
            return true;
        return false;
    }

    public static boolean isFeatureEnabled() {
        // Initial check the feature flag and the version of camera OZO
        if (mode == -1) {
            // Runs only while mode is -1, in this order; the 1002 test comes first, so when it
            // passes the device gets mode 2 with wnrSupported cleared and 1001 is never checked,
            // and with neither version the result is mode 1.
            if (!FeatureFlags.getInstance().hasFeature("com.hmdglobal.android.feature.OZO_EXPERIENCE")) {
                Log2.warn(tag, "This feature is disabled.");
                mode = 0;
            } else if (FeatureFlags.getInstance().hasFeatureVersion("com.hmdglobal.feature.camera.OZO_SUPPORTED", 1002)) {
                Log2.warn(tag, "This feature is enabled with version 2 without wnr.");
                mode = 2;
                wnrSupported = false;
            } else if (FeatureFlags.getInstance().hasFeatureVersion("com.hmdglobal.feature.camera.OZO_SUPPORTED", 1001)) {
                Log2.warn(tag, "This feature is enabled with version 2.");
                mode = 2;
            } else {
                Log2.warn(tag, "This feature is enabled.");
                mode = 1;
            }
        }

        // Later calls return the cached mode without reading the flags again.
        return mode > 0;
    }

    public com.google.common.util.concurrent.SettableFuture<Releasable> attachEffect(
            Context context, CameraControl.CameraFacing facing, int deviceOrientation, boolean enabled, EffectCallback callback) {
        // Returns null, not a future, when the bridges for the current mode were not built.
        if (!isReady()) return null;
        com.google.common.util.concurrent.SettableFuture<Releasable> closerFuture = com.google.common.util.concurrent.SettableFuture.create();

        // only create effect when receive once AudioSourceCallback
        AtomicBoolean created = new AtomicBoolean(false);

        final android.media.AudioManager audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerAudioRecordingCallback(
                new android.media.AudioManager.AudioRecordingCallback() {
                    @Override
                    public void onRecordingConfigChanged(
                            List<android.media.AudioRecordingConfiguration> configs) {
                        // Configs are scanned in list order, and the first one with an UNPROCESSED
                        // source gets the effect.
                        for (android.media.AudioRecordingConfiguration config : configs) {
                            int audioSource = config.getClientAudioSource();
                            boolean isCreated = created.get();
                            Log2.debug(tag,"onRecordingConfigChanged: audio source = " + audioSource +
                                    " is created: " + isCreated);
                            if (isCreated) {
                                break;
                            }
                            // only the unprocessed audio source gets the effect
                            if (audioSource != MediaRecorder.AudioSource.UNPROCESSED) {
                                continue;
                            }
                            final int audioSessionId = config.getClientAudioSessionId();
                            final AudioEffect audioEffect = buildEffect(audioSessionId, facing, deviceOrientation, enabled);
                            if (callback != null) {
                                // Reports success or failure; the future is completed in both
                                // cases.
                                callback.onCreated(audioEffect != null);
                            }

                            // Undoes both paths: disables the library effect through its own
                            // setEnabled when effectLib exists, disables and releases the
                            // AudioEffect, and releases the mode 2 session.
                            Releasable closer = new Releasable() {
                                @Override
                                public void close() {
                                    Log2.info(tag, "onRecordingConfigChanged: " +
                                            "close() audioEffect = " + audioEffect);
                                    if (effectLib != null) {
                                        effectLib.setEnabled(audioEffect, false);
                                    }
                                    if (audioEffect != null) {
                                        audioEffect.setEnabled(false);
                                        audioEffect.release();
                                    }
                                    if (audioBridge != null) {
                                        audioBridge.releaseSession();
                                    }
                                }
                            };
                            closerFuture.set(closer);
                            created.set(true);
                            // Unregistering here limits each attachEffect call to one effect; if
                            // no unprocessed recording ever starts, the future stays incomplete
                            // and the callback stays registered.
                            audioManager.unregisterAudioRecordingCallback(this);
                            break;
                        }
                    }
                }, null);
        return closerFuture;
    }

    public boolean isReady() {
        // Mode 2 needs both library bridges; any other mode, including 0, depends on effectV1,
        // which only mode 1 builds.
        return mode == 2 ? effectLib != null && audioBridge != null : effectV1 != null;
    }

    /**
     * Reports whether WNR control is available on the current path, not whether WNR is on: false
     * once the flags cleared wnrSupported, otherwise whether that path's bridge found the WNR
     * methods.
     */
    public boolean isWnrEnabled() {
        if (!wnrSupported) {
            return false;
        }
        if (mode == 2) {
            return effectLib != null && audioBridge != null && audioBridge.hasWindscreenControl();
        }
        return effectV1 != null && effectV1.isWnrSupported();
    }

    public interface EffectCallback {
        void onCreated(boolean success);
    }
}
