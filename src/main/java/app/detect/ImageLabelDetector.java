/*
 * Labels preview frames with an ML Kit ImageLabeler. When the asynchronous task succeeds, the
 * labels and the frame info go straight to the callback, so processFrame itself always returns
 * null. The labeler is created on the first NV21 frame and closed in onRelease, both under
 * engineLock. At most one labeling task runs at a time, and frames that arrive while it is busy
 * are dropped. ready and released follow start, stop and release, and they are checked again in
 * the success listener. When the AI scene feature has one particular value, labeling is skipped
 * and an empty list is reported for each frame.
 */
package app.detect;

import android.graphics.ImageFormat;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera2.CameraControl.PreviewFrameInfo;

import app.camera3.FeatureFlags;

import logging.Log2;

public class ImageLabelDetector extends ImageDetector {
    private ImageLabeler labeler;
    private final Log2.LogTag logger = new Log2.LogTag("ImageLabelDetector");
    private final Object engineLock = new Object();
    private boolean failed = false;
    private final AtomicBoolean ready = new AtomicBoolean(false);
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private HashMap<Short, Object> lastParams;
    /**
     * Fixed at construction. It is true when the AI scene feature flag has the value 1002.
     */
    private final boolean lowEndDetect;

    public ImageLabelDetector(ImageDetector.DetectorCallback callback, HashMap<Short, Object> config) {
        super(callback, config);
        this.lastParams = config;
        this.lowEndDetect = FeatureFlags.getInstance().hasValue("com.hmdglobal.feature.camera.AI_SCENE_SUPPORTED", 1002);
        Log2.info(this.logger, "ENABLE_LOW_END_DETECT = " + this.lowEndDetect);
    }

    @Override // app.detect.ImageDetector
    protected boolean onInit(HashMap<Short, Object> config) {
        return true;
    }

    @Override // app.detect.ImageDetector
    protected HashMap<Short, Object> processFrame(byte[] data, final PreviewFrameInfo frameData) {
        if (this.failed) {
            return null;
        }
        synchronized (this.released) {
            if (this.released.get()) {
                return null;
            }
        }
        synchronized (this.ready) {
            if (!this.ready.get()) {
                return null;
            }
        }
        if (this.lowEndDetect) {
            // Low-end devices report an empty label list without running the labeler
            HashMap<Short, Object> ret = new HashMap<>();
            ArrayList<ImageLabel> list = new ArrayList<>();
            ret.put((short) -255, list);
            ret.put((short) -254, frameData);
            // The result is delivered here and null is returned, so the base class does not report
            // this frame a second time.
            this.callback.onResult(ret);
            return null;
        }
        // NV21 is the only format passed to InputImage below.
        if (frameData.format != ImageFormat.NV21) {
            Log2.error(this.logger, "unsupported image format: " + frameData.format);
            return null;
        }
        synchronized (this.engineLock) {
            if (this.labeler == null) {
                try {
                    this.labeler = ImageLabeling.getClient(ImageLabelerOptions.DEFAULT_OPTIONS);
                } catch (Exception e) {
                    Log2.error(this.logger, "init Engine Error: " + e);
                    this.failed = true;
                    if (this.labeler != null) {
                        try {
                            this.labeler.close();
                        } catch (Exception closeError) {
                            Log2.error(this.logger, "release ImageLabeler error: " + closeError);
                        } finally {
                            this.labeler = null;
                        }
                    }
                    // Reported as -1. Later frames return null through failed, and the detector
                    // stays running.
                    this.callback.onError(-1);
                    return null;
                }
            }
        }
        // Only one labeling request runs at a time
        boolean isBusy;
        // busy stays true from the set below until the task completes or is canceled. A frame seen
        // during that time returns null and is not kept.
        synchronized (this.busy) {
            isBusy = this.busy.get();
        }
        if (isBusy) {
            return null;
        }
        synchronized (this.busy) {
            this.busy.set(true);
        }
        // The width is given as rowStride, so each row is read at the buffer's full stride.
        InputImage image = InputImage.fromByteArray(data, frameData.rowStride, frameData.height, frameData.sensorId, ImageFormat.NV21);
        this.labeler.process(image).addOnSuccessListener(new OnSuccessListener<List<ImageLabel>>() {
            @Override
            public void onSuccess(List<ImageLabel> list) {
                synchronized (ImageLabelDetector.this.released) {
                    if (ImageLabelDetector.this.released.get()) {
                        return;
                    }
                }
                synchronized (ImageLabelDetector.this.ready) {
                    if (!ImageLabelDetector.this.ready.get()) {
                        return;
                    }
                }
                HashMap<Short, Object> ret = new HashMap<>();
                // Uses the same keys as the low-end path: -255 for the label list and -254 for the
                // frame info. A receiver can read both paths the same way.
                ret.put((short) -255, list);
                ret.put((short) -254, frameData);
                ImageLabelDetector.this.callback.onResult(ret);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failure is only logged. busy is cleared by the complete listener, which the
                // Tasks API also calls for failed tasks.
                Log2.error(ImageLabelDetector.this.logger, "onFailure = " + e);
            }
        }).addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
                synchronized (ImageLabelDetector.this.busy) {
                    // A canceled task also completes, so busy is cleared both here and in
                    // onComplete. Both write the same value.
                    ImageLabelDetector.this.busy.set(false);
                }
            }
        }).addOnCompleteListener(new OnCompleteListener<List<ImageLabel>>() {
            @Override
            public void onComplete(Task<List<ImageLabel>> task) {
                synchronized (ImageLabelDetector.this.busy) {
                    ImageLabelDetector.this.busy.set(false);
                }
            }
        });
        return null;
    }

    @Override // app.detect.ImageDetector
    protected void onRelease() {
        synchronized (this.released) {
            // A task that finishes after this point drops its labels, because onSuccess checks
            // released.
            this.released.set(true);
        }
        boolean wasReady;
        synchronized (this.ready) {
            wasReady = this.ready.get();
        }
        if (wasReady) {
            onStop();
        }
        synchronized (this.engineLock) {
            if (this.labeler != null) {
                try {
                    this.labeler.close();
                } catch (Exception e) {
                    Log2.error(this.logger, "release ImageLabeler error: " + e);
                } finally {
                    this.labeler = null;
                }
            }
        }
        this.lastParams = null;
    }

    @Override // app.detect.ImageDetector
    protected void onStart() {
        synchronized (this.ready) {
            this.ready.set(true);
        }
    }

    @Override // app.detect.ImageDetector
    protected void onStop() {
        synchronized (this.ready) {
            this.ready.set(false);
        }
    }
}
