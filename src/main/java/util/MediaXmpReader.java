/*
 * Finds, parses and writes XMP packets in saved media with the XMP core library. JPEG reading
 * walks the marker segments for an APP1 segment that opens with XMP_SIGNATURE. MP4 reading walks
 * the top-level boxes for a uuid box carrying XMP_UUID, and the packet bytes found either way go
 * to XMPMetaFactory. writeXmp and addSpecialType put packets back, and compose builds a container
 * JPEG by writing an XMP through writeXmp and appending the image part. The two readers log any
 * failure and return null instead of throwing.
 */
package util;

import android.content.Context;
import android.net.Uri;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPPathFactory;
import com.adobe.xmp.XMPSchemaRegistry;
import com.adobe.xmp.options.PropertyOptions;
import com.google.common.primitives.Bytes;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import app.xmp.DepthMap;
import app.xmp.DepthPart;
import app.xmp.JpegPart;
import app.xmp.XmpParams;
import app.xmp.errors.XmpParseFailure;
import app.xmp.errors.XmpSerializeFailure;
import app.xmp.writer.XmpSerializer;
import logging.Log2;

/**
 * Reads the XMP metadata of saved media: the APP1 XMP segment of a JPEG and the XMP uuid box of
 * an MP4 video.
 */
public final class MediaXmpReader {
    private static final Log2.LogTag TAG = new Log2.LogTag("MediaXmpReader");
    private static final String CAMERA_NS = "http://ns.google.com/photos/1.0/camera/";
    private static final String FOCUS_NS = "http://ns.google.com/photos/1.0/focus/";
    private static final String DEPTH_NS = "http://ns.google.com/photos/1.0/depthmap/";
    private static final String CONTAINER_NS = "http://ns.google.com/photos/1.0/container/";
    private static final String ITEM_NS = "http://ns.google.com/photos/1.0/container/item/";
    /**
     * The APP1 payload of an XMP segment starts with this namespace string and its terminating
     * NUL; the packet is everything after it.
     */
    private static final byte[] XMP_SIGNATURE = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);
    /** The uuid of the box that holds XMP in ISO base media files. */
    private static final byte[] XMP_UUID = {
            (byte) 0xBE, 0x7A, (byte) 0xCF, (byte) 0xCB, (byte) 0x97, (byte) 0xA9, 0x42, (byte) 0xE8,
            (byte) 0x9C, 0x71, (byte) 0x99, (byte) 0x94, (byte) 0x91, (byte) 0xE3, (byte) 0xAF, (byte) 0xAC};

    private MediaXmpReader() {
    }

    /** The XMP of the JPEG at uri, or null when it has none or cannot be read. */
    public static XMPMeta readXmpMeta(Context context, Uri uri) {
        // try-with-resources closes the stream on every path, including the early null return.
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            if (stream == null) {
                return null;
            }
            byte[] packet = findJpegXmp(new DataInputStream(new BufferedInputStream(stream)));
            // The buffer handed to the parser is only the packet, with the signature already cut
            // off.
            return packet == null ? null : XMPMetaFactory.parseFromBuffer(packet);
        } catch (IOException | XMPException | RuntimeException e) {
            // RuntimeException is caught as well, so a malformed file gives null rather than
            // reaching the caller.
            Log2.w(TAG, "readXmpMeta: " + uri + ": " + e);
            return null;
        }
    }

    /** The SpecialTypeID in the XMP of the video at uri, or null when it has none. */
    public static String readVideoSpecialType(Context context, Uri uri) {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            if (stream == null) {
                return null;
            }
            // Reads top-level boxes until the XMP uuid box; a file without one gives null.
            byte[] packet = findMp4Xmp(new DataInputStream(new BufferedInputStream(stream)));
            if (packet == null) {
                return null;
            }
            XMPMeta meta = XMPMetaFactory.parseFromBuffer(packet);
            // The property is looked up by namespace URI, so reading needs no registered prefix.
            return meta.getPropertyString(CAMERA_NS, "SpecialTypeID");
        } catch (IOException | XMPException | RuntimeException e) {
            Log2.w(TAG, "readVideoSpecialType: " + uri + ": " + e);
            return null;
        }
    }

    /**
     * Copies the JPEG read from in to out with meta as its XMP segment, in place of any it had.
     * False when the JPEG or the XMP cannot be read or written.
     */
    public static boolean writeXmp(InputStream in, OutputStream out, XMPMeta meta) {
        try {
            // The whole input is read into memory first, because the serializer works on the
            // complete JPEG byte array.
            new XmpSerializer().writeJpegWithXmp(ByteStreams.toByteArray(in), out,
                    XMPMetaFactory.serializeToString(meta, null));
            return true;
        } catch (IOException | XMPException | XmpParseFailure | XmpSerializeFailure | RuntimeException e) {
            Log2.w(TAG, "writeXmp: " + e);
            return false;
        }
    }

    /**
     * Adds an XMP uuid box holding specialType as the SpecialTypeID at the end of the video at
     * uri, where readVideoSpecialType finds it. Throws when the video cannot be written.
     */
    public static void addSpecialType(String specialType, Context context, Uri uri)
            throws IOException, XMPException {
        // Registering the prefix makes the serialized packet write this namespace as GCamera.
        XMPMetaFactory.getSchemaRegistry().registerNamespace(CAMERA_NS, "GCamera");
        XMPMeta meta = XMPMetaFactory.create();
        meta.setProperty(CAMERA_NS, "SpecialTypeID", specialType);
        byte[] packet = XMPMetaFactory.serializeToBuffer(meta, null);
        // "wa" appends, so the recorded boxes stay as they are.
        try (OutputStream stream = context.getContentResolver().openOutputStream(uri, "wa")) {
            if (stream == null) {
                throw new IOException("cannot open " + uri);
            }
            DataOutputStream out = new DataOutputStream(stream);
            // The box size counts the 8-byte size and type header, the 16-byte uuid and the
            // packet, so a 400-byte packet gives 424.
            out.writeInt(8 + XMP_UUID.length + packet.length);
            out.writeInt(0x75756964 /* uuid */);
            out.write(XMP_UUID);
            out.write(packet);
            out.flush();
        }
    }

    /**
     * A container JPEG: primary with an XMP that holds the special type, the portrait parameters,
     * the depth map geometry and the depth map's PNG (each when given) and a directory of the
     * parts, followed by the image part. Null when the XMP cannot be made or written.
     */
    public static byte[] compose(byte[] primary, String specialType, DepthMap depthMap,
            JpegPart imagePart, DepthPart depthPart, XmpParams params) {
        try {
            // The prefixes are registered before the meta is built, so the serialized XMP uses
            // them.
            XMPSchemaRegistry registry = XMPMetaFactory.getSchemaRegistry();
            registry.registerNamespace(CAMERA_NS, "GCamera");
            registry.registerNamespace(FOCUS_NS, "GFocus");
            registry.registerNamespace(DEPTH_NS, "GDepth");
            registry.registerNamespace(CONTAINER_NS, "Container");
            registry.registerNamespace(ITEM_NS, "Item");
            XMPMeta meta = XMPMetaFactory.create();
            meta.setProperty(CAMERA_NS, "SpecialTypeID", specialType);
            meta.setPropertyInteger(FOCUS_NS, "BlurLevel", params.getBlurLevel());
            meta.setPropertyDouble(FOCUS_NS, "FocalDistance", params.getFocusDistance());
            meta.setPropertyDouble(FOCUS_NS, "FocalDepth", params.getFocusDepth());
            meta.setPropertyInteger(FOCUS_NS, "CropLeft", params.getCropLeft());
            meta.setPropertyInteger(FOCUS_NS, "CropTop", params.getCropTop());
            meta.setPropertyInteger(FOCUS_NS, "CropWidth", params.getCropWidth());
            meta.setPropertyInteger(FOCUS_NS, "CropHeight", params.getCropHeight());
            // Each sensor entry becomes its own property named Sensor plus its key, holding the
            // value as text; key 3 with value 1.5 gives Sensor3 = "1.5".
            for (java.util.Map.Entry<Integer, Object> entry : params.getSensorValue().entrySet()) {
                meta.setProperty(FOCUS_NS, "Sensor" + entry.getKey(), String.valueOf(entry.getValue()));
            }
            if (depthMap != null) {
                meta.setPropertyInteger(DEPTH_NS, "Width", depthMap.width);
                meta.setPropertyInteger(DEPTH_NS, "Height", depthMap.height);
                meta.setPropertyInteger(DEPTH_NS, "Orientation", depthMap.orientation);
                meta.setPropertyInteger(DEPTH_NS, "Format", depthMap.format);
            }
            // The depth PNG is embedded inline as Base64 text inside the XMP, not appended as a
            // separate part.
            if (depthPart != null) {
                meta.setProperty(DEPTH_NS, "Mime", "image/png");
                meta.setProperty(DEPTH_NS, "Data", Base64.getEncoder().encodeToString(depthPart.getData()));
            }
            // XMP array items are numbered from 1, so the primary is item 1 and the image part is
            // item 2, the order in which their bytes appear in the result.
            int index = 1;
            addDirectoryItem(meta, index++, "Primary", 0);
            // The Length of the image part equals the number of bytes appended after the primary,
            // so those bytes are the last Length bytes of the result.
            addDirectoryItem(meta, index++, "Original", imagePart.getData().length);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // writeXmp handles its own failures, so false is the only sign that the primary could
            // not be rewritten.
            if (!writeXmp(new ByteArrayInputStream(primary), out, meta)) {
                return null;
            }
            return Bytes.concat(out.toByteArray(), imagePart.getData());
        } catch (XMPException e) {
            Log2.w(TAG, "compose: " + e);
            return null;
        }
    }

    /** A JPEG item of the container directory; the primary has no Length. */
    private static void addDirectoryItem(XMPMeta meta, int index, String semantic, int length)
            throws XMPException {
        // Appends an empty struct to the ordered Directory array, which is created on the first
        // call; its fields are then set by path on the item at index.
        meta.appendArrayItem(CONTAINER_NS, "Directory", new PropertyOptions(PropertyOptions.ARRAY_ORDERED),
                null, new PropertyOptions(PropertyOptions.STRUCT));
        String item = XMPPathFactory.composeArrayItemPath("Directory", index);
        meta.setProperty(CONTAINER_NS, item + XMPPathFactory.composeStructFieldPath(ITEM_NS, "Semantic"), semantic);
        meta.setProperty(CONTAINER_NS, item + XMPPathFactory.composeStructFieldPath(ITEM_NS, "Mime"), "image/jpeg");
        // A length of 0, as passed for the primary, leaves the Length field out.
        if (length > 0) {
            meta.setProperty(CONTAINER_NS, item + XMPPathFactory.composeStructFieldPath(ITEM_NS, "Length"), length);
        }
    }

    private static byte[] findJpegXmp(DataInputStream in) throws IOException {
        // If the stream does not begin with the JPEG start-of-image marker, it is not a JPEG and
        // there is nothing to search.
        if (in.readUnsignedShort() != 0xFFD8) {
            return null;
        }
        while (true) {
            // Each segment is a two-byte marker and a two-byte length; the loop ends only by
            // returning or by an EOFException from a truncated file, which the caller catches.
            int marker = in.readUnsignedShort();
            // Start of scan: the metadata segments all come before it.
            if (marker == 0xFFDA || marker == 0xFFD9 || (marker & 0xFF00) != 0xFF00) {
                return null;
            }
            // The length field counts its own two bytes, so a field of 16 leaves 14 bytes of data,
            // and a field below 2 cannot describe a segment.
            int length = in.readUnsignedShort() - 2;
            if (length < 0) {
                return null;
            }
            byte[] data = new byte[length];
            in.readFully(data);
            // Other segments, including APP1 segments without the signature, are read and
            // discarded.
            if (marker == 0xFFE1 && startsWith(data, XMP_SIGNATURE)) {
                return Arrays.copyOfRange(data, XMP_SIGNATURE.length, data.length);
            }
        }
    }

    private static byte[] findMp4Xmp(DataInputStream in) throws IOException {
        try {
            while (true) {
                // Masking reads the 32-bit size as unsigned, so a size above 2^31 stays positive.
                long size = in.readInt() & 0xFFFFFFFFL;
                int type = in.readInt();
                long header = 8;
                // Size 1 means the real 64-bit size follows the type, making the header 16 bytes.
                // Size 0 means the box runs to the end of the file, so no box can follow it.
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                } else if (size == 0) {
                    return null;
                }
                if (type == 0x75756964 /* uuid */) {
                    byte[] uuid = new byte[16];
                    in.readFully(uuid);
                    // What follows the header and the uuid is the payload, which for the XMP box
                    // is the packet itself.
                    long rest = size - header - 16;
                    // The bound keeps the length non-negative and small enough for an int-sized
                    // array; a matching box outside it is skipped like any other.
                    if (Arrays.equals(uuid, XMP_UUID) && rest >= 0 && rest <= Integer.MAX_VALUE) {
                        byte[] packet = new byte[(int) rest];
                        in.readFully(packet);
                        return packet;
                    }
                    skip(in, rest);
                } else {
                    // The box size includes the header, which has already been read.
                    skip(in, size - header);
                }
            }
        } catch (EOFException e) {
            // Reaching the end of the file between boxes, or inside a skip, means no XMP box was
            // found.
            return null;
        }
    }

    /**
     * InputStream.skip may skip fewer bytes than asked, so this loops until count is used up; a
     * zero or negative count returns at once.
     */
    private static void skip(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            // A skip that moves nothing is taken as end of stream, so a box size that runs past
            // the file ends the search through the EOFException catch.
            if (skipped <= 0) {
                throw new EOFException();
            }
            count -= skipped;
        }
    }

    /**
     * Only the leading bytes are compared; data shorter than the prefix never matches.
     */
    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
