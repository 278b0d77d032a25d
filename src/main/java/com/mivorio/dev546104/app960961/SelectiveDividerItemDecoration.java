package com.mivorio.dev546104.app960961;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Provides a decoration for content that can adjust the visibility of the divider based on
 * content type.
 *
 * @see com.mivorio.dev546104.app960961.SelectiveDividerItemDecoration.DividerVisibility
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * An interface that can be applied to ViewHolder items to indicate whether or not they should show the divider.
     */
    public interface DividerVisibility {
        /**
         * Whether or not the current item should display a divider.
         * @return True if the divider should be shown, false otherwise.
         */
        boolean shouldShowDivider();
    }

    private Drawable divider;
    private int orientation;
    private int padding;
    private int basePadding;
    private boolean hasHeader;
    private boolean includeAllItems;

    /**
     * Reads the theme's listDivider drawable. The orientation must be LinearLayoutManager
     * HORIZONTAL or VERTICAL, or the constructor throws. Padding starts equal to basePadding.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Only listDivider is requested, so it sits at index 0. The array is recycled right after
        // that single read.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.listDivider });
        this.divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
        // With hasHeader true, the first content item is position 1, not 0.
        this.hasHeader = true;
        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        padding = basePadding;
    }

    /**
     * Checks whether or not the view should show the divider.
     * Views can show the divider if they have a view holder which implements <code>DividerVisibility</code>
     * and which returns <code>true</code> to the <code>shouldShowDivider</code> method.
     * @param v The view to check.
     * @param parent The parent view.
     * @return True if the divider should be displayed, false otherwise.
     */
    private boolean shouldDrawDivider(View v, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(v);
        if (viewHolder instanceof DividerVisibility) {
            return ((DividerVisibility) viewHolder).shouldShowDivider();
        }

        // Holders that do not implement DividerVisibility fall back to includeAllItems, which
        // stays false unless it is assigned.
        return includeAllItems;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left;
        int right;
        int top;
        int bottom;
        if (orientation == LinearLayoutManager.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();
            // The loop starts at 1, so the first attached child never gets a divider. Each later
            // child gets a divider along its leading edge.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5f before the int cast rounds the translation to the nearest pixel,
                    // e.g. 2.6 becomes 3. Including the translation keeps the divider on animated
                    // items. Subtracting the margin places the divider outside the margin.
                    top = (int) (child.getTranslationY() + 0.5f) + child.getTop()
                            - params.topMargin;
                    bottom = top + dividerHeight;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            int dividerWidth = divider.getIntrinsicHeight();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    left = (int) (child.getTranslationX() + 0.5f) + child.getLeft()
                            - params.leftMargin;
                    right = left + dividerWidth;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int top = 0;
        int left = 0;
        int right = 0;
        int bottom = 0;
        int position = parent.getChildLayoutPosition(view);
        int col = 0;
        int colNum = 1;

        // An adapter must be attached, or getAdapter() returns null.
        int itemCount = parent.getAdapter().getItemCount();

        // colNum is 1 and col is 0, so the modulo test always passes here. The first item gets
        // leading padding and the last item gets trailing padding. If one item is both first and
        // last, only the first branch runs.
        if (position == (hasHeader ? 1 : 0) && position % colNum == col) {
            top = padding;
            left = padding;
        } else if (position == parent.getAdapter().getItemCount() - 1 && position % colNum == col) {
            bottom = padding;
            right = padding;
        }

        // Position 0 never reserves divider space, which matches onDraw skipping the first child.
        // With a 2px divider and padding of 16, the first item after a header gets a top offset of
        // 2 + 16 + 16 = 34.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                top += basePadding;

                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + top, 0, bottom);
            } else {
                left += basePadding;

                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + left, 0, right, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, top, 0, bottom);
            } else {
                outRect.set(left, 0, right, 0);
            }
        }
    }
}
