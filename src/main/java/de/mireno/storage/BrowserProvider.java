/*
 * Drives a file browser view and reports the chosen path through getSelectedPath. open() builds
 * the listing for a mode and a start path. bindView() then wires a spinner of ancestor paths, a
 * menu button and a file list onto the lists that open created. Navigation goes through
 * changeDirectory and listDirectory, which refill those same lists in place and notify the
 * adapters. Mode 2 lists storage roots instead of a directory, and a null currentDir marks that
 * state.
 */
package de.mireno.storage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class BrowserProvider implements View.OnClickListener, 
	AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {

	// Mode: 0 = files and directories, 1 = directories only, 2 = app directories
	private int mode;
	
	// Current path
	private String path;
	
	// Fields
	private Context context;
	/**
	 * Reads mode at each call, so a mode change applies to the next listing: mode 0 keeps
	 * everything, and other modes keep directories only.
	 */
	private FileFilter fileFilter;
	/**
	 * String resource ids of the last menu shown, in menu order, so a clicked position maps back
	 * to its action.
	 */
	private int[] menuItemIds;
	
	// View
	private FileListAdapter fileAdapter;
	private ArrayAdapter<String> dirSpinnerAdapter;
	
	private ListView fileList;
	private Spinner dirSpinner;
	private ImageButton menuButton;
	
	/**
	 * Null while mode 2 lists storage roots; the adapter and the click and create handlers test
	 * for this.
	 */
	private File currentDir;
	private ArrayList<File> files;
	private ArrayList<String> dirNames;
	/**
	 * Display labels for the storage roots, index-aligned with files while in mode 2.
	 */
	private ArrayList<String> appDirNames;
	private Comparator<File> fileComparator;
	
	private int folderIcon;
	private int fileIcon;
	private int menuIcon;
	private int selectedColor;
	
	public BrowserProvider(Context context) {
		this.context = context;		
		
		this.fileFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				return mode == 0 ? true : file.isDirectory();
			}
		};
	}
	
	public void open(int mode, String path) {
		// A mode 2 request with a non-empty path that is not a storage root falls back to mode 1,
		// which browses that folder directly.
		this.mode = 
				mode == 2 && path.length() > 0 && !Utils.isInStorageRoots(context, path) ? 
						1 : 
						mode;
		// An empty path becomes "/", except in mode 2, where it is kept and no directory is
		// listed.
		this.path = (path.length() > 0 || this.mode == 2) ? path : "/";
		
		this.dirNames = new ArrayList<String>();
		this.files = new ArrayList<File>();
		this.fileComparator  = new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return compareFiles(lhs, rhs);
			}
			public int compareFiles(File lhs, File rhs) {			
				// The "1" prefix for directories and "2" for files puts directories first, then
				// sorts by case-sensitive name. A directory "b" keys as "1b" and sorts before a
				// file "a" keyed "2a".
				return sortKey(lhs).compareTo(sortKey(rhs));
			}
			private String sortKey(File file) {
				return ((file.isDirectory() ? "1" : "2") + file.getName());
			}
		};
		
		listDirectory(this.mode != 2 ? new File(this.path) : null);
	}
	
	/**
	 * Reads the icons and highlight colour from the context theme, falling back to the bundled
	 * drawables and a fixed colour.
	 */
	private void loadStyles() {
		TypedArray t = context.obtainStyledAttributes(R.styleable.BrowserStyles);
		folderIcon = t.getResourceId(R.styleable.BrowserStyles_browserFolderIcon, R.drawable.folder);
		fileIcon = t.getResourceId(R.styleable.BrowserStyles_browserFileIcon, R.drawable.file);
		menuIcon = t.getResourceId(R.styleable.BrowserStyles_browserMenuIcon, R.drawable.menu);
		selectedColor = t.getColor(R.styleable.BrowserStyles_browserSelectedColor, 0xFF22AA77);
		
		t.recycle();
	}
	
	/**
	 * Must follow open, because the adapters wrap the files and dirNames lists that open created.
	 * Later navigation mutates those same lists and only needs notifyDataSetChanged.
	 */
	public void bindView(View view) {
		loadStyles();
		
		this.dirSpinner = (Spinner) view.findViewById(R.id.spnrCurrDir);
		this.dirSpinnerAdapter = new ArrayAdapter<String>(this.context, R.layout.browser_spinner_item, this.dirNames);
		this.dirSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.dirSpinner.setAdapter(this.dirSpinnerAdapter);
		this.dirSpinner.setOnItemSelectedListener(this);
		
		this.menuButton = (ImageButton) view.findViewById(R.id.btnMenu);
		this.menuButton.setImageResource(this.menuIcon);
		this.menuButton.setOnClickListener(this);
		
		this.fileList = (ListView) view.findViewById(R.id.listView);
		this.fileAdapter = new FileListAdapter(context, files);
		this.fileList.setAdapter(this.fileAdapter);
		this.fileList.setOnItemClickListener(this);
		this.fileList.setOnItemLongClickListener(this);
		
		this.fileList.setEmptyView(view.findViewById(R.id.empty));
		
		// Checks the row equal to the start path. In mode 0 a stored file path is listed from its
		// parent folder, so that file's row gets highlighted.
		for(int i=0; i<files.size(); i++)
			if(path.equals(files.get(i).getAbsolutePath()))
				this.fileList.setItemChecked(i, true);
	}
	
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.btnMenu) { 
			showMenu();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent.getId() == R.id.listView) {
			// In mode 2, or on a file, the click only selects the row, and the refresh repaints
			// the checked row's background.
			if(currentDir != null && files.get(position).isDirectory())
				changeDirectory(files.get(position), true);
			else
				fileAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent.getId() == R.id.listView) {
			showFileInfo(files.get(position));
			return true;
		}
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Entries are the current directory followed by its ancestors; picking the current one is
		// ignored so it is not reloaded.
		if(parent.getId() == R.id.spnrCurrDir && mode != 2)
			if(!this.dirNames.get(position).equals(currentDir.getAbsolutePath()))
				changeDirectory(new File(dirNames.get(position)), true);
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	private void listDirectory(File dir) {
		// A file argument is replaced by its parent, so the browser opens in the folder that
		// contains it.
		this.currentDir = (dir == null || dir.isDirectory()) ? dir : dir.getParentFile();
		files.clear();
		
		if(mode == 2)
			appDirNames = Utils.collectStorageRoots(context, files);
		else {
			File[] listed = currentDir.listFiles(this.fileFilter);
	 		// listFiles returns null for a missing or unreadable directory, which leaves the list
	 		// empty.
	 		if(listed != null) {
	 			files.addAll(Arrays.asList(listed));
	 			Collections.sort(files, fileComparator);
	 		}
		}
			
		updatePathList();
	}
	
	/**
	 * Clears the checked row first so its position does not carry over to the new listing, then
	 * refills the lists and notifies both adapters.
	 */
	private void changeDirectory(File dir, boolean refreshViews) {
		if(refreshViews) {
			fileList.clearChoices();
			dirSpinner.setSelection(-1);
			
			listDirectory(dir);
			
			fileAdapter.notifyDataSetChanged();
			dirSpinnerAdapter.notifyDataSetChanged();
		} else
			listDirectory(dir);
	}
	
	private void updatePathList() {
		dirNames.clear();	
		if(mode == 2) {
			dirNames.add(context.getString(R.string.browser_AppDirs));
		} else {		
			File selected = this.currentDir;
			// Walks from the current directory up to the root. For example, /storage/emulated/0
			// yields /storage/emulated/0, /storage/emulated, /storage and /.
			do {
				dirNames.add(selected.getAbsolutePath());
				selected = selected.getParentFile();
			} while(selected != null); 
		}	
	}
	
	private void showMenu() {	
		CharSequence[] items;
		// Modes 0 and 1 offer folder creation, mode 1 also offers a switch to storage roots, and
		// mode 2 offers a switch back to directories.
		switch(mode) {
		case 2:
			items = resolveLabels(R.string.browser_DirMode);
			break;
		case 1:
			items = resolveLabels(R.string.browser_createDir, R.string.browser_AppDirMode);
			break;
		case 0:
			items = resolveLabels(R.string.browser_createDir);
			break;
		default:
			return;
		}
		
		// Older platforms lack PopupMenu, so a list dialog is used there; both paths pass the item
		// position to handleMenuItem.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handleMenuItem(which);
				}
			};

			new AlertDialog.Builder(context)
			.setTitle(R.string.browser_MenuTitle)
			.setItems(items, handler).show();
		} else {
			PopupMenu popupMenu = new PopupMenu(context, menuButton);
			
			int i = 0;
			for(CharSequence item : items)
				popupMenu.getMenu().add(0, i++, 0, item);		
			
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					handleMenuItem(item.getItemId());
					return true;
				}
			});
			
			popupMenu.show();
		}
	}
	
	private void handleMenuItem(int which) {
		int item = menuItemIds[which];
		
		if(item == R.string.browser_DirMode) {
			// Read before mode changes, so in mode 2 this returns the checked storage root, which
			// becomes the start folder, or "/" when none is checked.
			String selectedPath = getSelectedPath();
			this.mode = 1;
			changeDirectory((selectedPath.length() > 0) ? new File(selectedPath) : new File("/"), true);
		} else if(item == R.string.browser_AppDirMode) {
			this.mode = 2;
			changeDirectory(null, true);
		} else if(item == R.string.browser_createDir) {
			showCreateDirDialog();
		}
	}
	
	private CharSequence[] resolveLabels(int... labels) {
		// Records the ids in the same order as the returned labels, which keeps menu positions and
		// actions aligned.
		menuItemIds = labels.clone();
		
		CharSequence[] result = new CharSequence[labels.length];
		for(int i=0; i<labels.length; i++)
			result[i] = context.getString(labels[i]);
		
		return result;
	}
	
	private void showFileInfo(File file) {
		if(file == null)
			return;
		
		View infoDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_browser_fileinfo, null, false);
		
		((TextView) infoDialogView.findViewById(R.id.textAbsPath)).setText(file.getAbsolutePath());
		((TextView) infoDialogView.findViewById(R.id.textFileDate)).setText(new Date(file.lastModified()).toString());
		((TextView) infoDialogView.findViewById(R.id.textFileAttr)).setText(Utils.describeFile(context, file));
		
		new AlertDialog.Builder(context)
		.setTitle(R.string.browser_FileInfoTitle)
		.setView(infoDialogView)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
	}
	
	private void showCreateDirDialog() {
		View createDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_edit_text, null);
		
		new AlertDialog.Builder(context)
		.setTitle(R.string.browser_createDir)
		.setView(createDialogView)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// In mode 2 there is no current directory, so OK does nothing.
				if(currentDir != null) {
					String newDirName = ((EditText)((AlertDialog)dialog).findViewById(R.id.editText)).getText().toString().trim();
					if(newDirName.length() > 0) {
						File newDir = new File(currentDir, newDirName);
						// mkdirs also creates missing parents. It returns false when the folder
						// already exists or cannot be made, and that shows the failure toast.
						boolean success = newDir.mkdirs();
						if(success)
							changeDirectory(newDir, true);
						
						Toast.makeText(
								context, 
								success ? R.string.browser_createDirSuccess : R.string.browser_createDirFail, 
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	public String getSelectedPath() {
		// In mode 1 the browsed folder itself is the answer. Otherwise the answer is the checked
		// row, or an empty string when nothing is checked.
		if(mode == 1)
			return currentDir.getAbsolutePath();
		
		int index = fileList.getCheckedItemPosition();
		return index != ListView.INVALID_POSITION ? files.get(index).getAbsolutePath() : "";
	}
	
	/**
	 * Caches a row's child views in its tag, so recycled rows skip findViewById.
	 */
	private class FileListHolder {
		public TextView label;
		public ImageView icon;
	}
	
	public class FileListAdapter extends ArrayAdapter<File> {

		public FileListAdapter(Context context, ArrayList<File> files) {
			super(context, R.layout.dialog_browser_listrow, files);
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			FileListHolder holder;

			if(v == null) {
				v = LayoutInflater.from(context).inflate(R.layout.dialog_browser_listrow, parent, false);
				holder = new FileListHolder();
				holder.label = (TextView) v.findViewById(R.id.text);
				holder.icon = (ImageView) v.findViewById(R.id.image);
				v.setTag(holder);
			} else {	
				holder = (FileListHolder) v.getTag();
			}
			
			File file = files.get(position);		
			holder.icon.setImageResource(file.isDirectory() ? folderIcon : fileIcon);
			// Mode 2 rows show the storage root label at the same position instead of the file
			// name.
			holder.label.setText(currentDir != null ? file.getName() : appDirNames.get(position));					
			// Unchecked rows are reset to transparent, because a recycled view may still carry the
			// highlight.
			v.setBackgroundColor(fileList.isItemChecked(position) ? selectedColor : 0);
			return v;
		}
	}
	
}
