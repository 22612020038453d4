package lanrimex.com.cinemax.dialogs;

import android.app.Activity;

/**
 * The cartoon filter: genre and year only, kept in the prefs genre_cartoon and year_cartoon.
 */
public class FilterDialog3 extends FilterDialog2 {

    public static FilterDialog3 newInstance(boolean mainPage, Activity act) {
        return new FilterDialog3();
    }

    @Override
    String kind() {
        return "cartoon";
    }
}
