/*
 * Stand-in for the Google Cast framework's SessionManager. A Cast device is a host that these machines
 * lack: a run or a test plays the user's part with startSession (a device connected and picked in the
 * Cast button), and the session's listeners are told, as they would be.
 */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener> listeners = new ArrayList<>();
    private CastSession currentSession;

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public void addSessionManagerListener(SessionManagerListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener listener) {
        listeners.remove(listener);
    }

    /** The host's part: a Cast device is connected and picked; a session with it starts. */
    @SuppressWarnings("unchecked")
    public CastSession startSession() {
        currentSession = new CastSession();
        for (SessionManagerListener listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(currentSession);
            listener.onSessionStarted(currentSession, "session-" + System.identityHashCode(currentSession));
        }
        return currentSession;
    }

    /** Ends the session with the device. */
    @SuppressWarnings("unchecked")
    public void endCurrentSession(boolean stopCasting) {
        CastSession ended = currentSession;
        currentSession = null;
        if (ended == null) return;
        for (SessionManagerListener listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(ended);
            listener.onSessionEnded(ended, 0);
        }
    }
}
