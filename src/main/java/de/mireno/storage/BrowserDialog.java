/*
 * Shows the file browser in a plain alert dialog, opened in mode 0 at the filesystem root.
 */
package de.mireno.storage;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class BrowserDialog extends AlertDialog {

	private BrowserProvider browserProvider;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_browser, null);
		// The view is set before super.onCreate, because that call builds the dialog content from
		// it.
		setView(dialogView);
		
		browserProvider = new BrowserProvider(getContext());
		browserProvider.open(0, "/");
		browserProvider.bindView(dialogView);
		
		super.onCreate(savedInstanceState);
	}
	
	protected BrowserDialog(Context context) {
		super(context);
	}
	
}
