/*
 * Binds Attribute history entries to rows from tv_history_item_view, showing value as the name and
 * label as the url text. The hint field chooses both the row icon and the menu that the option
 * button opens: "1" selects the file variant and anything else the link variant. Menu choices and
 * row taps end in TvHistoryActivity, which must be the activity passed in.
 */
package lanrimex.com.cinemax.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.activities.TvHistoryActivity;
import lanrimex.com.cinemax.model.Attribute;

public class HistoryAdapter extends RecyclerView.Adapter {

    private Context context;
    ArrayList<Attribute> items;
    Activity activity;
    /**
     * The list is kept by reference, so getItemCount reflects the caller's list as it is at that
     * moment.
     */
    public HistoryAdapter(Context ctx, ArrayList<Attribute> listItems, Activity activity){
        this.context = ctx;
        items = listItems;
        this.activity = activity;
    }
    public class HistoryViewHolder extends RecyclerView.ViewHolder{
        public final View rootView;
        public final TextView name;
        public final TextView url;
        public final ImageButton optionButton;
        public final ImageView urlIcon;
        Attribute item;
        public HistoryViewHolder(View view){
            super(view);
            rootView = view;
            name = (TextView) view.findViewById(R.id.item_histoty_name);
            url = (TextView) view.findViewById(R.id.item_histoty_url);
            optionButton = (ImageButton) view.findViewById(R.id.option_button);
            urlIcon = (ImageView) view.findViewById(R.id.url_icon);
        }
    }

    public HistoryViewHolder createHolder(ViewGroup parent, int viewType){
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tv_history_item_view, parent, false);
        return new HistoryViewHolder(itemView);
    }

    public void bindItem(final HistoryViewHolder holder, final int position) {
        holder.item = items.get(position);
        holder.name.setText(holder.item.value);
        holder.url.setText(holder.item.label);
        holder.url.requestFocus();
        // A null hint throws here. "1" shows the code-file icon; every other value shows the link
        // icon.
        if(holder.item.hint.equals("1")){
            holder.urlIcon.setImageResource(R.drawable.ic_action_icons8_code_file_100);
        } else {
            holder.urlIcon.setImageResource(R.drawable.ic_action_insert_link);
        }
        holder.optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is rebuilt on each press, and its menu is picked by the same hint test
                // as the icon. It is final so the item listener below can dismiss it.
                final PopupMenu pum = new android.support.v7.widget.PopupMenu(activity, holder.optionButton);
                if(holder.item.hint.equals("1")){
                    pum.getMenuInflater().inflate(R.menu.history_menu_file , pum.getMenu());
                } else {
                    pum.getMenuInflater().inflate(R.menu.history_menu, pum.getMenu());
                }
                pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // remove, open and edit each pass holder.item to the matching
                        // TvHistoryActivity method, and the cast throws if the activity is another
                        // class; any other id only closes the menu.
                        if (item.getItemId() == R.id.action_remove) {
                            ((TvHistoryActivity)activity).removeHistoryItem(holder.item);
                        }else if (item.getItemId() == R.id.action_open) {
                            ((TvHistoryActivity)activity).openHistoryItem(holder.item);
                        }else if (item.getItemId() == R.id.action_edit) {
                            ((TvHistoryActivity)activity).editHistoryItem(holder.item);
                        }
                        pum.dismiss();
                        return true;
                    }
                });
                pum.show();
            }
        });
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap anywhere on the row replays the option button's click, so it opens the
                // same menu.
                holder.optionButton.performClick();
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, int position) {
        // The cast holds because onCreateViewHolder only returns a HistoryViewHolder.
        bindItem((HistoryViewHolder)vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


}
