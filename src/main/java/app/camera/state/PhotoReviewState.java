/*
 * Runs the photo review step: it shows a bitmap of the photo just taken, waits for the JPEG bytes
 * when none were given, and on later events leaves for saving, deleting, pausing or taking another
 * shot. JPEGs from the picture saver go through onJpeg, which writes the rotation into their EXIF
 * and dispatches an ImageDataEvent. That event is decoded on the camera context handler and comes
 * back as a BitmapDataEvent that stores and shows the photo. A TimeoutEvent closes the camera and
 * sets a flag, which later decides whether StopEvent looks the camera up again or returns to
 * capture. The session holder is retained in the constructor and closed in exit, and the saver
 * listener is attached in enter and removed in exit.
 */
package app.camera.state;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.CaptureEvents;
import app.camera.video.ImageDecoder;
import app.camera.video.PhotoModeUi;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.CameraException2;
import app.model.BitmapDataEvent;
import app.model.DeletedEvent;
import app.model.ImageDataEvent;
import app.model.PauseEvent;
import app.model.RequestEvent;
import app.model.ShownEvent;
import app.model.StopEvent;
import app.model.TimeoutEvent;
import app.camera.module.CaptureSession;
import app.camera.module.CameraContext;
import app.camera.module.CameraModule;
import app.camera.module.OpenedCamera;
import app.camera.module.ThumbnailBytes;
import camera.util.CameraId;
import exif.ExifReader;
import logging.Log2;
import lifecycle.ComponentHolder;
import com.google.common.base.Optional;
import app.camera.statemachine.BaseState;
import app.camera.statemachine.EventHandler;
import app.camera.statemachine.StateContext;

public class PhotoReviewState extends BaseState
{
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("StateReviewPic");

    /**
     * Shared capture session; the retain in the constructor is balanced by the close in exit, and
     * every handler reaches the camera, UI and executor through it.
     */
    private final ComponentHolder<CaptureSession> cameraHolder;

    /**
     * True only when the state was built without JPEG bytes. It is set only in the constructor, so
     * while it is true and no retake is pending, every ImageDataEvent starts a decode.
     */
    private boolean awaitingPhotoData;
    /**
     * Set when ShownEvent arrives before any bytes exist; from then on the next ImageDataEvent is
     * saved directly instead of being decoded and shown.
     */
    private boolean retakeRequested;

    /**
     * Bitmap currently shown; replaced by displayBitmap and handed to ThumbnailBytes on pause
     * together with the JPEG.
     */
    private Bitmap bitmap;
    /**
     * JPEG bytes of the photo; absent until a BitmapDataEvent fills them in when the state was
     * built without them.
     */
    private Optional<byte[]> photoData;

    /**
     * Set by TimeoutEvent, read by StopEvent and cleared in exit, each time inside a synchronized
     * block on this same object.
     */
    private final AtomicBoolean disconnected;

    private PhotoReviewState(StateContext context,
                             ComponentHolder<CaptureSession> cameraHolder,
                             Bitmap bitmap,
                             Optional<byte[]> photoData) {
        super(context);

        this.cameraHolder = cameraHolder;
        this.cameraHolder.retain();

        this.bitmap = bitmap;
        this.photoData = photoData;

        // Example: built with Optional.absent(), the first JPEG from onJpeg is decoded and shown;
        // built with bytes, incoming ImageDataEvents do nothing, because a retake can only be
        // requested while the bytes are absent.
        awaitingPhotoData = !photoData.isPresent();
        retakeRequested = false;

        disconnected = new AtomicBoolean(false);

        registerEventHandlers();
    }

    public static PhotoReviewState newInstance(ParametersImpl context,
                                               ComponentHolder<CaptureSession> cameraHolder,
                                               Bitmap bitmap,
                                               Optional<byte[]> photoData) {
        return new PhotoReviewState(context, cameraHolder, bitmap, photoData);
    }

    private void registerEventHandlers() {
        addHandler(PauseEvent.class, new EventHandler<PauseEvent>() {
            @Override
            public Optional<StateContext> handle(PauseEvent result) {
                // A ThumbnailBytes with the bitmap and JPEG is left on the module only when bytes
                // exist; enter of this class sets the callbacks back to null.
                if (photoData.isPresent()) {
                    cameraHolder
                            .get()
                            .getContextProvider()
                            .get()
                            .getModule()
                            .setCallbacks(new ThumbnailBytes(bitmap, photoData.get()));
                }
                return Optional.of(DiscoverType.create(PhotoReviewState.this,
                    cameraHolder.get().getContextProvider(),
                    cameraHolder.get().getPhotoProvider()));
            }
        });

        addHandler(RequestEvent.class, new EventHandler<RequestEvent>() {
            @Override
            public Optional<StateContext> handle(RequestEvent result) {
                cameraHolder.get().getPhotoProvider().get().setPreviewSize(result.getRequest());
                return StateContext.CONTINUE;
            }
        });

        addHandler(DeletedEvent.class, new EventHandler<DeletedEvent>() {
            @Override
            public Optional<StateContext> handle(DeletedEvent result) {
                return Optional.of(AfterDeleteState.create(PhotoReviewState.this,
                    cameraHolder.get().getContextProvider()));
            }
        });

        addHandler(ShownEvent.class, new EventHandler<ShownEvent>() {
            @Override
            public Optional<StateContext> handle(ShownEvent result) {
                // Without bytes nothing can be saved yet, so the flag defers the save to the next
                // ImageDataEvent.
                if (!photoData.isPresent()) {
                    retakeRequested = true;
                    return StateContext.CONTINUE;
                }
                // With bytes, this event leaves review for the saving state with exactly the
                // stored bytes.
                return Optional.of(ImageSaver.saveBytes(PhotoReviewState.this,
                    cameraHolder.get().getContextProvider(), photoData.get()));
            }
        });

        addHandler(StopEvent.class, new EventHandler<StopEvent>() {
            @Override
            public Optional<StateContext> handle(StopEvent result) {
                Log2.debug(LOG_TAG, "processEventTapOnRetakePhotoButton");

                boolean hasEventOnCameraDisconnected;
                // Copied out once under the lock, so the branch below and the log both use one
                // consistent value.
                synchronized (disconnected) {
                    hasEventOnCameraDisconnected = disconnected.get();
                }
                Log2.warn(LOG_TAG, "hasEventOnCameraDisconnected: " + hasEventOnCameraDisconnected);

                // After a disconnect the camera was already closed by the TimeoutEvent handler, so
                // a camera id is found again from the reported facing and its config reloaded
                // before the next state is built.
                if (hasEventOnCameraDisconnected) {
                    final CameraContext cameraContext = cameraHolder.get().getContextProvider().get();

                    cameraHolder.get().getSettings().execute(new Runnable() {
                        @Override
                        public void run() {
                            // The legacy reset runs on the settings executor, not on the thread
                            // handling this event.
                            cameraContext.getLegacyStore().resetCameraState();
                        }
                    });

                    CameraControl.CameraFacing cameraFacing = cameraContext.getBackCameraChecker().getFacing();
                    CameraId cameraId = cameraContext.getCameraInfo().findFirstCameraFacing(cameraFacing);

                    CameraConfig configuration;
                    try {
                        // A failing config lookup leads to the failure state instead of a state
                        // with no camera config.
                        configuration = cameraContext.getCameraInfo().getCameraConfig(cameraId);
                    } catch (CameraException2 e) {
                        return Optional.of(CameraPipeline.failure(PhotoReviewState.this,
                            cameraHolder.get().getContextProvider()));
                    }
                    return Optional.of(ItemAttributes.build(PhotoReviewState.this,
                        cameraHolder.get().getContextProvider(), cameraHolder.get().getPhotoProvider(),
                        cameraFacing, cameraId, configuration));
                } else {
                    // The camera kept its preview through the review, so the shutter is on again
                    // (no ready state was listened to meanwhile).
                    cameraHolder.get().getSettings().execute(
                            () -> cameraHolder.get().getModeUi().setShutterEnabled(true));
                    return Optional.of(ParametersImpl.create(PhotoReviewState.this, cameraHolder));
                }
            }
        });

        addHandler(ImageDataEvent.class, new EventHandler<ImageDataEvent>() {
            @Override
            public Optional<StateContext> handle(ImageDataEvent result) {
                // ShownEvent already came before any bytes, so these bytes go straight to
                // ImageSaver without being decoded or shown.
                if (retakeRequested) {
                    return Optional.of(ImageSaver.saveBytes(PhotoReviewState.this,
                        cameraHolder.get().getContextProvider(), result.getData()));
                } else if (awaitingPhotoData) {
                    final byte[] data = result.getData();
                    final int rotation = result.getRotation();

                    CameraContext cameraContext = cameraHolder.get().getContextProvider().get();

                    // Decoding runs on the camera context handler, and its result returns through
                    // the state machine as a BitmapDataEvent, so the photo fields are written only
                    // in that event's handler.
                    cameraContext.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = ImageDecoder.decode(data, 4, rotation, false);
                            BitmapDataEvent event = new BitmapDataEvent(bitmap, data);
                            getContext().dispatch(event);
                        }
                    });
                }
                return StateContext.CONTINUE;
            }
        });

        addHandler(BitmapDataEvent.class, new EventHandler<BitmapDataEvent>() {
            @Override
            public Optional<StateContext> handle(BitmapDataEvent result) {
                // Storing the bytes here is what lets a later PauseEvent or ShownEvent act on
                // them.
                photoData = Optional.of(result.getData());
                displayBitmap(result.getBitmap());
                return StateContext.CONTINUE;
            }
        });

        addHandler(TimeoutEvent.class, new EventHandler<TimeoutEvent>() {
            @Override
            public Optional<StateContext> handle(TimeoutEvent result) {
                Log2.debug(LOG_TAG, "processEventOnCameraDisconnected");

                CameraContext cameraContext = cameraHolder.get().getContextProvider().get();

                OpenedCamera openedCamera = cameraHolder.get().getVideoProvider().get();
                // The camera is closed and capture resources released at once; only the flag
                // records the disconnect for a later StopEvent.
                openedCamera.close();

                cameraContext.getLegacyStore().releaseCaptureResources();

                synchronized (disconnected) {
                    disconnected.set(true);
                }
                return StateContext.CONTINUE;
            }
        });
    }

    /** The JPEG with the rotation in its EXIF orientation, so that the caller sees it upright as reviewed. */
    private static byte[] withOrientation(byte[] jpeg, int rotation) {
        ExifReader exif = new ExifReader();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Reads the existing EXIF of the JPEG, replaces its orientation tag with the value for
            // this rotation, and writes the whole JPEG with the new EXIF to out.
            exif.readExif(jpeg);
            exif.setTag(exif.buildTag(ExifReader.TAG_ORIENTATION, ExifReader.getOrientationValue(rotation, false)));
            exif.writeExif(jpeg, out);
        } catch (IOException e) {
            Log2.warn(LOG_TAG, "no EXIF orientation written: " + e);
            return jpeg;
        }
        return out.toByteArray();
    }

    private void displayBitmap(Bitmap bitmap) {
        // The field is written first because the posted task reads the field when it runs, not the
        // argument; two quick calls both show the later bitmap.
        PhotoReviewState.this.bitmap = bitmap;

        cameraHolder.get().getSettings().execute(new Runnable() {
            @Override
            public void run() {
                ((PhotoModeUi) cameraHolder.get().getModeUi()).showBitmap(PhotoReviewState.this.bitmap);
            }
        });
    }

    @Override
    public Optional<StateContext> enter() {
        // Adding the listener here and removing it in exit limits the dispatches from onJpeg to
        // the time this state is current.
        cameraHolder.get().getPictureSaver().addListener(sessionListener);
        displayBitmap(bitmap);

        CameraModule cameraModule = cameraHolder.get().getContextProvider().get().getModule();
        // Clears any callbacks value left on the module, such as a ThumbnailBytes set by an
        // earlier pause.
        cameraModule.setCallbacks(null);

        return StateContext.CONTINUE;
    }

    @Override
    public void exit() {
        synchronized (disconnected) {
            // Cleared under the same lock the handlers use.
            disconnected.set(false);
        }

        cameraHolder.get().getPictureSaver().removeListener(sessionListener);

        // Releases the reference retained in the constructor; this state must not use the holder
        // after this call.
        cameraHolder.close();
    }

    /**
     * Of all these callbacks only onJpeg acts; the others are empty.
     */
    private final CaptureEvents.Listener sessionListener = new CaptureEvents.Listener() {
        @Override
        public void onUriPending(Uri uri) {

        }

        @Override
        public void onUriQueued(Uri uri) {

        }

        @Override
        public void onUriStarted(Uri uri) {

        }

        @Override
        public void onUriDone(Uri uri) {

        }

        @Override
        public void onUriRetry(Uri uri, int retry) {

        }

        @Override
        public void onUriFailed(Uri uri, int message) {

        }

        @Override
        public void onUriSaved(Uri uri) {

        }

        @Override
        public void onSessionFailed(Uri uri, int message) {

        }

        @Override
        public void onUriRemoved(Uri uri) {
        }

        @Override
        public void onThumbnail(Uri uri, Bitmap bitmap, int rotation, long number) {

        }

        @Override
        public void onBitmap(Bitmap bitmap) {

        }

        @Override
        public void onJpeg(byte[] data, int rotation) {
            // The EXIF orientation is written before the bytes enter the event flow, so both the
            // decode path and the direct-save path receive the oriented JPEG.
            ImageDataEvent event = new ImageDataEvent(withOrientation(data, rotation), rotation);
            getContext().dispatch(event);
        }
    };
}
