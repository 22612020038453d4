package lanrimex.com.cinemax.helpers;

/**
 * EventBus message from SubWebServerService to the players: the subtitle is served and can be shown.
 */
public class SubtitleResult {
    public enum SubtitleStatus { SUB_READY }

    public SubtitleStatus status;
}
