package app.camera.vendor;

import android.hardware.camera2.CaptureResult;
import android.util.Pair;
import android.util.Size;

import app.frame.TotalCaptureResultInfo;

import java.util.HashMap;
import java.util.Set;

/**
 * 캡처 결과 파서 추상 클래스
 *
 */
public abstract class CaptureResultParser
{
    /**
     * 캡처 결과를 파싱한다.
     *
     * @param k 결과 키
     * @param value 결과 값
     * @return 파싱된 결과 쌍
     */
    public abstract Pair<String, Object> parseResult(CaptureResult.Key k, Object value);

    /**
     * 필수 결과 키들을 가져온다.
     *
     * @return 필수 결과 키 셋
     */
    public abstract Set<CaptureResult.Key> getRequiredKeys();

    /**
     * 선택적 결과 키들을 가져온다.
     *
     * @return 선택적 결과 키 셋
     */
    public abstract Set<CaptureResult.Key> getOptionalKeys();

    /**
     * 미리보기 크기를 가져온다.
     *
     * @param m 메타데이터 해시맵
     * @param size 이미지 크기
     * @return 크기와 정수 배열 쌍
     */
    public abstract Pair<Size, int[]> getPreviewSize(HashMap<String, Object> m, Size size);

    /**
     * 사진 크기를 가져온다.
     *
     * @param m 메타데이터 해시맵
     * @param size 이미지 크기
     * @return 크기와 정수 배열 쌍
     */
    public abstract Pair<Size, int[]> getPictureSize(HashMap<String, Object> m, Size size);

    /**
     * 장면 모드를 가져온다.
     *
     * @param m 메타데이터 해시맵
     * @return 장면 모드 문자열
     */
    public abstract String getSceneMode(HashMap<String, Object> m);

    /**
     * 화이트 밸런스를 가져온다.
     *
     * @param m 메타데이터 해시맵
     * @return 화이트 밸런스 문자열
     */
    public abstract String getWhiteBalance(HashMap<String, Object> m);

    /**
     * 메타데이터 값을 가져온다.
     *
     * @param flag 플래그
     * @param resultInfo 결과 정보
     * @return 메타데이터 값
     */
    public abstract Object getMetadataValue(short flag, TotalCaptureResultInfo resultInfo);

    /**
     * 자동 초점 모드를 가져온다.
     *
     * @param m 메타데이터 해시맵
     * @return 자동 초점 모드 문자열
     */
    public abstract String getAfMode(HashMap<String, Object> m);

    /**
     * 자동 노출 모드를 가져온다.
     *
     * @param m 메타데이터 해시맵
     * @return 자동 노출 모드 문자열
     */
    public abstract String getAeMode(HashMap<String, Object> m);

    /**
     * 파서 버전을 가져온다.
     *
     * @return 버전 번호
     */
    public abstract int getVersion();

    /**
     * 자르기 영역을 가져온다.
     *
     * @param m 메타데이터 해시맵
     * @return 자르기 영역 배열
     */
    public abstract int[] getCropRegion(HashMap<String, Object> m);

    /**
     * 줌 범위를 가져온다.
     *
     * @return 줌 범위 쌍
     */
    public abstract Pair<Integer, Integer> getZoomRange();

    /**
     * 노출 범위를 가져온다.
     *
     * @return 노출 범위 쌍
     */
    public abstract Pair<Integer, Integer> getExposureRange();

    /**
     * ISO 범위를 가져온다.
     *
     * @return ISO 범위 쌍
     */
    public abstract Pair<Integer, Integer> getIsoRange();

    /**
     * 지원되는 결과 키들을 가져온다.
     *
     * @return 지원되는 결과 키 셋
     */
    public abstract Set<CaptureResult.Key> getSupportedKeys();

    /**
     * 초점 모드를 가져온다.
     *
     * @param m 메타데이터 해시맵
     * @return 초점 모드 문자열
     */
    public abstract String getFocusMode(HashMap<String, Object> m);

    /**
     * 색상 모드를 가져온다.
     *
     * @param m 메타데이터 해시맵
     * @return 색상 모드 문자열
     */
    public abstract String getColorMode(HashMap<String, Object> m);

    /**
     * 잡음 모드를 가져온다.
     *
     * @param m 메타데이터 해시맵
     * @return 잡음 모드 문자열
     */
    public abstract String getNoiseMode(HashMap<String, Object> m);

    /**
     * HDR 모드를 가져온다.
     *
     * @param m 메타데이터 해시맵
     * @return HDR 모드 문자열
     */
    public abstract String getHdrMode(HashMap<String, Object> m);
}
