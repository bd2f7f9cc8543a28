/*
 * Runs one GPX upload through GpxUpload off the UI thread while a non-cancelable progress dialog
 * is shown, then reports the outcome to a listener. startUpload copies credentials, metadata and
 * the file into fields that the background task reads, so calling it again before completion
 * overwrites them. resultCode is 0 on success and 1 on failure.
 */
package de.mireno.gpsdude;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

public class GpxOsmUploadHandler
{
  //Gui handling ASYNCTASK
  private class UploadTask extends AsyncTask<Void, Void, Void>
  {
    @Override
    protected Void doInBackground(Void... params)
    {
      GpxUpload g = new GpxUpload();
      try
      {
        g.setVisibility(visibility);
        g.upload(username, password, comment, tags, gpxFile);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        // The message may be null, and it is passed to the listener as it is.
        errorMessage = e.getMessage();
        resultCode = 1;
        return null;
      }

      resultCode = 0;
      return null;
    }

    protected void onProgressUpdate(Void... progress)
    {

    }

    /**
     * Runs on the UI thread after doInBackground, so dismissing the dialog and calling the
     * listener happen there.
     */
    protected void onPostExecute(Void result)
    {
      progressDialog.dismiss();
      if(listener != null)
        listener.onUploadResult(resultCode, errorMessage);
    }
  }
  //END ASYNCTASK

  private String username;
  private String password;
  private String comment;
  private String tags;
  private String visibility;
  private File gpxFile;
  private Listener listener;

  private String errorMessage;
  private int resultCode;

  private ProgressDialog progressDialog;

  private Context context;

  public GpxOsmUploadHandler(Context context)
  {
    this.context = context;
  }

  public void startUpload(String username, String password, String comment, String tags, String visibility, File gpxFile, Listener listener)
  {
    this.username = username;
    this.password = password;
    this.comment = comment;
    this.tags = tags;
    this.visibility = visibility;
    this.gpxFile = gpxFile;
    this.listener = listener;

    progressDialog = ProgressDialog.show(context, context.getString(R.string.gpxUploadToOSM), context.getString(R.string.xmlPleaseWait), true);

    UploadTask task = new UploadTask();
    task.execute();
  }

  public interface Listener
  {
    void onUploadResult(int success, String message);
  }
}
