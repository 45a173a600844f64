/*
 * Serves four SQLite tables through a content provider, one URI path per table. Every operation
 * maps its URI to a table name with table(uri), runs on the helper's database, and after writes
 * notifies observers of that URI. Queries register their cursor for those notifications, so a
 * cursor on the same URI learns when a write touches its table.
 */
package info.fennero.android.dbsqlitfor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's database: accounts, messages (table msg), chats and roster. Selections go to SQLite as given.
 */
public class MelodyProvider extends ContentProvider {
	public static final String AUTHORITY = "info.fennero.android.provider";
	public static final Uri ACCOUNTS_URI = Uri.parse("content://" + AUTHORITY + "/accounts");
	public static final Uri MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/msg");
	public static final Uri CHATS_URI = Uri.parse("content://" + AUTHORITY + "/chats");
	public static final Uri ROSTER_URI = Uri.parse("content://" + AUTHORITY + "/roster");

	/**
	 * The index in this array is the UriMatcher code, and table(uri) indexes back into it, so
	 * order sets the mapping: "msg" is code 1.
	 */
	private static final String[] TABLES = {"accounts", "msg", "chats", "roster"};
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Each table is registered under its bare path only, so a URI with an id appended matches
		// nothing.
		for (int i = 0; i < TABLES.length; i++) {
			MATCHER.addURI(AUTHORITY, TABLES[i], i);
		}
	}

	private DatabaseHelper helper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Version 1; raising it makes SQLite call onUpgrade on existing databases.
			super(context, "melody.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// jid is column 1 of accounts: rxsem reads it by index.
			db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, password TEXT, "
					+ "resource TEXT, server TEXT, port INTEGER, enabled TEXT, tls TEXT, sasl TEXT, compression TEXT, "
					+ "nick TEXT)");
			// Defaults fill columns an insert leaves out, such as received 'none', type 'msg' and
			// ismuc 'false'.
			db.execSQL("CREATE TABLE msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, jid TEXT, stamp TEXT, "
					+ "body TEXT, me TEXT, cot INTEGER DEFAULT 0, received TEXT DEFAULT 'none', type TEXT DEFAULT 'msg', "
					+ "ismuc TEXT DEFAULT 'false', progres INTEGER DEFAULT 0, uri TEXT)");
			db.execSQL("CREATE TABLE chats (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, name TEXT)");
			db.execSQL("CREATE TABLE roster (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, name TEXT, "
					+ "subscription TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops all four tables and recreates them, so every stored row is lost.
			for (String table : TABLES) {
				db.execSQL("DROP TABLE IF EXISTS " + table);
			}
			onCreate(db);
		}
	}

	private static String table(Uri uri) {
		int match = MATCHER.match(uri);
		// NO_MATCH is -1, so an unknown path or one with an appended id throws instead of indexing
		// the array.
		if (match < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLES[match];
	}

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null,
				sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		// SQLite reports a failed insert as -1; the caller then gets null and no change
		// notification is sent.
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
