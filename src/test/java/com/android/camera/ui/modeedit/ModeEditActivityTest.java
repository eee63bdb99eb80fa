package com.android.camera.ui.modeedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.camera.ModeEditActivity;
import com.hmdglobal.app.camera.R;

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

/** A mode dragged along the main list is saved, and the camera's mode model reads the new order. */
@RunWith(RobolectricTestRunner.class)
public class ModeEditActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the system sends to the root view's drag listener during a drag. */
    private static void drag(View root, int action, float x, float y) {
        DragEvent event = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mX", x);
        ReflectionHelpers.setField(event, "mY", y);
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
        int statusBar = ReflectionHelpers.getField(list, "statusBarHeight");
        float x = target.right - 2;
        float y = target.centerY() - statusBar;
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
}
