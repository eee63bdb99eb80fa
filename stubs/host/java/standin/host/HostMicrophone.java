/*
 * Host: the phone's microphone behind AudioRecord, in a quiet room. Robolectric's AudioRecord
 * hands out any amount of sound at once; a microphone gives its samples in real time: a read
 * from the start of recording waits until its samples have come at the record's sample rate
 * (a non-blocking read takes what has come), and they are silence. HostPhone installs it.
 */
package standin.host;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class HostMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private final double bytesPerSecond;
    private long start = -1;
    private long delivered;

    HostMicrophone(AudioRecord record) {
        int sample = record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1
                : record.getAudioFormat() == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
        bytesPerSecond = (double) record.getSampleRate() * record.getChannelCount() * sample;
    }

    /** Waits (blocking) until the bytes have come; gives how many of them are read. */
    private synchronized int take(int bytes, boolean blocking) {
        if (start < 0) {
            start = System.nanoTime();
        }
        long due = delivered + bytes;
        long wait = (long) (due / bytesPerSecond * 1e9) - (System.nanoTime() - start);
        if (wait > 0 && blocking) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else if (wait > 0) {
            due = Math.max(delivered, (long) ((System.nanoTime() - start) / 1e9 * bytesPerSecond));
        }
        int read = (int) (due - delivered);
        delivered = due;
        return read;
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        int read = take(size, blocking);
        Arrays.fill(data, offset, offset + read, (byte) 0);
        return read;
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        int read = take(size * 2, blocking) / 2;
        Arrays.fill(data, offset, offset + read, (short) 0);
        return read;
    }

    @Override
    public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
        int read = take(size * 4, blocking) / 4;
        Arrays.fill(data, offset, offset + read, 0f);
        return read;
    }

    @Override
    public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
        int read = take(Math.min(buffer.remaining(), size), blocking);
        buffer.put(new byte[read]);
        return read;
    }
}
