package com.torvidor.freedialer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * A dialpad key that reports to its {@link OnPressedListener} when a finger goes down on it and
 * when it is released again. Clicks and long clicks work as on any ImageButton.
 */
public class DialPadImageButton extends ImageButton {

    public interface OnPressedListener {
        /**
         * Called with true on touch down and with false on release or cancel.
         */
        void onPressed(View view, boolean pressed);
    }

    private OnPressedListener mOnPressedListener;

    public DialPadImageButton(Context context) {
        super(context);
    }

    public DialPadImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialPadImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPressedListener(OnPressedListener onPressedListener) {
        mOnPressedListener = onPressedListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnPressedListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mOnPressedListener.onPressed(this, true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mOnPressedListener.onPressed(this, false);
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
