/*
 * Holds the settings of one photo capture session and answers the session's SessionCallback
 * questions from them, overriding the interface defaults for special type, orientation, mirroring,
 * zoom, session placeholder and burst events. Values are written only by the nested builder, which
 * owns a single instance from its creation and writes each setter's value straight into it. build
 * hands back that same instance, so every call to build on one builder returns the same object and
 * setters called afterward still change it. The remaining getters give processing flags, the save
 * listener and the motion photo future to whatever runs the capture.
 */
package app.camera;

import com.android.camera.FatalErrorHandler;
import com.android.camera.SessionMediaManager;
import com.google.common.util.concurrent.ListenableFuture;

import app.camera2.CameraControl.ImageSaveListener;
import app.camera2.CameraInfo;
import camera.burst.BurstEvents;

/**
 * The parameters of one photo capture session, made only through PhotoCaptureParametersBuilder.
 * Values that are never set keep the Java defaults (false, 0, null).
 */
public class PhotoCaptureParameters implements CameraActivity2.SessionCallback {
    /**
     * Reported by isMirrored; it is set apart from the selfie flag, and neither setter changes the
     * other.
     */
    private boolean mirrored;
    private boolean selfie;
    private float zoom;
    /**
     * Degrees of the saved image, stored and returned exactly as given to setOrientation, with no
     * range check or normalisation.
     */
    private int orientation;
    private String specialType;
    private ImageSaveListener saveListener;
    private boolean soundEnabled;
    private boolean sessionEnabled;
    /**
     * Not part of SessionCallback; callers reach it only through getTimestamp.
     */
    private long timestamp;
    private boolean superResolutionEnabled;
    private boolean aiSuperPortraitEnabled;
    private boolean multiFrame;
    private boolean mfnr;
    private boolean highRes;
    private boolean wideLens;
    private boolean ultraWide;
    private boolean lighting;
    private boolean extraParamsEnabled;
    private boolean noneScene;
    private SessionMediaManager mediaManager;
    private int beautifyMode;
    private boolean ldcEnabled;
    private boolean zslEnabled;
    private boolean earlyFilmstripEnabled;
    private boolean thumbnailSkipped;
    private boolean needsProcessing;
    /**
     * Stays null unless the builder is given a future; this class only keeps it and never waits on
     * it.
     */
    private ListenableFuture<String> motionPhoto;
    private BurstEvents burstEvents;
    private CameraInfo cameraInfo;
    private FatalErrorHandler environment;

    /**
     * Private, so instances come only from the builder, which makes one when it is itself
     * constructed.
     */
    private PhotoCaptureParameters() {
    }

    @Override
    public String getSpecialType() {
        return specialType;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public boolean isMirrored() {
        return mirrored;
    }

    /**
     * Overrides the interface's 1f with the field, so a builder that never calls setZoom gives 0f
     * rather than 1f.
     */
    @Override
    public float getZoom() {
        return zoom;
    }

    /**
     * Decides whether the session shows a filmstrip placeholder while it is processed; false
     * unless setSessionEnabled(true) was called.
     */
    @Override
    public boolean isSessionEnabled() {
        return sessionEnabled;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Whether a bokeh photo's file carries the depth map that the bokeh was made with. */
    public boolean needsProcessing() {
        return needsProcessing;
    }

    /** The path of the motion photo video recorded with the capture, or null when it has none. */
    public ListenableFuture<String> getMotionPhoto() {
        return motionPhoto;
    }

    /** Where the session reports capture, progress and save. */
    public ImageSaveListener getSaveListener() {
        return saveListener;
    }

    public boolean isSuperResolutionEnabled() {
        return superResolutionEnabled;
    }

    public boolean isAiSuperPortraitEnabled() {
        return aiSuperPortraitEnabled;
    }

    /** Beauty level of the beautify processor; 0 is off. */
    public int getBeautifyMode() {
        return beautifyMode;
    }

    /** Whether lens distortion correction runs on the captured image. */
    public boolean isLdcEnabled() {
        return ldcEnabled;
    }

    public boolean isZslEnabled() {
        return zslEnabled;
    }

    /** Whether the filmstrip shows the capture before the final image is saved. */
    public boolean isEarlyFilmstripEnabled() {
        return earlyFilmstripEnabled;
    }

    /** Whether the thumbnail is left as it is for this capture. */
    public boolean isThumbnailSkipped() {
        return thumbnailSkipped;
    }

    @Override
    public BurstEvents getBurstEvents() {
        return burstEvents;
    }

    public static class PhotoCaptureParametersBuilder {
        /**
         * Created together with the builder; every setter writes into this one object, and build
         * returns it without copying.
         */
        private final PhotoCaptureParameters params = new PhotoCaptureParameters();

        /**
         * Returns the builder's own instance, so two builds from one builder give the same object
         * and later setter calls show through in it.
         */
        public PhotoCaptureParameters build() {
            return params;
        }

        public PhotoCaptureParametersBuilder setMirror(boolean mirror) {
            params.mirrored = mirror;
            return this;
        }

        /** Whether the capture is a front camera selfie. */
        public PhotoCaptureParametersBuilder setSelfie(boolean selfie) {
            params.selfie = selfie;
            return this;
        }

        public PhotoCaptureParametersBuilder setZoom(float zoom) {
            params.zoom = zoom;
            return this;
        }

        /**
         * The value goes to getOrientation unchanged; a caller passing, for example, 270 gets 270
         * back, not a value reduced to another range.
         */
        public PhotoCaptureParametersBuilder setOrientation(int orientation) {
            params.orientation = orientation;
            return this;
        }

        /** The special type name recorded with the saved media. */
        public PhotoCaptureParametersBuilder setType(String specialType) {
            // Given as is to getSpecialType; null, the Java default, is returned when this is
            // never called.
            params.specialType = specialType;
            return this;
        }

        public PhotoCaptureParametersBuilder setCallback(ImageSaveListener listener) {
            params.saveListener = listener;
            return this;
        }

        public PhotoCaptureParametersBuilder setSoundEnabled(boolean enabled) {
            params.soundEnabled = enabled;
            return this;
        }

        /**
         * Setting true makes isSessionEnabled report true, which is what decides the placeholder
         * shown while the capture is processed.
         */
        public PhotoCaptureParametersBuilder setSessionEnabled(boolean enabled) {
            params.sessionEnabled = enabled;
            return this;
        }

        /**
         * A plain long copied into the parameters; no unit or clock is checked here.
         */
        public PhotoCaptureParametersBuilder setTimestamp(long timestamp) {
            params.timestamp = timestamp;
            return this;
        }

        /**
         * Read back through needsProcessing; without this call it stays false.
         */
        public PhotoCaptureParametersBuilder setNeedsProcessing(boolean needsProcessing) {
            params.needsProcessing = needsProcessing;
            return this;
        }

        public PhotoCaptureParametersBuilder setSuperRes(boolean enabled) {
            params.superResolutionEnabled = enabled;
            return this;
        }

        public PhotoCaptureParametersBuilder setAiSuperPortrait(boolean enabled) {
            params.aiSuperPortraitEnabled = enabled;
            return this;
        }

        public PhotoCaptureParametersBuilder setMultiFrame(boolean multiFrame) {
            params.multiFrame = multiFrame;
            return this;
        }

        public PhotoCaptureParametersBuilder setMfnr(boolean mfnr) {
            params.mfnr = mfnr;
            return this;
        }

        public PhotoCaptureParametersBuilder setHighRes(boolean highRes) {
            params.highRes = highRes;
            return this;
        }

        public PhotoCaptureParametersBuilder setWideLens(boolean wideLens) {
            params.wideLens = wideLens;
            return this;
        }

        public PhotoCaptureParametersBuilder setUltraWide(boolean ultraWide) {
            params.ultraWide = ultraWide;
            return this;
        }

        public PhotoCaptureParametersBuilder setLighting(boolean lighting) {
            params.lighting = lighting;
            return this;
        }

        public PhotoCaptureParametersBuilder setExtraParamsEnabled(boolean enabled) {
            params.extraParamsEnabled = enabled;
            return this;
        }

        public PhotoCaptureParametersBuilder setNoneScene(boolean noneScene) {
            params.noneScene = noneScene;
            return this;
        }

        public PhotoCaptureParametersBuilder setMediaManager(SessionMediaManager mediaManager) {
            params.mediaManager = mediaManager;
            return this;
        }

        /**
         * Leaving this unset keeps getBurstEvents at null, the same as an interface default
         * answer.
         */
        public PhotoCaptureParametersBuilder setBurstEvents(BurstEvents burstEvents) {
            params.burstEvents = burstEvents;
            return this;
        }

        /** The cameras of the device the capture was taken with. */
        public PhotoCaptureParametersBuilder setCameraInfo(CameraInfo cameraInfo) {
            // The reference is kept as given; the builder makes no copy and does not check it for
            // null.
            params.cameraInfo = cameraInfo;
            return this;
        }

        /** Where the capture's fatal errors (storage, camera access) are handled. */
        public PhotoCaptureParametersBuilder setEnvironment(FatalErrorHandler environment) {
            // Kept as given, like the other references, with no null check.
            params.environment = environment;
            return this;
        }
    }
}
