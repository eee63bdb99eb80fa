package com.android.camera.ui.modeedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.camera.CaptureActivity;
import com.android.camera.ModeEditActivity;
import com.hmdglobal.app.camera.R;

import java.util.ArrayList;
import java.util.List;

import modeedit.ModeModel;
import modeedit.ModeModelImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A mode dragged along the main list is saved, and the camera's mode model reads the new order; a
 * mode hidden to and one added from the more grid reach the camera's mode list when saved, and a
 * reset brings back the defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeEditActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the system sends to the root view's drag listener during a drag at x, y of the window. */
    private static void drag(View root, int action, float x, float y) {
        DragEvent event = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
        int[] at = new int[2];
        root.getLocationInWindow(at);
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mX", x - at[0]);
        ReflectionHelpers.setField(event, "mY", y - at[1]);
        Object info = ReflectionHelpers.getField(root, "mListenerInfo");
        View.OnDragListener listener = ReflectionHelpers.getField(info, "mOnDragListener");
        listener.onDrag(root, event);
        idle();
    }

    @Test
    public void draggedModeOrderIsSavedAndKept() {
        ModeEditActivity activity = Robolectric.buildActivity(ModeEditActivity.class).setup().get();
        idle();
        View root = activity.findViewById(R.id.mode_edit_root);
        MainModeEditListView list = activity.findViewById(R.id.main_mode_edit_list_view);
        List<Integer> before = list.getModeList();
        int night = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.camera_mode_night);
        int pro = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.camera_mode_pro);

        // Long press night, then drag it onto the right half of pro and drop.
        View nightItem = list.findViewHolderForAdapterPosition(before.indexOf(night)).itemView;
        View proItem = list.findViewHolderForAdapterPosition(before.indexOf(pro)).itemView;
        assertTrue(nightItem.performLongClick());
        Rect target = new Rect();
        proItem.getGlobalVisibleRect(target);
        float x = target.right - 2;
        float y = target.centerY();
        drag(root, DragEvent.ACTION_DRAG_STARTED, x, y);
        drag(root, DragEvent.ACTION_DRAG_LOCATION, x, y);
        drag(root, DragEvent.ACTION_DROP, x, y);
        drag(root, DragEvent.ACTION_DRAG_ENDED, x, y);

        List<Integer> after = list.getModeList();
        assertNotEquals(before, after);
        assertEquals(pro, (int) after.get(after.size() - 2));
        assertEquals(night, (int) after.get(after.size() - 1));

        activity.onSaveEdit();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The camera's mode lists and a new editor both read the saved order.
        assertEquals(after, new ModeModelImpl(RuntimeEnvironment.getApplication()).getModeList(ModeModel.ListType.MAIN));
        ModeEditActivity again = Robolectric.buildActivity(ModeEditActivity.class).setup().get();
        assertEquals(after, ((MainModeEditListView) again.findViewById(R.id.main_mode_edit_list_view)).getModeList());
    }

    /** Long-presses the item and drags it onto the upper part of the target, with the system's drag events. */
    private static void dragOnto(View root, View item, View target) {
        assertTrue(item.performLongClick());
        Rect at = new Rect();
        target.getGlobalVisibleRect(at);
        float y = at.top + at.height() / 4f;
        drag(root, DragEvent.ACTION_DRAG_STARTED, at.centerX(), y);
        drag(root, DragEvent.ACTION_DRAG_LOCATION, at.centerX(), y);
        drag(root, DragEvent.ACTION_DROP, at.centerX(), y);
        drag(root, DragEvent.ACTION_DRAG_ENDED, at.centerX(), y);
    }

    /** The mode editor the camera's edit button starts, its result handed back to the camera. */
    private static ModeEditActivity openEditor(CaptureActivity camera) {
        assertTrue(camera.findViewById(R.id.mode_edit_btn).performClick());
        Intent asked = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(ModeEditActivity.class.getName(), asked.getComponent().getClassName());
        ModeEditActivity editor = Robolectric.buildActivity(ModeEditActivity.class, asked).setup().get();
        idle();
        return editor;
    }

    private static void confirm(ModeEditActivity editor, CaptureActivity camera, int button) {
        assertTrue(editor.findViewById(button).performClick());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        shadowOf(camera).receiveResult(new Intent(camera, ModeEditActivity.class), shadowOf(editor).getResultCode(), null);
        idle();
    }

    private static List<Integer> cameraModes(CaptureActivity camera) {
        return new ArrayList<>(ReflectionHelpers.<List<Integer>>getField(
                ((RecyclerView) camera.findViewById(R.id.mode_list_view)).getAdapter(), "modes"));
    }

    @Test
    public void hiddenAndAddedModesReachTheCameraAndResetRestoresThem() {
        CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        idle();
        // The mode list is there before the camera opens; the permission screen it asks for is left aside.
        shadowOf(camera).getNextStartedActivityForResult();
        List<Integer> defaults = cameraModes(camera);
        int pro = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.camera_mode_pro);

        ModeEditActivity editor = openEditor(camera);
        View root = editor.findViewById(R.id.mode_edit_root);
        MainModeEditListView list = editor.findViewById(R.id.main_mode_edit_list_view);
        MoreModeEditGridView grid = editor.findViewById(R.id.more_mode_edit_grid_view);
        // Pro goes to the more grid, and the grid's first mode into the bar in its place.
        dragOnto(root, list.findViewHolderForAdapterPosition(list.getModeList().indexOf(pro)).itemView, grid);
        int added = grid.getModeList().get(0);
        dragOnto(root, grid.findViewHolderForAdapterPosition(0).itemView,
                list.findViewHolderForAdapterPosition(1).itemView);
        List<Integer> edited = list.getModeList();
        assertTrue(grid.getModeList().contains(pro));
        assertTrue(edited.contains(added) && !edited.contains(pro) && !grid.getModeList().contains(added));

        confirm(editor, camera, R.id.mode_edit_save);
        assertEquals(edited, cameraModes(camera));

        confirm(openEditor(camera), camera, R.id.mode_edit_reset);
        assertEquals(defaults, cameraModes(camera));
    }
}
