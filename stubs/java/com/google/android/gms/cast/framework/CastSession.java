/*
 * Stand-in for the Google Cast framework's CastSession: a session with a Cast device, never opened here.
 */
package com.google.android.gms.cast.framework;

public class CastSession extends Session {
}
