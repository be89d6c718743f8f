/*
 * RecyclerView decoration that pads every item equally on all four sides.
 */
package com.belrenex.screenshort.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 每一项四周留出 space 像素
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbours each add their own inset, so space 8 leaves 16 px between items and 8 px at
        // the outer edges.
        outRect.set(space, space, space, space);
    }
}
