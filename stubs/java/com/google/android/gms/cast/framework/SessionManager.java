/*
 * Stand-in for the Google Cast framework's SessionManager: no Cast device is ever connected.
 */
package com.google.android.gms.cast.framework;

public class SessionManager {
    public CastSession getCurrentCastSession() {
        return null;
    }
}
