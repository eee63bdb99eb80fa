package app.camera.panorama;

import android.hardware.camera2.CaptureRequest;

import app.bokeh.ImageProcessor;
import app.camera2.CameraControl;
import app.camera3.FeatureFlags;
import app.capture.cache.FrameLookup;

import camera.burst.BurstRunner;
import camera.burst.CameraPipeline;

import app.reader.ImageReaderWrapper;

import observable.BooleanValueProvider;
import async.CompositeDisposable;
import observable.Setting;

import app.session.CaptureSession;
import app.session.CaptureListener;
import app.session.CaptureRequestBuilder;

/**
 * 파노라마 버스트 캡처 클래스
 */
public class LowModeBurstCapture extends BurstRunner
{
    private final Setting<CameraControl.FocusState> aeCompensation;
    /**
     * The feature flag is read once, when the object is built. Changing it later does not affect a
     * running burst.
     */
    private final boolean lowModeSupported = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.PANO_LOW_MODE_SUPPORTED");

    /**
     * LowModeBurstCapture 생성자
     *
     * @param sessionConfig                     세션 설정
     * @param requestBuilderFactory   이미지 수신기
     * @param settingsReader              이미지 리더
     * @param deviceInfo                    이미지 추출기
     * @param captureSender                  캡처 리스너
     * @param imageProcessor             이미지 처리기
     * @param activeBurst              활성 버스트
     * @param burstResultListener                  버스트 결과 리스너
     * @param isoSetting                 ISO 설정
     * @param exposureSetting                 노출 설정
     * @param shutterSetting                  셔터 설정
     * @param aeCompensation                초점 상태 설정
     * @param onFinished                 종료 콜백
     */
    public LowModeBurstCapture(CaptureSession sessionConfig,
                               CaptureRequestBuilder.ImageReceiver requestBuilderFactory,
                               ImageReaderWrapper settingsReader,
                               FrameLookup deviceInfo,
                               CaptureListener captureSender,
                               ImageProcessor imageProcessor,
                               CompositeDisposable activeBurst,
                               CameraPipeline burstResultListener,
                               Setting<Integer> isoSetting,
                               Setting<Integer> exposureSetting,
                               Setting<Long> shutterSetting,
                               Setting<CameraControl.FocusState> aeCompensation,
                               Runnable onFinished)
    {
        super(sessionConfig, requestBuilderFactory, settingsReader, deviceInfo, captureSender, imageProcessor, activeBurst, burstResultListener,
                isoSetting, exposureSetting, shutterSetting, new BooleanValueProvider<Boolean>(false), onFinished);
        // Despite its name, this FocusState setting supplies the lens focus distance in
        // applyFocusSettings.
        this.aeCompensation = aeCompensation;
    }

    /**
     * 요청 빌더에 초점, ISO, 노출 시간 및 AE/AWB 잠금 설정을 적용한다.
     *
     * @param b 요청 빌더
     */
    @Override
    protected void applyCaptureSettings(CaptureRequestBuilder b)
    {
        // Focus is set first. ISO and exposure time are then set by hand from the settings, and AE
        // and AWB are locked, so every frame uses the same exposure and colour.
        applyFocusSettings(b);

        b.set(CaptureRequest.SENSOR_SENSITIVITY, isoSetting.get());
        // SENSOR_EXPOSURE_TIME is in nanoseconds, so shutterSetting must hold nanoseconds.
        b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, shutterSetting.get());

        // The Integer is unboxed to int here, so a null ISO setting throws NullPointerException.
        applyNoiseAndColorSettings(b, isoSetting.get());

        b.set(CaptureRequest.CONTROL_AE_LOCK, true);
        b.set(CaptureRequest.CONTROL_AWB_LOCK, true);
    }

    /**
     * 노이즈 및 색상 설정을 적용한다.
     *
     * @param b 요청 빌더
     * @param iso ISO 값
     */
    private void applyNoiseAndColorSettings(CaptureRequestBuilder b, int iso)
    {
        b.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_FAST);
        // The boundary is inclusive: ISO 400 gets FAST noise reduction, and ISO 401 gets
        // HIGH_QUALITY.
        if (iso <= 400)
        {
            b.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
        }
        else
        {
            b.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
        }
        b.set(CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_HIGH_QUALITY);
        b.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_HIGH_QUALITY);
    }

    /**
     * 초점 설정을 적용한다.
     *
     * @param b 요청 빌더
     */
    private void applyFocusSettings(CaptureRequestBuilder b)
    {
        b.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        // AF is off with a fixed LENS_FOCUS_DISTANCE in diopters, so focus does not shift between
        // frames.
        b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        b.set(CaptureRequest.LENS_FOCUS_DISTANCE, aeCompensation.get().lensDistance);
        b.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
        b.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
    }

    /**
     * 캡처 간격을 반환한다.
     *
     * @return 캡처 간격
     */
    @Override
    protected int getCaptureInterval()
    {
        return 1;
    }

    /**
     * 주어진 프레임 번호가 조건에 맞는지 확인한다. 저조도 모드가 지원되면 짝수 프레임이 해당된다.
     *
     * @param frameCaptures 프레임 번호
     * @return 조건 충족 여부
     */
    @Override
    protected boolean matchesFrame(int frameCaptures)
    {
        // With the flag off, no frame matches. With it on, frames 0, 2, 4 and so on match. A
        // negative even number also matches, because -2 % 2 == 0.
        return lowModeSupported && frameCaptures % 2 == 0;
    }
}
