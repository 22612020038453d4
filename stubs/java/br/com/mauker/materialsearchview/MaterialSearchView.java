/*
 * Stand-in for MaterialSearchView (not served): a search bar that opens over the toolbar, sends the typed
 * query (not a blank one) to its listener, on its own background with a hint, and lists suggestions (and, if asked, the queries submitted before)
 * in dark text; a tapped row is submitted unless the app listens to the rows itself.
 */
package br.com.mauker.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class MaterialSearchView extends FrameLayout {
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    private final EditText input;
    private final ListView suggestions;
    private final ArrayAdapter<String> suggestionAdapter;
    private OnQueryTextListener listener;
    private boolean keepHistory;

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setHint("Search");
        input.setTextColor(Color.BLACK);
        input.setHintTextColor(Color.GRAY);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submit(input.getText().toString());
                return true;
            }
        });
        input.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) listener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
            }
        });
        suggestions = new ListView(context);
        suggestionAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextColor(Color.BLACK);
                return row;
            }
        };
        suggestions.setAdapter(suggestionAdapter);
        suggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                submit(suggestionAdapter.getItem(position));
            }
        });
        layout.addView(input);
        layout.addView(suggestions);
        addView(layout);
        setBackgroundColor(Color.WHITE);
        setVisibility(GONE);
    }

    private void submit(String query) {
        if (query.trim().isEmpty()) return; // a blank query is not submitted
        if (keepHistory && suggestionAdapter.getPosition(query) < 0) suggestionAdapter.insert(query, 0);
        if (listener != null) listener.onQueryTextSubmit(query);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.listener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        suggestions.setOnItemClickListener(listener);
    }

    public void openSearch() {
        setVisibility(VISIBLE);
        input.requestFocus();
    }

    public void closeSearch() {
        setVisibility(GONE);
        input.setText("");
    }

    public boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    public void activityResumed() {
    }

    /**
     * Does nothing in this stub, whereas the library uses this value to set the alpha of the
     * tinted overlay behind the search bar.
     */
    public void adjustTintAlpha(float alpha) {
    }

    /** Keeps each submitted query among the suggestions. */
    public void setShouldKeepHistory(boolean keepHistory) {
        this.keepHistory = keepHistory;
    }

    /**
     * Both clears here empty the one in-memory list, so clearing history also drops added
     * suggestions and vice versa; the library keeps history in its own database apart from
     * suggestions.
     */
    public void clearHistory() {
        suggestionAdapter.clear();
    }

    public void addSuggestions(List<String> items) {
        suggestionAdapter.addAll(items);
    }

    public void clearSuggestions() {
        suggestionAdapter.clear();
    }

    public String getSuggestionAtPosition(int position) {
        return suggestionAdapter.getItem(position);
    }
}
