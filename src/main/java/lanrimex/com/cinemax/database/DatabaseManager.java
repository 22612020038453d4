/*
 * Stores and reads the app's lists in local SQLite tables: viewing history, favorites, downloads,
 * subscriptions, notifications and IPTV history. Each list has an insert method that copies a
 * model object's getters into columns, a list getter that copies the same columns back through the
 * matching setters and returns the rows reversed, and delete or clear methods. Calls open their
 * own database handle instead of keeping one, and the only shared state is the dbHelper field,
 * which every method except the list getters replaces with a helper built on the application
 * instance. Columns are paired with getters by position, not by name, so a write and its read must
 * change together.
 */
package lanrimex.com.cinemax.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.model.Attribute;
import lanrimex.com.cinemax.model.HistoryEntry2;
import lanrimex.com.cinemax.model.MediaItem;
import lanrimex.com.cinemax.model.Subscription;
import lanrimex.com.cinemax.model.TimedItem;

/**
 * Each instance only wraps a helper and a context, so several instances can be created freely;
 * every call reopens the database through the current helper.
 */
public class DatabaseManager {
	/**
	 * Used only to show the failure Toasts, so it must be a context that can display one, on a
	 * thread with a Looper.
	 */
	Context context;
	/**
	 * Set by the constructor and then replaced by most methods; the list getters use whichever
	 * helper the last call left here.
	 */
	DatabaseHelper dbHelper;
	public DatabaseManager(Context context) {
		dbHelper = new DatabaseHelper(context);
		this.context = context;
	}
	
	/**
	 * Saves one Attribute as an iptv_history row, with value in label_name_, label in history_url_
	 * and hint in history_type_, the same pairing getIptvHistory reads back. Returns true once the
	 * insert has been issued, and false if the writable database can't be opened, in which case
	 * the error is only printed and no Toast is shown.
	 */
	public boolean insertIptvHistory(Attribute info) {
		// Rebinding to the application instance means the helper does not hold on to whatever
		// context the constructor was given.
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		boolean exist = false;
		try {
			 db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return exist;
		}
		if(db != null) {
			ContentValues values = new ContentValues();
			values.put("label_name_", info.value);
			values.put("history_url_", info.label);
			values.put("history_type_", info.hint);
			
			
			// CONFLICT_REPLACE makes a row that breaks a uniqueness constraint replace the
			// existing row instead of failing the insert.
			db.insertWithOnConflict("iptv_history", "iptv_history", values,
					SQLiteDatabase.CONFLICT_REPLACE);
			db.close();
			exist = true;
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
			exist = false;
		}
		return exist;
	}
	
	/**
	 * Saves a MediaItem as a history row. Column names don't follow the getters, for example
	 * getProvider goes to url, getYear to plot_ and getKey to cast_, but getHistory reads each
	 * column into the setter of the same getter, so a round trip keeps every value where it was.
	 */
	public boolean insertHistory(MediaItem item) {
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		boolean exist = false;
		try {
			 db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return exist;
		}
		if(db != null) {
			ContentValues values = new ContentValues();
			values.put("image_url", item.getImage());
			values.put("url", item.getProvider());
			values.put("info_url", item.getCountry());
			values.put("rating", item.getRating());
			values.put("quality", item.getCast());
			values.put("_title", item.getTitle());
			values.put("plot_", item.getYear());
			values.put("server_", item.getSource());
			values.put("cast_", item.getKey());
			values.put("server_number_", item.getRuntime());

			db.insertWithOnConflict("history", "history", values,
					SQLiteDatabase.CONFLICT_REPLACE);
			db.close();
			
			exist = true;
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
			exist = false;
		}
		return exist;
	}
	
	/**
	 * Saves a TimedItem as a downloads row with name in path_, url in file_name_, season in
	 * thum_image_ and poster in completed_. No _id is supplied; the table's own _id comes back
	 * through getDownloads as the item's language, which deleteDownload uses as its key.
	 */
	public boolean insertDownload(TimedItem download) {
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		boolean exist = false;
		try {
			 db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return exist;
		}
		if(db != null) {
			ContentValues values = new ContentValues();
			values.put("path_", download.getName());
			values.put("file_name_", download.getUrl());
			values.put("thum_image_", download.getSeason());
			values.put("completed_", download.getPoster());
			values.put("reference_", download.getSummary());
			values.put("file_size_", download.getQuality());
			values.put("date_", download.getTimestamp());
			db.insertWithOnConflict("downloads", "downloads", values,
					SQLiteDatabase.CONFLICT_REPLACE);
			db.close();
			exist = true;
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
			exist = false;
		}
		return exist;
	}
	
	/**
	 * Saves a Subscription's simple name, image URL and title. The row's _id is not set here;
	 * getSubscriptions returns it as the subscription id.
	 */
	public boolean insertSubscription(Subscription item) {
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		boolean exist = false;
		try {
			 db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return exist;
		}
		if(db != null) {
			ContentValues values = new ContentValues();
			values.put("simple_name_", item.getSimpleName());
			values.put("image_url", item.getImageUrl());
			values.put("_title", item.getTitle());
			
			db.insertWithOnConflict("subscriptions", "subscriptions", values,
					SQLiteDatabase.CONFLICT_REPLACE);
			db.close();
			exist = true;
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
			exist = false;
		}
		return exist;
	}
	
	
	
	/**
	 * Saves a notification with nine media columns taken from the nested item, the same pairing as
	 * history except that getRuntime is not stored, so notifications come back without a runtime.
	 * The entry's own poster, timestamp, id and title go to message_, date_, is_open_ and
	 * not_title_; item.getItem() must be non-null or the first put throws.
	 */
	public boolean insertNotification(HistoryEntry2 item) {
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		boolean exist = false;
		try {
			 db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return exist;
		}
		if(db != null) {
			ContentValues values = new ContentValues();
			values.put("image_url", item.getItem().getImage());
			values.put("url", item.getItem().getProvider());
			values.put("info_url", item.getItem().getCountry());
			values.put("rating", item.getItem().getRating());
			values.put("quality", item.getItem().getCast());
			values.put("_title", item.getItem().getTitle());
			values.put("plot_", item.getItem().getYear());
			values.put("server_", item.getItem().getSource());
			values.put("cast_", item.getItem().getKey());
			
			values.put("message_", item.getPoster());
			values.put("date_", item.getTimestamp());
			values.put("is_open_", item.id);
			values.put("not_title_", item.getTitle());

			db.insertWithOnConflict("notifications", "notifications", values,
					SQLiteDatabase.CONFLICT_REPLACE);
			
			db.close();
			exist = true;
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
			exist = false;
		}
		return exist;
	}
	
	
	public boolean insertFavorite(MediaItem item) {
		// Also adds the show to the collection when the preference is enabled
		try {
			// The preference defaults to true, so a missing key still adds the show. This step
			// runs before, and independently of, the database write: a failure here is printed and
			// the favorite is still saved.
			if(App.getInstance().prefs.getBoolean("add_favorites_on", true)) {
				App.getInstance().addShowToCollection(item, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		boolean exist = false;
		try {
			 db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return exist;
		}
		if(db != null) {
			ContentValues values = new ContentValues();
			values.put("image_url", item.getImage());
			values.put("url", item.getProvider());
			values.put("info_url", item.getCountry());
			values.put("rating", item.getRating());
			values.put("quality", item.getCast());
			values.put("_title", item.getTitle());
			values.put("plot_", item.getYear());
			values.put("server_", item.getSource());
			values.put("cast_", item.getKey());
			values.put("server_number_", item.getRuntime());

			db.insertWithOnConflict("favorites", "favorites", values,
					SQLiteDatabase.CONFLICT_REPLACE);
			db.close();
			exist = true;
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
			exist = false;
		}
		return exist;
	}
	
	/**
	 * Loads every downloads row into a TimedItem. Opening the database is not wrapped in try, so a
	 * failure there propagates to the caller. Returns an empty list for an empty table and null
	 * only in the else branch.
	 */
	public ArrayList<TimedItem> getDownloads() {
		ArrayList<TimedItem>  items = new ArrayList<>();
		SQLiteDatabase db;
		Cursor newCursor;
		
		db = dbHelper.getReadableDatabase();
		if(db != null) {
			String[] columns = {"_id" , "path_", "file_name_", "completed_", "thum_image_", 
					"reference_", "file_size_", "date_"};
			newCursor = db.query("downloads", columns, null, null, null, null, null);
			// On an empty table moveToFirst leaves the cursor after the last row, so the loop body
			// never runs and the list stays empty.
			newCursor.moveToFirst();
			while(!newCursor.isAfterLast()) {
				TimedItem item = new TimedItem();
				// getColumnIndex gives -1 for a column not in the projection, so every column read
				// here must also be listed in columns above.
				item.setUrl(newCursor.getString(newCursor.getColumnIndex("file_name_")));
				item.setName(newCursor.getString(newCursor.getColumnIndex("path_")));
				item.setPoster(newCursor.getString(newCursor.getColumnIndex("completed_")));
				item.setSeason(newCursor.getString(newCursor.getColumnIndex("thum_image_")));
				item.setSummary(newCursor.getString(newCursor.getColumnIndex("reference_")));
				item.setQuality(newCursor.getString(newCursor.getColumnIndex("file_size_")));
				item.setTimestamp(newCursor.getString(newCursor.getColumnIndex("date_")));
				// The row _id is kept in the language field; deleteDownload deletes by that value,
				// so only items loaded here can be deleted.
				item.setLanguage(newCursor.getString(newCursor.getColumnIndex("_id")));
				newCursor.moveToNext();
				items.add(item);
			}
			newCursor.close();
			
			db.close();
			// The query has no ORDER BY, so the returned list is the reverse of the order SQLite
			// hands the rows back in.
			Collections.reverse(items);
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
			items = null;
		}
		return items;
	}
	
	/**
	 * Loads every history row into a MediaItem using the column-to-setter pairing that
	 * insertHistory writes, then reverses the list.
	 */
	public ArrayList<MediaItem> getHistory() {
		ArrayList<MediaItem>  items = new ArrayList<>();
		SQLiteDatabase db;
		Cursor newCursor;
		
		db = dbHelper.getReadableDatabase();
		if(db != null) {
			String[] columns = {"_id" , "_title", "image_url", 
					"info_url" ,  "quality", "rating",
					"url", "plot_", "cast_", "server_", "server_number_"};
			newCursor = db.query("history", columns, null, null, null, null, null);
			newCursor.moveToFirst();
			while(!newCursor.isAfterLast()) {
				MediaItem item = new MediaItem();
				item.setTitle(newCursor.getString(newCursor.getColumnIndex("_title")));
				item.setProvider(newCursor.getString(newCursor.getColumnIndex("url")));
				item.setCountry(newCursor.getString(newCursor.getColumnIndex("info_url")));
				item.setImage(newCursor.getString(newCursor.getColumnIndex("image_url")));
				item.setRating(newCursor.getString(newCursor.getColumnIndex("rating")));
				item.setCast(newCursor.getString(newCursor.getColumnIndex("quality")));
				item.setKey(newCursor.getString(newCursor.getColumnIndex("cast_")));
				item.setSource(newCursor.getString(newCursor.getColumnIndex("server_")));
				item.setYear(newCursor.getString(newCursor.getColumnIndex("plot_")));
				item.setRuntime(newCursor.getString(newCursor.getColumnIndex("server_number_")));
				// Called only after every field has been set, so it runs on the fully loaded item.
				item.parseTitle();
				newCursor.moveToNext();
				items.add(item);
			}
			newCursor.close();
			
			db.close();
			Collections.reverse(items);
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
			items = null;
		}
		return items;
	}
	
	/**
	 * Loads every subscriptions row. The row _id becomes the subscription id, though
	 * deleteSubscription matches on simple_name_ rather than on this id.
	 */
	public ArrayList<Subscription> getSubscriptions() {
		ArrayList<Subscription>  items = new ArrayList<>();
		SQLiteDatabase db;
		Cursor newCursor;
		
		db = dbHelper.getReadableDatabase();
		if(db != null) {
			String[] columns = {"_id", "image_url", "simple_name_",
					"_title"};
			newCursor = db.query("subscriptions", columns, null, null, null, null, null);
			newCursor.moveToFirst();
			while(!newCursor.isAfterLast()) {
				Subscription item = new Subscription();
				item.setSimpleName(newCursor.getString(newCursor.getColumnIndex("simple_name_")));
				item.setImageUrl(newCursor.getString(newCursor.getColumnIndex("image_url")));
				item.setTitle(newCursor.getString(newCursor.getColumnIndex("_title")));
				item.setId(newCursor.getString(newCursor.getColumnIndex("_id")));
				newCursor.moveToNext();
				items.add(item);
			}
			newCursor.close();
			
			db.close();
			Collections.reverse(items);
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
			items = null;
		}
		return items;
		
	}
	
	/**
	 * Loads every notification into a HistoryEntry2 with a fresh MediaItem built from the nine
	 * media columns that insertNotification writes; the runtime is left unset.
	 */
	public ArrayList<HistoryEntry2> getNotifications() {
		ArrayList<HistoryEntry2>  items = new ArrayList<>();
		SQLiteDatabase db;
		Cursor newCursor;
		
		db = dbHelper.getReadableDatabase();
		if(db != null) {
			String[] columns = {"_id" , "_title", "image_url", 
					"info_url" ,  "quality", "rating",
					"url", "plot_", "cast_", "server_",
					"message_", "date_", "not_title_", "is_open_"};
			newCursor = db.query("notifications", columns, null, null, null, null, null);
			newCursor.moveToFirst();
			while(!newCursor.isAfterLast()) {
				HistoryEntry2 item = new  HistoryEntry2();
				MediaItem mitem = new MediaItem();

				mitem.setTitle(newCursor.getString(newCursor.getColumnIndex("_title")));
				mitem.setProvider(newCursor.getString(newCursor.getColumnIndex("url")));
				mitem.setCountry(newCursor.getString(newCursor.getColumnIndex("info_url")));
				mitem.setImage(newCursor.getString(newCursor.getColumnIndex("image_url")));
				mitem.setRating(newCursor.getString(newCursor.getColumnIndex("rating")));
				mitem.setCast(newCursor.getString(newCursor.getColumnIndex("quality")));
				mitem.setKey(newCursor.getString(newCursor.getColumnIndex("cast_")));
				mitem.setSource(newCursor.getString(newCursor.getColumnIndex("server_")));
				mitem.setYear(newCursor.getString(newCursor.getColumnIndex("plot_")));
				
				item.setPoster(newCursor.getString(newCursor.getColumnIndex("message_")));
				item.setTimestamp(newCursor.getString(newCursor.getColumnIndex("date_")));
				item.setTitle(newCursor.getString(newCursor.getColumnIndex("not_title_")));
				// is_open_ goes back into the public id field, mirroring insertNotification, while
				// the row _id is kept in quality as the key deleteNotification uses.
				item.id = newCursor.getString(newCursor.getColumnIndex("is_open_"));
				item.setQuality(newCursor.getString(newCursor.getColumnIndex("_id")));

				item.setItem(mitem);
				newCursor.moveToNext();
				items.add(item);
			}
			newCursor.close();
			
			db.close();
			Collections.reverse(items);
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
			items = null;
		}
		return items;
		
	}
	
	/**
	 * Same pairing and ordering as getHistory, applied to the favorites table.
	 */
	public ArrayList<MediaItem> getFavorites() {
		ArrayList<MediaItem>  items = new ArrayList<>();
		SQLiteDatabase db;
		Cursor newCursor;
		
		db = dbHelper.getReadableDatabase();
		if(db != null) {
			String[] columns = {"_id" , "_title", "image_url", 
					"info_url" ,  "quality", "rating",
					"url", "plot_", "cast_", "server_", "server_number_"};
			newCursor = db.query("favorites", columns, null, null, null, null, null);
			newCursor.moveToFirst();
			while(!newCursor.isAfterLast()) {
				MediaItem item = new MediaItem();
				item.setTitle(newCursor.getString(newCursor.getColumnIndex("_title")));
				item.setProvider(newCursor.getString(newCursor.getColumnIndex("url")));
				item.setCountry(newCursor.getString(newCursor.getColumnIndex("info_url")));
				item.setImage(newCursor.getString(newCursor.getColumnIndex("image_url")));
				item.setRating(newCursor.getString(newCursor.getColumnIndex("rating")));
				item.setCast(newCursor.getString(newCursor.getColumnIndex("quality")));
				item.setKey(newCursor.getString(newCursor.getColumnIndex("cast_")));
				item.setSource(newCursor.getString(newCursor.getColumnIndex("server_")));
				item.setYear(newCursor.getString(newCursor.getColumnIndex("plot_")));
				item.setRuntime(newCursor.getString(newCursor.getColumnIndex("server_number_")));
				item.parseTitle();
				newCursor.moveToNext();
				items.add(item);
			}
			newCursor.close();
			
			db.close();
			Collections.reverse(items);
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
			items = null;
		}
		return items;
	}
	
     /**
      * Loads every IPTV history row, reversing the mapping of insertIptvHistory: label_name_ to
      * value, history_url_ to label and history_type_ to hint.
      */
     public ArrayList<Attribute> getIptvHistory() {
    	 ArrayList<Attribute>  items = new ArrayList<>();
 		SQLiteDatabase db;
 		Cursor newCursor;
 		
 		db = dbHelper.getReadableDatabase();
 		if(db != null) {
 			String[] columns = {"_id" , "label_name_", "history_url_",
 					"history_type_"};
 			newCursor = db.query("iptv_history", columns, null, null, null, null, null);
 			newCursor.moveToFirst();
 			while(!newCursor.isAfterLast()) {
 				Attribute item = new Attribute();
 				item.value = newCursor.getString(newCursor.getColumnIndex("label_name_"));
 				item.label = newCursor.getString(newCursor.getColumnIndex("history_url_"));
 				item.hint = newCursor.getString(newCursor.getColumnIndex("history_type_"));
 				items.add(item);
 				newCursor.moveToNext();
 			}
 			newCursor.close();
 			
 			db.close();
 			Collections.reverse(items);
 		} else {
 			Toast.makeText(context, "Operation failed. retry",
 					Toast.LENGTH_SHORT).show();
 			items = null;
 		}
 		return items;
     }
	
	/**
	 * Reports whether any favorites row has exactly the item's title; no other column is compared.
	 * An open failure returns false silently, without printing or a Toast.
	 */
	public boolean isFavorite(MediaItem media) {
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		Cursor newCursor;
		boolean exist = false;
		
		try {
			 db = dbHelper.getReadableDatabase();
		} catch (Exception e) {
			return exist;
		}
		
		if(db != null) {
			String[] columns = {"_id" , "_title", "image_url", 
					"info_url" ,  "quality", "rating",
					"url", "plot_", "cast_", "server_", "server_number_"};
			String[] selectionArgs = new String[] { media.getTitle() };
			String selection = "_title=?";
			// A null title returns false without querying, since SQLite rejects a null bind
			// argument.
			if(media.getTitle() == null) {
				exist = false;
			} else {
				newCursor = db.query("favorites", columns, selection, selectionArgs, null, null, null);
				newCursor.moveToFirst();
				// A cursor that is not after the last row after moveToFirst holds at least one
				// match, which is all this check needs.
				if(!newCursor.isAfterLast()) {
					db.close();
					newCursor.moveToNext();
					newCursor.close();
					exist = true;
				} else {
					newCursor.close();
					db.close();
					exist = false;
				}
			}
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
			exist = false;
		}
		return exist;
	}
	
	/**
	 * Same existence check as isFavorite, applied to the history table.
	 */
	public boolean isInHistory(MediaItem media) {
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		Cursor newCursor;
		boolean exist = false;
		
		try {
			 db = dbHelper.getReadableDatabase();
		} catch (Exception e) {
			return exist;
		}
		
		if(db != null) {
			String[] columns = {"_id" , "_title", "image_url", 
					"info_url" ,  "quality", "rating",
					"url", "plot_", "cast_", "server_", "server_number_"};
			String[] selectionArgs = new String[] { media.getTitle() };
			String selection = "_title=?";
			// Checked before querying because SQLite rejects a null bind argument. As in
			// removeFromHistory, the match here is exact and case-sensitive.
			if(media.getTitle() == null) {
				exist = false;
			} else {
				newCursor = db.query("history", columns, selection, selectionArgs, null, null, null);
				newCursor.moveToFirst();
				if(!newCursor.isAfterLast()) {
					db.close();
					newCursor.moveToNext();
					newCursor.close();
					exist = true;
				} else {
					newCursor.close();
					db.close();
					exist = false;
				}
			}
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
			exist = false;
		}
		return exist;
	}
	
	public void removeFromHistory(MediaItem media) {
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		db = dbHelper.getReadableDatabase();
		if(db != null) {
			// Exact, case-sensitive match on the title. A null title becomes the string "null" and
			// removes rows titled "null".
			db.delete("history", "_title=?", new String[] {String.valueOf(media.getTitle())});
			db.close();
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * LIKE in SQLite ignores case for ASCII letters, and any % or _ in the title acts as a
	 * wildcard, so this can remove more favorites than one exact title would, for example "Up"
	 * also matches "UP". A null title is sent as the string "null".
	 */
	public void removeFavorite(MediaItem media) {
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		db = dbHelper.getReadableDatabase();
		if(db != null) {
			db.delete("favorites", "_title LIKE ?", new String[] {String.valueOf(media.getTitle())});
			db.close();
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Deletes by the _id that getNotifications stored in quality, so only entries loaded from
	 * there carry the key this needs.
	 */
	public void deleteNotification(HistoryEntry2 notification) {
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		db = dbHelper.getReadableDatabase();
		if(db != null) {
			db.delete("notifications", "_id=?", new String[] {String.valueOf(notification.getQuality())});
			db.close();
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Matches on simple_name_, so every subscription row sharing that name is removed in one call,
	 * whichever _id it has.
	 */
	public void deleteSubscription(Subscription subscription) {
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		db = dbHelper.getReadableDatabase();
		if(db != null) {
			db.delete("subscriptions", "simple_name_=?", new String[] {String.valueOf(subscription.getSimpleName())});
			db.close();
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Uses the language field as the row _id, which getDownloads fills; a TimedItem built
	 * elsewhere won't carry that key.
	 */
	public void deleteDownload(TimedItem download) {
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		db = dbHelper.getReadableDatabase();
		if(db != null) {
			db.delete("downloads", "_id=?", new String[] {String.valueOf(download.getLanguage())});
			db.close();
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Removes every favorites row in one statement and returns true once it has run. Shows added
	 * to the collection by insertFavorite are not touched.
	 */
	public boolean clearFavorites() {
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		db = dbHelper.getReadableDatabase();
		if(db != null) {
			db.execSQL("delete from " + "favorites");
			db.close();
			return true;
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
		}
		return false;
	}
	
	/**
	 * Removes every history row; returns true once the statement has run and false only in the
	 * else branch.
	 */
	public boolean clearHistory() {
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		db = dbHelper.getReadableDatabase();
		if(db != null) {
			db.execSQL("delete from " + "history");
			db.close();
			return true;
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
		}
		return false;
	}
	
	/**
	 * Removes every notification row in one statement, returning true once it has run.
	 */
	public boolean clearNotifications() {
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		db = dbHelper.getReadableDatabase();
		if(db != null) {
			db.execSQL("delete from " + "notifications");
			db.close();
			return true;
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
		}
		return false;
	}
	
	/**
	 * Matches the label against history_url_, the column getIptvHistory reads into label. LIKE
	 * ignores ASCII case and treats % and _ as wildcards, and a null label is sent as "null".
	 */
	public void deleteIptvHistory(Attribute attribute) {
		dbHelper = new DatabaseHelper(App.getInstance());
		SQLiteDatabase db;
		db = dbHelper.getReadableDatabase();
		if(db != null) {
			db.delete("iptv_history", "history_url_ LIKE ?", new String[] {String.valueOf(attribute.label)});
			db.close();
		} else {
			Toast.makeText(context, "Operation failed. retry",
					Toast.LENGTH_SHORT).show();
		}
	}
}
