/*
 * Picks a CaptureResultParser for the platform that PlatformUtil.getPlatform reports, creating a
 * new instance on every call. Three platform values each map to their own parser class. Any other
 * value gets an anonymous parser that reads nothing: object, string, size and crop results are
 * null, key sets are empty, ranges are (0, 0) and the version is 0. Callers therefore have to
 * accept null and empty answers from that parser.
 */
package app.camera.vendor;

import android.hardware.camera2.CaptureResult;
import android.util.Pair;
import android.util.Size;

import app.camera.stats.IqStatsFormatter;
import app.camera.util.PlatformUtil;

import app.frame.TotalCaptureResultInfo;

import camera.extension.CaptureResultExtension;
import camera.extension2.RequestExtension;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * CaptureResultParser를 생성하는 팩토리 클래스
 *
 */
public class CaptureResultParserFactory
{
    /**
     * 플랫폼에 맞는 CaptureResultParser 구현체를 생성한다.
     *
     * @return 플랫폼별 CaptureResultParser
     */
    public static CaptureResultParser create()
    {
        // The platform is read again on each call; nothing is cached.
        PlatformUtil.Platform p = PlatformUtil.getPlatform();

        if (p == PlatformUtil.Platform.QUALCOMM)
        {
            return new IqStatsFormatter();
        }
        else if (p == PlatformUtil.Platform.MTK)
        {
            return new CaptureResultExtension();
        }
        else if (p == PlatformUtil.Platform.SPREADTRUM)
        {
            return new RequestExtension();
        }
        else
        {
            // The parser for every platform value not matched above.
            return new CaptureResultParser()
            {
                @Override
                public Pair<String, Object> parseResult(CaptureResult.Key k, Object value)
                {
                    // Null means no key and value pair is produced for any result key.
                    return null;
                }

                @Override
                public Set<CaptureResult.Key> getRequiredKeys()
                {
                    // A new empty set on each call, so a caller adding to it affects no other
                    // caller.
                    return new HashSet<>();
                }

                @Override
                public Set<CaptureResult.Key> getOptionalKeys()
                {
                    return new HashSet<>();
                }

                @Override
                public Pair<Size, int[]> getPreviewSize(HashMap<String, Object> m, Size size)
                {
                    // Both size lookups return null rather than a pair, so callers must check
                    // before reading the size or the array.
                    return null;
                }

                @Override
                public Pair<Size, int[]> getPictureSize(HashMap<String, Object> m, Size size)
                {
                    return null;
                }

                @Override
                public String getSceneMode(HashMap<String, Object> m)
                {
                    return null;
                }

                @Override
                public String getWhiteBalance(HashMap<String, Object> m)
                {
                    return null;
                }

                @Override
                public Object getMetadataValue(short flag, TotalCaptureResultInfo resultInfo)
                {
                    return null;
                }

                @Override
                public String getAfMode(HashMap<String, Object> m)
                {
                    return null;
                }

                @Override
                public String getAeMode(HashMap<String, Object> m)
                {
                    return null;
                }

                @Override
                public int getVersion()
                {
                    // Version 0 is returned for every call.
                    return 0;
                }

                @Override
                public int[] getCropRegion(HashMap<String, Object> m)
                {
                    // Null, not an empty array.
                    return null;
                }

                @Override
                public Pair<Integer, Integer> getZoomRange()
                {
                    // The zoom, exposure and ISO ranges are non-null pairs whose minimum and
                    // maximum are both 0, so no span is reported.
                    return new Pair<>(0, 0);
                }

                @Override
                public Pair<Integer, Integer> getExposureRange()
                {
                    return new Pair<>(0, 0);
                }

                @Override
                public Pair<Integer, Integer> getIsoRange()
                {
                    return new Pair<>(0, 0);
                }

                @Override
                public Set<CaptureResult.Key> getSupportedKeys()
                {
                    // Like the required and optional sets, this supported set is new and empty.
                    return new HashSet<>();
                }

                @Override
                public String getFocusMode(HashMap<String, Object> m)
                {
                    return null;
                }

                @Override
                public String getColorMode(HashMap<String, Object> m)
                {
                    return null;
                }

                @Override
                public String getNoiseMode(HashMap<String, Object> m)
                {
                    return null;
                }

                @Override
                public String getHdrMode(HashMap<String, Object> m)
                {
                    return null;
                }
            };
        }
    }
}
