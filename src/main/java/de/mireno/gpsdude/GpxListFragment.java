/*
 * Shows the shared GPX entry list of waypoints, routes and tracks from GpxListHandler.instance,
 * and lets the user add, rename, remove, export, copy and map entries. The row adapter wraps the
 * same ArrayList that getEntries() returns, so every change to that list must be followed by
 * notifyDataSetChanged. Export mode is a flag that swaps the buttons and shows row checkboxes,
 * which write each entry's selected flag; bulk remove and export then act on the ticked entries.
 * Export runs through XmlTransfer, whose onTaskEnd callback shares the file or offers an OSM
 * upload through GpxOsmUploadHandler, which reports back in onUploadResult.
 */
package de.mireno.gpsdude;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class GpxListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		GpxOsmUploadHandler.Listener, XmlTransfer.Listener {

	/**
	 * Add and select are visible in normal mode; export, remove and cancel are visible in export
	 * mode. setExportMode switches between the two sets.
	 */
	private Button addButton, selectButton, exportButton, removeButton, cancelExportButton;
	private ListView list;
	/**
	 * Set in exportGpx and read in onTaskEnd to get the written file, then set back to null once
	 * the task ends.
	 */
	private XmlTransfer transfer;
	/**
	 * getView reads this flag to decide whether rows show checkboxes, so it must be set before the
	 * adapter is refreshed.
	 */
	private boolean inExportMode = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gpx_list_fragment, container, false);

		list = (ListView)view.findViewById(android.R.id.list);
		// The adapter holds the handler's own list rather than a copy, so removing from
		// getEntries() and notifying the adapter is enough to update the rows.
		MyGpxAdapter adapter = new MyGpxAdapter(view.getContext(), GpxListHandler.instance.getEntries());
		list.setAdapter(adapter);
		View emptyView = view.findViewById(android.R.id.empty);
		list.setEmptyView(emptyView);
		// Long-pressing a row opens its context menu, which onCreateContextMenu builds from the
		// row's entry type.
		list.setOnCreateContextMenuListener(this);
		
		addButton = (Button)view.findViewById(R.id.gpxAddButton);
		addButton.setOnClickListener(this);
		// The add button registers for a context menu but is not long-clickable, so its menu opens
		// only through showContextMenu in onClick.
		addButton.setOnCreateContextMenuListener(this);
		addButton.setLongClickable(false);
		selectButton = (Button)view.findViewById(R.id.gpxSelectButton);
		selectButton.setOnClickListener(this);
		exportButton = (Button)view.findViewById(R.id.gpxExportButton);
		exportButton.setOnClickListener(this);
		removeButton = (Button)view.findViewById(R.id.gpxRemoveButton);
		removeButton.setOnClickListener(this);
		cancelExportButton = (Button)view.findViewById(R.id.gpxCancelExport);
		cancelExportButton.setOnClickListener(this);
		// Starts in normal mode without a refresh, because the adapter has just been created.
		setExportMode(false, false);
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int menuType;

		// The same listener serves list rows and the add button, so the view id picks which menu
		// to build.
		switch (v.getId()) {
			case android.R.id.list:
				AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
				// The row position indexes the handler's list, which is also the adapter's list.
				// Type 0 gets the waypoint title and gpx_context, type 1 the route title, and any
				// other type the track title; both non-waypoint types share gpx_context2.
				menuType = GpxListHandler.instance.getEntries().get(adapterMenuInfo.position).type;
				menu.setHeaderTitle(menuType == 0 ? R.string.gpxWaypoint :
						menuType == 1 ? R.string.gpxRoute : R.string.gpxTrack);
				getActivity().getMenuInflater().inflate(menuType == 0 ? R.menu.gpx_context : R.menu.gpx_context2, menu);
				break;
			case R.id.gpxAddButton:
				menu.setHeaderTitle(R.string.gpxAddEntry);
				getActivity().getMenuInflater().inflate(R.menu.gpx_add_entry_context, menu);
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// refreshes the list when the dialog reports a change
		Misc.Callable<Boolean, Void> updateCallback = new Misc.Callable<Boolean, Void>() {
			@Override
			public Void call(Boolean changed) {
				if (changed) {
					((ArrayAdapter<GpxListHandler.GpxData>) list.getAdapter()).notifyDataSetChanged();
				}
				return null;
			}
		};

		// Only the row cases below read menuInfo; the two add cases come from the add button's
		// menu and never touch it.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		boolean handled;

		switch (item.getItemId()) {
			case R.id.gpxAddLocation:
				// Adding passes no entry and true, while renaming passes the row's entry and
				// false. The callback redraws the list only when the dialog reports a change.
				GpxListHandler.instance.showLocationDialog(R.string.gpxWaypoint, null, true, updateCallback);
				handled = true;
				break;
			case R.id.gpxAddTrack:
				((MainActivity)getActivity()).showFragment(8, null, true);
				handled = true;
				break;
			case R.id.loc_rename:
				GpxListHandler.instance.showLocationDialog(R.string.gpxRenameLocationText, GpxListHandler.instance.getEntries().get(menuInfo.position), false, updateCallback);
				handled = true;
				break;
			case R.id.loc_remove:
				// selectEntry sets the entry's selected flag and wraps it in a one-element list,
				// so remove and export reuse the same paths as bulk actions.
				confirmRemove(selectEntry(menuInfo.position));
				handled = true;
				break;
			case R.id.loc_export:
				// The selected flag set by selectEntry is what lets exportGpx pass its
				// countSelected check for a single entry.
				exportGpx(selectEntry(menuInfo.position));
				handled = true;
				break;
			case R.id.loc_clipboard:
				copyToClipboard(menuInfo.position);
				handled = true;
				break;
			case R.id.loc_map:
				showOnMap(menuInfo.position);
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.gpxAddButton:
				addButton.showContextMenu();
				break;
			case R.id.gpxSelectButton:
				setExportMode(true, true);
				break;
			case R.id.gpxExportButton:
				// Passes the full entry list. exportGpx returns early when no entry is ticked.
				exportGpx(GpxListHandler.instance.getEntries());
				break;
			case R.id.gpxRemoveButton:
				// Passing null makes confirmRemove collect the ticked entries itself.
				confirmRemove(null);
				break;
			case R.id.gpxCancelExport:
				setExportMode(false, true);
				break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
		GpxListHandler.GpxData gpxData = GpxListHandler.instance.getEntries().get(position);
		Bundle args = new Bundle();
		int fragId;

		// A waypoint opens fragment 5 with its name and coordinates copied into the arguments.
		// Routes and tracks open fragment 7 with only their list index, so that screen looks the
		// entry up by position.
		if (gpxData.type == 0) {
			fragId = 5;
			args.putString("name", gpxData.name);
			args.putDouble("lat", gpxData.latitude);
			args.putDouble("lon", gpxData.longitude);
			args.putDouble("alt", gpxData.altitude);
		} else {
			fragId = 7;
			args.putInt("index", position);
		}
		
		((MainActivity)getActivity()).showFragment(fragId, args, true);
	}
	
	/**
	 * In export mode, row clicks are detached and long-click is turned off, so only the checkboxes
	 * respond. A refresh redraws the rows so their checkboxes appear or disappear.
	 */
	private void setExportMode(Boolean exportMode, Boolean refresh) {
		inExportMode = exportMode;
		addButton.setVisibility(exportMode ? View.GONE : View.VISIBLE);
		selectButton.setVisibility(exportMode ? View.GONE : View.VISIBLE);
		exportButton.setVisibility(exportMode ? View.VISIBLE : View.GONE);
		removeButton.setVisibility(exportMode ? View.VISIBLE : View.GONE);
		cancelExportButton.setVisibility(exportMode ? View.VISIBLE : View.GONE);
		list.setOnItemClickListener(exportMode ? null : this);
		list.setLongClickable(! exportMode);

		if (refresh) {
			((MyGpxAdapter)list.getAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * Marks the entry at the position as selected and returns it as a one-element list.
	 */
	public ArrayList<GpxListHandler.GpxData> selectEntry(int position) {
		ArrayList<GpxListHandler.GpxData> selEntry = new ArrayList<GpxListHandler.GpxData>();
		GpxListHandler.GpxData locData = GpxListHandler.instance.getEntries().get(position);

		locData.selected = true;
		selEntry.add(locData);

		return selEntry;
	}

	/**
	 * A null list means "all ticked entries". If no entry is found, no dialog is shown.
	 */
	public void confirmRemove(ArrayList<GpxListHandler.GpxData> locDataList) {
		if (locDataList == null) {
			locDataList = new ArrayList<GpxListHandler.GpxData>();

			for (GpxListHandler.GpxData locData : GpxListHandler.instance.getEntries()) {
				if (locData.selected) {
					locDataList.add(locData);
				}
			}
		}

		if (! locDataList.isEmpty()) {
			// The list is copied to a final local because the anonymous listener below can only
			// capture final variables.
			final ArrayList<GpxListHandler.GpxData> toRemove = locDataList;
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.questionAreYouSure)
					.setTitle(R.string.gpxRemove)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									for (GpxListHandler.GpxData locData : toRemove) {
										// An entry is dropped from the in-memory list only when
										// deleteEntry reports success, so entries that fail to
										// delete stay visible.
										if (GpxListHandler.instance.deleteEntry(locData.id)) {
											GpxListHandler.instance.getEntries().remove(locData);
										}
									}

									((ArrayAdapter<GpxListHandler.GpxData>)list.getAdapter()).notifyDataSetChanged();
								}
							}
					)
					.setNegativeButton(android.R.string.no, null);
			dlgBuilder.show();
		}
	}

	/**
	 * Opens fragment 1 with only the entry's latitude and longitude.
	 */
	public void showOnMap(int position) {
		GpxListHandler.GpxData locData = GpxListHandler.instance.getEntries().get(position);
		Bundle args = new Bundle();
		
		args.putDouble("lat", locData.latitude);
		args.putDouble("lon", locData.longitude);
		((MainActivity)getActivity()).showFragment(1, args, true);
	}

	public void copyToClipboard(int position) {
		MainActivity mainActivity = (MainActivity)getActivity();
		GpxListHandler.GpxData locData = GpxListHandler.instance.getEntries().get(position);
		// The Location only carries the coordinates to copyCoordinatesToClipboard.
		Location locInfo = new Location("");

		locInfo.setLatitude(locData.latitude);
		locInfo.setLongitude(locData.longitude);
		mainActivity.copyCoordinatesToClipboard(locInfo);
	}

	private void exportGpx(ArrayList<GpxListHandler.GpxData> locDataList) {
		// With no entry ticked, nothing is written and no transfer starts.
		if (GpxListHandler.instance.countSelected() == 0)
			return;

		// The fixed name in the app's external cache directory means each export replaces the
		// previous file.
		File exportFile = new File(getActivity().getExternalCacheDir(), "gpsdude_export.gpx");

		// The transfer is kept in a field so that onTaskEnd can read its export file.
		transfer = new XmlTransfer(getActivity(), this);
		transfer.startExport(exportFile, locDataList);
	}

	/**
	 * Renders each GpxData row and, in export mode, writes checkbox clicks back into the entries.
	 */
	public class MyGpxAdapter extends ArrayAdapter<GpxListHandler.GpxData> implements View.OnClickListener {
		
		public MyGpxAdapter(Context context, ArrayList<GpxListHandler.GpxData> entries) {
			super(context, R.layout.gpx_list_listrow, entries);
			items = entries;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Follows the view-holder pattern: a row is inflated once, its child views are cached in
		 * the tag, and recycled rows reuse that holder.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			MyLocHolder locHolder = null;

			if (view == null) {
				view = inflater.inflate(R.layout.gpx_list_listrow, parent, false);
				locHolder = new MyLocHolder();
				locHolder.titleView = (TextView)view.findViewById(R.id.gpxTitle);
				locHolder.infoView = (TextView)view.findViewById(R.id.gpxInfo);
				locHolder.imageView = (ImageView)view.findViewById(R.id.gpxImage);
				locHolder.flagCheckBox = (CheckBox)view.findViewById(R.id.gpxFlag);
				locHolder.spacerView = view.findViewById(R.id.gpxSpacer);
				locHolder.countFrameView = view.findViewById(R.id.gpxCntFrame);
				locHolder.countInfoView = (TextView)view.findViewById(R.id.gpxCntInfo);
				view.setTag(locHolder);
			} else {
				locHolder = (MyLocHolder)view.getTag();
			}

			GpxListHandler.GpxData info = items.get(position);
			locHolder.titleView.setText(info.name);
			locHolder.infoView.setText(buildSubtitle(info));

			// Waypoints hide the count frame. Routes show their waypoint count. Tracks show
			// waypoints with segments in parentheses, so 120 waypoints in 3 segments display as
			// "120\n(3)".
			switch (info.type) {
				case 0:
					locHolder.imageView.setImageResource(R.drawable.icon_waypoint);
					locHolder.imageView.setBackgroundColor(Color.YELLOW);
					locHolder.countFrameView.setVisibility(View.GONE);
					break;
				case 1:
					locHolder.imageView.setImageResource(R.drawable.icon_track);
					locHolder.imageView.setBackgroundColor(Color.GREEN);
					locHolder.countFrameView.setVisibility(View.VISIBLE);
					locHolder.countInfoView.setText(String.format("%d", info.waypointCount));
					break;
				case 2:
					locHolder.imageView.setImageResource(R.drawable.icon_track);
					locHolder.imageView.setBackgroundColor(Color.CYAN);
					locHolder.countFrameView.setVisibility(View.VISIBLE);
					locHolder.countInfoView.setText(String.format("%d\n(%d)", info.waypointCount, info.segmentCount));
					break;
			}

			locHolder.flagCheckBox.setVisibility(inExportMode ? View.VISIBLE : View.GONE);
			
			// Listener and position tag are set only while checkboxes are visible. The tag lets
			// the adapter's single onClick find the entry for a clicked box.
			if (inExportMode) {
				locHolder.flagCheckBox.setChecked(info.selected);
				locHolder.flagCheckBox.setTag(position);
				locHolder.flagCheckBox.setOnClickListener(this);
			}

			locHolder.spacerView.setVisibility(inExportMode ? View.GONE : View.VISIBLE);
			return view;
		}
		
		/**
		 * Stores the checkbox state in the entry. A recycled row later gets its check state from
		 * info.selected, so it shows the right state.
		 */
		public void onClick(View view) {
			int index = (Integer)view.getTag();
			GpxListHandler.GpxData locData = items.get(index);

			locData.selected = ((CheckBox)view).isChecked();
		}

		/**
		 * Only waypoints get coordinates. geoFormat 4 uses formatUtm, and any other value goes to
		 * formatGeoCoordinate. A description of "Camp" on a waypoint yields "Camp" on one line and
		 * the coordinates on the next. A route without a description yields an empty string.
		 */
		private String buildSubtitle(GpxListHandler.GpxData data) {
			String dataStr = "";

			if (data.type == 0) {
				if (Misc.settings.geoFormat != 4) {
					dataStr = String.format("%s %s", 
							Misc.formatGeoCoordinate(data.latitude, true, Misc.settings.geoFormat),
							Misc.formatGeoCoordinate(data.longitude, false, Misc.settings.geoFormat));
				} else {
					dataStr = Misc.formatUtm(data.latitude, data.longitude);
				}
			}

			// description must not be null, or equals would throw here.
			boolean hasDesc = ! data.description.equals("");
			boolean hasData = ! dataStr.equals("");

			if (hasDesc && hasData) {
				dataStr = data.description + "\n" + dataStr;
			} else if (hasDesc) {
				dataStr = data.description;
			}

			return dataStr;
		}

		/**
		 * Caches a row's child views so getView avoids repeated findViewById calls.
		 */
		private class MyLocHolder {
			TextView titleView;
			TextView infoView;
			TextView countInfoView;
			ImageView imageView;
			CheckBox flagCheckBox;
			View spacerView;
			View countFrameView;
		}

		private ArrayList<GpxListHandler.GpxData> items;
		private LayoutInflater inflater;
	}

	@Override
	public void onTaskEnd(int taskId, int resultCode) {
		// Only result code 0 clears the selection and offers the file. Any other code just drops
		// the transfer.
		if (resultCode == 0) {
			GpxListHandler.instance.clearSelection();
			((ArrayAdapter<GpxListHandler.GpxData>)list.getAdapter()).notifyDataSetChanged();

			if (Misc.settings.useOsmUpload) {
				// The file is captured in a final local because transfer is set to null right
				// after the dialog is shown, before the user picks an action.
				final File exportFile = transfer.getExportFile();
				CharSequence[] actionStrings = new CharSequence[] {	getString(R.string.gpxSendMail), getString(R.string.gpxUploadToOSM) };
				AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.selectText)
						.setItems(actionStrings,  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								switch (item) {
									case 0:
										shareFile(exportFile);
										break;
									case 1:
										uploadToOsm(exportFile);
										break;
								}
							}
						});
				b.create().show();
			} else {
				// Without OSM upload enabled, sharing starts at once and there is no chooser
				// dialog.
				shareFile(transfer.getExportFile());
				transfer = null;
				return;
			}
		}

		transfer = null;
	}

	/**
	 * Sends the file through an ACTION_SEND chooser as text/xml, using a file Uri as the stream.
	 */
	private void shareFile(File exportFile) {
		Uri exportUri = Uri.fromFile(exportFile);
		Intent sendMailIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendMailIntent.setType("text/xml");
		sendMailIntent.putExtra(Intent.EXTRA_STREAM, exportUri);
		startActivity(Intent.createChooser(sendMailIntent, getString(R.string.gpxExport)));
	}

	private void uploadToOsm(final File exportFile) {
		// Loads the saved user and the stored password. The password is decrypted only when it is
		// non-empty.
		final Bundle osmLogin = Misc.settings.getStringBundle(new String[] { "osm_login_user", "osm_login_pass" });
		String encPass = osmLogin.getString("osm_login_pass");
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dlgView = inflater.inflate(R.layout.prompts_osm_upload, null);
		
		((EditText)dlgView.findViewById(R.id.osmUser)).setText(osmLogin.getString("osm_login_user"));
		((EditText)dlgView.findViewById(R.id.osmPass)).setText(encPass.length() > 0 ? Crypto.decryptString(encPass) : "");
		((CheckBox)dlgView.findViewById(R.id.osmRemember)).setChecked(Misc.settings.getBooleanPreference("osm_remember"));
		
		new AlertDialog.Builder(getActivity())
			.setView(dlgView)
			.setPositiveButton("Upload", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int button) {
					String description = getFieldText(dlg, R.id.osmDescription);
					String tags = getFieldText(dlg, R.id.osmTags);
					String login = getFieldText(dlg, R.id.osmUser);
					String password = getFieldText(dlg, R.id.osmPass);
					Spinner visSpin = (Spinner)((AlertDialog)dlg).findViewById(R.id.osmVisibility);
					String visibility = visSpin.getSelectedItem().toString();
					CheckBox rememberCb = (CheckBox)((AlertDialog)dlg).findViewById(R.id.osmRemember);
					// An empty user or password only shows a toast. The positive button has
					// already closed the dialog, so the user must export again to retry.
					if (login.length() == 0 || password.length() == 0) {
						Toast.makeText(getActivity(), R.string.osmLoginNeeded, Toast.LENGTH_SHORT).show();
						return;
					}

					osmLogin.putString("osm_login_user", login);
					// The user name is always saved. The password is stored encrypted only when
					// "remember" is ticked, and cleared otherwise.
					osmLogin.putString("osm_login_pass", rememberCb.isChecked() ? Crypto.encryptString(password) : "");
					Misc.settings.saveStringBundle(osmLogin);
					Misc.settings.setBooleanPreference("osm_remember", rememberCb.isChecked());
					
					if (description.length() == 0)
						description = "GpsDude Tracking";

					// The upload uses the password as typed. The result arrives in onUploadResult
					// on this fragment.
					new GpxOsmUploadHandler(getActivity()).startUpload(login, password, description, tags, visibility, exportFile, GpxListFragment.this);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create().show();
	}
	
	/**
	 * Finds the EditText in the shown dialog and returns its text, or "" when getText gives null.
	 */
	private String getFieldText(DialogInterface dlg, int viewId) {
        EditText textEntry = (EditText)((AlertDialog)dlg).findViewById(viewId);
        Editable text = textEntry.getText();
        return text != null ? text.toString() : "";
	}

	@Override
	public void onUploadResult(int resultCode, String message) {
		// Result code 0 shows a short toast. Any other code shows the handler's message in a
		// dialog.
		if (resultCode == 0) {
			Toast.makeText(getActivity(), "Upload completed", Toast.LENGTH_SHORT).show();
		} else {
			Misc.showMessage("Could not upload", message);
		}
	}
}
