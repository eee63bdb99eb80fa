/*
 * Stands in for an item that has no content. Each instance builds a fresh random UUID and uses it
 * both as the title and as the path of a "simple_view_data" URI, so each placeholder gets its own
 * URI. Its PhotoData carries id -1, epoch dates, empty strings and a null size. The thumbnail is
 * always absent, refresh returns the same object, delete reports false, and the attribute set is
 * empty.
 */
package app.photo;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.common.base.Optional;
import logging.Log2.LogTag;

import java.util.Date;
import java.util.UUID;

/**
 * A {@link PlaceholderItem} is an {@link Item} that has
 * no data readily available.
 */
public class PlaceholderItem implements Item {
  private static final LogTag LOG = new LogTag("PlaceholderItem");

  private static final ItemAttributes ATTRIBUTES = new ItemAttributes.Builder().build();

  private final PhotoData data;
  private final ItemAttributes attributes;

  public PlaceholderItem() {
    Date dateTaken = new Date(0);
    Date dateModified = new Date(0);
    Uri.Builder uriBuilder = new Uri.Builder();
    String uuid = UUID.randomUUID().toString();
    uriBuilder.scheme("simple_view_data").appendPath(uuid);
    Uri uri = uriBuilder.build();
    this.data = new PhotoData(-1, uuid, "",
        dateTaken, dateModified,
        "", uri,
        null, 0, 0, GeoLocation.UNKNOWN);
    this.attributes = ATTRIBUTES;
  }

  @Override
  public Optional<Bitmap> generateThumbnail(int w, int h) {
    return Optional.absent();
  }

  @Override
  public Item refresh() {
    return this;
  }

  @Override
  public boolean delete() {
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
