package app.photo;

import android.graphics.Bitmap;

import com.google.common.base.Optional;

/**
 * One media item of the photo list: its data, what can be done with it and its thumbnail.
 */
public interface Item {
  /** A thumbnail of at most about width x height, or absent when none can be made. */
  Optional<Bitmap> generateThumbnail(int width, int height);

  /** Reloads the item; returns the item that now stands for it. */
  Item refresh();

  /** Removes the item; true on success. */
  boolean delete();

  ItemAttributes getAttributes();

  PhotoData getData();
}
