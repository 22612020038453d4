/*
 * Stand-in for the Google Cast framework's SessionManager: no Cast device is ever connected, so there
 * is no session and its listeners are never called.
 */
package com.google.android.gms.cast.framework;

public class SessionManager {
    public CastSession getCurrentCastSession() {
        return null;
    }

    public void addSessionManagerListener(SessionManagerListener listener) {
    }
}
