/*
 * A dialog whose spinners show and save filter prefs in App's shared preferences. kind() supplies
 * the suffix of the genre and year pref names and can be overridden; only the "anime" kind shows
 * and saves type, language and server. Save writes the selections, dismisses the dialog, then
 * refreshes the host: AnimesListActivity through reload, CartoonListActivity through
 * reloadActivity, and any other activity by recreate.
 */
package lanrimex.com.cinemax.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.activities.AnimesListActivity;
import lanrimex.com.cinemax.activities.CartoonListActivity;

/**
 * The anime filter: genre, year, type, language and server, kept in the prefs genre_anime,
 * year_anime, type_anime, lang_anime and server_anime ("1" or "2"); saving reloads the screen.
 */
public class FilterDialog2 extends DialogFragment {

    Spinner genreSpinner, yearSpinner, typeSpinner, langSpinner, serverSpinner;

    /**
     * Both arguments are ignored; each call returns a new dialog with no arguments set.
     */
    public static FilterDialog2 newInstance(boolean mainPage, Activity act) {
        return new FilterDialog2();
    }

    /** The pref names end in "_" and this. */
    String kind() {
        return "anime";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.filter_anime_fragment, container, false);
        // Removes the dialog's title bar; this runs in onCreateView, before the dialog's content
        // is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        genreSpinner = bind(rootView, R.id.spinner_genre, R.array.genres, "genre_" + kind());
        yearSpinner = bind(rootView, R.id.spinner_year, R.array.years, "year_" + kind());
        // Type, language and server always use the anime prefs whatever kind() returns; for other
        // kinds these spinners are only hidden.
        typeSpinner = bind(rootView, R.id.spinner_type, R.array.anime_types, "type_anime");
        langSpinner = bind(rootView, R.id.spinner_lang, R.array.anime_languages, "lang_anime");
        serverSpinner = bind(rootView, R.id.spinner_server, R.array.anime_servers, "server_anime");
        // Replaces the selection that bind made, because the server pref holds a 1-based number,
        // not entry text: "2" selects position 1.
        serverSpinner.setSelection(Integer.parseInt(App.getInstance().prefs.getString("server_anime", "1")) - 1);
        if (!kind().equals("anime")) {
            typeSpinner.setVisibility(View.GONE);
            langSpinner.setVisibility(View.GONE);
            serverSpinner.setVisibility(View.GONE);
        }
        ((Button) rootView.findViewById(R.id.cancel_but)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((Button) rootView.findViewById(R.id.save_but)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Genre and year are saved as the selected entry's text, which bind later matches
                // by text.
                App.getInstance().prefs.edit()
                        .putString("genre_" + kind(), genreSpinner.getSelectedItem().toString())
                        .putString("year_" + kind(), yearSpinner.getSelectedItem().toString())
                        .apply();
                if (kind().equals("anime")) {
                    App.getInstance().prefs.edit()
                            .putString("type_anime", typeSpinner.getSelectedItem().toString())
                            .putString("lang_anime", langSpinner.getSelectedItem().toString())
                            .putString("server_anime", (serverSpinner.getSelectedItemPosition() + 1) + "")
                            .apply();
                }
                dismiss();
                Activity host = getActivity();
                // Any host other than these two is recreated so that it picks up the new prefs.
                if (host instanceof AnimesListActivity) ((AnimesListActivity) host).reload();
                else if (host instanceof CartoonListActivity) ((CartoonListActivity) host).reloadActivity();
                else host.recreate();
            }
        });
        return rootView;
    }

    /** The spinner shows the array, on the value stored under pref (the first entry if none). */
    private Spinner bind(View rootView, int spinnerId, int arrayId, String pref) {
        Spinner spinner = (Spinner) rootView.findViewById(spinnerId);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), arrayId, R.layout.spinner_row1);
        spinner.setAdapter(adapter);
        // With nothing stored it looks for "All". A stored value missing from the array gives
        // position -1, which is raised to the first entry.
        spinner.setSelection(Math.max(0, adapter.getPosition(App.getInstance().prefs.getString(pref, "All"))));
        return spinner;
    }
}
