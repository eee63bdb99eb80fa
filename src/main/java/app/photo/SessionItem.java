/*
 * Wraps an in-progress capture that SessionMediaManager tracks by URI. create returns absent
 * unless a placeholder exists and reports a size; it then builds PhotoData stamped with the
 * current time and marks the item as rendering. Thumbnails come straight from the placeholder
 * bitmap. refresh rebuilds the data with the latest placeholder size. delete does nothing and
 * returns false.
 */
package app.photo;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;

import com.android.camera.SessionMediaManager;

import com.google.common.base.Optional;
import logging.Log2;
import app.photo.ItemAttributes.Attribute;
import app.camera.util.ImageSize;

import java.util.Date;

/**
 * A {@link SessionItem} represents an in-progress capture
 * whose bitmap is loaded via {@link SessionMediaManager}.
 */
public class SessionItem implements Item {
  private static final Log2.LogTag LOG = new Log2.LogTag("SessionItem");
  private final Uri uri;
  /**
   * This field is not final because refresh replaces it with rebuilt data.
   */
  private PhotoData data;
  private final ItemAttributes attributes;

  protected SessionItem(Uri uri, ImageSize dimensions) {
    this.uri = uri;
    Date now = new Date();
    this.data = new PhotoData.Builder(uri)
        .dateTaken(now)
        .dateModified(now)
        .size(dimensions)
        .build();
    this.attributes = new ItemAttributes.Builder().add(Attribute.IS_RENDERING).build();
  }

  public static Optional<SessionItem> create(Uri uri) {
    if (!SessionMediaManager.hasPlaceholder(uri)) {
      return Optional.absent();
    }
    // A placeholder can exist and still report no size, so both checks must pass.
    ImageSize dimensions = loadDimensions(uri);
    if (dimensions == null) {
      return Optional.absent();
    }
    return Optional.of(new SessionItem(uri, dimensions));
  }

  private static ImageSize loadDimensions(Uri uri) {
    Point size = SessionMediaManager.getPlaceholderSize(uri);
    if (size == null) {
      return null;
    }
    return new ImageSize(size);
  }

  @Override
  public Optional<Bitmap> generateThumbnail(int width, int height) {
    return SessionMediaManager.getPlaceholderBitmap(uri);
  }

  @Override
  public Item refresh() {
    ImageSize dimensions = loadDimensions(data.getUri());
    if (dimensions == null) {
      Log2.warn(LOG, "Cannot refresh item, session does not exist.");
      // The item is returned unchanged rather than null, so callers still hold a usable item.
      return this;
    }
    // The data is rebuilt from the current data with only the size replaced.
    data = PhotoData.Builder.from(data).size(dimensions).build();
    return this;
  }

  @Override
  public boolean delete() {
    // Delete is a no-op for session items.
    return false;
  }

  @Override
  public ItemAttributes getAttributes() {
    return attributes;
  }

  @Override
  public PhotoData getData() {
    return data;
  }
}
