/*
 * Lists the app's recorded downloads in two sections, in progress and finished, and lets the user
 * play, cancel or delete each one. reloadDownloads reads the download database, asks the system
 * DownloadManager for each item's status, puts active items before finished ones and wraps
 * DownloadAdapter in a SectionHeaderAdapter. importExistingDownloads then adds older .mp4 files
 * from a fixed external folder, once. Both run in that order 500 ms after onCreate, and a sticky
 * NEW_DOWNLOAD_STARTED event runs the reload again. TimedItem fields are reused: name holds the
 * file path, summary the DownloadManager id or "-1000", and poster "0" for active or "1" for
 * finished.
 */
package lanrimex.com.cinemax.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.DownloadAdapter;
import lanrimex.com.cinemax.adapters.SectionHeaderAdapter;
import lanrimex.com.cinemax.model.TimedItem;

public class DownloadsActivity extends  AppCompatActivity {
	/**
	 * Backing list handed to the adapter in onCreate; reloadDownloads clears and refills this same
	 * list rather than replacing it, so the adapter keeps pointing at it.
	 */
	ArrayList<TimedItem> downloads = new ArrayList<TimedItem>();
	DownloadAdapter adapter;
	/**
	 * Sum of the on-disk sizes of existing files, shown in totalSizeText; the delete dialog
	 * subtracts each deleted file's size from it.
	 */
	long totalBytes = 0;
	RecyclerView recyclerView;
	LinearLayoutManager layoutManager;
	LinearLayout emptyListLayout;
	TextView messageText, totalSizeText;
	MKLoader loader;
	List<SectionHeaderAdapter.SectionItem> sections;
	/**
	 * Because active items are listed first, inProgressCount is also the list index where the
	 * "downloaded" header goes.
	 */
	int inProgressCount = 0;
	int downloadedCount = 0;
	/**
	 * Read once in onCreate; playDownload opens the cast player whenever this is non-null.
	 */
	private CastSession castSession; // CAST SESSION
	private SessionManager sessionManager;
	/**
	 * Returns a one-decimal size string, with powers of 1000 when isSi is true and powers of 1024
	 * otherwise. Values below the base come back as plain bytes, so 0 gives "0 B". String.format
	 * uses the default locale, so the decimal separator can be a comma.
	 */
	public static String formatSize(long v, boolean isSi) {
		int BYTE = 1024;
		if(isSi) BYTE = 1000;
			if (v < BYTE) return v + " B";
			// z is the exponent of the largest power of the base not above v. For 2,500,000 with
			// SI, the log ratio is about 2.13, so z is 2, the prefix is 'M' and the result is "2.5
			// MB". Here z is at least 1, so charAt(z-1) stays in range.
			int z = (int) (Math.log(v) / Math.log(BYTE));
			String prefix =  (isSi ? "kMGTPE" : "KMGTPE").charAt(z-1) + (isSi ? "" : "i");
			return String.format("%.1f %sB", v / Math.pow(BYTE, z), prefix);
	}

	/**
	 * Rebuilds the whole list from the database and sets a new sectioned adapter. The first and
	 * second loops each reset the counters and the total, so repeated calls never double-count.
	 */
	void reloadDownloads() {
		inProgressCount = 0;
		downloadedCount = 0;
		ArrayList<TimedItem> dlds = new ArrayList<TimedItem>();
		totalBytes = 0;
		downloads.clear();
		// The list is emptied and the adapter notified at once, so old rows disappear before the
		// rebuild; any error here is only logged.
		try {
			adapter.notifyDataSetChanged();
			recyclerView.invalidate();
		}catch (Exception e){ e.printStackTrace(); }
		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		ArrayList<TimedItem> mDownloadEntities = App.getInstance().downloadDatabase.getDownloads();

		try{
			// With no database rows the empty message is shown and the method returns before the
			// sections or the total size label are touched.
			if(mDownloadEntities.size()<=0){
				emptyListLayout.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
				messageText.setText(getString(R.string.downloads_label));
				loader.setVisibility(View.GONE);
				return;
			}else{
				emptyListLayout.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
			}
		}catch (Exception e){ e.printStackTrace(); }
		for (final TimedItem item : mDownloadEntities) {

				// A size is read only if the file still exists, so missing files add nothing to
				// the total and keep their stored quality text.
				File f = new File(item.getName());
				if(f.exists()) {
					totalBytes +=f.length();
					item.setQuality(getString(R.string.size_label)+formatSize(f.length(), true));
				}
				// "-1000" marks files imported from the folder; they are finished by definition
				// and skip the DownloadManager query.
				if(item.getSummary().equals("-1000")){ // not from downloadmanager
					item.setPoster("1");
				}else {
					DownloadManager.Query query = new DownloadManager.Query();
					if (query != null) {
						try{
							// If summary does not parse as an id, or the query finds no row,
							// poster keeps whatever value was stored with the item.
							query.setFilterById(Long.parseLong(item.getSummary()));
							Cursor cursor = downloadManager.query(query);
							if (cursor.moveToFirst()) {
								int id = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
								// Running, paused and pending count as in progress; any other
								// status, including failed, counts as finished.
								if (id == DownloadManager.STATUS_RUNNING || id == DownloadManager.STATUS_PAUSED || id == DownloadManager.STATUS_PENDING) {
									item.setPoster("0");
								} else {
									item.setPoster("1");
								}
							}
							cursor.close();
						}catch (NumberFormatException e){ e.printStackTrace(); }
					}
				}
				if(item.getPoster().equals("1")){
					downloadedCount++;
				}else{
					inProgressCount++;
				}
				dlds.add(item);
		}
		// Two passes over the same items put all active ones first and then all finished ones, so
		// each group is contiguous for its section header.
		for(TimedItem dlitem : dlds){
			if(dlitem.getPoster().equals("0")){
				downloads.add(dlitem);
			}
		}


		for(TimedItem dlitem : dlds){
			if(dlitem.getPoster().equals("1")){
				downloads.add(dlitem);
			}
		}
		sections = new ArrayList<SectionHeaderAdapter.SectionItem>();
		if(inProgressCount > 0){
		SectionHeaderAdapter.SectionItem inprog = new SectionHeaderAdapter.SectionItem(0,getString(R.string.in_progress_label));
		sections.add(inprog);
		}
		if(downloadedCount >0){
			// Header positions are indexes into the item list. With 2 active and 3 finished items,
			// "in progress" sits before item 0 and "downloaded" before item 2. A header is added
			// only when its group has items.
			SectionHeaderAdapter.SectionItem downloaded = new SectionHeaderAdapter.SectionItem(inProgressCount,getString(R.string.downloaded_label));
			sections.add(downloaded);
		}
		SectionHeaderAdapter.SectionItem[] items = new SectionHeaderAdapter.SectionItem[sections.size()];

		// A new wrapper is built on every reload, and setAdapter swaps it in so the headers match
		// the current counts.
		SectionHeaderAdapter mSectionedAdapter = new
				SectionHeaderAdapter(DownloadsActivity.this,R.layout.section,R.id.section_text,adapter);
		mSectionedAdapter.setSections(sections.toArray(items));

		recyclerView.setAdapter(mSectionedAdapter);
		recyclerView.getAdapter().notifyDataSetChanged();
		recyclerView.invalidate();
		String bytesF = formatSize(totalBytes,true);
		totalSizeText.setText(bytesF);
		loader.setVisibility(View.GONE);
		messageText.setText(getString(R.string.downloads_label));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloads);
		messageText = (TextView)findViewById(R.id.message_text);
		loader = (MKLoader)findViewById(R.id.loader);
		try{
			// If getting the cast context throws, the error is logged and castSession stays null,
			// so playDownload falls back to the local player.
			sessionManager = CastContext.getSharedInstance(this).getSessionManager();
			castSession = sessionManager.getCurrentCastSession();
		}catch (Exception e){e.printStackTrace();}


		try{
			totalSizeText = (TextView)findViewById(R.id.total_size);
			emptyListLayout = (LinearLayout)findViewById(R.id.empty_list_message);
		}catch (Exception e){e.printStackTrace();}
		recyclerView = (RecyclerView)findViewById(R.id.download_listview);

		adapter  = new DownloadAdapter(getBaseContext(), downloads,DownloadsActivity.this,false);
		layoutManager = new LinearLayoutManager(DownloadsActivity.this) {
			@Override
			public boolean supportsPredictiveItemAnimations() {
				return true;
			}
		};
		recyclerView.setLayoutManager(layoutManager);
		// Registering delivers any stored sticky DownloadEvent right away, which calls
		// reloadDownloads. The views and adapter are therefore set up before this line.
		EventBus.getDefault().register(this);

		recyclerView.requestFocus();
		// The first load waits 500 ms on the main thread. The import runs after the reload so that
		// imported rows are appended after the database rows and reuse the counts the reload left.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				reloadDownloads();
				importExistingDownloads();
			}
		}, 500);
	}

	@Override
	protected void onDestroy() {
		// Unregisters what onCreate registered, so no event reaches a destroyed activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Adds older .mp4 files from the external downloads folder to the database and the list, once
	 * per install.
	 */
	void importExistingDownloads(){
		// The preference defaults to true and is cleared only after the permission check passes,
		// so while write permission is denied each call requests it again instead of importing.
		if(App.getInstance().prefs.getBoolean("first_time_downloads",true)){
			// request premision
			if (ContextCompat.checkSelfPermission(DownloadsActivity.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {

				ActivityCompat.requestPermissions(DownloadsActivity.this, new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
				return;// ask premision

			}
			App.getInstance().prefs.edit().putBoolean("first_time_downloads",false).apply();
			File dldir = new File(Environment.getExternalStorageDirectory() +
					"/FREEFLIX_Downloads/");
			if(dldir.exists()) {
				File[] files = dldir.listFiles();
				for (File f : files) {
					if(!f.isDirectory()) {
						String filename = f.getName();
						if(f.getName().endsWith(".mp4")){
							// Age in ms since the file was last modified; files changed within the
							// last 8,000,000 ms (about 2 h 13 min) are left out.
							long timecreated = System.currentTimeMillis()-f.lastModified();
							if(timecreated>=8000000) { // last modified at least 8000000 ms ago
								try {
									TimedItem item = new TimedItem();
									// quality first gets the raw byte count and is then
									// overwritten with the formatted size a few lines below.
									item.setQuality(""+f.length());
									String bytesF = formatSize(f.length(), true);
									filename = f.getName();
									item.setSeason("-1");
									item.setSummary("-1000"); // id
									item.setQuality(bytesF);
									item.setUrl(filename);
									item.setPoster("1");
									item.setTimestamp("" + f.lastModified());
									item.setName(f.toString());
									// Added straight to the shown list and counted as finished,
									// and also stored in the database so later reloads find it
									// with the "-1000" marker.
									downloads.add(item);
									downloadedCount++;
									App.getInstance().downloadDatabase.insertDownload(item);
								} catch (Exception e){ e.printStackTrace(); }
							}
						}
					}
				}
				// Sections are rebuilt as in reloadDownloads, using inProgressCount from the
				// reload and downloadedCount raised by the imports; imported rows come after the
				// reload's finished rows, so they stay in the downloaded group.
				sections = new ArrayList<SectionHeaderAdapter.SectionItem>();
				if(inProgressCount > 0){
				SectionHeaderAdapter.SectionItem inprog = new SectionHeaderAdapter.SectionItem(0,getString(R.string.in_progress_label));
				sections.add(inprog);
				}
				if(downloadedCount >0){
				SectionHeaderAdapter.SectionItem downloaded = new SectionHeaderAdapter.SectionItem(inProgressCount,getString(R.string.downloaded_label));
				sections.add(downloaded);
				}
				SectionHeaderAdapter.SectionItem[] items = new SectionHeaderAdapter.SectionItem[sections.size()];

				SectionHeaderAdapter mSectionedAdapter = new
						SectionHeaderAdapter(DownloadsActivity.this,R.layout.section,R.id.section_text,adapter);
				mSectionedAdapter.setSections(sections.toArray(items));

				recyclerView.setAdapter(mSectionedAdapter);
				recyclerView.getAdapter().notifyDataSetChanged();
				recyclerView.invalidate();
				messageText.setText(getString(R.string.downloads_label));
				loader.setVisibility(View.GONE);
				// Only shows the list when it has rows; an empty result leaves the state that
				// reloadDownloads set.
				if(downloads.size()>0){
					emptyListLayout.setVisibility(View.GONE);
					recyclerView.setVisibility(View.VISIBLE);
				}
			}
		}

	}
	/**
	 * Uses the item's live DownloadManager status to choose between a cancel dialog, for running,
	 * paused or pending downloads, and a delete dialog. An id with no matching row, or with any
	 * other status, falls through to deletion.
	 */
	public void showDownloadOptions(final TimedItem item ){
		final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		if (query != null) {
			query.setFilterById(Long.parseLong(item.getSummary()));
			Cursor cursor = downloadManager.query(query);
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				if (id == DownloadManager.STATUS_RUNNING || id == DownloadManager.STATUS_PAUSED || id == DownloadManager.STATUS_PENDING) {
					// This local totalBytes is the download's expected size and hides the field
					// that holds the total shown on screen.
					long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					long downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					// The percentage is rounded to two decimals by scaling by 100, rounding and
					// scaling back: 1,234 of 3,000 bytes gives 41.1333, then 4113.33, 4113 and
					// 41.13. If the total is not yet known (0 or less), the title leaves the
					// percentage out.
					double p = (((double)downloadedBytes/(double)totalBytes)* 100);
					try{
						double pd = Math.pow(10, 2);
						p = p*pd;
						double tmp = Math.round(p);
						p = tmp/pd;
						alertDialog.setTitle(getString(R.string.download_in_progress_more) + (totalBytes > 0 ? p + "%" : ""));
					}catch (Exception e){e.printStackTrace();
						alertDialog.setTitle(getString(R.string.download_in_progress_more));
					}
					alertDialog.setMessage(getString(R.string.file_dl_still_in_prog_mess));
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_cancel_label),

							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, int which) {
									item.getName();

									dialog.dismiss();
										// Cancel removes the database row and the DownloadManager
										// entry, then posts the sticky event so subscribers
										// reload. After 500 ms the activity is recreated and
										// rebuilt from scratch.
										App.getInstance().downloadDatabase.deleteDownload(item);
										downloadManager.remove(Long.parseLong(item.getSummary()));
									EventBus.getDefault().postSticky(App.DownloadEvent.NEW_DOWNLOAD_STARTED);
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											recreate();
										}
									}, 500);
								}
							});

					alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					// Closed here because this branch returns early and never reaches the close
					// below.
					cursor.close();
					alertDialog.show();
					return;
				}
			}
			cursor.close();
		}
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.delete_downloaded_file_label));
		alertDialog.setMessage(getString(R.string.delete_movie_from_device_mess));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_delete_label),

				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
						dialog.dismiss();
						messageText.setText(R.string.please_wait_label);
						try {
							App.getInstance().downloadDatabase.deleteDownload(item);
							try{
								File f = new File(item.getName());
								// The size is subtracted before the file is deleted, because
								// File.length returns 0 for a file that no longer exists.
								totalBytes -=f.length();
								String bytesF = formatSize(totalBytes,true);
								totalSizeText.setText(bytesF);
							}catch (NumberFormatException e){ e.printStackTrace(); }
							File f = new File(item.getName());
							if (f.exists())
								f.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Only the flat list changes here; the empty-state layout then follows the
						// number of rows left.
						downloads.remove(item);
						recyclerView.getAdapter().notifyDataSetChanged();
						recyclerView.invalidate();
						if(downloads.size()>0){
							emptyListLayout.setVisibility(View.GONE);
							recyclerView.setVisibility(View.VISIBLE);
						}else{
							emptyListLayout.setVisibility(View.VISIBLE);
							recyclerView.setVisibility(View.GONE);
						}
						messageText.setText(getString(R.string.downloads_label));
					}
				});

		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel_label),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.show(); // end of android dialog

	}
	/**
	 * Sticky delivery means an event posted before registration still arrives when the activity
	 * registers; MAIN mode runs the reload on the UI thread, where view updates are allowed.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN,sticky=true)
	public void onMessageEvent(App.DownloadEvent event) {
		if(event == App.DownloadEvent.NEW_DOWNLOAD_STARTED){
			reloadDownloads();
		}
	}
	public void playDownload(final TimedItem item){
		// A missing file offers to drop its row from the list and the database; an existing file
		// opens a player with the item under "dl".
		if(!(new File(item.getName()).exists())){
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getString(R.string.file_not_found_label));
			alertDialog.setIcon(R.drawable.ic_action_error_outline);
			alertDialog.setMessage(getString(R.string.movie_has_been_deleted_mess));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_remove_label),

					new android.content.DialogInterface.OnClickListener() {
						public void onClick(final android.content.DialogInterface dialog, int which) {
								dialog.dismiss();
								downloads.remove(item);
								recyclerView.getAdapter().notifyDataSetChanged();
								recyclerView.invalidate();
								App.getInstance().downloadDatabase.deleteDownload(item);
						}
					});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,getString(R.string.cancel_label), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			alertDialog.show();
		}else{
			// castSession is captured in onCreate, so a cast session started after that is not
			// seen here.
			if(castSession == null) {
				Intent playerIntent = new Intent(DownloadsActivity.this, VideoPlayerActivity.class);
				playerIntent.putExtra("dl", item);
				startActivity(playerIntent);
			}else {
				Intent playerIntent = new Intent(DownloadsActivity.this, VideoCastPlayerActivity.class);
				playerIntent.putExtra("dl", item);
				startActivity(playerIntent);
			}
		}
	}
}
