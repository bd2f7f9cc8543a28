/*
 * Opened with a file or content URI, reads the stream through XmlTransfer.analyse and lists the
 * entries it finds with checkboxes. Users tick entries, then Import calls startImport. XmlTransfer
 * reports back through onTaskEnd: task 1 refreshes the list, task 2 switches to MainActivity and
 * closes this screen. If the URI is missing, of another scheme, unreadable or fails analysis, no
 * list is set and the Import button gets no action; only Cancel works. Errors from opening or
 * analysing are shown as a short toast.
 */
package de.mireno.gpsdude;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImportActivity extends ListActivity implements XmlTransfer.Listener {
    /**
     * Holds the same list object as transfer.entries, so a checkbox click changes the selected
     * flag of the entry XmlTransfer holds.
     */
    public class MyAdapter extends ArrayAdapter<XmlTransfer.XmlEntry> implements View.OnClickListener {
        private class MyLocHolder {
            TextView title;
            TextView info;
            ImageView image;
            CheckBox flag;
        }
        private ArrayList<XmlTransfer.XmlEntry> entries;
        private LayoutInflater inflater;

        public MyAdapter(Context context, ArrayList<XmlTransfer.XmlEntry> entries) {
            super(context, R.layout.gpx_list_listrow, entries);
            this.entries = entries;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rows are recycled through the tag holder, so every field, the checkbox tag and its
         * listener are set again each call for the row's current position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            MyLocHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gpx_list_listrow, parent, false);
                holder = new MyLocHolder();
                holder.title = (TextView)convertView.findViewById(R.id.gpxTitle);
                holder.info = (TextView)convertView.findViewById(R.id.gpxInfo);
                holder.image = (ImageView)convertView.findViewById(R.id.gpxImage);
                holder.flag = (CheckBox)convertView.findViewById(R.id.gpxFlag);
                convertView.setTag(holder);
            } else {
                holder = (MyLocHolder)convertView.getTag();
            }

            XmlTransfer.XmlEntry entry = entries.get(position);
            holder.title.setText(entry.name);
            holder.info.setText(buildInfoText(entry));
            // Type 0 shows the waypoint icon on yellow; types 1 and 2 both use the track icon, on
            // green and cyan.
            switch (entry.type) {
                case 0:
                    holder.image.setImageResource(R.drawable.icon_waypoint);
                    holder.image.setBackgroundColor(Color.YELLOW);
                    break;
                case 1:
                    holder.image.setImageResource(R.drawable.icon_track);
                    holder.image.setBackgroundColor(Color.GREEN);
                    break;
                case 2:
                    holder.image.setImageResource(R.drawable.icon_track);
                    holder.image.setBackgroundColor(Color.CYAN);
                    break;
            }
            holder.flag.setChecked(entry.selected);
            // The position tag lets the one shared click listener find the entry behind the
            // clicked checkbox.
            holder.flag.setTag(Integer.valueOf(position));
            holder.flag.setOnClickListener(this);

            return convertView;
        }

        public void onClick(View view) {
            int index = ((Integer)view.getTag()).intValue();
            entries.get(index).selected = ((CheckBox) view).isChecked();
        }

        /**
         * Only waypoints (type 0) get a coordinate line. Example: a waypoint with description
         * "Hut" gives "Hut", a newline, then its latitude and longitude; a track without a
         * description gives an empty string.
         */
        private String buildInfoText(XmlTransfer.XmlEntry entry) {
            String text = "";
            Misc.setContext(ImportActivity.this);

            if (entry.type == 0) {
                text = String.format("%s %s", Misc.formatGeoCoordinate(entry.latitude, true, 0), Misc.formatGeoCoordinate(entry.longitude, false, 0));
            }
            boolean haveDescription = !entry.description.equals("");
            boolean haveLatLon = !text.equals("");
            if (haveDescription && haveLatLon) {
                text = entry.description + "\n" + text;
            } else if (haveDescription) {
                text = entry.description;
            }
            return text;
        }
    }

    private XmlTransfer transfer = null;
    private Button importButton;
    private Button cancelButton;
    private String errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Only the "file" and "content" schemes are read; anything else leaves transfer null with
        // no message.
        if ((uri != null) && (uri.getScheme() != null) && ((uri.getScheme().compareTo("file") == 0) || (uri.getScheme().compareTo("content") == 0))) {
            try {
                InputStream stream = getContentResolver().openInputStream(uri);
                transfer = new XmlTransfer(this, this);
                if (!transfer.analyse(stream)) {
                    errorMessage = transfer.getErrorMessage();
                }
            } catch (FileNotFoundException e) {
                errorMessage = getString(R.string.xmlErrCantAccessFile);
                e.printStackTrace();
            }
        }
        cancelButton = (Button)findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // On any failure the import button keeps no listener and no adapter is set.
        if ((transfer == null) || (errorMessage != null)) {
            if (errorMessage != null) {
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        } else {
            importButton = (Button) findViewById(R.id.import_button);
            importButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    transfer.startImport();
                }
            });
            setListAdapter(new MyAdapter(this, transfer.entries));
        }
    }

    @Override
    public void onTaskEnd(int taskId, int result) {
        switch (taskId) {
            case 1:
                ((MyAdapter)getListAdapter()).notifyDataSetChanged();
                break;
            case 2:
                // Dropping the transfer before leaving means nothing here refers to it after the
                // switch to MainActivity.
                transfer = null;
                Intent myIntent = new Intent(this, MainActivity.class);
                this.startActivity(myIntent);
                finish();
                break;
        }
    }
}
