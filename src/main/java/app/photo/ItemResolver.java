package app.photo;

import android.net.Uri;

/**
 * Loads the item stored under a content URI.
 */
public interface ItemResolver {
  Item resolve(Uri uri);
}
