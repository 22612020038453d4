package lanrimex.com.cinemax.helpers;

import lanrimex.com.cinemax.model.KeyedEntry;

/**
 * EventBus message to SubWebServerService: which file to serve to the players and the Cast device.
 */
public class CastRequest {
    public enum Action { PLAY_MOVIE, CLEAR_SUB_URL, SERVE_SUB }

    public Action action;
    public String url;
    public KeyedEntry movie;
}
