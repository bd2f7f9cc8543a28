/*
 * Manages an offline map tile cache for one map source per open instance, with storage supplied by
 * a subclass chosen from the settings. The static open and close methods keep a registry, so each
 * source index can be open only once at a time. Missing tiles are gathered in pendingTiles, either
 * one by one from a subclass's getTile or by a full scan. startDownload then fetches them on a
 * background task and hands each tile's bytes to storeTile. The current task and its progress
 * reach the caller through the Listener.
 */
package de.mireno.gpsdude;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;

public abstract class WorldMapTile {

	private Context context;
	private File directory;
	private int sourceIndex;
	private String urlTemplate;
	private Listener listener;
	private AsyncTask task;
	/**
	 * Tiles waiting for download. queueTile and the scan fill it, and startDownload empties it
	 * once the download task has taken its copy.
	 */
	private ArrayList<QueuedTile> pendingTiles = new ArrayList<QueuedTile>();

	/**
	 * String resource id explaining the last failed open. It is set here or by a subclass's
	 * prepare just before open returns null.
	 */
	public static int errorMessage;

	private static ArrayList<WorldMapTile> openTiles = new ArrayList<WorldMapTile>();

	public interface Listener {

		/**
		 * action is a string resource id (wmDownloading, wmScanning or wmStartDownload) telling
		 * which phase tile and total count.
		 */
		void onProgress (int action, int tile, int total);
		void onMessage (int message);

	}

	public static WorldMapTile open (Context context, int mapIndex, Listener listener) {
		return open(context, mapIndex, listener, true);
	}

	/**
	 * Returns null with errorMessage set if the source is already open, its directory cannot be
	 * created, or prepare fails. Only a fully prepared instance is added to openTiles.
	 */
	public static synchronized WorldMapTile open (Context context, int mapIndex, Listener listener, boolean readOnly) {
		for (WorldMapTile tile : openTiles) {
			if (mapIndex == tile.sourceIndex) {
				errorMessage = R.string.wmTileMapInUse;
				return null;
			}
		}
		WorldMapTile tile = null;
		// Storage type 0 keeps one database file per source under storageDir/map. Any other value
		// uses the shared cache.db in osmdDir.
		if (Misc.settings.storageType == 0) {
			tile = new WorldMapTileSQL();
			tile.directory = new File(Misc.settings.storageDir + "/map");
		} else {
			tile = new WorldMapTileOSMdroid();
			tile.directory = new File(Misc.settings.osmdDir);
		}
		if (!tile.directory.exists() && !tile.directory.mkdirs()) {
			errorMessage = R.string.wmTileNoDirectoryAccess;
			return null;
		}
		tile.sourceIndex = mapIndex;
		tile.context = context;
		tile.listener = listener;
		// The template is formatted later with zoom, x and y in that order, so its format
		// specifiers must follow that order.
		tile.urlTemplate = context.getResources().getStringArray(R.array.WorldMapSources)[mapIndex];
		if (! tile.prepare(readOnly))
			return null;
		openTiles.add(tile);
		return tile;
	}

	/**
	 * Any running task is cancelled before the database closes, so a download does not keep
	 * writing to a closed store.
	 */
	public static synchronized void close (WorldMapTile tile) {
		if (tile != null) {
			tile.cancelTasks();
			tile.close();
			openTiles.remove(tile);
		}
	}

	public static synchronized void closeAll () {
		for (WorldMapTile tile : openTiles) {
			tile.cancelTasks();
			tile.close();
		}
		openTiles.clear();
	}

	/**
	 * Gives the same file paths that the subclasses open in prepare, without opening anything.
	 */
	public static String getMapPath (Context context, int sourceIndex) {
		if (Misc.settings.storageType == 0)
			return Misc.settings.storageDir + "/map/" + context.getResources().getStringArray(R.array.WorldMapFiles)[sourceIndex];
		else
			return Misc.settings.osmdDir + "/cache.db";
	}

	// Implemented by subclasses
	public abstract boolean prepare(boolean readOnly);
	public abstract boolean checkWritable();
	public abstract void close();

	public abstract Bitmap getTile(int zoom, int x, int y);
	public abstract boolean hasTile(int zoom, int x, int y);
	public abstract boolean storeTile(int zoom, int x, int y, byte[] tile, long expires);
	public abstract int deleteTiles(int minZoom, int maxZoom);

	public Context getContext () {
		return context;
	}

	public File getDirectory () {
		return directory;
	}

	public int getSourceIndex () {
		return sourceIndex;
	}

	/**
	 * A tile already waiting is not added twice, so repeated getTile calls for one missing tile
	 * queue it once.
	 */
	public void queueTile (int zoom, int x, int y) {
		QueuedTile.addUnique(pendingTiles, zoom, x, y);
	}

	private static class QueuedTile {

		int zoom, x, y;
		public QueuedTile (int zoom, int x, int y) {
			this.zoom = zoom; this.x = x; this.y = y;
		}
		public static void addUnique (ArrayList<QueuedTile> list, int zoom, int x, int y) {
			for (QueuedTile tile : list) {
				if (zoom == tile.zoom && x == tile.x && y == tile.y)
					return;
			}
			list.add(new QueuedTile(zoom, x, y));
		}

	}

	/**
	 * Returns false, starting nothing, when the queue is empty or the store cannot be made
	 * writable. checkWritable may reopen the database in write mode.
	 */
	public boolean startDownload () {
		if (pendingTiles.size() > 0 && checkWritable()) {
			task = new LoadTask();
			// The task took its own copy, so later queueing or clearing does not touch its loop.
			pendingTiles.clear();
			((LoadTask)task).execute();
			return true;
		} else
			return false;
	}

	private class LoadTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * The copy is made when the task is constructed, which is why startDownload can clear the
		 * shared list right after construction.
		 */
		private ArrayList<QueuedTile> tiles = new ArrayList<QueuedTile>(pendingTiles);

		@Override
		protected Void doInBackground(Void... params) {
			return downloadTiles (params);
		}

		@Override
		protected void onPostExecute (Void result) {
			onDownloadFinished (result);
		}

		@Override
		protected void onProgressUpdate (Integer... p) {
			reportDownloadProgress (p);
		}

		protected Void downloadTiles (Void... params) {
			int nTiles = tiles.size();
			int iTile = 0;
			for (QueuedTile tile : tiles) {
				ByteArrayBuffer buffer = new ByteArrayBuffer(2048);
				InputStream is = null;
				long expire = 0;
				try {
					URL url = new URL(String.format(Locale.US, urlTemplate, tile.zoom, tile.x, tile.y));
					URLConnection connection = url.openConnection();
					// URLConnection gives 0 when the response has no expiry. storeTile turns 0
					// into a 30-day default.
					expire = connection.getExpiration();
					is = connection.getInputStream();
					int b;
					// Checking cancellation per byte lets cancelTasks stop a download in the
					// middle of a tile.
					while ((b = is.read()) != -1 && !this.isCancelled()) {
						buffer.append((byte) b);
					}
				} catch (Exception ignore) {
					Log.e("GPSDude", "Exception", ignore);
					// Bytes read before a broken connection are not a whole tile.
					buffer.clear();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception ignore) {
							Log.e("GPSDude", "Exception", ignore);
						}
					}
				}
				// A cancelled task returns before storing, so a tile cut short by cancellation is
				// never written.
				if (this.isCancelled()) {
					return null;
				}
				if (buffer.length() > 0) {
					storeTile (tile.zoom, tile.x, tile.y, buffer.toByteArray(), expire);
				}
				// Progress counts every tile tried, including failed ones, so the count reaches
				// nTiles when the loop ends.
				publishProgress(new Integer[] {++iTile, nTiles});
			}
			return null;
		}

		protected void reportDownloadProgress (Integer... progress) {
			if (listener != null) {
				listener.onProgress(R.string.wmDownloading, progress[0], progress[1]);
			}
		}

		protected void onDownloadFinished (Void result) {
			task = null;
			if (listener != null) {
				listener.onMessage(R.string.wmDownloadFinished);
			}
		}

	}

	/**
	 * Starts a background check of every tile from zoom 0 up to maxZoom. Any tiles found missing
	 * are downloaded when the scan ends.
	 */
	public void startScan (int maxZoom) {
		task = new ScanTask();
		((ScanTask)task).execute(maxZoom);
	}

	private class ScanTask extends AsyncTask<Integer, Integer, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			return scanTiles (params);
		}

		@Override
		protected void onPostExecute (Void result) {
			onScanFinished (result);
		}

		@Override
		protected void onProgressUpdate (Integer... p) {
			reportScanProgress (p);
		}

		protected Void scanTiles (Integer... params) {
			int nTiles = 0;
			// Zoom z has 4^z tiles. For maxZoom 2 this gives 1 + 4 + 16 = 21 tiles for the
			// progress total.
			for (int z = 0; z <= params[0]; z++) {
				nTiles += Math.pow(4, z);
			}
			int iTile = 0;
			for (int z = 0; z <= params[0]; z++) {
				int nMax = (1 << z);
				for (int x = 0; x < nMax; x++) {
					for (int y = 0; y < nMax; y++) {
						if (this.isCancelled()) {
							return null;
						}
						// Missing tiles are added straight to pendingTiles, which startDownload
						// reads when the scan ends.
						if (!hasTile (z, x, y))
							pendingTiles.add (new QueuedTile(z,x,y));
						publishProgress(new Integer[] {++iTile, nTiles});
					}
				}
			}
			return null;
		}

		protected void reportScanProgress (Integer... progress) {
			if (listener != null) {
				listener.onProgress(R.string.wmScanning, progress[0], progress[1]);
			}
		}

		/**
		 * task is cleared first, so if nothing is missing it stays null. If tiles were found,
		 * startDownload puts the new download task in its place.
		 */
		protected void onScanFinished (Void result) {
			task = null;
			if (startDownload()) {
				if (listener != null) {
					listener.onProgress(R.string.wmStartDownload, 100, 100);
				}
			} else {
				if (listener != null) {
					listener.onMessage(R.string.wmAlreadyDownloaded);
				}
			}
		}

	}

	/**
	 * cancel(false) lets the current background step run to its next isCancelled check. AsyncTask
	 * then skips onPostExecute, so task is cleared here. The queue is emptied too, so a later
	 * startDownload does not refetch.
	 */
	public void cancelTasks () {
		if (task != null) {
			task.cancel(false);
			task = null;
		}
		pendingTiles.clear();
	}

}
