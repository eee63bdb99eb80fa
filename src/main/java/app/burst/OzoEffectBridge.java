/*
 * Reflective wrapper over an AudioEffect subclass loaded by name, used by OzoManager in mode 1.
 * The constructor records whether enableWnr with disableWnr and setID(int) are public.
 * createEffect calls the static create(int) factory, and the setters invoke methods on the effect
 * it returned. Each setter turns the int status into true only when it equals AudioEffect.SUCCESS.
 * Reflection failures are printed and give null or false.
 */
package app.burst;

import android.media.audiofx.AudioEffect;

import logging.Log2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OzoEffectBridge {
    private static final Log2.LogTag tag = new Log2.LogTag("OzoAudioEffect");
    private Class effectClass;

    private boolean wnrSupported;
    private boolean idSupported;

    /**
     * Throws ClassNotFoundException when the class is absent. Each probe has its own try, so a
     * missing enableWnr or disableWnr does not stop setID from being probed.
     */
    public OzoEffectBridge() throws ClassNotFoundException {
        effectClass = Class.forName("android.media.audiofx.OzoAudioEffect");
        try {
            // Both lookups must succeed; if either throws, the assignment never happens and the
            // flag keeps its default false.
            wnrSupported = effectClass.getMethod("enableWnr") != null
                    && effectClass.getMethod("disableWnr") != null;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        try {
            idSupported = effectClass.getMethod("setID", int.class) != null;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public static boolean isAvailable() {
        try {
            Class.forName("android.media.audiofx.OzoAudioEffect");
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

            // Any result that is not an AudioEffect, including null, falls through to return null.
            if (effect instanceof AudioEffect) {
                return (AudioEffect) effect;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isIdSupported() {
        return idSupported;
    }

    public boolean isWnrSupported() {
        return wnrSupported;
    }

    public boolean setDeviceId(AudioEffect audioEffect, String id) {
        Log2.info(tag, "setDevice() - audioEffect: " + audioEffect + ", id:" + id);
        try {
            // setDevice(String) is not probed in the constructor; when it is absent this prints
            // the exception and returns false.
            Method m = effectClass.getMethod("setDevice", String.class);
            int status = (int) m.invoke(audioEffect, id);
            return status == AudioEffect.SUCCESS;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setEffectId(AudioEffect audioEffect, int id) {
        Log2.info(tag, "setID() - audioEffect: " + audioEffect + ", id:" + id);
        try {
            Method m = effectClass.getMethod("setID", int.class);
            int status = (int) m.invoke(audioEffect, id);
            return status == AudioEffect.SUCCESS;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setWnrEnabled(AudioEffect audioEffect, boolean enabled) {
        Log2.info(tag, "setWNREnabled() - audioEffect: " + audioEffect + ", enabled:" + enabled);
        try {
            // Both methods are looked up before either is invoked, so when disableWnr is missing,
            // enabling also returns false.
            Method enabler = effectClass.getMethod("enableWnr");
            Method disabler = effectClass.getMethod("disableWnr");
            // Overwritten by either branch before use.
            int status = -1;
            if (enabled) {
                status = (int) enabler.invoke(audioEffect);
            } else {
                status = (int) disabler.invoke(audioEffect);
            }
            return status == AudioEffect.SUCCESS;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
    }
}
