/*
 * Records camera video and microphone audio into one muxed file with MediaCodec encoders.
 * configure stores the profile, recording settings and input surface, and createMuxer opens the
 * MediaMuxer on a file descriptor. prepare then sets up the AAC encoder and the AudioRecord on two
 * background threads while it builds the AVC encoder on the calling thread. startEncoding waits
 * for both background setups and starts three worker threads: one drains the video encoder, one
 * reads PCM into the audio encoder, and one drains the audio encoder into the muxer. These threads
 * share only the volatile flags, the paused time and the muxer, and stopRecording clears the
 * flags, ends the streams, joins the threads and releases everything.
 */
package app.burst;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.Surface;

import logging.Log2;

import trace.TraceSession;
import trace.Tracer2;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import app.camera.util.VideoUtils;

/**
 * Each call of prepare, startEncoding and stopRecording holds a single recording, and resetState
 * (run from setupVideoEncoder) clears the counters between recordings.
 */
public class MediaEncodingPipeline {

    private static final Log2.LogTag logger = new Log2.LogTag("MediaCodecHelper");
    /**
     * Counts muxer tracks added by the two drain threads; it is also the lock around addTrack, so
     * exactly one thread sees the count reach 2 and starts the muxer.
     */
    private final AtomicInteger tracksAdded;
    /**
     * These flags are written by the caller thread and read by the worker threads, so they are
     * volatile and each loop sees a change on its next pass.
     */
    private volatile boolean audioFinished;
    private volatile boolean videoFinished;
    /**
     * True from setupVideoEncoder until stopRecording; while this or encoding is true, decodeAudio
     * keeps reading and the video drain never counts down its stop timeout.
     */
    private volatile boolean videoRunning;
    /**
     * Gates every muxer write together with paused and muxerStarted; it is set by
     * startVideoEncoder and cleared by stopRecording and releaseCodecs.
     */
    private volatile boolean encoding;
    private volatile boolean muxerStarted;
    private volatile boolean paused;
    private volatile boolean audioPrepared;
    private volatile boolean videoPrepared;

    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private MediaMuxer muxer;
    private int videoTrackIndex;
    private int audioTrackIndex;
    private int audioSource;
    private int audioEncoding;
    private int audioBufferSize;
    private Thread videoThread;
    private Thread audioDecodeThread;
    private Thread audioEncodeThread;
    /**
     * These times are SystemClock.uptimeMillis values in milliseconds, while buffer timestamps are
     * in microseconds, hence the factor 1000 where pausedDuration is applied.
     */
    private long startTime;
    private long pauseStartTime;
    /**
     * Sum of all pause intervals so far; the drain loops subtract it from each timestamp so the
     * output has no gap where recording was paused.
     */
    private long pausedDuration;
    /**
     * Uptime of the first and last video sample written to the muxer, used only by
     * getRecordedDuration and getState.
     */
    private long firstFrameTime;
    private long lastFrameTime;
    /**
     * Degrees from setOrientation; setupVideoEncoder reads it, so it must be set before prepare to
     * affect the encoder.
     */
    private int orientation;

    private AudioRecord audioRecord = null;
    private MediaCodec videoCodec = null;
    private MediaCodec audioCodec = null;

    private CamcorderProfile profile;
    private Surface inputSurface;
    private RecordingConfig source;
    private TraceSession timer;

    public MediaEncodingPipeline() {
        this.audioFinished = false;
        this.videoFinished = false;
        this.videoRunning = false;
        this.encoding = false;
        this.muxerStarted = false;
        this.paused = false;
        this.audioPrepared = false;
        this.videoPrepared = false;

        this.videoTrackIndex = 0;
        this.audioTrackIndex = 0;
        this.audioBufferSize = 0;
        this.audioSource = MediaRecorder.AudioSource.DEFAULT;
        this.audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        this.orientation = 0;
        // The session begun here is the one stopRecording stops before it begins a fresh session
        // for the shutdown steps.
        this.timer = Tracer2.getInstance().begin("MediaCodecHelper - START");
        this.tracksAdded = new AtomicInteger(0);
    }

    /**
     * Configures and starts the AAC encoder from the profile's sample rate and channel count. If
     * createEncoderByType throws, audioCodec stays null and configure throws. prepare() catches
     * that and leaves audioPrepared unset, so startEncoding fails.
     */
    private void setupAudioEncoder() {
        Log2.info(logger, "setupMediaCodecAudio");
        TraceSession timer = Tracer2.getInstance().begin("MediaCodecHelper - setupMediaCodecAudio");

        // This only changes the field on the profile object; the encoder type comes from the
        // format below.
        profile.audioCodec = MediaRecorder.AudioEncoder.AAC;

        audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
            profile.audioSampleRate, profile.audioChannels);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
            MediaCodecInfo.CodecProfileLevel.AACObjectLC);

        // Uses half of the profile's audio bit rate, so a profile rate of 128000 gives the encoder
        // 64000 bits per second.
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, profile.audioBitRate / 2);

        try {
            timer.mark("");
            audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            timer.mark("create MediaCodec");
        } catch (IOException e) {
            e.printStackTrace();
        }

        audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        timer.mark("configure");
        audioCodec.start();
        timer.mark("start");
        timer.stop();
    }

    /**
     * Polls up to 20 times, 50 ms apart, so it waits about 1 s at most. Note that videoPrepared is
     * set once setupAudioRecorder finishes, not the video encoder. startEncoding fails when it
     * returns false.
     */
    private boolean waitForAudioPrepare() {
        boolean result = false;
        int count = 20;
        while (count > 0) {
            if (audioPrepared && videoPrepared) {
                result = true;
                break;
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {

                }
            }
            count--;
        }

        return result;
    }
    /**
     * Runs on its own thread: reads PCM from the AudioRecord and queues each block into the audio
     * encoder with a wall-clock timestamp, until recording stops.
     */
    private void decodeAudio() {
        Log2.info(logger, "doAudioDecoding");

        boolean audioDone = false;
        while (!audioDone) {
            // Each read asks for audioBufferSize bytes, the minimum size from setupAudioRecorder,
            // which is half of the recorder's own buffer.
            int size = audioBufferSize;
            byte[] buffer = new byte[size];
            int endStateCode = audioRecord.read(buffer, 0, buffer.length);

            if (endStateCode == AudioRecord.ERROR_INVALID_OPERATION
                || endStateCode == AudioRecord.ERROR_BAD_VALUE) {
                Log2.debug(logger, "[audio decode] audio buffer read error: "
                    + endStateCode);
                // A failed read is skipped without re-checking the stop flags, so the loop only
                // ends through a successful read.
                continue;
            }

            // Computed after the read so that the block just read becomes the last one and carries
            // the end-of-stream flag once both flags are false, which lets encodeAudio see the end
            // and stop.
            audioDone = !encoding && !videoRunning;
            try {
                // A timeout of -1 blocks until an input buffer is free, so a stalled encoder also
                // stalls this thread.
                int decodeInputBufferId = audioCodec.dequeueInputBuffer(-1);
                if (decodeInputBufferId >= 0) {
                    ByteBuffer inputBuffer = audioCodec.getInputBuffer(decodeInputBufferId);
                    inputBuffer.clear();
                    inputBuffer.put(buffer);
                    Log2.debug(logger, "[audio decode] decode length:" + size
                        + ",limit:" + inputBuffer.limit()
                        + ",timestamp:" + System.nanoTime()/1000);
                    // The full requested size is queued even if the read returned fewer bytes; the
                    // timestamp is System.nanoTime in microseconds, and the encoder output carries
                    // it on to encodeAudio, where the paused time is subtracted.
                    audioCodec.queueInputBuffer(decodeInputBufferId, 0, size,
                        System.nanoTime()/1000,
                        audioDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }
            } catch (Throwable e) {
                Log2.error(logger, "[audio decode] sendFrameToAudioEncoder exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on its own thread: pulls encoded AAC frames from the audio encoder and writes them to
     * the muxer's audio track until an end-of-stream buffer comes out.
     */
    private void encodeAudio() {
        Log2.info(logger, "doAudioEncoding");
        long previousPresentationTimeUs = 0;
        MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
        boolean audioDone = false;

        while (!audioDone) {
            // Waits up to 10000 microseconds, which is 10 ms, so the loop wakes often enough to
            // notice new output.
            int encoderOutputBufferId = audioCodec.dequeueOutputBuffer(audioBufferInfo,
                10000);
            if (encoderOutputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                continue;
            } else if (encoderOutputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = audioCodec.getOutputFormat();
                Log2.debug(logger, "[audio encode] received output format: " + newFormat);
                int n = 0;
                synchronized (tracksAdded) {
                    // Adding the track and counting it under one lock keeps the track index and
                    // count consistent with the video thread, which does the same.
                    audioTrackIndex = muxer.addTrack(newFormat);
                    n = tracksAdded.incrementAndGet();
                }
                audioFinished = false;

                Log2.debug(logger, "[audio encode] numTracksAdded is " + n);
                // The muxer cannot take samples before both tracks are added, so whichever drain
                // thread adds the second track starts it; frames that come out earlier are
                // released unwritten because muxerStarted is still false.
                if (n == 2) {
                    startMuxer();
                }
                continue;
            } else if (encoderOutputBufferId < 0) {
                // let's ignore it
                Log2.warn(logger, "[audio encode] unexpected result from encoder.dequeueOutputBuffer: "
                    + encoderOutputBufferId);
                continue;
            }
            ByteBuffer encoderOutputBuffer = audioCodec.getOutputBuffer(encoderOutputBufferId);
            if (encoderOutputBuffer == null) {
                throw new RuntimeException("audio encoderOutputBuffer "
                    + encoderOutputBufferId);
            }
            if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // The codec config data was pulled out and fed to the muxer when we got
                // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                Log2.debug(logger,
                    "[audio encode] ignoring BUFFER_FLAG_CODEC_CONFIG");
                audioBufferInfo.size = 0;
            }
            // Frames produced while paused, before the muxer starts or after stop are dropped here
            // but still released below, so the encoder never runs out of output buffers.
            if (encoding && !paused && muxerStarted && audioBufferInfo.size != 0) {
                Log2.debug(logger,
                    "[audio encode] prevPts is " + previousPresentationTimeUs);
                if (pausedDuration > 0) {
                    // Shifts the frame back by the total pause: after one 1500 ms pause a frame
                    // stamped 9000000 us becomes 7500000 us.
                    audioBufferInfo.presentationTimeUs -= pausedDuration * 1000;
                }
                // Writes a frame only if its time is strictly later than the last one written; a
                // frame at or before it is dropped, so the audio track's timestamps only increase.
                if (audioBufferInfo.presentationTimeUs - previousPresentationTimeUs > 0) {
                    Log2.debug(logger,
                        "[audio encode] presPts is " + audioBufferInfo.presentationTimeUs + ",gap is "
                        + (audioBufferInfo.presentationTimeUs - previousPresentationTimeUs));

                    // The muxer reads from position to limit, so the buffer is narrowed to the
                    // valid region given by offset and size.
                    encoderOutputBuffer.position(audioBufferInfo.offset);
                    encoderOutputBuffer.limit(audioBufferInfo.offset
                        + audioBufferInfo.size);
                    if (muxerStarted && muxer != null) {
                        muxer.writeSampleData(audioTrackIndex, encoderOutputBuffer,
                            audioBufferInfo);
                        Log2.debug(logger,
                            "[audio encode] sent " + audioBufferInfo.size + " bytes to muxer, ts="
                            + audioBufferInfo.presentationTimeUs);
                    }
                    previousPresentationTimeUs = audioBufferInfo.presentationTimeUs;
                }
            }
            // release this frame from the encoder
            audioCodec.releaseOutputBuffer(encoderOutputBufferId, false);
            // The end flag is checked after release so that the final buffer is returned to the
            // codec before the loop exits.
            if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log2.debug(logger, "[audio encode] end of audio stream reached");
                audioFinished = true;
                audioDone = true;
            }
        }
    }

    /**
     * Runs on its own thread: drains the AVC encoder, which is fed from the input surface, and
     * writes frames to the muxer's video track.
     */
    private void encodeVideo() {
        Log2.info(logger, "doVideoEncoding");
        MediaFormat outputFormat = null;
        MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();

        boolean done = false;
        long firstPresentationTimeUs = 0;
        long previousPresentationTimeUs = 0;
        long presentationTimeUs = 0;
        int count = 0;
        while (!done) {
            // after recording stops, keep draining for a short while before giving up
            if (!encoding && !videoRunning) {
                if (count < 10) {
                    count++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    videoFinished = true;
                    done = true;
                }
            }
            int encoderOutputBufferId = videoCodec.dequeueOutputBuffer(videoBufferInfo,
                10000);
            if (encoderOutputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
            } else if (encoderOutputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track is added only once, so a second format change after the muxer has
                // started is treated as fatal.
                if (muxerStarted) {
                    throw new IllegalStateException("video format changed twice");
                }
                MediaFormat newFormat = videoCodec.getOutputFormat();
                Log2.info(logger, "[video encode] encoder output format changed: "
                    + newFormat);

                // outputFormat records the first format seen; later different formats before the
                // muxer starts are logged and ignored rather than added as extra tracks.
                if (outputFormat == null) {
                    outputFormat = newFormat;
                    int n = 0;
                    synchronized (tracksAdded) {
                        videoTrackIndex = muxer.addTrack(newFormat);
                        n = tracksAdded.incrementAndGet();
                    }
                    videoFinished = false;

                    if (n == 2) {
                        startMuxer();
                    }
                    Log2.debug(logger, "[video encode] numTracksAdded is " + n);
                } else {
                    if (!outputFormat.equals(newFormat)) {
                        Log2.warn(logger, "[video encode] video format changed again, ignoring it");
                    }
                }

            } else if (encoderOutputBufferId < 0) {
                // let's ignore it
            } else {
                ByteBuffer encoderOutputBuffer = videoCodec.getOutputBuffer(encoderOutputBufferId);
                if (encoderOutputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer "
                        + encoderOutputBufferId);
                }

                if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    Log2.info(logger,
                        "[video encode] ignoring BUFFER_FLAG_CODEC_CONFIG");
                    videoBufferInfo.size = 0;
                }
                if (encoding && !paused && muxerStarted && videoBufferInfo.size != 0) {
                    if (videoBufferInfo.presentationTimeUs > 0 && firstPresentationTimeUs == 0) {
                        firstPresentationTimeUs = videoBufferInfo.presentationTimeUs + 1;
                    }
                    if (pausedDuration > 0) {
                        // Same paused-time shift as the audio track: after pauses totalling 2000
                        // ms, 20000000 us becomes 18000000 us.
                        presentationTimeUs = (videoBufferInfo.presentationTimeUs
                            - pausedDuration * 1000);
                        videoBufferInfo.presentationTimeUs = presentationTimeUs;
                    }
                    Log2.debug(logger,
                        "[video encode] prevPts is " + previousPresentationTimeUs);
                    // Unlike the audio drain, a video frame whose time is not later than the
                    // previous one is still written; only the running maximum is updated.
                    if (videoBufferInfo.presentationTimeUs > previousPresentationTimeUs) {
                        previousPresentationTimeUs = videoBufferInfo.presentationTimeUs;
                    }

                    encoderOutputBuffer.position(videoBufferInfo.offset);
                    encoderOutputBuffer.limit(videoBufferInfo.offset + videoBufferInfo.size);

                    if (muxerStarted && muxer != null) {
                        muxer.writeSampleData(videoTrackIndex, encoderOutputBuffer,
                            videoBufferInfo);
                        Log2.info(logger,
                            "[video encode] sent " + videoBufferInfo.size + " bytes to muxer, timestamp is "
                            + videoBufferInfo.presentationTimeUs);
                        // Only frames that reach the muxer count towards the recorded duration.
                        lastFrameTime = SystemClock.uptimeMillis();
                        if (firstFrameTime == 0) {
                            firstFrameTime = lastFrameTime;
                        }
                    }
                }
                videoCodec.releaseOutputBuffer(encoderOutputBufferId, false);
                if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    != 0) {
                    Log2.info(logger, "[video encode] end of video stream reached");
                    videoFinished = true;
                    done = true;
                }
            }
        }
    }

    /**
     * MediaMuxer.stop is valid only after start, so it is called only when muxerStarted is set;
     * release always runs and the field is cleared so a second call does nothing.
     */
    private void releaseMuxer() {
        Log2.info(logger, "releaseMediaMuxer");
        if (muxer != null) {
            if (muxerStarted) {
                // Cleared before stop so the drain threads stop writing samples into a muxer that
                // is being stopped.
                muxerStarted = false;

                timer.mark("stopMediaMuxer");
                muxer.stop();
            }
            timer.mark("releaseMediaMuxer");
            muxer.release();
            muxer = null;
        }
    }

    /**
     * Returns the first encoder in MediaCodecList order whose supported types match the MIME type
     * without regard to case, or null when none does.
     */
    private static MediaCodecInfo findEncoder(String mime) {
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mime)) {
                    return info;
                }
            }
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    private void setupAudioRecorder() {
        Log2.info(logger, "setupAudioRecorder");
        TraceSession timer = Tracer2.getInstance().begin("MediaCodecHelper - setupAudioRecorder");

        int channelConfig;
        // A channel count of 1 gives mono; any other count, including 0, gives stereo.
        if (profile.audioChannels == 1) {
            channelConfig = AudioFormat.CHANNEL_IN_MONO;
        } else {
            channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        }

        // The minimum buffer for the profile's rate, channel layout and 16-bit PCM; the recorder
        // is given twice this size so that decodeAudio's reads of one minimum block leave
        // headroom.
        audioBufferSize = AudioRecord.getMinBufferSize(profile.audioSampleRate,
            channelConfig, audioEncoding);
        Log2.debug(logger, "setupAudioRecorder: buffer size=" + audioBufferSize
            + ",audioChannels=" + profile.audioChannels
            + ",audioSampleRate=" + profile.audioSampleRate);

        timer.restart();
        audioRecord = new AudioRecord.Builder()
            .setAudioFormat(new AudioFormat.Builder()
                .setChannelMask(channelConfig)
                .setSampleRate(profile.audioSampleRate)
                .setEncoding(audioEncoding)
                .build())
            .setAudioSource(audioSource)
            .setBufferSizeInBytes(audioBufferSize * 2)
            .build();
        timer.mark("build");
        // Recording starts now, during prepare, so samples captured before startEncoding sit in
        // the recorder buffer until decodeAudio begins reading.
        audioRecord.startRecording();
        timer.mark("startRecording");
        timer.stop();
    }

    /**
     * Builds and configures the AVC encoder on the given surface but does not start it;
     * startVideoEncoder does that. It resets all per-recording state first, so it must run before
     * any thread of the new recording.
     */
    public void setupVideoEncoder() {
        Log2.info(logger, "setupMediaCodecVideo");

        resetState();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
            profile.videoFrameWidth, profile.videoFrameHeight);

        // vendor extension color format
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, 2141391876);

        // A capture rate of 0 means "use the profile": with capture rate 0 and profile rate 30,
        // both the capture and frame rate keys get 30.
        int captureRate = source.getCaptureRate() == 0 ? profile.videoFrameRate :
            source.getCaptureRate();

        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, captureRate);
        format.setInteger(MediaFormat.KEY_BIT_RATE,
            VideoUtils.getBitRate(profile, source.getCaptureRate(), captureRate));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, captureRate);

        timer.mark("videoFrameRate:" + profile.videoFrameRate + " CaptureRate:" + source.getCaptureRate());

        // Per MediaFormat, a key-frame interval of 0 requests a stream in which every frame is a
        // key frame.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
            0);

        // The vendor key gets 1 for orientations 90 and 270 and 2 for any other value.
        if (orientation == 90 || orientation == 270) {
            format.setInteger("vendor.qti-ext-enc-preprocess-mirror.flip", 1);
        } else {
            format.setInteger("vendor.qti-ext-enc-preprocess-mirror.flip", 2);
        }

        MediaCodecInfo encoderInfo = findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        try {
            timer.restart();
            videoCodec = MediaCodec.createByCodecName(encoderInfo.getName());
            timer.mark("create MediaCodec");
        } catch (IOException e) {
            throw new IllegalStateException("Video MediaCodec create failed", e);
        }

        videoFormat = format;
        videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        timer.mark("configure");
        // Frames come from this surface rather than from input buffers, which is why only the
        // audio codec is fed by a thread.
        videoCodec.setInputSurface(inputSurface);
        // Set here, before startEncoding, so the audio read loop started later keeps running even
        // before encoding is set.
        videoRunning = true;
    }

    /**
     * Starts decodeAudio on a new thread; the audio encoder must already be started by prepare.
     */
    public void startAudioDecoder() {
        Log2.info(logger, "startAudioDecoder");
        audioDecodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log2.info(logger, "Decoding audio thread starts");
                decodeAudio();
                Log2.info(logger, "Decoding Audio thread completes");
            }
        }, "AudioDecorder Thread");

        audioDecodeThread.start();
    }

    /**
     * Starts encodeAudio on a new thread; the muxer must exist because this thread adds the audio
     * track on the first format change.
     */
    public void startAudioEncoder() {
        Log2.info(logger, "startAudioEncoder");
        audioEncodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log2.info(logger, "Encording audio thread starts");
                encodeAudio();
                Log2.info(logger, "Encording audio thread completes");
            }
        }, "AudioEncoder Thread");

        audioEncodeThread.start();
    }

    /**
     * Requires configure, createMuxer and prepare first. The muxer must exist before the drain
     * threads see format changes. If the audio encoder or recorder is not ready, it releases the
     * muxer and codecs and throws, as setupVideoEncoder does, before any thread starts.
     */
    public void startEncoding() {
        // The order matters: startVideoEncoder sets encoding before the audio threads run, and
        // startTime is taken only once all threads are launched.
        timer.restart();
        if (!waitForAudioPrepare()) {
            releaseMuxer();
            releaseCodecs();
            throw new IllegalStateException("Audio MediaCodec or AudioRecord setup failed");
        }
        timer.mark("waitForAudioPrepare");
        startVideoEncoder();
        timer.mark("startVideoEncoder");
        startAudioDecoder();
        timer.mark("startAudioDecoder");
        startAudioEncoder();
        timer.mark("startAudioEncoder");
        startTime = SystemClock.uptimeMillis();
    }

    /**
     * Called from whichever drain thread adds the second track; muxerStarted is set only after
     * start returns, so no sample is written before it.
     */
    public void startMuxer() {
        Log2.info(logger, "startMediaMuxer");
        timer.restart();
        muxer.start();
        timer.mark("MediaMuxer start");

        muxerStarted = true;
    }

    /**
     * Starts the configured video codec and its drain thread, then sets encoding, which together
     * with paused and muxerStarted lets frames through to the muxer.
     */
    public void startVideoEncoder() {
        Log2.info(logger, "startVideoEncoder");
        videoCodec.start();

        videoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                encodeVideo();
            }
        }, "VideoEncorder Thread");
        videoThread.start();

        encoding = true;
    }

    /**
     * Joins decode, then encode, then video. The muxer is released once all threads have ended.
     */
    public synchronized void waitForThreads() {
        try {
            if (audioDecodeThread != null) {
                timer.restart();
                audioDecodeThread.join();
                timer.mark("join AudioDecodeThread");
            }
            if (audioEncodeThread != null) {
                audioEncodeThread.join();
                timer.mark("join AudioEncodeThread");
            }
            if (videoThread != null) {
                videoThread.join();
                timer.mark("join VideoEncodeThread");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Stop recording failed", e);
        }
        releaseMuxer();
    }

    /**
     * Clears the run flags first so the audio read loop queues its last block with end of stream
     * and the drain loops stop writing; because encoding is now false, buffers drained from here
     * on are released without being written.
     */
    public void stopRecording() {
        Log2.info(logger, "stopRecording");
        timer.stop();
        timer = Tracer2.getInstance().begin("MediaCodecHelper - STOP");
        videoRunning = false;
        encoding = false;
        paused = false;
        if (videoCodec != null) {
            // Makes the surface encoder emit an end-of-stream buffer, which ends encodeVideo
            // without waiting for its stop timeout.
            videoCodec.signalEndOfInputStream();
        }

        // Threads are joined before the codecs are released because the worker loops still call
        // into the codecs until they exit.
        waitForThreads();
        releaseCodecs();
        timer.stop();
    }

    /**
     * Needs configure first, since the container format comes from the profile; location and
     * orientation hints can be set only after this and before the muxer starts.
     */
    public void createMuxer(FileDescriptor fd) {
        Log2.info(logger, "createMediaMuxer");
        try {
            timer.restart();
            muxer = new MediaMuxer(fd, profile.fileFormat);
            timer.mark("create MediaMuxer");
            muxerStarted = false;
        } catch (IOException ioe) {
            throw new IllegalStateException("MediaMuxer create failed", ioe);
        }
    }

    /**
     * In milliseconds: first frame at 1000, last at 11000 and 2000 paused gives 8000.
     */
    public long getRecordedDuration() {
        return lastFrameTime - firstFrameTime - pausedDuration;
    }

    /**
     * Clears flags, track count and timing for a new recording; the codecs, recorder and muxer are
     * left as they are.
     */
    public void resetState() {
        Log2.info(logger, "initCommonVariable");

        videoFinished = false;
        audioFinished = false;
        paused = false;
        videoRunning = false;
        encoding = false;
        muxerStarted = false;
        tracksAdded.set(0);
        videoTrackIndex = 0;
        audioTrackIndex = 0;
        startTime = 0;
        pauseStartTime = 0;
        pausedDuration = 0;
        firstFrameTime = 0;
        lastFrameTime = 0;
    }

    /**
     * Returns 2 when no video frame reached the muxer, 4 when frames were written but the duration
     * works out to 0, and 0 otherwise.
     */
    public int getState() {
        int result = 0;
        if (lastFrameTime == 0) {
            // no frame was written
            result = 2;
        } else if (getRecordedDuration() == 0) {
            result = 4;
        }

        return result;
    }

    /**
     * Only sets the flag and start time; the encoders and recorder keep running, and the drain
     * loops drop their output until resume.
     */
    public void pauseRecording() {
        Log2.info(logger, "pauseVideoRecording");

        paused = true;
        pauseStartTime = SystemClock.uptimeMillis();
    }

    public void releaseCodecs() {
        Log2.info(logger, "releaseMediaCodec");
        // Cleared first so any worker still running stops writing to the muxer.
        encoding = false;

        if (audioRecord != null) {
            Log2.info(logger, "releasing audio recorder");
            timer.restart();
            audioRecord.stop();
            timer.mark("AudioRecord stop");
            audioRecord.release();
            timer.mark("AudioRecord release");
            audioRecord = null;
        }

        if (videoCodec != null) {
            Log2.info(logger, "releasing video encoder");
            try {
                videoCodec.stop();
                timer.mark("VideoEncoder stop");
                videoCodec.release();
                timer.mark("VideoEncoder release");
            } catch (MediaCodec.CodecException e) {
                Log2.warn(logger, "releasing video encoder has exception.");
                videoCodec.release();
            }
            videoCodec = null;
        }

        if (audioCodec != null) {
            Log2.info(logger, "releasing audio encoder");
            audioCodec.stop();
            timer.mark("AudioEncoder stop");
            audioCodec.release();
            timer.mark("AudioEncoder release");
            audioCodec = null;
        }
    }

    /**
     * Adds the length of this pause to the total: paused at 5000 and resumed at 7000 adds 2000 ms,
     * and later pauses keep adding.
     */
    public void resumeRecording() {
        Log2.info(logger, "resumeVideoRecording");

        paused = false;
        startTime = SystemClock.uptimeMillis();
        pausedDuration += startTime - pauseStartTime;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    /**
     * Has an effect only after createMuxer; MediaMuxer takes location hints only before it is
     * started.
     */
    public void setLocation(float latitude, float longitude) {
        if (muxer != null) {
            muxer.setLocation(latitude, longitude);
        }
    }

    /**
     * The muxer hint needs createMuxer first, while the stored value is read by setupVideoEncoder.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (muxer != null) {
            muxer.setOrientationHint(orientation);
        }
    }

    /**
     * Must be called before createMuxer and prepare, since both read the stored profile and
     * setupVideoEncoder also reads the settings and surface.
     */
    public void configure(RecordingConfig source, CamcorderProfile profile, Surface surface) {
        this.profile = profile;
        this.source = source;
        this.inputSurface = surface;
    }

    /**
     * The two audio setups run on their own threads in parallel with the video setup on this
     * thread; startEncoding then polls the two flags. If setupAudioRecorder throws, its flag stays
     * false, so startEncoding fails after its wait.
     */
    public void prepare() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each flag is cleared at the start of its thread, so a flag left from an earlier
                // prepare does not count as ready.
                audioPrepared = false;
                try {
                    setupAudioEncoder();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                audioPrepared = true;
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                videoPrepared = false;
                setupAudioRecorder();
                videoPrepared = true;
            }
        }).start();

        timer.restart();
        // Runs on the caller thread, so an exception from the video setup reaches the caller,
        // while the audio threads may still be running.
        setupVideoEncoder();
        timer.mark("setupMediaCodecVideo");
    }
}
