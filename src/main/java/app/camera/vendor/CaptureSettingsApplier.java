package app.camera.vendor;

import android.hardware.camera2.CaptureRequest;

import app.camera2.CameraConfig;
import app.camera2.OneCameraCaptureSetting;

import app.session.CaptureRequestBuilder;
import app.session.ImageData;

/**
 * 캡처 설정 적용자 추상 클래스
 *
 */
public abstract class CaptureSettingsApplier
{
    /**
     * 미리보기 설정을 적용한다.
     *
     * @param c 카메라 설정
     * @param b 캡처 요청 빌더
     * @param s 캡처 설정
     */
    public abstract void applyPreviewSettings(CameraConfig c, CaptureRequestBuilder b, OneCameraCaptureSetting s);

    /**
     * 사진 설정을 적용한다.
     *
     * @param c 카메라 설정
     * @param imageHolder 이미지 데이터
     * @param s 카메라 캡처 설정
     */
    public abstract void applyPhotoSettings(CameraConfig c, ImageData imageHolder, OneCameraCaptureSetting s);

    /**
     * 요청 빌더에 설정을 적용한다.
     *
     * @param c 카메라 설정
     * @param requestBuilder 캡처 요청 빌더
     * @param s 캡처 설정
     */
    public abstract void applyRequestBuilder(CameraConfig c, CaptureRequest.Builder requestBuilder, OneCameraCaptureSetting s);

    /**
     * 모드별 설정을 적용한다.
     *
     * @param mode 캡처 모드
     * @param r 캡처 요청 빌더
     * @param hasSurfaceTexture Surface 텍스처 사용 여부
     * @param embeddedPhotoEnabled 내장 사진 활성화 여부
     */
    public abstract void applyModeSettings(String mode, CaptureRequestBuilder r, boolean hasSurfaceTexture, boolean embeddedPhotoEnabled);
}
