/*
 * Picks a SensorRangeProvider for the platform reported by PlatformUtil.getPlatform, creating a
 * new instance on each call. Three platform values map to their own provider classes. Any other
 * value gets a provider that reports orientation 0, integer ranges of 0 to 0, a null exposure time
 * range and no supported ranges.
 */
package app.camera.vendor;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;

import app.camera.stats.QcCharacteristicsExtension;
import app.camera.util.ImageSize;
import app.camera.util.PlatformUtil;

import camera.extension.CharacteristicsExtension;
import camera.extension2.SptCharacteristicsExtension;

/**
 * 센서 범위 추출기 팩토리 클래스
 *
 */
public class SensorRangeProviderFactory
{
    /**
     * 현재 플랫폼에 맞는 센서 범위 추출기를 생성한다.
     *
     * @return 플랫폼별 센서 범위 추출기
     */
    public static SensorRangeProvider create()
    {
        PlatformUtil.Platform p = PlatformUtil.getPlatform();

        if (p == PlatformUtil.Platform.QUALCOMM)
        {
            return new QcCharacteristicsExtension();
        }
        else if (p == PlatformUtil.Platform.MTK)
        {
            return new CharacteristicsExtension();
        }
        else if (p == PlatformUtil.Platform.SPREADTRUM)
        {
            return new SptCharacteristicsExtension();
        }
        else
        {
            return new SensorRangeProvider()
            {
                @Override
                public int getSensorOrientation(CameraCharacteristics cs)
                {
                    // The characteristics argument is not read; 0 is always returned.
                    return 0;
                }

                @Override
                public Range<Integer> getExposureCompensationRange(CameraCharacteristics cs)
                {
                    // The compensation and FPS ranges are both Range(0, 0), non-null but holding
                    // only zero.
                    return new Range<>(0, 0);
                }

                @Override
                public Range<Integer> getFpsRange(CameraCharacteristics cs)
                {
                    return new Range<>(0, 0);
                }

                @Override
                public Range<Long> getExposureTimeRange(CameraCharacteristics cs)
                {
                    // Unlike the integer ranges, this is null, so callers must check before using
                    // it.
                    return null;
                }

                @Override
                public boolean isRangeSupported(CameraCharacteristics cs, ImageSize size, Range<Integer> range)
                {
                    // Every range is reported as unsupported, whatever size or range is passed.
                    return false;
                }
            };
        }
    }
}
