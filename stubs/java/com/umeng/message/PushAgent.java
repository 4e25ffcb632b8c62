// Stand-in for the Umeng push SDK (com.umeng.message), which no registry serves; written from its callers.
package com.umeng.message;

import android.content.Context;

/** Keeps whether push is on; there is no push service behind it, so the other settings are dropped. */
public class PushAgent {
    private static PushAgent instance;
    private boolean enabled;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    // the SDK's own spelling
    public void setNotificaitonOnForeground(boolean onForeground) {
    }

    public void setDebugMode(boolean debugMode) {
    }

    public void setResourcePackageName(String packageName) {
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    /** Whether push is on (for tests; the app never reads it). */
    public boolean isEnabled() {
        return enabled;
    }
}
