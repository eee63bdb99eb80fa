/*
 * Encodes raw video frames through two H.264 encoders, and optional audio frames through an AAC
 * encoder, then writes their output and one metadata sample into a single MP4 through MediaMuxer.
 * The constructor creates the muxer and the two video encoders. Each track used later must then be
 * registered with addVideoTrack, addVideoTrack2 and, if wanted, addAudioTrack, followed by
 * startMuxer, because MediaMuxer accepts new tracks only before it starts. After start, the
 * queue*InputAndEncoder methods feed input and write every encoded buffer they get back to that
 * track's index, draining to end of stream when isMarker is set. writeMotionPhotoMetadata builds
 * its sample from the values passed to the setters, and release frees the encoders before stopping
 * the muxer.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Encoder {
    private static final String TAG = "Encoder";

    private int width;
    private int height;
    private int frameRate;
    private String outputPath;

    /**
     * videoCodec encodes at the scaled, even-rounded size and writes to videoTrackIndex;
     * videoCodec2 encodes at the full width and height and writes to videoTrack2Index.
     */
    private MediaCodecWrapper videoCodec;
    private MediaCodecWrapper videoCodec2;
    private MediaCodecWrapper audioCodec;
    private MediaMuxer muxer;

    /**
     * Each index stays -1 until its add method, or startMuxer for metaTrackIndex, registers the
     * track; hasAudioTrack compares audioTrackIndex against that -1.
     */
    private int videoTrackIndex;
    private int videoTrack2Index;
    private int audioTrackIndex;
    private int metaTrackIndex;

    /**
     * Timestamp of the last audio sample written to the muxer; starting at -1 lets a first sample
     * at time 0 pass the strictly-increasing check in queueAudioInputAndEncoder.
     */
    private long lastAudioTimeUs;
    private boolean started;

    /**
     * One buffer is shared by every instance and every call, and longToBytes returns its backing
     * array, so each result must be copied out before the next call overwrites it.
     */
    private static ByteBuffer longBuffer = ByteBuffer.allocate(8);

    private long timeOffsetA;
    private long timeOffsetB;
    private long timeOffsetC;
    private long timeOffsetD;

    private int frameCount;
    /**
     * Frame positions for the metadata entries. A and B are always written and give a time of
     * -frameIntervalUs if never set; C and D are written only when they are not -1.
     */
    private int frameIndexA = -1;
    private int frameIndexB = -1;
    private int frameIndexC = -1;
    private int frameIndexD = -1;
    /**
     * Chooses the metadata sample length; -1, or any value other than 2 or 3, takes the 101-byte
     * branch.
     */
    private int motionMode = -1;
    /**
     * Microseconds per frame; the constructor replaces this default with 1000000 / frameRate, so
     * 30 fps gives 33333 after integer truncation.
     */
    private long frameIntervalUs = 40 * 1000;

    public Encoder(String outputPath, int width, int height, int frameRate, int degree, int colorFormat, boolean enableHighRateMode, int gridinessScale) {
        Log.i(TAG, "construct encoder: w = " + width + ", h = " + height);
        this.outputPath = outputPath;
        this.width = width; //输出视频宽度
        this.height = height; //输出视频高度
        this.frameRate = frameRate;
        // Integer division, so a frameRate of 0 throws ArithmeticException here, before the muxer
        // or any codec exists.
        this.frameIntervalUs = 1000000 / frameRate;

        this.videoTrackIndex = -1;
        this.videoTrack2Index = -1;
        this.audioTrackIndex = -1;
        this.metaTrackIndex = -1;

        this.lastAudioTimeUs = -1;
        this.started = false;

        Log.i(TAG, "creating MediaMuxer");
        try {
            this.muxer = new MediaMuxer(this.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            // If the muxer cannot be created, the caller gets the failure here, with the
            // IOException as its cause.
            throw new IllegalStateException("cannot create MediaMuxer for " + this.outputPath, e);
        }
        Log.d(TAG, "setOrientationHint: " + degree);
        // The orientation hint must be set before the muxer starts, which happens only later in
        // startMuxer.
        this.muxer.setOrientationHint(degree); //期望的输出旋转角度

        //video
        Log.i(TAG, "Creating Video MediaCodec, colorFormat = " + colorFormat);
        int bitRate = 8000000;
        String mime = "video/avc";

        MediaFormat videoFormat = new MediaFormat();
        // Example: 4000x3000 with gridinessScale 2 gives 2000x1500, which is kept. With scale 5 it
        // gives 800x600, which enters the branch below and becomes 4000*720/3000 = 960 wide by 720
        // high. A gridinessScale of 0 throws ArithmeticException.
        int scaledHeight = this.height / gridinessScale;
        int scaledWidth = this.width / gridinessScale;
        // Whenever the scaled height is at most 720, the height is set to 720 and the width is
        // derived from the unscaled size, so the aspect ratio stays that of width and height.
        if (scaledHeight <= 720) {
            scaledWidth = this.width * 720 / this.height;
            scaledHeight = 720;
        }
        // 编码尺寸取偶数
        int evenHeight = scaledHeight % 2 != 0 ? scaledHeight - 1 : scaledHeight;
        // An odd size drops by one, so 961 becomes 960; the 720 set by the branch above is already
        // even.
        videoFormat.setInteger(MediaFormat.KEY_WIDTH, scaledWidth % 2 != 0 ? scaledWidth - 1 : scaledWidth);
        videoFormat.setInteger(MediaFormat.KEY_HEIGHT, evenHeight);
        videoFormat.setString(MediaFormat.KEY_MIME, mime);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat); //输入原始数据格式
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, this.frameRate);
        // KEY_I_FRAME_INTERVAL is counted in seconds, so one sync frame is requested about every
        // second.
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); // 关键帧间隔时间
        if (enableHighRateMode) {
            videoFormat.setFloat(MediaFormat.KEY_OPERATING_RATE, 120.0F);
        } else {
            videoFormat.setFloat(MediaFormat.KEY_OPERATING_RATE, 60.0F);
        }
        this.videoCodec = MediaCodecWrapper.createEncoder(videoFormat, mime);

        //keyframe
        videoFormat = MediaFormat.createVideoFormat(mime, this.width, this.height);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat); //输入原始数据格式
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, this.frameRate);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); // 关键帧间隔时间
        if (enableHighRateMode) {
            videoFormat.setFloat(MediaFormat.KEY_OPERATING_RATE, 120.0F);
        } else {
            videoFormat.setFloat(MediaFormat.KEY_OPERATING_RATE, 60.0F);
        }
        this.videoCodec2 = MediaCodecWrapper.createEncoder(videoFormat, mime);
    }

    private static byte[] floatToBytes(float value)
    {
        // Raw bits keep any NaN payload. The bytes come out least significant first, the opposite
        // order from longToBytes.
        int i = Float.floatToRawIntBits(value);
        return new byte[] { (byte)(i & 0xFF), (byte)(i >> 8 & 0xFF), (byte)(i >> 16 & 0xFF), (byte)(i >> 24 & 0xFF) };
    }

    public static byte[] longToBytes(long value)
    {
        // An absolute put leaves the position at 0. ByteBuffer is big-endian by default, so the
        // array holds the most significant byte first: 40000 (0x9C40) ends with 0x9C, 0x40.
        longBuffer.putLong(0, value);
        return longBuffer.array();
    }

    public void setFrameIndexA(int frameIndexA) {
        this.frameIndexA = frameIndexA;
    }

    public void addAudioTrack(int sampleRate, int channelCount, ByteBuffer dummyFrame, long presentationTimeUs) {
        String audio_mime = "audio/mp4a-latm";
        int audioBitrate = 384000;
        MediaFormat audioFormat = new MediaFormat();
        audioFormat.setString(MediaFormat.KEY_MIME, audio_mime);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate); //采样率
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount); //通道数 1:mono 2:stereo
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate); //比特率
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        // If creation returns null, the method returns with audioTrackIndex still -1, so
        // hasAudioTrack reports false and no audio track is registered.
        this.audioCodec = MediaCodecWrapper.createEncoder(audioFormat, audio_mime);
        if (this.audioCodec == null) {
            Log.w(TAG, "addAudioTrack, mAudioCodec is null");
            return;
        }
        // Polls until updateOutputFormat returns true. A true result with a null format ends the
        // loop without adding a track, leaving audioTrackIndex at -1. Unlike the video methods, no
        // input is queued before polling.
        while (true) {
            boolean dequeueOutputResult = audioCodec.updateOutputFormat();
            Log.i(TAG, "addAudioTrack: dequeueOutputFormat return " + dequeueOutputResult);
            if (dequeueOutputResult && audioCodec.getFormat() != null) {
                // addTrack has to run before startMuxer, because MediaMuxer rejects new tracks
                // once it has started.
                audioTrackIndex = muxer.addTrack(audioCodec.getFormat());
                Log.i(TAG, "addAudioTrack: mAudioTrackIndex = " + audioTrackIndex);
            }
            if (dequeueOutputResult)
                break;
        }
    }

    public void addVideoTrack(ByteBuffer dummyFrame, long presentationTimeUs) {
        Log.i(TAG, "addVideoTrack: E");
        while (true) {

            // The dummy frame is queued again on every pass until the encoder reports its output
            // format, which the muxer needs to register the track.
            videoCodec.queueInput(dummyFrame, presentationTimeUs, false);
            boolean dequeueOutputResult = videoCodec.updateOutputFormat();
            Log.i(TAG, "addVideoTrack: dequeueOutputFormat result = " + dequeueOutputResult);
            if (dequeueOutputResult && videoCodec.getFormat() != null) {
                videoTrackIndex = muxer.addTrack(videoCodec.getFormat());
                Log.i(TAG, "addVideoTrack: mVideoTrackIndex = " + videoTrackIndex);
            }

            if (dequeueOutputResult)
                break;
        }
        // Runs after the track is registered and before queueVideoInputAndEncoder queues any real
        // frame.
        videoCodec.flush();
        Log.i(TAG, "addVideoTrack: X");
    }

    public void queueVideoInputAndEncoder(ByteBuffer videoData, long videoPts, float scale, boolean isMarker, int frameIndex) {
        boolean inputEnd = false;
        // Loops until queueInput returns true for this frame. Each pass also takes at most one
        // encoded buffer and writes it, so output keeps draining while input waits.
        while (!inputEnd) {
            inputEnd = videoCodec.queueInput(videoData, videoPts, isMarker);
            BufferWrap encodedOutput = videoCodec.dequeueEncodedBuffer();

            if (encodedOutput != null) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.offset = 0;
                info.size = encodedOutput.getBuffer().remaining();
                info.flags = encodedOutput.getCapacity(); // 复用为标记
                info.presentationTimeUs = encodedOutput.getTimestamp();
                Log.i(TAG, "queueVideoInputAndEncoder: index = " + frameIndex + ", writeSampleData size = " + info.size + ", presentationTimeUs = " + info.presentationTimeUs);
                // Needs startMuxer to have run and videoTrackIndex to be set by addVideoTrack;
                // MediaMuxer rejects a write to track index -1.
                muxer.writeSampleData(videoTrackIndex, encodedOutput.getBuffer(), info);
            }
        }

        // On the marker frame, the remaining output is drained until a buffer whose capacity
        // equals BUFFER_FLAG_END_OF_STREAM arrives, or until dequeueLastOutputBuffer returns null.
        if (isMarker) {
            // 取出所有数据
            while (true) {
                BufferWrap encodedOutput = videoCodec.dequeueLastOutputBuffer();
                if (encodedOutput != null) {
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.offset = 0;
                    info.size = encodedOutput.getBuffer().remaining();
                    info.flags = encodedOutput.getCapacity(); // 复用为标记
                    info.presentationTimeUs = encodedOutput.getTimestamp();
                    Log.i(TAG, "queueVideoInputAndEncoder: dequeueLastOutputBuffer, index = " + frameIndex + ", writeSampleData size = " + info.size + ", presentationTimeUs = " + info.presentationTimeUs);
                    muxer.writeSampleData(videoTrackIndex, encodedOutput.getBuffer(), info);
                    // The end-of-stream buffer is written before the loop stops, so the last
                    // sample reaches the track.
                    if ( encodedOutput.getCapacity() == MediaCodec.BUFFER_FLAG_END_OF_STREAM )
                        break;
                } else {
                    Log.i(TAG, "queueVideoInputAndEncoder: outputBuffer is null");
                    break;
                }
            }
            Log.i(TAG, "queueVideoInputAndEncoder: dequeueLastOutputBuffer end");
        }
    }

    public void queueVideo2InputAndEncoder(ByteBuffer videoData, long videoPts, float scale, boolean isMarker, int frameIndex, boolean keyframe) {
        boolean inputEnd = false;
        while (!inputEnd) {
            // Same loop as queueVideoInputAndEncoder, but it goes through videoCodec2, passes
            // keyframe with each frame, and writes to videoTrack2Index, which addVideoTrack2 sets.
            inputEnd = videoCodec2.queueInputWithKeyFrame(videoData, videoPts, isMarker, keyframe);
            BufferWrap encodedOutput = videoCodec2.dequeueEncodedBuffer();

            if (encodedOutput != null) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.offset = 0;
                info.size = encodedOutput.getBuffer().remaining();
                info.flags = encodedOutput.getCapacity(); // 复用为标记
                info.presentationTimeUs = encodedOutput.getTimestamp();
                Log.i(TAG, "queueVideo2InputAndEncoder: index = " + frameIndex + ", writeSampleData size = " + info.size + ", presentationTimeUs = " + info.presentationTimeUs);
                muxer.writeSampleData(videoTrack2Index, encodedOutput.getBuffer(), info);
            }
        }

        if (isMarker) {
            // 取出所有数据
            while (true) {
                BufferWrap encodedOutput = videoCodec2.dequeueLastOutputBuffer();
                if (encodedOutput != null) {
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.offset = 0;
                    info.size = encodedOutput.getBuffer().remaining();
                    info.flags = encodedOutput.getCapacity(); // 复用为标记
                    info.presentationTimeUs = encodedOutput.getTimestamp();
                    Log.i(TAG, "queueVideo2InputAndEncoder: dequeueLastOutputBuffer, index = " + frameIndex + ", writeSampleData size = " + info.size + ", presentationTimeUs = " + info.presentationTimeUs);
                    muxer.writeSampleData(videoTrack2Index, encodedOutput.getBuffer(), info);
                    if ( encodedOutput.getCapacity() == MediaCodec.BUFFER_FLAG_END_OF_STREAM )
                        break;
                } else {
                    Log.i(TAG, "queueVideo2InputAndEncoder: outputBuffer is null");
                    break;
                }
            }
            Log.i(TAG, "queueVideo2InputAndEncoder: dequeueLastOutputBuffer end");
        }
    }

    public void queueAudioInputAndEncoder(ByteBuffer audioData, long audioPts, boolean isMarker) {
        boolean inputEnd = false;
        while (!inputEnd) {
            inputEnd = audioCodec.queueInput(audioData, audioPts, isMarker);
            BufferWrap encodedOutput = audioCodec.dequeueEncodedBuffer();

            if (encodedOutput != null) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.offset = 0;
                info.size = encodedOutput.getBuffer().remaining();
                info.flags = encodedOutput.getCapacity(); // 复用为标记
                info.presentationTimeUs = encodedOutput.getTimestamp();
                Log.i(TAG, "queueAudioInputAndEncoder: writeSampleData size = " + info.size + ", presentationTimeUs = " + info.presentationTimeUs);
                // Audio samples are written only when their time is strictly above the last one
                // written. For example, encoded times 0, 21333, 21333 write the first two and log
                // the third without writing it.
                if (info.presentationTimeUs > lastAudioTimeUs) {
                    muxer.writeSampleData(audioTrackIndex, encodedOutput.getBuffer(), info);
                    lastAudioTimeUs = info.presentationTimeUs;
                } else {
                    Log.e(TAG, "queueAudioInputAndEncoder: out of order frames, should not be here.");
                }
            }
        }

        if (isMarker) {
            // 取出所有数据
            while (true) {
                BufferWrap encodedOutput = audioCodec.dequeueLastOutputBuffer();
                if (encodedOutput != null) {
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.offset = 0;
                    info.size = encodedOutput.getBuffer().remaining();
                    info.flags = encodedOutput.getCapacity(); // 复用为标记
                    info.presentationTimeUs = encodedOutput.getTimestamp();
                    Log.i(TAG, "queueAudioInputAndEncoder: dequeueLastOutputBuffer, writeSampleData size = " + info.size + ", presentationTimeUs = " + info.presentationTimeUs);
                    // lastAudioTimeUs carries over between calls, so the final drain also drops
                    // any sample whose time is not above the last one written.
                    if (info.presentationTimeUs > lastAudioTimeUs) {
                        muxer.writeSampleData(audioTrackIndex, encodedOutput.getBuffer(), info);
                        lastAudioTimeUs = info.presentationTimeUs;
                    } else {
                        Log.e(TAG, "queueAudioInputAndEncoder: out of order frames, should not be here.");
                    }

                    // The end-of-stream test reads the capacity, not the write result, so the loop
                    // ends even when that buffer was dropped by the time check.
                    if ( encodedOutput.getCapacity() == MediaCodec.BUFFER_FLAG_END_OF_STREAM )
                        break;
                } else {
                    Log.i(TAG, "queueAudioInputAndEncoder: outputBuffer is null");
                    break;
                }
            }
            Log.i(TAG, "queueAudioInputAndEncoder: dequeueLastOutputBuffer end");
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean hasAudioTrack() {
        return audioTrackIndex != -1;
    }

    /**
     * The meta track is added last, so its index follows the video and audio tracks. muxer.start
     * fixes the track list, so every add*Track call must come before this method, and the queue
     * calls and writeMotionPhotoMetadata after it.
     */
    public void startMuxer() {
        MediaFormat metaFormat = new MediaFormat();
        String meta_mime = "application/motionphoto-image-meta";
        metaFormat.setString(MediaFormat.KEY_MIME, meta_mime);
        metaTrackIndex = muxer.addTrack(metaFormat);

        muxer.start();
        started = true;
    }

    public void setFrameIndexB(int frameIndexB) {
        this.frameIndexB = frameIndexB;
    }

    public void setTimeOffsetA(long timeOffsetA) {
        this.timeOffsetA = timeOffsetA;
    }

    public void addVideoTrack2(ByteBuffer dummyFrame, long presentationTimeUs) {
        while (true) {
            // Same procedure as addVideoTrack, applied to videoCodec2 and videoTrack2Index.
            videoCodec2.queueInput(dummyFrame, presentationTimeUs, false);
            boolean dequeueOutputResult = videoCodec2.updateOutputFormat();
            if (dequeueOutputResult && videoCodec2.getFormat() != null) {
                videoTrack2Index = muxer.addTrack(videoCodec2.getFormat());
                Log.i(TAG, "addVideoTrack2: mVideoTrack2Index = " + videoTrack2Index);
            }

            if (dequeueOutputResult)
                break;
        }
        videoCodec2.flush();
    }

    /**
     * Builds one metadata sample and writes it to metaTrackIndex, so it needs startMuxer to have
     * run. It should follow the setters for frameCount, motionMode and frameIndexA to D, since it
     * reads all of them.
     */
    public void writeMotionPhotoMetadata() {
        // 各段长度随 motionMode 记录的帧数变化
        int size;
        int rootLength;
        int childLength;
        int entriesLength;
        // The fixed parts written below total 45 bytes (20 leading, 8 duration, 9 more, 8
        // closing). Each entry adds 14 bytes (2 + 4 float + 8 long), so 73 holds two entries, 87
        // three and 101 four, and each of the three length values also steps by 14. How many
        // entries are written depends on frameIndexC and frameIndexD: more than the size allows
        // makes put throw BufferOverflowException, and fewer leaves zero bytes that are still
        // written.
        if (this.motionMode == 2) {
            size = 73;
            rootLength = 68;
            childLength = 55;
            entriesLength = 32;
        } else if (this.motionMode == 3) {
            size = 87;
            rootLength = 82;
            childLength = 69;
            entriesLength = 46;
        } else {
            size = 101;
            rootLength = 96;
            childLength = 83;
            entriesLength = 60;
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The sample has offset 0, presentation time 0 and BUFFER_FLAG_KEY_FRAME.
        info.set(0, size, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        final ByteBuffer data = ByteBuffer.allocate(size);
        data.put((byte) 192);
        data.put((byte) 128);
        data.put((byte) 128);
        data.put((byte) 128);
        data.put((byte) (rootLength & 0xff));
        data.put((byte) 193);
        data.put((byte) 128);
        data.put((byte) 128);
        data.put((byte) 128);
        data.put((byte) (childLength & 0xff));
        data.put((byte) 0);
        data.put((byte) 0);
        data.put((byte) 0);
        data.put((byte) 1);
        data.put((byte) 195);
        data.put((byte) 12);
        data.put((byte) 61);
        data.put((byte) -52);
        data.put((byte) -52);
        data.put((byte) -51);
        // frameIntervalUs is long, so the product is computed in long; 75 frames at 40000 µs gives
        // 3000000. The eight bytes are copied out at once because the next longToBytes call reuses
        // the same array.
        byte[] durationBytes = longToBytes(frameCount * frameIntervalUs); //video duration in microseconds
        data.put(durationBytes[0]);
        data.put(durationBytes[1]);
        data.put(durationBytes[2]);
        data.put(durationBytes[3]);
        data.put(durationBytes[4]);
        data.put(durationBytes[5]);
        data.put(durationBytes[6]);
        data.put(durationBytes[7]);
        data.put((byte) 194);
        data.put((byte) 128);
        data.put((byte) 128);
        data.put((byte) 128);
        data.put((byte) (entriesLength & 0xff));
        data.put((byte) 0);
        data.put((byte) 0);
        data.put((byte) 0);
        // Only the low byte of motionMode is stored, so the default -1 is written as 0xFF.
        data.put((byte) (motionMode & 0xff));

        byte[] entryFloatBytes = floatToBytes(0.9F);
        data.put((byte) 195);
        data.put((byte) 12);
        data.put(entryFloatBytes[0]);
        data.put(entryFloatBytes[1]);
        data.put(entryFloatBytes[2]);
        data.put(entryFloatBytes[3]);
        // Each entry pairs a fixed float with a time equal to the frame index times the frame
        // interval; frameIndexA 10 at 40000 µs gives 400000.
        byte[] entryTimeBytes = longToBytes(frameIndexA * frameIntervalUs);
        data.put(entryTimeBytes[0]);
        data.put(entryTimeBytes[1]);
        data.put(entryTimeBytes[2]);
        data.put(entryTimeBytes[3]);
        data.put(entryTimeBytes[4]);
        data.put(entryTimeBytes[5]);
        data.put(entryTimeBytes[6]);
        data.put(entryTimeBytes[7]);

        data.put((byte) 195);
        data.put((byte) 12);
        entryFloatBytes = floatToBytes(0.8F);
        data.put(entryFloatBytes[0]);
        data.put(entryFloatBytes[1]);
        data.put(entryFloatBytes[2]);
        data.put(entryFloatBytes[3]);
        entryTimeBytes = longToBytes(frameIndexB * frameIntervalUs);
        data.put(entryTimeBytes[0]);
        data.put(entryTimeBytes[1]);
        data.put(entryTimeBytes[2]);
        data.put(entryTimeBytes[3]);
        data.put(entryTimeBytes[4]);
        data.put(entryTimeBytes[5]);
        data.put(entryTimeBytes[6]);
        data.put(entryTimeBytes[7]);

        // Each optional entry written adds 14 bytes, which the size chosen from motionMode must
        // already include.
        if (frameIndexC != -1) {
            data.put((byte) 195);
            data.put((byte) 12);
            entryFloatBytes = floatToBytes(0.7F);
            data.put(entryFloatBytes[0]);
            data.put(entryFloatBytes[1]);
            data.put(entryFloatBytes[2]);
            data.put(entryFloatBytes[3]);
            entryTimeBytes = longToBytes(frameIndexC * frameIntervalUs);
            data.put(entryTimeBytes[0]);
            data.put(entryTimeBytes[1]);
            data.put(entryTimeBytes[2]);
            data.put(entryTimeBytes[3]);
            data.put(entryTimeBytes[4]);
            data.put(entryTimeBytes[5]);
            data.put(entryTimeBytes[6]);
            data.put(entryTimeBytes[7]);
        }

        if (frameIndexD != -1) {
            data.put((byte) 195);
            data.put((byte) 12);
            entryFloatBytes = floatToBytes(0.6F);
            data.put(entryFloatBytes[0]);
            data.put(entryFloatBytes[1]);
            data.put(entryFloatBytes[2]);
            data.put(entryFloatBytes[3]);
            entryTimeBytes = longToBytes(frameIndexD * frameIntervalUs);
            data.put(entryTimeBytes[0]);
            data.put(entryTimeBytes[1]);
            data.put(entryTimeBytes[2]);
            data.put(entryTimeBytes[3]);
            data.put(entryTimeBytes[4]);
            data.put(entryTimeBytes[5]);
            data.put(entryTimeBytes[6]);
            data.put(entryTimeBytes[7]);
        }

        //End
        data.put((byte) 196);
        data.put((byte) 6);
        data.put((byte) 197);
        data.put((byte) 1);
        data.put((byte) 0);
        data.put((byte) 197);
        data.put((byte) 1);
        data.put((byte) 0);

        ((Buffer) data).position(0);
        ((Buffer) data).limit(size);
        muxer.writeSampleData(metaTrackIndex, data, info);
    }

    public void setFrameIndexC(int frameIndexC) {
        this.frameIndexC = frameIndexC;
    }

    public void setTimeOffsetB(long timeOffsetB) {
        this.timeOffsetB = timeOffsetB;
    }

    /**
     * Codecs are released before the muxer. MediaMuxer.stop throws IllegalStateException if
     * startMuxer never ran; the muxer is still released before that exception propagates.
     */
    public void release() {
        if (videoCodec != null) {
            videoCodec.release();
            videoCodec = null;
        }
        if (videoCodec2 != null) {
            videoCodec2.release();
            videoCodec2 = null;
        }
        if (audioCodec != null) {
            audioCodec.release();
            audioCodec = null;
        }
        // muxer is set to null in finally, so even if stop throws, a second release skips the
        // muxer. Each codec is nulled the same way, which makes repeated calls no-ops.
        if (muxer != null) {
            try {
                muxer.stop();
            } finally {
                muxer.release();
                muxer = null;
            }
        }
    }

    public void setFrameIndexD(int frameIndexD) {
        this.frameIndexD = frameIndexD;
    }

    public void setTimeOffsetC(long timeOffsetC) {
        this.timeOffsetC = timeOffsetC;
    }

    /**
     * frameCount is used only for the duration field of the metadata sample.
     */
    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setTimeOffsetD(long timeOffsetD) {
        this.timeOffsetD = timeOffsetD;
    }

    /**
     * Must be set before writeMotionPhotoMetadata, which reads it to pick the sample size and
     * stores its low byte.
     */
    public void setMotionMode(int motionMode) {
        this.motionMode = motionMode;
    }
}
