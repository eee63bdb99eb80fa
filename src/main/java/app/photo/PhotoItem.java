/*
 * Represents a stored photo as a gallery item with a fixed set of attributes. generateThumbnail
 * chooses its source in order: the ProcessingManager thumbnail for fake images, the session
 * placeholder bitmap while the attributes report rendering, and otherwise a scaled decode of the
 * content URI. refresh looks the item up again through the ItemResolver given at construction.
 * delete removes the provider row by id, then defers to the base class. A missing file, entry or
 * bitmap yields an absent Optional rather than an exception.
 */
package app.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.android.camera.SessionMediaManager;
import com.google.android.apps.photos.api.specialtype.ProcessingManager;

import com.google.common.base.Optional;
import logging.Log2;
import logging.Log2.LogTag;
import app.photo.ItemAttributes.Attribute;
import app.camera.util.CameraUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PhotoItem extends BaseItem<PhotoData> {
  private static final LogTag LOG = new LogTag("PhotoItem");

  private static final ItemAttributes ATTRIBUTES = new ItemAttributes.Builder()
      .add(Attribute.CAN_SHARE)
      .add(Attribute.CAN_EDIT)
      .add(Attribute.CAN_DELETE)
      .add(Attribute.CAN_SWIPE_AWAY)
      .add(Attribute.CAN_ZOOM_IN_PLACE)
      .add(Attribute.HAS_DETAILED_CAPTURE_INFO)
      .add(Attribute.IS_IMAGE)
      .build();

  private final ItemResolver resolver;

  public PhotoItem(Context context, PhotoData data, ItemResolver resolver) {
    super(context, data, ATTRIBUTES);
    this.resolver = resolver;
  }

  @Override
  public Optional<Bitmap> generateThumbnail(int width, int height) {
    PhotoData data = getData();
    boolean isFakeImage = data.isFake();
    Log2.debug(LOG, "generateThumbnail: isFakeImage = " + isFakeImage);
    // Fake images have no file content to decode, so only the processing entry's thumbnail can
    // serve.
    if (isFakeImage) {
      long id = data.getId();
      ProcessingManager.ProcessingMedia processingMedia = ProcessingManager.getInstance().getProcessingMedia(id);
      Bitmap processingThumbail = null;
      if (processingMedia != null) {
        processingThumbail = processingMedia.getThumbnail();
      } else {
        Log2.error(LOG, "generateThumbnail from ProcessingMedia fail: ProcessingMedia not exist.");
        return Optional.absent();
      }
      // A recycled Bitmap can no longer be drawn, so it is treated the same as having no
      // thumbnail.
      if (processingThumbail != null && !processingThumbail.isRecycled()) {
        Log2.debug(LOG, "generateThumbnail from ProcessingMedia: " + processingThumbail);
        return Optional.of(processingThumbail);
      } else {
        Log2.error(LOG, "generateThumbnail from ProcessingMedia fail: bitmap not available.");
        return Optional.absent();
      }
    }

    ItemAttributes attributes = getAttributes();
    // If the image is being rendered, get the temporary image.
    if (attributes.isRendering()) {
      return SessionMediaManager.getPlaceholderBitmap(data.getUri());
    }

    // try-with-resources closes the stream after the decode, on the success path and on the
    // failure path alike.
    try (InputStream inputStream = context.getContentResolver().openInputStream(data.getUri())) {
      int imageWidth = data.getSize().getWidth();
      int imageHeight = data.getSize().getHeight();
      int orientation = data.getOrientation();

      Point s = CameraUtil.computeScaledSize(imageWidth, imageHeight, orientation,
          width, height);
      // For orientations of 90 or 270, the target axes are swapped; for example, (400, 300)
      // becomes (300, 400).
      if (orientation % 180 != 0) {
        // Swap if orientation tells to.
        int t = s.x;
        s.x = s.y;
        s.y = t;
      }
      // Factor to lower the target resolution.
      float sizeFactor = 0.7f;
      // Each axis is reduced to 70 percent and truncated, so a 300 by 400 target asks the decoder
      // for about 210 by 280.
      return Optional.of(BitmapDecoder.decodeScaled(inputStream,
          data.getSize().getWidth(), data.getSize().getHeight(),
          (int) (sizeFactor * s.x), (int) (s.y * 0.7), data.getOrientation(),
          1600000));
    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to be
      // logged separately.
      Log2.error(LOG, "File not found:" + data.getFilePath() + ", uri:" + data.getUri());
      return Optional.absent();
    } catch (IOException e) {
      Log2.error(LOG, "IO exception:" + data.getFilePath() + ", uri:" + data.getUri());
      e.printStackTrace();
      return Optional.absent();
    }
  }

  @Override
  public Item refresh() {
    // Returns whatever the resolver produces for the URI, which can be a new Item rather than this
    // one.
    return resolver.resolve(data.getUri());
  }

  @Override
  public boolean delete() {
    // The provider row is deleted by its _id before the base class runs its own delete.
    context.getContentResolver().delete(PhotoContract.CONTENT_URI,
        "_id=" + data.getId(), null);
    return super.delete();
  }

  @Override
  public String toString() {
    return "PhotoItem: " + data.toString();
  }
}
