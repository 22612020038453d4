/*
 * Stand-in for the Google Cast framework's CastContext (not served for android.support apps): one
 * session manager for the process, as the framework's shared instance is, which has a session only
 * once the host connects a device.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext instance;
    private final SessionManager sessionManager = new SessionManager();

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) instance = new CastContext();
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
