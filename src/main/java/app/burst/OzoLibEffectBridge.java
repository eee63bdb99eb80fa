/*
 * Reflective wrapper over the library AudioEffect class used by OzoManager in mode 2. Unlike the
 * mode 1 bridge it probes nothing: each call looks its method up by name and reports failure as
 * null or false. createEffect calls the static create(int) factory. setEnabled and setOzoSessionId
 * invoke methods on that effect and return true only for AudioEffect.SUCCESS.
 */
package app.burst;

import android.media.audiofx.AudioEffect;

import logging.Log2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OzoLibEffectBridge {
    private static final Log2.LogTag tag = new Log2.LogTag("OzoAudioEffect");
    private Class effectClass;

    public OzoLibEffectBridge() throws ClassNotFoundException {
        // When this throws, OzoManager logs it and leaves effectLib null, so isReady returns
        // false.
        effectClass = Class.forName("com.android.ozoaudio.lib.OzoAudioEffect");
    }

    public static boolean isAvailable() {
        try {
            Class.forName("com.android.ozoaudio.lib.OzoAudioEffect");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public AudioEffect createEffect(int sessionId) {
        Log2.info(tag, "create() - audioSession:" + sessionId);
        try {
            Method m = effectClass.getMethod("create", int.class);
            Object effect = m.invoke(null, sessionId);

            // A null or non-AudioEffect result falls through to return null.
            if (effect instanceof AudioEffect) {
                return (AudioEffect) effect;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean setEnabled(AudioEffect audioEffect, boolean enabled) {
        Log2.info(tag, "setEnabled() - audioEffect: " + audioEffect + ", enabled:" + enabled);
        try {
            Method m = effectClass.getMethod("setEnabled", boolean.class);
            // The reflected setEnabled returns an int status here, which is compared with SUCCESS
            // rather than used directly.
            int status = (int) m.invoke(audioEffect, enabled);
            return status == AudioEffect.SUCCESS;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Binds the effect to an OzoAudio session id, which OzoManager takes from
     * OzoAudioBridge.getSessionId.
     */
    public boolean setOzoSessionId(AudioEffect audioEffect, int id) {
        Log2.info(tag, "setDevice() - audioEffect: " + audioEffect + ", sessionId:" + id);
        try {
            Method m = effectClass.getMethod("setOzoSessionId", int.class);
            // Whatever id the caller passes is forwarded unchanged, including the 0 or -1 that
            // getSessionId returns on failure.
            int status = (int) m.invoke(audioEffect, id);
            return status == AudioEffect.SUCCESS;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
    }
}
