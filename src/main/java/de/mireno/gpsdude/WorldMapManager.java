/*
 * Runs the map manager dialog, where the user picks a map source and a maximum level, sees storage
 * usage, downloads tiles and deletes tile ranges. `mapType` holds the working selection and is
 * written to the settings and preferences only when the dialog is confirmed. `mapTask` is the one
 * open `WorldMapTile` handle shared by the manager, download and wipe flows; each flow closes it
 * when the user leaves or the work finishes. Downloads report back through a listener that updates
 * the progress dialog.
 */
package de.mireno.gpsdude;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class WorldMapManager implements View.OnClickListener
{
	private MainActivity activity;
	/**
	 * Handle for the running download or wipe; null when none is open.
	 */
	private WorldMapTile mapTask;
	private int mapType;

	private Spinner typeSpinner;
	private SeekBar levelSeekBar;
	private TextView levelLabel;
	private TextView storageLabel;
	private TextView locationLabel;
	private ProgressBar downloadProgress;
	private TextView downloadStatus1;
	private TextView downloadStatus2;
	private Button okButton;

	public WorldMapManager(MainActivity a)
	{
		activity = a;
	}

	public void showMapManager()
	{
		// Loading first makes the spinner and the labels below start from the saved map type.
		loadMapType();

		LayoutInflater infl = LayoutInflater.from(activity);
		View view = infl.inflate(R.layout.worldmap_manager, null);

		// find everything
		typeSpinner = (Spinner)view.findViewById(R.id.spinnerMapSource);
		typeSpinner.setSelection(mapType);
		typeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			    // Changing the source refreshes the size estimate and storage info, since both
			    // depend on mapType.
			    mapType = position;
			    updateLevelLabel(levelSeekBar.getProgress());
				updateStorageInfo();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}

		});
		locationLabel = (TextView)view.findViewById(R.id.textMapLocation);
		storageLabel = (TextView)view.findViewById(R.id.textMapSource);
		updateStorageInfo();
		levelSeekBar = (SeekBar)view.findViewById(R.id.editMaxMapLevel);
		levelLabel = (TextView)view.findViewById(R.id.textMaxMapLevel);
		updateLevelLabel(levelSeekBar.getProgress());
		levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { updateLevelLabel(progress); }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		Button btnDownload = (Button)view.findViewById(R.id.btnDownloadMapData);
		btnDownload.setOnClickListener(this);
		Button btnClearMapData = (Button)view.findViewById(R.id.btnClearMapData);
		btnClearMapData.setOnClickListener(this);

		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int btnId) {
					// clean up and store the selected map type
					WorldMapTile.close(mapTask);
					mapTask = null;
					saveMapType();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int btnId) {
					// clean up if the user cancelled
					WorldMapTile.close(mapTask);
					mapTask = null;
				}
			}).create();

		dialog.setTitle(R.string.wmMapManagerTitle);
		dialog.show();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.btnDownloadMapData:
				startDownload();
			break;

			case R.id.btnClearMapData:
			{
				showWipeOptions();
			}
			break;
		}
	}

	private void updateLevelLabel(int progress)
	{
		// Each map type has a comma-separated list of size estimates indexed by level, e.g. level
		// 3 reads the fourth entry, so the list needs an entry for every seek bar value.
		String[] sizes = activity.getResources().getStringArray(R.array.WorldMapSizes)[mapType].split(",");
		levelLabel.setText(String.format("%d (\u2248 %s)", progress, sizes[progress]));
	}

	private void updateStorageInfo()
	{
		File mapPath = new File(getMapPath());
		if (mapPath.exists()) {
			// File.length gives bytes; dividing by 1048576 gives megabytes, e.g. 5242880 bytes
			// shows 5.0.
			float mapSize = mapPath.length() / (1024f * 1024f);  // MB
			storageLabel.setText(activity.getString(R.string.wmStorageUsage, mapSize));
		} else
			storageLabel.setText(R.string.wmNoInfoAvailable);

		// The path is shown even when it does not exist yet.
		locationLabel.setText(mapPath.getAbsolutePath());
	}

	private String getMapPath()
	{
		return WorldMapTile.getMapPath(activity, mapType);
	}

	private void loadMapType()
	{
		mapType = Misc.settings.worldmapType;
	}

	private void saveMapType()
	{
		Misc.settings.worldmapType = mapType;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("worldmap_type", mapType);
		// commit writes synchronously, so the type is stored before the dialog closes.
		editor.commit();		
	}

	private void startDownload()
	{
		// check for internet first
		if (!InternetCheck.checkConnection(activity, true))
			return;

		LayoutInflater infl = LayoutInflater.from(activity);
		View view = infl.inflate(R.layout.worldmap_download, null);
		downloadProgress = (ProgressBar)view.findViewById(R.id.progressMapDownload);
		downloadStatus1 = (TextView)view.findViewById(R.id.status1MapDownload);
		downloadStatus2 = (TextView)view.findViewById(R.id.status2MapDownload);
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setView(view)
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int btnId) {
					// clean up if the user cancelled the download
					WorldMapTile.close(mapTask);
					mapTask = null;
				}
			}).create();

		dialog.setTitle(R.string.wmDownload);
		dialog.show();
		// The dialog's only button; it must be fetched after show, and onMessage relabels it from
		// cancel to OK when the work ends.
		okButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

		// The views above must exist before the download starts because the listener writes to
		// them.
		runDownload();
	}

	private void runDownload()
	{
		mapTask = WorldMapTile.open(activity, mapType, new WorldMapTile.Listener()
		{
			@Override
			public void onProgress(int msgId, int tileNum, int tileTotal)
			{
				downloadProgress.setMax(tileTotal);
				downloadProgress.setProgress(tileNum);
				downloadStatus1.setText(msgId);
				// Integer percentage, e.g. 37 of 200 tiles shows 18%; a zero total shows 0%
				// instead of dividing by zero.
				downloadStatus2.setText((tileTotal > 0 ? tileNum * 100 / tileTotal : 0) + "%");
			}

			@Override
			public void onMessage(int msgId)
			{
				downloadStatus1.setText(msgId);
				// A message marks the end of the work, so the task is released here and the
				// storage figure refreshed.
				WorldMapTile.close(mapTask);
				mapTask = null;
				okButton.setText(android.R.string.ok);
				updateStorageInfo();
			}
		});

		if (mapTask != null)
		{
			// progress and completion are reported through the listener above
			int maxLevel = levelSeekBar.getProgress();
			// The seek bar value read when the download starts sets the deepest level fetched.
			mapTask.startScan(maxLevel);
		}
		else
			Toast.makeText(activity, WorldMapTile.errorMessage, Toast.LENGTH_LONG).show();
	}

	private void showWipeOptions()
	{
		CharSequence[] options = activity.getResources().getTextArray(R.array.wmWipeOptions);
		for (int i = 0; i < options.length; i++)
			options[i] = String.format(options[i].toString(), levelSeekBar.getProgress());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.wmWipeMapTitle, activity.getResources().getTextArray(R.array.WorldMapNames)[mapType]));
		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				int deleted = -1;
				int title = R.string.wmCantWipeMap;

				// Opened with no listener because a wipe runs synchronously and reports only its
				// result.
				mapTask = WorldMapTile.open(activity, mapType, null, false);
				if (mapTask != null)
				{
					switch (id)
					{
						// Options map to level ranges: 0 passes -1,-1; 1 up to the chosen level; 2
						// above it up to 20; 3 levels 0 to 10; 4 levels 11 to 20.
						case 0: deleted = mapTask.deleteTiles(-1, -1); break;
						case 1: deleted = mapTask.deleteTiles(0, levelSeekBar.getProgress()); break;
						case 2: deleted = mapTask.deleteTiles(levelSeekBar.getProgress() + 1, 20); break;
						case 3: deleted = mapTask.deleteTiles(0, 10); break;
						case 4: deleted = mapTask.deleteTiles(11, 20); break;
					}
					WorldMapTile.close(mapTask);
					
					// A negative count keeps the failure title, so the toast reports success only
					// when the delete returned zero or more.
					if (deleted >= 0)
						title = R.string.wmMapWiped;
				}
				else
					title = WorldMapTile.errorMessage;

				Toast.makeText(activity, title, Toast.LENGTH_LONG).show();
				updateStorageInfo();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
}
