/*
 * An ItemTouchHelper callback that passes each drag move and each swipe on to an ItemTouchAdapter
 * by adapter position.
 */
package lanrimex.com.cinemax.helpers;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Hands a row's swipe (left or right) and long-press drag (up or down) to its list's adapter.
 */
public class SwipeDragCallback extends ItemTouchHelper.Callback {
    private final ItemTouchAdapter adapter;

    public SwipeDragCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Every row can be dragged up or down and swiped either way; no row is treated
        // differently.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        // The adapter's boolean tells ItemTouchHelper whether the move took place.
        return adapter.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The swipe direction is ignored; a swipe either way gives the same call.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
