/*
 * Builds a multipart/form-data POST by hand and reads the HTTP status to decide success. upload
 * sets the method and headers first, then writes four parts through writePart, then the closing
 * delimiter, and only then asks for the response code. readAll is the one byte reader: it loads
 * the GPX file, reads an error body, and drains a successful reply. The visibility field is the
 * only per-instance state, so setVisibility must be called before upload to change it.
 */
package de.mireno.gpsdude;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a GPX file as a trace to the OpenStreetMap API 0.6 (gpx/create): a multipart form with
 * the file, description, tags and visibility, sent with HTTP basic auth. Runs blocking, so call it
 * off the UI thread.
 */
public class GpxUpload
{
  /**
   * Base address of the API; upload appends "gpx/create" to it.
   */
  private static final String apiUrl = "http://api.openstreetmap.org/api/0.6/";
  /**
   * Sent in the Content-Type header and written before every part and at the end. Both uses read
   * this one constant, so they always match.
   */
  private static final String boundary = "----GpxUploadBoundary7d93b2e1";

  /**
   * Sent unchanged as the "visibility" form field; setVisibility does not check the value.
   */
  private String visibility = "private";

  public void setVisibility(String visibility)
  {
    this.visibility = visibility;
  }

  /**
   * Throws with the server's message when the server refuses the upload.
   */
  public void upload(String user, String password, String description, String tags, File gpxFile) throws IOException
  {
    // Method and headers must be set before getOutputStream, because opening the body stream
    // commits the request line and headers.
    HttpURLConnection connection = (HttpURLConnection)new URL(apiUrl + "gpx/create").openConnection();
    connection.setDoOutput(true);
    connection.setRequestMethod("POST");
    // Basic auth encodes the UTF-8 bytes of "user:password" in Base64. NO_WRAP keeps the value on
    // one line, since a line break would end the header.
    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((user + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

    OutputStream out = connection.getOutputStream();
    // The whole file is read into memory before writing, and readAll closes the FileInputStream.
    // The file part carries its own Content-Type on a second header line, joined with CRLF.
    writePart(out, "Content-Disposition: form-data; name=\"file\"; filename=\"" + gpxFile.getName() + "\"\r\nContent-Type: application/gpx+xml", readAll(new FileInputStream(gpxFile)));
    writePart(out, "Content-Disposition: form-data; name=\"description\"", description.getBytes("UTF-8"));
    writePart(out, "Content-Disposition: form-data; name=\"tags\"", tags.getBytes("UTF-8"));
    writePart(out, "Content-Disposition: form-data; name=\"visibility\"", visibility.getBytes("UTF-8"));
    // A delimiter followed by "--" marks the last part, so the server stops parsing here.
    out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
    out.close();

    // getResponseCode sends the body and blocks until the status line arrives.
    int code = connection.getResponseCode();
    // Only 200 counts as success, so any other 2xx status also throws.
    if(code != HttpURLConnection.HTTP_OK)
    {
      InputStream error = connection.getErrorStream();
      // getErrorStream may be null. Then, or for a blank body, the message falls back to the
      // status, e.g. "401 Unauthorized".
      String message = error != null ? new String(readAll(error), "UTF-8").trim() : "";
      throw new IOException(message.length() > 0 ? message : code + " " + connection.getResponseMessage());
    }
    // The success body is read and thrown away; readAll closes the stream afterwards.
    readAll(connection.getInputStream());
  }

  /**
   * Writes one part as "--boundary", CRLF, the headers, an empty line, the raw body, and CRLF. The
   * trailing CRLF belongs to the next delimiter.
   */
  private static void writePart(OutputStream out, String headers, byte[] body) throws IOException
  {
    out.write(("--" + boundary + "\r\n" + headers + "\r\n\r\n").getBytes("UTF-8"));
    out.write(body);
    out.write("\r\n".getBytes("UTF-8"));
  }

  /**
   * Copies the stream into memory in 4096-byte chunks until read returns -1. The finally block
   * closes the stream even when a read throws.
   */
  private static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    int n;
    try
    {
      while((n = in.read(chunk)) > 0)
        buffer.write(chunk, 0, n);
    }
    finally
    {
      in.close();
    }
    return buffer.toByteArray();
  }
}
