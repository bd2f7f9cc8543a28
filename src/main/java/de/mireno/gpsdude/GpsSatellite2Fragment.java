/*
 * Draws a compass-style sky plot of the GPS satellites, turned by the device heading and screen
 * rotation, above a horizontal list of per-satellite signal bars. Satellite-status events from
 * SensorHandler.instance refresh a PRN-sorted cache of SatInfo records at most once every two
 * seconds and redraw the plot. Orientation events update the heading and redraw the plot. The plot
 * reads the live GpsStatus on each draw, whereas the list reads only the cache, so a satellite
 * absent from the newest refresh stays listed but greyed out. Tapping the plot opens a context
 * menu that toggles PRN labels and the list, or switches fragments. The toggles and the PRN filter
 * survive recreation through saved state.
 */
package de.mireno.gpsdude;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.lucasr.twowayview.TwoWayView;

public class GpsSatellite2Fragment extends Fragment implements SensorHandler.Listener
{
    /**
     * Device heading in degrees, taken from the first orientation value on each orientation event;
     * it turns the plot so that north points the right way.
     */
    Float azimuth = 0.0f;
    Display display;
    CustomDrawableView drawableView;

    /**
     * PRN of the only satellite to draw, or -1 to draw all of them. It is set from the "prn"
     * argument and kept in saved state.
     */
    int prnFilter = -1;
    boolean showPrn = true;

    TwoWayView satListView;
    /**
     * Earliest time in milliseconds at which the cache may be refreshed again; each refresh pushes
     * it two seconds ahead.
     */
    long lastUpdate = 0;
    /**
     * Counts cache refreshes. A SatInfo whose own updateCount equals this value was seen in the
     * latest refresh.
     */
    int updateCount = 0;

    /**
     * Cached state of one satellite for the list: its PRN, last SNR as an int, fix flag, and the
     * refresh count when it was last seen.
     */
    private class SatInfo
    {
        int prn;
        int snr;
        boolean usedInFix;
        int updateCount;
    }

    /**
     * Kept sorted by ascending PRN, with one entry per PRN. Entries are never removed, so
     * satellites seen earlier remain listed.
     */
    ArrayList<SatInfo> satInfos = new ArrayList<SatInfo>(100);
    boolean showList = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restores the filter and toggles written by onSaveInstanceState; missing toggles default
        // to true.
        if (savedInstanceState != null)
        {
            // Without a saved filter, the field keeps -1 and all satellites are shown.
            if (savedInstanceState.containsKey("SatFilter"))
                prnFilter = savedInstanceState.getInt("SatFilter");
            showPrn = savedInstanceState.getBoolean("ShowPrn", true);
            showList = savedInstanceState.getBoolean("ShowList", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.gps_satellite2_fragment, container, false);

        display = ((WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        drawableView = new CustomDrawableView(v.getContext());

        FrameLayout frame = (FrameLayout)v.findViewById(R.id.sat2Frame);
        frame.addView(drawableView);
        drawableView.setOnCreateContextMenuListener(this);
        // With long clicks off, the context menu opens through the click listener on a normal tap.
        drawableView.setLongClickable(false);
        drawableView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.showContextMenu();
            }
        });

        // Runs before satListView is assigned, so it fills the cache but skips the adapter
        // notification through its null check.
        updateSatellites();

        // create adapter and connect to listview
        satListView = (TwoWayView)v.findViewById(R.id.sat2ListView);
        MySatelliteArrayAdapter adapter = new MySatelliteArrayAdapter(v.getContext(), satInfos);
        satListView.setAdapter(adapter);
        updateListVisibility(v);

        return v;
    }

    /**
     * Adds or removes the list view in the layout to match showList. The fragment keeps its own
     * reference to the list, so a removed list can be added back later.
     */
    private void updateListVisibility(View root)
    {
        RelativeLayout layout = (RelativeLayout)root.findViewById(R.id.sat2Layout);
        if (showList)
        {
            // Skipping the add when the list is already a child avoids adding a view that already
            // has a parent, which Android rejects.
            if (layout.indexOfChild(satListView) < 0)
            {
                layout.addView(satListView);
            }
        }
        else
        {
            layout.removeView(satListView);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        SensorHandler.instance.addListener(this);
        // A "prn" argument sets the filter. Clearing the arguments afterwards keeps every later
        // resume from applying it again over a restored filter.
        Bundle args = getArguments();
        if (args != null)
        {
            prnFilter = args.getInt("prn", -1);
            setArguments(null);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        SensorHandler.instance.removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle args)
    {
        super.onSaveInstanceState(args);
        args.putInt("SatFilter", prnFilter);
        args.putBoolean("ShowPrn", showPrn);
        args.putBoolean("ShowList", showList);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.sat2Options));
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.gps_satellite2_context, menu);
        // The check marks mirror the current toggles each time the menu is built.
        menu.findItem(R.id.sat2_prn).setChecked(showPrn);
        menu.findItem(R.id.sat2_list).setChecked(showList);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.sat2_prn:
                showPrn = !showPrn;
                item.setChecked(showPrn);
                return true;

            case R.id.sat2_list:
                showList = !showList;
                item.setChecked(showList);
                // getView returns the fragment's root, where the list is attached to or detached
                // from the layout.
                updateListVisibility(getView());
                return true;

            case R.id.sat2_details:
            {
                ((MainActivity) getActivity()).showFragment(2, null, true);
            }
            return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    private class CustomDrawableView extends View
    {
        Paint paint = new Paint();
        Path path = new Path();
        int textCenterY;

        public CustomDrawableView(Context context)
        {
            super(context);
            paint.setColor(Color.GREEN);
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        protected void onDraw(Canvas canvas)
        {
            int width = getWidth();
            int height = getHeight();
            int centerX = width / 2;
            int centerY = height / 2;
            int radius;
            float scale = Misc.scaleFactor(width, height);

            // The plot radius is half the smaller side, less a 5 dp margin when there is room. For
            // example, a 600 by 900 px view gives 300 px minus the margin.
            radius = centerX < centerY ? centerX : centerY;
            if (radius > Misc.scaleDpToPx(5.0f, scale))
                radius = (int) (radius - Misc.scaleDpToPx(5.0f, scale));

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Misc.settings.textColor);
            paint.setStrokeWidth(Misc.scaleDpToPx(5.0f, scale));
            canvas.drawCircle(centerX, centerY, radius, paint);

            // draw cross
            paint.setStrokeWidth(Misc.scaleDpToPx(2.0f, scale));
            canvas.drawLine(centerX, centerY - radius, centerX, centerY + radius, paint);
            canvas.drawLine(centerX - radius, centerY, centerX + radius, centerY, paint);

            // draw inner circles
            float delta = radius / 3;
            // delta is a third of the radius, computed by integer division, and the loop draws
            // rings at one and two deltas; with radius 300 the rings lie at 100 and 200. Because
            // the outer circle stands for the horizon and the centre for the zenith, each ring
            // step spans 30 degrees of elevation.
            for (int i = 1; i < 3; i++)
            {
                canvas.drawCircle(centerX, centerY, i * delta, paint);
            }

            // draw 1 dgree scale
            paint.setStrokeWidth(Misc.scaleDpToPx(1.0f, scale));
            path.reset();
            // A small bracket, one delta long, under the lower left of the circle serves as the
            // scale bar, with its label drawn just above it.
            path.moveTo(centerX - radius, centerY + radius - Misc.scaleDpToPx(3.0f, scale));
            path.lineTo(centerX - radius, centerY + radius);
            path.lineTo(centerX - radius + delta, centerY + radius);
            path.lineTo(centerX - radius + delta, centerY + radius - Misc.scaleDpToPx(3.0f, scale));
            canvas.drawPath(path, paint);

            // draw text 1 degree scale
            paint.setTextSize(delta * 0.25f);
            canvas.drawText(getString(R.string.sat2DegreeMeasure), centerX - radius + delta / 2, centerY + radius - Misc.scaleDpToPx(8.0f, scale), paint);

            // Rotation in degrees that turns the plot against the heading and screen rotation.
            // getRotation returns 0 to 3 quarter turns, so a heading of 30 with rotation 1 gives
            // -120.
            float correction = -azimuth - display.getRotation() * 90;
            canvas.rotate(correction, centerX, centerY);

            // draw text N
            paint.setColor(0xff5555cc);
            paint.setTextSize(delta * 0.4f);
            canvas.drawText("N", centerX, centerY - radius + delta * 0.4f, paint);
            paint.setTextSize(delta * 0.25f);
            // The vertical centre of a digit is measured once at the label text size and cached.
            // It is negative because glyphs rise above the baseline, so subtracting it below
            // centres each label on its dot.
            if (textCenterY == 0)
            {
                Rect b = new Rect();
                paint.getTextBounds("8", 0, 1, b);
                textCenterY = b.centerY();
            }

            GpsStatus gpsStatus = SensorHandler.instance.getGpsStatus();
            if (gpsStatus != null)
            {
                for (GpsSatellite sat : gpsStatus.getSatellites())
                {
                    // With a filter set, only the satellite with that PRN is drawn.
                    if ((prnFilter >= 0) && (sat.getPrn() != prnFilter))
                        continue;

                    float sat_radius = 0;
                    // Elevation maps linearly to distance from the centre: 90 degrees at the
                    // centre and 0 on the outer circle. For example, 45 degrees with radius 300
                    // gives 150 px. Values outside 0 to below 90 leave the satellite at the
                    // centre.
                    if (sat.getElevation() >= 0 && sat.getElevation() < 90)
                    {
                        sat_radius = radius * (90 - sat.getElevation()) / 90;
                    }

                    // Each satellite is drawn by rotating the canvas by its azimuth and placing
                    // the dot straight up from the centre. Save and restore undo this rotation
                    // before the next satellite.
                    canvas.save();
                    canvas.rotate(sat.getAzimuth(), centerX, centerY);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setColor(sat.usedInFix() ? 0xff338833 : 0xff883333);
                    canvas.drawCircle(centerX, centerY - sat_radius, delta / 5, paint);
                    if (showPrn)
                    {
                        paint.setColor(Color.WHITE);

                        // keep the PRN label upright
                        canvas.rotate(-(sat.getAzimuth() + correction), centerX, centerY - sat_radius);
                        // The rotation around the dot just before this cancels both the azimuth
                        // and correction turns, so the PRN reads upright on screen.
                        canvas.drawText("" + sat.getPrn(), centerX, centerY - sat_radius - textCenterY, paint);
                    }
                    canvas.restore();
                }
            }
        }
    }

    @Override
    public void onEvent(int what, Bundle data)
    {
        switch (what)
        {
            case 1: // GPS event
                // A status event refreshes the cache only when the throttle allows, but it redraws
                // the plot every time, since the plot reads the live status.
                if (data.getInt("gpsevent") == android.location.GpsStatus.GPS_EVENT_SATELLITE_STATUS)
                {
                    updateSatellites();
                    drawableView.invalidate();
                }
                break;
            case 3: // orientation changed
                // Converts the first orientation value from radians to degrees and uses it as the
                // heading.
                azimuth = (float) Math.toDegrees(SensorHandler.instance.getOrientation()[0]);
                drawableView.invalidate();
                break;
        }
    }

    private void updateSatellites()
    {
		  	  /* Update Satellite Data */
        GpsStatus gpsStatus = SensorHandler.instance.getGpsStatus();

        if (gpsStatus != null)
        {
            long now = System.currentTimeMillis();
            // Refreshes only once the two-second hold set by the previous refresh has passed;
            // events in between leave the cache and list unchanged.
            if (now >= lastUpdate)
            {
                lastUpdate = now + 2000;
                // Bumping the counter before the loop stamps every satellite in this status with
                // the new value, which marks all others as stale.
                ++updateCount;
                for (GpsSatellite sat : gpsStatus.getSatellites())
                {
                    updateSatInfo(sat.getPrn(), (int) sat.getSnr(), sat.usedInFix(), updateCount);
                }

                if (satListView != null)
                    ((MySatelliteArrayAdapter)satListView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Inserts or updates the record for prn while keeping satInfos sorted, because the scan stops
     * at the first equal or larger PRN. With PRNs 3, 7 and 12 and a new PRN 9, the loop breaks at
     * index 2 and the new entry goes there. A PRN larger than all others leaves i at the size, so
     * the entry is appended.
     */
    private void updateSatInfo(int prn, int snr, boolean inFix, int updateCount)
    {
        SatInfo satInfo = null;
        int i = 0;
        for (i = 0; i < satInfos.size(); i++)
        {
            if (satInfos.get(i).prn > prn)
                break;
            if (satInfos.get(i).prn == prn)
            {
                satInfo = satInfos.get(i);
                break;
            }
        }

        if (satInfo == null)
        {
            satInfo = new SatInfo();
            satInfo.prn = prn;
            satInfos.add(i, satInfo);
        }

        satInfo.snr = snr;
        satInfo.usedInFix = inFix;
        satInfo.updateCount = updateCount;
    }

    private class MySatelliteArrayAdapter extends ArrayAdapter<SatInfo> {
        private final Context context;
        private final ArrayList<SatInfo> satInfos;

        public MySatelliteArrayAdapter(Context context, ArrayList<SatInfo> satInfos) {
            super(context, R.layout.gps_satellite2_listrow, satInfos);
            this.context = context;
            this.satInfos = satInfos;
        }

        @Override

        public View getView(int position, View convertView, ViewGroup parent) {
            // ViewHolder Pattern
            MySatHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.gps_satellite2_listrow, parent, false);
                holder = new MySatHolder();

                holder.prnText = (TextView) convertView.findViewById(R.id.sat2PrnNo);
                holder.signalBar = (ProgressBar) convertView.findViewById(R.id.sat2Snr);

                convertView.setTag(holder);
            }
            else {
                holder = (MySatHolder) convertView.getTag();
            }

            holder.prnText.setText(""+satInfos.get(position).prn);
            // Satellites from the latest refresh show their fix colour and SNR. Stale ones are
            // greyed out with an empty bar.
            if (satInfos.get(position).updateCount == updateCount) {
                holder.prnText.setTextColor(satInfos.get(position).usedInFix ? 0xff338833 : 0xff883333);
                holder.signalBar.setProgress(satInfos.get(position).snr);
            }
            else {
                holder.prnText.setTextColor(Color.GRAY);
                holder.signalBar.setProgress(0);
            }

            return convertView;
        }
    }

    private class MySatHolder
    {
        TextView prnText;
        ProgressBar signalBar;
    }


}
