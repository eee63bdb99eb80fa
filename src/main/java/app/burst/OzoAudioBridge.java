/*
 * Wraps an audio session class, loaded by name, behind plain methods that reach it only through
 * reflection. The constructor probes once which setInitParameters overloads and
 * getWindscreenControl are public and keeps the answers as flags. createOzoAudio then stores the
 * session object in ozoAudio, and every other instance call uses it as receiver. releaseSession
 * clears ozoAudio, so later calls log and return a fallback instead of calling through. Reflection
 * failures are printed and become false, 0, -1 or no action.
 */
package app.burst;

import logging.Log2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OzoAudioBridge {
    private static final Log2.LogTag tag = new Log2.LogTag("OzoAudio");
    /**
     * Set once in the constructor; every method lookup in this class goes through it.
     */
    private Class ozoAudioClass;
    /**
     * Session object from createOzoAudio; null before creation and after a successful
     * releaseSession, and each instance method checks it before calling through.
     */
    private Object ozoAudio;

    private boolean initIntSupported;
    private boolean initStringSupported;
    private boolean windscreenSupported;


    public OzoAudioBridge() throws ClassNotFoundException {
        // Throws ClassNotFoundException out of the constructor when the class is absent, so a
        // bridge object exists only when the class loaded.
        ozoAudioClass = Class.forName("com.android.ozoaudio.lib.OzoAudio");

        // getMethod throws NoSuchMethodException instead of returning null, so a flag stays false
        // exactly when that public method is absent; each probe has its own try, so one missing
        // method does not skip the others.
        try {
            initStringSupported = ozoAudioClass.getMethod("setInitParameters", String.class) != null;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        try {
            initIntSupported = ozoAudioClass.getMethod("setInitParameters", new Class[]{int.class}) != null;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        try {
            windscreenSupported = ozoAudioClass.getMethod("getWindscreenControl") != null;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the same class name as the constructor, so callers can check without catching
     * ClassNotFoundException.
     */
    public static boolean isAvailable() {
        try {
            Class.forName("com.android.ozoaudio.lib.OzoAudio");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public void createOzoAudio(int sessionId) {
        Log2.info(tag, "create() - audioSession:" + sessionId);
        try {
            // Scans declared methods for a zero-argument method named create in any letter case;
            // the first match is invoked with a null receiver, that is as a static method, and the
            // loop stops there.
            Method[] methods = ozoAudioClass.getDeclaredMethods();
            for (Method m : methods) {
                if (m.getName().equalsIgnoreCase("create") && m.getParameterCount() == 0) {
                    ozoAudio = m.invoke(null);
                    break;
                }
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        // If nothing matched or the call threw, ozoAudio keeps its earlier value, so the warning
        // appears only when that value is null.
        if (ozoAudio == null) {
            Log2.warn(tag, "ozoAudio create failed");
        }
    }

    public int getSessionId() {
        Log2.info(tag, "getSessionId()");
        if (ozoAudio == null) {
            Log2.info(tag, "getSessionId failed, already released");
            // 0 means there is no session object; -1 below means the reflective call failed.
            return 0;
        }
        try {
            Method m = ozoAudioClass.getMethod("getSessionId");
            return (int) m.invoke(ozoAudio);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public boolean hasInitStringParam() {
        return initStringSupported;
    }

    public boolean hasInitIntParam() {
        return initIntSupported;
    }

    public boolean hasWindscreenControl() {
        return windscreenSupported;
    }

    public boolean prepareSession() {
        Log2.info(tag, "prepare()");
        if (ozoAudio == null) {
            Log2.warn(tag, "prepare failed, already released");
            return false;
        }
        try {
            Method m = ozoAudioClass.getMethod("prepare");
            return (boolean) m.invoke(ozoAudio);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean releaseSession() {
        Log2.info(tag, "release()");
        if (ozoAudio == null) {
            Log2.warn(tag, "released failed, already released");
            return false;
        }
        try {
            Method m = ozoAudioClass.getMethod("release");
            // ozoAudio is cleared only after release returns, so if the call throws, the object
            // stays set and release can be tried again; a second call after success logs and
            // returns false.
            boolean result = (boolean) m.invoke(ozoAudio);
            ozoAudio = null;
            return result;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void applyEffect() {
        Log2.info(tag, "setEffect()");
        if (ozoAudio == null) {
            Log2.info(tag, "setEffect failed, already released");
            return;
        }
        try {
            Method m = ozoAudioClass.getMethod("setEffect");
            m.invoke(ozoAudio);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public void initWithId(int id) {
        Log2.info(tag, "setInitParameters() - id:" + id);
        if (ozoAudio == null) {
            Log2.info(tag, "setInitParameters failed, already released");
            return;
        }
        try {
            // Looks the overload up on each call instead of using the constructor flag; when it is
            // absent the exception is printed and nothing is set.
            Method m = ozoAudioClass.getMethod("setInitParameters", int.class);
            m.invoke(ozoAudio, id);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public void initWithDeviceId(String deviceId) {
        Log2.info(tag, "setInitParameters() - deviceId:" + deviceId);
        if (ozoAudio == null) {
            Log2.info(tag, "setInitParameters failed, already released");
            return;
        }
        try {
            Method m = ozoAudioClass.getMethod("setInitParameters", String.class);
            m.invoke(ozoAudio, deviceId);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public void initWithDeviceAndMic(String deviceId, int micChannel) {
        Log2.info(tag, "setInitParameters() - deviceId:" + deviceId + "  micChannel:" + micChannel);
        if (ozoAudio == null) {
            Log2.info(tag, "setInitParameters failed, already released");
            return;
        }
        try {
            Method m = ozoAudioClass.getMethod("setInitParameters", String.class, int.class);
            m.invoke(ozoAudio, deviceId, micChannel);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public boolean setWnrEnabled(boolean enabled) {

        Log2.info(tag, "setWNREnabled() - enabled:" + enabled);
        if (ozoAudio == null) {
            Log2.info(tag, "setWNREnabled failed, already released");
            return false;
        }
        try {
            Method m = ozoAudioClass.getMethod("getWindscreenControl");
            Object windscreenControl = m.invoke(ozoAudio);
            if (windscreenControl != null) {
                // Searches the runtime class of the returned control object for enable or disable
                // in any letter case; the first name that matches the requested state is invoked
                // and its boolean returned.
                Method[] methods = windscreenControl.getClass().getDeclaredMethods();
                for (Method method : methods) {
                    if (enabled && method.getName().equalsIgnoreCase("enable")) {
                        return (boolean) method.invoke(windscreenControl);
                    } else if (!enabled && method.getName().equalsIgnoreCase("disable")) {
                        return (boolean) method.invoke(windscreenControl);
                    }
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        // Reached when the control is null, no method name matched, or reflection failed.
        return false;
    }
}
