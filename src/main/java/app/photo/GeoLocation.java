package app.photo;

/**
 * Where a photo was taken. A latitude and longitude of 0, 0 is the store's value for no location.
 */
public final class GeoLocation {
  public static final GeoLocation UNKNOWN = new GeoLocation(0, 0);

  public final double latitude;
  public final double longitude;

  private GeoLocation(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public static GeoLocation create(double latitude, double longitude) {
    if (latitude == 0 && longitude == 0) {
      return UNKNOWN;
    }
    return new GeoLocation(latitude, longitude);
  }

  @Override
  public String toString() {
    return "GeoLocation(" + latitude + ", " + longitude + ")";
  }
}
