/*
 * Builds motion photo bytes: a JPEG whose XMP describes a two-item container, followed directly by
 * the bytes of an MP4 file. compose may first rewrite the EXIF through the ExifReader. It then
 * asks MotionXmpBuilder for XMP that uses the video's file size as the length of item 2, embeds
 * that XMP with MediaXmpReader.writeXmp, and appends the video read from the path held by the
 * capture parameters. Exceptions along the way are logged, and the method returns null instead.
 */
package app.motion;

import app.camera.PhotoCaptureParameters;
import util.MediaXmpReader;

import logging.Log2;

import exif.ExifReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import com.adobe.xmp.XMPSchemaRegistry;
import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPPathFactory;

import com.adobe.xmp.options.PropertyOptions;

import com.google.common.primitives.Bytes;

public class MotionXmpWriter {

    private static final Log2.LogTag logger = new Log2.LogTag("MotionXmpUtil");

    /**
     * Builds the motion photo XMP tree using the XMP toolkit's schema registry, which is fetched
     * once for each builder.
     */
    public static final class MotionXmpBuilder {

        private XMPSchemaRegistry schemaRegistry = null ;

        public MotionXmpBuilder () {
            this.schemaRegistry = XMPMetaFactory.getSchemaRegistry();
        }

        /**
         * Binds the camera, container and item namespace URIs to the prefixes GCamera, Container
         * and Item. The field paths composed in addContainerItem rely on the item prefix being
         * registered.
         */
        public void registerNamespaces (XMPSchemaRegistry registry) throws XMPException {
            registry.registerNamespace("http://ns.google.com/photos/1.0/camera/", "GCamera");
            registry.registerNamespace("http://ns.google.com/photos/1.0/container/", "Container");
            registry.registerNamespace("http://ns.google.com/photos/1.0/container/item/", "Item");
        }

        /**
         * Returns null on any XMPException. videoSize becomes the Length of directory item 2.
         */
        public XMPMeta createMotionXmp(long videoSize) {

            XMPMeta motionXmpMeta = null;

            try {
                registerNamespaces(this.schemaRegistry);
                motionXmpMeta = XMPMetaFactory.create();
                // These lines mark the image as a motion photo at version 1 and set the
                // presentation timestamp property to 1200000.
                motionXmpMeta.setPropertyInteger("http://ns.google.com/photos/1.0/camera/", "MotionPhoto", 1) ;
                motionXmpMeta.setPropertyInteger("http://ns.google.com/photos/1.0/camera/", "MotionPhotoVersion", 1) ;
                motionXmpMeta.setPropertyInteger("http://ns.google.com/photos/1.0/camera/", "MotionPhotoPresentationTimestampUs", 1200000) ;
                motionXmpMeta.setPropertyInteger("http://ns.google.com/photos/1.0/container/", "Version", 1);
                // Items are filled in index order. addContainerItem appends a single struct when
                // the index is missing, so index 1 must exist before index 2 is used.
                addContainerItem(motionXmpMeta, "Directory", 1, "Semantic", "Primary");
                addContainerItem(motionXmpMeta, "Directory", 1, "Mime", "image/jpeg");
                addContainerItem(motionXmpMeta, "Directory", 2, "Semantic", "MotionPhoto");
                addContainerItem(motionXmpMeta, "Directory", 2, "Mime", "video/mp4");
                addContainerItem(motionXmpMeta, "Directory", 2, "Length", videoSize);
            } catch (XMPException e) {
                Log2.error(logger, "createMotionXMP() - Exception: " + e);
                return null;
            }
            return motionXmpMeta;
        }
    }

    /**
     * Makes sure the Directory array has a struct at the given index, then sets one field inside
     * it. For index 2 and field Mime, the composed path is Directory[2] followed by /Item:Mime.
     */
    private static void addContainerItem(XMPMeta xmpMeta, String arrayName, int index, String fieldName, Object value) throws XMPException {
        if (!xmpMeta.doesArrayItemExist("http://ns.google.com/photos/1.0/container/", arrayName, index)) {
            // On first use this makes Directory an ordered array, and each appended item is an
            // empty struct that later receives fields.
            xmpMeta.appendArrayItem("http://ns.google.com/photos/1.0/container/", arrayName, new PropertyOptions(PropertyOptions.ARRAY_ORDERED), null, new PropertyOptions(PropertyOptions.STRUCT));
        }
        xmpMeta.setProperty("http://ns.google.com/photos/1.0/container/", XMPPathFactory.composeArrayItemPath(arrayName, index) + XMPPathFactory.composeStructFieldPath("http://ns.google.com/photos/1.0/container/item/", fieldName), value);
    }

    /**
     * Returns null when the parameters or their motion photo path are absent, or when any step
     * fails.
     */
    public static byte[] compose(PhotoCaptureParameters photoCaptureParameters, byte[] jpegFileData, ExifReader exifReader) {
        if (photoCaptureParameters != null) {
            if (photoCaptureParameters.getMotionPhoto() != null) {
                try {
                    // Without an ExifReader, the input JPEG is passed on unchanged.
                    byte[] exifData = jpegFileData;
                    if (exifReader != null) {
                        try (ByteArrayOutputStream exifOutputStream = new ByteArrayOutputStream()) {
                            // The output of the EXIF rewrite replaces the JPEG bytes, and the XMP
                            // is then inserted into that output.
                            exifReader.writeExif(jpegFileData, exifOutputStream);
                            exifData = exifOutputStream.toByteArray();
                        } catch (IOException e) {
                            Log2.error(logger, "Could not write EXIF error: " + e);
                            return null;
                        }
                    }
                    String filePath = photoCaptureParameters.getMotionPhoto().get();
                    File videoFile = new File(filePath);
                    byte[] byteMotionXmp = null;
                    // The declared Length comes from the file size, and the same value sizes the
                    // read buffer below. A 3,000,000-byte video gives a Length of 3000000 and a
                    // 3,000,000-byte appended tail.
                    XMPMeta motionXmpMeta = new MotionXmpBuilder().createMotionXmp(videoFile.length());
                    Log2.debug(logger, "composeToMotionXmpData() - Create XMP success.");
                    try (ByteArrayInputStream xmpInputStream = new ByteArrayInputStream(exifData)) {
                        try (ByteArrayOutputStream xmpOutputStream = new ByteArrayOutputStream()) {
                            // A false result leaves byteMotionXmp null, and the check below turns
                            // that into a null return.
                            if (MediaXmpReader.writeXmp(xmpInputStream, xmpOutputStream, motionXmpMeta)) {
                                byteMotionXmp = xmpOutputStream.toByteArray();
                            } else {
                                Log2.error(logger, "composeToMotionXmpData() - Fail to write XMP.");
                            }
                        }
                    } catch (Exception e) {
                        Log2.error(logger, "composeToMotionXmpData() - Write XMP Exception:" + e);
                        return null;
                    }
                    if (byteMotionXmp == null) {
                        return null;
                    }
                    // The video file is read into a single buffer as large as the file.
                    int videoLength = (int) videoFile.length();
                    byte[] videoBuffer = new byte[videoLength];
                    try (BufferedInputStream videoInput = new BufferedInputStream(new FileInputStream(videoFile))) {
                        videoInput.read(videoBuffer, 0, videoLength);
                    } catch (Exception e) {
                        Log2.error(logger, "composeToMotionXmpData() - Append video Exception:" + e);
                        return null;
                    }
                    Log2.debug(logger, "composeToMotionXmpData() - Compose XMP success.");
                    // The video data follows the image with its XMP
                    return Bytes.concat(byteMotionXmp, videoBuffer);
                } catch (Exception e) {
                    Log2.error(logger, "composeToMotionXmpData() - Exception: " + e);
                    e.printStackTrace();
                    Log2.warn(logger, "composeToMotionXmpData() - Create failed.");
                }
            }
        }
        return null;
    }
}
