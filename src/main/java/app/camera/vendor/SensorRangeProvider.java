package app.camera.vendor;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;

import app.camera.util.ImageSize;

/**
 * 센서 범위 추출 추상 클래스
 *
 */
public abstract class SensorRangeProvider
{
    /**
     * CameraCharacteristics에서 센서 방향 정보를 추출한다.
     *
     * @param cs 카메라 특성 정보
     * @return 센서 방향 값
     */
    public abstract int getSensorOrientation(CameraCharacteristics cs);

    /**
     * CameraCharacteristics에서 노출 보상 범위를 추출한다.
     *
     * @param cs 카메라 특성 정보
     * @return 노출 보상 범위
     */
    public abstract Range<Integer> getExposureCompensationRange(CameraCharacteristics cs);

    /**
     * CameraCharacteristics에서 프레임 레이트(FPS) 범위를 추출한다.
     *
     * @param cs 카메라 특성 정보
     * @return FPS 범위
     */
    public abstract Range<Integer> getFpsRange(CameraCharacteristics cs);

    /**
     * CameraCharacteristics에서 노출 시간 범위를 추출한다.
     *
     * @param cs 카메라 특성 정보
     * @return 노출 시간 범위
     */
    public abstract Range<Long> getExposureTimeRange(CameraCharacteristics cs);

    /**
     * 지정된 범위가 지원되는지 확인한다.
     *
     * @param cs 카메라 특성 정보
     * @param size 이미지 크기
     * @param range 확인할 범위
     * @return 지원 여부
     */
    public abstract boolean isRangeSupported(CameraCharacteristics cs, ImageSize size, Range<Integer> range);
}
