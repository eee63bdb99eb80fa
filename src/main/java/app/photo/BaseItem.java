/*
 * Shared base of items backed by PhotoData, holding the context, data and attributes for
 * subclasses; delete() removes the file that the data names.
 */
package app.photo;

import android.content.Context;

import java.io.File;

/**
 * An item whose data names a file: deleting the item deletes that file.
 */
public abstract class BaseItem<T extends PhotoData> implements Item {
  protected final Context context;
  protected final T data;
  private final ItemAttributes attributes;

  protected BaseItem(Context context, T data, ItemAttributes attributes) {
    this.context = context;
    this.data = data;
    this.attributes = attributes;
  }

  @Override
  public boolean delete() {
    String path = data.getFilePath();
    // A null or empty path, as Builder-made data has by default, gives false without touching the
    // file system; otherwise the result is that of File.delete().
    return path != null && !path.isEmpty() && new File(path).delete();
  }

  @Override
  public ItemAttributes getAttributes() {
    return attributes;
  }

  @Override
  public T getData() {
    return data;
  }
}
