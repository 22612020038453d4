/*
 * Lists the stored IPTV playlist history from the download database and lets each row be opened,
 * edited or removed. The activity owns the history list and hands it to HistoryAdapter, so reload
 * empties and refills that same list and then notifies the adapter. Every database change made
 * here is followed by reload. Opening starts ChannelsListActivity, passing the entry's label as
 * the url and its value as the name, with its hint deciding whether it is a file.
 */
package lanrimex.com.cinemax.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.HistoryAdapter;
import lanrimex.com.cinemax.model.Attribute;

/**
 * The playlists opened before (links and files): open one again, edit its name and link, or
 * remove it.
 */
public class TvHistoryActivity extends AppCompatActivity {
    /**
     * Final and shared with the adapter, so it is always changed in place and never replaced.
     */
    final ArrayList<Attribute> history = new ArrayList<>();
    HistoryAdapter adapter;
    View emptyMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_history);
        emptyMessage = findViewById(R.id.empty_list_message);
        RecyclerView list = (RecyclerView) findViewById(R.id.recyclerview);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistoryAdapter(this, history, this);
        list.setAdapter(adapter);
        reload();
    }

    /**
     * Rereads every entry from the database. A null result counts as no entries, which shows the
     * empty message.
     */
    void reload() {
        history.clear();
        ArrayList<Attribute> stored = App.getInstance().downloadDatabase.getIptvHistory();
        if (stored != null) history.addAll(stored);
        emptyMessage.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    public void removeHistoryItem(Attribute item) {
        App.getInstance().downloadDatabase.deleteIptvHistory(item);
        reload();
    }

    /** Opens the playlist as the live TV home does: a file ("1") or a link. */
    public void openHistoryItem(Attribute item) {
        Intent intent = new Intent(this, ChannelsListActivity.class);
        // Only a hint of exactly "1" marks a file; null or any other hint opens the entry as a
        // link. Calling equals on the literal avoids a null check.
        intent.putExtra("is_file", "1".equals(item.hint));
        intent.putExtra("url", item.label);
        intent.putExtra("name", item.value);
        startActivity(intent);
    }

    public void editHistoryItem(final Attribute item) {
        View form = getLayoutInflater().inflate(R.layout.fragment_add_file_dialog, null);
        final EditText urlText = (EditText) form.findViewById(R.id.url_text);
        final EditText nameText = (EditText) form.findViewById(R.id.name_text);
        urlText.setText(item.label);
        nameText.setText(item.value);
        new AlertDialog.Builder(this).setTitle(R.string.edit_label).setView(form)
                .setPositiveButton(R.string.save_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saving deletes the old entry and inserts a new one built from the form,
                        // copying only the original hint. The link is trimmed, but the name is
                        // stored as typed.
                        App.getInstance().downloadDatabase.deleteIptvHistory(item);
                        Attribute edited = new Attribute();
                        edited.label = urlText.getText().toString().trim();
                        edited.value = nameText.getText().toString();
                        edited.hint = item.hint;
                        App.getInstance().downloadDatabase.insertIptvHistory(edited);
                        reload();
                    }
                }).setNegativeButton(R.string.cancel_label, null).show();
    }
}
