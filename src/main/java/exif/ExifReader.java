/*
 * Reads, edits and writes the EXIF metadata of JPEG images. readExif walks the JPEG segments to
 * the first APP1 "Exif" segment. It then parses the TIFF header and IFD0, following the EXIF and
 * GPS pointers into a single map keyed by directory and tag. buildTag turns a Java value into a
 * typed tag, and setTag adds or replaces it. writeExif rebuilds a little-endian TIFF block from
 * the map and puts it right after the JPEG start marker, dropping the old EXIF segments. Every
 * instance keeps its own tag map, which each readExif clears.
 */
package exif;

import android.graphics.Bitmap;
import android.util.Rational;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * The EXIF tags of a JPEG: read from the APP1 "Exif" segment of a JPEG, changed through
 * buildTag/setTag, and written back as the APP1 segment of a JPEG or as a bare EXIF block. Tags of
 * the first image directory (IFD0) and of the EXIF and GPS sub-directories are kept; a tag id
 * carries its directory in the upper 16 bits and the TIFF tag number in the lower 16.
 */
public class ExifReader {
    private static final int IFD_0 = 0;
    private static final int IFD_EXIF = 2;
    private static final int IFD_GPS = 4;

    /**
     * Example: the orientation tag in IFD0 is 0x0112, while GPS latitude (0x0002 in directory 4)
     * becomes 0x40002. Tags from other directories therefore never collide with it.
     */
    public static final int TAG_ORIENTATION = (IFD_0 << 16) | 0x0112;
    public static final int TAG_ISO = (IFD_EXIF << 16) | 0x8827;
    public static final int TAG_SHUTTER_SPEED = (IFD_EXIF << 16) | 0x9201;
    public static final int TAG_MAKER_NOTE = (IFD_EXIF << 16) | 0x927C;
    public static final int TAG_SUBJECT_DISTANCE = (IFD_EXIF << 16) | 0x9206;
    public static final int TAG_WHITE_BALANCE = (IFD_EXIF << 16) | 0xA403;
    public static final int TAG_GPS_LATITUDE_REF = (IFD_GPS << 16) | 0x0001;
    public static final int TAG_GPS_LATITUDE = (IFD_GPS << 16) | 0x0002;
    public static final int TAG_GPS_LONGITUDE_REF = (IFD_GPS << 16) | 0x0003;
    public static final int TAG_GPS_LONGITUDE = (IFD_GPS << 16) | 0x0004;

    /**
     * Pointer tags never become entries in the map. The reader follows them, and buildTiff creates
     * them again.
     */
    private static final int TAG_EXIF_IFD_POINTER = 0x8769;
    private static final int TAG_GPS_IFD_POINTER = 0x8825;
    private static final int TAG_INTEROPERABILITY_IFD_POINTER = 0xA005;

    private static final short TYPE_BYTE = 1;
    private static final short TYPE_ASCII = 2;
    private static final short TYPE_SHORT = 3;
    private static final short TYPE_LONG = 4;
    private static final short TYPE_RATIONAL = 5;
    private static final short TYPE_UNDEFINED = 7;
    private static final short TYPE_SLONG = 9;
    private static final short TYPE_SRATIONAL = 10;

    /**
     * "Exif" followed by two zero bytes. This comes first in the APP1 payload, before the TIFF
     * header.
     */
    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};

    /**
     * One tag: its id, TIFF type and value (long[], Rational[], String or byte[]).
     */
    public static class ExifTag {
        /**
         * The full id, with the directory in the upper 16 bits; buildTiff uses those bits to sort
         * the tag into a directory.
         */
        final int id;
        final short type;
        final Object value;

        ExifTag(int id, short type, Object value) {
            this.id = id;
            this.type = type;
            this.value = value;
        }
    }

    /**
     * TreeMap, so tags stay in ascending id order. buildTiff copies them into per-directory
     * TreeMaps, so each directory is written in ascending tag-number order.
     */
    private final Map<Integer, ExifTag> tags = new TreeMap<>();

    /**
     * Rotation in degrees clockwise of an EXIF orientation value; 0 for values without rotation.
     */
    public static int getRotationForOrientationValue(short orientation) {
        // Values 4, 5 and 7 are the mirrored forms. They give the same rotation as their
        // unmirrored pair, so any mirroring is ignored here.
        switch (orientation) {
            case 6:
            case 7:
                return 90;
            case 3:
            case 4:
                return 180;
            case 8:
            case 5:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * EXIF orientation value for a clockwise rotation in degrees (taken modulo 360, in steps of
     * 90), optionally mirrored horizontally before the rotation.
     */
    public static int getOrientationValue(int degrees, boolean mirrored) {
        // The double modulo turns negative angles into the range 0 to 359 before dividing by 90.
        // Example: -90 becomes 270, which is step 3, giving 8 (or 5 when mirrored). 45 becomes
        // step 0, giving 1.
        switch (((degrees % 360) + 360) % 360 / 90) {
            case 1:
                return mirrored ? 7 : 6;
            case 2:
                return mirrored ? 4 : 3;
            case 3:
                return mirrored ? 5 : 8;
            default:
                return mirrored ? 2 : 1;
        }
    }

    /**
     * Replaces the tags with those of the JPEG; a JPEG without EXIF leaves none.
     */
    public void readExif(byte[] jpeg) throws IOException {
        // The map is cleared first, so a failed or EXIF-free read leaves no tags from an earlier
        // read.
        tags.clear();
        ByteBuffer buffer = ByteBuffer.wrap(jpeg).order(ByteOrder.BIG_ENDIAN);
        if (jpeg.length < 4 || (buffer.getShort(0) & 0xFFFF) != 0xFFD8) {
            throw new IOException("Not a JPEG");
        }
        int pos = 2;
        // Each marker segment is FF, the marker byte, and a two-byte length that counts itself but
        // not the marker. Walking stops at start-of-scan (DA) or end-of-image (D9), since
        // entropy-coded data follows and cannot be walked this way.
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF) {
            int marker = jpeg[pos + 1] & 0xFF;
            if (marker == 0xDA || marker == 0xD9) {
                break;
            }
            int length = buffer.getShort(pos + 2) & 0xFFFF;
            if (marker == 0xE1 && isExifSegment(jpeg, pos + 4)) {
                // The TIFF block starts after the 6-byte header and runs for length - 2 - 6 bytes.
                // slice() makes offset 0 the TIFF header, which the IFD offsets are relative to.
                // Only the first EXIF segment is read.
                readTiff(ByteBuffer.wrap(jpeg, pos + 4 + EXIF_HEADER.length, length - 2 - EXIF_HEADER.length).slice());
                return;
            }
            pos += 2 + length;
        }
    }

    public void readExif(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        // The whole stream is buffered into memory, because the segment walk needs random access
        // to the bytes.
        while ((n = stream.read(chunk)) > 0) {
            out.write(chunk, 0, n);
        }
        readExif(out.toByteArray());
    }

    public void readExif(String path) throws IOException {
        try (InputStream stream = new FileInputStream(path)) {
            readExif(stream);
        }
    }

    private static boolean isExifSegment(byte[] data, int offset) {
        if (offset + EXIF_HEADER.length > data.length) {
            return false;
        }
        for (int i = 0; i < EXIF_HEADER.length; i++) {
            if (data[offset + i] != EXIF_HEADER[i]) {
                return false;
            }
        }
        return true;
    }

    private void readTiff(ByteBuffer tiff) throws IOException {
        if (tiff.remaining() < 8) {
            throw new IOException("EXIF block too short");
        }
        // "II" (0x4949) means little-endian. "MM" (0x4D4D) keeps the big-endian order the wrapped
        // buffer already has.
        short byteOrder = tiff.getShort(0);
        if (byteOrder == 0x4949) {
            tiff.order(ByteOrder.LITTLE_ENDIAN);
        } else if (byteOrder != 0x4D4D) {
            throw new IOException("Bad TIFF byte order");
        }
        try {
            // The IFD0 offset is at byte 4, after the byte order and the 42 magic number. Absolute
            // ByteBuffer reads past the end throw IndexOutOfBoundsException, which becomes an
            // IOException here.
            readIfd(tiff, tiff.getInt(4), IFD_0);
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("Truncated EXIF block", e);
        }
    }

    /**
     * Reads the entries of one directory, and of the EXIF and GPS sub-directories that IFD0 names.
     */
    private void readIfd(ByteBuffer tiff, int offset, int ifd) {
        int count = tiff.getShort(offset) & 0xFFFF;
        for (int i = 0; i < count; i++) {
            // Each entry is 12 bytes: tag (2), type (2), component count (4), then either the
            // value or its offset (4).
            int entry = offset + 2 + i * 12;
            int tag = tiff.getShort(entry) & 0xFFFF;
            short type = tiff.getShort(entry + 2);
            int components = tiff.getInt(entry + 4);
            int size = components * unitSize(type);
            // Unknown types have unit size 0, so they are skipped along with entries that have a
            // count of zero.
            if (size <= 0) {
                continue;
            }
            // Values that fit in 4 bytes sit inline in the entry. Larger ones are stored at the
            // offset the entry holds.
            int valueOffset = size <= 4 ? entry + 8 : tiff.getInt(entry + 8);
            // Sub-directories are followed only from IFD0, so a pointer found inside the EXIF or
            // GPS directory is kept as a plain tag.
            if ((tag == TAG_EXIF_IFD_POINTER || tag == TAG_GPS_IFD_POINTER) && ifd == IFD_0) {
                readIfd(tiff, tiff.getInt(entry + 8), tag == TAG_GPS_IFD_POINTER ? IFD_GPS : IFD_EXIF);
                continue;
            }
            // The interoperability pointer is dropped because buildTiff has no directory to write
            // it back to.
            if (tag == TAG_INTEROPERABILITY_IFD_POINTER && ifd == IFD_EXIF) {
                continue;
            }
            tags.put((ifd << 16) | tag, new ExifTag((ifd << 16) | tag, type, readValue(tiff, type, valueOffset, components)));
        }
    }

    private static int unitSize(short type) {
        switch (type) {
            case TYPE_BYTE:
            case TYPE_ASCII:
            case TYPE_UNDEFINED:
                return 1;
            case TYPE_SHORT:
                return 2;
            case TYPE_LONG:
            case TYPE_SLONG:
                return 4;
            case TYPE_RATIONAL:
            case TYPE_SRATIONAL:
                return 8;
            default:
                return 0;
        }
    }

    private static Object readValue(ByteBuffer tiff, short type, int offset, int components) {
        switch (type) {
            case TYPE_ASCII: {
                byte[] text = new byte[components];
                for (int i = 0; i < components; i++) {
                    text[i] = tiff.get(offset + i);
                }
                // The string stops at the first NUL, so the terminator and any padding are not
                // part of the value.
                int end = 0;
                while (end < text.length && text[end] != 0) {
                    end++;
                }
                return new String(text, 0, end, StandardCharsets.US_ASCII);
            }
            case TYPE_BYTE:
            case TYPE_UNDEFINED: {
                byte[] bytes = new byte[components];
                for (int i = 0; i < components; i++) {
                    bytes[i] = tiff.get(offset + i);
                }
                return bytes;
            }
            case TYPE_RATIONAL:
            case TYPE_SRATIONAL: {
                Rational[] values = new Rational[components];
                for (int i = 0; i < components; i++) {
                    long numerator = tiff.getInt(offset + i * 8);
                    long denominator = tiff.getInt(offset + i * 8 + 4);
                    if (type == TYPE_RATIONAL) {
                        // Unsigned RATIONAL parts are masked to 32 bits before the cast. SRATIONAL
                        // keeps the sign extension from getInt.
                        numerator &= 0xFFFFFFFFL;
                        denominator &= 0xFFFFFFFFL;
                    }
                    values[i] = new Rational((int) numerator, (int) denominator);
                }
                return values;
            }
            default: {
                long[] values = new long[components];
                for (int i = 0; i < components; i++) {
                    // SHORT and LONG are read unsigned, and SLONG is read signed. BYTE values go
                    // to byte[] above, so getTagIntValue returns null for them.
                    values[i] = type == TYPE_SHORT ? tiff.getShort(offset + i * 2) & 0xFFFF
                            : type == TYPE_LONG ? tiff.getInt(offset + i * 4) & 0xFFFFFFFFL
                            : tiff.getInt(offset + i * 4);
                }
                return values;
            }
        }
    }

    /**
     * The first value of an integer tag, or null when the tag is absent or not an integer.
     */
    public Integer getTagIntValue(int tagId) {
        ExifTag tag = tags.get(tagId);
        if (tag == null || !(tag.value instanceof long[]) || ((long[]) tag.value).length == 0) {
            return null;
        }
        // The long is narrowed to int, so only the low 32 bits are returned.
        return (int) ((long[]) tag.value)[0];
    }

    /**
     * The first value of a rational tag, or null when the tag is absent or not a rational.
     */
    public Rational getTagRational(int tagId) {
        ExifTag tag = tags.get(tagId);
        if (tag == null || !(tag.value instanceof Rational[]) || ((Rational[]) tag.value).length == 0) {
            return null;
        }
        return ((Rational[]) tag.value)[0];
    }

    /**
     * A tag holding the value: whole numbers become SHORT for the orientation and ISO tags and
     * LONG otherwise, Rationals and Rational arrays RATIONAL (SRATIONAL for the shutter speed),
     * Strings ASCII and byte arrays UNDEFINED. Null for values of any other kind.
     */
    public ExifTag buildTag(int tagId, Object value) {
        if (value instanceof Rational[]) {
            return new ExifTag(tagId, tagId == TAG_SHUTTER_SPEED ? TYPE_SRATIONAL : TYPE_RATIONAL, value);
        }
        // Boxed Byte arrays are unboxed so they take the byte[] path below.
        if (value instanceof Byte[]) {
            Byte[] boxed = (Byte[]) value;
            byte[] bytes = new byte[boxed.length];
            for (int i = 0; i < boxed.length; i++) {
                bytes[i] = boxed[i];
            }
            value = bytes;
        }
        if (value instanceof byte[]) {
            return new ExifTag(tagId, TYPE_UNDEFINED, value);
        }
        if (value instanceof String) {
            return new ExifTag(tagId, TYPE_ASCII, value);
        }
        if (value instanceof Rational) {
            // A single Rational is wrapped in a one-element array, the form that getTagRational
            // and writeValue read.
            return new ExifTag(tagId, tagId == TAG_SHUTTER_SPEED ? TYPE_SRATIONAL : TYPE_RATIONAL,
                    new Rational[] {(Rational) value});
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Long) {
            // White balance is also written as SHORT, besides orientation and ISO. Any other tag
            // holding an Integer, Short or Long becomes LONG.
            short type = tagId == TAG_ORIENTATION || tagId == TAG_ISO || tagId == TAG_WHITE_BALANCE ? TYPE_SHORT : TYPE_LONG;
            return new ExifTag(tagId, type, new long[] {((Number) value).longValue()});
        }
        return null;
    }

    public void setTag(ExifTag tag) {
        // A null from buildTag for a value it does not support is ignored, so setTag(buildTag(id,
        // value)) then leaves the map unchanged.
        if (tag != null) {
            tags.put(tag.id, tag);
        }
    }

    /**
     * Writes the EXIF block as it stands in an APP1 segment: "Exif\0\0" and a TIFF structure.
     */
    public void writeExifData(OutputStream out) throws IOException {
        // The output has no FF E1 marker and no length field. writeExif adds them when it builds a
        // JPEG.
        out.write(EXIF_HEADER);
        out.write(buildTiff());
    }

    /**
     * Writes the JPEG with its own EXIF segments replaced by these tags.
     */
    public void writeExif(byte[] jpeg, OutputStream out) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(jpeg).order(ByteOrder.BIG_ENDIAN);
        if (jpeg.length < 4 || (buffer.getShort(0) & 0xFFFF) != 0xFFD8) {
            throw new IOException("Not a JPEG");
        }
        ByteArrayOutputStream segment = new ByteArrayOutputStream();
        writeExifData(segment);
        // The segment length field is 16 bits and counts its own 2 bytes, so the payload can be at
        // most 0xFFFD bytes.
        if (segment.size() + 2 > 0xFFFF) {
            throw new IOException("EXIF data too large: " + segment.size());
        }
        // The new APP1 segment is written straight after the start marker, before every segment
        // copied from the input.
        out.write(0xFF);
        out.write(0xD8);
        out.write(0xFF);
        out.write(0xE1);
        out.write((segment.size() + 2) >> 8);
        out.write((segment.size() + 2) & 0xFF);
        segment.writeTo(out);
        int pos = 2;
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF) {
            int marker = jpeg[pos + 1] & 0xFF;
            if (marker == 0xDA || marker == 0xD9) {
                break;
            }
            int length = buffer.getShort(pos + 2) & 0xFFFF;
            // Only EXIF APP1 segments are dropped; other APP1 segments and all other markers are
            // copied. Math.min keeps a segment that claims more bytes than remain within the
            // array.
            if (!(marker == 0xE1 && isExifSegment(jpeg, pos + 4))) {
                out.write(jpeg, pos, Math.min(2 + length, jpeg.length - pos));
            }
            pos += 2 + length;
        }
        // Everything from start-of-scan to the end, image data included, is copied unchanged.
        if (pos < jpeg.length) {
            out.write(jpeg, pos, jpeg.length - pos);
        }
        out.flush();
    }

    /**
     * Compresses the bitmap as JPEG at the given quality into the file, with these tags.
     */
    public void writeExif(Bitmap bitmap, String path, int quality) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The JPEG is built in memory first, because writeExif(byte[], ...) walks the whole byte
        // array.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg)) {
            throw new IOException("Could not compress bitmap");
        }
        try (OutputStream out = new FileOutputStream(path)) {
            writeExif(jpeg.toByteArray(), out);
        }
    }

    /**
     * Layout: 8-byte header, IFD0 entries, IFD0 out-of-line data, then the EXIF directory and its
     * data, then the GPS directory and its data. Tags whose directory bits are neither EXIF nor
     * GPS go into IFD0.
     */
    private byte[] buildTiff() {
        Map<Integer, ExifTag> ifd0 = new TreeMap<>();
        Map<Integer, ExifTag> exifIfd = new TreeMap<>();
        Map<Integer, ExifTag> gpsIfd = new TreeMap<>();
        for (ExifTag tag : tags.values()) {
            (tag.id >>> 16 == IFD_EXIF ? exifIfd : tag.id >>> 16 == IFD_GPS ? gpsIfd : ifd0).put(tag.id & 0xFFFF, tag);
        }
        // The pointer entries count toward the size of IFD0 but add no data, since a single LONG
        // fits inline. Example: orientation in IFD0 plus ISO in EXIF gives 2 entries, so IFD0
        // takes 2+24+4=30 bytes, the EXIF directory starts at 38, and the total is 56.
        int ifd0Entries = ifd0.size() + (exifIfd.isEmpty() ? 0 : 1) + (gpsIfd.isEmpty() ? 0 : 1);
        int ifd0Size = 2 + ifd0Entries * 12 + 4;
        int ifd0DataSize = dataSize(ifd0);
        int exifIfdOffset = 8 + ifd0Size + ifd0DataSize;
        int gpsIfdOffset = exifIfdOffset + (exifIfd.isEmpty() ? 0 : 2 + exifIfd.size() * 12 + 4 + dataSize(exifIfd));
        int total = gpsIfdOffset + (gpsIfd.isEmpty() ? 0 : 2 + gpsIfd.size() * 12 + 4 + dataSize(gpsIfd));
        // The output is always little-endian, whatever byte order was read. allocate fills the
        // buffer with zeros, so string terminators, pad bytes and unused inline bytes need no
        // writing.
        ByteBuffer tiff = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        // "II", the magic number 42, then the offset of IFD0, which starts right after this 8-byte
        // header.
        tiff.putShort((short) 0x4949).putShort((short) 42).putInt(8);
        Map<Integer, ExifTag> ifd0WithPointer = new TreeMap<>(ifd0);
        if (!exifIfd.isEmpty()) {
            ifd0WithPointer.put(TAG_EXIF_IFD_POINTER, new ExifTag(TAG_EXIF_IFD_POINTER, TYPE_LONG, new long[] {exifIfdOffset}));
        }
        if (!gpsIfd.isEmpty()) {
            ifd0WithPointer.put(TAG_GPS_IFD_POINTER, new ExifTag(TAG_GPS_IFD_POINTER, TYPE_LONG, new long[] {gpsIfdOffset}));
        }
        writeIfd(tiff, 8, ifd0WithPointer);
        if (!exifIfd.isEmpty()) {
            writeIfd(tiff, exifIfdOffset, exifIfd);
        }
        if (!gpsIfd.isEmpty()) {
            writeIfd(tiff, gpsIfdOffset, gpsIfd);
        }
        return tiff.array();
    }

    private static int count(ExifTag tag) {
        if (tag.value instanceof long[]) return ((long[]) tag.value).length;
        if (tag.value instanceof Rational[]) return ((Rational[]) tag.value).length;
        // Strings count one byte more than their text, for the NUL terminator that the zeroed
        // buffer supplies.
        if (tag.value instanceof String) return ((String) tag.value).getBytes(StandardCharsets.US_ASCII).length + 1;
        return ((byte[]) tag.value).length;
    }

    private static int dataSize(Map<Integer, ExifTag> ifd) {
        int size = 0;
        for (ExifTag tag : ifd.values()) {
            int bytes = count(tag) * unitSize(tag.type);
            if (bytes > 4) {
                // Odd sizes are padded by one byte so each value starts on an even offset.
                // Example: an 11-byte string takes 12 bytes.
                size += bytes + (bytes & 1);
            }
        }
        return size;
    }

    private static void writeIfd(ByteBuffer tiff, int offset, Map<Integer, ExifTag> ifd) {
        // Out-of-line data starts after the count, the entries and the 4-byte next-directory link.
        // writeIfd must advance this offset in the same way dataSize sums, or the offsets in
        // buildTiff will not match.
        int dataOffset = offset + 2 + ifd.size() * 12 + 4;
        tiff.putShort(offset, (short) ifd.size());
        int entry = offset + 2;
        for (Map.Entry<Integer, ExifTag> e : ifd.entrySet()) {
            ExifTag tag = e.getValue();
            int components = count(tag);
            int bytes = components * unitSize(tag.type);
            // The cast keeps the low 16 bits, so tag numbers above 0x7FFF, such as the pointer
            // tags, are written correctly.
            tiff.putShort(entry, (short) (int) e.getKey());
            tiff.putShort(entry + 2, tag.type);
            tiff.putInt(entry + 4, components);
            int valueOffset = entry + 8;
            if (bytes > 4) {
                tiff.putInt(entry + 8, dataOffset);
                valueOffset = dataOffset;
                dataOffset += bytes + (bytes & 1);
            }
            writeValue(tiff, tag, valueOffset);
            entry += 12;
        }
        // A next-directory offset of 0 ends the chain; no thumbnail directory is written.
        tiff.putInt(entry, 0);
    }

    /**
     * The value is written at the entry's inline field or at its data offset. Inline values start
     * at the first byte of the field, and any unused bytes stay zero.
     */
    private static void writeValue(ByteBuffer tiff, ExifTag tag, int offset) {
        if (tag.value instanceof long[]) {
            long[] values = (long[]) tag.value;
            for (int i = 0; i < values.length; i++) {
                if (tag.type == TYPE_SHORT) {
                    tiff.putShort(offset + i * 2, (short) values[i]);
                } else {
                    tiff.putInt(offset + i * 4, (int) values[i]);
                }
            }
        } else if (tag.value instanceof Rational[]) {
            Rational[] values = (Rational[]) tag.value;
            for (int i = 0; i < values.length; i++) {
                tiff.putInt(offset + i * 8, values[i].getNumerator());
                tiff.putInt(offset + i * 8 + 4, values[i].getDenominator());
            }
        } else {
            byte[] bytes = tag.value instanceof String
                    ? ((String) tag.value).getBytes(StandardCharsets.US_ASCII) : (byte[]) tag.value;
            for (int i = 0; i < bytes.length; i++) {
                tiff.put(offset + i, bytes[i]);
            }
        }
    }
}
