/*
 * Builds PhotoData from one media cursor row whose columns sit at fixed indexes 0 to 11, or
 * returns null. It returns null for files under a trashed name and for rows where no size can be
 * found. createFromCursor takes the size from the first source that yields one: a processing
 * thumbnail (only when the file is empty and handling is on), the cursor width and height, a
 * header-only decode of the file, a full decode, and finally the processing thumbnail. Whenever
 * the processing thumbnail supplies the size, the result is marked fake.
 */
package app.photo;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.android.apps.photos.api.specialtype.ProcessingManager;

import logging.Log2;
import logging.Log2.LogTag;
import app.camera.util.ImageSize;

import java.util.Date;
import java.util.regex.Pattern;

public class PhotoDataFactory {
  private static final LogTag LOG = new LogTag("PhotoDataFact");

  /**
   * Returns the file's pixel size, or null when neither the header read nor a full decode gives a
   * positive width and height.
   */
  private ImageSize decodeDimensions(String filePath) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // With inJustDecodeBounds set, decodeFile reads only the header into outWidth and outHeight
    // and allocates no pixels.
    options.inJustDecodeBounds = true;

    // Just load the raw dimensions of the image.
    BitmapFactory.decodeFile(filePath, options);
    if (options.outWidth > 0 && options.outHeight > 0) {
      return new ImageSize(options.outWidth, options.outHeight);
    }

    // Bounds check fails. Now trying a real decode.
    Log2.warn(LOG, "Dimension decode failed for " + filePath);
    // A full decode loads every pixel, so it runs only after the header read has failed.
    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
    if (bitmap == null) {
      Log2.warn(LOG, "PhotoData skipped. Decoding " + filePath + " failed.");
      return null;
    }
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    if (width == 0 || height == 0) {
      Log2.warn(LOG, "PhotoData skipped. Bitmap size 0 for " + filePath);
      return null;
    }
    return new ImageSize(width, height);
  }

  /**
   * Returns the dimensions of the thumbnail of the ProcessingManager entry for this id, or null
   * when there is no entry or no thumbnail.
   */
  private ImageSize loadFromProcessingMedia(long id) {
    ProcessingManager.ProcessingMedia processingMedia = ProcessingManager.getInstance().getProcessingMedia(id);
    ImageSize size = null;
    if (processingMedia != null) {
      Bitmap thumbnail = processingMedia.getThumbnail();
      if (thumbnail != null) {
        size = new ImageSize(thumbnail.getWidth(), thumbnail.getHeight());
      }
      Log2.debug(LOG, "load from ProcessingMedia id: " + id + ", mediaStoreId: "
          + processingMedia.getMediaStoreId() + "dimension: " + size);
    } else {
      Log2.error(LOG, "ProcessingMedia not found");
    }
    return size;
  }

  public PhotoData createFromCursor(Cursor cursor, boolean handleProcessingMedia) {
    long id = cursor.getLong(0);
    String title = cursor.getString(1);
    String mimeType = cursor.getString(2);
    Date dateTaken = new Date(cursor.getLong(3));
    // Column 4 is multiplied by 1000 before going into Date, which counts milliseconds, so 5
    // becomes 5000 ms; column 3 is passed in unchanged.
    Date dateModified = new Date(cursor.getLong(4) * 1000);
    String filePath = cursor.getString(5);
    int orientation = cursor.getInt(6);
    int width = cursor.getInt(7);
    int height = cursor.getInt(8);
    long fileSize = cursor.getLong(9);

    // Discard files that have been moved to the trash.
    if (filePath != null) {
      // Matches any path that has a slash followed by ".trashed-", digits and a dash, such as
      // "/a/.trashed-123-b.jpg".
      String trashedFilePattern = ".*/[.]trashed-\\d+-.*";
      if (Pattern.matches(trashedFilePattern, filePath)) {
        Log2.error(LOG, "trashed file found: filePath = " + filePath);
        return null;
      }
    }
    ImageSize size = null;
    boolean isFakeImage = false;
    // An empty file may be a capture still being processed. The thumbnail's raw size then
    // overwrites width and height, so the check below passes and keeps this size.
    if (handleProcessingMedia && fileSize == 0) {
      size = loadFromProcessingMedia(id);
      if (size != null) {
        isFakeImage = true;
        width = size.getRawWidth();
        height = size.getRawHeight();
      }
    }

    // A zero or negative size from the cursor means the file must be decoded. If that fails and
    // handling is enabled, the processing media is tried; otherwise the row is dropped.
    if (width <= 0 || height <= 0) {
      Log2.warn(LOG, "Zero dimension in ContentResolver for " + filePath + ":" + width + "x" + height);
      ImageSize imageSize = decodeDimensions(filePath);
      if (imageSize != null) {
        size = imageSize;
      } else {
        if (handleProcessingMedia) {
          size = loadFromProcessingMedia(id);
          if (size != null) {
            isFakeImage = true;
          } else {
            return null;
          }
        } else {
          return null;
        }
      }
    } else {
      // A non-null size here came from the processing thumbnail, so it wins over the cursor
      // columns.
      if (size == null) {
        size = new ImageSize(width, height);
      }
    }

    GeoLocation geoLocation = GeoLocation.create(cursor.getDouble(10), cursor.getDouble(11));
    // The URI is CONTENT_URI with the id appended as a path segment; for example, id 42 adds
    // "/42".
    Uri uri = PhotoContract.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
    return new PhotoData(id, title, mimeType, dateTaken, dateModified, filePath, uri, size,
        fileSize, orientation, geoLocation, isFakeImage);
  }
}
