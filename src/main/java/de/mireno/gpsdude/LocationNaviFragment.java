/*
 * Shows the direction and distance from the current position to one target location. onCreateView
 * reads the target from the fragment arguments and adds a CustomDrawableView to the frame.
 * onResume registers with SensorHandler.instance, whose callbacks into onEvent update the shared
 * distance, bearing and heading fields and invalidate the views. onDraw reads those fields. It
 * rotates the canvas against the heading and the display rotation, then by the bearing, and plots
 * the target as a dot whose distance from the center follows a scale it picks automatically.
 */
package de.mireno.gpsdude;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LocationNaviFragment extends Fragment implements SensorHandler.Listener {

	// References to widgets
	CustomDrawableView drawableView;
	/**
	 * Used in onDraw to add the screen rotation to the canvas rotation.
	 */
	Display display;
	TextView locationNameView;
	TextView distanceView;
	// Location data
	String locationName = "";
	/**
	 * onEvent copies the handler's fix into currentLocation with set, so removing the altitude
	 * here does not touch the shared Location object.
	 */
	Location currentLocation = new Location("gps");
	Location targetLocation = new Location("gps");
	/**
	 * distance is in meters and bearing in degrees east of true north, both written by event 2.
	 * heading is in degrees, converted by event 3 from the first orientation value, which is in
	 * radians.
	 */
	Float distance = 0.0f;
	Float bearing = 0.0f;
	Float heading = 0.0f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.location_navi_fragment, container, false);

		// Get the current display to reflect screen orientation changes
		display = ((WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// widget references
		locationNameView = (TextView) view.findViewById(R.id.loc_name);
		distanceView = (TextView) view.findViewById(R.id.loc_dist);

		// init target from arguments
		Bundle arguments = getArguments();
		// Without arguments the name stays empty and the target stays at latitude and longitude 0.
		if (arguments != null) {
			locationName = arguments.getString("name");
			locationNameView.setText(locationName);
			targetLocation.setLatitude(arguments.getDouble("lat"));
			targetLocation.setLongitude(arguments.getDouble("lon"));
		}

		// instantiate compass view
		drawableView = new CustomDrawableView(view.getContext());
		FrameLayout frame = (FrameLayout)view.findViewById(R.id.naviFrame);
		frame.addView(drawableView);

		return view;
	}

	// Start listening for sensor events
	@Override
	public void onResume() {
		super.onResume();
		// Registering here and removing in onPause means callbacks arrive only while the fragment
		// is resumed.
		SensorHandler.instance.addListener(this);

		// Draws at once from the last known fix instead of waiting for the next location update.
		if (SensorHandler.instance.getLocation()!=null)
			onEvent(2, null);
	}

	// Stop listening for sensor events
	@Override
	public void onPause() {
		super.onPause();
		SensorHandler.instance.removeListener(this);
	}

	@Override
	public void onEvent(int event, Bundle values) {
		switch (event) {

		case 2: 
			currentLocation.set(SensorHandler.instance.getLocation());
			currentLocation.removeAltitude();
			// Both the distance text and the dot in onDraw are computed from these two values.
			distance = currentLocation.distanceTo(targetLocation);
			bearing = currentLocation.bearingTo(targetLocation);

			distanceView.setText(getString(R.string.locDistance, 
					Misc.formatDistance(distance, Misc.settings.measureUnit, true)));
			distanceView.invalidate();
			drawableView.invalidate();
			break;

		case 3:
			// Only the heading changes here, so only the compass view is redrawn.
			heading = (float) Math.toDegrees(SensorHandler.instance.getOrientation()[0]);
			drawableView.invalidate();
			break;

		}
	}

	private class CustomDrawableView extends View {

		Paint paint = new Paint();
		Path path = new Path();
		/**
		 * Each table lists distance thresholds in its own unit, largest first. For each index,
		 * scaleLabels holds the number printed on the scale bar: in the small unit when the
		 * threshold is below 1000, in the large unit otherwise.
		 */
		int[] metricScales = {500000, 100000, 50000, 10000, 5000, 1000, 500, 100, 50, 0};
		int[] footScales = {2640000, 528000, 264000, 52800, 26400, 1000, 500, 100, 50, 0};
		int[] yardScales = {880000, 176000, 88000, 17600, 8800, 1000, 500, 100, 50, 0};
		int[] scaleLabels = {100, 100, 20, 10, 2, 1, 200, 100, 20, 10};

		public CustomDrawableView(Context context) {
			super(context);
			paint.setColor(Color.GREEN);
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.CENTER);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int displayWidth = getWidth();
			int displayHeight = getHeight();
			int centerX = displayWidth / 2;
			int centerY = displayHeight / 2;
			float screenScale = Misc.scaleFactor(displayWidth, displayHeight);
			int radius;
			int[] scales;
			int[] labels;
			String scaleLabel = "";
			if (centerX < centerY) radius = centerX;
			else radius = centerY;
			// radius is the smaller half side minus a 5 dp margin, so the 5 dp wide outer ring is
			// not clipped.
			if (radius > Misc.scaleDpToPx(5.0f, screenScale)) radius -= Misc.scaleDpToPx(5.0f, screenScale);

			// Draw base circle
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Misc.settings.textColor);
			paint.setStrokeWidth(Misc.scaleDpToPx(5.0f, screenScale));
			canvas.drawCircle(centerX, centerY, radius, paint);
			paint.setStrokeWidth(Misc.scaleDpToPx(1.0f, screenScale));
			canvas.drawLine(centerX, centerY - radius, centerX, centerY + radius, paint);
			canvas.drawLine(centerX - radius, centerY, centerX + radius, centerY, paint);
			// step is one fifth of the radius: the inner rings are spaced by it, and the scale bar
			// is one step wide.
			int step = radius / 5;
			for (int r = 1; r < 5; r++) {
				canvas.drawCircle(centerX, centerY, r * step, paint);
			}

			// Draw scale
			float distanceScreen = distance;
			// distance is in meters. Unit 2 divides it by the meters per foot and unit 3 by the
			// meters per yard, so it can be compared with the matching table.
			switch (Misc.settings.measureUnit) {
			case 2:
				scales = footScales;
				labels = new int[] {R.string.measFootScale, R.string.measMilesScale};
				distanceScreen = distance / 0.3048f;
				break;
			case 3:
				scales = yardScales;
				labels = new int[] {R.string.measYardScale, R.string.measMilesScale};
				distanceScreen = distance / 0.9144f;
				break;
			default:
				scales = metricScales;
				labels = new int[] {R.string.measMetersScale, R.string.measKmScale};
			}

			// Picks the first threshold the distance exceeds, or the last entry, and maps the
			// previous threshold to the full radius. Example, metric at 3000 m: index 5 (1000) is
			// the first one exceeded, so the dot sits at 3000*radius/5000 = 0.6 radius, and the
			// label is 1 km, one step of a 5000 m radius. At 0 m, index 9 is taken: the full
			// radius is 50 m and the label reads 10 m.
			for (int i = 0; i < scales.length; i++) {
				if (distanceScreen > scales[i] || i == scales.length-1) {
					// Beyond the largest threshold the dot is pinned to the outer circle.
					if (i==0) 
						distanceScreen = radius;
					else
						distanceScreen = distanceScreen * radius / scales[i-1];
					if (scales[i] < 1000) 
						scaleLabel = getString(labels[0], scaleLabels[i]);
					else
						scaleLabel = getString(labels[1], scaleLabels[i]);
					break;
				}
			}

			// The scale bar is one step wide at the lower left of the circle, with its label
			// centered above it.
			path.reset();
			path.moveTo(centerX - radius, centerY+radius-Misc.scaleDpToPx(3.0f, screenScale));
			path.lineTo(centerX - radius, centerY+radius);
			path.lineTo(centerX - radius + step, centerY+radius);
			path.lineTo(centerX - radius + step, centerY+radius-Misc.scaleDpToPx(3.0f, screenScale));
			canvas.drawPath(path, paint);
			paint.setTextSize(step * 0.4f);
			canvas.drawText(scaleLabel, centerX - radius + (float)step/2.0f, centerY+radius-Misc.scaleDpToPx(8.0f, screenScale), paint);

			// Rotate drawable using the orientation and the rotation of the display
			canvas.rotate(-heading - display.getRotation()*90, centerX, centerY);
			// The canvas is now turned by minus the heading and minus the display's quarter turns
			// (getRotation times 90 degrees), so the N drawn here points north.
			paint.setColor(0xff5555cc);
			paint.setTextSize(0.75f * step);
			canvas.drawText("N", centerX, centerY - radius + 0.75f * step, paint);

			// draw bearing
			canvas.rotate(bearing, centerX, centerY);
			// With the extra rotation by bearing, the dot drawn distanceScreen above the center
			// lies in the direction of the target.
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(0xff338833);
			canvas.drawCircle(centerX, centerY - distanceScreen, (float) step / 3.0f, paint);
		}

	}

}
