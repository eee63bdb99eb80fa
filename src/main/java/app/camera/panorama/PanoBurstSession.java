package app.camera.panorama;

import java.util.HashMap;

import app.bokeh.ImageProcessor;
import app.camera.CameraActivity2;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import app.capture.cache.FrameLookup;

import gms.client.Checks;

import camera.burst.BurstController;
import camera.burst.BurstRunner;
import camera.burst.CameraPipeline;

import app.session.CaptureSession;
import app.session.CaptureListener;
import app.session.CaptureRequestBuilder;

import app.reader.ImageReaderWrapper;

import async.CompositeDisposable;
import app.util.Provider;
import async.Scheduler;
import observable.Setting;

/**
 * 파노라마 버스트 세션 관리 클래스
 */
public class PanoBurstSession implements BurstController
{
    private final Setting<Integer> isoSetting;
    private final Setting<Integer> exposureSetting;
    private final Setting<Long> shutterSetting;
    private final Setting<CameraControl.FocusState> zoomSetting;
    private final Provider<Integer> frameCounter;
    private final CaptureSession sessionConfig;
    private final CaptureRequestBuilder.ImageReceiver requestBuilderFactory;
    private final camera.capture2.CaptureSession outputSink;
    private final ImageReaderWrapper settingsReader;
    private final FrameLookup deviceInfo;
    private final CaptureListener captureSender;
    private final Runnable onFinished;
    private final CameraConfig sessionListener;

    private final ImageProcessor.ProcessorFactory encoderFactory;

    /**
     * Non-null from startBurst until stop. It holds the cleanup actions of the active burst: the
     * frame counter reset and closing the processor.
     */
    private CompositeDisposable activeBurst;

    /**
     * PanoBurstSession 생성자
     *
     * @param outputSink           캡처 세션
     * @param sessionConfig                세션 설정
     * @param requestBuilderFactory              이미지 수신기
     * @param settingsReader         이미지 리더
     * @param deviceInfo               이미지 추출기
     * @param captureSender             캡처 리스너
     * @param isoSetting            ISO 설정
     * @param exposureSetting            노출 설정
     * @param shutterSetting             셔터 설정
     * @param zoomSetting           초점 상태 설정
     * @param encoderFactory            영상 처리기 팩토리
     * @param onFinished            종료 콜백
     * @param frameCounter                카운터
     * @param sessionListener         세션 리스너
     */
    public PanoBurstSession(camera.capture2.CaptureSession outputSink,
                            CaptureSession sessionConfig,
                            CaptureRequestBuilder.ImageReceiver requestBuilderFactory,
                            ImageReaderWrapper settingsReader,
                            FrameLookup deviceInfo,
                            CaptureListener captureSender,
                            Setting<Integer> isoSetting,
                            Setting<Integer> exposureSetting,
                            Setting<Long> shutterSetting,
                            Setting<CameraControl.FocusState> zoomSetting,
            ImageProcessor.ProcessorFactory encoderFactory,
                            Runnable onFinished,
                            Provider<Integer> frameCounter,
                            CameraConfig sessionListener)
    {
        this.outputSink = outputSink;
        this.sessionConfig = sessionConfig;
        this.requestBuilderFactory = requestBuilderFactory;
        this.settingsReader = settingsReader;
        this.deviceInfo = deviceInfo;
        this.captureSender = captureSender;
        this.isoSetting = isoSetting;
        this.exposureSetting = exposureSetting;
        this.shutterSetting = shutterSetting;
        this.zoomSetting = zoomSetting;
        this.encoderFactory = encoderFactory;
        this.onFinished = onFinished;
        this.frameCounter = frameCounter;
        this.sessionListener = sessionListener;
    }

    /**
     * 버스트를 시작한다.
     *
     * @param b 버스트 파라미터
     * @param burstResultListener 버스트 결과 리스너
     * @param activity 카메라 액티비티
     */
    @Override
    public void startBurst(CameraControl.CaptureInfoBase b, final CameraPipeline burstResultListener, CameraActivity2 activity)
    {
        Scheduler.checkMainThread();
        // Only one burst at a time. This field is cleared only by stop, so a second startBurst
        // without a stop in between fails here even if the first capture has finished.
        Checks.checkState(activeBurst == null, "Burst cannot be started, while another is running.");

        activeBurst = new CompositeDisposable();
        // 버스트 동안 프레임 카운터를 최대값으로 두고, 종료 시 0으로 되돌린다.
        frameCounter.update(Integer.MAX_VALUE);
        // Registered right after the counter is raised to Integer.MAX_VALUE, so disposing the
        // burst sets it back to 0.
        activeBurst.add(this::resetFrameCounter);
        // b must be a PanoBurstParams, otherwise the cast throws. PanoBurstFacade always passes
        // one.
        PanoBurstParams params = (PanoBurstParams) b;

        // 이미지 처리기에 전달할 파노라마 인자
        HashMap<Short, Object> args = new HashMap<>();
        // Keys -255 to -247 are fixed slots the processor session reads, so each key must stay
        // paired with the same field. params.file must be non-null, because getAbsolutePath is
        // called on it.
        args.put((short) -255, params.primaryFrame);
        args.put((short) -254, params.center);
        args.put((short) -253, params.orientation);
        args.put((short) -252, params.fusion);
        args.put((short) -251, params.panoramaCallback);
        args.put((short) -250, params.secondaryFrame);
        args.put((short) -249, params.file.getAbsolutePath());
        args.put((short) -248, params.outputName);
        args.put((short) -247, params.title2);

        // 이미지 처리기 생성
        ImageProcessor imageProcessor = encoderFactory.createProcessor(
                params.mode,
                params.frameCallback,
                DialogManager.DialogState.of(b.index),
                activity);
        // The session gets its arguments before onCaptureStart. close is then registered so that
        // stopping the burst also closes the processor.
        imageProcessor.startSession(args);
        imageProcessor.onCaptureStart();
        activeBurst.add(() -> imageProcessor.close());

        // The capture shares the same activeBurst, so both hold one cleanup list. zoomSetting
        // becomes the FocusState setting that supplies the lens focus distance.
        BurstRunner burstCapture = new LowModeBurstCapture(
                sessionConfig,
                requestBuilderFactory,
                settingsReader,
                deviceInfo,
                captureSender,
                imageProcessor,
                activeBurst,
                burstResultListener,
                isoSetting,
                exposureSetting,
                shutterSetting,
                zoomSetting,
                onFinished);
        outputSink.schedule(burstCapture);
    }

    /**
     * 버스트를 취소한다.
     */
    @Override
    public synchronized void stop()
    {
        // Closing runs every registered cleanup, then the field is nulled so a new startBurst passes
        // its check. Calling it without an active burst does nothing.
        Scheduler.checkMainThread();

        if (activeBurst != null)
        {
            activeBurst.close();
            activeBurst = null;
        }
    }

    /**
     * 프레임 카운터를 재설정한다.
     */
    private void resetFrameCounter()
    {
        frameCounter.update(0);
    }
}
