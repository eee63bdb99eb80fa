package modeedit;

import android.graphics.PointF;
import android.view.View;

import com.android.camera.ui.modeedit.DragInfo;

/**
 * The mode editor's root view as the controller and the edit lists see it: it runs the drag of a
 * mode item between the main list and the more grid.
 */
public interface ModeEditView {
    void pause();

    void close();

    void startDrag(View selectedView, DragInfo info);

    /** Works out the hover state again for a drag point, as a drag move would. */
    void refreshDragState(PointF point, DragInfo dragInfo);
}
