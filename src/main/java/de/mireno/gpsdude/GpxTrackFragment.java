/*
 * Shows one stored route or track from GpxListHandler's list as a scaled drawing with a movable
 * waypoint marker. onCreate loads the entry's points from the database into a TrackEntry, with
 * bounds, segment distance and one colour per segment. onCreateView stacks two views in a frame.
 * CustomDrawableView draws the segments and writes each waypoint's screen x/y. OverlayView reads
 * those coordinates to draw a dot at the seek bar's waypointIndex. The track view is added first,
 * so in each frame draw it sets the coordinates before the overlay uses them. The context menu
 * hands the chosen waypoint's coordinates to MainActivity.
 */
package de.mireno.gpsdude;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class GpxTrackFragment extends Fragment {

    /**
     * x/y are screen pixels written by buildPaths; lon may already be shifted by ±360 in
     * unwrapLongitude; colorIndex indexes segmentColors.
     */
    private class Waypoint {
        float x;
        float y;
        double lat;
        double lon;
        int    segment;
        int    colorIndex;
    }

    /**
     * type is 1 for a route and 2 for a track; totalCount holds the entry's segment count,
     * pointCount the rows read, and distance the metres summed inside segments.
     */
    private class TrackEntry {
        int type;
        String name;
        String description;
        int totalCount;
        int pointCount;
        double minLon;
        double maxLon;
        double minLat;
        double maxLat;
        double distance;
        ArrayList<Waypoint> waypoints;
    }

    /**
     * Redrawn alone when the seek bar moves, reusing the x/y that the last track draw stored in
     * the waypoints.
     */
    public class OverlayView extends View {
        Paint paint = new Paint();

        public OverlayView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // waypointIndex only comes from the seek bar, so this guard mainly covers a waypoint
            // entry without a track or an empty waypoint list, where nothing is drawn.
            if ((track != null) && (track.waypoints.size() > waypointIndex)) {
                Waypoint waypoint = track.waypoints.get(waypointIndex);
                paint.setColor(segmentColors.get(waypoint.colorIndex));
                float scaleFactor = Misc.scaleFactor(canvas.getWidth(), canvas.getHeight());
                canvas.drawCircle(waypoint.x, waypoint.y, Misc.scaleDpToPx(7, scaleFactor), paint);
                // The label is 1-based, so waypointIndex 0 shows "1".
                indexView.setText(String.format("%d", waypointIndex + 1));
            }
        }
    }

    public class CustomDrawableView extends View {
        Paint paint = new Paint();

        public CustomDrawableView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
        }

        /**
         * Paths are rebuilt on every draw, so a change in view size rescales the track and
         * refreshes every waypoint's x/y.
         */
        protected void onDraw(Canvas canvas) {
            paths = buildPaths(canvas.getWidth(), canvas.getHeight());
            if (paths != null) {
                float scaleFactor = Misc.scaleFactor(canvas.getWidth(), canvas.getHeight());
                paint.setStrokeWidth(Misc.scaleDpToPx(2, scaleFactor));

                // Paths and colours are both added in waypoint order, each time the segment
                // differs from the previous point's, so the nth path gets the nth colour.
                int segment = 0;
                for (Path path : paths) {
                    paint.setColor(segmentColors.get(segment++));
                    canvas.drawPath(path, paint);
                }
            }
        }
    }

    private int trackIndex;
    private TrackEntry track;

    private ArrayList<Path> paths;
    /**
     * Filled by loadTrack, one entry per run of equal segment numbers.
     */
    private ArrayList<Integer> segmentColors;

    private View trackView;
    private View overlayView;
    private TextView infoView;
    private TextView indexView;
    private SeekBar seekBar;
    private ImageButton menuButton;
    /**
     * 0-based index into track.waypoints, set only from the seek bar.
     */
    private int waypointIndex;

    /**
     * Pixels left free on each side of the drawing.
     */
    private final int margin = 5;
    /**
     * The first six segments take these colours in order; every later segment gets a random opaque
     * colour.
     */
    private final int[] palette = new int[] {Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.GRAY, Color.MAGENTA};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The "index" argument is a position in GpxListHandler's entry list; loadTrack returns
            // null for a waypoint entry (type 0).
            trackIndex = getArguments().getInt("index");
            track = loadTrack(trackIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gpxtrack_fragment, container, false);

        infoView = (TextView)v.findViewById(R.id.textView);
        indexView = (TextView)v.findViewById(R.id.textView2);
        trackView = new CustomDrawableView(v.getContext());
        FrameLayout frame = (FrameLayout)v.findViewById(R.id.gpxTrackFrame);
        frame.addView(trackView);
        overlayView = new OverlayView(v.getContext());
        frame.addView(overlayView);

        seekBar = (SeekBar)v.findViewById(R.id.seekBar);
        // One seek step per waypoint; with no track the range collapses to 0.
        seekBar.setMax((track != null) ? track.waypoints.size() - 1 : 0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress < track.waypoints.size()) {
                    waypointIndex = progress;
                    overlayView.invalidate();
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        menuButton = (ImageButton)v.findViewById(R.id.imageButton);
        // A plain click opens the context menu; turning off long-click means a long press no
        // longer opens it.
        menuButton.setOnCreateContextMenuListener(this);
        menuButton.setLongClickable(false);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.showContextMenu();
            }
        });


        if ((track != null) && (track.type != 0)) {   // 0 -> waypoint
            final int formatId = (track.type == 1) ? R.string.trkRouteInfoText : R.string.trkTrackInfoText;        // 1 -> route, 2 -> track
            // A non-empty description goes on its own line below the name.
            final String description = track.description.equals("") ? "" : "\n" + track.description;
            // Format arguments in order: name, description, point count, segment count and the
            // formatted total distance.
            final String infoString = getString(formatId, track.name, description, track.pointCount, track.totalCount, Misc.formatDistance(track.distance, Misc.settings.measureUnit, true));
            infoView.setText(infoString);
        }

        return v;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)  {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Show waypoint on");
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.gpx_track_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu acts on the waypoint the seek bar currently points at.
        if ((track != null) && (track.waypoints.size() > 0)) {
            Waypoint waypoint = track.waypoints.get(waypointIndex);
            Bundle locationBundle = new Bundle();
            locationBundle.putDouble("lat", waypoint.lat);
            locationBundle.putDouble("lon", waypoint.lon);

            switch (item.getItemId()) {
                // loc_map passes only lat and lon to MainActivity fragment 1; loc_navi also adds
                // the track name and opens fragment 5.
                case R.id.loc_map:
                    ((MainActivity) getActivity()).showFragment(1, locationBundle, true);
                    return true;
                case R.id.loc_navi:
                    locationBundle.putString("name", track.name);
                    ((MainActivity) getActivity()).showFragment(5, locationBundle, true);
                    return true;
            }
        }
        // Unknown items, or no track or points, fall through to the default handling.
        return super.onContextItemSelected(item);
    }

    /**
     * Fits the bounding box into the view minus margins. Using the smaller of the two scale
     * factors keeps the aspect ratio, and dx/dy push the drawing in along the spare axis. Example:
     * 200x100 px, lat span 0.01, lon span 0.02 gives factorLat 90/0.01 = 9000 and factorLon
     * 190/0.02 = 9500. So factor is 9000, dy = 0 + 5 = 5 and dx = (200 − 200·9000/9500)/2 + 5 ≈
     * 10.3.
     */
    private ArrayList<Path> buildPaths(float width, float height) {
        ArrayList<Path> paths = null;

        if ((track != null) && (track.pointCount != 0)) {
            double factorLat = (height - 2 * margin) / absDiff(track.maxLat, track.minLat);
            double factorLon = (width - 2 * margin) / absDiff(track.maxLon, track.minLon);
            double factor = (factorLat <= factorLon) ? factorLat : factorLon;
            // With no span at all, as for a single point, any finite factor puts the points at
            // the centre.
            if (Double.isInfinite(factor)) factor = 1;
            float dx = (float)(width - width * factor / factorLon) / 2 + margin;
            float dy = (float)(height - height * factor / factorLat) / 2 + margin;

            Path actPath = null;
            Waypoint lastWaypoint = null;
            // count is the 1-based position of the current waypoint, so get(count) is the next
            // one.
            int count = 1;

            paths = new ArrayList<Path>();
            for(Waypoint waypoint : track.waypoints) {
                // x grows eastward from minLon; y grows downward from maxLat because screen y
                // points down.
                waypoint.x = (float)((track.minLon - waypoint.lon) * -factor) + dx;
                waypoint.y = (float)((waypoint.lat - track.maxLat) * -factor) + dy;

                // The first point of the track and of each new segment starts its own path.
                if ((lastWaypoint == null) || (lastWaypoint.segment != waypoint.segment)) {
                    actPath = new Path();
                    actPath.moveTo(waypoint.x, waypoint.y);
                    paths.add(actPath);
                } else {
                    // points closer than 3 px to the previous one are skipped, except a segment's last point
                    boolean last = (count == track.waypoints.size()) || (waypoint.segment != track.waypoints.get(count).segment);
                    if (last || (floatAbsDiff(waypoint.x,lastWaypoint.x) >= 3.0f) || (floatAbsDiff(waypoint.y,lastWaypoint.y) >= 3.0f)) {
                        actPath.lineTo(waypoint.x, waypoint.y);
                    } else {
                        // A skipped point keeps its x/y for the overlay. lastWaypoint stays the
                        // last drawn point, so the 3 px test measures from the line's end, not the
                        // skipped point.
                        waypoint = lastWaypoint;
                    }
                }

                count++;
                lastWaypoint = waypoint;
            }
        }

        return paths;
    }

    /**
     * Returns null for a waypoint entry. Otherwise it reads every row of the entry and, as a side
     * effect, replaces segmentColors. The bounds, distance and colour steps below all rely on
     * lastWaypoint being the previous row.
     */
    private TrackEntry loadTrack(int index) {
        GpxListHandler handler = GpxListHandler.instance;
        GpxListHandler.GpxData track = handler.getEntries().get(index);
        TrackEntry trackEntry = null;

        if (track.type != 0) {   // 0 -> waypoint
            trackEntry = new TrackEntry();
            trackEntry.type = track.type;
            trackEntry.name = track.name;
            trackEntry.description = track.description;
            trackEntry.totalCount = track.segmentCount;
            trackEntry.pointCount = 0;
            trackEntry.distance = 0.0;
            trackEntry.waypoints = new ArrayList<Waypoint>();

            segmentColors = new ArrayList<Integer>();
            Random random = new Random();

            float[] dist = new float[1];
            handler.openDatabase(true);
            Cursor cursor = handler.rawQuery("SELECT lat, lon, seg FROM waypoints WHERE entryid=" + track.id, null);
            if (cursor.moveToFirst()) {
                Waypoint lastWaypoint = null;
                do {
                    Waypoint waypoint = new Waypoint();
                    waypoint.lat = cursor.getDouble(0);
                    waypoint.lon = cursor.getDouble(1);
                    waypoint.segment = cursor.getInt(2);
                    // Longitude is unwrapped before bounds and distance, so a track crossing ±180°
                    // stays one continuous span.
                    trackEntry.waypoints.add(unwrapLongitude(waypoint, lastWaypoint));
                    trackEntry.pointCount++;
                    updateBounds(trackEntry, waypoint, lastWaypoint);
                    // Distances are summed only within a segment; the gap between segments is not
                    // counted.
                    if ((lastWaypoint != null) && (waypoint.segment == lastWaypoint.segment)) {
                        Location.distanceBetween(waypoint.lat, waypoint.lon, lastWaypoint.lat, lastWaypoint.lon, dist);
                        trackEntry.distance += dist[0];
                    }
                    if ((lastWaypoint == null) || (waypoint.segment != lastWaypoint.segment)) {
                        int color = (segmentColors.size() < palette.length) ? palette[segmentColors.size()] : Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
                        segmentColors.add(color);
                    }
                    // Every point of a segment refers to the colour added at that segment's first
                    // point.
                    waypoint.colorIndex = segmentColors.size() - 1;
                    lastWaypoint = waypoint;
                } while (cursor.moveToNext());
            }
            cursor.close();
            handler.closeDatabase();
        }

        return trackEntry;
    }

    /**
     * Moves a longitude by 360 when it jumps 180° or more from the previous, already shifted one.
     * Example: previous 179.5, current −179.8 differ by 359.3, so the current becomes 180.2. A
     * later −179.5 compared with 180.2 becomes 180.5. The passed object is changed and returned.
     */
    private Waypoint unwrapLongitude(Waypoint unwrapWaypoint, Waypoint preWaypoint) {
        if ((preWaypoint != null) && (absDiff(unwrapWaypoint.lon, preWaypoint.lon) >= 180.0)) {
            if (preWaypoint.lon >= 0) {
                unwrapWaypoint.lon += 360.0;
            } else {
                unwrapWaypoint.lon -= 360.0;
            }
        }
        return unwrapWaypoint;
    }

    private double absDiff(double a, double b) {
        return (a < b) ? b - a : a - b;
    }

    private float floatAbsDiff(float a, float b) {
        return (a < b) ? b - a : a - b;
    }

    /**
     * The first point sets all four bounds. After that a value cannot be both below the minimum
     * and above the maximum, so else-if is enough.
     */
    private void updateBounds(TrackEntry trackEntry, Waypoint actWaypoint, Waypoint lastWaypoint) {
        if (lastWaypoint == null) {
            trackEntry.minLon = trackEntry.maxLon = actWaypoint.lon;
            trackEntry.maxLat = trackEntry.minLat = actWaypoint.lat;
        } else {
            if (actWaypoint.lon < trackEntry.minLon) {
                trackEntry.minLon = actWaypoint.lon;
            } else if (actWaypoint.lon > trackEntry.maxLon) {
                trackEntry.maxLon = actWaypoint.lon;
            }
            if (actWaypoint.lat > trackEntry.maxLat) {
                trackEntry.maxLat = actWaypoint.lat;
            } else if (actWaypoint.lat < trackEntry.minLat) {
                trackEntry.minLat = actWaypoint.lat;
            }
        }
    }
}
