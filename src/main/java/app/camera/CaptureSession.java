/*
 * Tracks one photo capture from a storage placeholder to saved media. startSession creates the
 * placeholder and its start URI, which keys every later ResultRecorder and CaptureEvents call.
 * updateThumbnail and updateFakeImage add a preview and a provisional media entry, and
 * saveAndFinish writes the final image; in burst mode it saves one numbered image per call until
 * finish. cancel and saveAndFinish set mIsFinished under mStateLock and return early if it is
 * already set, and later calls check it. Wherever both locks are held, mSaveLock is taken before
 * mStateLock, so writes to mContentUri cannot interleave.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.camera.capture.PhotoCaptureState;
import com.google.common.base.Optional;
import exif.ExifReader;
import logging.Log2;
import memory.MemoryMonitor;
import com.google.android.apps.photos.api.specialtype.SpecialTypeDb;
import com.google.common.io.Files;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl.PhotoRequest.CaptureMode;
import app.camera2.CameraControl.PhotoRequest.HdrMode;
import app.camera2.CameraControl.ImageSaveListener;
import app.camera3.MediaSaver;

import com.android.camera.SessionMediaManager;
import com.google.android.apps.photos.api.specialtype.ProcessingManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.util.HashSet;

public class CaptureSession implements CameraActivity2 {
    /**
     * Tag for every log line this class writes.
     */
    private static final Log2.LogTag TAG = new Log2.LogTag("CaptureSessionImpl");

    /**
     * Base name for the placeholder and saved media; burst images are named from it as
     * title_N.jpg.
     */
    private final String mTitle;
    private final long mTimestamp;
    private final CaptureEvents mCaptureEvents;
    private final ResultRecorder mResultRecorder;
    private final BitrateCalculator mStorage;
    private final Context mContext;
    private final MediaSaver mMediaSaver;
    private final CacheFile mImageSource;
    /**
     * URI of the placeholder created in startSession; null until then, and used as the key for
     * recorder and event calls.
     */
    private Uri mStartUri;
    /**
     * URI of the most recently written media: the fake image, the final image, or the latest burst
     * image. finishWithFailure deletes whatever it holds.
     */
    private Uri mContentUri;
    private Location mLocation;
    /**
     * Set by startSession and cleared by cancel; its title may gain an _MP or _HDR suffix before
     * writing.
     */
    private BitrateCalculator.Placeholder mPlaceHolder;
    /**
     * Cast to PhotoCaptureParameters in many methods, so those paths require that concrete type.
     */
    private SessionCallback mParameters;
    private final HashSet<SessionListener> mListeners = new HashSet<>();
    /**
     * Set to -1 by startSession; addListener replays it only when it is positive.
     */
    private int mResultCode;
    private SessionStateCallback mCallback;
    /**
     * Only raised by setProgress, which ignores lower values.
     */
    private int mProgress = 0;
    private final PhotoCaptureState mFrameStats = new PhotoCaptureState();
    private CaptureMode mCaptureMode = CaptureMode.NORMAL;
    private HdrMode mHdrMode = HdrMode.NORMAL;
    /**
     * Read once from the parameters; when non-empty it is stored against the fake-image URI and
     * may be cleared after the final save.
     */
    private final String mSpecialType;
    /**
     * Ensures onFirstProgress is sent at most once.
     */
    private boolean mProgressStarted = false;
    /**
     * Epoch milliseconds from markCaptureStart, or -1 if it was never called; passed along with
     * thumbnails.
     */
    private long mCaptureStartTime = -1;
    /** The images a burst session has saved. */
    private int mBurstCount = 0;

    /**
     * Whether the media will be processed further. If it is false, its SpecialType
     * is cleared in HelperDB after a successful save.
     */
    private boolean mProcessResult = true;

    /**
     * Guards mIsFinished and mIsFailed.
     */
    private final Object mStateLock;
    /**
     * Volatile so reads that skip the lock, such as in the burst save, still see the latest value.
     */
    private volatile boolean mIsFinished;
    private volatile boolean mIsFailed;//used to judge if finished with failure
    /**
     * Serializes the fake-image write, the final save and the failure cleanup, which all touch
     * mContentUri.
     */
    private final Object mSaveLock;

    /**
     * The parameters must be non-null, since the special type is read from them here.
     */
    CaptureSession(Context context, String title, long timestamp, Location location,
                    CacheFile imageSource, CaptureEvents captureEvents, ResultRecorder resultRecorder,
                    BitrateCalculator storage, MediaSaver mediaSaver, SessionCallback parameters) {
        mContext = context;
        mTitle = title;
        mSpecialType = parameters.getSpecialType();
        mTimestamp = timestamp;
        mLocation = location;
        mImageSource = imageSource;
        mCaptureEvents = captureEvents;
        mResultRecorder = resultRecorder;
        mStorage = storage;
        mMediaSaver = mediaSaver;
        mParameters = parameters;
        mIsFinished = false;
        mIsFailed = false;
        mStateLock = new Object();
        mSaveLock = new Object();
    }

    private boolean hasStartUri() {
        return mStartUri != null;
    }

    /**
     * The thumbnail is keyed by the start URI, so it is only meaningful after startSession.
     */
    private void writeThumbnail(Bitmap thumbnail, int orientation) {
        mResultRecorder.saveThumbnail(mStartUri, thumbnail, orientation, mCaptureStartTime);
    }

    /**
     * Writes a provisional media entry in the background, sized like the postview bitmap. Null or
     * recycled bitmaps and sessions without a placeholder are skipped.
     */
    private void updateFakeImage(final Bitmap postviewBitmap) {
        if (postviewBitmap == null || postviewBitmap.isRecycled()) {
            return;
        }

        if (mPlaceHolder == null) {
            return;
        }

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean motionModeOn = false;
                final int width = postviewBitmap.getWidth();
                final int height = postviewBitmap.getHeight();
                // The entry gets empty encoded data; only the width, height and MIME type describe
                // it.
                byte[] jpegBits = new byte[0];

                // The finished check runs inside mSaveLock, so a session that ended while this
                // task was queued writes nothing.
                synchronized (mSaveLock) {
                    Log2.i(TAG, "updateFakeImage E:" + getTitle());
                    synchronized (mStateLock) {
                        if (mIsFinished) {
                            Log2.i(TAG, "session already finished after fake image compressed, ignore updateFakeImage: " + getTitle());
                            return;
                        }
                    }

                    try {
                        // A motion photo takes precedence over HDR. The suffix check keeps
                        // repeated calls from appending twice, so "IMG_1" becomes "IMG_1_MP" only
                        // once.
                        if (mParameters != null && (((PhotoCaptureParameters)mParameters).getMotionPhoto() != null)) {
                            motionModeOn = true;
                            if(!mPlaceHolder.title.endsWith("_MP")){
                                mPlaceHolder.title += "_MP";
                            }
                        }
                        if (!motionModeOn) {
                            switch (mHdrMode) {
                                case HDR:
                                    if(!mPlaceHolder.title.endsWith("_HDR")) {
                                        mPlaceHolder.title += "_HDR";
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The MIME type follows isHeif and falls back to JPEG when there are no
                        // parameters.
                        mContentUri = mStorage.writeFakeImage(mPlaceHolder, mLocation,
                                0, null, jpegBits, width, height,
                                ((mParameters != null && mParameters.isHeif()) ? "image/heif" :
                                        "image/jpeg"));

                        Log2.i(TAG, "FAKE Image updated: " + mContentUri);
                        if (!TextUtils.isEmpty(mSpecialType) && mContentUri != null) {
                            SpecialTypeDb.insertOrUpdate(mContext.getContentResolver(), mContentUri, mSpecialType);
                            Log2.i(TAG, "FAKE Image mSpecialType = " + mSpecialType + ", mContentUri: " + mContentUri);
                        }

                        // The session may have failed while the entry was being written; in that
                        // case the new entry is deleted instead of being reported.
                        boolean judgeIsFailed;
                        synchronized (mStateLock) {
                            judgeIsFailed = mIsFailed;
                        }
                        if (!judgeIsFailed) {
                            mResultRecorder.addProcessingMedia(mStartUri, postviewBitmap, ProcessingManager.MediaType.PHOTO);
                            mResultRecorder.removeProcessingMedia(mStartUri);
                        } else {
                            Log2.e(TAG, "FAKE Image updated after finishedWithFailure called, remove it : " + mContentUri);
                            if (mContentUri != null) {
                                try {
                                    int delNum = mContext.getContentResolver().delete(mContentUri, null, null);
                                    Log2.e(TAG, "updateFakeImage: delete uri = " + mContentUri + ", delNum = " + delNum);
                                    // Clearing the URI lets the deletion task in finishWithFailure
                                    // skip it, because that task only deletes a non-null
                                    // mContentUri.
                                    mContentUri = null;
                                    SessionMediaManager.removeSessionUriMap(mStartUri);
                                } catch (Exception e) {
                                    Log2.e(TAG, "updateFakeImage: delete uri fail = " + mContentUri);
                                }
                            }
                        }
                    } catch (IOException e) {
                        Log2.e(TAG, "update fake image fail: " + e);
                        e.printStackTrace();
                    }
                    Log2.i(TAG, "updateFakeImage X:" + getTitle());
                }
            }
        });
    }

    /**
     * False without parameters; otherwise delegates to the PhotoCaptureParameters cast.
     */
    public boolean needsProcessing() {
        return (mParameters != null && ((PhotoCaptureParameters)mParameters).needsProcessing());
    }

    /**
     * Synchronized on the session and a no-op once finished. A null callback leaves any earlier
     * callback in place. The result code is reset to -1, the placeholder's URI becomes the start
     * URI, and events and recorder are then told about it. mParameters must be non-null here.
     */
    @Override
    public synchronized void startSession(SessionStateCallback callback, ImageSize size) {
        synchronized (mStateLock) {
            if (mIsFinished) {
                return;
            }
        }

        if (callback != null) {
            mCallback = callback;
            callback.onStart();
        }
        mResultCode = -1;
        final BitrateCalculator.Placeholder placeholder = mStorage.createPlaceholder(mTitle, size, mTimestamp, mParameters.isSessionEnabled());
        mPlaceHolder = placeholder;
        mStartUri = placeholder.uri;
        mCaptureEvents.onSessionStart(mStartUri, this);
        mResultRecorder.markStart(mStartUri);
    }

    @Override
    public Location getLocation() {
        return mLocation;
    }

    /**
     * Sends the current state to the new listener before registering it: a positive result code,
     * then the current progress. Those reads happen outside the listener lock.
     */
    @Override
    public void addListener(SessionListener listener) {
        int currentCode = mResultCode;
        if (currentCode > 0) {
            listener.onResultCode(currentCode);
        }
        listener.onProgress(mProgress);
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    /**
     * Marks the session finished while holding both locks, so it cannot overlap a running
     * fake-image write or save, and both become no-ops afterwards. Cancel notifications go out
     * only if a start URI exists. Nulling the placeholder makes a later finish or
     * finishWithFailure throw IllegalStateException.
     */
    @Override
    public synchronized void cancel() {
        synchronized (mSaveLock) {
            synchronized (mStateLock) {
                if (mIsFinished) {
                    Log2.e(TAG, "session is already finished, ignore cancel: " + getUri());
                    return;
                }
                mIsFinished = true;
            }
        }
        if (hasStartUri()) {
            mCaptureEvents.onSessionCancel(mStartUri);
            mResultRecorder.markCancel(mStartUri);
            if (mCallback != null) {
                mCallback.onCancel();
            }
        }
        if (mPlaceHolder != null) {
            mStorage.removePlaceholder(mPlaceHolder);
            mPlaceHolder = null;
        }

        if (mParameters != null) {
            ImageSaveListener saveListener =  ((PhotoCaptureParameters)mParameters).getSaveListener();
            if(saveListener!=null){
                saveListener.onCaptureFailed(this);
            }
        }
    }

    /**
     * Skipped after the session ends or before it starts. The placeholder thumbnail is updated on
     * the calling thread, then the fake-image write is queued.
     */
    @Override
    public void updateThumbnail(Bitmap postview) {
        synchronized (mStateLock) {
            if (mIsFinished) {
                Log2.d(TAG, "Session already finish before, ignore updateThumbnail");
                return;
            }
        }

        if (mPlaceHolder == null) {
            return;
        }

        if (mCallback != null) {
            mCallback.onThumbnailUpdated();
        }
        mStorage.updatePlaceholderThumbnail(mPlaceHolder, postview);
        updateFakeImage(postview);
    }

    @Override
    public int getResultCode() {
        return mResultCode;
    }

    @Override
    public CacheFile getImageSourceValue() {
        return mImageSource;
    }

    @Override
    public void finish() {
        // startSession must have been called first. saveAndFinish marks the session finished.
        if (mPlaceHolder == null) {
            throw new IllegalStateException("Cannot call finish without calling startSession first.");
        }
        // A burst session has saved its images one by one; finishing it only ends it.
        if (mCaptureMode == CaptureMode.BURST) {
            // In burst mode, only the first finish call proceeds. The last saved burst URI goes to
            // the save listener, and the placeholder entry is removed from storage, though the
            // field keeps its reference.
            synchronized (mStateLock) {
                if (mIsFinished) {
                    return;
                }
                mIsFinished = true;
            }
            mResultRecorder.markFinish(mStartUri);
            ImageSaveListener saveListener = ((PhotoCaptureParameters) mParameters).getSaveListener();
            if (saveListener != null && mContentUri != null) {
                saveListener.onSaved(mContentUri, this);
            }
            mStorage.removePlaceholder(mPlaceHolder);
            if (mParameters.getBurstEvents() != null) {
                mParameters.getBurstEvents().onDone();
            }
            return;
        }
        // This is an early check only; saveAndFinish checks again under both locks, because the
        // session can end while the task waits in the queue.
        synchronized (mStateLock) {
            if (mIsFinished) {
                Log2.e(TAG, "session is already finished, ignore finish: " + getUri());
                return;
            }
        }

        // The serial executor runs this read in submission order with the deletion tasks queued by
        // finishWithFailure.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Nothing happens when the image source has no file. A read error fails the
                // session.
                if (mImageSource.hasFile()) {
                    byte[] input;
                    try {
                        input = Files.toByteArray(mImageSource.getFile());
                    } catch (IOException ex) {
                        Log2.e(TAG, "Could not read image source", ex);
                        finishWithFailure(-1);
                        return;
                    }
                    // Decode only the image dimensions
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, no pixels are allocated; only outWidth and
                    // outHeight are filled, and they are -1 if the bytes cannot be decoded.
                    BitmapFactory.decodeByteArray(input, 0, input.length, options);
                    int width = options.outWidth;
                    int height = options.outHeight;
                    ExifReader exifReader = null;
                    try {
                        exifReader = new ExifReader();
                        exifReader.readExif(input);
                    } catch (IOException e) {
                        Log2.w(TAG, "Could not read exif", e);
                        // A failure to read EXIF does not fail the session; the image is saved
                        // with a null reader.
                        exifReader = null;
                    }
                    // The orientation is passed as 0 and the metadata as -1.
                    saveAndFinish(input, width, height, 0, -1, exifReader);
                }
            }
        });
    }

    /**
     * Synchronized on the session. In burst mode each call saves a numbered image and leaves the
     * session open. Otherwise only the first call saves: it marks the session finished and takes
     * one of two paths, depending on whether a placeholder exists. The returned future holds an
     * absent value when the call is ignored.
     */
    @Override
    public synchronized ListenableFuture<Optional<Uri>> saveAndFinish(final byte[] data, final int width, final int height,
                                                         final int orientation, int metadata, final ExifReader exif) {
        final SettableFuture<Optional<Uri>> future = SettableFuture.create();
        // Each image of a burst session is saved on its own, in the burst's folder, until finish.
        if (mCaptureMode == CaptureMode.BURST) {
            // Pre-increment starts names at 1: the third call for title "T" writes "T_3.jpg".
            mContentUri = SessionMediaManager.addBurstImage(mContext.getContentResolver(), mTitle + "_" + (++mBurstCount) + ".jpg",
                    mTitle, false, mTimestamp, mLocation, orientation, exif, data, width, height, "image/jpeg");
            mStorage.recordSavedUri(mContentUri);
            if (mParameters.getBurstEvents() != null) {
                mParameters.getBurstEvents().onFrame(mBurstCount);
            }
            // The burst ends on its last image's compression, before that image's save: an image
            // saved after finish is the burst's last one.
            ImageSaveListener saveListener = ((PhotoCaptureParameters) mParameters).getSaveListener();
            if (mIsFinished && saveListener != null) {
                saveListener.onSaved(mContentUri, this);
            }
            future.set(Optional.fromNullable(mContentUri));
            return future;
        }

        // onSaveStart is sent before the finished check below.
        if (mCallback != null) {
            mCallback.onSaveStart();
        }

        synchronized (mSaveLock) {
            Log2.i(TAG, "saveAndFinish E:" +getTitle());
            // Setting the flag under both locks means later saveAndFinish, cancel and fake-image
            // calls are all skipped.
            synchronized (mStateLock) {
                if (mIsFinished) {
                    Log2.e(TAG, "session is already finished, ignore saveAndFinish: " + getUri());
                    future.set(Optional.<Uri>absent());
                    return future;
                }
                mIsFinished = true;
            }
            // Without a placeholder, MediaSaver writes to the parameters' folder and reports
            // through the callback, so the future completes inside the callback rather than before
            // this method returns.
            if (mPlaceHolder == null) {
                mMediaSaver.saveImage(data, mTitle, mParameters.getFolder(), mTimestamp, mLocation, width, height, orientation, exif,
                        new MediaSaver.SaveCallback() {
                            @Override
                            public void onMediaIgnored() {
                                Log2.i(TAG, "MediaSaver.onMediaIgnored: title = " + mTitle);
                                // Marking the session failed causes later setThumbnail and
                                // fake-image results to be dropped.
                                synchronized (mStateLock) {
                                    mIsFailed = true;
                                }
                                future.set(Optional.<Uri>absent());
                                if (mParameters != null) {
                                    ImageSaveListener saveListener = ((PhotoCaptureParameters) mParameters).getSaveListener();
                                    if (saveListener != null) {
                                        saveListener.onCaptureFailed(CaptureSession.this);
                                    }
                                }
                            }

                            @Override
                            public void onMediaSaved(final Uri uri) {
                                Log2.i(TAG, "MediaSaver.onMediaSaved: title = " + mTitle + ", uri = " + uri);
                                // Does the same bookkeeping as the placeholder path, but the
                                // future carries the URI that MediaSaver returned.
                                mContentUri = uri;
                                if(!TextUtils.isEmpty(mSpecialType)) {
                                    Log2.i(TAG, "finishPlaceholder: mContentUri = " + mContentUri + ", mSpecialType = " + mSpecialType + ", mProcessResult = " + mProcessResult);
                                    // The special type is cleared only after
                                    // setProcessResult(false).
                                    if (!mProcessResult) {
                                        SpecialTypeDb.clearSpecialType(mContext.getContentResolver(), mContentUri);
                                        Log2.i(TAG, "clear SpecialType in HelperDB: mContentUri = " + mContentUri);
                                    }
                                }
                                mStorage.recordSavedUri(mContentUri);

                                mResultRecorder.recordSavedImage(mStartUri, data, width, height, orientation);
                                mResultRecorder.markFinish(mStartUri);
                                mCaptureEvents.onSessionSaved(mContentUri, data, orientation);
                                future.set(Optional.of(uri));
                                if (mCallback != null) {
                                    mCallback.onSaved();
                                }
                                if (mParameters != null) {
                                    ImageSaveListener saveListener =  ((PhotoCaptureParameters)mParameters).getSaveListener();
                                    if(saveListener!=null){
                                        saveListener.onSaved(uri,CaptureSession.this);
                                    }
                                }
                            }
                        }
                );
            } else {

                try {
                    boolean motionModeOn = false;
                    if (mParameters != null && (((PhotoCaptureParameters)mParameters).getMotionPhoto() != null)) {
                        motionModeOn = true;
                        if(!mPlaceHolder.title.endsWith("_MP")) {
                            mPlaceHolder.title += "_MP";
                        }
                    }
                    if (!motionModeOn) {
                        switch (mHdrMode) {
                            case HDR:
                                if(!mPlaceHolder.title.endsWith("_HDR")) {
                                    mPlaceHolder.title += "_HDR";
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Replaces the placeholder with the final data. It passes both the image
                    // orientation and the orientation from the parameters, and picks the MIME type
                    // by isHeif.
                    mContentUri = mStorage.finishPlaceholder(mPlaceHolder, mLocation,
                            orientation, exif, data, width, height, getParameters().getOrientation(),
                            (getParameters().isHeif() ? "image/heif" : "image/jpeg"));
                    Log2.i(TAG, "finishPlaceholder: title = " + mPlaceHolder.title + ", uri = " + mContentUri);
                    if(!TextUtils.isEmpty(mSpecialType)) {
                        Log2.i(TAG, "finishPlaceholder: mContentUri = " + mContentUri + ", mSpecialType = " + mSpecialType + ", mProcessResult = " + mProcessResult);
                        if (!mProcessResult) {
                            SpecialTypeDb.clearSpecialType(mContext.getContentResolver(), mContentUri);
                            Log2.i(TAG, "clear SpecialType in HelperDB: mContentUri = " + mContentUri);
                        }
                    }
                    mStorage.recordSavedUri(mContentUri);

                    mResultRecorder.recordSavedImage(mStartUri, data, width, height, orientation);
                    mResultRecorder.markFinish(mStartUri);
                    mCaptureEvents.onSessionSaved(mContentUri, data, orientation);
                    // The future completes with the start URI, while the save listener below
                    // receives mContentUri.
                    future.set(Optional.of(mStartUri));
                    if (mCallback != null) {
                        mCallback.onSaved();
                    }
                    if (mParameters != null) {
                        ImageSaveListener saveListener = ((PhotoCaptureParameters) mParameters).getSaveListener();
                        if (saveListener != null) {
                            saveListener.onSaved(mContentUri, this);
                        }
                    }
                } catch(Exception e){
                    Log2.e(TAG, "Could not write file", e);
                    if (mCallback != null) {
                        mCallback.onSaveFailed();
                    }
                    finishWithFailure(-1);
                    future.setException(e);
                }
            }
            Log2.i(TAG, "saveAndFinish X: " + getTitle());
        }
        // After a save attempt that was not ignored, this forces a GC and finalization on the
        // caller's thread, still holding the session monitor, then records the heap size.
        try {
            Log2.i(TAG, "Run GC E : "+mTitle +", heap size : " + Runtime.getRuntime().totalMemory());
            System.gc();
            System.runFinalization();
        } catch (Exception e){
            Log2.e(TAG, "Run GC Exception: " + e);
        } finally {
            long heapSize = Runtime.getRuntime().totalMemory();
            Log2.i(TAG, "Run GC X : " + mTitle + ", heap size : " + heapSize);
            MemoryMonitor.record(heapSize);
        }

        return future;
    }

    @Override
    public SessionCallback getParameters() {
        return mParameters;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public Uri getUri() {
        return mStartUri;
    }

    @Override
    public void markCaptureStart() {
        mCaptureStartTime = System.currentTimeMillis();
    }

    @Override
    public int getProgress() {
        return mProgress;
    }

    /**
     * Guarded by mIsFailed, not mIsFinished, so only the first failure call proceeds; it also sets
     * mIsFinished. Throws if startSession never created a placeholder. mResultCode keeps the
     * original code, while events and recorder receive the mapped reason.
     */
    @Override
    public void finishWithFailure(int resultCode) {
        // Logs a fresh exception's stack trace to record who called.
        Log2.e(TAG, "finishWithFailure : " + Log.getStackTraceString(new Exception()));

        if (mPlaceHolder == null) {
            throw new IllegalStateException("Cannot call finish without calling startSession first.");
        }

        synchronized (mStateLock) {
            if (mIsFailed) {
                Log2.e(TAG, "session is already finished with failure, ignore finishWithFailure: " + getUri());
                return;
            }
            mIsFinished = true;
            mIsFailed = true;
        }
        mResultCode = resultCode;
        int reason = resultCode;
        // A generic -1 is turned into a mode-specific reason: 3 for the two night modes and 5 for
        // RAW_HDR_IN_HAL. Other codes and modes pass through, so NIGHT_IN_HAL with -1 reports 3,
        // while with 7 it reports 7.
        switch (mCaptureMode) {
            case NIGHT_IN_HAL:
            case AUTO_NIGHT_PHOTO_IN_HAL:
                if (resultCode == -1) {
                    reason = 3;
                }
                break;
            case RAW_HDR_IN_HAL:
                if (resultCode == -1) {
                    reason = 5;
                }
                break;
        }
        mCaptureEvents.onSessionFailure(mStartUri, reason);
        mResultRecorder.markFailure(mStartUri, reason);

        // Runs under mSaveLock, so it waits for any fake-image write or save in progress and then
        // deletes whatever URI that write left behind.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mSaveLock) {
                    if (mContentUri != null) {
                        try {
                            Log2.i(TAG, "finishWithFailure: delete E, uri = " + mContentUri);
                            int delNum = mContext.getContentResolver().delete(mContentUri, null, null);
                            Log2.i(TAG, "finishWithFailure: delete X, uri = " + mContentUri + ", delNum = " + delNum);
                        } catch (Exception e) {
                            Log2.e(TAG, "finishWithFailure: delete uri fail = " + mContentUri);
                        }
                    }
                }
            }
        });

        if (mParameters != null) {
            ImageSaveListener saveListener =  ((PhotoCaptureParameters)mParameters).getSaveListener();
            if(saveListener!=null){
                saveListener.onCaptureFailed(this);
            }
        }

        try {
            Log2.i(TAG, "Run GC E : "+mTitle +", heap size : " + Runtime.getRuntime().totalMemory());
            System.gc();
            System.runFinalization();
        } catch (Exception e){
            Log2.e(TAG, "Run GC Exception: " + e);
        } finally {
            long heapSize = Runtime.getRuntime().totalMemory();
            Log2.i(TAG, "Run GC X : " + mTitle + ", heap size : " + heapSize);
            MemoryMonitor.record(heapSize);
        }
    }

    @Override
    public CaptureMode getCaptureMode() {
        return mCaptureMode;
    }

    /**
     * Has no finished check: it stores the code, records it against the start URI, and notifies
     * each listener under the listener lock.
     */
    @Override
    public void setResultCode(int resultCode) {
        mResultCode = resultCode;
        mResultRecorder.recordResultCode(mStartUri, resultCode);
        synchronized (mListeners) {
            for (SessionListener listener : mListeners) {
                listener.onResultCode(resultCode);
            }
        }
    }

    /**
     * A first progress of 0 triggers onFirstProgress, but the flag is only set when a callback
     * exists. Lower values are dropped and equal ones are sent again. The save listener gets a
     * fraction, so 50 arrives as 0.5f; 40 followed by 30 leaves progress at 40.
     */
    @Override
    public void setProgress(int progress) {
        if ((!mProgressStarted) && (progress == 0)) {
            if(mCallback != null) {
                mCallback.onFirstProgress();
                mProgressStarted = true;
            }
        }

        // Ignore progress that goes backwards
        if(progress < mProgress){
            Log2.w(TAG, "ignroe setProgress to : " + progress + ", current progess is " + mProgress);
            return;
        }

        mProgress = progress;
        mResultRecorder.recordProgress(mStartUri, progress);
        synchronized (mListeners) {
            for (SessionListener listener : mListeners) {
                listener.onProgress(progress);
            }
        }

        if (mParameters != null) {
            ImageSaveListener saveListener = ((PhotoCaptureParameters)mParameters).getSaveListener();
            if(saveListener!=null){
                saveListener.onProgress(this , mProgress/100.0f);
            }
        }
    }

    /**
     * Adds the _HDR title suffix only when HDR is selected and no motion photo is set.
     */
    @Override
    public void setHdrMode(HdrMode mode) {
        mHdrMode = mode;
    }

    /**
     * Read after a successful save to decide whether the special type is cleared.
     */
    @Override
    public void setProcessResult(boolean isResult) {
        mProcessResult = isResult;
    }

    /**
     * Checks for a finished session but never sets it. Only in RAW capture mode is anything
     * written; MediaSaver then completes the future through its callback.
     */
    @Override
    public ListenableFuture<Optional<Uri>> saveRawData(final byte[] data, final int width, final int height, final TotalCaptureResult result,
                                          final CameraConfig config, final int orientation, final ExifReader exif){
        final SettableFuture<Optional<Uri>> future = SettableFuture.create();

        if (mCallback != null) {
            mCallback.onSaveStart();
        }

        synchronized (mSaveLock) {
            Log2.i(TAG, "saveRawData E:" + getTitle());
            synchronized (mStateLock) {
                if (mIsFinished) {
                    Log2.e(TAG, "session is already finished, ignore saveRawData: " + getUri());
                    future.set(Optional.<Uri>absent());
                    return future;
                }
            }

            if(mCaptureMode == CaptureMode.RAW){
                mMediaSaver.saveRawImage(
                        data, mTitle, mParameters.getFolder(), mTimestamp, mLocation, width, height,
                        orientation, exif, "image/raw", result, config.supportsRawHdr(),
                        new MediaSaver.SaveCallback() {
                            @Override
                            public void onMediaIgnored() {
                                Log2.i(TAG, "MediaSaver.onMediaIgnored: title = " + mTitle);
                                future.set(Optional.<Uri>absent());
                                // An ignored raw save fails the whole session.
                                finishWithFailure(-1);
                            }

                            @Override
                            public void onMediaSaved(Uri uri) {
                                mResultRecorder.markFinish(mStartUri);
                                future.set(Optional.of(uri));
                                if (mCallback != null) {
                                    mCallback.onSaved();
                                }
                                if(mParameters != null) {
                                    ImageSaveListener saveListener = ((PhotoCaptureParameters) mParameters).getSaveListener();
                                    if (saveListener != null) {
                                        saveListener.onSaved(uri, CaptureSession.this);
                                    }
                                }
                            }
                        });
            }
            Log2.i(TAG, "saveRawData X: " + getTitle());
        }

        return future;
    }

    /**
     * Dropped once the session has failed; otherwise the thumbnail goes to the state callback, the
     * recorder and the capture events, all keyed by the start URI.
     */
    @Override
    public void setThumbnail(Bitmap bitmap, int orientation) {
        boolean judgeIsFailed;
        synchronized (mStateLock) {
            judgeIsFailed = mIsFailed;
        }
        if (judgeIsFailed) {
            Log2.e(TAG, "Thumbnail updated after finishedWithFailure called, remove it : " + mContentUri);
            return;
        }

        if (mCallback != null) {
            mCallback.onThumbnailSet();
        }
        writeThumbnail(bitmap, orientation);
        mCaptureEvents.onSessionThumbnail(mStartUri, bitmap, orientation, mCaptureStartTime);
    }

    /**
     * Hands the frame to MediaSaver along with the frame timestamp; the outcome is only logged and
     * session state is unchanged.
     */
    @Override
    public void dumpYuvImage(final byte[] data, final int width, final int height, final int format, final long timeOnFrameAvailable){
        if(mMediaSaver != null){
            mMediaSaver.dumpYuvImage(data,mTitle,mTimestamp, width, height, format, timeOnFrameAvailable ,new MediaSaver.SaveCallback() {
                @Override
                public void onMediaIgnored() {
                    Log2.e(TAG, "dumpYuvImage failed. "  + mTitle);
                }

                @Override
                public void onMediaSaved(Uri uri) {
                    Log2.e(TAG, "dumpYuvImage success: " + uri);
                }
            });
        }
    }

    /**
     * Delegates to startSession.
     */
    @Override
    public void startSessionWithBitmap(SessionStateCallback callback, ImageSize sizeOfResult, Bitmap bitmap) {
        startSession(callback, sizeOfResult);
    }

    @Override
    public PhotoCaptureState getFrameStats() {
        return mFrameStats;
    }

    @Override
    public void setCaptureMode(CaptureMode captureMode) {
        mCaptureMode = captureMode;
    }

    /**
     * Removes the placeholder from storage and drops every listener; the mPlaceHolder field itself
     * is left set.
     */
    @Override
    public void release() {
        mStorage.removePlaceholder(mPlaceHolder);
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    /**
     * Takes the same lock used when listeners are notified, so removal cannot happen
     * mid-iteration.
     */
    @Override
    public void removeListener(SessionListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }
}
