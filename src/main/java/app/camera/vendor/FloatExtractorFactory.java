/*
 * Picks a FloatExtractor for the platform reported by PlatformUtil.getPlatform, creating a new
 * instance on each call. Three platform values have their own extractors; any other value gets one
 * that always returns null.
 */
package app.camera.vendor;

import app.camera.stats.LuxValueReader;
import app.camera.util.PlatformUtil;

import app.frame.TotalCaptureResultInfo;

import camera.extension.ResultValueExtension;
import camera.extension2.ResultExtension;

/**
 * 부동소수점 값 추출기 팩토리 클래스
 *
 */
public class FloatExtractorFactory
{
    /**
     * 플랫폼에 맞는 부동소수점 추출기를 생성한다.
     *
     * @return 플랫폼별 부동소수점 추출기
     */
    public static FloatExtractor create()
    {
        PlatformUtil.Platform p = PlatformUtil.getPlatform();

        if (p == PlatformUtil.Platform.QUALCOMM)
        {
            return new LuxValueReader();
        }
        else if (p == PlatformUtil.Platform.MTK)
        {
            return new ResultValueExtension();
        }
        else if (p == PlatformUtil.Platform.SPREADTRUM)
        {
            return new ResultExtension();
        }
        else
        {
            return new FloatExtractor()
            {
                @Override
                public Float extractFloat(TotalCaptureResultInfo result)
                {
                    // Null is the documented result for a value that cannot be extracted.
                    return null;
                }
            };
        }
    }
}
