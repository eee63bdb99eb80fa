package modeedit;

import java.util.List;

/**
 * The camera modes and the order they are offered in: the main list under the shutter, and the
 * more grid for the rest.
 */
public interface ModeModel {
    enum ListType {MAIN, MORE}

    /** Mode indices of one list, in display order. */
    List<Integer> getModeList(ListType type);

    /** Number of modes in both lists together. */
    int count();
}
