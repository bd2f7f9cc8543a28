/*
 * Lists the current GPS fix and satellite counts as name/value rows in a ListView. onCreate picks
 * either the latitude/longitude label set or the UTM label set and creates one row per label with
 * "-" as its value. These rows back a SimpleAdapter. On resume, on type 1 events that carry a
 * satellite-status gpsevent, and on type 2 events, the rows are rewritten in place and the adapter
 * is notified. Two buttons save the fix as a GPX location or copy the coordinates, and they are
 * enabled on the first fix.
 */
package de.mireno.gpsdude;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class GpsInfoFragment extends Fragment
    implements SensorHandler.Listener {

    ListView listView;
    boolean buttonsEnabled = false;
    Button saveLocationButton;
    Button clipboardButton;
    DateFormat dateFormat;

    /**
     * The key is the row index and the value a string resource. updateRow uses the key as an index
     * into rows, and the click handler uses the row position with valueAt, so the keys must run
     * from 0 to size-1 in order.
     */
    SparseArray<Integer> metricLabels = new SparseArray<Integer>() {
        {
            put(0, R.string.gpsLatitude);
            put(1, R.string.gpsLongitude);
            put(2, R.string.gpsAltitude);
            put(3, R.string.gpsAccuracy);
            put(4, R.string.gpsTime);
            put(5, R.string.gpsSpeed);
            put(6, R.string.gpsBearing);
            put(7, R.string.gpsSatellites);
        }
    };
    /**
     * Zone, easting and northing replace latitude and longitude, so every later row moves down by
     * one.
     */
    SparseArray<Integer> utmLabels = new SparseArray<Integer>() {
        {
            put(0, R.string.gpsUTMZone);
            put(1, R.string.gpsUTMEasting);
            put(2, R.string.gpsUTMNorthing);
            put(3, R.string.gpsAltitude);
            put(4, R.string.gpsAccuracy);
            put(5, R.string.gpsTime);
            put(6, R.string.gpsSpeed);
            put(7, R.string.gpsBearing);
            put(8, R.string.gpsSatellites);
        }
    };
    /**
     * Chosen once in onCreate; updateRow ignores any label that is not in it.
     */
    SparseArray<Integer> activeLabels;

    /**
     * The adapter holds this list, so rows are edited in place and never replaced.
     */
    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
    UTM utm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // geoFormat 4 selects the UTM set; any other value selects the latitude/longitude set.
        this.activeLabels = Misc.settings.geoFormat != 4 ? metricLabels : utmLabels;
        for (int i = 0; i < this.activeLabels.size(); i++)
            this.addRow(this.activeLabels.valueAt(i), "-");

        // A single UTM object, refilled by setLatLon for each fix.
        this.utm = new UTM(0, 0);

        this.dateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, Locale.getDefault());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gps_info_fragment, container, false);

        SimpleAdapter adapter = new SimpleAdapter(view.getContext(),
                                                  this.rows,
                                                  R.layout.gps_listrow,
                                                  new String[] { "name", "value" },
                                                  new int[]    { R.id.text1, R.id.text2 });

        listView = (ListView)view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                // A click on the satellites row, while no track is recording, asks MainActivity
                // for page 2 with its satellitesVisible flag flipped.
                if (GpsInfoFragment.this.activeLabels.valueAt(position) == R.string.gpsSatellites && !TrackRecordingService.isRecording()) {
                    boolean satVisible = !((MainActivity)(GpsInfoFragment.this.getActivity())).satellitesVisible;
                    ((MainActivity)(GpsInfoFragment.this.getActivity())).showPage(2, null, satVisible);
                }
            }
        });

        saveLocationButton = (Button)view.findViewById(R.id.saveLoc_button);
        saveLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves SensorHandler's last location under the new-location label.
                GpxListHandler.instance.addLocationFromFix(R.string.gpxNewLocation, SensorHandler.instance.getLocation());
            }
        });
        clipboardButton = (Button)view.findViewById(R.id.toClipboard_button);
        clipboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)GpsInfoFragment.this.getActivity()).copyCoordinatesToClipboard(null);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fills the rows from the last known values before listening, so the list doesn't wait for
        // an event; the listener is removed in onPause().
        this.updateLocation();
        this.updateSatellites();

        SensorHandler.instance.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        SensorHandler.instance.removeListener(this);
    }

    private void addRow(int name, String value) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("name", this.getString(name));
        data.put("value", value);
        this.rows.add(data);
    }
    private void updateRow(int name, String value) {
        // A linear scan over the active labels; a label not in the set changes nothing.
        for (int i = 0; i < this.activeLabels.size(); i++) {
            if (this.activeLabels.valueAt(i) == name)
                this.rows.get(this.activeLabels.keyAt(i)).put("value", value);
        }
    }

    @Override
    public void onEvent(int sensorType, Bundle extra) {
        switch (sensorType) {
            case 1:
                // Other GPS status events are ignored.
                if (extra.getInt("gpsevent") == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
                    this.updateSatellites();
                break;
            case 2:
                this.updateLocation();
                break;
        }
    }

    private void updateSatellites() {
        GpsStatus gpsStatus = SensorHandler.instance.getGpsStatus();
        if (gpsStatus != null) {
            int count = 0;
            int countFixed = 0;
            // count includes every satellite in the status and countFixed only those used in the
            // fix; 5 used of 9 seen are passed to gpsSatellitesCount as (5, 9).
            for (GpsSatellite sat : gpsStatus.getSatellites()) {
                if (sat.usedInFix())
                    countFixed++;
                count++;
            }

            this.updateRow(R.string.gpsSatellites, this.getString(R.string.gpsSatellitesCount, countFixed, count));
            ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        }
    }

    private void updateLocation() {
        Location location = SensorHandler.instance.getLocation();
        if (location != null) {
            // The boolean tells formatGeoCoordinate whether the value is a latitude (true) or a
            // longitude (false).
            if (Misc.settings.geoFormat != 4) {
                this.updateRow(R.string.gpsLatitude, Misc.formatGeoCoordinate(location.getLatitude(), true, Misc.settings.geoFormat));
                this.updateRow(R.string.gpsLongitude, Misc.formatGeoCoordinate(location.getLongitude(), false, Misc.settings.geoFormat));
            } else {
                this.utm.setLatLon(location.getLatitude(), location.getLongitude());
                // Joins the zone number and band letter, so zone 32 with band U reads "32U".
                this.updateRow(R.string.gpsUTMZone, String.format("%d%s", this.utm.getZone(), this.utm.getBand()));
                // "%.0f" rounds easting and northing to whole numbers.
                this.updateRow(R.string.gpsUTMEasting, String.format("%.0f", this.utm.getEasting()));
                this.updateRow(R.string.gpsUTMNorthing, String.format("%.0f", this.utm.getNorthing()));
            }
            // Optional values the fix lacks are shown as "-".
            this.updateRow(R.string.gpsAltitude, location.hasAltitude() ? Misc.formatDistance(location.getAltitude(), Misc.settings.measureUnit, true) : "-");
            this.updateRow(R.string.gpsAccuracy, location.hasAccuracy() ? Misc.formatDistance(location.getAccuracy(), Misc.settings.measureUnit, true) : "-");
            // getTime is milliseconds since the epoch; DateFormat.format(Object) accepts a Number
            // and formats it as a date.
            this.updateRow(R.string.gpsTime, this.dateFormat.format(location.getTime()));
            this.updateRow(R.string.gpsSpeed, location.hasSpeed() ? Misc.formatSpeed(location.getSpeed(), Misc.settings.measureUnit, true) : "-");
            this.updateRow(R.string.gpsBearing, location.hasBearing() ? this.getString(R.string.gpsDegrees, location.getBearing()) : "-");

            ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

            // Runs once per fragment instance: the assignment inside setEnabled sets the flag and
            // passes true to both buttons.
            if (!buttonsEnabled) {
                saveLocationButton.setEnabled(buttonsEnabled = true);
                clipboardButton.setEnabled(buttonsEnabled);
            }
        }
    }
}
