package lanrimex.com.cinemax.activities;

import lanrimex.com.cinemax.dialogs.AnimeEpisodeSheet;

/**
 * Plays the episodes of an anime; as the cartoon player, with the anime episodes sheet.
 */
public class PlayerActivityAnime extends PlayerActivityCartoon {
    @Override
    void showEpisodes() {
        AnimeEpisodeSheet sheet = new AnimeEpisodeSheet();
        sheet.setPlaybackData(episodes, episodeIndex, this);
        sheet.show(getSupportFragmentManager(), "episodes");
    }
}
