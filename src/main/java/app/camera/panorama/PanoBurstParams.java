package app.camera.panorama;

import android.graphics.PointF;
import android.location.Location;

import com.android.camera.FatalErrorHandler;
import com.morphoinc.app.panoramagp3.SensorFusion;

import java.io.File;

import app.camera.util.ImageSize;
import app.camera2.CameraControl;
import app.portrait.PanoramaProcessor;

/**
 * 파노라마 버스트 파라미터 클래스
 */
public class PanoBurstParams extends CameraControl.PhotoRequest
{
    public final String title2;
    public final ImageSize primaryFrame;
    public final SensorFusion fusion;
    public final String outputName;
    public final ImageSize secondaryFrame;
    public final PointF center;
    public final PanoramaProcessor.PanoramaCallback settings2;
    /**
     * Holds the centerLeft argument, which PanoBurstFacade fills from index 2 of its orientation
     * array. It is separate from the base imageOrientation.
     */
    public final int orientation;


    /**
     * PanoBurstParams 생성자
     *
     * @param outputName 출력 이름
     * @param title 제목
     * @param authorName 이미지 제목
     * @param imageOrientation 이미지 방향
     * @param location 위치 정보
     * @param deviceInfo 파일
     * @param captureEnvironment 캡처 환경
     * @param frameCallback 이미지 저장 리스너
     * @param c1 프레임 데이터 리스너
     * @param leftExposureOffset 좌측 노출 오프셋
     * @param leftShutterOffset 좌측 셔터 오프셋
     * @param exposureCompensation 노출 보정 여부
     * @param primaryFrame 기본 프레임
     * @param center 중심점
     * @param centerLeft 방향 값
     * @param fusion 센서 퓨전 객체
     * @param settings 파노라마 설정
     * @param secondaryFrame 보조 프레임
     */
    public PanoBurstParams(String outputName, String title, String authorName, int imageOrientation, Location location,
                           File deviceInfo, FatalErrorHandler captureEnvironment, CameraControl.ImageSaveListener frameCallback,
                           CameraControl.FrameDataListener c1, float leftExposureOffset, float leftShutterOffset,
                           boolean exposureCompensation,
                           ImageSize primaryFrame, PointF center,
                           int centerLeft, SensorFusion fusion, PanoramaProcessor.PanoramaCallback settings,
                           ImageSize secondaryFrame)
    {
        // The base request gets authorName as its title and a fixed CaptureMode.PANORAMA. The
        // first argument is stored as outputName and the second as title2. PanoBurstFacade passes
        // the config title first and the output path second.
        super(authorName, imageOrientation, location, deviceInfo, captureEnvironment, frameCallback, c1,
                leftExposureOffset, leftShutterOffset, CaptureMode.PANORAMA, exposureCompensation);
        this.title2 = title;
        this.outputName = outputName;
        this.primaryFrame = primaryFrame;
        this.center = center;
        this.orientation = centerLeft;
        this.fusion = fusion;
        this.settings2 = settings;
        this.secondaryFrame = secondaryFrame;
    }
}
