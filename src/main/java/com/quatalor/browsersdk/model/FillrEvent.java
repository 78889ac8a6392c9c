/*
 * Carries an event type code with either a weakly held Context or a boolean state, depending on
 * the constructor used.
 */
package com.quatalor.browsersdk.model;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * class to contain Fillr event types.
 */
public class FillrEvent {
    public static final int FILLR_CREATE_SKIP_PIN_DIALOG = 0;
    public static final int FILLR_TOOLBAR_TOGGLE = 1;

    private final int event;
    private WeakReference<Context> context;
    private boolean state;

    public FillrEvent(Context context, int event) {
        this.event = event;
        this.context = new WeakReference<Context>(context);
    }

    public FillrEvent(boolean state, int event) {
        this.event = event;
        this.state = state;
    }

    public int getEventType() {
        return this.event;
    }

    /**
     * Null when built with the state constructor or after the Context has been garbage collected;
     * state defaults to false for the Context constructor.
     */
    public Context getContext() {
        return context != null ? context.get() : null;
    }

    public boolean getState() {
        return this.state;
    }
}
