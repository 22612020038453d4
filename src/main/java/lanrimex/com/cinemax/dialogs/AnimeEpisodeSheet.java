/*
 * Shows a playlist of episodes as a bottom sheet grid, marks the one now playing and hands a
 * tapped episode to the host player. setPlaybackData must run before the dialog is set up, because
 * setupDialog reads the episode at selectedIndex for the label and the checked cell. A tap casts
 * the stored activity to PlayerActivityAnime, calls playEpisode with the grid position and
 * dismisses the sheet. The sheet also dismisses itself once its behavior reports the hidden state.
 */
package lanrimex.com.cinemax.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.activities.PlayerActivityAnime;
import lanrimex.com.cinemax.model.ParcelLink;

public class AnimeEpisodeSheet extends BottomSheetDialogFragment{

    ArrayList<ParcelLink> episodes;
    Activity activity;
    TextView nowPlayingLabel;
    GridView episodeGrid;
    private ArrayAdapter<ParcelLink> adapter;
    int selectedIndex = 0;
    /**
     * Keeps the caller's list and activity references. ind must be a valid index into epis, or the
     * label lookup in setupDialog throws.
     */
    public void setPlaybackData(ArrayList<ParcelLink> epis, int ind, Activity ac){
        activity= ac;
        episodes = epis;
        selectedIndex=ind;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.anime_player_bottom_sheet, null);

         episodeGrid = (GridView)contentView.findViewById(R.id.listview);
         nowPlayingLabel = (TextView)contentView.findViewById(R.id.playing_episode_label);
         nowPlayingLabel.setText(episodes.get(selectedIndex).name);
        episodeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               try{
                   // If the cast or playEpisode below throws, the catch prints it and dismiss is
                   // never reached, so the sheet stays open.
                   selectedIndex=position;
                   view.setSelected(true);
                   ((PlayerActivityAnime)activity).playEpisode(position);
                   dismiss();
               }catch (Exception e){
                   e.printStackTrace();
               }
            }


        });
         // Each cell shows the ParcelLink's toString in rowTextView.
         adapter =  new ArrayAdapter<ParcelLink>(getActivity(), R.layout.simple_gridview_row, R.id.rowTextView, episodes);
        episodeGrid.setAdapter(adapter);
        // Single choice mode is what lets setItemChecked mark the current episode; setSelection
        // then scrolls that episode into view.
        episodeGrid.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        episodeGrid.setItemChecked(selectedIndex,true);
        episodeGrid.setSelection(selectedIndex);
        episodeGrid.requestFocus();
        dialog.setContentView(contentView);
        // This lookup only works after setContentView, when the content has a parent: the sheet
        // container, whose CoordinatorLayout params carry the BottomSheetBehavior. The peek height
        // of 500 is in pixels.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setPeekHeight(500);
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
        }

    }

    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };


}
