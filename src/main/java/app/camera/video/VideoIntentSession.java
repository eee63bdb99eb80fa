/*
 * Records one video into either a caller-supplied output URI or a new MediaStore entry, then
 * reports the result to a CaptureEvents listener. The constructor starts background work that
 * opens a read-write descriptor for the output and completes a future that is handed to the
 * recorder through the RecordingConfig. The recorder's listener stores progress, and its stop
 * event runs saveAndFinish, which computes the duration and saves the metadata through MediaSaver.
 * The finished flag, guarded by lock, lets only the first of finish, finishWithFailure and
 * saveAndFinish go on, and each path that goes on calls release to close the descriptor. Many
 * CameraActivity2 methods here are empty or return fixed values.
 */
package app.camera.video;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.android.camera.SessionMediaManager;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ListenableFuture;

import app.camera.CacheFile;
import app.camera.CameraActivity2;
import app.camera.CaptureEvents;
import app.camera.RecordingConfig;
import app.camera.VideoRecordListener;
import app.camera.capture.PhotoCaptureState;
import app.camera.util.AppContext;
import app.camera.util.AsyncTasks;
import app.camera.util.ImageSize;
import app.camera.util.VideoUtils;
import app.camera2.CameraConfig;
import app.camera2.CameraControl.PhotoRequest.CaptureMode;
import app.camera2.CameraControl.PhotoRequest.HdrMode;
import app.camera3.MediaSaver;

import logging.Log2;

import exif.ExifReader;

import trace.TraceSession;
import trace.Tracer2;

import com.google.common.base.Optional;

import java.io.FileNotFoundException;

/**
* Video intent session.
*/
public class VideoIntentSession implements CameraActivity2 {
    private final static Log2.LogTag LOG = new Log2.LogTag("VideoIntentSession");

    /**
     * Supplies the file format and frame size used for the file name, MIME type and size columns.
     */
    private final CamcorderProfile profile;

    /**
     * A local indicator after the session finished. <br>
     */
    private volatile boolean finished;
    // A lock for the internal states, such as session finished.
    private final Object lock;

    private final CaptureEvents.Listener callback;
    /**
     * Reassigned by the background MediaStore insert when no URI was given, so until that insert
     * runs it may still be null in logs and callbacks.
     */
    private Uri outputUri;

    private final VideoRecordListener videoListener;
    private final SessionStateCallback listener;
    /**
     * Null when the URI was supplied; saveAndFinish uses that null to skip the metadata update.
     */
    private final SettableFuture<Optional<ContentValues>> contentValuesFuture;
    private final MediaSaver mediaSaver;
    /**
     * Completed by openOutputFileDescriptor, or with an error if the session finished during the
     * insert; release sets it to null after closing.
     */
    private SettableFuture<ParcelFileDescriptor> fileDescriptorFuture;

    private final String title;
    private final long dateTakenMillis;
    private final Location location;

    private final PhotoCaptureState photoCaptureState;
    /**
     * Written by onProgress and used by saveAndFinish to scale the measured duration.
     */
    private float recordingSpeed;
    private long recordingStartTime;

    private RecordingConfig parameters;
    private CaptureMode recordingMode;

    /**
     * Defaults to {@link HdrMode#NORMAL}. Only stored by this session.
     */
    private HdrMode hdrMode;

    /**
     * Copies the settings, then picks one of two background paths depending on whether an output
     * URI was given, and last builds the recording parameters around the same descriptor future.
     * The background thread can still be running when the constructor returns, so every reader of
     * the descriptor has to wait on the future.
     */
    public VideoIntentSession(String title, long dateTakenMillis, Location location,
                              RecordingConfig settings,
                              SessionStateCallback listener,
                              CaptureEvents.Listener callback,
                              MediaSaver mediaSaver) {
        this.photoCaptureState = new PhotoCaptureState();
        this.recordingMode = CaptureMode.VIDEO;
        this.hdrMode = HdrMode.NORMAL;

        // Bridges recorder events into this session: an error finishes with failure id 2, a stop
        // saves and finishes, duration changes are ignored, and progress stores the start time and
        // speed.
        videoListener = new VideoRecordListener() {
            @Override
            public void onError(int error) {
                Log2.error(LOG, "onVideoRecordError : " + error);
                VideoIntentSession.this.finishWithFailure(2);
            }

            @Override
            public void onStop() {
                saveAndFinish();
            }

            @Override
            public void onDurationChanged(long recordedTime) {
            }

            @Override
            public void onProgress(long startTime, float recordingSpeed) {
                recordingStartTime = startTime;
                VideoIntentSession.this.recordingSpeed = recordingSpeed;
            }
        };

        this.title = title;
        this.dateTakenMillis = dateTakenMillis;
        this.location = location;
        // A speed of 1.0 leaves the duration unscaled if onProgress never runs.
        this.recordingSpeed = 1.0f;

        this.profile = settings.getProfile();
        this.outputUri = settings.getOutputUri();

        this.listener = listener;

        this.callback = callback;
        this.mediaSaver = mediaSaver;

        finished = false;
        lock = new Object();

        this.fileDescriptorFuture = SettableFuture.create();

        // When a URI is supplied, only the descriptor has to be opened; otherwise a MediaStore
        // entry must be inserted first.
        if (outputUri != null) {
            // The output URI is already given; no content values are needed.
            this.contentValuesFuture = null;

            // Open on a background thread.
            AsyncTasks.execute(new Runnable() {
                @Override
                public void run() {
                    openOutputFileDescriptor();
                }
            });
        } else {
            // Create a URI in MediaStore.
            this.contentValuesFuture = SettableFuture.create();

            final String fileName = title + VideoUtils.getFileExtension(profile.fileFormat);

            // Open on a background thread.
            AsyncTasks.execute(new Runnable() {
                @Override
                public void run() {
                    // Add content values.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.TITLE, title);
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Video.Media.DATE_TAKEN, dateTakenMillis);
                    // DATE_TAKEN stays in milliseconds while DATE_MODIFIED is in seconds, so a
                    // value of 5000 ms is stored here as 5.
                    values.put(MediaStore.Video.Media.DATE_MODIFIED, dateTakenMillis / 1000);
                    values.put(MediaStore.Video.Media.MIME_TYPE, VideoUtils.getMimeType(profile.fileFormat));
                    // Places the new entry under DCIM/Camera in shared storage.
                    values.put(MediaStore.Video.Media.RELATIVE_PATH, "DCIM/Camera");

                    values.put(MediaStore.Video.VideoColumns.WIDTH, profile.videoFrameWidth);
                    values.put(MediaStore.Video.VideoColumns.HEIGHT, profile.videoFrameHeight);
                    // A 1920 by 1080 profile gives the string 1920x1080.
                    values.put(MediaStore.Video.VideoColumns.RESOLUTION,
                            Integer.toString(profile.videoFrameWidth) + "x" + Integer.toString(profile.videoFrameHeight));

                    if (location != null) {
                        values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
                        values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
                    }

                    // Save the ContentValues for later use.
                    contentValuesFuture.set(Optional.of(values));

                    // Add an content URI on MediaStore.
                    outputUri = SessionMediaManager.addVideo(
                            null, AppContext.getInstance().getContext(), values);
                    // The insert result is assigned before the finished check below, so a failure
                    // callback can report the new URI.
                    Log2.debug(LOG, "run() - mTitle = " + title + ", mOutputUri: " + outputUri);

                    // A session finished during the insert does not open the descriptor, so
                    // fileDescriptorFuture is completed with an error instead.
                    synchronized (lock) {
                        if (finished) {
                            Log2.error(LOG, "session is already finished, abort video setup.");
                            // Without this error, release would block for ever on
                            // fileDescriptorFuture.get().
                            fileDescriptorFuture.setException(new FileNotFoundException("Session finished : " + outputUri));
                            return;
                        }
                    }

                    // Put the file descriptor.
                    openOutputFileDescriptor();
                }
            });
        }

        // The recorder gets the descriptor future rather than a descriptor, so it can be built
        // before the background open finishes.
        parameters = new RecordingConfig.Builder()
                .setSource(videoListener)
                .setDescriptorFuture(this.fileDescriptorFuture)
                .setLocationEnabled(settings.isLocationEnabled())
                .setMaxDuration(settings.getMaxDuration())
                .setRotation(settings.getRotation())
                .build();
    }

    @Override
    public CaptureMode getCaptureMode() {
        return recordingMode;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public int getResultCode() {
        // Always 0 here; setResultCode stores nothing.
        return 0;
    }

    @Override
    public void setCaptureMode(CaptureMode recordingMode) {
        this.recordingMode = recordingMode;
    }

    @Override
    public int getProgress() {
        // Always -1; setProgress stores nothing.
        return -1;
    }

    @Override
    public void setResultCode(int afStateChanged) {

    }

    @Override
    public void setHdrMode(HdrMode hdrMode) {
        this.hdrMode = hdrMode;
    }

    @Override
    public void setProcessResult(boolean forceNoHdr) {

    }

    @Override
    public CameraActivity2.SessionCallback getParameters() {
        return parameters;
    }

    @Override
    public Uri getUri() {
        // The output URI is reported through the callbacks instead.
        throw new RuntimeException("Not supported.");
    }

    @Override
    public void markCaptureStart() {

    }

    @Override
    public ListenableFuture<Optional<Uri>> saveRawData(byte[] data, int width, int height,
                                 TotalCaptureResult metaResult,
                                 CameraConfig config,
                                 int rotationDegrees, ExifReader metaReader) {
        // Callers receive null here rather than a future.
        return null;
    }

    @Override
    public ListenableFuture<Optional<Uri>> saveAndFinish(byte[] data, int width, int height,
                                 int complexity,
                                 int rotationDegrees, ExifReader metaReader) {
        // Also returns null instead of a future; the video is saved by the private saveAndFinish.
        return null;
    }

    @Override
    public void updateThumbnail(Bitmap preview) {
        // Forwards the bitmap to the capture callback unchanged.
        callback.onBitmap(preview);
    }

    @Override
    public void dumpYuvImage(byte[] data, int width, int height,
                  int metadataTag, long timeTaken) {
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Marks the session finished under the lock, then releases outside it: release can block on
     * the future while the background thread needs the same lock before it completes that future,
     * so releasing inside the lock could deadlock.
     */
    @Override
    public void finish() {
        synchronized (lock) {
            if (this.finished) {
                Log2.error(LOG, "session is already finished, ignore finish: " + outputUri);
                return;
            }
            this.finished = true;
        }

        release();
    }

    // To clean up the parcelFileDescriptor.
    @Override
    public void release() {
        // get() blocks until openOutputFileDescriptor completes the future. Clearing the field in
        // finally makes a second call do nothing, and any failure, including a failed future, is
        // only logged.
        if (fileDescriptorFuture != null) {
            try {
                // Blocks until the background thread has set the descriptor or an error; an error
                // comes back as an exception and is logged in the catch.
                ParcelFileDescriptor parcelFileDescriptor = fileDescriptorFuture.get();
                parcelFileDescriptor.close();
            } catch(Exception e) {
                Log2.error(LOG, "Cannot close FileDescriptor : " + e);
            } finally {
                // Cleared even after a failure, so later calls skip the wait and the close.
                fileDescriptorFuture = null;
            }
        }
    }

    @Override
    public void finishWithFailure(int failureMessageId) {
        Log2.error(LOG, "finishWithFailure : failureMessageId = " + failureMessageId);
        // Only the first finishing call passes this check; a later one is logged and returns
        // without notifying the callback or releasing.
        synchronized (lock) {
            if (this.finished) {
                Log2.error(LOG, "session is already finished, ignore finishWithFailure: " + outputUri);
                return;
            }
            this.finished = true;
        }

        // The failure callback gets the current outputUri, which may be null if the MediaStore
        // insert has not run yet.
        callback.onSessionFailed(outputUri, failureMessageId);
        release();
    }

    @Override
    public synchronized void cancel() {
    }

    @Override
    public PhotoCaptureState getFrameStats() { return photoCaptureState; }

    @Override
    public void setProgress(int frameCapacity) {

    }

    @Override
    public void startSessionWithBitmap(SessionStateCallback state,
                  ImageSize sizeForSave, Bitmap image) {
    }

    @Override
    public synchronized void startSession(SessionStateCallback state, ImageSize sizeForSave) {

    }

    @Override
    public void setThumbnail(Bitmap initialPreview, int frameSize) {
        // The thumbnail is tied to the current outputUri and passes -1L as the last argument.
        callback.onThumbnail(outputUri, initialPreview, frameSize, -1L);
    }

    @Override
    public void removeListener(SessionListener frame) {

    }

    @Override
    public void addListener(SessionListener frame) {

    }

    @Override
    public CacheFile getImageSourceValue() {
        return null;
    }

    /**
     * Saves the recorded video's metadata and finishes the session.
     */
    private void saveAndFinish() {
        // Claims the session under the lock so a concurrent error or finish cannot also report a
        // result.
        synchronized (lock) {
            if (finished) {
                Log2.error(LOG, "session is already finished, ignore saveAndFinish: " + outputUri);
                return;
            }
            finished = true;
        }

        // Each return path below ends this trace with its own label.
        final TraceSession trace = Tracer2.getInstance().begin("saveVideoAndFinish");

        // The output URI was supplied, so there are no content values to update.
        if (contentValuesFuture == null) {
            // Reports the supplied URI directly; no MediaStore update is made.
            callback.onUriDone(outputUri);
            release();
            trace.end("notifyTaskDone");
            return;
        }

        try {
            // Blocks until the background thread stores the values, which happens before the
            // insert and the descriptor open.
            Optional<ContentValues> contentValueFeature = contentValuesFuture.get();
            trace.mark("mContentValueFeature.get");

            // The duration is truncated to a long by the compound assignment: start 10000 and now
            // 40001 give 30001 ms, and at speed 0.25 that gives 7500.25, stored as 7500.
            if (contentValueFeature.isPresent()) {
                // The start time from onProgress must use the SystemClock.uptimeMillis base
                // for this difference to be a duration.
                long durationMillis = SystemClock.uptimeMillis() - recordingStartTime;

                // Durations recorded at slow/fast motion speeds need to be adjusted.
                durationMillis *= recordingSpeed;

                // Basic error checking.
                if (durationMillis <= 0) {
                    // A non-positive duration is only logged and is still saved.
                    Log2.warn(LOG, "Video duration <= 0 : " + durationMillis);
                }

                // Updates the same ContentValues held by the future, which are then passed to
                // MediaSaver with outputUri.
                contentValueFeature.get().put(MediaStore.Video.Media.DURATION, durationMillis);
                trace.mark("contentValues update");

                // Save the video's metadata.
                mediaSaver.saveMedia(outputUri, contentValueFeature.get(), new MediaSaver.SaveCallback() {
                    @Override
                    public void onMediaIgnored() {
                        // An ignored save is reported as a failure with id -1, and the descriptor
                        // is still released.
                        Log2.warn(LOG, "MediaSaver.onMediaIgnored. save video fail.");
                        callback.onSessionFailed(outputUri, -1);
                        release();
                    }

                    @Override
                    public void onMediaSaved(Uri uri) {
                        trace.mark("onMediaSaved : " + uri);
                        // A null URI from the saver is treated as a failure and reported with the
                        // original outputUri.
                        if(uri != null) {
                            callback.onUriDone(uri);
                            release();
                            trace.end("notifyTaskDone");
                        } else {
                            callback.onSessionFailed(outputUri, -1);
                            release();
                            trace.end("save video fail");
                            Log2.error(LOG, "save video fail");
                        }
                    }
                });
            } else {
                trace.end("Video content value not present");
                Log2.error(LOG, "Video content value not present");
                finishWithFailure(-1);
            }
        } catch (Exception e) {
            trace.end("mContentValueFeature.get exception");
            finishWithFailure(-1);
            Log2.error(LOG, "Video content get error : " + e);
            e.printStackTrace();
        }
    }

    /**
     * Opens outputUri for read and write and completes fileDescriptorFuture with the descriptor or
     * an error, so waiters on it are released. FileNotFoundException and runtime exceptions
     * complete the future with the error.
     */
    private void openOutputFileDescriptor() {
        try {
            ContentResolver contentResolver = AppContext.getInstance().getContext().getContentResolver();
            // Opens in read-write mode; a missing target raises FileNotFoundException, which the
            // catch sends into the future.
            ParcelFileDescriptor fd = contentResolver.openFileDescriptor(outputUri, "rw");

            // A null result is also turned into a FileNotFoundException so that waiters on the
            // future never hang.
            if (fd != null) {
                fileDescriptorFuture.set(fd);
            } else {
                Log2.error(LOG, "FileNotFound : " + outputUri);
                fileDescriptorFuture.setException(new FileNotFoundException("FileNotFound : "+outputUri));
            }
        } catch(FileNotFoundException | RuntimeException e) {
            Log2.error(LOG, e.toString());
            fileDescriptorFuture.setException(e);
        }
    }
}
