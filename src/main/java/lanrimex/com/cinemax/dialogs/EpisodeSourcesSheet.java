/*
 * Shows a bottom sheet for picking a season and episode of a series, then passes the choice to the
 * hosting player screen. setData must be called before the sheet is shown, because setupDialog
 * reads the season list and the activity that setData stores. A spinner lists the season names,
 * and choosing one refills the shared episodes list that backs the grid. Tapping a grid cell calls
 * the matching activity's play method with the grid position and the current season, then
 * dismisses the sheet.
 */
package lanrimex.com.cinemax.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.activities.EpisodePlayerActivity;
import lanrimex.com.cinemax.activities.PlayerActivity;
import lanrimex.com.cinemax.activities.PlayerActivityBundleSeries;
import lanrimex.com.cinemax.activities.PlayerActivityFSeries;
import lanrimex.com.cinemax.activities.PlayerActivityWWE;
import lanrimex.com.cinemax.activities.XMoviesSeriesEpisodePlayer;
import lanrimex.com.cinemax.model.Category;
import lanrimex.com.cinemax.model.ParcelLink;

public class EpisodeSourcesSheet extends BottomSheetDialogFragment {

    Spinner serverSpinner;
    GridView gridView;
    Activity activity;
    ArrayList<Category> seasons;
    /**
     * Zero-based indexes into seasons and into that season's episodes. setupDialog resets a season
     * of -1 or one past the end to 0.
     */
    int selectedSeason = 0;
    int selectedEpisode = 0;


    /**
     * Stores the seasons, the season and episode to preselect, and the activity that will receive
     * the play call. Nothing is copied, so the grid shows the Category objects' own episode lists.
     */
    public void setData(ArrayList<Category> seasons, int season, int episode, Activity activity) {
        this.activity = activity;
        this.seasons = seasons;
        this.selectedSeason = season;
        this.selectedEpisode = episode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The grid's ArrayAdapter is built over this list. The season listener therefore edits it in
     * place and notifies the adapter instead of creating a new adapter.
     */
    ArrayList<ParcelLink> episodes = new ArrayList<>();
    private ArrayAdapter<ParcelLink> episodeAdapter;

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        try {
            super.setupDialog(dialog, style);
        } catch (Exception e) {
            e.printStackTrace();
        }

        View contentView = View.inflate(getContext(), R.layout.series_botton_sheet_with_sources, null);
        serverSpinner = (Spinner) contentView.findViewById(R.id.spinner_servers);
        LinearLayout linear_layout_episodes = (LinearLayout) contentView.findViewById(R.id.linear_layout_episodes);
        // Makes a tap anywhere on the episodes header row open the season dropdown, so the tap
        // need not land on the spinner itself.
        linear_layout_episodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverSpinner.performClick();
            }
        });
        String[] names = new String[seasons.size()];
        for (int i = 0; i < seasons.size(); i++) {
            names[i] = seasons.get(i).name;
        }
        ArrayAdapter<String> sAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, names);
        serverSpinner.setAdapter(sAdapter);
        // Clamps the starting season. For example, season 5 with three seasons falls back to index
        // 0. selectedSeason is also updated, so the initial episode fill below reads a valid
        // index.
        if (selectedSeason != -1 && selectedSeason < seasons.size()) {
            serverSpinner.setSelection(selectedSeason);
        } else {
            serverSpinner.setSelection(0);
            selectedSeason = 0;
        }

        // The listener uses episodeAdapter, which is created further down. A spinner delivers
        // selection callbacks during a later layout pass, after setupDialog has set that adapter.
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                episodes.clear();
                episodeAdapter.notifyDataSetChanged();
                // Replaces the grid contents with the chosen season's episodes and records that
                // season, so later grid taps play from it.
                episodes.addAll(seasons.get(position).episodes);
                episodeAdapter.notifyDataSetChanged();
                selectedSeason = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        gridView = (GridView) contentView.findViewById(R.id.listview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    selectedEpisode = position;
                    view.setSelected(true);
                    // The first matching instanceof branch handles the tap, so the order matters
                    // if one of these activity types extends another. PlayerActivityWWE takes a
                    // one-based part number, so grid position 0 plays part 1. An activity of none
                    // of these types gets no call, but the sheet still closes.
                    if (activity instanceof EpisodePlayerActivity)
                        ((EpisodePlayerActivity) activity).playEpisode(position, selectedSeason);
                    else if (activity instanceof PlayerActivityBundleSeries)
                        ((PlayerActivityBundleSeries) activity).playEpisode(position, selectedSeason);
                    else if (activity instanceof PlayerActivity)
                        ((PlayerActivity) activity).playEpisode(position, selectedSeason);
                    else if (activity instanceof XMoviesSeriesEpisodePlayer)
                        ((XMoviesSeriesEpisodePlayer) activity).playEpisode(position, selectedSeason);
                    else if (activity instanceof PlayerActivityFSeries)
                        ((PlayerActivityFSeries) activity).playEpisode(position, selectedSeason);
                    else if (activity instanceof PlayerActivityWWE)
                        ((PlayerActivityWWE) activity).playPart(position + 1);
                    // Reached only if the play call did not throw. On an exception the sheet stays
                    // open.
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Fills the grid with the preselected season's episodes before the adapter is attached. It
        // then checks and scrolls to the preselected episode.
        episodes.addAll(seasons.get(selectedSeason).episodes);
        episodeAdapter = new ArrayAdapter<ParcelLink>(getActivity(), R.layout.simple_gridview_row_series, R.id.rowTextView, episodes);
        gridView.setAdapter(episodeAdapter);
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gridView.setItemChecked(selectedEpisode, true);
        gridView.setSelection(selectedEpisode);
        gridView.requestFocus();


        dialog.setContentView(contentView);

        // The content view's parent is the bottom sheet container. Its CoordinatorLayout params
        // carry the BottomSheetBehavior, and that parent exists only after setContentView above.
        CoordinatorLayout.Behavior params = ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();

        // In its collapsed state the sheet shows 350 pixels of content. The state callback is
        // attached to the same behavior.
        if (params != null && params instanceof BottomSheetBehavior)
            ((BottomSheetBehavior) params).setPeekHeight(350);
        if (params != null && params instanceof BottomSheetBehavior)
            ((BottomSheetBehavior) params).setBottomSheetCallback(sheetCallback);
    }

    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Dismissing on STATE_HIDDEN removes the fragment when the user swipes the sheet away,
            // instead of leaving an invisible dialog open.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

}
