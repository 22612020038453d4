/*
 * Lets the user pick the server, sort order, year and genre filters, all kept in
 * App.getInstance().prefs. Every spinner listener writes its pick at once, so the stored filters
 * change while the dialog is open. onCreateView first reads the whole preference map into opened,
 * and a cancel through the button or a back press calls restoreFilters to write the five filter
 * keys back. Save keeps the stored picks, resets actual_menu_index to 0 and calls reload on the
 * host MainActivity. The server pick also decides which of the year and genre spinners are enabled
 * and can clear the stored year or genre.
 */
package lanrimex.com.cinemax.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.activities.MainActivity;
import lanrimex.com.cinemax.activities.ServerStatusChartActivity;

public class FilterDialog extends DialogFragment {

    Button cancelButton,saveButton;
    Spinner sortSpinner, yearSpinner,genreSpinner,serverSpinner;
    Button serverStatusButton;
    /**
     * Both static fields are set by newInstance for every instance of the dialog, so the last call
     * wins.
     */
    static  boolean fromHome =false;
    static Activity hostActivity = null;
    LinearLayout yearLayout, genreLayout,sortLayout, serverLayout;
    /**
     * Set true only by the save button, just before dismissing.
     */
    boolean saved =false;
    boolean changed = false;
    /** The filters as stored when the dialog opened; cancel puts them back. */
    Map<String, ?> opened;
    /**
     * The flags go into static fields rather than into the returned instance.
     */
    public static FilterDialog newInstance(boolean mainPage, Activity act) {
       FilterDialog filter = new FilterDialog();
        fromHome =mainPage;
        hostActivity=act;
       return filter;
    }



    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs on a back press, which setCancelable(true) allows. The cancel button and dismiss()
        // do not come through here, so the button restores the filters itself.
        restoreFilters();
        super.onDismiss(dialog);
    }

    /** The listeners store each pick at once, so a cancel writes back the values from the opening. */
    void restoreFilters() {
        SharedPreferences.Editor editor = App.getInstance().prefs.edit();
        // Needs opened from onCreateView. A key that did not exist at opening is removed, which
        // drops any pick made since. For example, a year stored as "2015" at opening and "" after
        // picking All goes back to "2015".
        for (String key : new String[]{"server", "year", "genre", "pref_filter_sort", "sort_by_index"}) {
            // sort_by_index is an Integer and goes back with putInt; the other four keys are
            // written as strings.
            Object value = opened.get(key);
            if (value == null) editor.remove(key);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else editor.putString(key, (String) value);
        }
        // One apply covers all five keys; reads of prefs after this see the restored values.
        editor.apply();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView  = inflater.inflate(R.layout.filter_setting_fragment, container, false);

        // Called before the view is returned, so the dialog shows no title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        App.getInstance().prefs.edit().putBoolean("filter_opened_once",true).apply();
        // Read after the flag above is set and before any listener here is attached, which is why
        // restoreFilters can treat it as the opening state.
        opened = App.getInstance().prefs.getAll();
        setCancelable(true);
        serverStatusButton = (Button)rootView.findViewById(R.id.server_status_button);
        sortLayout =(LinearLayout)rootView.findViewById(R.id.lin_sort);
        genreLayout =(LinearLayout)rootView.findViewById(R.id.lin_genre);
        yearLayout =(LinearLayout)rootView.findViewById(R.id.lin_year);
        serverLayout =(LinearLayout)rootView.findViewById(R.id.lin_server);
        // Each row forwards its clicks to its spinner, so the whole row opens the drop-down. The
        // spinner fields are assigned further down; this works because each click reads the field
        // only when it happens.
        genreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genreSpinner.performClick();
            }
        });
        serverLayout.requestFocus();
        serverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               serverSpinner.performClick();
            }
        });
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortSpinner.performClick();
            }
        });
        yearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               yearSpinner.performClick();
            }
        });
        cancelButton = (Button)rootView.findViewById(R.id.cancel_but);
        saveButton = (Button)rootView.findViewById(R.id.save_but);
        sortSpinner = (Spinner)rootView.findViewById(R.id.spinner_sort);
        genreSpinner = (Spinner)rootView.findViewById(R.id.spinner_genre);
        serverSpinner = (Spinner)rootView.findViewById(R.id.spinner_server);
        yearSpinner = (Spinner)rootView.findViewById(R.id.spinner_year);

        // The positions of the genre and year spinners index these lists, so their order must
        // match R.array.genres and R.array.years. "All" sits at position 0 and is stored as an
        // empty string.
        final ArrayList<String> genres =new ArrayList<String>(Arrays.asList(new String[]{"All","Action","Adventure","Animation","Biography","Comedy","Crime","Documentary","Drama","Family","Fantasy","History","Horror","Music","Musical","Mystery","News","Romance","Sci-fi","Sport","Thriller","War","Western"}));
        final ArrayList<String> years =new ArrayList<String>(Arrays.asList(new String[]{"All","2017","2016","2015","2014","2013","2012","2011","2010","2009","2008","2007","2006","2005","2004","2003","2002","2001","2000","1999","1998","1997","1996","1995","1994","1993","1992","1991","1990"}));
        serverStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ServerStatusChartActivity.class);
                getActivity().startActivity(intent);
                // dismiss() does not go through onCancel, so the picks made so far stay stored.
                dismiss();
            }
        });
        // Server spinner position p stands for server id p+1 as a string, both when the selection
        // is read below and in the listener.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.servers, R.layout.spinner_row1);
        ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.server_sortby, R.layout.spinner_row1);
        ArrayAdapter<CharSequence> yearsAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.years, R.layout.spinner_row1);
        ArrayAdapter<CharSequence> genreAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.genres, R.layout.spinner_row1);
        // The server id is the stored "server", else "default_server", else "3". The year spinner
        // starts disabled for ids 2, 5 and 6.
        if(App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("2")
                ||App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("5") ) yearSpinner.setEnabled(false);
        if(App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("6")) yearSpinner.setEnabled(false);
        sortSpinner.setAdapter(sortAdapter);
        yearSpinner.setAdapter(yearsAdapter);
        genreSpinner.setAdapter(genreAdapter);


        // The sort spinner is restored from the stored index, not from the pref_filter_sort
        // string.
        int sort = App.getInstance().prefs.getInt("sort_by_index",0);
        sortSpinner.setSelection(sort);

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 maps to last_added and every other position to popular. Both the
                // string and the index are stored.
                String sort = position == 1 ? "last_added":"popular";
                App.getInstance().prefs.edit().putString("pref_filter_sort",sort).apply();
                App.getInstance().prefs.edit().putInt("sort_by_index",position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        serverSpinner.setAdapter(adapter);
        try{
            String year = App.getInstance().prefs.getString("year","");
            // An empty stored year means All. For example, "2015" selects position 3 in years.
            year=(year.equals(""))?"All":year;
            yearSpinner.setSelection(years.indexOf(year));
            String genre = App.getInstance().prefs.getString("genre","");
            genre=(genre.equals(""))?"All":genre;
            genreSpinner.setSelection(genres.indexOf(genre));
            String server =  App.getInstance().prefs.getString("server", App.getInstance().prefs.getString("default_server","3")); //3 is the default server
            // Server "3" selects position 2. A stored value that is not a number throws here and
            // is caught, which leaves the server spinner on its first row; year and genre were
            // already set by then.
            serverSpinner.setSelection(Integer.parseInt(server)-1);

        }catch (Exception e){e.printStackTrace();}
        // Attaching the listener after setSelection does not stop the first layout from reporting
        // the selection. This runs once when the dialog opens and can reset the year then.
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 3 becomes server id "4", which sets tv_shows_server_change_made, as do
                // ids 5, 6, 8 and 10.
                changed=true;
                int item =(position+1);
                if(item==4||item==5||item==6||item==8||item==10) {
                    App.getInstance().prefs.edit().putBoolean("tv_shows_server_change_made", true).apply();
                }
                // Compared before the new id is written. When the opening selection came from the
                // stored id the two match, so the opening callback does not clear the genre.
                boolean sameServer = App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals(item+"");
                App.getInstance().prefs.edit().putString("server", item+"").apply();
                //reset the year filter for servers that disable it
                if(App.getInstance().prefs.getString("server", App.getInstance().prefs.getString("default_server","")).equals("2")
                        || App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("5")
                        || App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("10")
                        || App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("3")
                        || App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("8")
                        || App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("7")
                        ){
                    // Servers 2, 3, 5, 7, 8 and 10 clear the stored year and move the year spinner
                    // to All. That move reaches the year listener, which stores the empty year
                    // again.
                    App.getInstance().prefs.edit().putString("year", "").apply();
                    try{
                        String year = App.getInstance().prefs.getString("year","");
                        year=(year=="")?"All":year;
                        yearSpinner.setSelection(years.indexOf(year));

                    }catch (Exception e){e.printStackTrace();}
                }
                if(!sameServer && (App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("15")
                    || App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("16")
                    || App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("14"))){
                    // Only a switch to server 14, 15 or 16 from a different server clears the
                    // genre and moves its spinner to All.
                    App.getInstance().prefs.edit().putString("genre", "").apply();
                    try{
                        String genre = App.getInstance().prefs.getString("genre","");
                        genre=(genre.equals("")?"All":genre);
                        genreSpinner.setSelection(genres.indexOf(genre));

                    }catch (Exception e){e.printStackTrace();}
                }

                if(App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("5")
                        || App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("10")
                        || App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("14")
                        ){
                    // The genre spinner is disabled for servers 5, 10 and 14 and enabled for every
                    // other server.
                    genreSpinner.setEnabled(false);
                }else genreSpinner.setEnabled(true);

                if(App.getInstance().prefs.getString("server", App.getInstance().prefs.getString("default_server","")).equals("2")
                        || App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("5")
                        || App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("10")
                        || App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("3")
                        || App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("8")
                        || App.getInstance().prefs.getString("server",  App.getInstance().prefs.getString("default_server","3")).equals("7")

                        ){
                    // The year spinner is disabled for the same six servers whose year was cleared
                    // above. The opening callback also runs this, so it replaces the state set at
                    // open; with server 6, for example, the year spinner ends up enabled.
                    yearSpinner.setEnabled(false);
                }else yearSpinner.setEnabled(true);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picks are already stored, so save only resets actual_menu_index. The host
                // must be MainActivity for the reload cast.
                App.getInstance().prefs.edit().putInt("actual_menu_index", 0).apply();
                ((MainActivity)getActivity()).reload();
                saved=true;
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() skips onCancel, so the stored picks are undone here directly.
                changed=false;
                restoreFilters();
                dismiss();
            }
        });
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                changed=true;
                String year = years.get(position);
                // All is stored as an empty string, the same form that is read back when the
                // dialog opens.
                year=(year.equals("All"))?"":year;
                App.getInstance().prefs.edit().putString("year", year).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                changed=false;
            }
        });
        genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                changed=true;
                String genre = genres.get(position);
                // As with the year, All becomes an empty genre.
                genre=genre.equals("All")?"":genre;
                App.getInstance().prefs.edit().putString("genre", genre).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                changed=false;
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }
}
