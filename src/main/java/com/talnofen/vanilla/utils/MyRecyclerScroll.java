package com.talnofen.vanilla.utils;

import android.support.v7.widget.RecyclerView;

/**
 * Hides a toolbar as the list scrolls down and shows it as the list scrolls back up. Scrolling is
 * summed per direction, and hide or show is called once the sum passes 20 px; scrollEvent is
 * called on every scroll.
 */
public abstract class MyRecyclerScroll extends RecyclerView.OnScrollListener {
    private static final int HIDE_THRESHOLD = 20;
    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        scrollEvent(recyclerView, dx, dy);

        if (controlsVisible && scrolledDistance > HIDE_THRESHOLD) {
            hide();
            controlsVisible = false;
            scrolledDistance = 0;
        } else if (!controlsVisible && scrolledDistance < -HIDE_THRESHOLD) {
            show();
            controlsVisible = true;
            scrolledDistance = 0;
        }

        // Only movement against the current state counts towards the next change.
        if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
            scrolledDistance += dy;
        }
    }

    public void scrollEvent(RecyclerView recyclerView, int dx, int dy) {
    }

    public abstract void show();

    public abstract void hide();
}
