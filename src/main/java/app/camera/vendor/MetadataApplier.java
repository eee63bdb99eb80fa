package app.camera.vendor;

import java.util.HashMap;

import app.frame.CaptureResultInfo;

import exif.ExifReader;

/**
 * 메타데이터 적용자 추상 클래스
 *
 */
public abstract class MetadataApplier
{
    /**
     * 메타데이터를 적용한다.
     *
     * @param exifWriter EXIF 객체
     * @param resultInfo 캡처 결과 정보
     * @param map 메타데이터 해시맵
     */
    public abstract void applyMetadata(ExifReader exifWriter, CaptureResultInfo resultInfo, HashMap<Integer, Object> map);
}
