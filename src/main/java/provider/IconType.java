package provider;

import com.hmdglobal.app.camera.R;

/** Where the photos app shows a special type's icon, with the icon's size there. */
public enum IconType {
    BADGE(R.dimen.special_type_badge_icon_size),
    INTERACT(R.dimen.special_type_interact_icon_size),
    DIALOG(R.dimen.special_type_dialog_icon_size),
    SEARCH(R.dimen.special_type_search_icon_size);

    private final int sizeRes;

    IconType(int sizeRes) {
        this.sizeRes = sizeRes;
    }

    public int getSizeRes() {
        return sizeRes;
    }
}
