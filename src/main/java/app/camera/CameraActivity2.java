package app.camera;

import android.graphics.Bitmap;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;

import app.camera.capture.PhotoCaptureState;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl.PhotoRequest.CaptureMode;
import app.camera2.CameraControl.PhotoRequest.HdrMode;
import camera.burst.BurstEvents;
import exif.ExifReader;

/**
 * One capture session: the title and location of the media being made, its progress and result
 * code, the thumbnails shown while it is processed, and its end (finish, failure or cancel).
 */
public interface CameraActivity2 {

    /**
     * The parameters the session was created with: a photo's or a recording's. Each answers the
     * questions about the other kind with the values of "none".
     */
    interface SessionCallback {
        /** The special type recorded for the media, or null. */
        default String getSpecialType() {
            return null;
        }

        /** Orientation of the saved image in degrees. */
        default int getOrientation() {
            return 0;
        }

        /** Whether images of this session are mirrored (front camera selfies). */
        default boolean isMirrored() {
            return false;
        }

        /** The zoom ratio at capture; thumbnails are cropped to it. */
        default float getZoom() {
            return 1f;
        }

        /** Whether the session shows a placeholder in the filmstrip while it is processed. */
        default boolean isSessionEnabled() {
            return false;
        }

        /** The folder under DCIM that the media is saved in; null for the default one. */
        default String getFolder() {
            return null;
        }

        /** Whether the picture is saved as HEIF rather than JPEG. */
        default boolean isHeif() {
            return false;
        }

        /** Told when a burst session's images are all processed and saved; null when nobody asks. */
        default BurstEvents getBurstEvents() {
            return null;
        }

        /*
         * What a recording's parameters are asked about the recording. Parameters hold settings,
         * not a running recorder, so they answer false and null.
         */

        default boolean isInitialized() {
            return false;
        }

        default boolean isPrepared() {
            return false;
        }

        default boolean isRecording() {
            return false;
        }

        default boolean isPaused() {
            return false;
        }

        default boolean isStopped() {
            return false;
        }

        default boolean isReleased() {
            return false;
        }

        default float getVolume() {
            return 0f;
        }

        default String getOutputPath() {
            return null;
        }
    }

    /** Hears a session's progress and result code. */
    interface SessionListener {
        void onProgress(int progress);

        void onResultCode(int resultCode);
    }

    /** Hears a session's state changes, from start to save. */
    interface SessionStateCallback {
        void onStart();

        void onFirstProgress();

        void onThumbnailUpdated();

        void onThumbnailSet();

        void onSaveStart();

        void onSaved();

        void onSaveFailed();

        void onCancel();
    }

    /** Gives the session that a burst or recording works in. */
    interface SessionSource {
        CameraActivity2 getSession();
    }

    /** Makes the session of one capture request. */
    interface RequestFactory {
        CameraActivity2 createRequest();
    }

    String getTitle();

    Location getLocation();

    Uri getUri();

    SessionCallback getParameters();

    /** The temporary file that the session's media is written to first. */
    CacheFile getImageSourceValue();

    void startSession(SessionStateCallback callback, ImageSize size);

    /** As startSession, with a bitmap that stands for the media until it is saved. */
    void startSessionWithBitmap(SessionStateCallback callback, ImageSize size, Bitmap bitmap);

    void addListener(SessionListener listener);

    void removeListener(SessionListener listener);

    int getProgress();

    void setProgress(int progress);

    /** Sets the string resource shown with the progress; sessions that show none ignore it. */
    default void setProgressMessage(int messageId) {
    }

    void setResultCode(int resultCode);

    /** The last result code set, or -1 while there is none. */
    int getResultCode();

    /** Notes the time the capture itself started, which the session's thumbnail is stamped with. */
    void markCaptureStart();

    CaptureMode getCaptureMode();

    void setCaptureMode(CaptureMode captureMode);

    void setHdrMode(HdrMode mode);

    /** False when the media needs no further processing after it is saved. */
    void setProcessResult(boolean isResult);

    PhotoCaptureState getFrameStats();

    /**
     * Saves the JPEG with its EXIF as the session's media and finishes the session; the future
     * gives the media's Uri, or absent when the session had already finished.
     */
    ListenableFuture<Optional<Uri>> saveAndFinish(byte[] data, int width, int height,
            int orientation, int metadata, ExifReader exif);

    /** As saveAndFinish, for the bytes of a RAW image and the capture result that made it. */
    ListenableFuture<Optional<Uri>> saveRawData(byte[] data, int width, int height,
            TotalCaptureResult result, CameraConfig config, int orientation, ExifReader exif);

    /** Writes the YUV bytes of a frame to a file for debugging. */
    void dumpYuvImage(byte[] data, int width, int height, int format, long timeOnFrameAvailable);

    void updateThumbnail(Bitmap bitmap);

    void setThumbnail(Bitmap bitmap, int orientation);

    void finish();

    void finishWithFailure(int resultCode);

    void cancel();

    void release();
}
