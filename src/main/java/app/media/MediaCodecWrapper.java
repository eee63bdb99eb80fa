/*
 * Wraps a started MediaCodec encoder and moves data through it using the buffer-array API. Input
 * bytes are copied into codec input buffers, and encoded output comes back either as a
 * format-change signal or as BufferWrap objects. The wrapper keeps a queue of the input indices it
 * currently owns. Only the draining loops at the start of updateOutputFormat and
 * dequeueEncodedBuffer fill that queue, so one of them must run before queueInput can succeed. A
 * usual order is createEncoder, repeated queue and dequeue calls, dequeueLastOutputBuffer after
 * end of stream, then release. No method is synchronized, so calls from several threads need
 * outside coordination.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

public class MediaCodecWrapper {
    /**
     * Set to null by release; only flush and release check for that.
     */
    private MediaCodec codec;
    /**
     * Filled from the started codec and indexed by the indices the codec hands out; queueInput
     * writes into these buffers directly.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    /**
     * Stays null until a dequeue call sees INFO_OUTPUT_FORMAT_CHANGED, so getFormat returns null
     * before that.
     */
    private MediaFormat format;
    private MediaCodec.BufferInfo[] outputBufferInfos;
    /**
     * Input indices dequeued from the codec but not yet submitted back; the wrapper owns those
     * buffers until queueInput uses them.
     */
    private Queue<Integer> availableInputIndices;
    private Queue<Integer> pendingOutputIndices;
    private String tag;

    /**
     * start must come before getInputBuffers and getOutputBuffers, because the codec hands out its
     * buffer arrays only once running; the codec passed in must therefore already be configured.
     */
    public MediaCodecWrapper(MediaCodec codec, String tag) {
        this.tag = tag;
        Log.i("MediaCodecWrapper", "[" + this.tag + "] construct MediaCodecWrapper");
        this.codec = codec;
        this.codec.start();
        inputBuffers = this.codec.getInputBuffers();
        outputBuffers = this.codec.getOutputBuffers();
        outputBufferInfos = new MediaCodec.BufferInfo[outputBuffers.length];
        availableInputIndices = new ArrayDeque<>(outputBuffers.length);
        pendingOutputIndices = new ArrayDeque<>(inputBuffers.length);
        pendingOutputIndices.clear();
    }

    /**
     * codecName is a MIME type given to createEncoderByType and is also used as the log tag. A
     * creation IOException is printed and yields null. A configure failure releases the codec
     * before rethrowing, so no codec is left held.
     */
    public static MediaCodecWrapper createEncoder(MediaFormat mediaFormat, String codecName) {
        Log.i("MediaCodecWrapper", "fromMediaFormat");
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(codecName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (RuntimeException e) {
            codec.release();
            throw e;
        }
        return new MediaCodecWrapper(codec, codecName);
    }

    public MediaFormat getFormat() {
        return format;
    }

    /**
     * Copies all remaining bytes of buffer into one owned codec input buffer and submits it.
     * Returns false without reading buffer when it is empty, when no input index is owned, or when
     * it does not fit. On a failed fit the index goes back in the queue so it is not lost. On
     * success, buffer's position ends at its limit.
     */
    public boolean queueInput(ByteBuffer buffer, long presentationTimeUs, boolean isEos) {
        int remaining = buffer.remaining();
        if (remaining <= 0 || availableInputIndices.isEmpty()) {
            return false;
        }
        int index = availableInputIndices.remove();
        ByteBuffer inputBuffer = inputBuffers[index];
        if (remaining > inputBuffer.capacity()) {
            Log.e("MediaCodecWrapper", "Insufficient capacity in MediaCodec buffer: "
                    + "tried to write " + buffer.remaining() + ", buffer capacity is "
                    + inputBuffer.capacity());
            availableInputIndices.add(index);
            return false;
        }
        ((Buffer) inputBuffer).clear();
        inputBuffer.put(buffer);

        Log.i("MediaCodecWrapper",
                "[" + tag + "] queueInputBuffer: size = " + remaining +
                        ", timeUs = " + presentationTimeUs + ", isEos = " + isEos);

        // End of stream takes precedence over the sync-frame rule. At time 0 with isEos false, a
        // sync frame is requested and the buffer is flagged as one. At time 0 with isEos true, the
        // buffer is flagged end of stream only. Any other time with isEos false is queued with no
        // flags.
        if (isEos) {
            codec.queueInputBuffer(index, 0, remaining, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else if (presentationTimeUs == 0) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(params);
            codec.queueInputBuffer(index, 0, remaining, presentationTimeUs, MediaCodec.BUFFER_FLAG_SYNC_FRAME);
        } else {
            codec.queueInputBuffer(index, 0, remaining, presentationTimeUs, 0);
        }
        return true;
    }

    /**
     * Same as queueInput, except keyFrame also forces the sync-frame request, so a key frame can
     * be asked for at any time, not just time 0.
     */
    public boolean queueInputWithKeyFrame(ByteBuffer buffer, long presentationTimeUs, boolean isEos, boolean keyFrame) {
        int remaining = buffer.remaining();
        if (remaining <= 0 || availableInputIndices.isEmpty()) {
            return false;
        }
        int index = availableInputIndices.remove();
        ByteBuffer inputBuffer = inputBuffers[index];
        if (remaining > inputBuffer.capacity()) {
            Log.e("MediaCodecWrapper", "Insufficient capacity in MediaCodec buffer: "
                    + "tried to write " + buffer.remaining() + ", buffer capacity is "
                    + inputBuffer.capacity());
            availableInputIndices.add(index);
            return false;
        }
        ((Buffer) inputBuffer).clear();
        inputBuffer.put(buffer);

        Log.i("MediaCodecWrapper",
                "[" + tag + "] queueInputBuffer: size = " + remaining +
                        ", timeUs = " + presentationTimeUs + ", isEos = " + isEos);

        if (isEos) {
            codec.queueInputBuffer(index, 0, remaining, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else if (presentationTimeUs == 0 || keyFrame) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(params);
            codec.queueInputBuffer(index, 0, remaining, presentationTimeUs, MediaCodec.BUFFER_FLAG_SYNC_FRAME);
        } else {
            codec.queueInputBuffer(index, 0, remaining, presentationTimeUs, 0);
        }
        return true;
    }

    /**
     * First takes every input index the codec offers, waiting up to 10 ms for each, until one wait
     * times out. Then it pulls output until the codec reports a new format, which it stores before
     * returning true. If a 10 ms wait finds nothing, it returns false instead. Encoded buffers met
     * on the way are released unread, so their data is dropped.
     */
    public boolean updateOutputFormat() {
        while (true) {
            int inIndex = codec.dequeueInputBuffer(10000);
            // -1 is MediaCodec.INFO_TRY_AGAIN_LATER, the timeout result of dequeueInputBuffer.
            if (inIndex == -1) {
                break;
            }
            availableInputIndices.add(inIndex);
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (true) {
            int outIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
            switch (outIndex) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    return false;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    format = codec.getOutputFormat();
                    Log.i("MediaCodecWrapper", "[" + tag + "] INFO_OUTPUT_FORMAT_CHANGED: mFormat = " + format);
                    return true;
                // After a buffers change the old output array is stale, so it is fetched again and
                // the loop goes on.
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.i("MediaCodecWrapper", "[" + tag + "] INFO_OUTPUT_BUFFERS_CHANGED: flags = " + bufferInfo.flags);
                    outputBuffers = codec.getOutputBuffers();
                    outputBufferInfos = new MediaCodec.BufferInfo[outputBuffers.length];
                    pendingOutputIndices.clear();
                    continue;
                default:
                    if (outIndex < 0) {
                        throw new IllegalStateException("Unknown status from dequeueOutputBuffer");
                    }
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.v("MediaCodecWrapper", "[" + tag + "] ignoring BUFFER_FLAG_CODEC_CONFIG");
                    } else if (bufferInfo.size != 0) {
                        ByteBuffer data = codec.getOutputBuffer(outIndex);
                        if (data != null) {
                            ((Buffer) data).position(bufferInfo.offset);
                            ((Buffer) data).limit(bufferInfo.offset + bufferInfo.size);
                        }
                    }

                    // Every real output buffer ends here, released without rendering so the codec
                    // can reuse it.
                    codec.releaseOutputBuffer(outIndex, false);
            }
        }
    }

    /**
     * Non-blocking, since both loops use a zero timeout. Returns the next non-empty, non-config
     * output as a BufferWrap with its time and flags, or null once no output is ready. Format and
     * buffer-array changes are recorded and the loop continues, because break only leaves the
     * switch.
     */
    public BufferWrap dequeueEncodedBuffer() {
        while (true) {
            int inIndex = codec.dequeueInputBuffer(0);
            if (inIndex == -1) {
                break;
            }
            availableInputIndices.add(inIndex);
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (true) {
            int outIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            switch (outIndex) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    return null;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    format = codec.getOutputFormat();
                    Log.i("MediaCodecWrapper", "[" + tag + "] INFO_OUTPUT_FORMAT_CHANGED: mFormat = " + format);
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.i("MediaCodecWrapper", "[" + tag + "] INFO_OUTPUT_BUFFERS_CHANGED: flags = " + bufferInfo.flags);
                    outputBuffers = codec.getOutputBuffers();
                    outputBufferInfos = new MediaCodec.BufferInfo[outputBuffers.length];
                    pendingOutputIndices.clear();
                    break;
                default:
                    if (outIndex < 0) {
                        throw new IllegalStateException("Unknown status from dequeueOutputBuffer");
                    }
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.v("MediaCodecWrapper", "[" + tag + "] ignoring BUFFER_FLAG_CODEC_CONFIG info.size = " + bufferInfo.size);
                        codec.releaseOutputBuffer(outIndex, false);
                    } else if (bufferInfo.size != 0) {
                        ByteBuffer data = codec.getOutputBuffer(outIndex);
                        if (data != null) {
                            ((Buffer) data).position(bufferInfo.offset);
                            ((Buffer) data).limit(bufferInfo.offset + bufferInfo.size);
                            Log.i("MediaCodecWrapper", "[" + tag + "] encoder output: flags = " + bufferInfo.flags
                                    + ", timeUs = " + bufferInfo.presentationTimeUs
                                    + ", size = " + bufferInfo.size + ", offset = " + bufferInfo.offset);
                            // Sized to exactly the payload; the position and limit above confine
                            // data to offset through offset plus size, so offset 0 and size 4096
                            // give a 4096-byte window.
                            ByteBuffer allocate = ByteBuffer.allocate(bufferInfo.size);
                            BufferWrap bufferWrap = new BufferWrap(allocate, bufferInfo.presentationTimeUs, bufferInfo.flags);
                            bufferWrap.putBuffer(data, bufferInfo.presentationTimeUs);
                            // Released only after putBuffer returns, because the codec may
                            // overwrite the buffer once it is given back.
                            codec.releaseOutputBuffer(outIndex, false);
                            return bufferWrap;
                        }
                        codec.releaseOutputBuffer(outIndex, false);
                    } else {
                        codec.releaseOutputBuffer(outIndex, false);
                    }
            }
        }
    }

    /**
     * Waits up to 100 ms for each output and does not collect input indices. Returns the first
     * non-empty, non-config buffer, or null when a wait times out. Calling it until it returns
     * null drains what the codec still holds.
     */
    public BufferWrap dequeueLastOutputBuffer() {
        Log.i("MediaCodecWrapper", "[" + tag + "] dequeueLastOutputBuffer: E");
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (true) {
            int outIndex = codec.dequeueOutputBuffer(bufferInfo, 100000);
            if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.i("MediaCodecWrapper", "[" + tag + "] dequeueLastOutputBuffer: X, index = " + outIndex);
                return null;
            }
            Log.i("MediaCodecWrapper", "[" + tag + "] dequeueLastOutputBuffer: index = " + outIndex + ", info.size = " + bufferInfo.size);
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Log.i("MediaCodecWrapper", "[" + tag + "] INFO_OUTPUT_FORMAT_CHANGED: flags = " + bufferInfo.flags);
                    codec.getOutputFormat();
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.i("MediaCodecWrapper", "[" + tag + "] INFO_OUTPUT_BUFFERS_CHANGED: flags = " + bufferInfo.flags);
                    outputBuffers = codec.getOutputBuffers();
                    outputBufferInfos = new MediaCodec.BufferInfo[outputBuffers.length];
                    pendingOutputIndices.clear();
                    break;
                default:
                    if (outIndex < 0) {
                        throw new IllegalStateException("Unknown status from dequeueOutputBuffer");
                    }
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.v("MediaCodecWrapper", "[" + tag + "] ignoring BUFFER_FLAG_CODEC_CONFIG");
                        codec.releaseOutputBuffer(outIndex, false);
                    } else if (bufferInfo.size != 0) {
                        ByteBuffer data = codec.getOutputBuffer(outIndex);
                        if (data != null) {
                            ((Buffer) data).position(bufferInfo.offset);
                            ((Buffer) data).limit(bufferInfo.offset + bufferInfo.size);

                            Log.i("MediaCodecWrapper", "[" + tag + "] encoder output: flags = " + bufferInfo.flags
                                    + ", timeUs = " + bufferInfo.presentationTimeUs);
                            ByteBuffer allocate = ByteBuffer.allocate(bufferInfo.size);
                            BufferWrap bufferWrap = new BufferWrap(allocate, bufferInfo.presentationTimeUs, bufferInfo.flags);
                            bufferWrap.putBuffer(data, bufferInfo.presentationTimeUs);
                            codec.releaseOutputBuffer(outIndex, false);
                            return bufferWrap;
                        }
                        codec.releaseOutputBuffer(outIndex, false);
                    } else {
                        codec.releaseOutputBuffer(outIndex, false);
                    }
            }
        }
    }

    /**
     * A codec flush takes back every buffer index handed out earlier, so the owned-index queues
     * are emptied to match. New input indices must then be dequeued before queueInput can succeed
     * again.
     */
    public void flush() {
        if (codec != null) {
            codec.flush();
            availableInputIndices.clear();
            pendingOutputIndices.clear();
        }
    }

    /**
     * stop comes before release. Nulling codec makes a second release, or a later flush, do
     * nothing, while methods that go on to use the codec throw NullPointerException.
     */
    public void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }
}
