/*
 * Shows a pannable, zoomable world map with a GPS marker, a heading arrow and an optional target
 * marker, plus the distance between the two. Two stacked views share state: MapView keeps
 * `offset`, the map pixel shown at the screen center, and OverlayView draws markers by subtracting
 * that offset from their own cached pixel positions. The zoom level lives in
 * `Misc.settings.currMapZoom` and must be changed before `setZoomLevel` so both views convert
 * coordinates at the same zoom. Sensor events arrive only between `onResume` and `onPause`, and
 * tile-loading progress arrives through the `WorldMapTile.Listener` callbacks.
 */
package de.mireno.gpsdude;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class WorldMapFragment extends Fragment implements View.OnClickListener, SensorHandler.Listener, WorldMapTile.Listener
{
	MapView mapView;
	OverlayView overlayView;
	ImageButton zoomInButton, zoomOutButton, gpsButton, targetButton;
	ProgressBar progressBar;
	TextView distanceText, copyrightText;
	/**
	 * Heading from the sensor's orientation array, in radians; it stays null until the first
	 * orientation event, and the arrow is not rotated until then.
	 */
	Float targetBearing;
	/**
	 * Upper bound for zoomBy; recomputed by applyZoomLimits on every resume.
	 */
	int maxZoom = 6;
	boolean followGps = true;
	boolean followTarget = false;
	View rootView;
	Display display;

	@Override
	public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.worldmap_fragment, container, false);
		WindowManager windowMgr = (WindowManager)rootView.getContext().getSystemService(Context.WINDOW_SERVICE);
		display = windowMgr.getDefaultDisplay();
		
		final MainActivity activity = (MainActivity)getActivity();

		Location gpsLoc = SensorHandler.instance.getLocation();

		double lat = 0.0;
		double lon = 0.0;

		// Arguments carry a target to show: the map centers on it and follows it instead of the
		// GPS. Without arguments or a fix, the center stays at 0,0.
		Bundle args = getArguments();
		if (args != null)
		{
			lat = args.getDouble("lat", 0);
			lon = args.getDouble("lon", 0);
			followGps = false;
			followTarget = true;
		}
		else if (gpsLoc != null)
		{
			lat = gpsLoc.getLatitude();
			lon = gpsLoc.getLongitude();
		}

		FrameLayout frame = (FrameLayout)rootView.findViewById(R.id.worldmapFrame);

		overlayView = new OverlayView(rootView.getContext());
		// Both views are inserted at index 0, so mapView, added last, ends up behind the overlay
		// and the markers draw on top of the tiles.
		frame.addView(overlayView, 0);
		
		if (gpsLoc != null)
			overlayView.setGpsPosition(gpsLoc.getLatitude(), gpsLoc.getLongitude());
		else
			Toast.makeText(activity, R.string.gpsNoGpsFix,Toast.LENGTH_SHORT).show();

		mapView = new MapView(rootView.getContext(), lat, lon);
		frame.addView(mapView, 0);

		copyrightText = (TextView)rootView.findViewById(R.id.worldmapCopyright);
		copyrightText.setText(Html.fromHtml(getResources().getStringArray(R.array.WorldMapCopyrights)[Misc.settings.worldmapType]));
		copyrightText.setMovementMethod(LinkMovementMethod.getInstance());
		
		gpsButton = (ImageButton)rootView.findViewById(R.id.worldmapGpsBtn);
		gpsButton.setOnClickListener(this);
		targetButton = (ImageButton)rootView.findViewById(R.id.worldmapTargetBtn);
		targetButton.setOnClickListener(this);
		
		distanceText = (TextView)rootView.findViewById(R.id.worldmapDist);
		if (followTarget)
			overlayView.setTargetPosition(lat, lon);
		
		zoomInButton = (ImageButton)rootView.findViewById(R.id.worldmapZoomIn);
		zoomInButton.setOnClickListener(this);
		zoomOutButton = (ImageButton)rootView.findViewById(R.id.worldmapZoomOut);
		zoomOutButton.setOnClickListener(this);
		
		progressBar = (ProgressBar)rootView.findViewById(R.id.worldmapProgressBar);
		
		// Show a message if map dir doesn't exist
		String mapPath = Misc.settings.storageType == 0 ? Misc.settings.storageDir + "/map" : Misc.settings.osmdDir;
		File mapDir = new File(mapPath);
		if (!mapDir.exists())
		{
			AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
			dlg.setTitle(R.string.popupInfoTitle);
			dlg.setMessage(R.string.wmNewMapDirInfo);
			dlg.setPositiveButton(android.R.string.ok, null);
			dlg.show();
		}
		
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The limits depend on the map type and settings, which can change while paused; this also
		// replaces MapView's initial zoom of 3 with the stored zoom.
		applyZoomLimits();
		SensorHandler.instance.addListener(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Unregistering stops location and orientation events from reaching views that are no
		// longer shown.
		SensorHandler.instance.removeListener(this);
	}		

	@Override
	public void onClick(View item)
	{
		int id = item.getId();

		if (id == R.id.worldmapZoomIn)
			zoomBy(1);
		else if (id == R.id.worldmapZoomOut)
			zoomBy(-1);
		else if (id == R.id.worldmapGpsBtn)
		{
			// center on GPS location
			followGps = true;
			followTarget = false;
			// If no fix was ever set, the overlay's GPS fields still hold 0.0, so the map centers
			// on 0,0 and the toast below explains why.
			mapView.setCenter(overlayView.gpsLat, overlayView.gpsLon);
			mapView.invalidate();
			overlayView.invalidate();
			if (SensorHandler.instance.getLocation() == null)
				Toast.makeText(getActivity(), R.string.gpsNoGpsFix,Toast.LENGTH_SHORT).show();
		}
		else if (id == R.id.worldmapTargetBtn)
		{
			// center on target position
			followGps = false;
			followTarget = true;
			mapView.setCenter(overlayView.targetLat, overlayView.targetLon);
			mapView.invalidate();
			overlayView.invalidate();
		}
	}

	@Override
	public void onEvent(int what, Bundle data)
	{
		switch (what)
		{
			case 2: // location update
			{
				Location location = SensorHandler.instance.getLocation();
				if (followGps)
				{
					mapView.setCenter(location.getLatitude(), location.getLongitude());
					mapView.invalidate();
				}
				overlayView.setGpsPosition(location.getLatitude(), location.getLongitude());
				overlayView.invalidate();
			}
			break;

			case 3: // orientation update
			{
				// Element 0 of the orientation array is used as the heading.
				targetBearing = SensorHandler.instance.getOrientation()[0];
				overlayView.invalidate();
			}
			break;
		}
	}

	@Override
	public void onProgress(int msgId, int tileNum, int tileTotal)
	{
		// Called repeatedly while tiles load; the bar is hidden again by onMessage or by the next
		// map redraw.
		progressBar.setMax(tileTotal);
		progressBar.setProgress(tileNum);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onMessage(int msgId)
	{
		progressBar.setVisibility(View.GONE);
		mapView.invalidate();
	}

	public void applyZoomLimits()
	{
		// The effective limit is the smaller of the per-type maximum and the user setting, e.g. 18
		// and 15 give 15; a stored zoom of 17 is then lowered to 15.
		maxZoom = getResources().getIntArray(R.array.WorldMapMaxZoom)[Misc.settings.worldmapType];
		if (maxZoom > Misc.settings.mapMaxZoom)
			maxZoom = Misc.settings.mapMaxZoom;
		if (Misc.settings.currMapZoom > maxZoom)
			Misc.settings.currMapZoom = maxZoom;
		setZoomLevel(Misc.settings.currMapZoom);
	}
	
	public void zoomBy(int zoomBy)
	{
		int zoom = Misc.settings.currMapZoom + zoomBy;

		// Out-of-range steps are ignored, leaving both the stored and shown zoom unchanged.
		if (zoom < 0 || zoom > maxZoom)
			return;

		Misc.settings.currMapZoom = zoom;
		setZoomLevel(zoom);
	}
	
	public void setZoomLevel(int zoom)
	{
		if (mapView != null)
			mapView.setZoom(zoom);
		if (overlayView != null)
			overlayView.setZoom(zoom);

		mapView.invalidate();
		overlayView.invalidate();
	}

	private void addGpxWaypoint(float offX, float offY, long pixelX, long pixelY)
	{
		// create and store GPX data point
		double[] pos = WorldMap.tileToLatLon(Misc.settings.currMapZoom, (long)offX+pixelX, (long)offY+pixelY);
		GpxListHandler.GpxData data = new GpxListHandler.GpxData();
		data.latitude = pos[0];
		data.longitude = pos[1];

		// show the add dialog
		GpxListHandler.instance.showEditDialog(R.string.gpxNewLocation, data, false);
		// The new waypoint also becomes the target marker, which shows the target button and
		// distance text.
		overlayView.setTargetPosition(data.latitude, data.longitude);
	}

	public class OverlayView extends View
	{
		private Paint paint = new Paint();
		private Path path = new Path();
		private double gpsLat, gpsLon;
		private double targetLat, targetLon;
		/**
		 * Marker positions in map pixels at the current zoom, cached so drawing does not convert
		 * coordinates each frame.
		 */
		long[] gpsPixel = new long[2]; 
		long[] targetPixel = new long[2]; 
		boolean hasGps = false;
		boolean hasTarget = false;
		
		public OverlayView(Context context)
		{
			super(context);
			paint.setAntiAlias(true);
		}

		public void setZoom(int zoom)
		{
			// Both cached positions must be recomputed from the stored coordinates whenever the
			// zoom changes, even for a marker that is not set yet.
			gpsPixel = WorldMap.latLonToTile(zoom, gpsLat, gpsLon);
			targetPixel = WorldMap.latLonToTile(zoom, targetLat, targetLon);
		}

		public void setGpsPosition(double latitude, double longitude)
		{
			gpsLat = latitude;
			gpsLon = longitude;
			gpsPixel = WorldMap.latLonToTile(Misc.settings.currMapZoom, gpsLat, gpsLon);
			hasGps = true;
			updateDistanceText();
		}
		
		public void setTargetPosition(double latitude, double longitude)
		{
			targetLat = latitude;
			targetLon = longitude;
			targetPixel = WorldMap.latLonToTile(Misc.settings.currMapZoom, targetLat, targetLon);
			hasTarget = true;
			targetButton.setVisibility(View.VISIBLE);
			distanceText.setVisibility(View.VISIBLE);
			updateDistanceText();
		}
		
		private void updateDistanceText()
		{
			// Nothing is shown until both positions are known; Location.distanceTo gives meters,
			// which formatDistance turns into the configured unit.
			if (hasGps && hasTarget)
			{
				Location gpsLoc = new Location("");
				gpsLoc.setLatitude(gpsLat);
				gpsLoc.setLongitude(gpsLon);
				Location targetLoc = new Location("");
				targetLoc.setLatitude(targetLat);
				targetLoc.setLongitude(targetLon);
			    distanceText.setText(WorldMapFragment.this.getString(R.string.locDistance, Misc.formatDistance(gpsLoc.distanceTo(targetLoc), Misc.settings.measureUnit,true)));				
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			if (mapView == null)
				return;

			if (hasGps)
			{
				// Screen position equals the screen center plus the marker's distance from the
				// centered map pixel, e.g. width 1080, gpsPixel 5000, offset 4800 gives x 740.
				long x = canvas.getWidth()/2 + gpsPixel[0] - mapView.offset[0];
				long y = canvas.getHeight()/2 + gpsPixel[1] - mapView.offset[1];
				// The 50 px margin keeps markers partly outside the edge visible.
				if (x > -50 && x < canvas.getWidth()+50 && y > -50 && y < canvas.getHeight()+50)
				{
					// draw GPS marker
					paint.setStrokeWidth(Misc.dpToPx(1));
					// A translucent fill (alpha 0x33) is drawn first, then an opaque outline in
					// the same color.
					paint.setColor(0x334444cc);
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					canvas.drawCircle(x, y, Misc.dpToPx(12), paint);
					
					paint.setColor(0xff4444cc);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(x, y, Misc.dpToPx(12), paint);
		
					// save/restore limit the rotation to the arrow so the target marker is drawn
					// unrotated.
					canvas.save();
					
					// draw bearing arrow over marker
					if (targetBearing != null)
						canvas.rotate((float)Math.toDegrees(-targetBearing) - (display.getRotation()*90), x, y);
					path.reset();
					path.moveTo(x, y - Misc.dpToPx(10));
					path.lineTo(x + Misc.dpToPx(7), y + Misc.dpToPx(9));
					path.lineTo(x, y + Misc.dpToPx(5));
					path.lineTo(x - Misc.dpToPx(7), y + Misc.dpToPx(9));
					path.close();
					canvas.drawPath(path, paint);
					
					canvas.restore();
				}
			}

			if (hasTarget)
			{
				// draw target
				long x = canvas.getWidth()/2 + targetPixel[0] - mapView.offset[0];
				long y = canvas.getHeight()/2 + targetPixel[1] - mapView.offset[1];
				// The target is the last thing drawn, so returning early here skips nothing else.
				if (x <= -50 || x >= canvas.getWidth()+50 || y <= -50 || y >= canvas.getHeight()+50)
					return;
				
				paint.setStrokeWidth(Misc.dpToPx(1));
				paint.setColor(0x33228822);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawCircle(x, y, Misc.dpToPx(12), paint);
	            
	            paint.setColor(0xff228822);
	            paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(x, y, Misc.dpToPx(3), paint);

				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(x, y, Misc.dpToPx(12), paint);
			}
		}
	}

	public class MapView extends View implements View.OnTouchListener
	{
		public WorldMap worldMap;
		private Paint paint = new Paint();
		/**
		 * Map pixel shown at the view center; kept within 0..mapSize-1 while dragging.
		 */
		long[] offset = new long[2];
		/**
		 * Map width in pixels, 256 per tile times 2^zoom, e.g. zoom 3 gives 2048; as a power of
		 * two it allows wrapping by masking with mapSize-1.
		 */
		long mapSize = 0;
		private double centerLat, centerLon;
		float[] touchDown = new float[2];
		long[] startOffset = new long[2];
		/**
		 * True while the touch has not left a 20 px box around its start; a touch that ends still
		 * true counts as a tap.
		 */
		boolean dragging = false;
		
		public MapView(Context context, double latitude, double longitude)
		{
			super(context);

			worldMap = new WorldMap(context, WorldMapFragment.this);
			setZoom(3);   // initial zoom
			setCenter(latitude, longitude);
			paint.setAntiAlias(true);
			setOnTouchListener(this);
		}

		public void setZoom(int zoom)
		{
			mapSize = 256 << zoom;
			// Keeping centerLat/centerLon and recomputing the offset preserves the view center
			// across zoom changes.
			offset = WorldMap.latLonToTile(zoom, centerLat, centerLon);
			worldMap.setZoom(zoom);
		}

		public void setCenter(double latitude, double longitude)
		{
			centerLat = latitude;
			centerLon = longitude;
			// Converts at the stored zoom, so callers must keep that in step with the zoom passed
			// to setZoom.
			offset = WorldMap.latLonToTile(Misc.settings.currMapZoom, centerLat, centerLon);
		}

		private void updateDragState(float x, float y)
		{
			// stays set only while the touch remains close to where it went down
			if (dragging)
				dragging = (Math.abs(x - touchDown[0]) < 20 && Math.abs(y - touchDown[1]) < 20);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// Any redraw hides the loading bar; tile progress shows it again.
			progressBar.setVisibility(View.GONE);
			worldMap.draw(canvas, offset[0], offset[1]);
		}

		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			boolean handled = true;
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					touchDown[0] = event.getX();
					touchDown[1] = event.getY();
					startOffset[0] = offset[0];
					startOffset[1] = offset[1];
					dragging = true;
				break;

				case MotionEvent.ACTION_MOVE:
					// The map moves opposite to the finger; the mask wraps past the edges, e.g.
					// -10 & 2047 gives 2038 at zoom 3.
					offset[0] = (startOffset[0] - (long)(event.getX() - touchDown[0])) & (mapSize - 1);
					offset[1] = (startOffset[1] - (long)(event.getY() - touchDown[1])) & (mapSize - 1);
					invalidate();
					if (overlayView != null)
						overlayView.invalidate();
					// Any move, even a small one, ends follow mode so location updates stop
					// re-centering the map.
					followGps = false;
					followTarget = false;
					updateDragState(event.getX(), event.getY());
				break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Storing the final center lets later zoom changes keep this spot centered.
					double[] coordinates = WorldMap.tileToLatLon(Misc.settings.currMapZoom, offset[0], offset[1]);
					centerLat = coordinates[0];
					centerLon = coordinates[1];
					if (dragging)
						addGpxWaypoint(touchDown[0] - view.getWidth()/2, touchDown[1] - view.getHeight()/2, startOffset[0], startOffset[1]);
				break;

				default:
					// Other actions return false so they reach other handlers.
					handled = false;
				break;
			}

			return handled;
		}
	}
}
