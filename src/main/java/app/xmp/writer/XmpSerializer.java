package app.xmp.writer;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.SerializeOptions;

import app.xmp.errors.XmpParseFailure;
import app.xmp.errors.XmpSerializeFailure;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a JPEG with an XMP packet in an APP1 segment.
 */
public class XmpSerializer {
    private static final byte[] XMP_HEADER =
            "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.ISO_8859_1);
    /** A segment's length field counts itself and the payload and can't exceed 0xFFFF. */
    private static final int MAX_SEGMENT_PAYLOAD = 0xFFFF - 2;

    /**
     * Parses xmp (RDF/XML), then writes the JPEG to out with the packet placed after the leading
     * APPn segments; an XMP segment already in the JPEG is dropped. out is closed afterwards.
     */
    public void writeJpegWithXmp(byte[] jpeg, OutputStream out, String xmp)
            throws XmpParseFailure, XmpSerializeFailure, IOException {
        XMPMeta meta;
        try {
            meta = XMPMetaFactory.parseFromString(xmp);
        } catch (XMPException e) {
            throw new XmpParseFailure("XMP parse failed: " + e.getMessage(), e);
        }
        byte[] packet;
        try {
            packet = XMPMetaFactory.serializeToBuffer(meta, new SerializeOptions().setOmitPacketWrapper(true));
        } catch (XMPException e) {
            throw new XmpSerializeFailure("XMP serialize failed: " + e.getMessage(), e);
        }
        if (XMP_HEADER.length + packet.length > MAX_SEGMENT_PAYLOAD) {
            throw new XmpSerializeFailure("XMP packet too large: " + packet.length, null);
        }
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            throw new XmpParseFailure("Not a JPEG", null);
        }
        try {
            out.write(jpeg, 0, 2);
            int pos = 2;
            // Copy the APPn segments (EXIF first) that lead the file, leaving out an old XMP one.
            while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF
                    && (jpeg[pos + 1] & 0xF0) == 0xE0) {
                int length = ((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF);
                int end = Math.min(pos + 2 + length, jpeg.length);
                if (!isXmpSegment(jpeg, pos)) {
                    out.write(jpeg, pos, end - pos);
                }
                pos = end;
            }
            int length = 2 + XMP_HEADER.length + packet.length;
            out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length});
            out.write(XMP_HEADER);
            out.write(packet);
            out.write(jpeg, pos, jpeg.length - pos);
            out.flush();
        } finally {
            out.close();
        }
    }

    private static boolean isXmpSegment(byte[] jpeg, int pos) {
        if ((jpeg[pos + 1] & 0xFF) != 0xE1 || pos + 4 + XMP_HEADER.length > jpeg.length) {
            return false;
        }
        for (int i = 0; i < XMP_HEADER.length; i++) {
            if (jpeg[pos + 4 + i] != XMP_HEADER[i]) {
                return false;
            }
        }
        return true;
    }
}
