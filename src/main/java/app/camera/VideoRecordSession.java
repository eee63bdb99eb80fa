/*
 * Ties one video recording to its MediaStore entry. The recorder reports through videoListener:
 * onError ends the session with a failure and onStop triggers the private saveAndFinish.
 * startSessionWithBitmap must run first, since finish and finishWithFailure throw without a
 * placeholder and saveAndFinish waits on content values that only its background task sets.
 * saveAndFinish then computes the duration and completes the placeholder on a background task, or
 * hands the file to MediaSaver once cancel has removed the placeholder. Progress and result codes
 * are stored, sent to each registered SessionListener and mirrored into specialTypeHelper under
 * the placeholder uri.
 */
package app.camera;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;
import android.text.TextUtils;
import android.util.Log;

import com.android.camera.SessionMediaManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.FileNotFoundException;
import java.util.HashSet;

import app.camera.capture.PhotoCaptureState;

import app.camera2.CameraConfig;
import app.camera2.CameraControl.PhotoRequest.CaptureMode;
import app.camera2.CameraControl.PhotoRequest.HdrMode;

import app.camera.util.AsyncTasks;
import app.camera.util.ImageSize;
import util.MediaXmpReader;
import app.camera.util.VideoUtils;

import app.camera3.MediaSaver;

import logging.Log2;
import com.google.android.apps.photos.api.specialtype.SpecialTypeDb;
import memory.MemoryMonitor;
import exif.ExifReader;
import trace.TraceSession;
import trace.Tracer2;
import com.google.common.base.Optional;

/**
 * Video session that owns one placeholder and one MediaStore entry. startSessionWithBitmap creates the
 * placeholder, then builds the entry and opens its descriptor on a background task. Only the first
 * of finish, finishWithFailure and saveAndFinish does any work, because each sets finished under
 * lock before going on.
 */
public class VideoRecordSession implements CameraActivity2 {
    /**
     * Tag passed to every Log2 call in this class.
     */
    private static final Log2.LogTag TAG = new Log2.LogTag("VideoRecSessionImpl");

    /**
     * Listeners added through addListener. setProgress and setResultCode iterate this set without
     * locking, and an equal listener added twice is kept only once.
     */
    private final HashSet<SessionListener> progressCallbacks = new HashSet<>();

    /**
     * The placeholder created when the session starts. It is used to finalize
     * the file once the session is complete. May be null.
     */
    private BitrateCalculator.Placeholder session;

    /**
     * The callback registered when the session is constructed that receives
     * updates about the media capture.
     */
    private final CaptureEvents mediaStore;

    /**
     * The callback registered when the session is constructed that receives
     * updates about the thumbnail helper.
     */
    private final ResultRecorder specialTypeHelper;

    /**
     * The callbacks registered when start() is called that receives updates
     * about this session.
     */
    private SessionStateCallback listener;

    /**
     * The title of this session.
     */
    private final String title;

    /**
     * The uri of the session placeholder. This is set during start().
     */
    private Uri uri;

    /**
     * The current state of the session, reported to the listeners.
     */
    private int state = 0;

    /**
     * Set to -1 by startSessionWithBitmap. addListener replays only positive values, so a listener added then
     * does not receive it.
     */
    private int resultCode;

    /**
     * Creates, updates and finishes the placeholder of this session.
     */
    private final BitrateCalculator thumbnailStore;

    /**
     * The callback that saves this media file.
     */
    private final MediaSaver mediaSaver;

    /**
     * The app context that this session is associated with.
     */
    private final Context appContext;

    /**
     * The recording parameters of this session.
     */
    private RecordingConfig parameters;

    /**
     * The location of this video, may be null.
     */
    private Location location;

    /**
     * The profile of the video session.
     */
    private final CamcorderProfile profile;

    /**
     * The special type id of the video, may be empty.
     */
    private final String specialType;

    /**
     * The timestamp when this session was started.
     */
    private final long timestampMs;

    /**
     * Read and written only inside synchronized (lock) blocks. Once true it is never reset, so
     * updateThumbnail, startSessionWithBitmap and the background setup task stop early from then
     * on.
     */
    private volatile boolean finished;
    /**
     * Monitor that guards finished. It is separate from the instance monitor used by the
     * synchronized startSession and cancel, so holding one does not exclude callers of the other.
     */
    private final Object lock;

    /**
     * Speed factor applied to the recorded duration.
     */
    private float speed = 1.0f;

    /**
     * Frame statistics returned by getFrameStats. After a placeholder save succeeds, it is given
     * the duration divided by speed and reportRecording is called.
     */
    private final PhotoCaptureState stats = new PhotoCaptureState();

    /**
     * Holds the duration value last passed to videoListener.onProgress. saveAndFinish subtracts it
     * from SystemClock.uptimeMillis to get the recorded time, and it stays 0 if onProgress never
     * fires.
     */
    private long startTime;

    /**
     * -1 means no override. onDurationChanged sets it, and it becomes the DURATION column only for
     * the HYPER_LAPSE, DIV_TIMELAPSE and DIV_HYPERLAPSE modes.
     */
    private long durationOverride = -1;

    /**
     * Chooses how saveAndFinish fills the DURATION column; setCaptureMode changes it.
     */
    private CaptureMode processMode = CaptureMode.VIDEO;
    private HdrMode quality = HdrMode.NORMAL;

    /**
     * Set only by the background task in startSessionWithBitmap. saveAndFinish blocks on it.
     */
    private final SettableFuture<Optional<ContentValues>>
            contentValuesFuture;

    /**
     * MediaStore entry returned by SessionMediaManager.addVideo on the background task. It is null
     * until then, which is why deleteTempVideo and openOutputDescriptor check it.
     */
    private Uri outputUri;

    /**
     * Shared with the RecordingConfig built in the constructor. openOutputDescriptor completes it,
     * or the setup task fails it when the session has already finished. release sets it to null
     * after closing the descriptor.
     */
    private SettableFuture<ParcelFileDescriptor> fileDescriptorFuture;

    /**
     * Ensures onFirstProgress fires once. It stays false while no callback is set, so a later
     * progress 0 can still notify.
     */
    private boolean finishNotified = false;

    /**
     * Handed to RecordingConfig as its source, so recorder events reach this session through these
     * four methods.
     */
    private final VideoRecordListener videoListener = new VideoRecordListener() {
        @Override
        public void onError(int error) {
            Log2.error(TAG, "onVideoRecordError : " + error);
            // -1 is reported as failure id 2 and any other value passes through unchanged. For
            // example, onError(-1) calls finishWithFailure(2) and onError(5) calls
            // finishWithFailure(5).
            finishWithFailure(error == -1 ? 2 : error);
        }

        @Override
        public void onProgress(long duration,float speed) {
            // Stored as startTime. saveAndFinish later subtracts it from SystemClock.uptimeMillis
            // and multiplies the result by this speed.
            VideoRecordSession.this.startTime = duration;
            VideoRecordSession.this.speed = speed;
        }

        @Override
        public void onDurationChanged(long duration) {
            durationOverride = duration;
        }

        @Override
        public void onStop() {
            // Calls the private no-argument saveAndFinish, not the public overload that takes JPEG
            // data.
            saveAndFinish();
        }
    };

    /**
     * Keeps the caller's profile and output path (as specialType). It then replaces parameters
     * with a new RecordingConfig that copies only the size limit and the audio, video and location
     * flags, and adds videoListener and fileDescriptorFuture. getParameters therefore returns this
     * rebuilt config rather than the one passed in.
     */
    VideoRecordSession(Context context, String title, long timestampMs,
                       Location location, RecordingConfig parameters,
                       CaptureEvents mediaStore,
                       ResultRecorder specialTypeHelper,
                       BitrateCalculator bitrateCalculator,
                       MediaSaver mediaSaver) {

        appContext = context;
        this.title = title;
        profile = parameters.getProfile();
        specialType = parameters.getOutputPath();
        this.timestampMs = timestampMs;
        this.location = location;
        this.mediaStore = mediaStore;
        this.specialTypeHelper = specialTypeHelper;
        thumbnailStore = bitrateCalculator;
        this.mediaSaver = mediaSaver;
        finished = false;
        lock = new Object();
        contentValuesFuture = SettableFuture.create();
        fileDescriptorFuture = SettableFuture.create();
        this.parameters = new RecordingConfig.Builder()
                .setSource(videoListener)
                .setMaxFileSize(parameters.getMaxFileSize())
                .setAudioEnabled(parameters.isAudioEnabled())
                .setVideoEnabled(parameters.isVideoEnabled())
                .setLocationEnabled(parameters.isLocationEnabled())
                .setDescriptorFuture(fileDescriptorFuture)
                .build();
    }

    @Override
    public synchronized void startSession(SessionStateCallback callback, ImageSize size) {
        // Behaves like startSessionWithBitmap with no bitmap, so the setup task adds no processing
        // media; this overload also holds the instance monitor.
        startSessionWithBitmap(callback, size, null);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void addListener(SessionListener l) {
        if (resultCode > 0) {
            l.onResultCode(resultCode);
        }
        // A new listener is sent the current progress before it joins the set, so it starts from
        // the same state as existing listeners.
        l.onProgress(state);
        progressCallbacks.add(l);
    }

    @Override
    public synchronized void cancel() {
        // A non-null uri means startSessionWithBitmap ran, so the registrations and the cancel callback apply
        // only then.
        if (uri != null) {
            mediaStore.onSessionCancel(uri);
            specialTypeHelper.markCancel(uri);
            if (listener != null) {
                listener.onCancel();
            }
        }
        // Removing the placeholder and clearing session makes a later finish or finishWithFailure
        // throw, and sends a later save through MediaSaver. cancel does not set finished.
        if (session != null) {
            thumbnailStore.removePlaceholder(session);
            session = null;
        }
    }

    @Override
    public void updateThumbnail(Bitmap bitmap) {
        // Only the finished check is locked; the placeholder update below runs outside the lock.
        synchronized (lock) {
            if (finished) {
                Log2.error(TAG, "session is already finished, ignore updateThumbnail: " + getUri());
                return;
            }
        }
        // There is no placeholder before startSessionWithBitmap or after cancel.
        if (session == null) {
            return;
        }
        if (listener != null) {
            listener.onThumbnailUpdated();
        }
        thumbnailStore.updatePlaceholderThumbnail(session, bitmap);
        specialTypeHelper.addProcessingMedia(uri, bitmap,
                com.google.android.apps.photos.api.specialtype.ProcessingManager.MediaType.VIDEO);
        specialTypeHelper.removeProcessingMedia(uri);
    }

    @Override
    public int getResultCode() {
        return resultCode;
    }

    @Override
    public CacheFile getImageSourceValue() {
        return null;
    }

    @Override
    public void finish() {
        // Valid only after startSessionWithBitmap and before cancel, because both of those change session.
        if (session == null) {
            throw new IllegalStateException(
                    "Cannot call finish without calling startSession first.");
        }
        synchronized (lock) {
            if (finished) {
                Log2.error(TAG, "session is already finished, ignore finish: " + getUri());
                return;
            }
            // Setting the flag inside the same lock as the check lets only one of the finishing
            // paths go on, even when they race.
            finished = true;
        }
        // release blocks until fileDescriptorFuture completes, then closes the descriptor.
        release();
    }

    @Override
    public ListenableFuture<Optional<Uri>> saveAndFinish(byte[] jpegData, int w, int h,
                                                     int orientation, int heading, ExifReader exif) {
        return null;
    }

    @Override
    public SessionCallback getParameters() {
        // Returns the RecordingConfig rebuilt in the constructor.
        return parameters;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void markCaptureStart() {

    }

    @Override
    public int getProgress() {
        return state;
    }

    @Override
    public void finishWithFailure(int failureMessageId) {
        Log2.error(TAG, "finishWithFailure : failureMessageId = " + failureMessageId);
        // Same precondition as finish. It is checked before the lock, so it throws after a cancel
        // even if the session already finished.
        if (session == null) {
            throw new IllegalStateException(
                    "Cannot call finish without calling startSession first.");
        }
        synchronized (lock) {
            if (finished) {
                Log2.error(TAG, "session is already finished, ignore finishWithFailure: " + getUri());
                return;
            }
            finished = true;
        }
        // Deletes the MediaStore entry if one was created. resultCode is then assigned directly
        // rather than through setResultCode, so registered listeners are not sent this code.
        deleteTempVideo();
        resultCode = failureMessageId;
        mediaStore.onSessionFailure(uri, failureMessageId);
        specialTypeHelper.markFailure(uri, failureMessageId);
        try{
            // Run GC
            Log2.info(TAG,"Run GC E : "+title+", heap size : "+Runtime.getRuntime().totalMemory());
            // Requests a collection and finalization. The finally block logs and records the heap
            // size whether or not these threw.
            System.gc();
            System.runFinalization();
        }catch(Exception e) {
            Log2.error(TAG,"Run GC Exception: "+e);
        }finally {
            long heapSize = Runtime.getRuntime().totalMemory();
            Log2.info(TAG,"Run GC X : "+title+", heap size : "+heapSize);
            MemoryMonitor.record(heapSize);
        }
    }

    @Override
    public CaptureMode getCaptureMode() {
        return processMode;
    }

    @Override
    public void setResultCode(int resultCode) {
        // Unlike the failure paths, this also notifies specialTypeHelper and every registered
        // listener.
        this.resultCode = resultCode;
        specialTypeHelper.recordResultCode(uri, resultCode);
        for (SessionListener l : progressCallbacks) {
            l.onResultCode(resultCode);
        }
    }

    @Override
    public void setProgress(int state) {
        // Fires onFirstProgress at most once, on the first progress 0 seen while a callback is
        // set.
        if (!finishNotified && state == 0) {
            if (listener != null) {
                listener.onFirstProgress();
                finishNotified = true;
            }
        }
        this.state = state;
        // uri is null until startSessionWithBitmap has run.
        specialTypeHelper.recordProgress(uri, state);
        for (SessionListener l : progressCallbacks) {
            l.onProgress(state);
        }
    }

    @Override
    public void setHdrMode(HdrMode quality) {
        this.quality = quality;
    }

    @Override
    public void setProcessResult(boolean enabled) {
    }

    @Override
    public ListenableFuture<Optional<Uri>> saveRawData(byte[] rawData, int w, int h,
                                                   TotalCaptureResult result, CameraConfig config,
                                                   int orientation, ExifReader reader) {
        return null;
    }

    @Override
    public void setThumbnail(Bitmap bitmap, int orientation) {
        // Notifies the start callback, then saveThumbnail passes the bitmap to both
        // specialTypeHelper and mediaStore.
        if (listener != null) {
            listener.onThumbnailSet();
        }
        saveThumbnail(bitmap, orientation);
    }

    @Override
    public void dumpYuvImage(byte[] frame, int width, int height, int format, long timeOnFrameAvailable) {
    }

    @Override
    public void startSessionWithBitmap(SessionStateCallback callback, ImageSize size, Bitmap bitmap) {
        synchronized (lock) {
            if (finished) {
                Log2.error(TAG, "session is already finished, ignore startSessionWithBitmap: " + getUri());
                return;
            }
        }
        if (callback != null) {
            this.listener = callback;
            callback.onStart();
        }
        resultCode = -1;
        // The uri of this placeholder becomes the key for every mediaStore and specialTypeHelper
        // call in this session.
        session = thumbnailStore.createPlaceholder(title, size, timestampMs, SessionMediaManager.isSessionEnabled());
        uri = session.uri;
        // The file name is the title followed by the extension for the profile's file format.
        final String fileName = title + VideoUtils.getFileExtension(profile.fileFormat);
        // MediaStore insertion and opening the descriptor run off the calling thread. This method
        // returns after registering the session with mediaStore and specialTypeHelper, without
        // waiting for outputUri to be set.
        AsyncTasks.execute(new Runnable() {
            @Override public void run() {
                ContentValues initialValues = new ContentValues();
                initialValues.put(Video.Media.TITLE, title);
                initialValues.put(Video.Media.DISPLAY_NAME, fileName);
                initialValues.put(Video.Media.DATE_TAKEN, timestampMs);
                // Integer division truncates, so a timestamp of 5999 ms is stored as 5 seconds,
                // while DATE_TAKEN above keeps milliseconds.
                initialValues.put(Video.Media.DATE_MODIFIED, timestampMs / 1000);// Milliseconds to seconds.
                initialValues.put(Video.Media.MIME_TYPE, VideoUtils.getMimeType(profile.fileFormat));
                initialValues.put(Video.Media.RELATIVE_PATH, "DCIM/Camera");
                initialValues.put(Video.Media.WIDTH, profile.videoFrameWidth);
                initialValues.put(Video.Media.HEIGHT, profile.videoFrameHeight);

                // Stored as width, x, height; for example, 1920 and 1080 give 1920x1080.
                initialValues.put(VideoColumns.RESOLUTION,
                        Integer.toString(profile.videoFrameWidth) + "x"
                                + Integer.toString(profile.videoFrameHeight));
                // Coordinates are written only when a location was passed to the constructor.
                if (location != null) {
                    initialValues.put(VideoColumns.LATITUDE, location.getLatitude());
                    initialValues.put(VideoColumns.LONGITUDE, location.getLongitude());
                }
                // addVideo receives the placeholder uri. Its result may be null, and
                // openOutputDescriptor turns that into a failed descriptor future.
                outputUri = SessionMediaManager.addVideo(uri, appContext, initialValues);
                // Completing the future here releases saveAndFinish, which blocks on it. This
                // happens after outputUri is assigned.
                contentValuesFuture.set(Optional.of(initialValues));
                Log2.info(TAG, "run() - mTitle = " + title + ", mOutputUri: " + outputUri);
                // Re-check that the session has not finished before continuing.
                synchronized (lock) {
                    if (finished) {
                        Log2.error(TAG, "session is already finished, abort video setup.");
                        // If finish or a failure claimed the session while addVideo ran, the new
                        // entry is removed and the descriptor future fails, so release gets an
                        // exception instead of waiting.
                        deleteTempVideo();
                        fileDescriptorFuture.setException(new FileNotFoundException("FileNotFound : " + outputUri));
                        return;
                    }
                }
                // Start to insert to special type DB when the outputUri is ready.
                if (!TextUtils.isEmpty(specialType)) {
                    SpecialTypeDb.insertOrUpdate(appContext.getContentResolver(), outputUri, specialType);
                    Log2.info(TAG, "run() - insertOrUpdateHelperDB - mSpecialType = " + specialType
                            + ", mOutputUri: " + outputUri);
                }

                // The bitmap is used only here, after the entry exists.
                if (bitmap != null) {
                    specialTypeHelper.addProcessingMedia(uri, bitmap,
                            com.google.android.apps.photos.api.specialtype.ProcessingManager.MediaType.VIDEO);
                }
                // Runs last, so the descriptor is offered only after the special type row is
                // written.
                openOutputDescriptor();
            }
        });
        // These run on the calling thread without waiting for the background task.
        mediaStore.onSessionStart(uri, this);
        specialTypeHelper.markStart(uri);
    }

    @Override
    public PhotoCaptureState getFrameStats() {
        return stats;
    }

    @Override
    public void setCaptureMode(CaptureMode mode) {
        this.processMode = mode;
    }

    @Override
    public void release() {
        thumbnailStore.removePlaceholder(session);
        // fileDescriptorFuture.get blocks until the setup task completes it. A failed future
        // throws here and is only logged. Clearing the field in finally makes a second release
        // skip the close.
        if( fileDescriptorFuture != null) {
            try {
                fileDescriptorFuture.get().close();
            } catch(Exception e) {
                Log2.error(TAG, "Cannot close FileDescriptor : " + e);
            } finally {
                fileDescriptorFuture = null;
            }
        }
    }

    @Override
    public void removeListener(SessionListener l) {
        progressCallbacks.remove(l);
    }

    /**
     * Writes specialType into the output file through MediaXmpReader. It returns true only when
     * specialType is non-empty and the write did not throw. Any Throwable becomes false, and the
     * trace is stopped in finally either way.
     */
    private boolean addSpecialTypeId() {
        if ( !TextUtils.isEmpty(specialType)) {
            TraceSession trace = Tracer2.getInstance().startTrace("addSpecialTypeId");
            try {
                Log2.debug(TAG, "addSpecialTypeId() - Start adding special type id: "
                        + specialType);
                MediaXmpReader.addSpecialType(specialType, appContext, outputUri);
                Log2.debug(TAG, "addSpecialTypeId() - Add special type id success.");
                trace.mark("addSpecialTypeIDToMP4: " + specialType);
            } catch (Throwable t) {
                Log2.warn(TAG, "addSpecialTypeId() - Add special type id failed, error: " + t);
                trace.mark("addSpecialTypeIDToMP4 failed, error: " + t);
                return false;
            } finally {
                trace.stop();
            }
            return true;
        }

        return false;
    }

    /**
     * Shared by the failure paths and by the setup task when the session ended before setup
     * finished.
     */
    private void deleteTempVideo() {
        // Deletes and logs only when canDelete returns true for an existing outputUri.
        if (outputUri != null && SessionMediaManager.canDelete(outputUri, appContext)) {
            appContext.getContentResolver().delete(outputUri, null, null);
            Log2.info(TAG, "Temp video file deleted: " + outputUri);
        }
    }

    /**
     * Opens outputUri for read-write and completes fileDescriptorFuture with the descriptor. It
     * fails the future with FileNotFoundException when the uri is null, when the resolver returns
     * null, or when opening throws that exception.
     */
    private void openOutputDescriptor() {
        try {
            // The background task sets outputUri before the contentValuesFuture is set.
            if (outputUri == null) {
                Log2.error(TAG, "FileNotFound: Null Video Uri");
                fileDescriptorFuture.setException(new FileNotFoundException("FileNotFound : " + outputUri));
                return;
            }
            ParcelFileDescriptor pfd =
                    appContext.getContentResolver().openFileDescriptor(outputUri, "rw");
            if (pfd != null) {
                fileDescriptorFuture.set(pfd);
            } else {
                Log2.error(TAG, "FileNotFound : " + outputUri);
                fileDescriptorFuture.setException(new FileNotFoundException("FileNotFound : " + outputUri));
            }
        } catch (FileNotFoundException ex) {
            Log2.error(TAG, ex.toString());
            fileDescriptorFuture.setException(ex);
        }
    }

    /**
     * Both helpers receive the placeholder uri rather than outputUri, with -1 as the last
     * argument.
     */
    private void saveThumbnail(Bitmap bitmap, int orientation) {
        specialTypeHelper.saveThumbnail(uri, bitmap, orientation, -1L);
        mediaStore.onSessionThumbnail(uri, bitmap, orientation, -1L);
    }

    /**
     * Same reporting as finishWithFailure but without the finished check, the session precondition
     * or the GC step. It is used by save paths after finished is already set.
     */
    private void reportSaveFailure(int failureMessageId) {
        Log2.error(TAG, "reportSaveFailure : failureMessageId = " + failureMessageId);
        deleteTempVideo();
        resultCode = failureMessageId;
        mediaStore.onSessionFailure(uri, failureMessageId);
        specialTypeHelper.markFailure(uri, failureMessageId);
    }

    /**
     * Reached from videoListener.onStop. It claims finished under lock first, so a later finish or
     * failure is ignored.
     */
    private void saveAndFinish() {
        synchronized (lock) {
            if (finished) {
                Log2.error(TAG, "session is already finished, ignore saveAndFinish: " + getUri());
                return;
            }
            finished = true;
        }
        // The trace is ended inside the save callbacks or the background task, so it can outlive
        // this method.
        final TraceSession trace = Tracer2.getInstance().startTrace("saveVideoAndFinish");
        try {
            // Requires startSessionWithBitmap to have run, because only its background task sets this future.
            Optional<ContentValues> contentValuesCallbacks = contentValuesFuture.get();
            trace.mark("mContentValueFeature.get");
            if (contentValuesCallbacks.isPresent()) {
                // Example: with uptimeMillis 10000, startTime 4000 and speed 2.0, the result is
                // (6000 * 2.0) = 12000 ms. The cast drops any fraction.
                long recordedTime = (long)((SystemClock.uptimeMillis() - startTime) * speed);
                Log2.info(TAG, "mProcessMode : " + processMode
                        + ", recorded video duration = " + recordedTime);
                // A non-positive result is only logged; the default modes still write it as the
                // duration.
                if (recordedTime <= 0) {
                    Log2.warn(TAG, "Video duration <= 0 : " + recordedTime);
                }
                final long duration;
                switch (processMode) {
                    case HYPER_LAPSE:
                        case DIV_TIMELAPSE:
                        case DIV_HYPERLAPSE:
                        // For these modes recordedTime is not written. If onDurationChanged never
                        // fired, no DURATION value is put at all.
                        if (durationOverride != -1) {
                            contentValuesCallbacks.get().put(MediaStore.Video.Media.DURATION,
                                    durationOverride);
                        }
                        break;
                    default:
                        contentValuesCallbacks.get().put(MediaStore.Video.Media.DURATION,
                                recordedTime);
                        break;
                }

                trace.mark("contentValues update");
                // duration keeps recordedTime for the frame stats. For example, 12000 with speed
                // 2.0 is reported as 6000.
                duration = recordedTime;
                // cancel is the only method here that sets session back to null, so this branch is
                // the path taken after a cancel.
                if (session == null) {
                    // Without a placeholder the video is saved through the media saver.
                    trace.mark("addSpecialTypeId : " + addSpecialTypeId());
                    // The special type is written before the file is handed to MediaSaver; its
                    // result appears only in the trace.
                    mediaSaver.saveMedia(outputUri, contentValuesCallbacks.get(),
                            new MediaSaver.SaveCallback() {
                                @Override
                                public void onMediaSaved(final Uri uri) {
                                    trace.mark("onMediaSaved : " + uri);
                                    if (uri != null) {
                                        if (listener != null) {
                                            listener.onSaved();
                                        }
                                        // The callback's uri parameter shadows the field, so
                                        // markFinish gets the placeholder uri and onSessionSaved
                                        // gets the saved one.
                                        specialTypeHelper.markFinish(VideoRecordSession.this.uri);
                                        mediaStore.onSessionSaved(uri, null, 0);
                                        trace.end("notifyTaskDone");
                                    } else {
                                        if (listener != null) {
                                            listener.onSaveFailed();
                                        }
                                        // -1 is the failure id used for every save failure in this
                                        // method.
                                        reportSaveFailure(-1);
                                        trace.end("save video fail");
                                        Log2.error(TAG, "save video fail");
                                    }
                                }

                                @Override
                                public void onMediaIgnored() {
                                    Log2.warn(TAG, "MediaSaver.onMediaIgnored. save video fail.");
                                    if (listener != null) {
                                        listener.onSaveFailed();
                                    }
                                    reportSaveFailure(-1);
                                    trace.end("save video fail");
                                }
                            });
                } else {
                    // Finishing the placeholder runs on a background task, so the finally block
                    // below runs before it completes.
                    AsyncTasks.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                boolean success = addSpecialTypeId();
                                trace.mark("addSpecialTypeId : " + success);
                                // finishPlaceholder receives the content values with the DURATION
                                // chosen above; a null uri means the save failed.
                                Uri uri = thumbnailStore.finishPlaceholder(
                                        session, contentValuesCallbacks.get());
                                trace.mark("finishVideoPlaceholder : " + uri);
                                if (uri != null) {
                                    if (listener != null) {
                                        listener.onSaved();
                                    }
                                    specialTypeHelper.markFinish(VideoRecordSession.this.uri);
                                    mediaStore.onSessionSaved(uri, null, 0);
                                    trace.end("notifyTaskDone");
                                    getFrameStats().setDuration((int) (duration / speed));
                                    getFrameStats().reportRecording();
                                } else {
                                    if (listener != null) {
                                        listener.onSaveFailed();
                                    }
                                    reportSaveFailure(-1);
                                    trace.end("save video fail");
                                    Log2.error(TAG, "save video fail");

                                }
                            } catch (Exception e) {
                                trace.end("Could not write file");
                                Log2.errorWithTrace(TAG, "Could not write file: ",
                                        Log.getStackTraceString(e));
                                if (listener != null) {
                                    listener.onSaveFailed();
                                }
                                reportSaveFailure(-1);
                            }
                        }
                    });
                }
            } else {
                trace.end("Video content value not present");
                Log2.error(TAG, "Video content value not present");
                // Reports failure -1 when the content values future holds an absent value.
                reportSaveFailure(-1);
            }
        } catch (Exception e) {
            trace.end("mContentValueFeature.get exception");
            reportSaveFailure(-1);
            Log2.error(TAG, "Video content get error : " + e);
            e.printStackTrace();
        } finally {
            // Runs a collection and records the heap size on every path, including before the
            // background save finishes.
            try{
                // Run GC
                Log2.info(TAG,"Run GC E : "+title+", heap size : "+Runtime.getRuntime().totalMemory());
                System.gc();
                System.runFinalization();
            }catch(Exception e) {
                Log2.error(TAG,"Run GC Exception: "+e);
            } finally {
                long heapSize = Runtime.getRuntime().totalMemory();
                Log2.info(TAG,"Run GC X : "+title+", heap size : "+heapSize);
                MemoryMonitor.record(heapSize);
            }
        }
    }
}
