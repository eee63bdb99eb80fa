/*
 * Serializes selected capture-result values into one byte blob and stores it as the EXIF maker
 * note. applyMetadata calls buildMakerNote. That method appends a fixed header, then one entry for
 * each available value from the device fingerprint, the white-balance, exposure, focus and vendor
 * keys, and then the caller's extras map, encoding every number with intToBytes. The finished list
 * is boxed into a Byte array and handed to putTag. Missing values are skipped. A failed encoding,
 * or a failed lookup of a wrapped key, drops only that entry; any other exception abandons the
 * note and applyMetadata logs it.
 */
package app.camera.stats;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;
import android.util.Log;

import metadata.VendorKeys;
import app.camera.vendor.MetadataApplier;
import exif.ExifReader;
import app.frame.CaptureResultInfo;
import logging.Log2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Builds Qualcomm-style maker note data from a capture result and writes it into the EXIF.
 */
public class QcMakerNoteWriter extends MetadataApplier
{
  private static final Log2.LogTag logTag = new Log2.LogTag("QCExifInfoExtension");
  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * Writes value under tag through the reader's own tag builder; a null writer or a null value
   * makes the call a no-op and leaves any existing tag as it was.
   */
  private static void putTag(ExifReader writer, int tag, Object value)
  {
    if (writer == null)
    {
      return;
    }

    if (value != null)
    {
      writer.setTag(writer.buildTag(tag, value));
    }
  }

  /**
   * private helper function: do all work needed to add the makernote (by way of calling putTag).
   *
   * @param modder       with its internal writer used in putTag.
   * @param resultInfo   from which items will be picked (to write to makernote fields).
   * @param extra_makernote extra integer->object maps, which would be written into makernote directly.
   */
  private void buildMakerNote(ExifReader modder, CaptureResultInfo resultInfo, HashMap<Integer, Object> extra_makernote)
  {
    // Scratch buffer reused by every entry; each entry assigns it from getBytes before appending
    // anything, so a value left over from an earlier entry is never written.
    byte strValueBytes[];
    int fieldId;

    // The bytes are gathered in a growable list because the total size is unknown until every
    // optional entry has been tried; entries land in the order of the blocks below.
    List<Byte> markerNoteData = new ArrayList<Byte>();

    // each entry: 2-byte field id, 1-byte type (3), 1-byte length, then the UTF-8 text of the value
    Object thisValue;
    // Header bytes: 257 written as two little-endian bytes gives 0x01 0x01, followed by the single
    // bytes 0x02 and 0x02.
    markerNoteData.addAll(intToBytes(257, 2));
    markerNoteData.addAll(intToBytes(2, 1));
    markerNoteData.addAll(intToBytes(2, 1));

    // Id 259 contributes only its two bytes, 0x03 0x01; the next bytes written belong to the
    // fingerprint entry.
    fieldId = 259;
    markerNoteData.addAll(intToBytes(fieldId, 2));

    // The fingerprint entry goes under id 258, whose bytes are 0x02 0x01; when the fingerprint is
    // null, no bytes at all are added for it.
    String fingerprint = Build.FINGERPRINT;
    if (fingerprint != null) // it might be null
    {
      try
      {
        // getBytes runs before any id byte is appended, so an encoding failure leaves the list
        // untouched rather than holding a half-written entry; every entry below keeps this order.
        strValueBytes = fingerprint.getBytes("UTF8");
        fieldId = 258;
        markerNoteData.addAll(intToBytes(fieldId, 2));
        markerNoteData.addAll(intToBytes(3, 1));
        // The length field is a single byte taken from the low 8 bits of the UTF-8 byte count, not
        // the character count.
        markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
        for (byte c : strValueBytes)
          markerNoteData.add(c);
      }
      catch (UnsupportedEncodingException e)
      {
        Log2.e(logTag, "UnsupportedEncodingException = " + e);
      }
    }

    Float currFloat;
    try
    {
      // A lookup that throws IllegalArgumentException is logged and skips only the red-gain entry;
      // any other exception type from this lookup escapes to applyMetadata and abandons the whole
      // note.
      currFloat = resultInfo.get(StatsKeys.awbRGain);
      if (currFloat != null)
      {
        try
        {
          // Float.toString turns a gain of 1.5f into "1.5", so this entry is id 513 (0x01 0x02),
          // type 3, length 3, then the three characters.
          strValueBytes = currFloat.toString().getBytes("UTF8");
          fieldId = 513;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }
    catch (IllegalArgumentException iae)
    {
      Log2.e(logTag, "IllegalArgumentException = " + iae);
    }

    try
    {
      // Green gain goes under id 514; from here on, the wrapped blocks catch any Exception, so a
      // failing lookup skips only its own entry.
      currFloat = resultInfo.get(StatsKeys.awbGGain);
      if (currFloat != null)
      {
        try
        {
          strValueBytes = currFloat.toString().getBytes("UTF8");
          fieldId = 514;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }
    catch (Exception iae)
    {
      Log2.e(logTag, "IllegalArgumentException = " + iae);
    }

    try
    {
      // Blue gain is encoded the same way as the red and green gains, under id 515 (0x03 0x02).
      currFloat = resultInfo.get(StatsKeys.awbBGain);
      if (currFloat != null)
      {
        try
        {
          strValueBytes = currFloat.toString().getBytes("UTF8");
          fieldId = 515;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }
    catch (Exception iae)
    {
      Log2.e(logTag, "IllegalArgumentException = " + iae);
    }

    try
    {
      // The awbCct integer is written as decimal text; for example, 5000 becomes the four bytes of
      // "5000" under id 516.
      Integer currIntValue = resultInfo.get(StatsKeys.awbCct);
      if (currIntValue != null)
      {
        try
        {
          strValueBytes = currIntValue.toString().getBytes("UTF8");
          fieldId = 516;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }
    catch (Exception iae)
    {
      Log2.e(logTag, "IllegalArgumentException = " + iae);
    }

    try
    {
      // Arrays are written through Arrays.toString, so exposure times {100, 200} become the
      // 10-character text "[100, 200]" under id 769; a null or empty array adds no entry.
      long[] currLongArr = resultInfo.get(StatsKeys.aecExposureTime);
      if (currLongArr != null && currLongArr.length > 0)
      {
        try
        {
          strValueBytes = Arrays.toString(currLongArr).getBytes("UTF8");
          fieldId = 769;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }
    catch (Exception iae)
    {
      Log2.e(logTag, "IllegalArgumentException = " + iae);
    }

    try
    {
      // Float arrays use the same bracketed form; for example, {1.0, 2.5} becomes "[1.0, 2.5]"
      // with length 10 under id 770.
      float[] aecFloatArr = resultInfo.get(StatsKeys.aecLinearGain);
      if (aecFloatArr != null && aecFloatArr.length > 0)
      {
        try
        {
          strValueBytes = Arrays.toString(aecFloatArr).getBytes("UTF8");
          fieldId = 770;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }
    catch (Exception iae)
    {
      Log2.e(logTag, "IllegalArgumentException = " + iae);
    }
    try
    {
      // aecSensitivity is written in the same bracketed text form under id 771, and an empty array
      // is skipped just like a missing one.
      float[] aecFloatArr = resultInfo.get(StatsKeys.aecSensitivity);
      if (aecFloatArr != null && aecFloatArr.length > 0)
      {
        try
        {
          strValueBytes = Arrays.toString(aecFloatArr).getBytes("UTF8");
          fieldId = 771;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }
    catch (Exception iae)
    {
      Log2.e(logTag, "IllegalArgumentException = " + iae);
    }

    try
    {
      // aecLuxIndex is a single Float, written like the white-balance gains under id 772.
      Float luxIndex = resultInfo.get(StatsKeys.aecLuxIndex);
      if (luxIndex != null)
      {
        try
        {
          strValueBytes = luxIndex.toString().getBytes("UTF8");
          fieldId = 772;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }
    catch (Exception iae)
    {
      Log2.e(logTag, "IllegalArgumentException = " + iae);
    }

    {
      // The three standard CaptureResult focus lookups sit in bare blocks with no outer try, so an
      // exception from resultInfo.get here leaves buildMakerNote, and applyMetadata logs it
      // without any maker note being written.
      Integer currIntValue = resultInfo.get(CaptureResult.CONTROL_AF_MODE);
      if (currIntValue != null)
      {
        try
        {
          strValueBytes = currIntValue.toString().getBytes("UTF8");
          fieldId = 1025;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }

    {
      // An AF state of 2 becomes the one-character text "2" with length 1 under id 1026.
      Integer currIntValue = resultInfo.get(CaptureResult.CONTROL_AF_STATE);
      if (currIntValue != null)
      {
        try
        {
          strValueBytes = currIntValue.toString().getBytes("UTF8");
          fieldId = 1026;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }

    {
      // Each MeteringRectangle is rendered by its own toString inside Arrays.toString, so the text
      // grows with every region, plus a ", " separator between regions.
      MeteringRectangle afRegions[] = resultInfo.get(CaptureResult.CONTROL_AF_REGIONS);
      if (afRegions != null && afRegions.length > 0)
      {
        try
        {
          strValueBytes = Arrays.toString(afRegions).getBytes("UTF8");
          fieldId = 1027;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }
    try
    {
      // Vendor keys 1028 and 1029 extend the focus range; each Integer is written as decimal text
      // under the id that matches the number in its key name.
      Integer currIntValue = resultInfo.get(VendorKeys.afMakerNoteKey1028);
      if (currIntValue != null)
      {
        try
        {
          strValueBytes = currIntValue.toString().getBytes("UTF8");
          fieldId = 1028;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }
    catch (Exception iae)
    {
      Log2.e(logTag, "IllegalArgumentException = " + iae);
    }
    try
    {
      Integer currIntValue = resultInfo.get(VendorKeys.afMakerNoteKey1029);
      if (currIntValue != null)
      {
        try
        {
          strValueBytes = currIntValue.toString().getBytes("UTF8");
          fieldId = 1029;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }
    catch (Exception iae)
    {
      Log2.e(logTag, "IllegalArgumentException = " + iae);
    }
    try
    {
      // Ids 1281 to 1285 come from five vendor keys, each an Integer written as decimal text; a
      // missing or failing key does not affect the other four.
      Integer currIntValue = resultInfo.get(VendorKeys.makerNoteKey1281);
      if (currIntValue != null)
      {
        try
        {
          strValueBytes = currIntValue.toString().getBytes("UTF8");
          fieldId = 1281;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }
    catch (Exception iae)
    {
      Log2.e(logTag, "IllegalArgumentException = " + iae);
    }
    try
    {
      Integer currIntValue = resultInfo.get(VendorKeys.makerNoteKey1282);
      if (currIntValue != null)
      {
        try
        {
          strValueBytes = currIntValue.toString().getBytes("UTF8");
          fieldId = 1282;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }
    catch (Exception iae)
    {
      Log2.e(logTag, "IllegalArgumentException = " + iae);
    }
    try
    {
      Integer currIntValue = resultInfo.get(VendorKeys.makerNoteKey1283);
      if (currIntValue != null)
      {
        try
        {
          strValueBytes = currIntValue.toString().getBytes("UTF8");
          fieldId = 1283;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }
    catch (Exception iae)
    {
      Log2.e(logTag, "IllegalArgumentException = " + iae);
    }
    try
    {
      Integer currIntValue = resultInfo.get(VendorKeys.makerNoteKey1284);
      if (currIntValue != null)
      {
        try
        {
          strValueBytes = currIntValue.toString().getBytes("UTF8");
          fieldId = 1284;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }
    catch (Exception iae)
    {
      Log2.e(logTag, "IllegalArgumentException = " + iae);
    }
    try
    {
      Integer currIntValue = resultInfo.get(VendorKeys.makerNoteKey1285);
      if (currIntValue != null)
      {
        try
        {
          strValueBytes = currIntValue.toString().getBytes("UTF8");
          fieldId = 1285;
          markerNoteData.addAll(intToBytes(fieldId, 2));
          markerNoteData.addAll(intToBytes(3, 1));
          markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
          for (byte c : strValueBytes)
            markerNoteData.add(c);
        }
        catch (UnsupportedEncodingException e)
        {
          Log2.e(logTag, "UnsupportedEncodingException = " + e);
        }
      }
    }
    catch (Exception iae)
    {
      Log2.e(logTag, "IllegalArgumentException = " + iae);
    }

    // The extras map must not be null, because isEmpty would throw and applyMetadata's catch would
    // then discard everything built so far.
    if (!extra_makernote.isEmpty())
    {
      Log2.log(logTag, "extra_makernote = " + extra_makernote);
      List<Integer> sortedKeys = new ArrayList<Integer>(); // "sort" the keys for debugging and bit-diff'ible output
      sortedKeys.addAll(extra_makernote.keySet());
      // Ascending order makes the extras appear in id order; for example, keys {1792, 1537} emit
      // 1537 first, whatever order the HashMap iterates in. A null key makes this sort throw,
      // which abandons the note.
      Collections.sort(sortedKeys);

      for (Integer key : sortedKeys)
      {
        thisValue = extra_makernote.get(key);
        // A key mapped to null is skipped before any cast, so it adds no bytes.
        if (thisValue == null)
        {
          continue;
        }
        switch (key)
        {
          // Ids 1537, 1539 and 1540 expect String values; any other type fails the cast, the catch
          // logs it, and no bytes are added because the cast comes before the appends.
          case 1537:
          case 1539:
          case 1540:
            try
            {
              strValueBytes = ((String) thisValue).getBytes("UTF8");
              fieldId = key;
              markerNoteData.addAll(intToBytes(fieldId, 2));
              markerNoteData.addAll(intToBytes(3, 1));
              markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
              for (byte c : strValueBytes)
                markerNoteData.add(c);
            }
            catch (Exception e)
            {
              Log2.e(logTag, "error when encoding " + key + " = " + e);
            }
            break;
          // Id 1538 expects an Integer, written in decimal; for example, 42 becomes "42" with
          // length 2. A non-Integer value is logged and skipped.
          case 1538:
            try
            {
              strValueBytes = String.valueOf(((Integer) thisValue).intValue()).getBytes("UTF8");
              fieldId = key;
              markerNoteData.addAll(intToBytes(fieldId, 2));
              markerNoteData.addAll(intToBytes(3, 1));
              markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
              for (byte c : strValueBytes)
                markerNoteData.add(c);
            }
            catch (Exception e)
            {
              Log2.e(logTag, "error when encoding " + key + " = " + e);
            }
            break;
          // Any other key is accepted only from 0x700 to 0x7FF (1792 to 2047) and only as an
          // Integer; every key outside these cases, such as 1541 or 2048, is dropped without a
          // log.
          default:
            if (key >= 0x700 && key <= 0x7FF)
            {
              try
              {
                strValueBytes = String.valueOf(((Integer) thisValue).intValue()).getBytes("UTF8");
                fieldId = key;
                markerNoteData.addAll(intToBytes(fieldId, 2));
                markerNoteData.addAll(intToBytes(3, 1));
                markerNoteData.addAll(intToBytes(strValueBytes.length, 1));
                for (byte c : strValueBytes)
                  markerNoteData.add(c);
              }
              catch (Exception e)
              {
                Log2.e(logTag, "error when encoding " + key + " = " + e);
              }
            }
        }
      } // end of going through exraMakerNote
    } // end of if

    // The list is boxed into a Byte array because that is the value passed to putTag; since the
    // array is presized to the list's size, toArray fills that same array.
    Byte[] finalDataWrapper = new Byte[markerNoteData.size()];
    finalDataWrapper = markerNoteData.toArray(finalDataWrapper);
    // This single putTag call is the only EXIF write here, so anything thrown earlier means the
    // maker note tag is never set.
    QcMakerNoteWriter.putTag(modder, ExifReader.TAG_MAKER_NOTE, finalDataWrapper);
    Log2.log(logTag, "markerNoteData.length = " + finalDataWrapper.length);
  }

  /**
   * Convert Java integer to list of bytes, least-significant-byte first. Any bits that
   * are beyond numBytes bytes will be truncated.
   *
   * @param i        Integer to convert
   * @param numBytes Number of bytes
   * @return list of byte values.
   */
  private static List<Byte> intToBytes(int i, int numBytes)
  {
    // For example, intToBytes(513, 2) yields [0x01, 0x02], and intToBytes(300, 1) yields [0x2C]
    // because the 0x100 bit is dropped.
    List<Byte> returnList = new ArrayList<Byte>();
    for (int n = 0; n < numBytes; n++)
    {
      // The shift followed by the mask isolates one byte; the cast to byte turns values above 127
      // into negatives that still carry the same bit pattern.
      returnList.add((byte) ((i >> (n * 8)) & 0xff));
    }
    return returnList;
  }

  /**
   * Builds the maker note and writes it to the EXIF; any failure is logged.
   */
  @Override
  public void applyMetadata(ExifReader modder, CaptureResultInfo resultInfo, HashMap<Integer, Object>
      extrasDictionary)
  {
    try
    {
      // Any exception from building, such as a null extras map or a throwing unwrapped lookup, is
      // caught here with its stack trace logged, so applyMetadata returns normally and the maker
      // note is left unset.
      buildMakerNote(modder, resultInfo, extrasDictionary);
    }
    catch (Exception e)
    {
      Log2.e(logTag, "Exception: " + Log.getStackTraceString(e));
    }
  }
}
