package app.camera.focus;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.session.CaptureRequestBuilder;
import app.session.CaptureSession;
import async.CompositeDisposable;
import camera.capture2.Command;
import common.Releasable;
import logging.Log2;
import observable.BooleanValueProvider;
import observable.Setting;
import setting.SerialExecutor;
import supplier.ValueSupplier;

/**
 * Camera-side tap-to-focus and AE lock of one preview. A tap puts the AF (and, for touch AE, the
 * AE) region at the point and runs a full AF scan; the focus and exposure then hold for the AF
 * hold time, or until the scene changes after a touch AE, and go back to continuous metering of
 * the whole frame. While AE is locked, nothing is reset.
 */
public class FocusController {
    private static final Log2.LogTag TAG = new Log2.LogTag("FocusController");

    private final FocusListener focusListener;
    private final ValueSupplier<MeteringRectangle[]> aeRegions;
    private final ValueSupplier<MeteringRectangle[]> afRegions;

    private FocusController(FocusListener focusListener, ValueSupplier<MeteringRectangle[]> aeRegions,
                            ValueSupplier<MeteringRectangle[]> afRegions) {
        this.focusListener = focusListener;
        this.aeRegions = aeRegions;
        this.afRegions = afRegions;
    }

    /**
     * afActive is raised while a tap holds AF in AUTO mode, touchAe while exposure is metered at
     * the tapped point, and aeLocked holds the user's AE lock. The reset after a tap waits
     * afHoldSeconds on threadPool, which is shut down when disposables closes. focusIndex,
     * exposureIndex and sharpnessIndex are the manual adjustments the preview request reads;
     * metering leaves them as they are.
     */
    public static FocusController create(CompositeDisposable disposables,
                                         CaptureSession session,
                                         final camera.capture2.CaptureSession commandExecutor,
                                         ValueSupplier<Rect> cropRegion,
                                         CameraCharacteristics characteristics,
                                         CameraConfig config,
                                         Runnable previewRunner,
                                         CaptureRequestBuilder.ImageReceiver requestBuilder,
                                         int templateType,
                                         final MeteringSettings meteringSettings,
                                         final Setting<Integer> afSceneChange,
                                         Setting<CameraControl.SessionState> sessionState,
                                         BooleanValueProvider<Float> exposureBias,
                                         BooleanValueProvider<Integer> focusIndex,
                                         BooleanValueProvider<Integer> exposureIndex,
                                         BooleanValueProvider<Integer> sharpnessIndex,
                                         BooleanValueProvider<Boolean> afActive,
                                         final BooleanValueProvider<Boolean> aeLocked,
                                         final BooleanValueProvider<Boolean> touchAe,
                                         Setting<Boolean> recording,
                                         final ScheduledExecutorService threadPool,
                                         final int afHoldSeconds,
                                         ValueSupplier<Integer> exposureSupplier,
                                         OneCameraCaptureSetting captureSetting) {
        final BooleanValueProvider<ResultRecorder> meteringRegions =
                new BooleanValueProvider<ResultRecorder>(NoMeteringRegions.getInstance());
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        final int sensorOrientation = orientation == null ? 0 : orientation;

        disposables.add(new Releasable() {
            @Override
            public void close() {
                threadPool.shutdownNow();
            }
        });
        // Every reset waits the AF hold time; a new tap or AE lock drops the one still waiting.
        final SerialExecutor resetSequencer = new SerialExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                if (!threadPool.isShutdown()) {
                    threadPool.schedule(task, afHoldSeconds, TimeUnit.SECONDS);
                }
            }
        });

        final Command afScan = new ResetFocusCommand(
                new FullAfScanCommand(session, requestBuilder, config, templateType, exposureSupplier,
                        aeLocked, exposureBias, sessionState, recording, captureSetting),
                resetSequencer, previewRunner, meteringRegions, exposureBias, touchAe, afActive, aeLocked);
        Command applyAeLock = exposureSupplier != null
                ? new AfImgAdjustCommand(session, requestBuilder, templateType, aeLocked, exposureSupplier)
                : new AfImgAdjustCommand(config, session, requestBuilder, templateType, aeLocked, exposureBias);
        final Command aeLockCommand = new ConditionalResetCommand(resetSequencer, applyAeLock,
                previewRunner, meteringRegions, exposureBias, touchAe, afActive, aeLocked);

        // After a touch AE, a scene change (the device moved or the AF scene changed) ends the
        // hold at once.
        disposables.add(afSceneChange.addListener(new Runnable() {
            @Override
            public void run() {
                Integer change = afSceneChange.get();
                if (change != null && change == 1 && touchAe.get()) {
                    Log2.info(TAG, "scene changed, reset touch AE");
                    resetSequencer.cancelPending();
                    commandExecutor.schedule(aeLockCommand);
                }
            }
        }, MoreExecutors.directExecutor()));

        FocusListener focusListener = new FocusListener() {
            @Override
            public void onFocusChanged(boolean locked) {
                Log2.info(TAG, "AE lock: " + locked);
                aeLocked.update(locked);
                commandExecutor.schedule(aeLockCommand);
            }

            @Override
            public void onFocusMoved(float x, float y, boolean meterExposure) {
                Log2.info(TAG, "focus at (" + x + ", " + y + "), touch AE = " + meterExposure);
                meteringRegions.update(new PointMeteringRegions(x, y, sensorOrientation, meterExposure,
                        meteringSettings));
                touchAe.update(meterExposure);
                commandExecutor.schedule(afScan);
            }
        };
        return new FocusController(focusListener, new AeMeteringSupplier(meteringRegions, cropRegion),
                new AfMeteringSupplier(meteringRegions, cropRegion));
    }

    public FocusListener getFocusListener() {
        return focusListener;
    }

    public ValueSupplier<MeteringRectangle[]> getAeRegions() {
        return aeRegions;
    }

    public ValueSupplier<MeteringRectangle[]> getAfRegions() {
        return afRegions;
    }
}
