/*
 * Record of one image of the photo list, held in final fields and filled either by the 11-argument
 * constructor, for store rows with fake false, or by the Builder, which starts from placeholder
 * values for data without a store row. Builder.from copies every field, so a changed copy can be
 * built from existing data. The getters expose only some of the fields; the rest appear only in
 * toString.
 */
package app.photo;

import android.net.Uri;

import java.util.Date;

import app.camera.util.ImageSize;

/**
 * What the photo list knows of one image: its store row, file, size and orientation. A fake item
 * has no file yet; its thumbnail is held in memory while it is processed.
 */
public class PhotoData {
  private final long id;
  private final String title;
  private final String mimeType;
  private final Date dateTaken;
  private final Date dateModified;
  private final String filePath;
  private final Uri uri;
  private final ImageSize size;
  private final long sizeInBytes;
  private final int orientation;
  private final GeoLocation location;
  /**
   * True for a placeholder item that is still being processed; the shorter constructor always sets
   * it to false.
   */
  private final boolean fake;

  /**
   * Constructor for rows read from the store; it delegates with fake set to false.
   */
  public PhotoData(long id, String title, String mimeType, Date dateTaken, Date dateModified,
      String filePath, Uri uri, ImageSize size, long sizeInBytes, int orientation,
      GeoLocation location) {
    this(id, title, mimeType, dateTaken, dateModified, filePath, uri, size, sizeInBytes,
        orientation, location, false);
  }

  public PhotoData(long id, String title, String mimeType, Date dateTaken, Date dateModified,
      String filePath, Uri uri, ImageSize size, long sizeInBytes, int orientation,
      GeoLocation location, boolean fake) {
    this.id = id;
    this.title = title;
    this.mimeType = mimeType;
    this.dateTaken = dateTaken;
    this.dateModified = dateModified;
    this.filePath = filePath;
    this.uri = uri;
    this.size = size;
    this.sizeInBytes = sizeInBytes;
    this.orientation = orientation;
    this.location = location;
    this.fake = fake;
  }

  public long getId() {
    return id;
  }

  public Uri getUri() {
    return uri;
  }

  public String getFilePath() {
    return filePath;
  }

  public ImageSize getSize() {
    return size;
  }

  public int getOrientation() {
    return orientation;
  }

  public boolean isFake() {
    return fake;
  }

  @Override
  public String toString() {
    return "PhotoData{id=" + id + ", title=" + title + ", mimeType=" + mimeType
        + ", dateTaken=" + dateTaken + ", dateModified=" + dateModified + ", filePath=" + filePath
        + ", uri=" + uri + ", size=" + size + ", sizeInBytes=" + sizeInBytes
        + ", orientation=" + orientation + ", location=" + location + ", fake=" + fake + "}";
  }

  /** Builds data for an item that has no store row: id -1 and no file. */
  public static final class Builder {
    private final Uri uri;
    /**
     * -1 marks data with no store row; from() overwrites it with the real id.
     */
    private long id = -1;
    private String title = "";
    private String mimeType = "";
    /**
     * Both dates default to the epoch, Date(0), rather than null, so toString and readers always
     * get a value.
     */
    private Date dateTaken = new Date(0);
    private Date dateModified = new Date(0);
    /**
     * Empty rather than null, so BaseItem.delete() returns false without touching any file.
     */
    private String filePath = "";
    /**
     * Null unless size() or from() sets it; build() passes a null size through as is.
     */
    private ImageSize size;
    private long sizeInBytes;
    private int orientation;
    /**
     * Defaults to UNKNOWN, the 0, 0 value, rather than null.
     */
    private GeoLocation location = GeoLocation.UNKNOWN;
    private boolean fake;

    public Builder(Uri uri) {
      this.uri = uri;
    }

    /** A builder holding every value of data. */
    public static Builder from(PhotoData data) {
      // Keeps the same uri, and every other field is assigned by reference: the Date objects and
      // the ImageSize are shared with data, not copied.
      Builder builder = new Builder(data.uri);
      builder.id = data.id;
      builder.title = data.title;
      builder.mimeType = data.mimeType;
      builder.dateTaken = data.dateTaken;
      builder.dateModified = data.dateModified;
      builder.filePath = data.filePath;
      builder.size = data.size;
      builder.sizeInBytes = data.sizeInBytes;
      builder.orientation = data.orientation;
      builder.location = data.location;
      // fake is carried over as well, so a placeholder stays a placeholder when it is rebuilt.
      builder.fake = data.fake;
      return builder;
    }

    public Builder dateTaken(Date dateTaken) {
      this.dateTaken = dateTaken;
      return this;
    }

    public Builder dateModified(Date dateModified) {
      this.dateModified = dateModified;
      return this;
    }

    public Builder size(ImageSize size) {
      this.size = size;
      return this;
    }

    /**
     * Uses the 12-argument constructor so that fake and the builder's id reach the result; each
     * call makes a new object from the builder's current values.
     */
    public PhotoData build() {
      return new PhotoData(id, title, mimeType, dateTaken, dateModified, filePath, uri, size,
          sizeInBytes, orientation, location, fake);
    }
  }
}
