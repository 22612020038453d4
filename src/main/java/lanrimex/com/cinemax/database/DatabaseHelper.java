/*
 * Defines version 1 of cinemax.db with six tables: playlist history, watch history, favorites,
 * downloads, subscriptions and notifications. History, favorites and notifications share one set
 * of media columns.
 */
package lanrimex.com.cinemax.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tables DatabaseManager reads and writes. The unique columns are the ones its
 * CONFLICT_REPLACE inserts replace on.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Shared by history, favorites and notifications, so editing it changes all three tables.
	 */
	private static final String MEDIA_COLUMNS = "image_url TEXT, url TEXT, info_url TEXT, rating TEXT, "
			+ "quality TEXT, _title TEXT, plot_ TEXT, server_ TEXT, cast_ TEXT";

	public DatabaseHelper(Context context) {
		super(context, "cinemax.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The playlist link is unique, so no two playlist history rows hold the same link.
		db.execSQL("CREATE TABLE iptv_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, label_name_ TEXT, "
				+ "history_url_ TEXT UNIQUE, history_type_ TEXT)");
		// Title is unique in each of history and favorites, so each holds at most one row per
		// title.
		db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + MEDIA_COLUMNS
				+ ", server_number_ TEXT, UNIQUE(_title))");
		db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + MEDIA_COLUMNS
				+ ", server_number_ TEXT, UNIQUE(_title))");
		// Downloads has no unique column, so repeated inserts add rows.
		db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, path_ TEXT, file_name_ TEXT, "
				+ "thum_image_ TEXT, completed_ TEXT, reference_ TEXT, file_size_ TEXT, date_ TEXT)");
		db.execSQL("CREATE TABLE subscriptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, image_url TEXT, "
				+ "simple_name_ TEXT UNIQUE, _title TEXT)");
		db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + MEDIA_COLUMNS
				+ ", message_ TEXT, date_ TEXT, is_open_ TEXT, not_title_ TEXT)");
	}

	/**
	 * The version stays 1 and this does nothing, so the schema in onCreate only reaches a newly
	 * created database.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
