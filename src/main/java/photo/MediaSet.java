package photo;

import app.photo.Item;

/**
 * The media items a review is opened on, by position.
 */
public interface MediaSet {
    int getCount();

    Item getItem(int index);
}
