/*
 * Lists TimedItem download records as rows from downloa_item_view. The item's getters fill the
 * text views and decide how the thumbnail is obtained. bindItem wires the thumbnail to play the
 * download. It wires the cancel button to a popup menu whose remove entry is relabelled after
 * querying the system DownloadManager for that download's status. A tap on the row forwards to the
 * cancel button, so both open the same menu, and every menu choice is handed to DownloadsActivity.
 */
package lanrimex.com.cinemax.adapters;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.activities.DownloadsActivity;
import lanrimex.com.cinemax.model.TimedItem;

public class DownloadAdapter extends RecyclerView.Adapter {

    private Context context;
    ArrayList<TimedItem> items;
    Activity activity;
    boolean enabled;
    /**
     * activity must be a DownloadsActivity, because every click action casts it to that class.
     */
    public DownloadAdapter(Context ctx, ArrayList listItems, Activity activity,boolean enabled){
        this.context = ctx;
        items = listItems;
        this.activity = activity;
        this.enabled = enabled;
    }
    public class DownloadViewHolder extends RecyclerView.ViewHolder{
        public final View rootView;
        public final TextView path;
        public final TextView fileName;
        public final TextView date;
        public final TextView fileSize;
        public final ImageButton cancelButton;
        public final MKLoader loader;
        ImageView thumbnail, statusImage;
        TimedItem item;
        public DownloadViewHolder(View view){
            super(view);
            rootView = view;
            path = (TextView) view.findViewById(R.id.path_text);
            thumbnail = (ImageView) view.findViewById(R.id.image);
            fileName = (TextView) view.findViewById(R.id.file_name_text);
            date = (TextView) view.findViewById(R.id.date_text);
            fileSize = (TextView) view.findViewById(R.id.file_size_text);
            cancelButton = (ImageButton) view.findViewById(R.id.cancel_dl);
            statusImage = (ImageView) view.findViewById(R.id.status_image);
            loader = (MKLoader) view.findViewById(R.id.loader);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + fileName.getText() + "'";
        }
    }

    public DownloadViewHolder createHolder(ViewGroup parent, int viewType){
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.downloa_item_view, parent, false);
        return new DownloadViewHolder(itemView);
    }

    public void bindItem(final DownloadViewHolder holder, final int position) {
        holder.item = items.get(position);
        // A poster of "0" shows the loader and the red status image. Any other value hides both
        // (a reused row may hold them). A null poster throws here.
        if(holder.item.getPoster().equals("0")){
            holder.statusImage.setBackgroundResource(R.drawable.dl_red2);
            holder.loader.setVisibility(View.VISIBLE);
        }else{
            holder.statusImage.setBackgroundResource(0);
            holder.loader.setVisibility(View.GONE);
        }
        // The getters do not match the view names: getUrl fills fileName, getQuality fills
        // fileSize and getName fills path.
        holder.fileName.setText(holder.item.getUrl());
        holder.date.setText(holder.item.getTimeAgo());
        holder.fileSize.setText(holder.item.getQuality());
        holder.path.setText(holder.item.getName());
        holder.path.setSelected(true);
        holder.path.requestFocus();
        holder.fileName.setSelected(true);
        holder.fileName.requestFocus();
        // A season of "-1" means getName is a local video path, and a mini thumbnail is extracted
        // from that file; an exception there is printed and no image is set. Any other season
        // value is loaded by Picasso as an image address, with no_cover shown while it loads. A
        // null season throws.
        if(holder.item.getSeason().equals("-1")) {
            try {
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(holder.item.getName(),
                        MediaStore.Video.Thumbnails.MINI_KIND);
                holder.thumbnail.setImageBitmap(thumb);
            }catch (Exception ex){ex.printStackTrace();}
        } else{
            try {
                Picasso.with(context).load(items.get(position).getSeason()).fit().centerInside().placeholder(R.drawable.no_cover).into(holder.thumbnail);
            }catch (java.lang.OutOfMemoryError ex){ex.printStackTrace();}
        }

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DownloadsActivity)activity).playDownload(holder.item);
            }
        });

        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is built on each press, so its entries start from dl_menu's defaults
                // each time before the status check below may change them.
                PopupMenu pum = new android.support.v7.widget.PopupMenu(activity, holder.cancelButton);
                pum.getMenuInflater().inflate(R.menu.dl_menu,   pum.getMenu());
                try {
                    DownloadManager dlManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query q = new DownloadManager.Query();
                    if (q != null) {
                        // If getSummary is not a number, parseLong throws, the outer catch prints
                        // it, and the menu still opens with its default entries.
                        q.setFilterById(Long.parseLong(holder.item.getSummary()));//filter by download id
                        Cursor cursor = dlManager.query(q);
                        try {
                        // With no matching download the cursor is empty and the default wording
                        // stays. The finally closes the cursor in every case.
                        if (cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            // Only a download that is still paused, running or pending gets its
                            // remove entry renamed to Cancel download with the cancel_1 icon;
                            // finished or failed ones keep the default.
                            if (status == DownloadManager.STATUS_PAUSED  || status == DownloadManager.STATUS_RUNNING  || status == DownloadManager.STATUS_PENDING) {
                                try {
                                    pum.getMenu().findItem(R.id.action_remove).setTitle("Cancel download");
                                    pum.getMenu().findItem(R.id.action_remove).setIcon(R.drawable.cancel_1);
                                }catch (Exception ex){ex.printStackTrace();}
                            }
                        }
                        } finally {
                            cursor.close();
                        }
                    }
                }catch (Exception ex){ex.printStackTrace();}
                pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                 @Override
                    public boolean onMenuItemClick(MenuItem item) {
                     // Remove goes to showDownloadOptions and play to playDownload. Returning true
                     // marks the click handled, including for any other id, which does nothing.
                     if (item.getItemId() == R.id.action_remove) {
                         ((DownloadsActivity) activity).showDownloadOptions(holder.item);
                     } else if (item.getItemId() == R.id.action_play) {
                         ((DownloadsActivity) activity).playDownload(holder.item);
                     }
                     return true;
                    }
                });
                pum.show();
            }
        });
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // performClick runs the cancel button's listener, so a row tap shows the same
                // status-aware menu.
                holder.cancelButton.performClick();
            }
        });

        // The first row requests focus as it binds.
        if(position == 0) holder.rootView.requestFocus();

        holder.rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, int position) {
        // The cast holds because onCreateViewHolder only returns a DownloadViewHolder.
        bindItem((DownloadViewHolder)vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


}
