/*
 * Drives long-press drag reordering of a RecyclerView: each step of a drag is forwarded to the
 * ItemTouchAdapter through onItemMove, and when the dragged view is cleared the whole move is
 * reported once through onMoveFinished. dragFromPosition and dragToPosition carry state from
 * onMove to clearView, which resets them for the next drag.
 */
package com.calvenor.soundifya.utils;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.calvenor.soundifya.GlobalApp;

/**
 * ItemTouchHelper.Callback implementation to handle reordering a list by dragging.
 */
public class ReorderTouchCallback extends ItemTouchHelper.Callback
{
    private final ItemTouchAdapter adapter;

    /**
     * Null until the first accepted step of a drag; both fields are cleared again in clearView.
     */
    private Integer dragFromPosition = null;
    private Integer dragToPosition = null;

    public ReorderTouchCallback(ItemTouchAdapter _adapter) { adapter = _adapter; }

    @Override
    public boolean isLongPressDragEnabled() { return true; }

    @Override
    public boolean isItemViewSwipeEnabled() { return false; }

    @Override
    public void onSwiped(RecyclerView.ViewHolder _viewHolder, int _index) { }

    @Override
    public int getMovementFlags(RecyclerView _recyclerView, RecyclerView.ViewHolder _viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Swipe directions are declared, but isItemViewSwipeEnabled returns false, so no swipe
        // starts from a gesture and onSwiped stays empty.
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView _recyclerView, RecyclerView.ViewHolder _source, RecyclerView.ViewHolder _target) {
        // Returning false refuses a move across view types and leaves both stored positions
        // untouched.
        if(_source.getItemViewType() != _target.getItemViewType()) {
            return false;
        }
        // Remember the first and latest positions of the drag and notify the adapter of the move
        if (dragFromPosition == null) { dragFromPosition = _source.getAdapterPosition(); }
        // Example: dragging item 2 down through steps 2→3, 3→4 and 4→5 keeps dragFromPosition at 2
        // and ends with dragToPosition 5.
        dragToPosition = _target.getAdapterPosition();   // Update dragToPosition
        adapter.onItemMove(_source.getAdapterPosition(), _target.getAdapterPosition());
        return true;
    }

    @Override
    public void clearView(RecyclerView _recyclerView, RecyclerView.ViewHolder _viewHolder) {
        super.clearView(_recyclerView, _viewHolder);
        // Check if an item was actually moved
        if (!(dragFromPosition == null || dragToPosition == null)) {
            // Fires once per drag, e.g. onMoveFinished(2, 5) for the drag above; a drag with no
            // accepted step leaves both fields null and skips the call.
            adapter.onMoveFinished(dragFromPosition, dragToPosition);
        }
        dragToPosition = null;
        dragFromPosition = null;
    }

    @Override
    public void onMoved(RecyclerView _recyclerView, RecyclerView.ViewHolder _source, int _fromPos, RecyclerView.ViewHolder _target, int _toPos, int _x, int _y) {
        super.onMoved(_recyclerView, _source, _fromPos, _target, _toPos, _x, _y);
        RecyclerView.LayoutManager layoutManager = _recyclerView.getLayoutManager();
        // The RecyclerView must use a LinearLayoutManager for this cast. With last fully visible
        // item 10, a target of 9 or more slides trackChangerLayout down by its own height over 200
        // ms.
        int lastVisibleItem = ((LinearLayoutManager)layoutManager).findLastCompletelyVisibleItemPosition();
        // Slide the bottom bar out of the way when an item is dragged near the end of the visible list
        if(_toPos > lastVisibleItem - 2) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) GlobalApp.homeActivity.trackChangerLayout.getLayoutParams();
            GlobalApp.homeActivity.trackChangerLayout.animate().translationY(params.height).setDuration(200);
        }
    }
}
