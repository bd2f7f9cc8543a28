/*
 * Stores a filesystem path as a string preference, picked through the file browser dialog. The
 * browser mode comes from the browserMode XML attribute. Each time the dialog view is bound, the
 * provider is reopened at the current path. A positive close persists the selection and shows it
 * as the summary. The app's internal files directory appears in the summary as a localized label.
 */
package de.mireno.storage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class BrowserPreference extends DialogPreference {

	private int browserMode = 0;
	private String path = "/";
	
	private BrowserProvider provider;	
	
	public BrowserPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setDialogLayoutResource(R.layout.dialog_browser);
		
		provider = new BrowserProvider(getContext());
		
		TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.BrowserPreference);
		this.browserMode = t.getInteger(R.styleable.BrowserPreference_browserMode, this.browserMode);
		t.recycle();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
	}
	
	@Override
	protected void onBindDialogView(View view) {	
		provider.open(this.browserMode, this.path);
		provider.bindView(view);
		
		super.onBindDialogView(view);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Uses the XML default string when there is one, otherwise the current path, which starts
		// as "/".
		return a.hasValue(index) ? a.getString(index) : this.path;
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if(restorePersistedValue)
			this.path = getPersistedString(this.path);
		else
			this.path = (String)defaultValue;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult) {
			String path = provider.getSelectedPath();
			// An empty path means no row was checked, so the stored value and summary stay as they
			// were.
			if(path.length() > 0) {
				this.path = path;
				setSummary(path);
				persistString(path);
			}
		}
	}
	
	@Override
	public CharSequence getSummary() {
		CharSequence s = super.getSummary();
		File f = getContext().getFilesDir();
		// Compares against the absolute path of the internal files directory, so only that exact
		// string is replaced.
		if(s != null && f != null && s.equals(f.getAbsolutePath()))
			return getContext().getText(R.string.browser_Internal);
		return s;
	}
	
}
