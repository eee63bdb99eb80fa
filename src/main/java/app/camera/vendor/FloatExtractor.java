package app.camera.vendor;

import app.frame.TotalCaptureResultInfo;

/**
 * 부동소수점 값을 추출하는 추상 클래스
 *
 */
public abstract class FloatExtractor
{
    /**
     * 캡처 결과에서 부동소수점 값을 추출한다.
     *
     * @param result 캡처 결과 정보
     * @return 추출된 부동소수점 값 (추출할 수 없는 경우 null)
     */
    public abstract Float extractFloat(TotalCaptureResultInfo result);
}
