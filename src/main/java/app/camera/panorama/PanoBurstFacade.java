/*
 * Runs one panorama burst at a time through an IDLE, RUNNING and STOPPING state held in an atomic
 * reference. setBurstController and setCallback must both be called before startBurst, which reads
 * the BurstConfig fields without a null check. startBurst moves IDLE to RUNNING and hands
 * PanoBurstParams built from the config, the activity and the camera context to the controller.
 * stopBurst moves RUNNING to STOPPING, stops the controller and starts a 150 ms timer that may
 * pause the result handler. The return to IDLE runs as a scheduler task, posted either by the
 * controller's completion callback or by the error listener's reset.
 */
package app.camera.panorama;

import android.net.Uri;
import android.view.Surface;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera2.CameraControl;
import app.camera3.CameraContext;
import app.camera3.DialogManager;

import app.burst.BurstRequest;
import app.capture.BurstEventListener;
import app.capture.BurstListener;
import camera.burst.BurstController;
import camera.burst.BurstErrorListener;
import camera.burst.BurstLifecycle;
import camera.burst.CaptureCallbacksHolder;

import logging.Log2;

import async.Scheduler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 파노라마 촬영을 위한 버스트 캡처 관리 클래스
 */
public class PanoBurstFacade implements CaptureCallbacksHolder
{
    /**
     * 버스트 상태 열거형
     */
    private enum BurstState
    {
        /** 유휴 상태 */
        IDLE,
        /** 실행 중 상태 */
        RUNNING,
        /** 중지 중 상태 */
        STOPPING
    }

    private static final Log2.LogTag logger = new Log2.LogTag("PanoBurstFacade");

    private final CameraContext environment;
    private final Scheduler coordinator;
    private final BurstLifecycle burstStrategy;
    private final BurstEventListener resultHandler;
    /**
     * Set only by setCallback; startBurst dereferences it, so a start before setCallback fails
     * with a NullPointerException.
     */
    private BurstConfig config;
    /**
     * Guarded by its own monitor in cancel and the end timer. Once cancel sets it, nothing here
     * clears it, so every later end timer returns without pausing.
     */
    private AtomicBoolean cancelled;

    /**
     * Moves IDLE to RUNNING in startBurst, RUNNING to STOPPING in stopBurst, and STOPPING to IDLE
     * on completion or reset. Each step is a compareAndSet, so only one of several racing callers
     * wins.
     */
    private final AtomicReference<BurstState> state = new AtomicReference<>(BurstState.IDLE);
    /**
     * Stays null until setBurstController, and startBurst refuses to start while it is null.
     */
    private final AtomicReference<BurstController> burst = new AtomicReference<>(null);

    /**
     * Passed as the image save callback of every PanoBurstParams. All four methods are empty, so
     * capture, failure, save and progress events end here.
     */
    private final CameraControl.ImageSaveListener progressListener = new CameraControl.ImageSaveListener()
    {
        @Override
        public void onImageCaptured(CameraActivity2 activity)
        {

        }

        @Override
        public void onCaptureFailed(CameraActivity2 activity)
        {

        }

        @Override
        public void onSaved(Uri uri, CameraActivity2 activity)
        {
        }

        @Override
        public void onProgress(CameraActivity2 activity, float v)
        {

        }
    };

    /**
     * Capture timestamp of the most recently started burst. It is 0 when the activity parameters are
     * not PhotoCaptureParameters.
     */
    private AtomicLong lastExposureNs = new AtomicLong();

    /**
     * Passed as the frame data listener of every PanoBurstParams. Only reset has an effect; the
     * frame callbacks do nothing.
     */
    private final BurstErrorListener captureListener = new BurstErrorListener()
    {
        public void onFrameCaptured(int framesCaptured)
        {

        }

        @Override
        public void onFrameData(byte[] data)
        {

        }

        @Override
        public void reset()
        {
            Log2.debug(logger, "onBurstErrorCanceled");
            // The work is posted to the scheduler rather than done in the calling thread;
            // stopBurst inside it checks that it runs on the main thread.
            coordinator.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only a RUNNING burst is handled; one already STOPPING is left to its
                    // completion callback.
                    if (isRunning())
                    {
                        stopBurst();
                        // Right after stopBurst has set STOPPING, this returns the state to IDLE
                        // at once, so a new burst may start before onBurstCompleted arrives. When
                        // that callback does arrive, its compareAndSet finds IDLE and changes
                        // nothing.
                        state.compareAndSet(BurstState.STOPPING, BurstState.IDLE);
                    }
                }
            });
        }
    };

    /**
     * PanoBurstFacade 생성자
     *
     * @param environment           카메라 환경
     * @param burstStrategy 버스트 생명주기
     * @param resultHandler   버스트 콜백
     */
    public PanoBurstFacade(CameraContext environment, BurstLifecycle burstStrategy, BurstEventListener resultHandler)
    {
        this.environment = environment;
        // The shared scheduler instance, used to run every completion, reset and pause step.
        this.coordinator = Scheduler.getInstance();
        this.burstStrategy = burstStrategy;
        this.resultHandler = resultHandler;
        this.cancelled = new AtomicBoolean(false);
    }

    /**
     * 버스트를 시작한다.
     *
     * @param activityProvider             액티비티 제공자
     * @param dialogState          다이얼로그 상태
     * @param facing          카메라 방향
     * @param imageOrientation 이미지 방향
     */
    @Override
    public void startBurst(final CameraActivity2.SessionSource activityProvider,
                           DialogManager.DialogState dialogState,
                           CameraControl.CameraFacing facing,
                           int imageOrientation)
    {
        Scheduler.checkMainThread();
        BurstController b = this.burst.get();
        // The null check comes first, so with no controller the compareAndSet is skipped and the
        // state stays IDLE instead of being left RUNNING with nothing to run.
        if (b != null && state.compareAndSet(BurstState.IDLE, BurstState.RUNNING))
        {
            final CameraActivity2 activity = activityProvider.getSession();
            burstStrategy.onStart();
            resultHandler.setPaused(false);
            int orientation[];
            // An array supplied by the strategy is used as it is and must hold at least three
            // entries, since indices 0, 1 and 2 are read.
            if (burstStrategy instanceof IntArraySource)
            {
                orientation = ((IntArraySource)burstStrategy).getIntArray();
            }
            else
            {
                // Index 2 keeps its default 0. For example, a null dialogState with
                // imageOrientation 90 gives {0, 90, 0}.
                orientation = new int[3];
                orientation[0] = (dialogState != null) ? dialogState.getOrientation() : 0;
                orientation[1] = imageOrientation;
            }

            long exposureNs = 0L;
            // Non-photo parameters leave the stored timestamp at 0.
            if (activity.getParameters() instanceof PhotoCaptureParameters)
            {
                exposureNs = ((PhotoCaptureParameters)activity.getParameters()).getTimestamp();
            }
            synchronized (lastExposureNs)
            {
                lastExposureNs.set(exposureNs);
            }

            Log2.debug(logger, "Starting burst. Device orientation: " + orientation[0] + " image orientation: " + orientation[1]);
            // Start burst
            PanoBurstParams params = new PanoBurstParams(config.getTitle(), config.getOutputPath(),
                                            activity.getTitle(), orientation[1], activity.getLocation(),
                                        environment.getActivity().getExternalCacheDir(), environment.getFatalErrorHandler(),
                                                        progressListener, captureListener, 0f, 0f, false,
                                                        config.getPrimaryFrame(), config.getCenter(), orientation[2],
                                                        config.getFusion(), config.getSettings(), config.getSecondaryFrame());
            // Completion is handled on the scheduler. Only a burst already in STOPPING returns to
            // IDLE here, and the session's capture stats are then marked for reporting.
            BurstRequest l = new BurstRequest(new BurstListener()
            {
                @Override
                public void startRecording()
                {
                    Log2.info(logger, "onBurstStarted");
                }

                @Override
                public void onBurstCompleted(BurstController.ErrorCode errorCode)
                {
                    Log2.info(logger, "onBurstCompleted: errorCode = " + errorCode);
                    coordinator.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A burst that completes without stopBurst is still RUNNING, so this
                            // leaves it RUNNING.
                            state.compareAndSet(BurstState.STOPPING, BurstState.IDLE);
                            // Runs whether or not the state changed.
                            activity.getFrameStats().markPending();
                        }
                    });
                }
            });
            burst.get().startBurst(params, l, activity);
        }
        else
        {
            // Reached when no controller is set or the state is RUNNING or STOPPING.
            Log2.error(logger, "Cannot start burst.");
        }
    }

    /**
     * 미리보기 Surface를 반환한다.
     *
     * @return Surface 객체
     */
    @Override
    public Surface getPreviewSurface()
    {
        // No preview surface is supplied by this holder.
        return null;
    }

    /**
     * 버스트 컨트롤러를 설정한다.
     *
     * @param burstController 버스트 컨트롤러
     */
    @Override
    public void setBurstController(BurstController burstController)
    {
        burst.set(burstController);
    }

    /**
     * 준비 상태인지 확인한다.
     *
     * @return 준비 상태 여부
     */
    @Override
    public boolean isReady()
    {
        return true;
    }

    /**
     * 버스트가 실행 중인지 확인한다.
     *
     * @return 실행 중 여부
     */
    @Override
    public boolean isRunning()
    {
        // STOPPING counts as not running, so reset and a second stopBurst ignore a burst that is
        // already stopping.
        return state.get() == BurstState.RUNNING;
    }

    /**
     * 버스트를 중지한다.
     *
     * @return 중지 성공 여부
     */
    @Override
    public boolean stopBurst()
    {
        Log2.debug(logger, "stopBurst E");
        Scheduler.checkMainThread();

        // From IDLE or STOPPING nothing happens and false is returned, so repeated calls are
        // harmless.
        boolean changedState = state.compareAndSet(BurstState.RUNNING, BurstState.STOPPING);
        if (changedState)
        {
            // The controller is stopped before the end timer is scheduled.
            burst.get().stop();
            scheduleBurstEnd();
        }
        Log2.debug(logger, "stopBurst X");
        return changedState;
    }

    /**
     * 버스트를 취소한다.
     */
    @Override
    public void cancel()
    {
        // Uses the same monitor the end timer checks, so the flag is seen at either of the timer's
        // checks.
        synchronized (cancelled)
        {
            cancelled.set(true);
        }
    }

    /**
     * 설정을 구성한다.
     *
     * @param callback 콜백
     */
    @Override
    public void setCallback(CaptureCallbacksHolder.Callback callback)
    {
        // Throws ClassCastException if the callback is not a BurstConfig.
        config = (BurstConfig)callback;
    }

    /**
     * 사용 가능 상태인지 확인한다.
     *
     * @return 사용 가능 여부
     */
    @Override
    public boolean isAvailable()
    {
        return true;
    }

    /**
     * Called only from stopBurst after the state has moved to STOPPING. onFinish here pairs with
     * onStart in startBurst.
     */
    private void scheduleBurstEnd()
    {
        Scheduler.checkMainThread();
        burstStrategy.onFinish();

        // Each stop creates its own Timer with its own thread.
        final Timer timer = new Timer();

        // 취소되지 않았다면 150ms 후 결과 처리를 일시 정지한다.
        timer.schedule(new TimerTask()
        {
            private void pauseBurst()
            {
                synchronized (cancelled)
                {
                    if (cancelled.get())
                        return;
                }
                // If a new burst has started within the 150 ms, startBurst has already unpaused
                // the handler, so pausing is skipped.
                if (state.get() == BurstState.RUNNING)
                    return;
                resultHandler.setPaused(true);
            }

            @Override
            public void run()
            {
                // The timer runs once; cancelling it ends its thread.
                timer.cancel();
                // Checked on the timer thread and again in pauseBurst on the scheduler, since
                // cancel or a new start can happen between the two.
                synchronized (cancelled)
                {
                    if (cancelled.get())
                        return;
                }
                coordinator.execute(() -> pauseBurst());
            }
        }, 150);
    }
}
