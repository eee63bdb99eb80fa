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
    public final PanoramaProcessor.PanoramaCallback panoramaCallback;
    /**
     * Holds the orientation argument, which PanoBurstFacade fills from index 2 of its orientation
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
     * @param file 파일
     * @param fatalErrorHandler 치명적 오류 처리기
     * @param callback 이미지 저장 리스너
     * @param frameDataListener 프레임 데이터 리스너
     * @param zoom 줌 배율
     * @param exposureValue 노출 값
     * @param useHdr HDR 사용 여부
     * @param primaryFrame 기본 프레임
     * @param center 중심점
     * @param orientation 방향 값
     * @param fusion 센서 퓨전 객체
     * @param panoramaCallback 파노라마 콜백
     * @param secondaryFrame 보조 프레임
     */
    public PanoBurstParams(String outputName, String title, String authorName, int imageOrientation, Location location,
                           File file, FatalErrorHandler fatalErrorHandler, CameraControl.ImageSaveListener callback,
                           CameraControl.FrameDataListener frameDataListener, float zoom, float exposureValue,
                           boolean useHdr,
                           ImageSize primaryFrame, PointF center,
                           int orientation, SensorFusion fusion, PanoramaProcessor.PanoramaCallback panoramaCallback,
                           ImageSize secondaryFrame)
    {
        // The base request gets authorName as its title and a fixed CaptureMode.PANORAMA. The
        // first argument is stored as outputName and the second as title2. PanoBurstFacade passes
        // the config title first and the output path second.
        super(authorName, imageOrientation, location, file, fatalErrorHandler, callback, frameDataListener,
                zoom, exposureValue, CaptureMode.PANORAMA, useHdr);
        this.title2 = title;
        this.outputName = outputName;
        this.primaryFrame = primaryFrame;
        this.center = center;
        this.orientation = orientation;
        this.fusion = fusion;
        this.panoramaCallback = panoramaCallback;
        this.secondaryFrame = secondaryFrame;
    }
}
