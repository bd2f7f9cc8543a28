/*
 * Keeps one SQLite database per map source in the storage directory, named from a resource array
 * at the source's index. Tiles sit in a Tiles table keyed by zoom, x and y, with the stored time,
 * the expiry and the image bytes. SQLiteOpenHelper creates the table and upgrades version 1 files
 * in place, while other version changes rebuild the table empty. Lookups that miss queue the tile
 * for download in the base class.
 */
package de.mireno.gpsdude;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class WorldMapTileSQL extends WorldMapTile {

	private String path;
	private SQLiteDatabase database;

	@Override
	public boolean prepare(boolean readOnly) {
		// The file name comes from the same array getMapPath uses, so both give the same path.
		path = new File(getDirectory(), getContext().getResources().getStringArray(R.array.WorldMapFiles)[getSourceIndex()]).getPath();
		if (!openDatabase(readOnly)) {
			errorMessage = R.string.wmTileNoMapFileAccess;
			return false;
		}
		return true;
	}

	@Override
	public boolean checkWritable() {
		// A database opened read-only is closed and reopened writable. A failure leaves database
		// null, and the result is false.
		if (! database.isReadOnly())
			return true;
		closeDatabase();
		return openDatabase(false);
	}

	@Override
	public void close () {
		closeDatabase();
	}

	/**
	 * The helper's getReadable/getWritableDatabase create or upgrade the file as needed, so the
	 * table exists once this succeeds.
	 */
	private boolean openDatabase (boolean readOnly) {
		DatabaseHelper dbHelper = new DatabaseHelper();
		database = readOnly ? dbHelper.getReadableDatabase() : dbHelper.getWritableDatabase();
		return (database != null);
	}

	private void closeDatabase () {
		if (database != null) {
			if (database.isOpen())
				database.close();
			database = null;
		}
	}

	@Override
	public Bitmap getTile (int zoomLevel, int tileNumberX, int tileNumberY) {
		if (database == null)
			return null;
		Bitmap tile = null;
		String sql = String.format(Locale.US,
			"SELECT image FROM Tiles WHERE zoom=%d AND x=%d AND y=%d",
			zoomLevel, tileNumberX, tileNumberY
		);
		Cursor cursor = database.rawQuery(sql, null);
		// A missing tile returns null and is queued for a later startDownload.
		if (cursor.moveToFirst()) {
			byte[] bTile = cursor.getBlob(0);
			tile = BitmapFactory.decodeByteArray(bTile, 0, bTile.length);
		} else
			queueTile (zoomLevel, tileNumberX, tileNumberY);
		cursor.close();
		return tile;
	}

	@Override
	public boolean hasTile (int zoomLevel, int tileNumberX, int tileNumberY) {
		if (database == null)
			return false;
		boolean exists = false;
		String sql = String.format(Locale.US,
			"SELECT 1 FROM Tiles WHERE zoom=%d AND x=%d AND y=%d",
			zoomLevel, tileNumberX, tileNumberY
		);
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor.getCount() > 0)
			exists = true;
		cursor.close();
		return exists;
	}

	@Override
	public boolean storeTile (int zoomLevel, int tileNumberX, int tileNumberY, byte[] bTile, long expires) {
		if (database == null || database.isReadOnly())
			return false;
		long now = System.currentTimeMillis();
		// Zero means no expiry was given, so the same 30-day default in milliseconds as the shared
		// cache applies.
		if (expires == 0) {
			expires = now + (30L * 24 * 60 * 60 * 1000); // default 30 days
		}
		String sql = "INSERT INTO Tiles (zoom, x, y, date, expire, image) VALUES(?,?,?,?,?,?)";
		SQLiteStatement stat = database.compileStatement(sql);
		stat.clearBindings();
		stat.bindLong(1, zoomLevel);
		stat.bindLong(2, tileNumberX);
		stat.bindLong(3, tileNumberY);
		stat.bindLong(4, now);
		stat.bindLong(5, expires);
		stat.bindBlob(6, bTile);
		long rowId = stat.executeInsert();
		stat.close();
		return rowId >= 0;
	}

	@Override
	public int deleteTiles (int minZoom, int maxZoom) {
		if (database == null || database.isReadOnly())
			return -1;
		String where = null;
		if (maxZoom >= 0)
			where = String.format(Locale.US, "zoom>=%d and zoom<=%d", minZoom, maxZoom);
		return database.delete("Tiles", where, null);
	}

	/**
	 * Version 2 is the schema with the expire column, and opening a version 1 file runs onUpgrade.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper() {
			super(getContext(), path, null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// date and expire hold millisecond times written by storeTile.
			db.execSQL("CREATE TABLE Tiles"
			+ " (zoom INTEGER, x INTEGER, y INTEGER"
			+ ", date INTEGER"
			+ ", expire INTEGER"
			+ ", image BLOB NOT NULL"
			+ ", PRIMARY KEY (zoom, x, y));");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			// Only the step from 1 to 2 keeps the data. Any other pair of versions falls to the
			// branch that drops the table.
			if (oldV == 1 && newV == 2) {
				// execSQL runs only one statement per call
				db.execSQL("ALTER TABLE Tiles ADD COLUMN expire INTEGER;");
				// date is scaled by 1000 and expire set to that plus 2592000000, the same 30 days
				// in milliseconds that storeTile uses by default.
				db.execSQL("UPDATE Tiles SET date=date*1000, expire=date*1000+2592000000;");
			} else {
			    Log.w(DatabaseHelper.class.getName(),
				    "Upgrading database from version " + oldV + " to " + newV + ", which will destroy all old data");
			    // Dropping and recreating the table loses every stored tile for this source.
			    db.execSQL("DROP TABLE IF EXISTS Tiles;");
			    onCreate(db);
		    }
		}

	}

}
