/*
 * Lets the user name, describe and start a GPS track recording carried out by a bound service, and
 * shows its progress in a modal dialog with a Stop button. The first start creates a database
 * entry. Each start then sends the service a command intent carrying the entry id, a segment
 * number and the chosen interval, and later starts add a segment to the same entry. The fragment
 * binds in onResume and unbinds in onPause, handing the service a Messenger whose handler turns
 * status messages into dialog text. On connection it reads the running job back from the service,
 * so a recording already in progress is shown in the form and dialog.
 */
package de.mireno.gpsdude;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

public class TrackRecordingFragment extends Fragment implements ServiceConnection, View.OnClickListener
{
    /**
     * The three UI states that setUiState maps onto enabled fields and dialog visibility.
     */
    private final int stateIdle = 1;
    private final int stateRecording = 2;
    private final int stateStopped = 3;
    /**
     * Indexed by spinner position: position 0 is 3 s, position 5 is 5 minutes.
     */
    private final int[] intervalsMillis = new int[] {3000, 5000, 10000, 30000, 60000, 300000};

    private EditText nameEdit, descEdit;
    private TextView infoText;
    private Spinner intervalSpinner;
    private Button startButton;
    private ProgressDialog progressDialog;
    private boolean bound;
    private TrackRecordingService service;
    /**
     * id −1 means no database entry exists yet; startRecording uses this to choose between a new
     * entry and a new segment.
     */
    private GpxListHandler.GpxData gpxData;
    private Messenger messenger;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The handler is created in onCreate, so service messages are handled on the thread that
        // runs the fragment's lifecycle.
        messenger = new Messenger(new TRKMsgHandler());
        gpxData = new GpxListHandler.GpxData();
        gpxData.id = -1;
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(R.string.recInProgress);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the dialog closes only through Stop or a state change.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Stop", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                stopRecording();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.track_recording_fragment, container, false);
        nameEdit = (EditText)view.findViewById(R.id.editNameText);
        nameEdit.setText(getString(R.string.recDefaultName, new Date()));
        descEdit = (EditText)view.findViewById(R.id.editDescText);
        infoText = (TextView)view.findViewById(R.id.textInfo);
        intervalSpinner = (Spinner)view.findViewById(R.id.spnInterval);
        startButton = (Button)view.findViewById(R.id.btnStartRecording);
        // Without an available GPS provider the button is disabled and never gets a listener.
        if (SensorHandler.instance.checkGpsProvider(false))
            startButton.setOnClickListener(this);
        else
            startButton.setEnabled(false);
        // If the service is already recording, the form opens locked with the dialog shown.
        setUiState(TrackRecordingService.isRecording() ? stateRecording : stateIdle);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onPause dismissed the dialog; it is shown again while a recording is running.
        if (TrackRecordingService.isRecording())
            progressDialog.show();
        bindToService();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The dialog is dismissed so it does not stay up over the paused screen.
        progressDialog.dismiss();
        unbindFromService();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        // The cast works only with the service's own binder, which it returns when bound in the
        // same process.
        this.service = ((TrackRecordingService.TRSBinder)service).getService();
        // From here on the service can post status messages to TRKMsgHandler.
        this.service.setMessenger(messenger);
        updateFromService();
        Log.v("TestService", "onServiceConnected");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
        Log.v("TestService", "onServiceDisconnected");
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btnStartRecording:
                startRecording();
                break;
        }
    }

    private class TRKMsgHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Messages that arrive while the dialog is hidden are dropped.
            if (progressDialog != null && progressDialog.isShowing())
            {
                // 1 = waiting for GPS fix, 2 = progress update, 3 = database error
                switch (msg.what)
                {
                    case 1:
                        progressDialog.setMessage(getString(R.string.recWaitingGpsFix));
                        break;
                    case 2:
                        // arg1 and arg2 fill the progress text in the same order as segment and
                        // waypoint counts in updateFromService.
                        progressDialog.setMessage(getString(R.string.recProgressText, msg.arg1, msg.arg2));
                        break;
                    case 3:
                        progressDialog.setMessage(getString(R.string.recNoSqlAccess));
                        break;
                }
            }
        }
    }

    private boolean updateFromService()
    {
        boolean serviceActive = false;
        // The job bundle's keys must match those the service stores; without a running job the
        // form is left as typed.
        if (TrackRecordingService.isRecording() && service != null && service.getJob() != null)
        {
            serviceActive = true;
            gpxData.id = service.getJob().getLong("ID");
            gpxData.name = service.getJob().getString("NAME");
            gpxData.description = service.getJob().getString("DESC");
            // The same type value that startRecording stores for new entries.
            gpxData.type = 2;
            gpxData.segmentCount = service.getJob().getInt("SEG");
            gpxData.waypointCount = service.getJob().getInt("CWPT");
            nameEdit.setText(gpxData.name);
            descEdit.setText(gpxData.description);
            progressDialog.setMessage(getString(R.string.recProgressText, gpxData.segmentCount, gpxData.waypointCount));
        }
        return serviceActive;
    }

    private boolean bindToService()
    {
        Intent bindServiceIntent = new Intent(getActivity(), TrackRecordingService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; bound records whether the
        // request was accepted.
        bound = getActivity().bindService(bindServiceIntent, this, Context.BIND_AUTO_CREATE);
        return bound;
    }

    private void unbindFromService()
    {
        // Unbinding only after a successful bind; the service reference is dropped in every case.
        if (bound)
        {
            getActivity().unbindService(this);
            bound = false;
        }
        service = null;
    }

    private void startRecording()
    {
        // The bind result does not mean onServiceConnected has run, so the start command goes
        // through an intent rather than the service field.
        if (bindToService())
        {
            // First start inserts an entry; example: a start after a stop keeps the id and raises
            // segmentCount from 1 to 2.
            if (gpxData.id < 0)
            {
                // Start a new recording
                gpxData.name = nameEdit.getText().toString().trim();
                gpxData.description = descEdit.getText().toString().trim();
                gpxData.type = 2;
                // If the database cannot be opened, the start is abandoned with no UI change.
                if (!GpxListHandler.instance.openDatabase(false))
                    return;
                gpxData.id = GpxListHandler.instance.insertEntry(gpxData.type, gpxData.name, gpxData.description);
                GpxListHandler.instance.closeDatabase();
                // A negative id from insertEntry aborts and leaves id negative, so the next start
                // tries the insert again.
                if (gpxData.id < 0)
                    return;
                gpxData.segmentCount = 1;
            } else
                ++gpxData.segmentCount;
            Intent intent = new Intent(getActivity(), TrackRecordingService.class);
            intent.putExtra("CMD", 1);
            intent.putExtra("ID", gpxData.id);
            intent.putExtra("SEG", gpxData.segmentCount);
            // The interval comes from intervalsMillis by spinner index.
            intent.putExtra("TIMER", intervalsMillis[intervalSpinner.getSelectedItemPosition()]);
            getActivity().startService(intent);
            setUiState(stateRecording);
        }
    }

    private void stopRecording()
    {
        // The stop command itself is sent by intent, which needs no connection.
        bindToService();
        Intent intent = new Intent(getActivity(), TrackRecordingService.class);
        intent.putExtra("CMD", 2);
        getActivity().startService(intent);

        // Final counts appear only if the service and its job are still reachable.
        if (service != null && service.getJob() != null)
            infoText.setText(getString(R.string.recInfoText, service.getJob().getInt("SEG"),
                service.getJob().getInt("CWPT")));
        progressDialog.setMessage(getString(R.string.recStatusText));
        setUiState(stateStopped);

        // Reload the file list
        GpxListHandler.instance.loadFromDatabase();
    }

    private void setUiState(int state)
    {
        // Name and description stay locked after a stop, so further starts go on with the same
        // entry.
        nameEdit.setEnabled(state == stateIdle);
        descEdit.setEnabled(state == stateIdle);
        // Start is allowed when idle or stopped, and only while a GPS provider is available.
        startButton.setEnabled((state == stateIdle || state == stateStopped) && SensorHandler.instance.checkGpsProvider(false));
        if (state == stateRecording)
            progressDialog.show();
        else if (state == stateStopped)
            progressDialog.dismiss();
    }
}
