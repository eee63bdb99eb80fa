/*
 * Encodes a window of frames, split into a before part and an after part, into an MP4 file and
 * picks up to four of them as recommended frames. addFramesBefore stores and numbers the before
 * frames, queues face and sharpness passes over them and starts renderMotionPhoto on the motion
 * executor. addFrameAfter then feeds after frames one at a time, each analysed through FrameTask,
 * while audio arrives through the two audio add methods. renderMotionPhoto encodes the before
 * frames, then waits on latches for audio, for the after window to fill and for the four analysis
 * count-downs before encoding the rest. It then scores every frame in selectBestFrame, writes the
 * chosen frames with their offsets and reports through the Callback. The frame lists, latches and
 * finished flag are shared between the caller's thread and the executor threads.
 */
package app.media;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaCodecInfo;
import android.util.Log;

import com.syronix.android.util.FaceInfo;
import com.syronix.eyeblink.AwEyeBlinkApi;
import com.syronix.facedetection.AwFaceDetectionApi;
import com.syronix.yuvUtil.YuvEncodeJni;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.media.TopShotController.FixedSizeList;
import app.media.TopShotController.SlidingList;

/**
 * 动态照片算法处理
 */
public class MotionPhotoProcessor {

    private static final String TAG = "ProcessTask";

    /**
     * Window sizes, package-visible because FaceTask and SharpnessTask compare a frame's sequence
     * number against them to recognise the last after frame.
     */
    int beforeFrameCount = 0;
    int afterFrameCount = 0;
    private int intervalC = 0;
    private int intervalD = 0;
    /**
     * Sum of both window sizes. selectBestFrame sizes its ranked bonus windows from it, two thirds
     * for eye height and one third for smile and sharpness, rather than from how many frames
     * actually arrived.
     */
    private final int totalFrameCount;

    private Context context;
    private Callback callback;
    /**
     * beforeFrames is filled in one batch by addFramesBefore. afterFrames grows one frame at a
     * time and is also the lock that guards afterWindowClosed and the numbering of after frames.
     */
    protected final FixedSizeList<FaceFrame> beforeFrames;
    protected final FixedSizeList<FaceFrame> afterFrames;
    /**
     * Both audio lists are created lazily by the first add call, using the capacity passed at that
     * point; capacities passed in later calls are ignored.
     */
    protected SlidingList<BufferWrap> audioBefore = null;
    private FixedSizeList<BufferWrap> audioAfter = null;
    private File outputFile;
    /**
     * Assigned in addFramesBefore and counted down by addFrameAfter once the after list reaches
     * afterFrameCount. renderMotionPhoto waits on it before it reads the after frames.
     */
    private CountDownLatch previewLatch;
    private final ExecutorService dispatchExecutor;
    private final ExecutorService afterFrameExecutor;
    private final ExecutorService motionExecutor;
    /**
     * The before-list passes run on faceExecutor and sharpnessExecutor. The two package-visible
     * executors below serve the per-frame tasks that FrameTask submits for after frames.
     */
    private ExecutorService faceExecutor = ExecutorHolder.getSerialExecutor5();
    private ExecutorService sharpnessExecutor = ExecutorHolder.getSerialExecutor6();
    ExecutorService frameFaceExecutor = ExecutorHolder.getSerialExecutor7();
    ExecutorService frameSharpnessExecutor = ExecutorHolder.getSerialExecutor8();

    /**
     * Next sequence number for an after frame. It starts at the before window size, so with 15
     * before frames the after frames are numbered 15, 16 and onward.
     */
    private int afterFrameCounter = 0;
    private int frameRate = 25;
    private int scaleFactor = 2;
    /**
     * Timestamp step per frame; the constructor overwrites the default of 1_000_000 / 25 = 40000.
     * Output frame i is stamped i times this value, and the offsets of recommended frames use the
     * same product.
     */
    private long frameDuration = 1_000_000L / 25;

    /**
     * Four count-downs are expected: one each from the before-list face and sharpness passes, and
     * one each from the FaceTask and SharpnessTask of the last after frame.
     */
    CountDownLatch algorithmLatch = new CountDownLatch(4);
    /**
     * Created only when hasAudio is true; addAudioDataBefore counts it down.
     */
    private CountDownLatch audioLatch;
    /**
     * Filled by selectBestFrame with the indexes of the four highest-scoring frames; the
     * high-platform path recommends exactly these four.
     */
    private int bestFrameIndex;
    private int recommendIndex1;
    private int recommendIndex2;
    private int recommendIndex3;
    /**
     * Per-criterion picks set by selectBestFrame, where -1 means that criterion chose nothing. Off
     * the high platform they are merged into the recommendation list.
     */
    private int jumpIndex = -1;
    private int clearIndex1 = -1;
    private int clearIndex2 = -1;
    private int eyeIndex = -1;
    private int smileIndex = -1;
    /**
     * hasFace is derived only from before frames. hasSmileFrame is set by any frame whose
     * faceCount is 1.
     */
    private boolean hasFace = false;
    private boolean hasSmileFrame = false;
    private boolean writeJpeg = false;
    private byte[] jpegData;
    private boolean extraFlag = false;
    private boolean hasAudio = false;
    /**
     * A value of 0 means there is no target frame number, and the last before frame is then taken
     * as the picture position.
     */
    private long jpegFrameNumber;
    private long startTimeMillis = -1;
    /**
     * Set just before a callback method fires, and only when a callback is registered. Once it is
     * true, every add method returns at once.
     */
    private volatile boolean finished = false;
    /**
     * Set under the afterFrames lock once rendering starts reading the after window, after which
     * addFrameAfter drops further frames.
     */
    private boolean afterWindowClosed = false;
    /**
     * Passed through unchanged to onSuccess; it is never derived from the encoded frames.
     */
    private long videoDuration = -1;
    /**
     * When true, computeFrameScore and selectBestFrame copy each score component into spare
     * FaceFrame fields.
     */
    private boolean debugScores = false;

    /**
     * The three executors are supplied by the caller. The audio latch exists only when hasAudio is
     * true, so rendering never waits for audio otherwise.
     */
    public MotionPhotoProcessor(Context context,
                                int beforeFrames, int afterFrames,
                                int intervalC, int intervalD,
                                int frameRate, long frameDuration, int scaleFactor,
                                boolean writeJpeg, boolean flag, boolean hasAudio, long videoDuration,
                                ExecutorService dispatchExecutor,
                                ExecutorService afterFrameExecutor,
                                ExecutorService motionExecutor) {
        this.context = context;
        this.beforeFrameCount = beforeFrames;
        this.afterFrameCount = afterFrames;
        this.totalFrameCount = beforeFrames + afterFrames;
        this.intervalC = intervalC;
        this.intervalD = intervalD;
        this.beforeFrames = new FixedSizeList<>(beforeFrames);
        this.afterFrames = new FixedSizeList<>(afterFrames);
        this.afterFrameCounter = beforeFrames;
        this.frameRate = frameRate;
        this.frameDuration = frameDuration;
        this.scaleFactor = scaleFactor;

        this.writeJpeg = writeJpeg;
        this.extraFlag = flag;
        this.hasAudio = hasAudio;
        this.videoDuration = videoDuration;
        this.dispatchExecutor = dispatchExecutor;
        this.afterFrameExecutor = afterFrameExecutor;
        this.motionExecutor = motionExecutor;
        startTimeMillis = System.currentTimeMillis();
        if (hasAudio) {
            audioLatch = new CountDownLatch(1);
        }
        Log.d(TAG, "before " + beforeFrames + ", after " + afterFrames);
    }

    /**
     * Returns a full-resolution NV21 copy of one frame in a fresh array, chosen by combined index.
     * An index below beforeFrames.size() reads the before list; any other index reads the after
     * list at index minus beforeFrameCount, so index 17 with 15 before frames reads after frame 2.
     * i420 is only scratch and must hold width*height*3/2 bytes.
     */
    private ByteBuffer frameToNv21(int index, byte[] i420) {
        FaceFrame frame = index < beforeFrames.size() ? beforeFrames.get(index) :
                afterFrames.get(index - beforeFrameCount);
        byte[] nv12 = frame.getData();

        int h = frame.height;
        int w = frame.width;
        // For a 1920x1080 frame, ySize is 2073600, uvSize is 518400 and the output is 3110400
        // bytes.
        int ySize = w * h;
        int uvSize = ySize / 4;
        byte[] nv21 = new byte[ySize * 3 / 2];

        // Planar source: luma is copied unchanged, then the chroma plane at ySize+uvSize is
        // written first and the one at ySize second, so the two chroma planes swap places.
        if (TopShotController.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            System.arraycopy(nv12, 0, nv21, 0, ySize);
            System.arraycopy(nv12, ySize + uvSize, nv21, ySize, uvSize);
            System.arraycopy(nv12, ySize, nv21, ySize + uvSize, uvSize);
        } else {
            // Any other format goes through an I420 intermediate held in the caller's scratch
            // array.
            YuvEncodeJni.getInstance().NV12ToI420(nv12, i420, w, h);
            YuvEncodeJni.getInstance().I420ToNV21(i420, nv21, w, h);
        }
        return ByteBuffer.wrap(nv21);
    }

    /**
     * Judges the eyes on an already rotated NV21 image and writes the result into the frame.
     * trackId becomes 0 when the native predictor returns 0 and 1 otherwise; on 0, pitch and roll
     * also receive eye height and width. Landmark indices up to 60 are read, so a non-empty array
     * must hold at least 61 points.
     */
    private void detectEyeOpen(FaceFrame frame,byte[] data, int width, int height, PointF[] pointsArray) {
        Rect leftEyeRect = new Rect();
        Rect rightEyeRect = new Rect();
        if (pointsArray == null || pointsArray.length < 1) {
            return;
        }

        // Each box runs from a landmark x minus 10 to another landmark x plus 10, and from y minus
        // 20 to y plus 20, clamped to the image. A point at x 5 gives left 0, and a point at
        // width−4 gives right equal to width.
        leftEyeRect.left = (int) (pointsArray[39].x - 10 > 0 ? (pointsArray[39].x - 10) : 0);
        leftEyeRect.top = (int) (pointsArray[41].y - 20 > 0 ? (pointsArray[41].y - 20) : 0);
        leftEyeRect.right = (int) (pointsArray[45].x + 10 < width ? (pointsArray[45].x + 10) : width);
        leftEyeRect.bottom = (int) (pointsArray[48].y + 20 < height ? (pointsArray[48].y + 20) : height);

        rightEyeRect.left = (int) (pointsArray[51].x - 10 > 0 ? (pointsArray[51].x - 10) : 0);
        rightEyeRect.top = (int) (pointsArray[54].y - 20 > 0 ? (pointsArray[54].y - 20) : 0);
        rightEyeRect.right = (int) (pointsArray[57].x + 10 < width ? (pointsArray[57].x + 10) : width);
        rightEyeRect.bottom = (int) (pointsArray[60].y + 20 < height ? (pointsArray[60].y + 20) : height);

        YuvEncodeJni instance = YuvEncodeJni.getInstance();
        // The image is halved in both directions before prediction, so every box coordinate is
        // halved too; integer division drops the odd pixel, so left 101 becomes 50.
        data = instance.Nv21Scale(data, width, height, width / 2, height / 2);
        int ret = com.syronix.eyeblink.EyeBlinkNative.predictEyeFromNV21(data, width / 2, height / 2,
                leftEyeRect.left / 2, leftEyeRect.top / 2, leftEyeRect.right / 2,
                leftEyeRect.bottom / 2,
                rightEyeRect.left / 2, rightEyeRect.top / 2, rightEyeRect.right / 2, rightEyeRect.bottom / 2);
        float eyeHeight = 0;
        // computeFrameScore reads this value: 0 earns +3, while 1 costs 10 on the high platform
        // when the frame has face bounds.
        int isEyeOpen = ret ==0 ?0:1;
        frame.setTrackId(isEyeOpen);
        Log.d(TAG, "eyeOpenDetect predictEyeOpenFromNV21 ,isEyeOpen= " + isEyeOpen);
        if (isEyeOpen == 0) {
            if (pointsArray != null && pointsArray.length >= 1) {
                // Average of four vertical landmark gaps, so gaps of 8, 10, 9 and 9 give 9. The
                // width is the horizontal gap between the means of two landmark pairs, scaled by
                // 4/3, so a gap of 30 gives 40.
                eyeHeight = (pointsArray[49].y - pointsArray[41].y + (pointsArray[48].y - pointsArray[42].y) + (pointsArray[59].y - pointsArray[55].y)
                        + (pointsArray[60].y - pointsArray[54].y)) * 1.0f / 4;
                float eyeWidth = (Math.abs(((pointsArray[17].x + pointsArray[18].x) * 1.0f / 2) - ((pointsArray[0].x + pointsArray[1].x) * 1.0f / 2)) * 4) / 3f;
                // Pitch and roll change only for a positive height; otherwise they keep whatever
                // the frame already held.
                if (eyeHeight > 0) {
                    frame.setPitch(eyeHeight);
                    frame.setRoll(eyeWidth);
                }
                Log.d(TAG, "eyeOpenDetect eyeHeight mIndex. =" + frame.index + ",eyeHeight =" + eyeHeight);
            }
        }
    }


    /**
     * Registers the tracks and starts the muxer, so it must run once, before any queue call. The
     * audio track is added only when audio was requested and at least one before buffer has
     * arrived, passing the first buffer along with 48000 and 1. The scaled array goes to the first
     * video track and the full-size array to the second.
     */
    private void addTracksAndStart(Encoder encoder, byte[] nv21, byte[] scaledData) {
        Log.d(TAG, "addTracksAndStart E");
        if (hasAudio && audioBefore != null && audioBefore.size() > 0) {
            encoder.addAudioTrack(48000, 1,
                    audioBefore.get(0).getBuffer(), 0);
        }
        encoder.addVideoTrack(ByteBuffer.wrap(scaledData), 0);
        encoder.addVideoTrack2(ByteBuffer.wrap(nv21), 0);
        encoder.startMuxer();
        Log.d(TAG, "addTracksAndStart X");
    }

    /**
     * Removes row padding by copying w bytes from each of h luma rows spaced ysStride apart, then
     * h/2 chroma rows starting at ysStride*h and spaced uvStride apart, into a packed w*h*3/2
     * array. For w 1920, h 1080 and ysStride 2048, luma row 3 is read from offset 6144 and chroma
     * is read from 2211840. The chroma data must start directly after ysStride*h bytes of the
     * input.
     */
    public static byte[] stripStride(byte[] data, int w, int h, int ysStride, int uvStride) {
        int ySize = w * h;
        byte[] nv21 = new byte[ySize * 3 / 2];
        for (int i = 0; i < h; i++) {
            System.arraycopy(data, i * ysStride, nv21, i * w, w);
        }
        int index = ysStride * h;
        for (int i = 0; i < h / 2; i++) {
            System.arraycopy(data, index + i * uvStride, nv21, ySize + i * w, w);
        }
        return nv21;
    }

    /**
     * Builds a file under the external cache's .tmp folder, named from the current time to the
     * second, and stores it in outputFile for the encoder and the callbacks. Two calls within the
     * same second produce the same path.
     */
    private String createOutputPath() {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis());
        File cacheDir = context.getExternalCacheDir();
        File cacheTemp = new File(cacheDir, "/.tmp");
        if (!cacheTemp.exists()) {
            cacheTemp.mkdir();
        }
        String path = cacheDir.getAbsolutePath() + "/.tmp/LP_" + time + ".mp4";
        outputFile = new File(path);
        return path;
    }

    /**
     * Runs processFaceFrame over the list in order on the calling thread; it is used for the whole
     * before window on faceExecutor.
     */
    private void processFaceList(List<FaceFrame> list) {
        Log.d(TAG, "processList " + list.size());
        for (FaceFrame frame : list) {
            processFaceFrame(frame);
        }
    }

    /**
     * Fills the metrics that selectBestFrame ranks on: bounds, faceCount (taken from the first
     * face's smile value), yaw and tilt from the smile width and area, and pitch and roll from eye
     * height and width. Only the first face is used, and landmark indices up to 84 are read, so a
     * non-empty points array must hold at least 85 entries. It is package-visible and final so
     * that FaceTask can call it for after frames.
     */
    final void processFaceFrame(FaceFrame frame) {
        byte[] data = frame.getData();
        FaceInfo[] results = frame.getFaces();
        // A face counts only when the first result has a rectangle with positive width and height;
        // without one, only the extra detection at the end can set bounds.
        if (results != null && results.length > 0 && results[0].faceRect != null && results[0].faceRect.width() > 0 && results[0].faceRect.height() > 0) {
            frame.setBounds(results[0].faceRect);
            frame.setFaceCount(results[0].smile);
            int i = 0;
            PointF[] pointsArray = results[i].getPointsArray();
            if (pointsArray != null && pointsArray.length >= 1) {
                // Smile width is the x gap between landmarks 81 and 75, and the area is that width
                // times half the y gap between 84 and 78. A width of 60 and a gap of 20 give an
                // area of 600.
                float smileWidth = (Math.abs(pointsArray[81].x - pointsArray[75].x)) * 1.0f;
                float smileArea = smileWidth * ((Math.abs(pointsArray[84].y - pointsArray[78].y)) * 1.0f / 2);
                frame.setYaw(smileWidth);
                frame.setTilt(smileArea);
                Log.d(TAG, "doFramesProcess.smile mIndex. =" + frame.index + ",smileWidth =" + smileWidth);
            }
            // On the high platform the image is first rotated by an angle derived from
            // minFaceSize: 1 gives 270, 2 gives 180, 3 gives 90 and any other value gives 0. Width
            // and height swap for 90 and 270, so the eye boxes are clamped to the rotated size.
            if (TopShotController.highPlatform) {
                int angle = frame.minFaceSize;
                int newRotation = 0;
                int width = frame.width;
                int height = frame.height;
                switch (angle) {
                    case 1:
                        newRotation = 270;
                        break;
                    case 2:
                        newRotation = 180;
                        break;
                    case 3:
                        newRotation = 90;
                        break;
                }
                byte[] rotated = YuvEncodeJni.getInstance().RotateYuv(data, ImageFormat.NV21, frame.width, frame.height, newRotation, true, false);
                if (newRotation == 90 || newRotation == 270) {
                    int t = width;
                    width = height;
                    height = t;
                }
                detectEyeOpen(frame,rotated, width, height, pointsArray);
            } else if (pointsArray != null && pointsArray.length >= 1) {
                float eyeHeight = (pointsArray[49].y - pointsArray[41].y + (pointsArray[48].y - pointsArray[42].y) + (pointsArray[59].y - pointsArray[55].y)
                        + (pointsArray[60].y - pointsArray[54].y)) * 1.0f / 4;
                float eyeWidth = (Math.abs(((pointsArray[17].x + pointsArray[18].x) * 1.0f / 2) - ((pointsArray[0].x + pointsArray[1].x) * 1.0f / 2)) * 4) / 3f;
                if (eyeHeight > 0) {
                    frame.setPitch(eyeHeight);
                    frame.setRoll(eyeWidth);
                }
                Log.d(TAG, "doFramesProcess.eyeHeight mIndex. =" + frame.index + ",eyeHeight =" + eyeHeight);
            }
        }
        // A second detection runs on the unrotated data for every frame, even when no face was
        // found above, and its first rectangle overrides any bounds set from the face results.
        com.syronix.android.util.FaceInfo[] extraFaceInfos = AwFaceDetectionApi.detectPicData(data, frame.width, frame.height, 4, frame.detectMode, 1, 1, 0.5f);
        Log.d(TAG, "extra face detect " + extraFaceInfos + " index " + frame.getRotation());
        List<Rect> faces = TopShotController.toRects(extraFaceInfos, 0, frame.width, frame.height);
        if (faces != null && faces.size() > 0) {
            frame.setBounds(faces.get(0));
        }
    }


    /**
     * Runs on motionExecutor and reads beforeFrames.get(0) for size and orientation, so the before
     * window must not be empty. When a callback is set, each return path ends in exactly one
     * Callback method; when none is set, it returns without reporting.
     */
    private void renderMotionPhoto() {
        Log.d(TAG, "doFramesMotionPhoto");
        FaceFrame first = beforeFrames.get(0);
        int displayRotation = first.flipMode;
        int rotation = first.orientation;
        // Output rotation: with orientation 90 it is flipMode+90, wrapped to 0 at 360, so 270
        // gives 0 and 90 gives 180. With orientation 270 and format 1 it is 270−flipMode (90 gives
        // 180); with 270 and any other format it is (flipMode+270)%360 (90 gives 0). Any other
        // orientation keeps flipMode.
        int newRotation = displayRotation;
        if (rotation == 90) {
            newRotation += 90;
            newRotation = newRotation >= 360 ? 0 : newRotation;
        } else if (rotation == 270) {
            if (first.format == 1) {
                newRotation = 270 - newRotation;
            } else {
                newRotation += 270;
                newRotation = newRotation % 360;
            }
        }

        // Sets outputFile, which the encoder writes to and both success callbacks report.
        createOutputPath();
        Encoder encoder;
        try {
            // An output file that cannot be opened reports onFailed, as a failed release does.
            encoder = new Encoder(outputFile.toString(), first.width, first.height, frameRate, newRotation, TopShotController.colorFormat, TopShotController.highPlatform, scaleFactor);
        } catch (IllegalStateException e) {
            Log.e(TAG, "", e.fillInStackTrace());
            if (callback != null) {
                finished = true;
                callback.onFailed();
            }
            return;
        }

        // nv21 is a full-size working array that is also reused as the I420 intermediate in the
        // non-planar conversion.
        int nv21Size = first.width * first.height * 3 / 2;
        byte[] nv21 = new byte[nv21Size];
        // Video size is the source divided by scaleFactor, unless that height is 720 or less, in
        // which case the height becomes 720 and the width keeps the aspect ratio. 1920x1080 with
        // factor 2 gives 960x540 and then 1280x720, while 4000x3000 with factor 2 stays 2000x1500.
        // A source shorter than 720 lines is therefore scaled up.
        int videoWidth = first.width / scaleFactor;
        int videoHeight = first.height / scaleFactor;
        if (videoHeight <= 720) {
            videoWidth = first.width * 720 / first.height;
            videoHeight = 720;
        }


        // Both sides are rounded down to even, because the 4:2:0 chroma planes are half size in
        // each direction; 1279 becomes 1278.
        if (videoHeight % 2 != 0) {
            videoHeight -= 1;
        }
        if (videoWidth % 2 != 0) {
            videoWidth -= 1;
        }
        int scaledSize = videoWidth * videoHeight * 3 / 2;
        byte[] nv21Small = new byte[scaledSize];
        // i420 holds the scaled image in the non-planar path.
        byte[] i420 = new byte[scaledSize];
        // Waits at most 2 seconds for the first batch of before audio. A timeout simply continues,
        // and an interrupt fails the render only if no audio has arrived at all.
        if (audioLatch != null) {
            try {
                Log.d(TAG, "doFramesMotionPhoto, wait audio data before");
                audioLatch.await(2000L, TimeUnit.MILLISECONDS);
                Log.d(TAG, "doFramesMotionPhoto, wait audio data after");
            } catch (InterruptedException e) {
                Log.e(TAG, "mAudioConCountDownLatch InterruptedException ");
                if (audioBefore == null) {
                    Log.e(TAG, "can not get audio data");
                    if (callback != null) {
                        finished = true;
                        callback.onFailed();
                    }
                    return;
                }
            }
        }
        addTracksAndStart(encoder, nv21, nv21Small);
        // Before frames get timestamps 0, frameDuration, 2·frameDuration and so on; the after
        // frames continue from where this count stops.
        long timeStampNs = 0;
        for (int i = 0; i < beforeFrames.size(); i++) {
            Log.d(TAG, "FrameIndex " + i);
            FaceFrame frame = beforeFrames.get(i);
            byte[] data = frame.getData();
            int ySize = frame.width * frame.height;
            int uvSize = ySize / 4;
            // Planar source: the chroma planes swap into nv21, which is then scaled straight into
            // nv21Small. Any other source goes from NV12 to I420 in nv21, is scaled into i420, and
            // is converted to NV21 in nv21Small.
            if (TopShotController.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                System.arraycopy(data, 0, nv21, 0, ySize);
                System.arraycopy(data, ySize + uvSize, nv21, ySize, uvSize);
                System.arraycopy(data, ySize, nv21, ySize + uvSize, uvSize);
                YuvEncodeJni.getInstance().I420Scale(nv21, frame.width, frame.height, nv21Small, videoWidth, videoHeight, 3);
            } else {
                YuvEncodeJni.getInstance().NV12ToI420(data, nv21, frame.width, frame.height);
                YuvEncodeJni.getInstance().I420Scale(nv21, frame.width, frame.height, i420, videoWidth, videoHeight, 3);
                YuvEncodeJni.getInstance().I420ToNV21(i420, nv21Small, videoWidth, videoHeight);
            }
            // nv21Small is reused for every frame, so the contents of the wrapped buffer are
            // overwritten on the next pass.
            encoder.queueVideoInputAndEncoder(ByteBuffer.wrap(nv21Small), timeStampNs, frame.getScore(), false, 0);
            timeStampNs += frameDuration;
        }
        long timeStampUs = 0;
        // Audio timestamps are made relative to the first before buffer. That base is kept for the
        // after audio as well, and it stays 0 when there is no before audio.
        if (encoder.isStarted() && encoder.hasAudioTrack() && audioBefore != null && audioBefore.size() > 0) {
            timeStampUs = audioBefore.get(0).getTimestamp();
            for (int i = 0; i < audioBefore.size(); i++) {
                BufferWrap bw = audioBefore.get(i);
                long ts = bw.getTimestamp() - timeStampUs;
                encoder.queueAudioInputAndEncoder(bw.getBuffer(), ts, false);
                Log.i(TAG, "audioBufferIndex = " + (i + 1) + ", size = " + audioBefore.size());
            }
        }
        Log.d(TAG, "doFramesMotionPhoto, after preview data is not enough");
        // Waits up to 3 seconds for addFrameAfter to fill the window; after a timeout, whatever
        // after frames have arrived are used.
        if (previewLatch != null) {
            try {
                previewLatch.await(3000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Closing the window under the same lock that addFrameAfter uses fixes the list, so the
        // size read in the loop below cannot change.
        synchronized (afterFrames) {
            afterWindowClosed = true;
        }
        Log.d(TAG, "doFramesMotionPhoto, after preview data is enough " + afterFrames.size());
        for (int i = 0; i < afterFrames.size(); i++) {
            Log.d(TAG, "FrameIndex " + i);
            FaceFrame frame = afterFrames.get(i);
            byte[] data = frame.getData();
            int ySize = frame.width * frame.height;
            int uvSize = ySize / 4;
            if (TopShotController.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                System.arraycopy(data, 0, nv21, 0, ySize);
                System.arraycopy(data, ySize + uvSize, nv21, ySize, uvSize);
                System.arraycopy(data, ySize, nv21, ySize + uvSize, uvSize);
                YuvEncodeJni.getInstance().I420Scale(nv21, frame.width, frame.height, nv21Small, videoWidth, videoHeight, 3);
            } else {
                YuvEncodeJni.getInstance().NV12ToI420(data, nv21, frame.width, frame.height);
                YuvEncodeJni.getInstance().I420Scale(nv21, frame.width, frame.height, i420, videoWidth, videoHeight, 3);
                YuvEncodeJni.getInstance().I420ToNV21(i420, nv21Small, videoWidth, videoHeight);
            }
            ByteBuffer buffer = ByteBuffer.wrap(nv21Small);
            // Only the final after frame is queued with true; when the after window is empty, no
            // frame is.
            if (i < afterFrames.size() - 1) {
                encoder.queueVideoInputAndEncoder(buffer, timeStampNs, frame.getScore(), false, 0);
            } else {
                encoder.queueVideoInputAndEncoder(buffer, timeStampNs, frame.getScore(), true, 0);
            }
            timeStampNs += frameDuration;
        }
        // After audio is stamped against the before-audio base, and only its last buffer is queued
        // with true.
        if (encoder.isStarted() && encoder.hasAudioTrack() && audioAfter != null && audioAfter.size() > 0) {
            for (int i = 0; i < audioAfter.size(); i++) {
                BufferWrap bw = audioAfter.get(i);
                long ts = bw.getTimestamp() - timeStampUs;
                if (i == audioAfter.size() - 1) {
                    encoder.queueAudioInputAndEncoder(bw.getBuffer(), ts, true);
                    break;
                } else {
                    encoder.queueAudioInputAndEncoder(bw.getBuffer(), ts, false);
                }
                Log.i(TAG, "audioBufferIndex = " + (i + 1) + ", size = " + audioAfter.size());
            }
        }
        if (audioBefore != null) {
            audioBefore.clear();
        }
        if (audioAfter != null) {
            audioAfter.clear();
        }
        // Waits up to 5 seconds for all four analysis count-downs; on a timeout, scoring runs with
        // whatever metrics the frames hold by then.
        if (algorithmLatch != null) {
            try {
                Log.i(TAG, ">>>>>>>doFramesMotionPhoto wait mAlgorithmCountDownLatch");
                algorithmLatch.await(5000L, TimeUnit.MILLISECONDS);
                Log.i(TAG, "<<< doFramesMotionPhoto wait mAlgorithmCountDownLatch");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // selectBestFrame runs only at this point, so the getScore() values passed during encoding
        // above were read before this scoring.
        int bestIndex = selectBestFrame();
        List<FaceFrame> allFrameList = new ArrayList<>();
        for (int i = 0; i < beforeFrames.size(); i++) {
            allFrameList.add(beforeFrames.get(i));
        }

        for (int i = 0; i < afterFrames.size(); i++) {
            allFrameList.add(afterFrames.get(i));
        }
        // Sorted by frame id, so the loop below finds the last frame whose id does not pass
        // jpegFrameNumber.
        Collections.sort(allFrameList, new Comparator<FaceFrame>() {
            @Override
            public int compare(FaceFrame frameData1, FaceFrame frameData2) {
                if (frameData1.getFrameId() > frameData2.getFrameId()) {
                    return 1;
                } else if (frameData1.getFrameId() < frameData2.getFrameId()) {
                    return -1;
                }
                return 0;
            }
        });

        // With jpegFrameNumber 0 the picture is the last before frame, for example 14 of 15.
        // Otherwise it is the index of the last frame in id order whose id is at most
        // jpegFrameNumber: ids 100 to 129 with 114 give the index of frame 114. If every id is
        // larger, it stays 0.
        int originalPictureIndex = 0;
        if (jpegFrameNumber == 0L) {
            originalPictureIndex = beforeFrameCount - 1;
        } else {
            for (int i = 0; i < allFrameList.size(); i++) {
                FaceFrame frame = allFrameList.get(i);
                int index = frame.index;
                long curFrameNumber = frame.getFrameId();
                if (jpegFrameNumber >= curFrameNumber) {
                    originalPictureIndex = index;
                }
            }
        }
        Log.i(TAG, "jpegFrameNumber = " + jpegFrameNumber + ",,originalPictureIndex =" + originalPictureIndex);
        allFrameList.clear();
        // Receives originalPictureIndex.
        encoder.setFrameCount(originalPictureIndex);
        if (TopShotController.highPlatform) {
            Log.i(TAG, "recommend frame index: " + bestFrameIndex + ", " + recommendIndex1 + ", " + recommendIndex2 + ", " + recommendIndex3);
        } else {
            Log.i(TAG, "recommend frame Best index: " + bestFrameIndex + ", mTopJumpIndex =" + jumpIndex + ", mTopEyeIndex =" + eyeIndex + ",mTopSmileIndex= " + smileIndex + ",mTopClearIndex1= " + clearIndex1 + ",mTopClearIndex2= " + clearIndex2);
        }

        // The high platform recommends the four top-scored frames as they are. Otherwise the list
        // starts with the best frame, then the jump, eye and smile picks, then the first clear
        // pick only while fewer than four are listed, and the second only when no face was found.
        // Duplicates and -1 are skipped, and a lone entry is padded with the second-best frame.
        // For example, best 12, jump -1, eye 12, smile 20 and clear 5 with a face give 12, 20, 5.
        List<Integer> listRecommend = new ArrayList<>();
        if (TopShotController.highPlatform) {
            listRecommend.add(bestFrameIndex);
            listRecommend.add(recommendIndex1);
            listRecommend.add(recommendIndex2);
            listRecommend.add(recommendIndex3);
        } else {
            if (bestIndex != -1) {
                listRecommend.add(bestIndex);
            }
            if (jumpIndex != -1 && !listRecommend.contains(jumpIndex)) {
                listRecommend.add(jumpIndex);
            }
            if (eyeIndex != -1 && !listRecommend.contains(eyeIndex)) {
                listRecommend.add(eyeIndex);
            }
            if (smileIndex != -1 && !listRecommend.contains(smileIndex)) {
                listRecommend.add(smileIndex);
            }
            if (clearIndex1 != -1 && !listRecommend.contains(clearIndex1)) {
                if (listRecommend.size() < 4) {
                    listRecommend.add(clearIndex1);
                }
            }
            if (!hasFace && clearIndex2 != -1 && !listRecommend.contains(clearIndex2)) {
                if (listRecommend.size() < 4) {
                    listRecommend.add(clearIndex2);
                }
            }
            if (listRecommend.size() == 1) {
                listRecommend.add(recommendIndex1);
            }
        }
        // Sorted ascending, so slots A to D follow frame order, not rank; 12, 20, 5 becomes 5, 12,
        // 20.
        listRecommend.sort(new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                if (a < b) return -1;
                if (a > b) return 1;
                return 0;
            }
        });
        int size = listRecommend.size();
        // The list size, from one to four, is passed as the mode. Each filled slot gets its frame
        // index and an offset of index·frameDuration, so index 5 with 40000 gives 200000.
        encoder.setMotionMode(size);
        Log.i(TAG, "jpegframeNumer = " + jpegFrameNumber + ",,pictureIndex =" + originalPictureIndex + ",recommendNum =" + size);
        encoder.setFrameIndexA(listRecommend.get(0));
        encoder.setTimeOffsetA(listRecommend.get(0) * frameDuration);
        if (size > 1) {
            encoder.setFrameIndexB(listRecommend.get(1));
            encoder.setTimeOffsetB(listRecommend.get(1) * frameDuration);
        }
        if (size > 2) {
            encoder.setFrameIndexC(listRecommend.get(2));
            encoder.setTimeOffsetC(listRecommend.get(2) * frameDuration);
        }
        if (size > 3) {
            encoder.setFrameIndexD(listRecommend.get(3));
            encoder.setTimeOffsetD(listRecommend.get(3) * frameDuration);
        }
        // Each recommended frame is re-encoded at full size through frameToNv21 in slot order,
        // with 0.8, 0.7, 0.6 and 0.5 by slot rather than by rank. The last-frame flag is true only
        // on the final slot, and i420_data is scratch shared by all four calls.
        boolean featureFrameLast = size == 1;
        byte[] i420_data = new byte[first.width * first.height * 3 / 2];
        ByteBuffer buffer = frameToNv21(listRecommend.get(0), i420_data);
        encoder.queueVideo2InputAndEncoder(buffer, listRecommend.get(0) * frameDuration, 0.8f, featureFrameLast, 1, true);
        if (size > 1) {
            featureFrameLast = size == 2;
            buffer = frameToNv21(listRecommend.get(1), i420_data);
            encoder.queueVideo2InputAndEncoder(buffer, listRecommend.get(1) * frameDuration, 0.7f, featureFrameLast, 1, false);
        }
        if (size > 2) {
            featureFrameLast = size == 3;
            buffer = frameToNv21(listRecommend.get(2), i420_data);
            encoder.queueVideo2InputAndEncoder(buffer, listRecommend.get(2) * frameDuration, 0.6f, featureFrameLast, 1, false);
        }
        if (size > 3) {
            featureFrameLast = size == 4;
            buffer = frameToNv21(listRecommend.get(3), i420_data);
            encoder.queueVideo2InputAndEncoder(buffer, listRecommend.get(3) * frameDuration, 0.5f, featureFrameLast, 1, false);
        }
        // Metadata is written before release. A release failure is reported as onFailed, and
        // success is then not reported.
        encoder.writeMotionPhotoMetadata();
        try {
            encoder.release();
        } catch (IllegalStateException e) {
            Log.e(TAG, "", e.fillInStackTrace());
            if (callback != null) {
                finished = true;
                callback.onFailed();
            }
            return;
        }
        // When no jpegData is present, the JPEG path encodes the last before frame, rotated by the
        // same output rotation with width and height swapped for 90 and 270. The callback time is
        // originalPictureIndex·frameDuration.
        if (writeJpeg) {
            System.currentTimeMillis();
            Log.i(TAG, "doFramesMotionPhoto jpegData == " + jpegData);
            if(jpegData == null && writeJpeg){
                FaceFrame frameData = beforeFrames.get(beforeFrames.size() - 1);
                byte[] data = YuvEncodeJni.getInstance().RotateYuv(frameData.getData(), ImageFormat.NV21, frameData.width, frameData.height, newRotation, true, false);
                int width = frameData.width;
                int height = frameData.height;
                if (newRotation == 90 || newRotation == 270) {
                    int t = width;
                    width = height;
                    height = t;
                }
                jpegData = YuvEncodeJni.getInstance().EncodeYuvToJpeg(data, 17, width, height, 100, 0);
            }
            if (callback != null) {
                finished = true;
                callback.onSuccessWithJpeg(jpegData, outputFile.getPath(), originalPictureIndex * frameDuration);
            }
        } else {
            // Otherwise success reports the path together with the videoDuration given to the
            // constructor.
            if (callback != null) {
                finished = true;
                callback.onSuccess(outputFile.getPath(), videoDuration);
            }
        }
    }

    /**
     * Runs computeSharpness over the list in order; it is used for the whole before window on
     * sharpnessExecutor.
     */
    private void processSharpnessList(List<FaceFrame> list) {
        Log.d(TAG, "processList " + list.size());
        for (FaceFrame frame : list) {
            computeSharpness(frame);
        }
    }

    /**
     * Stores a sharpness value in the frame's scale field, computed from a reduced copy whose
     * width is divided by 4 and height by 16, each rounded down to even. For 1920x1080 that is 480
     * by 66, since 1080/16 = 67 is made even. It is package-visible and final so that
     * SharpnessTask can call it for after frames.
     */
    final void computeSharpness(FaceFrame frame) {
        int width = frame.width / 4;
        if (width % 2 != 0) {
            width -= 1;
        }
        int height = frame.height / 4 / 4;
        if (height % 2 != 0) {
            height -= 1;
        }
        byte[] data = YuvEncodeJni.getInstance().Nv21Scale(frame.data, frame.width, frame.height, width, height);
        double sharpness = AwEyeBlinkApi.detectSharpness(data, width, height, 4);
        frame.setScale(sharpness);
        Log.d(TAG, "getSharpness " + sharpness + ",frame index =" + frame.index);
    }

    /**
     * Base score before the ranked bonuses: 3 for face bounds with positive width, 3 more when
     * trackId is 0, and −10 when trackId is 1 on the high platform with face bounds. A face frame
     * with trackId 0 scores 6, and the same frame with trackId 1 on the high platform scores −7.
     * The smile, location and middle parts stay 0 here.
     */
    private float computeFrameScore(FaceFrame frame) {
        int index = frame.index;
        float faceScore = frame.bounds != null && frame.bounds.width() > 0 ? 3.0f : 0;
        float smileScore = 0;
        float eyeOpenScore = 0f;
        float locationScore = 0f;
        float closeToMiddleScore = 0f;
        if (frame.trackId == 0) {
            eyeOpenScore = 3.0f;
        } else if (frame.trackId == 1) {
            if (frame.bounds != null && frame.bounds.width() > 0 && TopShotController.highPlatform) {
                eyeOpenScore = -10f;
            }
        }
        Log.d(TAG, "getFrameScore ,faceScore =" + faceScore + ",smileScore = " + smileScore + ",eyeOpenScore =" + eyeOpenScore + ",locationScore =" + locationScore + ",closeToMiddleScore =" + closeToMiddleScore + "Frame index = " + index);
        float score = faceScore + smileScore + eyeOpenScore + locationScore + closeToMiddleScore;
        if (debugScores) {
            frame.confidence = faceScore;
            frame.quality = eyeOpenScore;
        }
        return score;
    }

    /**
     * Gives every frame its base score, then adds ranked bonuses for a jump in face top, eye
     * height, smile and sharpness, re-sorting one shared list at each stage, and finally ranks by
     * total score. It sets the per-criterion and top-four indexes as side effects and returns the
     * best frame's index. Every frame needs non-null bounds, and the list must hold at least four
     * frames and at least totalFrameCount/3 entries for the rank loops.
     */
    private int selectBestFrame() {
        long start = System.currentTimeMillis();
        jumpIndex = -1;
        smileIndex = -1;
        eyeIndex = -1;
        clearIndex1 = -1;
        clearIndex2 = -1;
        hasSmileFrame = false;
        hasFace = false;
        List<FaceFrame> frameList = new ArrayList<>();
        for (int i = 0; i < beforeFrames.size(); i++) {
            FaceFrame frame = beforeFrames.get(i);
            frame.score = computeFrameScore(frame);
            if (frame.faceCount == 1) {
                hasSmileFrame = true;
            }
            // Only before frames can set hasFace; the after loop below does not update it.
            if (!hasFace && frame.bounds != null && frame.bounds.width() > 0 && frame.bounds.height() > 0) {
                hasFace = true;
            }
            frameList.add(frame);
        }
        Log.d(TAG, "getBestFrame" + afterFrames.size());
        for (int i = 0; i < afterFrames.size(); i++) {
            FaceFrame frame = afterFrames.get(i);
            frame.score = computeFrameScore(frame);
            if (frame.faceCount == 1) {
                hasSmileFrame = true;
            }
            frameList.add(frame);
        }
        // Sorted by face top, highest first. Collections.sort is stable, so at every later stage,
        // frames with equal keys keep the order from the previous stage.
        Collections.sort(frameList, new Comparator<FaceFrame>() {
            @Override
            public int compare(FaceFrame frameData1, FaceFrame frameData2) {
                if (frameData1.getBounds().top < frameData2.getBounds().top) {
                    return 1;
                } else if (frameData1.getBounds().top > frameData2.getBounds().top) {
                    return -1;
                }
                return 0;
            }
        });
        FaceFrame maxTopFrame = frameList.get(0);
        int minValue = 0;
        int bottomIndex = 0;
        // bottomIndex becomes the last position with a positive top, which is the smallest
        // positive top. If even the highest top is 0 or less, bottomIndex and minValue stay 0 and
        // the weight below cannot exceed 1.
        if (maxTopFrame.getBounds().top > 0) {
            for (int i = frameList.size() - 1; i >= 0; i--) {
                FaceFrame frame = frameList.get(i);
                if (frame.getBounds().top > 0) {
                    minValue = frame.getBounds().top;
                    bottomIndex = i;
                    break;
                }
            }
        }
        FaceFrame frameBottom = frameList.get(bottomIndex);
        // A jump counts when the spread of tops exceeds the top frame's face height: tops of 400
        // and 150 with a height of 200 give 250/200.1 ≈ 1.25. The frame with top 150 then gets +5,
        // the next-higher one +4 and the one above that +3. jumpIndex records the +4 frame and
        // stays -1 when bottomIndex is 0.
        float topJumpWeight = (maxTopFrame.getBounds().top - minValue) / (maxTopFrame.getBounds().height() + 0.1f);
        if (topJumpWeight > 1.0f) {
            int indexAfter = bottomIndex;
            FaceFrame frameData = frameList.get(indexAfter);
            frameData.score += 5.0f;
            if (debugScores) {
                frameData.brightness = 5.0f;
            }
            int indexBefore = bottomIndex - 1;
            if (indexBefore >= 0) {
                frameData = frameList.get(indexBefore);
                frameData.score += 4.0f;
                if (debugScores) {
                    frameData.brightness = 4.0f;
                }
                jumpIndex = frameData.index;
            }
            indexBefore = bottomIndex - 2;
            if (indexBefore >= 0) {
                frameData = frameList.get(indexBefore);
                frameData.score += 3.0f;
                if (debugScores) {
                    frameData.brightness = 3.0f;
                }
            }
            Log.d(TAG, "getBestFrame.jump top mIndex. =" + frameList.get(indexAfter).index);
        }
        Collections.sort(frameList, new Comparator<FaceFrame>() {
            @Override
            public int compare(FaceFrame frameData1, FaceFrame frameData2) {
                if (frameData1.getPitch() < frameData2.getPitch()) {
                    return 1;
                } else if (frameData1.getPitch() > frameData2.getPitch()) {
                    return -1;
                }
                return 0;
            }
        });
        FaceFrame frameData = frameList.get(0);
        float eyeValue = frameData.getPitch();
        float eyeWeight;
        if (eyeValue > 0.0f) {
            eyeIndex = frameData.index;
            // The top two thirds by eye height get 2.0 − 0.1·rank, e.g. a total of 30 gives ranks
            // 0–19 scored 2.0 down to 0.1. At most that many list positions are read.
            int eyeCount = totalFrameCount * 2 / 3;
            for (int i = 0; i < eyeCount && i < frameList.size(); i++) {
                FaceFrame eyeFrame = frameList.get(i);
                if (eyeFrame.getPitch() > 0.0f) {
                    eyeWeight = 2.0f - i * 0.1f;
                    eyeFrame.score += eyeWeight;
                    if (debugScores) {
                        eyeFrame.blur = eyeWeight;
                    }
                }
            }
            // Off the high platform, every frame with no eye height, or with less than half the
            // best one, loses 3: with a best of 10, a frame at 4 is penalised and a frame at 6 is
            // not.
            if (!TopShotController.highPlatform) {
                for (int i = 0; i < frameList.size(); i++) {
                    FaceFrame eyeFrame = frameList.get(i);
                    if (eyeFrame.getPitch() <= 0f || eyeFrame.getPitch() < eyeValue / 2.0f) {
                        eyeFrame.score -= 3.0f;
                        if (debugScores) {
                            eyeFrame.blur = -3.0f;
                        }
                    }
                }
            }
        }
        float value = 0;
        float diffValue;
        float topScore;
        // When some frame carries faceCount 1, smile is ranked by yaw. The first totalFrameCount/3
        // positions with positive yaw get 2.5 − 0.2·rank, so 30 frames give 2.5 down to 0.7 over
        // ten ranks.
        if (hasSmileFrame) {
            Collections.sort(frameList, new Comparator<FaceFrame>() {
                @Override
                public int compare(FaceFrame frameData1, FaceFrame frameData2) {
                    if (frameData1.getYaw() < frameData2.getYaw()) {
                        return 1;
                    } else if (frameData1.getYaw() > frameData2.getYaw()) {
                        return -1;
                    }
                    return 0;
                }
            });
            frameData = frameList.get(0);
            topScore = frameData.getYaw();
            if (topScore > 0.0f) {
                smileIndex = frameData.index;
                int smileCount = totalFrameCount / 3;
                for (int i = 0; i < smileCount; i++) {
                    FaceFrame smileFrame = frameList.get(i);
                    if (smileFrame.getYaw() > 0.0f) {
                        value = 2.5f - i * 0.2f;
                        smileFrame.score += value;
                        if (debugScores) {
                            smileFrame.smile = value;
                        }
                    }
                }
            }
        } else {
            // Otherwise tilt is tried first. If the largest tilt beats the smallest positive one
            // by more than 20% of the largest, tilt gets the same ranked bonus; 1000 against 700
            // gives 0.3 and qualifies. A largest tilt of 0 gives 0/0, which is NaN, fails the test
            // and falls through to yaw.
            Collections.sort(frameList, new Comparator<FaceFrame>() {
                @Override
                public int compare(FaceFrame frameData1, FaceFrame frameData2) {
                    if (frameData1.getTilt() < frameData2.getTilt()) {
                        return 1;
                    } else if (frameData1.getTilt() > frameData2.getTilt()) {
                        return -1;
                    }
                    return 0;
                }
            });
            frameData = frameList.get(0);
            topScore = frameData.getTilt();
            float minSmileValue = 0;
            bottomIndex = 0;
            if (topScore > 0.0f) {
                for (int i = frameList.size() - 1; i >= 0; i--) {
                    FaceFrame minFrame = frameList.get(i);
                    if (minFrame.getTilt() > 0.0f) {
                        minSmileValue = minFrame.getTilt();
                        bottomIndex = i;
                        break;
                    }
                }
            }
            FaceFrame minFrame = frameList.get(bottomIndex);
            diffValue = frameData.getTilt() - minSmileValue;
            float diffWeight = diffValue / frameData.getTilt();
            Log.d(TAG, "getBestFrame.no smile SmileArea diff. =" + diffValue + ",diffRatio =" + diffWeight + ",minArea = " + minSmileValue + ",framesmall .index =" + minFrame.index);
            if (diffWeight > 0.2f) {
                frameData = frameList.get(0);
                smileIndex = frameData.index;
                if (frameData.getTilt() > 0.0f) {
                    int smileAreaCount = totalFrameCount / 3;
                    for (int i = 0; i < smileAreaCount; i++) {
                        FaceFrame smileAreaFrame = frameList.get(i);
                        if (smileAreaFrame.getTilt() > 0.0f) {
                            float smileAreaWeight = 2.5f - i * 0.2f;
                            smileAreaFrame.score += smileAreaWeight;
                            if (debugScores) {
                                smileAreaFrame.smile = smileAreaWeight;
                            }
                        }
                    }
                    Log.d(TAG, "getBestFrame.no smile1 mIndex. =" + frameData.index + ",getSmileArea =" + frameData.getTilt() + ",smile Area.score =" + frameData.score);
                }
            } else {
                // Fallback on yaw with a lower bar of 8%: 100 against 95 gives 0.05, so no bonus
                // is given and smileIndex stays -1.
                Collections.sort(frameList, new Comparator<FaceFrame>() {
                    @Override
                    public int compare(FaceFrame frameData1, FaceFrame frameData2) {
                        if (frameData1.getYaw() < frameData2.getYaw()) {
                            return 1;
                        } else if (frameData1.getYaw() > frameData2.getYaw()) {
                            return -1;
                        }
                        return 0;
                    }
                });
                frameData = frameList.get(0);
                topScore = frameData.getYaw();
                minSmileValue = 0;
                bottomIndex = 0;
                if (topScore > 0.0f) {
                    for (int i = frameList.size() - 1; i >= 0; i--) {
                        FaceFrame minWidthFrame = frameList.get(i);
                        if (minWidthFrame.getYaw() > 0.0f) {
                            minSmileValue = minWidthFrame.getYaw();
                            bottomIndex = i;
                            break;
                        }
                    }
                }
                minFrame = frameList.get(bottomIndex);
                diffValue = frameData.getYaw() - minSmileValue;
                diffWeight = diffValue / frameData.getYaw();
                Log.d(TAG, "getBestFrame.no smile getSmileWidth diff. =" + diffValue + ",diffRatio =" + diffWeight + ",minwidth = " + minSmileValue + ",frameminWidth .index =" + minFrame.index);
                if (diffWeight > 0.08f) {
                    frameData = frameList.get(0);
                    smileIndex = frameData.index;
                    if (frameData.getYaw() > 0.0f) {
                        int smileWidthCount = totalFrameCount / 3;
                        for (int i = 0; i < smileWidthCount; i++) {
                            FaceFrame smileWidthFrame = frameList.get(i);
                            if (smileWidthFrame.getYaw() > 0.0f) {
                                float smileWidthWeight = 2.5f - i * 0.2f;
                                smileWidthFrame.score += smileWidthWeight;
                                if (debugScores) {
                                    smileWidthFrame.smile = smileWidthWeight;
                                }
                            }
                        }
                        Log.d(TAG, "getBestFrame.no smile1 mIndex. =" + frameData.index + ",getSmileWidth =" + frameData.getYaw() + ",smile Width.score =" + frameData.score);
                    }
                }
            }
        }
        Collections.sort(frameList, new Comparator<FaceFrame>() {
            @Override
            public int compare(FaceFrame frameData1, FaceFrame frameData2) {
                if (frameData1.getScale() < frameData2.getScale()) {
                    return 1;
                } else if (frameData1.getScale() > frameData2.getScale()) {
                    return -1;
                }
                return 0;
            }
        });
        frameData = frameList.get(0);
        double topSharpness = frameData.getScale();
        double minSharpness = 0;
        bottomIndex = 0;
        // clearIndex1 is the sharpest frame, and clearIndex2 is the runner-up if its sharpness is
        // positive; reading get(1) needs at least two frames.
        if (topSharpness > 0.0) {
            clearIndex1 = frameData.index;
            FaceFrame secondFrame = frameList.get(1);
            if (secondFrame.getScale() > 0.0) {
                clearIndex2 = secondFrame.index;
            }
            for (int i = frameList.size() - 1; i >= 0; i--) {
                FaceFrame minSharpnessFrame = frameList.get(i);
                if (minSharpnessFrame.getScale() > 0.0) {
                    minSharpness = minSharpnessFrame.getScale();
                    bottomIndex = i;
                    break;
                }
            }
        }
        FaceFrame frameMinSharpness = frameList.get(bottomIndex);
        // A spread above half the top value, such as top 200 against a smallest value of 80 (0.6),
        // gives the first totalFrameCount/3 ranks 1.0 − 0.1·rank; a smaller spread or a NaN ratio
        // gives 0.5 − 0.05·rank. Either way, the last that many positions lose 10 when their
        // sharpness is positive, so with 30 frames ranks 0–9 gain and 20–29 are penalised.
        double diffSharpness = frameData.getScale() - minSharpness;
        double diffSharpnessRatio = diffSharpness / frameData.getScale();
        Log.d(TAG, "getBestFrame.Sharpness diffSharpness. =" + diffSharpness + ",diffSharpnessRatio =" + diffSharpnessRatio + ",minSharpness = " + minSharpness + ",frameMinSharpness .index =" + frameMinSharpness.index);
        float clearWeight;
        if (diffSharpnessRatio > 0.5) {
            int clearCount = totalFrameCount / 3;
            for (int i = 0; i < clearCount; i++) {
                FaceFrame clearFrame = frameList.get(i);
                if (clearFrame.getScale() > 0) {
                    clearWeight = 1.0f - i * 0.1f;
                    clearFrame.score += clearWeight;
                    if (debugScores) {
                        clearFrame.blink = clearWeight;
                    }
                }
            }
            for (int i = frameList.size() - 1; i >= frameList.size() - clearCount; i--) {
                FaceFrame blurryFrame = frameList.get(i);
                if (blurryFrame.getScale() > 0.0) {
                    blurryFrame.score += -10.0f;
                    if (debugScores) {
                        blurryFrame.blink = -10.0f;
                    }
                }
            }
        } else {
            int totalCount = totalFrameCount / 3;
            for (int i = 0; i < totalCount; i++) {
                FaceFrame clearFrame = frameList.get(i);
                if (clearFrame.getScale() > 0) {
                    clearWeight = 0.5f - i * 0.05f;
                    clearFrame.score += clearWeight;
                    if (debugScores) {
                        clearFrame.blink = clearWeight;
                    }
                }
            }
            for (int i = frameList.size() - 1; i >= frameList.size() - totalCount; i--) {
                FaceFrame blurryFrame = frameList.get(i);
                if (blurryFrame.getScale() > 0.0) {
                    blurryFrame.score += -10.0f;
                    if (debugScores) {
                        blurryFrame.blink = -10.0f;
                    }
                }
            }
            Log.d(TAG, "getBestFrame no Sharpness -. frameDataList.get(0) =" + frameList.get(0).index + ",getSharpness =" + frameList.get(0).getYaw() + ",Sharpness.score =" + frameList.get(0).score);
        }
        // Final ranking by total score, where stability keeps the sharpness order among ties.
        // Positions 0 to 3 become the best index and the three recommended indexes.
        Collections.sort(frameList, new Comparator<FaceFrame>() {
            @Override
            public int compare(FaceFrame frameData1, FaceFrame frameData2) {
                if (frameData1.getScore() < frameData2.getScore()) {
                    return 1;
                } else if (frameData1.getScore() > frameData2.getScore()) {
                    return -1;
                }
                return 0;
            }
        });
        Log.d(TAG, "getBestFrame frameDataList=" + frameList.size());
        for (int i = 0; i < frameList.size(); i++) {
            FaceFrame frame = frameList.get(i);
            Log.d(TAG, "getPerFrameScore frame.mIndex = " + frame.index + ", score. =" + frame.score);
        }
        frameData = frameList.get(0);
        Log.d(TAG, "selectOneFrameData.mIndex. =" + frameData.index);
        bestFrameIndex = frameData.index;
        recommendIndex1 = frameList.get(1).index;
        recommendIndex2 = frameList.get(2).index;
        recommendIndex3 = frameList.get(3).index;

        long end = System.currentTimeMillis();
        Log.d(TAG, "getBestFrame takes time " + (end - start));
        return frameData.index;
    }

    public long getVideoDuration() {
        return this.videoDuration;
    }

    /**
     * Accepts the whole before window and starts the pipeline; each call submits another
     * renderMotionPhoto.
     */
    protected void addFramesBefore(List<FaceFrame> frameList) {
        Log.d(TAG, "addPreviewFrameBefore " + frameList.size());
        if (finished)
            return;
        beforeFrames.addAll(frameList);

        long startTimeWithProcess = System.currentTimeMillis();
        // For frames with landmarks, entries 0 and 1 serve as the luma and chroma row strides.
        // Stride removal happens here on the caller's thread, before any analysis thread sees the
        // data.
        for (FaceFrame bw : beforeFrames) {
            if (bw.getLandmarks() != null) {
                byte[] striped_data = stripStride(bw.getData(),
                        bw.width, bw.height, bw.getLandmarks()[0], bw.getLandmarks()[1]);
                bw.setData(striped_data);
            }
        }
        Log.d(TAG, "addPreviewFrameBefore ProcessTask yuv removestride cost :" + (System.currentTimeMillis() - startTimeWithProcess));
        // On the dispatch executor, the frames are numbered 0, 1, 2 and onward through their
        // rotation field. The face and sharpness passes over the whole list are then queued, and
        // each counts algorithmLatch down once.
        dispatchExecutor.submit(new Runnable() {
            @Override
            public void run() {
                int index = 0;
                for (FaceFrame frame : beforeFrames) {
                    frame.setRotation(index++);
                }
                faceExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        processFaceList(beforeFrames);
                        algorithmLatch.countDown();
                    }
                });
                sharpnessExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        processSharpnessList(beforeFrames);
                        algorithmLatch.countDown();
                    }
                });
            }
        }) ;
        // Assigned before the render task is submitted, because that task waits on it;
        // addFrameAfter counts it down only if it is already set when the after list fills.
        previewLatch = new CountDownLatch(1);
        motionExecutor.submit(new Runnable() {
            @Override
            public void run() {
                renderMotionPhoto();
            }
        });
    }

    /**
     * Appends a batch of before audio and releases the render thread's audio wait; the first call
     * fixes the list's capacity.
     */
    protected void addAudioDataBefore(List<BufferWrap> list, int capacity) {
        Log.d(TAG, "addAudioDataBefore");
        if (finished)
            return;
        if (audioBefore == null) {
            audioBefore = new SlidingList<>(capacity);
        }
        audioBefore.addAll(list);
        if (audioLatch != null) {
            audioLatch.countDown();
        }
    }

    /**
     * Returns at once when finished is set or the list already holds afterFrameCount frames, and
     * removes stride outside the lock. Under the afterFrames lock it drops the frame if rendering
     * has closed the window, and otherwise numbers and appends it. Every accepted frame is then
     * analysed through a FrameTask.
     */
    protected void addFrameAfter(FaceFrame frame) {
        if (finished)
            return;
        if (afterFrames.size() == afterFrameCount) {
            Log.d(TAG, "addPreviewFrameAfter, enough");
            return;
        }
        long startTimeWithProcess = System.currentTimeMillis();
        if (frame.getLandmarks() != null) {
            byte[] striped_data = stripStride(frame.getData(),
                    frame.width, frame.height, frame.getLandmarks()[0], frame.getLandmarks()[1]);
            frame.setData(striped_data);
        }

        Log.d(TAG, "addPreviewFrameAfter ProcessTask yuv removestride cost :" + (System.currentTimeMillis() - startTimeWithProcess));
        synchronized (afterFrames) {
            if (afterWindowClosed)
                return;
            // Numbering continues after the before window: with 15 before and 15 after frames, the
            // after frames get 15 to 29, and the last one satisfies 29 − 15 == 15 − 1 in the
            // per-frame tasks.
            frame.setRotation(afterFrameCounter++);
            Log.d(TAG, "addPreviewFrameAfter " + frame.getRotation());
            afterFrames.add(frame);
        }

        afterFrameExecutor.submit(new FrameTask(this, frame));

        // Counting down when the list becomes full lets rendering stop waiting before its 3-second
        // timeout.
        if (afterFrames.size() == afterFrameCount && previewLatch != null) {
            previewLatch.countDown();
        }
    }

    /**
     * Appends one after-audio buffer, with the first call fixing the capacity. renderMotionPhoto
     * reads this list once, after the after frames, and then clears it.
     */
    protected void addAudioDataAfter(BufferWrap buf, int capacity) {
        Log.d(TAG, "addAudioDataAfter");
        if (finished)
            return;
        if (audioAfter == null) {
            audioAfter = new FixedSizeList<>(capacity);
        }
        audioAfter.addLast(buf);
    }

    /**
     * Without a callback, renderMotionPhoto never sets finished, so the add methods keep accepting
     * data after rendering.
     */
    protected void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * renderMotionPhoto calls one of these on each return path, setting finished just before. The
     * time given to onSuccessWithJpeg is originalPictureIndex·frameDuration.
     */
    protected interface Callback {
        void onSuccessWithJpeg(byte[] data, String path, long time);

        void onSuccess(String path, long videoDuration);

        void onFailed();
    }
}
