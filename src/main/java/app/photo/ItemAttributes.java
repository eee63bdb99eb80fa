package app.photo;

import java.util.EnumSet;

/**
 * The set of things an item of the photo list supports or is going through.
 */
public final class ItemAttributes {
  public enum Attribute {
    CAN_SHARE,
    CAN_EDIT,
    CAN_DELETE,
    CAN_SWIPE_AWAY,
    CAN_ZOOM_IN_PLACE,
    HAS_DETAILED_CAPTURE_INFO,
    IS_IMAGE,
    IS_RENDERING
  }

  private final EnumSet<Attribute> attributes;

  private ItemAttributes(EnumSet<Attribute> attributes) {
    this.attributes = attributes;
  }

  /** True while the item's image is still being processed. */
  public boolean isRendering() {
    return attributes.contains(Attribute.IS_RENDERING);
  }

  public static final class Builder {
    private final EnumSet<Attribute> attributes = EnumSet.noneOf(Attribute.class);

    public Builder add(Attribute attribute) {
      attributes.add(attribute);
      return this;
    }

    public ItemAttributes build() {
      return new ItemAttributes(EnumSet.copyOf(attributes));
    }
  }
}
