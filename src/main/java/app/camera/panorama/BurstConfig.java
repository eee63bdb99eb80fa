package app.camera.panorama;

import android.graphics.PointF;

import com.morphoinc.app.panoramagp3.SensorFusion;

import app.camera.util.ImageSize;
import app.portrait.PanoramaProcessor;

import camera.burst.CaptureCallbacksHolder;

/**
 * 버스트 설정 클래스
 */
public class BurstConfig extends CaptureCallbacksHolder.Callback
{
    private String title;
    private ImageSize primaryFrame;
    private SensorFusion fusion;
    private String outputPath;
    private ImageSize secondaryFrame;
    private PointF center;
    private PanoramaProcessor.PanoramaCallback settings;

    /**
     * Private, so instances come only from Builder. Fields are written only through the
     * package-private static setters, so code outside this package cannot change a built config.
     */
    private BurstConfig()
    {
    }

    /**
     * 제목을 설정한다.
     *
     * @param config 설정 객체
     * @param title 제목
     */
    static void setTitle(BurstConfig config, String title)
    {
        // The setters are static and take the target config, so Builder writes fields without any
        // public mutator existing.
        config.title = title;
    }

    /**
     * 기본 프레임을 설정한다.
     *
     * @param config 설정 객체
     * @param primaryFrame 기본 프레임
     */
    static void setPrimaryFrame(BurstConfig config, ImageSize primaryFrame)
    {
        config.primaryFrame = primaryFrame;
    }

    /**
     * 설정을 설정한다.
     *
     * @param config 설정 객체
     * @param settings 파노라마 콜백 설정
     */
    static void setSettings(BurstConfig config, PanoramaProcessor.PanoramaCallback settings)
    {
        config.settings = settings;
    }

    /**
     * 센서 퓨전을 설정한다.
     *
     * @param config 설정 객체
     * @param fusion 센서 퓨전 객체
     */
    static void setFusion(BurstConfig config, SensorFusion fusion)
    {
        config.fusion = fusion;
    }

    /**
     * 출력 경로를 설정한다.
     *
     * @param config 설정 객체
     * @param outputPath 출력 경로
     */
    static void setOutputPath(BurstConfig config, String outputPath)
    {
        config.outputPath = outputPath;
    }

    /**
     * 보조 프레임을 설정한다.
     *
     * @param config 설정 객체
     * @param secondaryFrame 보조 프레임
     */
    static void setSecondaryFrame(BurstConfig config, ImageSize secondaryFrame)
    {
        config.secondaryFrame = secondaryFrame;
    }

    /**
     * 중심점을 설정한다.
     *
     * @param config 설정 객체
     * @param center 중심점 좌표
     */
    static void setCenter(BurstConfig config, PointF center)
    {
        config.center = center;
    }

    /**
     * 기본 프레임을 반환한다.
     *
     * @return 기본 프레임
     */
    public ImageSize getPrimaryFrame()
    {
        // Every field stays null unless the matching builder method was called, because build()
        // checks nothing. PanoBurstFacade passes these values straight into PanoBurstParams.
        return primaryFrame;
    }

    /**
     * 중심점을 반환한다.
     *
     * @return 중심점 좌표
     */
    public PointF getCenter()
    {
        return center;
    }

    /**
     * 제목을 반환한다.
     *
     * @return 제목
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * 설정을 반환한다.
     *
     * @return 파노라마 콜백 설정
     */
    public PanoramaProcessor.PanoramaCallback getSettings()
    {
        return settings;
    }

    /**
     * 출력 경로를 반환한다.
     *
     * @return 출력 경로
     */
    public String getOutputPath()
    {
        return outputPath;
    }

    /**
     * 센서 퓨전을 반환한다.
     *
     * @return 센서 퓨전 객체
     */
    public SensorFusion getFusion()
    {
        return fusion;
    }

    /**
     * 보조 프레임을 반환한다.
     *
     * @return 보조 프레임
     */
    public ImageSize getSecondaryFrame()
    {
        return secondaryFrame;
    }

    /**
     * BurstConfig 빌더 클래스
     */
    public static class Builder
    {
        /**
         * Each builder owns exactly one config object.
         */
        private BurstConfig config = new BurstConfig();

        /**
         * BurstConfig 객체를 생성한다.
         *
         * @return BurstConfig 객체
         */
        public BurstConfig build()
        {
            // Returns the builder's own instance, not a copy. with* calls after build() change the
            // config already handed out, and calling build() twice returns the same object.
            return config;
        }

        /**
         * 제목을 설정한다.
         *
         * @param title 제목
         * @return 빌더 객체
         */
        public Builder withTitle(String title)
        {
            setTitle(config, title);
            return this;
        }

        /**
         * 기본 프레임을 설정한다.
         *
         * @param primaryFrame 기본 프레임
         * @return 빌더 객체
         */
        public Builder withPrimaryFrame(ImageSize primaryFrame)
        {
            setPrimaryFrame(config, primaryFrame);
            return this;
        }

        /**
         * 설정을 설정한다.
         *
         * @param settings 파노라마 콜백 설정
         * @return 빌더 객체
         */
        public Builder withSettings(PanoramaProcessor.PanoramaCallback settings)
        {
            setSettings(config, settings);
            return this;
        }

        /**
         * 센서 퓨전을 설정한다.
         *
         * @param fusion 센서 퓨전 객체
         * @return 빌더 객체
         */
        public Builder withFusion(SensorFusion fusion)
        {
            setFusion(config, fusion);
            return this;
        }

        /**
         * 출력 경로를 설정한다.
         *
         * @param outputPath 출력 경로
         * @return 빌더 객체
         */
        public Builder withOutputPath(String outputPath)
        {
            setOutputPath(config, outputPath);
            return this;
        }

        /**
         * 보조 프레임을 설정한다.
         *
         * @param secondaryFrame 보조 프레임
         * @return 빌더 객체
         */
        public Builder withSecondaryFrame(ImageSize secondaryFrame)
        {
            setSecondaryFrame(config, secondaryFrame);
            return this;
        }

        /**
         * 중심점을 설정한다.
         *
         * @param center 중심점 좌표
         * @return 빌더 객체
         */
        public Builder withCenter(PointF center)
        {
            setCenter(config, center);
            return this;
        }
    }
}
