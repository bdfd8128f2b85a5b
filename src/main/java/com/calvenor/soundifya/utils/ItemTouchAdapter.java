package com.calvenor.soundifya.utils;

/**
 * Interface for the reorder touch callback, to notify an adapter that is able to reorder it's items that an
 * item has been moved.
 */
public interface ItemTouchAdapter
{
    /**
     * Called on every step of a drag, while onMoveFinished is called once per drag with its
     * overall start and end.
     */
    boolean onItemMove(int fromPosition, int toPosition); //method to handle item move

    void onMoveFinished(int oldPosition, int newPosition);
}
