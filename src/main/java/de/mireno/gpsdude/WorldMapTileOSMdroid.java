/*
 * Stores tiles for several map sources in one shared cache.db, told apart by a provider name taken
 * from a resource array at the source's index. Each tile is one row found by a single integer key
 * packed from zoom, x and y, and the key and provider together form the primary key. getTile
 * queues any tile not found, and storeTile writes downloaded tiles with an expiry time.
 */
package de.mireno.gpsdude;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Locale;

public class WorldMapTileOSMdroid extends WorldMapTile {

	private String path;
	private String providerName;
	private SQLiteDatabase database;

	@Override
	public boolean prepare(boolean readOnly) {
		// Every source uses this one file, so rows are always filtered by providerName.
		path = getDirectory().getPath() + "/cache.db";
		providerName = getContext().getResources().getStringArray(R.array.WorldMapOSMdroidNames)[getSourceIndex()];
		if (!openDatabase(readOnly)) {
			errorMessage = R.string.wmTileNoMapFileAccess;
			return false;
		}
		return true;
	}

	@Override
	public boolean checkWritable() {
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
	 * The tiles table is created only when the file did not exist before this call, so an existing
	 * file is used with its schema as found. If the table cannot be created, the database is
	 * dropped and false is returned.
	 */
	private boolean openDatabase (boolean readOnly) {
		boolean exists = true;
		File file = new File (path);
		if (!file.exists()) {
			exists = false;
			if (!file.getParentFile().exists() && !file.getParentFile().mkdirs())
				return false;
		}
		database = SQLiteDatabase.openOrCreateDatabase(path, null);
		if (database != null && !exists) try {
			database.execSQL("CREATE TABLE tiles"
			+ " (key INTEGER "
			+ ", provider TEXT"
			+ ", tile BLOB"
			+ ", expires INTEGER"
			+ ", PRIMARY KEY (key, provider));");
		} catch (Exception ex) {
			database = null;
		}
		if (database == null)
			return false;
		return true;
	}

	private void closeDatabase () {
		if (database != null) {
			if (database.isOpen())
				database.close();
			database = null;
		}
	}

	/**
	 * Packs the three values by shifting by zoom bits twice. For zoom 2, x 1, y 3: 2, then 8, then
	 * 9, then 36, then 39.
	 */
	private long tileKey (long zoomLevel, long tileNumberX, long tileNumberY) {
		long key = zoomLevel;
		key <<= zoomLevel;
		key += tileNumberX;
		key <<= zoomLevel;
		key += tileNumberY;
		return key;
	}

	@Override
	public Bitmap getTile (int zoomLevel, int tileNumberX, int tileNumberY) {
		if (database == null)
			return null;
		Bitmap tile = null;
		long key = tileKey(zoomLevel, tileNumberX, tileNumberY);
		String sql = String.format(Locale.US,
			"SELECT tile FROM tiles WHERE key=%d AND provider='%s'",
			key, providerName
		);
		Cursor cursor = database.rawQuery(sql, null);
		// A missing tile is queued for download as well as returned as null.
		if (cursor.moveToFirst()) {
			byte[] bTile = cursor.getBlob(0);
			tile = BitmapFactory.decodeByteArray(bTile, 0, bTile.length);
		} else {
			queueTile(zoomLevel, tileNumberX, tileNumberY);
		}
		cursor.close();
		return tile;
	}

	@Override
	public boolean hasTile (int zoomLevel, int tileNumberX, int tileNumberY) {
		if (database == null)
			return false;
		long key = tileKey(zoomLevel, tileNumberX, tileNumberY);
		String sql = String.format(Locale.US,
			"SELECT 1 FROM tiles WHERE key=%d AND provider='%s'",
			key, providerName
		);
		Cursor cursor = database.rawQuery(sql, null);
		boolean exists = (cursor.getCount() > 0);
		cursor.close();
		return exists;
	}

	@Override
	public boolean storeTile (int zoomLevel, int tileNumberX, int tileNumberY, byte[] bTile, long expires) {
		if (database == null || database.isReadOnly())
			return false;
		long now = System.currentTimeMillis();
		// A zero expiry means the server gave none, so 30 days from now in milliseconds is used.
		if (expires == 0) {
			expires = now + (30L * 24 * 60 * 60 * 1000); // default 30 days
		}
		String sql = "INSERT INTO tiles (key, provider, tile, expires) VALUES(?,?,?,?)";
		SQLiteStatement stat = database.compileStatement(sql);
		stat.clearBindings();
		stat.bindLong(1, tileKey(zoomLevel, tileNumberX, tileNumberY));
		stat.bindString(2, providerName);
		stat.bindBlob(3, bTile);
		stat.bindLong(4, expires);
		long rowId = stat.executeInsert();
		stat.close();
		return rowId >= 0;
	}

	@Override
	public int deleteTiles (int minZoom, int maxZoom) {
		if (database == null || database.isReadOnly())
			return -1;
		// Keys of one zoom lie between those of its first and last tile, above those of lower zooms.
		if (maxZoom >= 0)
			return database.delete("tiles", "key>=? and key<=? and provider=?", new String[] {"" + tileKey(minZoom, 0, 0),
				"" + tileKey(maxZoom, (1 << maxZoom) - 1, (1 << maxZoom) - 1), providerName});
		return database.delete("tiles", "provider=?", new String[] {providerName});
	}

}
