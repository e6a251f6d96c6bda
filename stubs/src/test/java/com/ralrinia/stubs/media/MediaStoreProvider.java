/*
 * Rows live in an in-memory SQLite database made in onCreate, so they last only as long as the
 * provider instance. Each call maps its uri through MATCHER to a table; query, update and delete
 * share the same narrowing of item uris to their row, and getType and openFile reuse query to read
 * a row's mime_type or _data.
 */
package com.ralrinia.stubs.media;

// Stands in for the platform's media store (the provider behind MediaStore.Images and
// MediaStore.Video): it keeps the rows inserted into images and video, answers queries on them
// (projection, selection, arguments, order), opens the files they name and answers the
// thumbnails table, where this store makes no thumbnails, with no rows. Registered by the tests
// with Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
	private static final int IMAGES = 1;
	private static final int IMAGE = 2;
	private static final int VIDEOS = 3;
	private static final int VIDEO = 4;
	private static final int THUMBNAILS = 5;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media", VIDEOS);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media/#", VIDEO);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/images/thumbnails", THUMBNAILS);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		String media = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER, _display_name TEXT, "
				+ "title TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER, "
				+ "width INTEGER, height INTEGER";
		db.execSQL("CREATE TABLE images (" + media + ", orientation INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE video (" + media + ", duration INTEGER)");
		db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, image_id INTEGER, "
				+ "_data TEXT, kind INTEGER, width INTEGER, height INTEGER)");
		return true;
	}

	private static String table(int match) {
		switch (match) {
		case IMAGES:
		case IMAGE:
			return "images";
		case VIDEOS:
		case VIDEO:
			return "video";
		case THUMBNAILS:
			return "thumbnails";
		default:
			throw new IllegalArgumentException("unknown media uri");
		}
	}

	/** The selection, narrowed to the row of an item uri ("_id=?" with the id as first argument). */
	private static String where(int match, String selection) {
		if (match != IMAGE && match != VIDEO) {
			return selection;
		}
		return selection == null || selection.length() == 0 ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	/**
	 * For images/media/7 with selection "mime_type=?" and arguments {"image/jpeg"}, where gives
	 * "_id=? AND (mime_type=?)" and this gives {"7", "image/jpeg"}.
	 */
	private static String[] whereArgs(Uri uri, int match, String[] selectionArgs) {
		if (match != IMAGE && match != VIDEO) {
			return selectionArgs;
		}
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		Cursor cursor = db.query(table(match), projection, where(match, selection),
				whereArgs(uri, match, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		if (match != IMAGES && match != VIDEOS) {
			throw new IllegalArgumentException("can't insert into " + uri);
		}
		ContentValues row = new ContentValues(values);
		long now = System.currentTimeMillis();
		if (!row.containsKey("date_added")) {
			row.put("date_added", now / 1000);
		}
		if (!row.containsKey("datetaken")) {
			// the store dates an item by its file's modification time
			Long modified = row.getAsLong("date_modified");
			row.put("datetaken", modified != null ? modified * 1000 : now);
		}
		String name = row.getAsString("_display_name");
		if (!row.containsKey("title") && name != null) {
			row.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		}
		long id = db.insert(table(match), null, row);
		if (id < 0) {
			return null;
		}
		Uri item = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(item, null);
		return item;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		return db.update(table(match), values, where(match, selection), whereArgs(uri, match, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		return db.delete(table(match), where(match, selection), whereArgs(uri, match, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == IMAGE || match == VIDEO) {
			Cursor cursor = query(uri, new String[] { "mime_type" }, null, null, null);
			try {
				return cursor.moveToFirst() ? cursor.getString(0) : null;
			} finally {
				cursor.close();
			}
		}
		return match == VIDEOS ? "vnd.android.cursor.dir/video" : "vnd.android.cursor.dir/image";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int match = MATCHER.match(uri);
		if (match != IMAGE && match != VIDEO) {
			throw new FileNotFoundException("no file for " + uri);
		}
		Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
		String path;
		try {
			path = cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
		if (path == null) {
			throw new FileNotFoundException("no item " + uri);
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}
}
