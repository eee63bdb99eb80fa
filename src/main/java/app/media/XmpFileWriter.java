/*
 * Writes a JPEG carrying an XMP packet to a content URI, then appends the raw bytes of a file on
 * disk to the same target. Both output streams are opened in "wa" mode, so the second write lands
 * after the first instead of replacing it.
 */
package app.media;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import app.text.TransformException;
import app.text.TransformRegistry;
import com.adobe.xmp.XMPMeta;
import app.xmp.errors.XmpParseFailure;
import app.xmp.errors.XmpSerializeFailure;
import app.xmp.writer.XmpSerializer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XmpFileWriter {

    static {
        try {
            TransformRegistry.getTransform().transform("http://ns.google.com/photos/1.0/camera/", "GCamera");
        } catch (TransformException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if every step succeeds. A null targetUri or origJpeg, a parse, serialize
     * or I/O failure, or a failure closing the output stream each give false.
     */
    public static boolean copyFileWithXmp(byte[] origJpeg, String sourcePath, Uri targetUri, XMPMeta xmp, String xmpString, ContentResolver contentResolver) {
        if (targetUri == null || origJpeg == null) {
            Log.w("XmpUtil", "XMP parse: target uri null or original data null");
            return false;
        }
        OutputStream outStream = null;
        FileInputStream inputStream = null;
        try {
            // Write XMP metadata to JPEG with modified content
            OutputStream xmpStream = contentResolver.openOutputStream(targetUri, "wa");
            new XmpSerializer().writeJpegWithXmp(origJpeg, xmpStream, xmpString);
            // Write image data to file
            outStream = contentResolver.openOutputStream(targetUri, "wa");
            inputStream = new FileInputStream(sourcePath);
            // Copies in 10240-byte chunks, flushing after each; a 25,000-byte file takes reads of
            // 10240, 10240 and 4520, and then -1 ends the loop.
            byte[] buffer = new byte[1024 * 10];
            while (true) {
                int readNum = inputStream.read(buffer);
                if (readNum == -1) {
                    break;
                }
                outStream.write(buffer, 0, readNum);
                outStream.flush();
                Log.d("XmpUtil", "readNum : " + readNum);
            }
        } catch (XmpParseFailure | XmpSerializeFailure | IOException e) {
            Log.d("XmpUtil", "Write file failed:", e);
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outStream != null) {
                try {
                    // A close failure returns false from finally, which replaces the true the
                    // method would otherwise return.
                    outStream.close();
                } catch (IOException e) {
                    Log.d("XmpUtil", "Write file failed:", e);
                    return false;
                }
            }
        }
        return true;
    }
}
