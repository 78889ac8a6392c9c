/*
 * Builds a horizontal bar of icon, label and close button that the SDK drives through the
 * FillrActionView calls. The bar starts hidden, and show() makes it visible only while the SDK
 * allows it, while hide() or setVisibility(false) puts it away. setActivity fills the icon and
 * text from the browser properties, the close button reports to the SDK's listener, and remind()
 * briefly pulses the bar's alpha.
 */
package com.quatalor.example;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.FillrActionView;
import com.quatalor.browsersdk.FillrActionViewInternalEventListener;
import com.quatalor.browsersdk.model.FillrBrowserProperties;

/**
 * The browser's autofill bar above the keyboard: the SDK's icon and name, which start a fill when
 * tapped, and a close button.
 */
public class ExampleAutofillBar extends LinearLayout implements FillrActionView {

    private final ImageView icon;
    private final TextView name;
    private FillrActionViewInternalEventListener listener;
    /**
     * Set by setVisibility(boolean); while false, show() does nothing, so a bar the SDK switched
     * off stays GONE.
     */
    private boolean allowed = true;

    public ExampleAutofillBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFF263238);
        icon = new ImageView(context);
        name = new TextView(context);
        name.setPadding(16, 16, 16, 16);
        TextView close = new TextView(context);
        close.setText("×");
        close.setPadding(16, 16, 16, 16);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener arrives only after construction, so a tap before
                // setFillrActionViewInternalEventListener is ignored.
                if (listener != null) {
                    listener.onDismissButtonClicked();
                }
            }
        });
        addView(icon);
        // Zero width with weight 1 lets the name take all space left between icon and close
        // button, which keeps the close button at the right edge.
        addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(close);
        // Starts hidden; only show() brings it up.
        setVisibility(GONE);
    }

    @Override
    public void setActivity(Activity activity) {
        FillrBrowserProperties properties = Fillr.getInstance().getBrowserProperties();
        // Before Fillr.init there are no properties, and the bar keeps an empty icon and text.
        if (properties != null) {
            icon.setImageResource(properties.getToolbarDrawable());
            name.setText(properties.getToolbarName());
            // getToolbarTextColor gives a color resource id, which is resolved through the
            // activity's resources.
            name.setTextColor(activity.getResources().getColor(properties.getToolbarTextColor()));
        }
    }

    @Override
    public void setFillrActionViewInternalEventListener(FillrActionViewInternalEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void setVisibility(boolean visible) {
        // This boolean overload records permission; the int calls in show() and hide() go to
        // View.setVisibility.
        allowed = visible;
        if (!visible) {
            hide();
        }
    }

    @Override
    public void orientationChange(boolean isLandscape) {
        name.setVisibility(isLandscape ? GONE : VISIBLE);
    }

    @Override
    public void show() {
        if (allowed) {
            setVisibility(VISIBLE);
        }
    }

    @Override
    public void hide() {
        // Cancels a running remind() pulse and resets alpha, so the next show() is not left at
        // 0.4.
        animate().cancel();
        setAlpha(1f);
        setVisibility(GONE);
    }

    @Override
    public void remind() {
        // Fades to 0.4 in 150 ms, then back to 1 in another 150 ms, 300 ms in all.
        animate().alpha(0.4f).setDuration(150).withEndAction(new Runnable() {
            @Override
            public void run() {
                animate().alpha(1f).setDuration(150);
            }
        });
    }
}
