/*
 * Stand-in for the Google Cast framework: the Cast button of a menu, shown while a Cast device is
 * connected (SessionManager.startSession, the host's part) and hidden when none is.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public class CastButtonFactory {
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null) item.setVisible(CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession() != null);
        return item;
    }
}
