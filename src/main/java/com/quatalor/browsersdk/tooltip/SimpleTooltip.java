/*
 * Shows a view in a PopupWindow placed beside an anchor view, set up through Builder. The
 * constructor fixes the text, popup, animation and touch handling from the builder's values. show
 * measures the content, works out a screen position from the anchor and the gravity, and opens the
 * popup there. A touch interceptor dismisses the popup on an outside touch or an inside press,
 * each only when enabled.
 */
package com.quatalor.browsersdk.tooltip;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A tip shown in a popup next to an anchor view. It draws no arrow and dims nothing behind it.
 */
public class SimpleTooltip {

    private final PopupWindow mPopup;
    private final View mContentView;
    private final View mAnchorView;
    private final int mGravity;
    private final int mMargin;

    private SimpleTooltip(Builder builder) {
        mContentView = builder.contentView;
        mAnchorView = builder.anchorView;
        mGravity = builder.gravity;
        // The float margin is rounded to whole pixels, e.g. 7.5 becomes 8.
        mMargin = Math.round(builder.margin);
        // A text resource of 0 means none was set, and the content keeps its own text; otherwise
        // textViewId must name a TextView inside the content view.
        if (builder.textResId != 0) {
            ((TextView) mContentView.findViewById(builder.textViewId)).setText(builder.textResId);
        }
        mPopup = new PopupWindow(mContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A fully transparent background, so only the content view is visible.
        mPopup.setBackgroundDrawable(new ColorDrawable(0));
        if (!builder.animated) {
            mPopup.setAnimationStyle(0);
        }
        mPopup.setOutsideTouchable(builder.dismissOnOutsideTouch);
        // Copied to locals so the listener keeps the values the builder held at build time.
        final boolean dismissOnInsideTouch = builder.dismissOnInsideTouch;
        final boolean dismissOnOutsideTouch = builder.dismissOnOutsideTouch;
        mPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
                // Outside touches dismiss on any outside event; inside touches dismiss only on the
                // first press, ACTION_DOWN. Returning true consumes the event, while false lets
                // the content view handle it.
                if ((outside && dismissOnOutsideTouch) || (!outside && dismissOnInsideTouch && event.getAction() == MotionEvent.ACTION_DOWN)) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    public void show() {
        // Without a window token the anchor is not yet attached, so showing is retried from the
        // anchor's message queue.
        if (mAnchorView.getWindowToken() == null) {
            mAnchorView.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
            return;
        }
        mContentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = mContentView.getMeasuredWidth();
        int height = mContentView.getMeasuredHeight();
        int[] anchor = new int[2];
        mAnchorView.getLocationOnScreen(anchor);
        // Starts centred on the anchor, and the gravity then replaces one axis. E.g. anchor at
        // (100, 200) sized 80x40, content 120x30, margin 10, BOTTOM: x = 100 + (80 - 120) / 2 = 80
        // and y = 200 + 40 + 10 = 250.
        int x = anchor[0] + (mAnchorView.getWidth() - width) / 2;
        int y = anchor[1] + (mAnchorView.getHeight() - height) / 2;
        switch (mGravity) {
            case Gravity.TOP:
                y = anchor[1] - height - mMargin;
                break;
            case Gravity.BOTTOM:
                y = anchor[1] + mAnchorView.getHeight() + mMargin;
                break;
            case Gravity.START:
            case Gravity.LEFT:
                x = anchor[0] - width - mMargin;
                break;
            // END, RIGHT and any other gravity place the tip to the right of the anchor.
            default:
                x = anchor[0] + mAnchorView.getWidth() + mMargin;
        }
        mPopup.showAtLocation(mAnchorView, Gravity.NO_GRAVITY, x, y);
    }

    public boolean isShowing() {
        return mPopup.isShowing();
    }

    public void dismiss() {
        // Checking first makes repeated calls harmless.
        if (mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }

    public static class Builder {
        private View contentView;
        private int textViewId;
        private int textResId;
        private View anchorView;
        /**
         * Defaults: below the anchor, animated, no margin, and dismissed by touches both inside
         * and outside.
         */
        private int gravity = Gravity.BOTTOM;
        private boolean animated = true;
        private float margin;
        private boolean dismissOnInsideTouch = true;
        private boolean dismissOnOutsideTouch = true;

        public Builder(Context context) {
        }

        public Builder contentView(View contentView, @IdRes int textViewId) {
            this.contentView = contentView;
            this.textViewId = textViewId;
            return this;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(@StringRes int textResId) {
            this.textResId = textResId;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /**
         * Accepted for the builder's callers; no arrow is drawn.
         */
        public Builder showArrow(boolean showArrow) {
            return this;
        }

        public Builder margin(float margin) {
            this.margin = margin;
            return this;
        }

        /**
         * Accepted for the builder's callers; nothing is dimmed either way.
         */
        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismiss) {
            this.dismissOnInsideTouch = dismiss;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismiss) {
            this.dismissOnOutsideTouch = dismiss;
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
