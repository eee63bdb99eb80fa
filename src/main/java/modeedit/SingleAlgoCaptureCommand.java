package modeedit;

import android.util.Pair;
import android.view.View;

import com.android.camera.ui.modeedit.MainModeEditListView;
import com.android.camera.ui.modeedit.ModeEditRootView;
import com.android.camera.ui.modeedit.ModuleMode;
import com.android.camera.ui.modeedit.MoreModeEditGridView;
import com.hmdglobal.app.camera.R;

import java.util.List;

/**
 * The mode editor's presenter: it fills the main list and the more grid from the mode model, tells
 * whether the edit changed their order, and hands the drag the item views it draws its shadows
 * from.
 */
public class SingleAlgoCaptureCommand {
    private final ModeEditRootView rootView;
    private final MainModeEditListView mainListView;
    private final MoreModeEditGridView moreGridView;
    private final List<Integer> initialMainModes;
    private final List<Integer> initialMoreModes;

    public SingleAlgoCaptureCommand(RawCaptureCommand controller, ModeEditRootView rootView) {
        this.rootView = rootView;
        mainListView = rootView.findViewById(R.id.main_mode_edit_list_view);
        moreGridView = rootView.findViewById(R.id.more_mode_edit_grid_view);
        mainListView.init(controller);
        moreGridView.initialize(controller);
        initialMainModes = mainListView.getModeList();
        initialMoreModes = moreGridView.getModeList();
    }

    public List<Integer> getMainModeList() {
        return mainListView.getModeList();
    }

    public List<Integer> getMoreModeList() {
        return moreGridView.getModeList();
    }

    /** True when either list's order differs from the one the edit started with. */
    public boolean hasChanged() {
        return !initialMainModes.equals(getMainModeList())
                || !initialMoreModes.equals(getMoreModeList());
    }

    /** The dragged item as drawn by the container the drag started from. */
    public Pair<ModuleMode, View> findMainItem(int modeIndex, ModuleMode origin) {
        return new Pair<>(origin, itemView(origin, modeIndex));
    }

    /** The dragged item as the other container would draw it. */
    public Pair<ModuleMode, View> findMoreItem(int modeIndex, ModuleMode origin) {
        ModuleMode other = origin == ModuleMode.MAIN ? ModuleMode.MORE : ModuleMode.MAIN;
        return new Pair<>(other, itemView(other, modeIndex));
    }

    private View itemView(ModuleMode mode, int modeIndex) {
        return mode == ModuleMode.MAIN
                ? mainListView.getChildViewAt(modeIndex) : moreGridView.getModeItemView(modeIndex);
    }

    /** A drag running when the activity pauses is cancelled. */
    public void onPause() {
        rootView.pause();
    }

    /** Nothing to restore: a drag cancelled by onPause is not resumed. */
    public void onResume() {
    }

    public void onDestroy() {
        rootView.close();
        mainListView.release();
        moreGridView.release();
    }
}
