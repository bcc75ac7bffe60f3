/*
 * Adds spacing and divider lines between RecyclerView items in a vertical or horizontal list.
 * getItemOffsets reserves the room: extra spacing before the first content item and after the
 * last, plus padding and the divider's size before each item that shouldDecorate approves. onDraw
 * then paints the theme's list divider at the leading edge of the approved children. Each view
 * holder can opt in or out through DividerCondition.
 */
package com.mivorio.dev794332.app991582;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{
    /**
     * Loaded from the theme's android:listDivider attribute. Its intrinsic height (vertical) or
     * width (horizontal) sets both the reserved gap and the drawn thickness.
     */
    private Drawable divider;
    private int orientation;
    /**
     * Used for holders that don't implement DividerCondition; the constructor never assigns it, so
     * it keeps Java's default of false.
     */
    private boolean showDividerByDefault;
    /**
     * When true, adapter position 0 counts as a header, so the first content item is position 1.
     */
    private boolean hasHeader;
    private int padding;
    private int spacing;

    /**
     * Orientation must be RecyclerView.HORIZONTAL or VERTICAL, or IllegalArgumentException is
     * thrown. Padding and spacing both start at the material_padding dimension in pixels.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
    {
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        this.divider = array.getDrawable(0);
        array.recycle();
        if (orientation != RecyclerView.HORIZONTAL && orientation != RecyclerView.VERTICAL)
        {
            throw new IllegalArgumentException("invalid orientation");
        }
        else
        {
            this.orientation = orientation;
            this.hasHeader = true;
            this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
            this.spacing = this.padding;
        }
    }

    /**
     * getItemOffsets and onDraw both call this, so the reserved gap and the drawn line agree for
     * each holder.
     */
    private boolean shouldDecorate(View view, RecyclerView parent)
    {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        return holder instanceof SelectiveDividerItemDecoration.DividerCondition ? ((SelectiveDividerItemDecoration.DividerCondition)holder).shouldDivide() : this.showDividerByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int startOffset = 0;
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int endOffset;
        int dividerOffset;
        // The first content item gets leading spacing. When it is also the last item (header plus
        // one item, itemCount 2, position 1), this branch wins and no trailing spacing is added.
        if (position == (this.hasHeader ? 1 : 0))
        {
            startOffset = this.spacing;
            endOffset = 0;
        }
        else if (position == itemCount - 1)
        {
            endOffset = this.spacing;
            startOffset = 0;
        }
        else
        {
            endOffset = 0;
        }

        // Position 0 never gets a divider. Example, vertical, padding 16px, divider 1px: position
        // 1 gets top = 16 + 16 + 1 = 33 and bottom 0, and a middle item gets top 17.
        if (position > 0 && this.shouldDecorate(view, parent))
        {
            dividerOffset = this.padding + startOffset;
            if (this.orientation == RecyclerView.VERTICAL)
            {
                outRect.set(0, this.divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, dividerOffset + this.divider.getIntrinsicHeight(), 0, endOffset);
            }
            else
            {
                outRect.set(this.divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(dividerOffset + this.divider.getIntrinsicWidth(), 0, endOffset, 0);
            }
        }
        else if (this.orientation == RecyclerView.VERTICAL)
        {
            outRect.set(0, startOffset, 0, endOffset);
        }
        else
        {
            outRect.set(startOffset, 0, endOffset, 0);
        }

    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state)
    {
        if (this.orientation == RecyclerView.VERTICAL)
        {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int dividerHeight = this.divider.getIntrinsicHeight();

            // Starts at 1, so the first attached child gets no line, whatever its adapter
            // position.
            for (int i = 1; i < childCount; ++i)
            {
                View child = parent.getChildAt(i);
                if (this.shouldDecorate(child, parent))
                {
                    // The top edge is the child's top minus its top margin, shifted by the rounded
                    // translation so the line follows moving items; translationY 2.6 adds (int)3.1
                    // = 3.
                    int top = child.getTop() - ((RecyclerView.LayoutParams)child.getLayoutParams()).topMargin + (int)(0.5F + child.getTranslationY());
                    this.divider.setBounds(left, top, right, top + dividerHeight);
                    this.divider.draw(canvas);
                }
            }
        }
        else
        {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int dividerSize = this.divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; ++i)
            {
                View child = parent.getChildAt(i);
                if (this.shouldDecorate(child, parent))
                {
                    int left = child.getLeft() - ((RecyclerView.LayoutParams)child.getLayoutParams()).leftMargin + (int)(0.5F + child.getTranslationX());
                    this.divider.setBounds(left, top, left + dividerSize, bottom);
                    this.divider.draw(canvas);
                }
            }
        }

    }

    /**
     * View holders implement this to decide, item by item, whether a divider precedes them.
     */
    public interface DividerCondition
    {
        boolean shouldDivide();
    }
}
