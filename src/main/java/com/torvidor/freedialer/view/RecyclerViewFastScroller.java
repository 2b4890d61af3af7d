package com.torvidor.freedialer.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A fast scroller beside a RecyclerView: the handle follows the list's scroll position, and
 * dragging the handle scrolls the list. While dragging, the bubble shows the text the adapter
 * gives for the item at the handle, if the adapter is a {@link BubbleTextGetter}.
 */
public class RecyclerViewFastScroller extends LinearLayout {

    /**
     * Implemented by adapters that can name the item at a position, e.g. by its first letter.
     */
    public interface BubbleTextGetter {
        String getTextToShowInBubble(int position);
    }

    private TextView mBubble;
    private View mHandle;
    private RecyclerView mRecyclerView;
    private boolean mDragging;

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!mDragging) {
                updatePositionFromList();
            }
        }
    };

    public RecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
    }

    /**
     * Inflates the layout into this view and takes the bubble (a TextView) and handle from it.
     */
    public void setViewsToUse(int layoutResId, int bubbleViewId, int handleViewId) {
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
        mBubble = (TextView) findViewById(bubbleViewId);
        mHandle = findViewById(handleViewId);
        mBubble.setVisibility(INVISIBLE);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mOnScrollListener);
        }
        mRecyclerView = recyclerView;
        recyclerView.addOnScrollListener(mOnScrollListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the handle's column starts a drag.
                if (event.getX() < mHandle.getX()) {
                    return false;
                }
                mDragging = true;
                mHandle.setSelected(true);
                // fall through: the handle jumps to the finger at once
            case MotionEvent.ACTION_MOVE:
                setBubbleAndHandlePosition(event.getY());
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mHandle.setSelected(false);
                mBubble.setVisibility(INVISIBLE);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void scrollListTo(float y) {
        RecyclerView.Adapter adapter = mRecyclerView == null ? null : mRecyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int itemCount = adapter.getItemCount();
        float proportion = Math.max(0f, Math.min(1f, y / getHeight()));
        int position = Math.min(itemCount - 1, (int) (proportion * itemCount));
        ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        if (adapter instanceof BubbleTextGetter) {
            mBubble.setText(((BubbleTextGetter) adapter).getTextToShowInBubble(position));
            mBubble.setVisibility(VISIBLE);
        }
    }

    private void updatePositionFromList() {
        int offset = mRecyclerView.computeVerticalScrollOffset();
        int range = mRecyclerView.computeVerticalScrollRange() - mRecyclerView.computeVerticalScrollExtent();
        float proportion = range > 0 ? (float) offset / range : 0f;
        setBubbleAndHandlePosition(proportion * getHeight());
    }

    /**
     * Centres the handle on y, and puts the bubble just above it, both kept inside this view.
     */
    private void setBubbleAndHandlePosition(float y) {
        int height = getHeight();
        int handleHeight = mHandle.getHeight();
        mHandle.setY(clamp(y - handleHeight / 2f, 0, height - handleHeight));
        int bubbleHeight = mBubble.getHeight();
        mBubble.setY(clamp(y - bubbleHeight, 0, height - bubbleHeight - handleHeight / 2f));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}
