package com.dd.sdk;

import android.content.Context;

/**
 * The SDK's environment: the host app hands in its Context at start-up with setContext.
 */
public class DEnv {
    /**
     * Created eagerly at class load and shared; getContext returns null until setContext is given
     * a non-null Context.
     */
    private static final DEnv INSTANCE = new DEnv();
    private Context context;

    public static DEnv getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        // Keeps the application Context, so that no Activity is held; null clears it.
        this.context = context == null ? null : context.getApplicationContext();
    }
}
