package com.dialog.wearableshcs.global;

import android.app.Activity;

/**
 * Global context that returns the current activity
 */
public class Context {

    /**
     * Volatile so a context set on one thread is seen by every thread that reads it.
     */
    private static volatile android.content.Context context;

    /**
     * Sets the current activity as the top context
     *
     * @param classContext current activity
     */
    public static void setContext(android.content.Context classContext) {
        context = classContext;
    }

    /**
     * Get the top context from wherever it is needed
     *
     * @return activity that has been set as the top context
     */
    public static Activity getContext() {
        // The stored context is cast to Activity, so anything passed to setContext must be an
        // Activity or this call throws ClassCastException.
        return (Activity) context;
    }
}
