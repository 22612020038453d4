/*
 * Stand-in for the Google Cast framework's CastContext (not served for android.support apps): one
 * session manager for the application, which has a session only once the host connects a device.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext instance;
    private final SessionManager sessionManager = new SessionManager();
    private Context application;

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new CastContext();
            instance.application = context.getApplicationContext();
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
