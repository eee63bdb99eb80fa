/*
 * Stand-in for an open camera device of the stand-in camera (see StandInCamera): fills request
 * templates with a camera's defaults, creates capture sessions (closing the previous one) and runs
 * their requests on a sensor thread, one frame at a time: each frame writes the input image, made
 * to the target's size and format, into every target ImageReader, sends it to every other target
 * surface (preview textures, recorder and encoder inputs: StandInCamera.send), and answers the
 * request's CaptureCallback with a TotalCaptureResult that holds the request's keys and what the
 * sensor and its 3A did. List this shadow in @Config(shadows=...).
 */
package standin.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.CaptureResultExtras;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowStandInCameraDevice extends ShadowCameraDeviceImpl {
    @RealObject private CameraDeviceImpl device;
    private final List<ShadowStandInCaptureSession> sessions = new ArrayList<>();
    private Thread sensor;
    private boolean closed;
    int nextSequence;
    private long frameNumber;
    private long lastTimestamp;

    @Implementation
    protected CaptureRequest.Builder createCaptureRequest(int template) {
        CaptureRequest.Builder builder = super.createCaptureRequest(template);
        CameraCharacteristics c = characteristics();
        boolean manual = template == CameraDevice.TEMPLATE_MANUAL;
        boolean video = template == CameraDevice.TEMPLATE_RECORD || template == CameraDevice.TEMPLATE_VIDEO_SNAPSHOT;
        boolean still = template == CameraDevice.TEMPLATE_STILL_CAPTURE || template == CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG;
        boolean focuses = c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) > 0;
        // The template number is the capture intent for the six templates.
        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, template);
        builder.set(CaptureRequest.CONTROL_MODE, manual ? CameraMetadata.CONTROL_MODE_OFF : CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AE_MODE, manual ? CameraMetadata.CONTROL_AE_MODE_OFF : CameraMetadata.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AF_MODE, manual || !focuses ? CameraMetadata.CONTROL_AF_MODE_OFF
                : video ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        builder.set(CaptureRequest.CONTROL_AWB_MODE, manual ? CameraMetadata.CONTROL_AWB_MODE_OFF : CameraMetadata.CONTROL_AWB_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, video ? new Range<>(30, 30) : new Range<>(15, 30));
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
        builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        builder.set(CaptureRequest.CONTROL_EFFECT_MODE, CameraMetadata.CONTROL_EFFECT_MODE_OFF);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
        builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF);
        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, still ? CameraMetadata.NOISE_REDUCTION_MODE_HIGH_QUALITY
                : CameraMetadata.NOISE_REDUCTION_MODE_FAST);
        builder.set(CaptureRequest.EDGE_MODE, still ? CameraMetadata.EDGE_MODE_HIGH_QUALITY : CameraMetadata.EDGE_MODE_FAST);
        builder.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
        builder.set(CaptureRequest.JPEG_ORIENTATION, 0);
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 10_000_000L);
        builder.set(CaptureRequest.SENSOR_SENSITIVITY, 100);
        builder.set(CaptureRequest.SENSOR_FRAME_DURATION, 33_333_333L);
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
        builder.set(CaptureRequest.SCALER_CROP_REGION, c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
        builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, 1f);
        return builder;
    }

    @Implementation
    protected void createCaptureSession(SessionConfiguration config) throws CameraAccessException {
        checkIfCameraClosedOrInError();
        CameraCaptureSessionImpl session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback", config.getStateCallback());
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mDeviceImpl", device);
        Map<Surface, Size> sizes = new HashMap<>();
        for (OutputConfiguration output : config.getOutputConfigurations()) {
            Size size = output.getConfiguredSize();
            for (Surface surface : output.getSurfaces()) {
                if (size != null && size.getWidth() > 0) {
                    sizes.put(surface, size);
                }
            }
        }
        ShadowStandInCaptureSession shadow = Shadow.extract(session);
        shadow.open(this, session, config.getStateCallback(), config.getExecutor(), sizes);
        shadow.sessionType = config.getSessionType();
        synchronized (this) {
            for (ShadowStandInCaptureSession old : sessions) {
                old.close();
            }
            sessions.add(shadow);
            if (sensor == null) {
                sensor = new Thread(this::run, "StandInCamera-" + device.getId());
                sensor.setDaemon(true);
                sensor.start();
            }
            notifyAll();
        }
        config.getExecutor().execute(() -> {
            config.getStateCallback().onConfigured(session);
            config.getStateCallback().onReady(session);
        });
    }

    @Implementation
    protected void close() {
        synchronized (this) {
            if (!closed) {
                closed = true;
                for (ShadowStandInCaptureSession session : sessions) {
                    session.closeNowLocked();
                }
                sessions.clear();
                notifyAll();
            }
        }
        StandInCamera.closed(device.getId());
        super.close();
    }

    private CameraCharacteristics characteristics() {
        return ReflectionHelpers.getField(device, "mCharacteristics");
    }

    /** The sensor thread: shoots the sessions' requests, one frame each, until the device closes. */
    private void run() {
        try {
            long due = System.nanoTime() - 1_000_000_000L;
            while (true) {
                long duration;
                synchronized (this) {
                    ShadowStandInCaptureSession.Job job;
                    while ((job = nextLocked()) == null) {
                        if (closed) {
                            return;
                        }
                        wait();
                    }
                    // A frame shot about when it was due counts from then, so the time spent
                    // shooting and sleeping does not slow the frame rate; a late one (after
                    // idling) from now.
                    long start = System.nanoTime();
                    due = start - due < 50_000_000 ? due : start;
                    duration = shootLocked(job);
                }
                due += duration;
                Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private ShadowStandInCaptureSession.Job nextLocked() {
        if (closed) {
            return null;
        }
        for (Iterator<ShadowStandInCaptureSession> it = sessions.iterator(); it.hasNext(); ) {
            ShadowStandInCaptureSession session = it.next();
            ShadowStandInCaptureSession.Job job = session.nextLocked();
            if (job != null) {
                return job;
            }
            if (session.isClosing()) {
                session.finishCloseLocked();
                it.remove();
            }
        }
        return null;
    }

    /** Shoots one frame for the request; returns the frame's duration in ns. */
    private long shootLocked(ShadowStandInCaptureSession.Job job) {
        CaptureRequest request = job.request;
        ShadowStandInCaptureSession owner = job.owner;
        CameraCharacteristics c = characteristics();
        Rect array = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int orientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION);
        boolean flash = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        boolean focuses = c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) > 0;

        // Exposure: manual values, or auto exposure from the scene's brightness (luma 118 gives
        // 10 ms at ISO 100), shifted by the exposure compensation in 1/6 EV steps.
        int aeMode = get(request, CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        boolean manual = aeMode == CameraMetadata.CONTROL_AE_MODE_OFF
                || get(request, CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO) == CameraMetadata.CONTROL_MODE_OFF;
        int luma = StandInCamera.sceneLuma();
        long exposure;
        int iso;
        long duration;
        if (manual) {
            exposure = get(request, CaptureRequest.SENSOR_EXPOSURE_TIME, 10_000_000L);
            iso = get(request, CaptureRequest.SENSOR_SENSITIVITY, 100);
            duration = Math.max(exposure, get(request, CaptureRequest.SENSOR_FRAME_DURATION, 33_333_333L));
        } else {
            double product = 1e9 * 118 / Math.max(4, luma)
                    * Math.pow(2, get(request, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0) / 6.0);
            exposure = (long) Math.min(product / 100, 33_333_333);
            iso = (int) Math.max(100, Math.min(6400, Math.round(product / exposure)));
            duration = 33_333_333L;
        }
        boolean dark = luma < 40;

        // 3A states.
        int frames = owner.frames++;
        int aeTrigger = get(request, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, 0);
        boolean autoFlash = aeMode == CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH
                || aeMode == CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE;
        int aeState;
        if (manual) {
            aeState = CaptureResult.CONTROL_AE_STATE_INACTIVE;
        } else if (aeTrigger == CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START) {
            aeState = CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
        } else if (get(request, CaptureRequest.CONTROL_AE_LOCK, false)) {
            aeState = CaptureResult.CONTROL_AE_STATE_LOCKED;
        } else if (frames < 3) {
            aeState = CaptureResult.CONTROL_AE_STATE_SEARCHING;
        } else {
            aeState = dark && autoFlash ? CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED : CaptureResult.CONTROL_AE_STATE_CONVERGED;
        }
        int afMode = get(request, CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        int afTrigger = get(request, CaptureRequest.CONTROL_AF_TRIGGER, 0);
        if (afMode != owner.afMode) {
            owner.afMode = afMode;
            owner.afLocked = false;
        }
        boolean continuous = afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                || afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        boolean scanning = afMode == CameraMetadata.CONTROL_AF_MODE_AUTO || afMode == CameraMetadata.CONTROL_AF_MODE_MACRO;
        int afState;
        if (!focuses || !(continuous || scanning)) {
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        } else if (afTrigger == CameraMetadata.CONTROL_AF_TRIGGER_CANCEL) {
            owner.afLocked = false;
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        } else if (afTrigger == CameraMetadata.CONTROL_AF_TRIGGER_START) {
            owner.afLocked = true;
            afState = scanning ? CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN : CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        } else if (owner.afLocked) {
            afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        } else if (continuous) {
            afState = frames < 3 ? CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN : CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        } else {
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        }
        int awbState = get(request, CaptureRequest.CONTROL_AWB_LOCK, false) ? CaptureResult.CONTROL_AWB_STATE_LOCKED
                : frames < 3 ? CaptureResult.CONTROL_AWB_STATE_SEARCHING : CaptureResult.CONTROL_AWB_STATE_CONVERGED;
        int flashMode = get(request, CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        int flashState = !flash ? CaptureResult.FLASH_STATE_UNAVAILABLE
                : flashMode != CameraMetadata.FLASH_MODE_OFF || aeMode == CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                || (aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED && get(request, CaptureRequest.CONTROL_CAPTURE_INTENT, 0)
                == CameraMetadata.CONTROL_CAPTURE_INTENT_STILL_CAPTURE) ? CaptureResult.FLASH_STATE_FIRED : CaptureResult.FLASH_STATE_READY;

        // Zoom: the crop region, narrowed by the zoom ratio.
        Rect crop = new Rect(get(request, CaptureRequest.SCALER_CROP_REGION, array));
        float zoom = get(request, CaptureRequest.CONTROL_ZOOM_RATIO, 1f);
        if (zoom > 1f) {
            int w = (int) (crop.width() / zoom);
            int h = (int) (crop.height() / zoom);
            crop.set(crop.centerX() - w / 2, crop.centerY() - h / 2, crop.centerX() - w / 2 + w, crop.centerY() - h / 2 + h);
        }
        Rect region = crop.equals(array) ? null : crop;

        long timestamp = Math.max(SystemClock.elapsedRealtimeNanos(), lastTimestamp + duration);
        lastTimestamp = timestamp;
        long frame = frameNumber++;
        if (job.repeating) {
            owner.repeatingLast = frame;
        }
        CameraCaptureSession session = owner.session;
        if (job.callback != null) {
            job.executor.execute(() -> job.callback.onCaptureStarted(session, request, timestamp, frame));
        }

        // JPEG_ORIENTATION turns no JPEG pixels: the app writes the orientation into the EXIF.
        int quality = get(request, CaptureRequest.JPEG_QUALITY, (byte) 95);
        StandInCamera.Frame shot = StandInCamera.shot(device.getId(),
                c.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT, orientation, region,
                array.width(), array.height());
        for (Surface target : request.getTargets()) {
            if (target.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) {
                ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(target, "this$0"), "imageReader");
                int format = reader.getImageFormat();
                byte[] data = format == ImageFormat.JPEG || format == ImageFormat.YUV_420_888 || format == ImageFormat.RAW_SENSOR
                        ? StandInCamera.frame(format, reader.getWidth(), reader.getHeight(), 0, quality,
                        format == ImageFormat.RAW_SENSOR ? shot.whole() : shot)
                        : null;
                if (ShadowStandInImage.queue(reader, data, timestamp)) {
                    target.unlockCanvasAndPost(target.lockCanvas(null));
                }
            } else {
                // A preview texture's, a recorder's or an encoder's surface (at its stream's size).
                Size size = owner.sizes.getOrDefault(target, new Size(1440, 1080));
                StandInCamera.Frame sized = shot.sized(size.getWidth(), size.getHeight());
                sized.mirrored = owner.sessionType == StandInCamera.VIDEO_MIRROR_MODE;
                StandInCamera.send(target, sized);
            }
        }

        if (job.callback != null) {
            // Results here come whole, in one onCaptureCompleted with a partial count of 1; on
            // Android a device may first deliver partial results through onCaptureProgressed.
            CaptureResultExtras extras = new CaptureResultExtras(job.sequence, 0, 0, 0, frame, 1, -1, null, -1, -1, -1, false, 0);
            TotalCaptureResult result = new TotalCaptureResult(device.getId(), new CameraMetadataNative(), request, extras,
                    new ArrayList<>(), 0, new PhysicalCaptureResultInfo[0]);
            CameraMetadataNative values = ReflectionHelpers.getField(result, "mResults");
            // The result echoes each request key as it was set, unlike Android, where the device
            // reports the values it actually applied, and these can differ from the request.
            for (CaptureRequest.Key<?> key : request.getKeys()) {
                copy(values, request, key);
            }
            MeteringRectangle[] whole = {new MeteringRectangle(array, MeteringRectangle.METERING_WEIGHT_DONT_CARE)};
            if (request.get(CaptureRequest.CONTROL_AF_REGIONS) == null) {
                values.set(CaptureResult.CONTROL_AF_REGIONS, whole);
            }
            if (request.get(CaptureRequest.CONTROL_AE_REGIONS) == null) {
                values.set(CaptureResult.CONTROL_AE_REGIONS, whole);
            }
            values.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
            values.set(CaptureResult.SENSOR_EXPOSURE_TIME, exposure);
            values.set(CaptureResult.SENSOR_SENSITIVITY, iso);
            values.set(CaptureResult.SENSOR_FRAME_DURATION, duration);
            values.set(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST, 100);
            values.set(CaptureResult.CONTROL_AE_STATE, aeState);
            values.set(CaptureResult.CONTROL_AF_STATE, afState);
            values.set(CaptureResult.CONTROL_AWB_STATE, awbState);
            values.set(CaptureResult.CONTROL_AF_SCENE_CHANGE, CaptureResult.CONTROL_AF_SCENE_CHANGE_NOT_DETECTED);
            values.set(CaptureResult.FLASH_STATE, flashState);
            // The lens is always reported stationary here and, in any AF mode except off, at focus
            // distance 1. On Android, LENS_STATE reports MOVING while the lens travels, and the
            // reported distance is the lens's actual one.
            values.set(CaptureResult.LENS_STATE, CaptureResult.LENS_STATE_STATIONARY);
            values.set(CaptureResult.LENS_FOCUS_DISTANCE, !focuses ? 0f : afMode == CameraMetadata.CONTROL_AF_MODE_OFF
                    ? get(request, CaptureRequest.LENS_FOCUS_DISTANCE, 0f) : 1f);
            values.set(CaptureResult.LENS_FOCAL_LENGTH, c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0]);
            values.set(CaptureResult.LENS_APERTURE, c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)[0]);
            values.set(CaptureResult.SCALER_CROP_REGION, crop);
            values.set(CaptureResult.STATISTICS_FACES, get(request, CaptureRequest.STATISTICS_FACE_DETECT_MODE, 0) == 0
                    ? new Face[0] : StandInCamera.faces(orientation, array.width(), array.height()));
            // Pipeline depth is a fixed 4 here, while Android reports each frame's actual depth.
            values.set(CaptureResult.REQUEST_PIPELINE_DEPTH, (byte) 4);
            job.executor.execute(() -> job.callback.onCaptureCompleted(session, request, result));
            if (job.last && !job.repeating) {
                job.executor.execute(() -> job.callback.onCaptureSequenceCompleted(session, job.sequence, frame));
            }
        }
        return duration;
    }

    private static <T> void copy(CameraMetadataNative to, CaptureRequest from, CaptureRequest.Key<T> key) {
        to.set(key.getNativeKey(), from.get(key));
    }

    private static <T> T get(CaptureRequest request, CaptureRequest.Key<T> key, T otherwise) {
        T value = request.get(key);
        return value != null ? value : otherwise;
    }
}
