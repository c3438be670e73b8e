package drag;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.ItemTouchUIUtil;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the row that an ItemTouchHelper drags: the row is lifted above its neighbours while it is
 * held and follows the finger, and it is put back flat when the drag ends.
 */
public class DragHelperWrapper {
    private final ItemTouchUIUtil uiUtil = ItemTouchHelper.Callback.getDefaultUIUtil();

    public DragHelperWrapper(ItemTouchHelper itemTouchHelper) {
    }

    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            uiUtil.onSelected(viewHolder.itemView);
        }
    }

    public void onClearView(View view) {
        uiUtil.clearView(view);
    }

    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY,
            int actionState, boolean isCurrentlyActive) {
        uiUtil.onDraw(canvas, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
    }
}
