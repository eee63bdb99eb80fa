/*
 * Video-recording helpers: file naming and mime types by output format, a microphone level meter,
 * quality-profile selection with a codec check, bitrate lookup, fps-range queries and duration
 * text. chooseProfile maps a frame size to a CamcorderProfile quality, then confirms the profile
 * exists and that the first platform codec for the profile's encoder type accepts the requested
 * rate at that size. getBitRate prefers a fixed table keyed by size and profile rate and scales it
 * linearly to the target fps; otherwise it scales the profile's own bitrate. Both maps are filled
 * by static initializers when the class loads.
 */
package app.camera.util;

import android.content.Context;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaRecorder;
import android.util.Range;

import logging.Log2;
import logging.Log2.LogTag;
import camera.util.CameraId;
import app.camera2.CameraProvider;
import app.camera2.CameraException;
import app.camera2.CameraException2;

import com.hmdglobal.app.camera.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class VideoUtils {
    private static final LogTag logger = new LogTag("VideoUtil");
    public static final ImageSize fhdSize = new ImageSize(1920, 1080);
    public static final ImageSize hdSize = new ImageSize(1280, 720);
    /**
     * Lower and upper bounds are both 60, so the range means exactly 60 fps.
     */
    public static final Range<Integer> frameRateRange = new Range<>(60, 60);
    private static HashMap<Integer, String> codecMimeTypes;
    static {
            // Maps MediaRecorder encoder constants to codec mime types so isProfileSupported can
            // find a MediaCodec for a profile's videoCodec; an encoder missing here makes its
            // profile unsupported.
            codecMimeTypes = new HashMap<>();
            codecMimeTypes.put(android.media.MediaRecorder.VideoEncoder.H264, "video/avc");
            codecMimeTypes.put(android.media.MediaRecorder.VideoEncoder.HEVC, "video/hevc");
            codecMimeTypes.put(android.media.MediaRecorder.VideoEncoder.H263, "video/3gpp");
            codecMimeTypes.put(android.media.MediaRecorder.VideoEncoder.MPEG_4_SP, "video/mp4v-es");
            codecMimeTypes.put(android.media.MediaRecorder.VideoEncoder.VP8, "video/x-vnd.on2.vp8");
    }
    /**
     * Bits per second keyed as "WIDTHxHEIGHT:fps", filled in the later static block.
     */
    public static final HashMap<String, Integer> bitRateTable;

    public static String getFileExtension(int outputFileFormat) {
        // Only MPEG_4 gives .mp4; every other value, unknown ones included, falls back to .3gp.
        if (outputFileFormat == MediaRecorder.OutputFormat.MPEG_4) {
            return ".mp4";
        }
        return ".3gp";
    }

    /**
     * @return The mime type for the given media recorder output format.
     */
    public static String getMimeType(int outputFileFormat) {
        String mimeType;
        // Follows the same rule as getFileExtension, so extension and mime type always agree.
        if (outputFileFormat == MediaRecorder.OutputFormat.MPEG_4) {
            mimeType = "video/mp4";
        } else {
            mimeType = "video/3gpp";
        }
        return mimeType;
    }

    public static String formatFileName(Context context, long dateTaken) {
        Date date = new Date(dateTaken);
        // The pattern comes from a string resource and is applied in the default locale to
        // dateTaken, taken as epoch milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                context.getString(R.string.video_file_name_format));

        return dateFormat.format(date);
    }

    /**
     * Get the current amplitude level.
     *
     * @return the amplitude level, or -1 if there is none
     */
    public static int getAmplitudeDb(MediaRecorder mediaRecorder) {
        if (mediaRecorder == null) {
            return -1;
        }

        // The peak amplitude reported since the previous call, so polling regularly gives
        // per-interval peaks.
        double ampl = mediaRecorder.getMaxAmplitude();
        double db = 0.0d;
        // An amplitude of 0 or 1 leaves db at 0, which makes the method return -1.
        if (ampl > 1) {
            db = 20 * Math.log10(ampl);
        }
        // noise floor
        int noiseFloor = 30;
        // Levels at or below the 30 dB floor read 0; above it every 8 dB adds one, e.g. amplitude
        // 10000 gives 80 dB and (80 - 30) / 8 = 6.
        int result = (db > 0 && db <= noiseFloor) ? 0 : (int) ((db - noiseFloor) / 8);
        if (db > 0) {
            return result;
        }
        return -1;
    }

    /**
     * Choose the correct profile based on video size.
     *
     * @param cameraId camera id
     * @param videoSize video resolution e.g.(720,480)
     * @param fps target frame rate
     * @return the chosen profile id, or -1 if none is supported
     */
    public static int chooseProfile(CameraId cameraId, ImageSize videoSize,int fps) {
        int profileId = -1;
        // Only the listed width and height pairs map to a quality; any other size leaves profileId
        // at -1.
        switch (videoSize.getHeight()) {
            case 2160:
                if (videoSize.getWidth() == 3840){
                     // A high-speed profile is chosen only for 100 fps or more and only if it
                     // exists, e.g. 3840x2160 at 120 fps; otherwise the normal 2160p quality is
                     // used.
                     profileId = (fps>=100 && CamcorderProfile.hasProfile(cameraId.getLegacyId(), CamcorderProfile.QUALITY_HIGH_SPEED_2160P))
                                 ? CamcorderProfile.QUALITY_HIGH_SPEED_2160P : CamcorderProfile.QUALITY_2160P;
                }
                break;
            case 1080:
            // 1088 is accepted as a 1080p height when the width is 1920.
            case 1088:
                if (videoSize.getWidth() == 1920){
                    profileId = (fps>=100 && CamcorderProfile.hasProfile(cameraId.getLegacyId(), CamcorderProfile.QUALITY_HIGH_SPEED_1080P) )
                                    ? CamcorderProfile.QUALITY_HIGH_SPEED_1080P : CamcorderProfile.QUALITY_1080P;
                }
                break;
            case 720:
                if (videoSize.getWidth() == 1280) {
                    profileId = (fps>=100&&CamcorderProfile.hasProfile(cameraId.getLegacyId(), CamcorderProfile.QUALITY_HIGH_SPEED_720P))
                                    ? CamcorderProfile.QUALITY_HIGH_SPEED_720P : CamcorderProfile.QUALITY_720P;
                }
                break;
            case 480:
                if (videoSize.getWidth() == 720 || videoSize.getWidth() == 704
                        || videoSize.getWidth() == 640) {
                    profileId = (fps>=100 && CamcorderProfile.hasProfile(cameraId.getLegacyId(), CamcorderProfile.QUALITY_HIGH_SPEED_480P))
                                    ? CamcorderProfile.QUALITY_HIGH_SPEED_480P : CamcorderProfile.QUALITY_480P;
                }
                break;
            default:
                break;
        }

        // Even a matched quality returns -1 unless the device has that profile and a codec accepts
        // the fps at the profile's size.
        return (CamcorderProfile.hasProfile(cameraId.getLegacyId(), profileId)&&isProfileSupported(CamcorderProfile.get(cameraId.getLegacyId(), profileId), fps)) ? profileId: -1;
    }


    public static int getBitRate(CamcorderProfile profile, int fps, int profileFps) {
        // The key uses the profile's size and profileFps, not the target fps, e.g. "1920x1080:60".
        String key = profile.videoFrameWidth + "x" +
                     profile.videoFrameHeight + ":" + profileFps;
        long bitRate = 0;
        if (bitRateTable.containsKey(key)) {
            bitRate = bitRateTable.get(key);
            // Scales linearly in long arithmetic: the 1920x1080:60 entry of 32000000 at 30 fps
            // gives 30 * 32000000 / 60 = 16000000.
            if (fps != profileFps) {
                // scale fps from profile rate to target rate.
                bitRate = fps * bitRate / profileFps;
            }
            Log2.d(logger, "bitRate: " + bitRate + " for " + key);
            return (int) bitRate;
        } else {
            // The long cast keeps fps times the profile bitrate from overflowing int, e.g. 60 *
            // 12000000 / 30 = 24000000 for a 30 fps profile.
            bitRate = (long) fps * profile.videoBitRate / profile.videoFrameRate;
            Log2.w(logger, "No pre-defined bitrate for " + key + ", bitRate = " + bitRate);
            return (int) bitRate;
        }
    }

    static {
        // Values are bits per second; products such as 52 * 100000 evaluate to 5200000.
        bitRateTable = new HashMap<>();
        bitRateTable.put("3840x2160:60", 80000000);
        bitRateTable.put("3840x2160:90", 96000000);
        bitRateTable.put("3840x2160:120", 120000000);
        bitRateTable.put("1920x1080:60", 32000000);
        bitRateTable.put("1920x1080:120", 50000000);
        bitRateTable.put("1920x1080:240", 80000000);
        bitRateTable.put("1920x1080:480", 128000000);
        bitRateTable.put("1280x720:60", 24000000);
        bitRateTable.put("1280x720:120", 35000000);
        bitRateTable.put("1280x720:240", 55000000);
        bitRateTable.put("1280x720:480", 88000000);
        bitRateTable.put("1280x720:960", 140000000);
        bitRateTable.put("720x480:120", 52 * 100000);
        bitRateTable.put("640x480:60", 24576 * 100);
        bitRateTable.put("640x480:120", 39320 * 100);
        bitRateTable.put("640x480:240",64000 * 100);
        bitRateTable.put("352x288:60", 11520 * 100);
        bitRateTable.put("352x288:120", 18400 * 100);
        bitRateTable.put("352x288:240",30000 * 100);
        bitRateTable.put("320x240:60", 8192 * 100);
        bitRateTable.put("320x240:120", 13200 * 100);
        bitRateTable.put("320x240:240",21000 * 100);
    }

    public static boolean hasProfile(int cameraId) {
        // Only the 1080p quality is checked, with the legacy integer camera id.
        return CamcorderProfile.hasProfile(cameraId,CamcorderProfile.QUALITY_1080P);
    }

    public static boolean isFpsRangeSupported(String id, ImageSize size, Range<Integer> range) {
        try {
            // Delegates to the camera's config; either camera exception is logged and reported as
            // unsupported.
            return CameraProvider.getInstance().getCameraConfig(CameraId.fromString(id)).isSupportedFpsForSize(size,range);
        } catch (CameraException | CameraException2 e){
            Log2.e(logger, "Exception when read isFpsRangeSupported: " + e);
            return false;
        }
    }

    private static boolean isProfileSupported(CamcorderProfile camcorderProfile, int fps) {
        Range supportedFrameRates;
        try {
            Log2.i(logger, "CamcorderProfile {" + camcorderProfile.videoFrameWidth + "x" + camcorderProfile.videoFrameHeight + "@" + fps
                + ", videoCodec = " + camcorderProfile.videoCodec + " }");
            String videoCodecString = codecMimeTypes.get(camcorderProfile.videoCodec);
            Log2.i(logger, "videoCodecString = " + videoCodecString);
            // A videoCodec with no mime mapping cannot be matched to a MediaCodec, so the profile
            // is rejected.
            if (videoCodecString == null) {
                Log2.e(logger, "Can't find responding codec string for videoCodec = " + camcorderProfile.videoCodec);
                return false;
            }
            // The first codec listing the mime type decides the answer; later codecs for the same
            // type are not consulted.
            for (int codecIndex = 0; codecIndex < MediaCodecList.getCodecCount(); codecIndex += 1) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(codecIndex);
                if (Arrays.asList(codecInfo.getSupportedTypes()).contains(videoCodecString)) {
                    Log2.i(logger, "codecInfo name = " + codecInfo.getName());
                    supportedFrameRates = codecInfo.getCapabilitiesForType(videoCodecString).getVideoCapabilities().getSupportedFrameRatesFor(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
                    Log2.i(logger, "supportedFrameRates = " + supportedFrameRates.toString() + " for video: " + camcorderProfile.videoFrameWidth + "x" + camcorderProfile.videoFrameHeight);
                    // The frame-rate range holds Double bounds, so fps is boxed as Double before
                    // the contains check, e.g. a range of 1 to 120 accepts 60.
                    boolean supported = supportedFrameRates.contains(Double.valueOf(fps));
                    Log2.i(logger, "supported = " + supported);
                    return supported;
                }
            }
            Log2.e(logger, "Not support { camcorderProfile = " + camcorderProfile.videoFrameWidth + "x" + camcorderProfile.videoFrameHeight + "@" + fps + ", videoCodec = " + camcorderProfile.videoCodec + " }");
            return false;
        } catch (Exception e) {
            Log2.e(logger, "Exception when get VideoCapabilities for { camcorderProfile = " + camcorderProfile.videoFrameWidth + "x" + camcorderProfile.videoFrameHeight + "@" + fps + ", videoCodec = " + camcorderProfile.videoCodec + " }, error = " + e);
            e.printStackTrace();
            return false;
        }
    }

    public static String formatDuration(long duration, boolean showFraction) {
        // For 3723456 ms: 3723 s, 62 min, h 1, m 2, s 3, giving "01:02:03", plus ".45" when
        // showFraction is set.
        long totalSeconds = duration / 1000;
        long totalMinutes = totalSeconds / 60;
        long h = totalMinutes / 60;
        long m = totalMinutes - h * 60;
        long s = totalSeconds - totalMinutes * 60;

        StringBuilder sb = new StringBuilder();
        // Hours appear only when nonzero, so 125000 ms gives "02:05".
        if (h > 0) {
            if (h < 10) {
                sb.append('0');
            }
            sb.append(h);
            sb.append(':');
        }
        if (m < 10) {
            sb.append('0');
        }
        sb.append(m);
        sb.append(':');
        if (s < 10) {
            sb.append('0');
        }
        sb.append(s);

        if (showFraction) {
            sb.append('.');
            // Leftover milliseconds become hundredths, e.g. 456 ms gives 45, and 5 ms gives "00"
            // after padding.
            long f = (duration - totalSeconds * 1000) / 10;
            if (f < 10) {
                sb.append('0');
            }
            sb.append(f);
        }
        return sb.toString();
    }
}
