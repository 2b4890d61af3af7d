package com.torvidor.freedialer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views inside {@link SlidingTabLayout}. It draws the selected indicator, a bar
 * along its bottom edge under the current tab, sliding towards the next tab while the pager
 * scrolls.
 */
public class SlidingTabStrip extends LinearLayout {

    private static final int INDICATOR_THICKNESS_DIPS = 3;
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    private final int mIndicatorThickness;
    private final Paint mIndicatorPaint = new Paint();
    private int[] mIndicatorColors = {DEFAULT_INDICATOR_COLOR};
    private int mSelectedPosition;
    private float mSelectionOffset;

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
    }

    /**
     * The colours are used in turn, one per tab position.
     */
    void setSelectedIndicatorColors(int... colors) {
        mIndicatorColors = colors;
        invalidate();
    }

    /**
     * @param position the tab the pager shows
     * @param offset   how far (0 to 1) the pager has moved from it towards the next tab
     */
    void onViewPagerPageChanged(int position, float offset) {
        mSelectedPosition = position;
        mSelectionOffset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        View selectedTab = getChildAt(mSelectedPosition);
        if (selectedTab == null) {
            return;
        }
        float left = selectedTab.getLeft();
        float right = selectedTab.getRight();
        View nextTab = getChildAt(mSelectedPosition + 1);
        if (mSelectionOffset > 0f && nextTab != null) {
            left += mSelectionOffset * (nextTab.getLeft() - left);
            right += mSelectionOffset * (nextTab.getRight() - right);
        }
        mIndicatorPaint.setColor(mIndicatorColors[mSelectedPosition % mIndicatorColors.length]);
        canvas.drawRect(left, getHeight() - mIndicatorThickness, right, getHeight(), mIndicatorPaint);
    }
}
