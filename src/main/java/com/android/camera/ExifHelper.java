/*
 * Reads EXIF metadata from a byte array and maps its orientation tag to a rotation value.
 * getOrientationFromBytes chains readExif into getOrientation and returns 0 for a null array or
 * when no orientation tag was read.
 */
package com.android.camera;

import exif.ExifReader;

import logging.Log2;

import java.io.IOException;

public class ExifHelper
{
    private static final Log2.LogTag tag = new Log2.LogTag("CameraExif");

    public static ExifReader readExif(byte[] data)
    {
        ExifReader instance = new ExifReader();
        try
        {
            instance.readExif(data);
        }
        catch (IOException e)
        {
            // The failure is only logged; the reader is still returned, so callers never see the
            // IOException.
            Log2.warnException(tag, "Failed to read EXIF data", e);
        }
        return instance;
    }

    public static int getOrientation(ExifReader instance)
    {
        Integer value = instance.getTagIntValue(ExifReader.TAG_ORIENTATION);
        if (value == null)
        {
            return 0;
        }
        return ExifReader.getRotationForOrientationValue(value.shortValue());
    }

    public static int getOrientationFromBytes(byte[] data)
    {
        if (data == null)
        {
            return 0;
        }

        return ExifHelper.getOrientation(ExifHelper.readExif(data));
    }
}
