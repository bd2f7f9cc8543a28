/*
 * Shows every satellite in the current GPS status as one list row, with its PRN, azimuth,
 * elevation, almanac, ephemeris and fix flags and signal-to-noise ratio. The fragment owns one
 * satellite list that its adapter also reads, so a refresh clears and refills that list in place
 * and then notifies the adapter. A refresh runs once on resume, then on each satellite-status GPS
 * event delivered while the fragment is registered with SensorHandler.instance. It unregisters on
 * pause.
 */
package de.mireno.gpsdude;

import android.app.Activity;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class GpsSatellite1Fragment extends Fragment implements SensorHandler.Listener
{
    /**
     * Shared with the adapter by reference. updateSatellites changes it in place rather than
     * replacing it, so the adapter keeps seeing the current data.
     */
    ArrayList<GpsSatellite> satellites = new ArrayList<GpsSatellite>();
    ListView satList;

    public class MySatelliteArrayAdapter extends ArrayAdapter<GpsSatellite> {
        private final Context context;
        private final ArrayList<GpsSatellite> satellites;

        public MySatelliteArrayAdapter(Context context, ArrayList<GpsSatellite> satellites) {
            super(context, R.layout.gps_satellite_listrow, satellites);
            this.context = context;
            this.satellites = satellites;
        }

        @Override

        public View getView(int position, View convertView, ViewGroup parent) {
            // ViewHolder Pattern
            MySatHolder holder;
            // A recycled row already carries its holder as its tag, so the findViewById lookups
            // run only when a row is first inflated.
            if (convertView == null) {

                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.gps_satellite_listrow, parent, false);
                holder = new MySatHolder();

                holder.prnText = (TextView) convertView.findViewById(R.id.textSatPrn);
                holder.infoText = (TextView) convertView.findViewById(R.id.textSatInformation);
                holder.noiseBar = (ProgressBar) convertView.findViewById(R.id.barSatNoise);

                convertView.setTag(holder);
            }
            else {

                holder = (MySatHolder) convertView.getTag();
            }

            holder.prnText.setText(getString(R.string.satPrn, satellites.get(position).getPrn()));
            // Green text marks a satellite used in the current fix, red one that is not.
            holder.prnText.setTextColor(satellites.get(position).usedInFix() ? 0xff338833 : 0xff883333);
            holder.infoText.setText(getString(R.string.satInformation,
                    satellites.get(position).getAzimuth(),
                    satellites.get(position).getElevation(),
                    getString (satellites.get(position).hasAlmanac() ? R.string.yes : R.string.no),
                    getString(satellites.get(position).hasEphemeris() ? R.string.yes : R.string.no),
                    getString (satellites.get(position).usedInFix() ? R.string.yes : R.string.no),
                    satellites.get(position).getSnr()));
            // The SNR float is truncated to an int for the progress bar, e.g. 27.8 becomes 27.
            holder.noiseBar.setProgress((int)satellites.get(position).getSnr());

            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.gps_satellite1_fragment, container, false);

        satList = (ListView) v.findViewById(android.R.id.list);

        MySatelliteArrayAdapter adapter = new MySatelliteArrayAdapter(v.getContext(), satellites);

        // Assign adapter to ListView
        satList.setAdapter(adapter);
        // When the satellite list is empty, the ListView hides itself and shows this view instead.
        View emptyView =  v.findViewById(android.R.id.empty);

        satList.setEmptyView(emptyView);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Filling the list before registering shows data at once instead of waiting for the next
        // status event. satList already exists because onCreateView runs before onResume.
        updateSatellites();
        SensorHandler.instance.addListener(this);
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // Unregistering stops onEvent from updating the list while the fragment is not in the
        // foreground.
        SensorHandler.instance.removeListener(this);
    }


    @Override
    public void onEvent(int what, Bundle data)
    {
        switch (what)
        {
            case 1: // GPS event
                // Only satellite-status events change the list; other GPS events under code 1 are
                // ignored.
                if (data.getInt("gpsevent") == android.location.GpsStatus.GPS_EVENT_SATELLITE_STATUS)
                {
                    updateSatellites();
                }
                break;
        }
    }

    private void updateSatellites()
    {
		  	  /* Update Satellite Data */
        GpsStatus gpsStatus = SensorHandler.instance.getGpsStatus();

        // With no status yet, the previous rows stay on screen.
        if (gpsStatus != null)
        {
            satellites.clear();
            for (GpsSatellite sat : gpsStatus.getSatellites())
            {
                satellites.add(sat);
            }
            ((MySatelliteArrayAdapter)satList.getAdapter()).notifyDataSetChanged();
        }
    }

    private class MySatHolder
    {
        TextView prnText;
        TextView infoText;
        ProgressBar noiseBar;
    }
}
