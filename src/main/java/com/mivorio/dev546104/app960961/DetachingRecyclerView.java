/*
 * RecyclerView that passes all three standard view constructors straight to the base class and
 * changes only what happens on detach.
 */
package com.mivorio.dev546104.app960961;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Drops its adapter when detached from the window.

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the existing child views while the adapter is
        // cleared; the super call runs first so the base class finishes its own detach work.
        swapAdapter(null, true);
    }

}
