package app.camera.vendor;

import java.util.HashMap;

import app.camera.stats.QcMakerNoteWriter;
import app.camera.util.PlatformUtil;

import app.frame.CaptureResultInfo;

import exif.ExifReader;

/**
 * 메타데이터 적용자 팩토리 클래스
 *
 */
public class MetadataApplierFactory
{
    /**
     * 현재 플랫폼에 맞는 메타데이터 적용자를 생성한다.
     *
     * @return 플랫폼별 메타데이터 적용자
     */
    public static MetadataApplier create()
    {
        // Picks the EXIF metadata applier by platform. Two of the platforms use classes with the
        // same simple name from different packages, which is why they are fully qualified.
        PlatformUtil.Platform p = PlatformUtil.getPlatform();

        if (p == PlatformUtil.Platform.QUALCOMM)
        {
            return new QcMakerNoteWriter();
        }
        else if (p == PlatformUtil.Platform.MTK)
        {
            return new camera.extension.ProcessingExtension();
        }
        else if (p == PlatformUtil.Platform.SPREADTRUM)
        {
            return new camera.extension2.ProcessingExtension();
        }
        else
        {
            // Other platforms get the shared no-op class. It is public static, so other code can
            // create it directly.
            return new NoOpMetadataApplier();
        }
    }

    /**
     * 기본 메타데이터 적용자 구현 클래스 (아무 작업도 수행하지 않음)
     *
     */
    public static class NoOpMetadataApplier extends MetadataApplier
    {
        /**
         * Leaves the EXIF object, the result info and the map unchanged.
         */
        @Override
        public void applyMetadata(ExifReader exifWriter, CaptureResultInfo resultInfo, HashMap<Integer, Object> map)
        {
        }
    }
}
