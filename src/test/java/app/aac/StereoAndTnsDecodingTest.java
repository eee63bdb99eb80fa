/*
 * Tests pieces of AAC decoding in isolation. The mid/side and intensity stereo steps rewrite the
 * left and right coefficient arrays in place, band by band. The TNS and prediction decoders must
 * throw DecodeException on bit fields that are out of range. Each test builds only the channel
 * info, arrays or bit reader that its one step needs.
 */
package app.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import app.audio.BitReader;
import app.audio.ChannelData;
import app.audio.ChannelInfo;
import app.audio.IcsInfo;
import app.decoder.DecodeException;
import app.decoder.DecoderState;

/** AAC decoding parts decode what their callers hand them. */
public class StereoAndTnsDecodingTest {

    /**
     * A single long-window frame. From the expected arrays, the edges {0, 2, 4} give two bands of
     * two coefficients each.
     */
    private static final IcsInfo LONG_FRAME = new IcsInfo(2, new int[] {0, 2, 4}, new int[] {1});

    @Test
    public void midSideRebuildsLeftAndRightOnlyInFlaggedBands() {
        // Both channels share the frame layout, so band 0 covers indices 0 and 1 and band 1 covers
        // indices 2 and 3.
        ChannelInfo left = new ChannelInfo(LONG_FRAME, new int[] {1, 1}, new int[] {2, 2}, new float[] {1f, 1f});
        ChannelInfo right = new ChannelInfo(LONG_FRAME, new int[] {1, 1}, new int[] {2, 2}, new float[] {1f, 1f});
        float[] l = {3f, 1f, 5f, 5f};
        float[] r = {1f, 1f, 2f, 2f};

        // Only band 0 is flagged. There left becomes mid plus side and right becomes mid minus
        // side: 3+1=4, 1+1=2, 3-1=2, 1-1=0.
        MidSideStereo.apply(new ChannelData(left, right, true, new boolean[] {true, false}), l, r);

        assertArrayEquals(new float[] {4f, 2f, 5f, 5f}, l, 0f);
        // Band 1 is not flagged, so 5, 5 and 2, 2 come through unchanged.
        assertArrayEquals(new float[] {2f, 0f, 2f, 2f}, r, 0f);
    }

    @Test
    public void intensityStereoScalesLeftIntoRightForIntensityCodebook() {
        ChannelInfo left = new ChannelInfo(LONG_FRAME, new int[] {1, 1}, new int[] {2, 2}, new float[] {1f, 1f});
        // The right channel's band 0 uses codebook 15, and its float for that band is 0.5. Band 1
        // uses codebook 1.
        ChannelInfo right = new ChannelInfo(LONG_FRAME, new int[] {15, 1}, new int[] {1, 2}, new float[] {0.5f, 1f});
        float[] l = {2f, 4f, 6f, 8f};
        float[] r = {0f, 0f, 9f, 9f};

        IntensityStereo.apply(new ChannelData(left, right, false, new boolean[] {false, false}), l, r);

        // Band 0 of the right channel becomes the left values times 0.5 (2 gives 1, 4 gives 2).
        // Band 1 keeps 9, 9.
        assertArrayEquals(new float[] {1f, 2f, 9f, 9f}, r, 0f);
    }

    @Test
    public void tnsRejectsFilterOrderAbove20ReadMsbFirst() {
        // Eight short windows: filter count 01, coef_res 0, start 000000, order 10101 (21).
        IcsInfo shortFrame = new IcsInfo(2, new int[] {0, 2, 4}, new int[] {8});
        // Two bytes are enough to hold the fields the comment above lists.
        BitReader reader = new BitReader(new byte[] {(byte) 0x40, (byte) 0x54});

        assertThrows(DecodeException.class, () -> new TnsDecoder().decode(reader, shortFrame));
    }

    @Test
    public void predictionRejectsResetGroupZero() {
        // predictor_reset 1, reset group 00000.
        BitReader reader = new BitReader(new byte[] {(byte) 0x80, 0});

        // The decoder is given 2 and a state built with 3, and it must reject the reset group
        // before it uses them.
        assertThrows(DecodeException.class,
                () -> new PredictionDecoder().decode(reader, 2, new DecoderState(3)));
    }
}
