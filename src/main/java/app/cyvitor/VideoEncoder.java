/*
 * Records from an AVC encoder fed through a Surface into several temporary recordings at once, one
 * per entry of a speed curve, each retimed for its own speed, and when recording ends copies the
 * one recording still chosen into the final output file. The constructors configure and start the
 * encoder and create the final muxer; setSpeedCurve must then be called before start, which
 * launches a worker thread; stop or finish ends the thread and reports errors. The worker drains
 * the encoder in a loop, drops recordings whose time limit the recorded time has passed, reports
 * duration and size, and checks a shared error value after each pass. Caller threads and the
 * worker share the state, pause and error values, the recorded time and the muxer-started flag;
 * state moves only forward through the State enum.
 */
package app.cyvitor;

import android.content.Context;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.Surface;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.util.VideoUtils;
import callback.ErrorCallback;
import callback.ProgressListener;
import speed.PlaybackSpeed;

public class VideoEncoder implements DirectorEngine {
    /**
     * Used by the worker to find the external cache directory that holds the temporary recordings.
     */
    public final Context context;
    public final int frameRate;
    /**
     * Container format passed to the final MediaMuxer and to every temporary MediaMuxerWrapper.
     */
    public final int videoFormat;
    /**
     * Turned true by the first finish call, so the release steps run at most once.
     */
    public final AtomicBoolean releaseRequested = new AtomicBoolean(false);
    /**
     * Lifecycle stage; start and stop change it only by compare-and-set, so a call made in the
     * wrong stage throws instead of proceeding.
     */
    public final AtomicReference<VideoEncoder.State> state = new AtomicReference<>(VideoEncoder.State.UNCONFIGURED);
    /**
     * Written by the worker when something fails and read by stop and finish after the join; a
     * later setValue replaces an earlier one, so the last error set is the one reported.
     */
    public final ObservableValue errorState = new ObservableValue(EngineError.ERROR_NONE);
    /**
     * Set by pause and resume on a caller thread and read by the worker at the top of each loop
     * pass.
     */
    public final ObservableValue pauseState = new ObservableValue(false);
    /**
     * Encoder timestamp of the first frame written, or -1 before one arrives; every written
     * timestamp is made relative to it, and -1 at the end of recording means no frame was
     * recorded.
     */
    public long firstFrameTimeUs = -1L;
    /**
     * Sum of the gaps between frames seen while not paused, in µs; it is compared with the
     * speed-curve limits to decide which temporary recordings expire.
     */
    public long recordedTimeUs = 0L;
    /**
     * Byte budget for the size estimate; -1 turns the size check off.
     */
    public long maxSize = -1L;
    /**
     * Only a positive value triggers onMaxDurationReached.
     */
    public int maxDurationMs = -1;
    /**
     * Final output; it receives no encoder data directly, only a copy of the chosen temporary
     * recording once the loop ends.
     */
    public MediaMuxer muxer;
    public MediaCodec encoder;
    /**
     * Copy of the curve given to setSpeedCurve; start refuses to run while it is null or empty,
     * and finish clears it.
     */
    public SparseArray<Float> speedScript = null;
    public ErrorCallback errorListener;
    public ProgressListener progressListener;
    /**
     * Written through setMuxerStarted; while false the worker releases encoded buffers without
     * writing them.
     */
    public boolean muxerStarted = false;
    public Thread encodingThread;

    /**
     * Checks run in order: profile, surface, a valid descriptor, then encoder setup; any failure
     * throws before the muxer exists. The encoder is already started when the muxer is created.
     */
    public VideoEncoder(Context context, CamcorderProfile camcorderProfile, int frameRate, Surface inputSurface, int videoFormat, FileDescriptor videoFD) throws IOException {
        if (camcorderProfile == null) {
            throw new RuntimeException("camcorderProfile is not available.");
        } else if (inputSurface == null) {
            throw new RuntimeException("inputSurface is not available.");
        } else if (videoFD != null && videoFD.valid()) {
            // When setup fails the encoder has already been stopped and released there, so nothing
            // is left to free.
            if (!this.initVideoEncoder(camcorderProfile, frameRate, inputSurface)) {
                throw new RuntimeException("init VideoEncoder fail.");
            } else {
                this.context = context;
                this.frameRate = frameRate;
                Log.v("CyviTorEngine", "CaptureRate: " + this.frameRate);
                this.videoFormat = videoFormat;
                Log.v("CyviTorEngine", "Video Format: " + this.videoFormat);
                Log.v("CyviTorEngine", "FileDescriptor: " + videoFD.toString());
                this.muxer = new MediaMuxer(videoFD, this.videoFormat);
                // Only a fully built instance reaches CONFIGURED, the one state from which start
                // can begin recording.
                this.setState(VideoEncoder.State.CONFIGURED);
            }
        } else {
            throw new RuntimeException("FileDescriptor is not available.");
        }
    }

    /**
     * Same order of checks as the descriptor constructor, with a non-null path in place of a valid
     * descriptor.
     */
    public VideoEncoder(Context context, CamcorderProfile camcorderProfile, int frameRate, Surface inputSurface, int videoFormat, String videoPath) throws IOException {
        if (camcorderProfile == null) {
            throw new RuntimeException("camcorderProfile is not available.");
        } else if (inputSurface == null) {
            throw new RuntimeException("inputSurface is not available.");
        } else if (videoPath == null) {
            throw new RuntimeException("path is not available.");
        } else if (!this.initVideoEncoder(camcorderProfile, frameRate, inputSurface)) {
            throw new RuntimeException("init VideoEncoder fail.");
        } else {
            this.context = context;
            this.frameRate = frameRate;
            Log.v("CyviTorEngine", "CaptureRate: " + this.frameRate);
            this.videoFormat = videoFormat;
            Log.v("CyviTorEngine", "Video Format: " + this.videoFormat);
            Log.v("CyviTorEngine", "path: " + videoPath);
            this.muxer = new MediaMuxer(videoPath, this.videoFormat);
            this.setState(VideoEncoder.State.CONFIGURED);
        }
    }

    // Sets the muxer-started flag and returns the value that was set.
    public static boolean setMuxerStarted(VideoEncoder videoEncoder, boolean started) {
        // Called by the worker after track setup and after cleanup, and its value gates every
        // sample write in drainEncoder.
        videoEncoder.muxerStarted = started;
        return started;
    }

    /**
     * Returns false instead of throwing so the constructors can choose the exception; on failure
     * any encoder created here is stopped, released and set to null.
     */
    public final boolean initVideoEncoder(CamcorderProfile camcorderProfile, int frameRate, Surface inputSurface) {
        try {
            MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
            int videoBitRate = VideoUtils.getBitRate(camcorderProfile, frameRate, frameRate);
            // Surface color format means frames arrive through the input surface set below, not
            // through input buffers.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // An interval of 0 asks the codec for a stream in which every frame is a key frame.
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0);
            this.encoder = MediaCodec.createEncoderByType("video/avc");
            this.encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The surface must be set after configure and before start, which is the order used
            // here.
            this.encoder.setInputSurface(inputSurface);
            this.encoder.start();
            return true;
        } catch (Exception e) {
            Log.e("CyviTorEngine", "Exception when initVideoEncoder: " + e);
            if (this.encoder != null) {
                this.encoder.stop();
                this.encoder.release();
                this.encoder = null;
            }

            return false;
        }
    }

    @Override
    public void resume() {
        // Outside RECORDING the call does nothing; the worker compares this value with its own
        // paused flag to detect a resume.
        if (this.getState() == VideoEncoder.State.RECORDING) {
            synchronized(this.pauseState) {
                this.pauseState.setValue(false);
            }
        }

    }

    @Override
    public void pause() {
        // Sets the flag the worker reads; frames are still drained while paused but not written,
        // and recordedTimeUs does not grow.
        if (this.getState() == VideoEncoder.State.RECORDING) {
            synchronized(this.pauseState) {
                this.pauseState.setValue(true);
            }
        }

    }

    @Override
    public void setCallback(ErrorCallback listener) {
        this.errorListener = listener;
    }

    @Override
    public void setListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    @Override
    public void setTransitionDuration(long duration) {
        // Transitions are not handled; the value is only logged and dropped.
        Log.e("CyviTorEngine", "Not support variable video transition.");
    }

    @Override
    public void setMaxFileSize(long maxSize) {
        // Read by the worker's size check on each loop pass, so it can change during recording.
        this.maxSize = maxSize;
    }

    @Override
    public void setMaxDuration(int maxDurationMs) {
        this.maxDurationMs = maxDurationMs;
    }

    @Override
    public void setOrientationHint(int orientation) {
        // Forwarded to the final muxer only; the platform muxer accepts these hints before it is
        // started, which here happens only during the final copy.
        if (this.muxer != null) {
            this.muxer.setOrientationHint(orientation);
        }

    }

    @Override
    public void setLocation(float latitude, float longitude) {
        if (this.muxer != null) {
            this.muxer.setLocation(latitude, longitude);
        }

    }

    @Override
    public void setSpeed(float speed) {
        Log.e("CyviTorEngine", "Not support variable video speed.");
    }

    @Override
    public void setSpeedCurve(SparseArray<Float> speedCurve) {
        // Only the first non-empty curve is kept; later calls and null or empty curves are logged
        // and ignored. The stored copy stops later changes by the caller from reaching the worker.
        if (this.speedScript != null) {
            Log.e("CyviTorEngine", "AutoVideoSpeedScript is already set, ignroe.");
        } else if (speedCurve != null && speedCurve.size() != 0) {
            this.speedScript = speedCurve.clone();
            Log.v("CyviTorEngine", "mAutoVieoSpeedScript: " + this.speedScript.toString());
        } else {
            Log.e("CyviTorEngine", "AutoVideoSpeedScript can't be null, ignroe.");
        }

    }

    @Override
    public void start() {
        Log.v("CyviTorEngine", "start E");
        // Without a speed curve the worker would have no recordings to write, so start throws
        // instead.
        if (this.speedScript != null && this.speedScript.size() != 0) {
            boolean success;
            synchronized(this.state) {
                // Only CONFIGURED moves to RECORDING; a second start or a start after stop fails
                // here.
                success = this.state.compareAndSet(VideoEncoder.State.CONFIGURED, VideoEncoder.State.RECORDING);
            }

            if (!success) {
                throw new RuntimeException("State error when start: " + this.state.get());
            } else {
                // Error and pause values are reset before the worker runs so its first pass sees a
                // clean state.
                synchronized(this.errorState) {
                    this.errorState.setValue(EngineError.ERROR_NONE);
                }

                synchronized(this.pauseState) {
                    this.pauseState.setValue(false);
                }

                // All encoder draining, retiming, writing and the final copy run on this thread;
                // its fields are touched only by it, and it ends after the end-of-stream buffer or
                // an error.
                this.encodingThread = new Thread() {
                    // Reused for every dequeue in drainEncoder and again for every sample of the
                    // final copy.
                    public MediaCodec.BufferInfo bufferInfo;
                    public boolean eosSignaled = false;
                    public boolean eosReceived = false;
                    // Offset time of the previous frame, or -1 before any; it is updated even
                    // while paused, so a pause gap is never added to recordedTimeUs.
                    public long lastOffsetTimeUs = -1L;
                    public long timeOffsetUs = 0L;
                    public boolean paused = false;
                    // Set on the first pass after a pause ends and cleared once a frame is
                    // written, so the retiming skips the paused gap.
                    public boolean pendingResume = false;
                    // Keyed by each recording's time limit in µs; keys are added in ascending
                    // order, which the expiry loop relies on.
                    public LongSparseArray<MediaMuxerWrapper> muxers = new LongSparseArray<>();

                    // Writes every available output buffer to all live recordings. When
                    // isEndOfStream is false it returns as soon as the encoder has nothing ready;
                    // when true it signals end of input once and keeps going until a buffer
                    // carries the end-of-stream flag.
                    public final void drainEncoder(boolean isEndOfStream, boolean eosReceived, MediaCodec encoder, MediaCodec.BufferInfo bufferInfo) {
                        if (isEndOfStream && eosReceived) {
                            Log.v("CyviTorEngine", "eos frame already received, return here");
                        } else {
                            // eosSignaled stops a second signalEndOfInputStream on later passes
                            // while stopping.
                            if (isEndOfStream && !this.eosSignaled) {
                                encoder.signalEndOfInputStream();
                                this.eosSignaled = true;
                            }

                            boolean continueDecoding = true;
                            int wait_eos_count = 0;

                            while (continueDecoding) {
                                // Waits up to 10,000 µs (10 ms) for output, which paces the worker
                                // loop while recording.
                                int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000L);
                                switch (encoderStatus) {
                                    // Outside end of stream the drain returns so the caller can
                                    // check pause, expiry and progress again. While stopping it
                                    // keeps waiting for the EOS buffer.
                                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                                        // While stopping, an empty dequeue just tries again, so
                                        // the loop can wait as long as the encoder takes to
                                        // produce end of stream.
                                        if (!isEndOfStream) {
                                            continueDecoding = false;
                                        }
                                        break;
                                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                        Log.v("CyviTorEngine", "INFO_OUTPUT_FORMAT_CHANGED");
                                        // A second format change after the muxers started cannot
                                        // be added as a new track; the error makes the worker loop
                                        // stop on its next check.
                                        if (VideoEncoder.this.muxerStarted) {
                                            Log.e("CyviTorEngine", "format changed twice");
                                            synchronized(VideoEncoder.this.errorState) {
                                                VideoEncoder.this.errorState.setValue(EngineError.ERROR_FORMAT_CHANGE_TWICE);
                                                return;
                                            }
                                        }

                                        MediaFormat newFormat = encoder.getOutputFormat();
                                        boolean muxerAllStarted = true;

                                        // Every recording gets the same track format and is
                                        // started here; the first start failure marks the error
                                        // and leaves the rest unstarted.
                                        for(int trackIndex = 0; trackIndex < this.muxers.size(); ++trackIndex) {
                                            MediaMuxerWrapper muxerWrapper = (MediaMuxerWrapper)this.muxers.valueAt(trackIndex);
                                            if (muxerWrapper.muxer != null) {
                                                muxerWrapper.trackIndex = muxerWrapper.muxer.addTrack(newFormat);
                                            }

                                            try {
                                                try {
                                                    muxerWrapper.muxer.start();
                                                } catch (Exception e) {
                                                    Log.e("MediaMuxerWrapper", "start muxer error: " + muxerWrapper.fileName + ", error: " + e);
                                                    throw e;
                                                }

                                                muxerWrapper.started = true;
                                            } catch (Exception startError) {
                                                Log.e("CyviTorEngine", "start mediaMuxerWrapper error: " + startError);
                                                synchronized(VideoEncoder.this.errorState) {
                                                    VideoEncoder.this.errorState.setValue(EngineError.ERROR_MULTIPLE_MUXER_START_FAIL);
                                                    muxerAllStarted = false;
                                                }
                                                break;
                                            }
                                        }

                                        // muxerStarted becomes true only if every recording
                                        // started, so a failed start also blocks all sample
                                        // writes.
                                        VideoEncoder.setMuxerStarted(VideoEncoder.this, muxerAllStarted);
                                        break;
                                    default:
                                        // Non-negative statuses are output buffer indices; any
                                        // other negative status is only logged.
                                        if (encoderStatus >= 0) {
                                            ByteBuffer encodedData = encoder.getOutputBuffer(encoderStatus);
                                            // Returning without releasing the buffer ends this
                                            // drain; the error value then stops the worker loop.
                                            if (encodedData == null) {
                                                Log.e("CyviTorEngine", "encodedData == null, encoderStatus: " + encoderStatus);
                                                synchronized(VideoEncoder.this.errorState) {
                                                    VideoEncoder.this.errorState.setValue(EngineError.ERROR_OUTPUT_BUFFER_MISSING);
                                                    return;
                                                }
                                            }

                                            // Config data reaches the muxers through the format
                                            // passed to addTrack, so it is not written as a sample.
                                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                                bufferInfo.size = 0;
                                            }

                                            boolean currentMuxerStarted = VideoEncoder.this.muxerStarted;
                                            // After end of input is signaled, more than 15 output
                                            // buffers without the end-of-stream flag make the code
                                            // set the flag itself with an empty size, so the drain
                                            // and the worker loop can finish.
                                            if (this.eosSignaled && wait_eos_count > 15) {
                                                Log.e("CyviTorEngine", "BUFFER_FLAG_END_OF_STREAM never returned, force EOS by app: wait_eos_count = " + wait_eos_count + ", there should be issue on HAL, please check.");
                                                bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                                bufferInfo.size = 0;
                                            }

                                            // Empty buffers and buffers seen before the muxers
                                            // started are released without being written or
                                            // counted.
                                            if (bufferInfo.size != 0 && VideoEncoder.this.muxerStarted) {
                                                if (VideoEncoder.this.firstFrameTimeUs == -1L) {
                                                    // Fires once per recording session: the first
                                                    // written frame fixes the time origin and notifies
                                                    // the progress listener.
                                                    this.timeOffsetUs = System.nanoTime() / 1000L - bufferInfo.presentationTimeUs;
                                                    VideoEncoder.this.firstFrameTimeUs = bufferInfo.presentationTimeUs;
                                                    if (VideoEncoder.this.progressListener != null) {
                                                        VideoEncoder.this.progressListener.onFirstFrameArrived();
                                                    }
                                                }

                                                long orig = bufferInfo.presentationTimeUs;
                                                // Example: a first frame at 5,000,000 µs gives
                                                // offset 0; the next at 5,033,333 µs gives 33,333.
                                                long offsetPresentationTimeUs = orig - VideoEncoder.this.firstFrameTimeUs;
                                                bufferInfo.presentationTimeUs = offsetPresentationTimeUs;
                                                // While paused the frame is dropped, but
                                                // lastOffsetTimeUs still advances below, so on
                                                // resume the gap is measured from the last paused
                                                // frame.
                                                if (!this.paused) {
                                                    if (offsetPresentationTimeUs >= 0L) {
                                                        // Example: offsets 0 then 33,333 add 1 and then
                                                        // 33,334, since lastOffsetTimeUs starts at -1.
                                                        VideoEncoder.this.recordedTimeUs += offsetPresentationTimeUs - this.lastOffsetTimeUs;
                                                        long videoFrameTimesteampUs = offsetPresentationTimeUs;

                                                        for(int i = 0; i < this.muxers.size(); ++i) {
                                                            MediaMuxerWrapper muxerWrapper = (MediaMuxerWrapper)this.muxers.valueAt(i);
                                                            // speed is compared with PlaybackSpeed values below.
                                                            float muxerWrapperSpeed = muxerWrapper.speed;
                                                            boolean shouldWriteVideoFrame = true;
                                                            // With lastSourceTimeUs at -1 no retiming is done and the
                                                            // frame keeps its offset time. The assignment below
                                                            // then sets lastSourceTimeUs, so later frames are retimed.
                                                            if (muxerWrapper.lastSourceTimeUs != -1L) {
                                                                // On resume the last frame seen during the pause
                                                                // becomes the source reference, so the output time
                                                                // advances by one normal gap instead of the whole
                                                                // pause.
                                                                if (this.pendingResume) {
                                                                    muxerWrapper.lastSourceTimeUs = this.lastOffsetTimeUs;
                                                                }

                                                                long sampleTimeUs = offsetPresentationTimeUs - muxerWrapper.lastSourceTimeUs;
                                                                // At SPEED_1X with a frame rate of 30 the source gap
                                                                // is kept as is; at SPEED_1X with any other frame
                                                                // rate the fast-motion branch below runs instead.
                                                                if (muxerWrapperSpeed == PlaybackSpeed.SPEED_1X.getValue() && VideoEncoder.this.frameRate == 30) {
                                                                    bufferInfo.presentationTimeUs = muxerWrapper.lastOutputTimeUs + sampleTimeUs;
                                                                } else if (muxerWrapperSpeed < PlaybackSpeed.SPEED_1X.getValue()) {
                                                                    // slow motion: stretch the frame delta
                                                                    sampleTimeUs = (int)(sampleTimeUs * (PlaybackSpeed.SPEED_1X.getValue() / muxerWrapperSpeed));
                                                                    bufferInfo.presentationTimeUs = muxerWrapper.lastOutputTimeUs + sampleTimeUs;
                                                                } else {
                                                                    // fast motion: skip frames arriving before the scaled frame interval
                                                                    long expectSampleTimeUs = (long)(33333.0F * muxerWrapperSpeed);
                                                                    // The 3,000 µs margin lets a frame that arrives
                                                                    // slightly early still be written instead of waiting
                                                                    // for the next one.
                                                                    if (sampleTimeUs < expectSampleTimeUs && expectSampleTimeUs - sampleTimeUs >= 3000L) {
                                                                        shouldWriteVideoFrame = false;
                                                                    } else {
                                                                        // The reference moves to the ideal slot, not the
                                                                        // actual frame time, so timing jitter does not build
                                                                        // up over many frames.
                                                                        videoFrameTimesteampUs = muxerWrapper.lastSourceTimeUs + expectSampleTimeUs;
                                                                        bufferInfo.presentationTimeUs = muxerWrapper.lastOutputTimeUs + 33333L;
                                                                    }
                                                                }
                                                            }

                                                            if (shouldWriteVideoFrame) {
                                                                // lastSourceTimeUs keeps the source time of the last
                                                                // written frame (its ideal slot in fast motion), and
                                                                // lastOutputTimeUs keeps that frame's output time. The
                                                                // next frame's delta is measured from both.
                                                                muxerWrapper.lastSourceTimeUs = videoFrameTimesteampUs;
                                                                muxerWrapper.lastOutputTimeUs = bufferInfo.presentationTimeUs;
                                                                // The window is set again for each recording so
                                                                // every write reads the same bytes of the shared
                                                                // buffer.
                                                                encodedData.position(bufferInfo.offset);
                                                                encodedData.limit(bufferInfo.offset + bufferInfo.size);
                                                                if (muxerWrapper.muxer == null) {
                                                                    Log.w("MediaMuxerWrapper", "ignore writeVideoSampleData, muxer not valid.");
                                                                } else if (muxerWrapper.trackIndex != -1) {
                                                                    muxerWrapper.muxer.writeSampleData(muxerWrapper.trackIndex, encodedData, bufferInfo);
                                                                    // bytesWritten totals the bytes written and feeds
                                                                    // the size estimate; framesWritten counts the frames
                                                                    // written.
                                                                    muxerWrapper.bytesWritten += (long)bufferInfo.size;
                                                                    ++muxerWrapper.framesWritten;
                                                                    // Keeps bufferSize at the largest sample plus 8,192
                                                                    // bytes; example: a 50,000-byte sample raises it to
                                                                    // 58,192. The final copy sizes its read buffer from
                                                                    // this.
                                                                    if (bufferInfo.size + 8192 > muxerWrapper.bufferSize) {
                                                                        muxerWrapper.bufferSize = bufferInfo.size + 8192;
                                                                        Log.v("MediaMuxerWrapper", "increase mMaxBufferSize to: " + muxerWrapper.bufferSize);
                                                                    }
                                                                } else {
                                                                    Log.w("MediaMuxerWrapper", "ignore writeVideoSampleData, video track not valid.");
                                                                }
                                                            }
                                                        }

                                                        // Cleared only after a frame has been handled with
                                                        // the resume reference, so a resume with no frame
                                                        // yet written stays pending.
                                                        this.pendingResume = false;
                                                    } else {
                                                        Log.e("CyviTorEngine", "offsetPresentationTimeUs < 0 after offset: = " + offsetPresentationTimeUs);
                                                    }
                                                }

                                                this.lastOffsetTimeUs = offsetPresentationTimeUs;
                                            }

                                            // Every dequeued index is released exactly once,
                                            // whether or not it was written.
                                            encoder.releaseOutputBuffer(encoderStatus, false);
                                            // eosReceived also ends the encoding loop.
                                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                                // End of stream while not stopping is logged but
                                                // still ends the worker loop.
                                                if (!isEndOfStream) {
                                                    Log.w("CyviTorEngine", "reached end of stream unexpectedly");
                                                }

                                                this.eosReceived = true;
                                                continueDecoding = false;
                                            }

                                            // Counts output buffers after the signal, feeding the
                                            // forced end-of-stream check above; the count restarts
                                            // on each drain call.
                                            if (this.eosSignaled && !this.eosReceived) {
                                                ++wait_eos_count;
                                            }
                                        } else {
                                            Log.w("CyviTorEngine", "unexpected result from dequeueOutputBuffer: " + encoderStatus);
                                        }
                                }
                            }

                        }
                    }

                    @Override
                    public void run() {
                        // Each session writes its temporary recordings into a new directory named
                        // from the current time in milliseconds.
                        String videoOutputDirPath = VideoEncoder.this.context.getExternalCacheDir().getAbsolutePath() + File.separator + System.currentTimeMillis();
                        File videoOutputDir = new File(videoOutputDirPath);
                        if (!videoOutputDir.exists()) {
                            videoOutputDir.mkdirs();
                        }

                        boolean muxerOk = true;

                        for(int index = 0; index < VideoEncoder.this.speedScript.size(); ++index) {
                            // Example: a curve key of 10 becomes a limit of 10,000,000 µs of
                            // recorded time.
                            long key = (long)VideoEncoder.this.speedScript.keyAt(index) * 1000000L;
                            float speed = (Float)VideoEncoder.this.speedScript.valueAt(index);

                            try {
                                // One temporary recording per curve entry, built with that entry's
                                // speed, the session directory and the output container format.
                                MediaMuxerWrapper mediaMuxerWrapper = new MediaMuxerWrapper(speed, videoOutputDirPath, VideoEncoder.this.videoFormat);
                                this.muxers.append(key, mediaMuxerWrapper);
                            } catch (Exception e) {
                                muxerOk = false;
                                Log.e("CyviTorEngine", "mediaMuxerWrapper added fail: max_record_timeus = " + key + ", speed = " + speed + ", e = " + e);
                                EngineError fail = EngineError.ERROR_MULTIPLE_MUXER_INIT_FAIL;
                                synchronized(VideoEncoder.this.errorState) {
                                    VideoEncoder.this.errorState.setValue(fail);
                                }

                                // Setup failures reach the error listener right away; stop will
                                // also throw because the error value is set.
                                if (VideoEncoder.this.errorListener != null) {
                                    VideoEncoder.this.errorListener.onError(fail.code);
                                }
                                break;
                            }
                        }

                        // With any recording failing to set up, the ones already made are deleted
                        // and released and the worker ends without draining the encoder.
                        if (!muxerOk) {
                            for(int i = 0; i < this.muxers.size(); ++i) {
                                MediaMuxerWrapper muxerWrapper = (MediaMuxerWrapper)this.muxers.valueAt(i);
                                if (muxerWrapper.filePath != null) {
                                    (new File(muxerWrapper.filePath)).delete();
                                }

                                try {
                                    muxerWrapper.release();
                                } catch (Exception e) {
                                    Log.e("CyviTorEngine", "release mediaMuxerWrapper error: " + e);
                                }
                            }

                            this.muxers.clear();
                        } else {
                            // The flag is reset so no sample is written before this session's
                            // format-change handling starts the muxers.
                            VideoEncoder.setMuxerStarted(VideoEncoder.this, false);
                            this.bufferInfo = new MediaCodec.BufferInfo();
                            MediaMuxerWrapper externalMediaMuxerWrapper = null;

                            // Runs until end of input was signaled and the end-of-stream buffer
                            // received, or until the error check below breaks out.
                            while(!this.eosSignaled || !this.eosReceived) {
                                // True once stop or finish has moved the state to STOPPING; it is
                                // passed to drainEncoder as its end-of-stream flag.
                                boolean continueEncoding = VideoEncoder.this.getState() == VideoEncoder.State.STOPPING;
                                boolean curPaused;
                                synchronized(VideoEncoder.this.pauseState) {
                                    curPaused = (Boolean)VideoEncoder.this.pauseState.value;
                                }

                                // A change from paused to not paused between passes marks a
                                // pending resume for the retiming.
                                if (!curPaused && this.paused) {
                                    this.pendingResume = true;
                                }

                                this.paused = curPaused;
                                this.drainEncoder(continueEncoding, this.eosReceived, VideoEncoder.this.encoder, this.bufferInfo);
                                List<Long> keysToBeRemoved = new ArrayList<>();
                                List<MediaMuxerWrapper> expiredMediaMuxerWrapper = new ArrayList<>();

                                // Walks the limits in ascending order and expires each recording
                                // whose limit recordedTimeUs has passed; it stops at the first one
                                // still within its limit or at the last one, which is never
                                // expired. Example: limits 10, 20 and 30 s with 15 s recorded
                                // expire the first and select the second.
                                for(int i = 0; i < this.muxers.size(); ++i) {
                                    // The recording where the walk stops becomes the one reported
                                    // on and later copied to the final output.
                                    externalMediaMuxerWrapper = (MediaMuxerWrapper)this.muxers.valueAt(i);
                                    if (i >= this.muxers.size() - 1) {
                                        break;
                                    }

                                    long maxDuration = this.muxers.keyAt(i);
                                    if (VideoEncoder.this.recordedTimeUs <= maxDuration) {
                                        break;
                                    }

                                    keysToBeRemoved.add(maxDuration);
                                    expiredMediaMuxerWrapper.add(externalMediaMuxerWrapper);
                                }

                                // Expired entries are removed on this thread before the next
                                // drain, so no later frame is written to them.
                                if (keysToBeRemoved.size() > 0) {
                                    for(int i = 0; i < keysToBeRemoved.size(); ++i) {
                                        this.muxers.remove((Long)keysToBeRemoved.get(i));
                                    }
                                }

                                // Stopping, deleting and releasing expired recordings runs on a
                                // separate thread so the encoder loop keeps draining.
                                if (expiredMediaMuxerWrapper.size() > 0) {
                                    (new Thread() {
                                        @Override
                                        public void run() {
                                            for(int i = 0; i < expiredMediaMuxerWrapper.size(); ++i) {
                                                MediaMuxerWrapper mediaMuxerWrapper = (MediaMuxerWrapper)expiredMediaMuxerWrapper.get(i);

                                                try {
                                                    mediaMuxerWrapper.stop();
                                                } catch (Exception e) {
                                                    Log.e("CyviTorEngine", "stop expiredMuxerWrapper error: " + e);
                                                }

                                                if (mediaMuxerWrapper.filePath != null) {
                                                    (new File(mediaMuxerWrapper.filePath)).delete();
                                                }

                                                try {
                                                    mediaMuxerWrapper.release();
                                                } catch (Exception e) {
                                                    Log.e("CyviTorEngine", "release expiredMuxerWrapper error: " + e);
                                                }
                                            }

                                        }
                                    }).start();
                                }

                                if (VideoEncoder.this.progressListener != null) {
                                    if (externalMediaMuxerWrapper != null) {
                                        // lastOutputTimeUs is the last output time; adding one 33333
                                        // µs frame gives the length, rounded to whole
                                        // milliseconds. Example: 4,966,617 plus 33333 gives
                                        // 4,999,950, reported as 5000 ms.
                                        long currentDurationUs = (long)Math.round((float)(externalMediaMuxerWrapper.lastOutputTimeUs + 33333L) / 1000.0F) * 1000L;
                                        VideoEncoder.this.progressListener.updateDuration(currentDurationUs / 1000L);
                                        // onMaxDurationReached is called again on each pass while
                                        // the length stays at or above the limit.
                                        if (VideoEncoder.this.maxDurationMs > 0 && currentDurationUs / 1000L >= (long)VideoEncoder.this.maxDurationMs) {
                                            VideoEncoder.this.progressListener.onMaxDurationReached();
                                        }
                                    }

                                    if (VideoEncoder.this.maxSize != -1L) {
                                        long totalSize = 0L;

                                        // The selected recording's bytes count twice, matching the
                                        // later copy of that file into the final output; the
                                        // others count once.
                                        for(int i = 0; i < this.muxers.size(); ++i) {
                                            MediaMuxerWrapper tempMediaMuxerWrapper = (MediaMuxerWrapper)this.muxers.valueAt(i);
                                            if (externalMediaMuxerWrapper != null && tempMediaMuxerWrapper.equals(externalMediaMuxerWrapper)) {
                                                totalSize += tempMediaMuxerWrapper.bytesWritten * 2L;
                                            } else {
                                                totalSize += tempMediaMuxerWrapper.bytesWritten;
                                            }
                                        }

                                        long availableSpace = VideoEncoder.this.maxSize - totalSize;
                                        // At or over the budget only onMaxFileSizeReached is
                                        // called; below it the listener gets the bytes left. Both
                                        // repeat on each pass.
                                        if (totalSize >= VideoEncoder.this.maxSize) {
                                            VideoEncoder.this.progressListener.onMaxFileSizeReached();
                                        } else {
                                            VideoEncoder.this.progressListener.updateFileSize(availableSpace);
                                        }
                                    }
                                }

                                EngineError currentError;
                                synchronized(VideoEncoder.this.errorState) {
                                    currentError = (EngineError)VideoEncoder.this.errorState.value;
                                }

                                // Errors set during draining reach the error listener here and end
                                // the loop; muxerOk false then skips the final copy.
                                if (muxerOk && currentError != EngineError.ERROR_NONE) {
                                    Log.e("CyviTorEngine", "encoding error occurred: " + currentError);
                                    if (VideoEncoder.this.errorListener != null) {
                                        VideoEncoder.this.errorListener.onError(currentError.code);
                                    }

                                    muxerOk = false;
                                    externalMediaMuxerWrapper = null;
                                    break;
                                }
                            }

                            if (muxerOk) {
                                EngineError currentError;
                                synchronized(VideoEncoder.this.errorState) {
                                    currentError = (EngineError)VideoEncoder.this.errorState.value;
                                }

                                // A session that ends without any written frame is treated as a
                                // failure, so stop throws.
                                if (currentError == EngineError.ERROR_NONE && VideoEncoder.this.firstFrameTimeUs == -1L) {
                                    Log.e("CyviTorEngine", "No frame recorded since start().");
                                    EngineError fail = EngineError.ERROR_NO_FRAME;
                                    synchronized(VideoEncoder.this.errorState) {
                                        VideoEncoder.this.errorState.setValue(fail);
                                        muxerOk = false;
                                        externalMediaMuxerWrapper = null;
                                    }
                                }
                            }

                            String selectedVideoFilePath = null;
                            long selectedVideoFrameCount = 0L;
                            int selectedMaxBufferSize = 0;
                            // The file path, frame count and largest buffer size are taken from
                            // the selected recording before the wrappers are stopped and released.
                            if (muxerOk) {
                                if (externalMediaMuxerWrapper != null) {
                                    selectedVideoFilePath = externalMediaMuxerWrapper.filePath;
                                    selectedVideoFrameCount = externalMediaMuxerWrapper.framesWritten;
                                    selectedMaxBufferSize = externalMediaMuxerWrapper.bufferSize;
                                } else {
                                    Log.e("CyviTorEngine", "selectedWrapper not available");
                                    EngineError fail = EngineError.ERROR_FINAL_WRAPPER_NOT_AVAILABLE;
                                    synchronized(VideoEncoder.this.errorState) {
                                        VideoEncoder.this.errorState.setValue(fail);
                                        muxerOk = false;
                                    }
                                }
                            }

                            List<MediaMuxerWrapper> unusedMuxerWrapper = new ArrayList<>();
                            boolean canRemoveOutputDir = true;

                            // Every remaining recording is stopped; only the selected one is
                            // released on this thread, so its file is complete before the copy
                            // below reads it.
                            for(int i = 0; i < this.muxers.size(); ++i) {
                                MediaMuxerWrapper tempMediaMuxerWrapper = (MediaMuxerWrapper)this.muxers.valueAt(i);

                                try {
                                    tempMediaMuxerWrapper.stop();
                                } catch (Exception e) {
                                    Log.e("CyviTorEngine", "stop mediaMuxerWrapper error: " + e);
                                }

                                if (externalMediaMuxerWrapper != null && tempMediaMuxerWrapper.equals(externalMediaMuxerWrapper)) {
                                    try {
                                        tempMediaMuxerWrapper.release();
                                    } catch (Exception e) {
                                        Log.e("CyviTorEngine", "release unusedMuxerWrapper error: " + e);
                                    }
                                    // the selected file still lives in the output dir
                                    canRemoveOutputDir = false;
                                } else {
                                    unusedMuxerWrapper.add(tempMediaMuxerWrapper);
                                }
                            }

                            // Clearing the map and the flag leaves the worker state empty for the
                            // encoder flush at the end.
                            this.muxers.clear();
                            VideoEncoder.setMuxerStarted(VideoEncoder.this, false);
                            // The other recordings are released and their files deleted off this
                            // thread; the directory is removed here only when no selected file
                            // remains in it.
                            if (unusedMuxerWrapper.size() > 0) {
                                final boolean removeOutputDir = canRemoveOutputDir;
                                (new Thread() {
                                    @Override
                                    public void run() {
                                        for(int i = 0; i < unusedMuxerWrapper.size(); ++i) {
                                            MediaMuxerWrapper mediaMuxerWrapper = (MediaMuxerWrapper)unusedMuxerWrapper.get(i);

                                            try {
                                                mediaMuxerWrapper.release();
                                            } catch (Exception e) {
                                                Log.e("CyviTorEngine", "release unusedMuxerWrapper error: " + e);
                                            }

                                            if (mediaMuxerWrapper.filePath != null) {
                                                (new File(mediaMuxerWrapper.filePath)).delete();
                                            }
                                        }

                                        if (removeOutputDir && videoOutputDir.exists()) {
                                            videoOutputDir.delete();
                                        }

                                    }
                                }).start();
                            }

                            if (selectedVideoFilePath != null) {
                                if (VideoEncoder.this.muxer != null) {
                                    MediaExtractor mediaExtractor = null;

                                    // copy the selected temporary recording into the final muxer
                                    try {
                                        mediaExtractor = new MediaExtractor();
                                        mediaExtractor.setDataSource(selectedVideoFilePath);
                                        int trackCount = mediaExtractor.getTrackCount();
                                        Map<Integer, Integer> indexMap = new HashMap<>();

                                        // Every track in the temporary file is selected and added
                                        // to the final muxer with its own format; indexMap turns
                                        // extractor track numbers into muxer track numbers.
                                        for(int i = 0; i < trackCount; ++i) {
                                            mediaExtractor.selectTrack(i);
                                            MediaFormat format = mediaExtractor.getTrackFormat(i);
                                            int track = VideoEncoder.this.muxer.addTrack(format);
                                            indexMap.put(i, track);
                                        }

                                        boolean muxerStarted = false;
                                        // Sized from the largest sample written plus its margin,
                                        // which must also cover the read offset used below.
                                        ByteBuffer buffer = ByteBuffer.allocate(selectedMaxBufferSize);

                                        try {
                                            // A start failure sets the error and skips the copy,
                                            // but the extractor is still released in the finally
                                            // block.
                                            VideoEncoder.this.muxer.start();
                                            muxerStarted = true;
                                        } catch (Exception e) {
                                            Log.e("CyviTorEngine", "start muxer error: " + e);
                                            muxerStarted = false;
                                            synchronized(VideoEncoder.this.errorState) {
                                                VideoEncoder.this.errorState.setValue(EngineError.ERROR_CLONE_FINAL_VIDEO);
                                            }
                                        }

                                        if (muxerStarted) {
                                            try {
                                                mediaExtractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                            } catch (Exception e) {
                                                Log.e("CyviTorEngine", "seekTo 0 error: selectedVideoFilePath = " + selectedVideoFilePath + ", trace = " + Log.getStackTraceString(e));
                                            }

                                            boolean eof = false;
                                            int decodedFrameCount = 0;

                                            while(true) {
                                                if (eof) {
                                                    try {
                                                        VideoEncoder.this.muxer.stop();
                                                    } catch (Exception e) {
                                                        Log.e("CyviTorEngine", "stop muxer error: " + e);
                                                        synchronized(VideoEncoder.this.errorState) {
                                                            VideoEncoder.this.errorState.setValue(EngineError.ERROR_MUXER_STOP_FAIL);
                                                        }
                                                    }
                                                    break;
                                                }

                                                // Samples are read into the buffer starting at byte
                                                // 100, and bufferInfo.offset is set to the same
                                                // value so writeSampleData reads from that position.
                                                int offset = 100;
                                                this.bufferInfo.offset = offset;

                                                try {
                                                    this.bufferInfo.size = mediaExtractor.readSampleData(buffer, offset);
                                                } catch (IllegalArgumentException e) {
                                                    Log.e("CyviTorEngine", "readSampleData error: selectedVideoFilePath = " + selectedVideoFilePath + ", selectedVideoFrameCount = " + selectedVideoFrameCount + ", selectedMaxBufferSize = " + selectedMaxBufferSize + ", trying read frame count = " + (decodedFrameCount + 1) + ", offset = " + offset + ", trace = " + Log.getStackTraceString(e));
                                                    this.bufferInfo.size = -1;
                                                    EngineError fail = EngineError.ERROR_CLONE_FINAL_VIDEO;
                                                    synchronized(VideoEncoder.this.errorState) {
                                                        VideoEncoder.this.errorState.setValue(fail);
                                                    }
                                                }

                                                // A negative size is the extractor's end of data;
                                                // the next pass stops the final muxer.
                                                if (this.bufferInfo.size < 0) {
                                                    this.bufferInfo.size = 0;
                                                    eof = true;
                                                } else {
                                                    this.bufferInfo.presentationTimeUs = mediaExtractor.getSampleTime();
                                                    this.bufferInfo.flags = mediaExtractor.getSampleFlags();
                                                    int trackIndex = mediaExtractor.getSampleTrackIndex();
                                                    // Timestamps and flags come from the temporary file,
                                                    // so the retimed values written during recording
                                                    // carry over unchanged.
                                                    VideoEncoder.this.muxer.writeSampleData((Integer)indexMap.get(trackIndex), buffer, this.bufferInfo);
                                                    mediaExtractor.advance();
                                                    ++decodedFrameCount;
                                                }
                                            }
                                        }
                                    } catch (IOException e) {
                                        Log.e("CyviTorEngine", "ERROR_CLONE_FINAL_VIDEO: " + e);
                                        EngineError fail = EngineError.ERROR_CLONE_FINAL_VIDEO;
                                        synchronized(VideoEncoder.this.errorState) {
                                            VideoEncoder.this.errorState.setValue(fail);
                                        }
                                    } finally {
                                        if (mediaExtractor != null) {
                                            mediaExtractor.release();
                                        }

                                    }
                                } else {
                                    Log.e("CyviTorEngine", "muxer is not available.");
                                    EngineError fail = EngineError.ERROR_CLONE_FINAL_VIDEO;
                                    synchronized(VideoEncoder.this.errorState) {
                                        VideoEncoder.this.errorState.setValue(fail);
                                    }
                                }

                                // The temporary file and the session directory are deleted on
                                // another thread, whether the copy succeeded or not.
                                final String selectedFilePath = selectedVideoFilePath;
                                (new Thread() {
                                    @Override
                                    public void run() {
                                        (new File(selectedFilePath)).delete();
                                        if (videoOutputDir.exists()) {
                                            videoOutputDir.delete();
                                        }

                                    }
                                }).start();
                            } else if (muxerOk) {
                                Log.e("CyviTorEngine", "selectedVideoFilePath is not available.");
                                EngineError fail = EngineError.ERROR_CLONE_FINAL_VIDEO;
                                synchronized(VideoEncoder.this.errorState) {
                                    VideoEncoder.this.errorState.setValue(fail);
                                }
                            }

                            this.bufferInfo = null;

                            try {
                                // Flushing drops any pending encoder buffers; a failure is only
                                // logged, and finish later stops and releases the encoder.
                                VideoEncoder.this.encoder.flush();
                            } catch (Exception e) {
                                Log.e("CyviTorEngine", "Video Encoder flush error: " + e);
                            }

                        }
                    }
                };
                this.encodingThread.start();
                Log.v("CyviTorEngine", "start X");
            }
        } else {
            Log.e("CyviTorEngine", "start fail: AutoVieoSpeedScript is not set.");
            throw new RuntimeException("start fail: AutoVieoSpeedScript is not set.");
        }
    }

    /**
     * Blocks until the worker thread ends. Throws without waiting when not RECORDING; after the
     * join the state becomes DONE and any recorded error is thrown.
     */
    @Override
    public void stop() {
        Log.v("CyviTorEngine", "stop E");
        boolean success;
        synchronized(this.state) {
            // The change to STOPPING is what makes the worker signal end of input, so the join
            // below can finish.
            success = this.state.compareAndSet(VideoEncoder.State.RECORDING, VideoEncoder.State.STOPPING);
        }

        if (!success) {
            throw new RuntimeException("State error when stop: " + this.state.get());
        } else if (this.encodingThread == null) {
            throw new RuntimeException("Encoding Thread never start.");
        } else {
            RuntimeException e = null;

            try {
                this.encodingThread.join();
            } catch (InterruptedException ex) {
                Log.e("CyviTorEngine", "Encoding Thread.join error: " + ex);
                e = new RuntimeException("Encoding Thread.join error: " + ex);
                this.encodingThread = null;
            } finally {
                this.encodingThread = null;
            }

            // Pause is cleared so a stopped engine never reports itself as paused.
            synchronized(this.pauseState) {
                this.pauseState.setValue(false);
            }

            // The state is DONE before any error is thrown, so a failed recording cannot be
            // stopped again.
            this.setState(VideoEncoder.State.DONE);
            EngineError errorState;
            synchronized(this.errorState) {
                errorState = (EngineError)this.errorState.value;
            }

            // An error recorded by the worker replaces a join interruption as the exception
            // thrown.
            if (errorState != EngineError.ERROR_NONE) {
                e = new RuntimeException("Error when recording: " + errorState);
            }

            if (e != null) {
                throw e;
            } else {
                Log.v("CyviTorEngine", "stop X");
            }
        }
    }

    /**
     * Runs once; later calls do nothing. If still recording it stops first. It then releases the
     * encoder and output muxer and resets the limits, and only then throws a stop error as stop()
     * does.
     */
    @Override
    public void finish() {
        boolean releaseDone;
        synchronized(this.releaseRequested) {
            // getAndSet returns the old value, so only the first caller sees false and runs the
            // release.
            releaseDone = this.releaseRequested.getAndSet(true);
        }

        if (!releaseDone) {
            Log.v("CyviTorEngine", "release E");
            boolean success;
            RuntimeException stopError = null;
            // Same steps as stop, but the error is kept and thrown only after the encoder and
            // muxer are released.
            if (this.getState() == VideoEncoder.State.RECORDING) {
                Log.v("CyviTorEngine", "stop E");
                synchronized(this.state) {
                    success = this.state.compareAndSet(VideoEncoder.State.RECORDING, VideoEncoder.State.STOPPING);
                }

                // These two checks throw before anything is released, and releaseRequested is
                // already true, so a later finish does nothing.
                if (!success) {
                    throw new RuntimeException("State error when stop: " + this.state.get());
                }

                if (this.encodingThread == null) {
                    throw new RuntimeException("Encoding Thread never start.");
                }

                RuntimeException e = null;

                try {
                    this.encodingThread.join();
                } catch (InterruptedException ex) {
                    Log.e("CyviTorEngine", "Encoding Thread.join error: " + ex);
                    e = new RuntimeException("Encoding Thread.join error: " + ex);
                    this.encodingThread = null;
                } finally {
                    this.encodingThread = null;
                }

                synchronized(this.pauseState) {
                    this.pauseState.setValue(false);
                }

                this.setState(VideoEncoder.State.DONE);
                EngineError errorState;
                synchronized(this.errorState) {
                    errorState = (EngineError)this.errorState.value;
                }

                if (errorState != EngineError.ERROR_NONE) {
                    e = new RuntimeException("Error when recording: " + errorState);
                }

                if (e != null) {
                    stopError = e;
                }

                Log.v("CyviTorEngine", "stop X");
            }

            // The encoder is stopped and released only here, after the worker has ended, so the
            // worker never uses a released codec.
            if (this.encoder != null) {
                this.encoder.stop();
                this.encoder.release();
                this.encoder = null;
            }

            if (this.muxer != null) {
                // The final muxer is released without stop; a successful copy has already stopped
                // it.
                this.muxer.release();
            }

            if (this.speedScript != null) {
                this.speedScript.clear();
                this.speedScript = null;
            }

            // Listeners and limits are cleared so no callback reaches the caller after release.
            this.setState(VideoEncoder.State.RELEASED);
            this.errorListener = null;
            this.progressListener = null;
            this.maxSize = -1L;
            this.maxDurationMs = -1;
            Log.v("CyviTorEngine", "release X");
            if (stopError != null) {
                throw stopError;
            }
        }

    }

    public final VideoEncoder.State getState() {
        // Reads and writes of the state lock the same object as the compare-and-set transitions,
        // so they never interleave with one.
        synchronized(this.state) {
            return this.state.get();
        }
    }

    public final void setState(VideoEncoder.State state) {
        synchronized(this.state) {
            this.state.set(state);
        }

    }

    /**
     * Order of the lifecycle: CONFIGURED after construction, RECORDING after start, STOPPING
     * during stop or finish, DONE after the worker ends, RELEASED after finish. UNCONFIGURED is
     * only the initial value before the constructor finishes.
     */
    public static enum State {
        UNCONFIGURED,
        CONFIGURED,
        RECORDING,
        STOPPING,
        DONE,
        RELEASED;
    }
}
