package app.photo;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Where the photos of the list are stored.
 */
public final class PhotoContract {
  public static final Uri CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

  private PhotoContract() {
  }
}
