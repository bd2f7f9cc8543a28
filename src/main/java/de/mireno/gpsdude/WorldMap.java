/*
 * Draws a map of 256-pixel tiles that wraps horizontally onto a canvas, centred on a world-pixel
 * position at the current zoom. Each draw opens a tile source, or cancels the pending tasks of the
 * open one. It then fetches the visible tiles through an LRU bitmap cache and falls back to a
 * placeholder bitmap. The source stays open only while a connection exists and a download starts;
 * otherwise it is closed and reopened on the next draw. Source callbacks are passed on to the
 * listener, and a message also closes the source.
 */
package de.mireno.gpsdude;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v4.util.LruCache;

public class WorldMap implements WorldMapTile.Listener {
	
	private int tileSource = 0;
	private int zoom = 1;
	/**
	 * Tiles per axis, 2^zoom; setZoom keeps it in step with zoom.
	 */
	private int tileCount = 1 << zoom;
	private Context context = null;
	private WorldMapTile currentTile = null;
	private WorldMapTile.Listener listener = null;
	private LruCache<Long, Bitmap> tileCache = null;
	
	public WorldMap(Context context, WorldMapTile.Listener listener) {
		this.context = context;
		this.listener = listener;
		tileSource = Misc.settings.worldmapType;
		// The budget is one eighth of the heap limit in KB, the unit sizeOf returns; a 256 MB
		// limit gives 32768.
		int tileCacheSize = (int) (Runtime.getRuntime().maxMemory()/1024) / 8;
		tileCache = new LruCache<Long, Bitmap>(tileCacheSize) {
			// Größe eines Eintrags in KB
			@Override
			protected int sizeOf(Long id, Bitmap tile) {
				return tile.getRowBytes() * tile.getHeight() / 1024;
			}
		};
	}
	
	/**
	 * Returns world pixel positions, not tile indices, since n is 256·2^zoom. At zoom 1, lon 0
	 * gives x = 256 and lat 0 gives y = 256.
	 */
	public static long[] latLonToTile(int zoom, double lat, double lon) {
		long[] tiles = new long[2];
		long n = 256 << zoom;
		tiles[0] = (long) Math.floor((180 + lon) / 360 * n);
		tiles[1] = (long) Math.floor(n * (1 - (Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI)) / 2.0);
		return tiles;
	}
	/**
	 * Inverse for pixel positions, returning {lat, lon}; x = 0 gives lon -180.
	 */
	public static double[] tileToLatLon(int zoom, long x, long y) {
		double[] latlon = new double[2];
		double n = 256 << zoom;
		latlon[1] = (360L * x / n) - 180;
		latlon[0] = Math.toDegrees(Math.atan(Math.sinh(Math.PI - (2 * Math.PI * y) / n)));
		return latlon;
	}
	
	public void setZoom(int zoom) {
		// Negative zooms become 0. The cache must be cleared because its keys hold no zoom.
		this.zoom = (zoom >= 0) ? zoom : 0;
		tileCount = 1 << this.zoom;
		tileCache.evictAll();
	}

	public void draw(Canvas canvas, long canvasLeft, long canvasTop) {
		// Laufende Aufträge der Kachelquelle abbrechen oder Quelle öffnen
		if (currentTile != null) {
			currentTile.cancelTasks();
		} else {
			currentTile = WorldMapTile.open(context, tileSource, this);
			if (currentTile == null) return;
		}
		// Größe der Welt in Pixel auf Zoomlevel
		long worldSize = 256 << zoom;
		// Ausschnitt der Welt innerhalb des Canvas
		long viewX = (canvasLeft & (worldSize - 1)) - (canvas.getWidth() >> 1);
		long viewY = (canvasTop & (worldSize - 1)) - (canvas.getHeight() >> 1);
		// Start-Kacheln
		int startTileX = (int) Math.floor(viewX / 256d);
		int startTileY = (int) Math.floor(viewY / 256d);
		// Pixelgenaue Startposition
		int startPosX = (int) (startTileX * 256 - viewX);
		int startPosY = (int) (startTileY * 256 - viewY);
		// Wenn Kachel außerhalb der Welt, dann Offset erstmal auf Welt verschieben
		while (startTileX < 0) startTileX += tileCount;
		// tiles
		for (int y = startPosY; y < canvas.getHeight(); y+=256, startTileY++) {
			// Rows outside the world are skipped, while columns wrap.
			if (startTileY < 0 || startTileY >= tileCount) continue;
			int tileX = startTileX;
			for (int x = startPosX; x < canvas.getWidth(); x+=256) {
				Bitmap bitmap = getTile(tileX, startTileY);
				if (bitmap != null) canvas.drawBitmap(bitmap, x, y, null);
				tileX++;
				if (tileX >= tileCount) tileX -= tileCount;
			}
		}
		// Kachel freigeben
		if (!(InternetCheck.checkConnection((MainActivity)context, false) && currentTile.startDownload())) {
			// Reached when offline or when startDownload returns false.
			WorldMapTile.close(currentTile);
			currentTile = null;
		}
	}

	/**************************
	 * Private Functions
	 **************************/

	private Bitmap getTile(int x, int y) {
		// Row-major index, y·tileCount + x, with -1 kept for the placeholder; at zoom 1, tile
		// (1,1) gives 3.
		long cacheId = (tileCount * y) + x;
		Bitmap tile = tileCache.get(cacheId);
		if (tile == null) {
			tile = currentTile.getTile(zoom, x, y);
			if (tile == null) {
				// The placeholder is decoded once and cached under -1; the missing tile is not
				// cached, so it is requested again next draw.
				cacheId = -1;
				tile = tileCache.get(cacheId);
				if (tile == null) tile = BitmapFactory.decodeResource(context.getResources(), R.drawable.notile);
			}
			if (tile != null) tileCache.put(cacheId, tile);
		}
		return tile;
	}

	/**************************
	 * TileListener
	 **************************/

	@Override
	public void onProgress(int tilesOk, int tilesFailed, int tilesTotal) {
		if (listener != null) listener.onProgress(tilesOk, tilesFailed, tilesTotal);
	}

	@Override
	public void onMessage(final int msgId) {
		if (listener != null) listener.onMessage(msgId);
		// The next draw opens a fresh source.
		WorldMapTile.close(currentTile);
		currentTile = null;
	}
}
