/*
 * Keeps an in-memory list of saved locations and track groups, backed by an SQLite file with an
 * entries table and one combined waypoints table. loadFromDatabase fills the list in one of two
 * ways: a one-time import from older preference or GPX-file storage, or a join of each entry with
 * its type-0 waypoints. The dialog path keeps the item being edited and an optional callback in
 * fields, and carries the user's input in a Bundle. On OK it either updates the matching entries
 * row or inserts a new entry plus its waypoint. The write helpers open the database themselves
 * only when no handle is open, so callers can batch them inside one open session.
 */
package de.mireno.gpsdude;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GpxListHandler
{
  /**
   * Row view of one list item: id and type mirror the entries table, while coordinates, altitude
   * and time come from the joined waypoint. selected is UI state counted by countSelected and
   * reset by clearSelection.
   */
  public static class GpxData
  {
    long id;
    int type;

    String name = "";
    String description = "";

    int segmentCount;
    int waypointCount;

    double latitude;
    double longitude;
    double altitude;
    boolean hasAltitude;

    long time;

    boolean selected;
  }

  /**
   * getEntries returns this same list, so callers see and change the same objects. GpxData does
   * not override equals, so saveFromBundle's contains check matches by identity to tell an edit
   * from an insert.
   */
  private ArrayList<GpxData> entries = new ArrayList<GpxData>();

  //Singleton
  public static GpxListHandler instance = null;

  private Context context;

  public GpxListHandler(Context c)
  {
    context = c;

    // DatabaseHelper reads this path, so it must be set before any openDatabase call.
    databaseFile = new File(context.getFilesDir(), "gpx.sqlite");
  }

  public ArrayList<GpxData> getEntries()
  {
    return entries;
  }

  public int countSelected()
  {
    int cnt = 0;
    for(GpxData entry : entries)
      if(entry.selected)
        cnt ++;
    return cnt;
  }

  public void clearSelection()
  {
    for(GpxData entry : entries)
      entry.selected = false;
  }

  //Database
  private class DatabaseHelper extends SQLiteOpenHelper
  {
    public DatabaseHelper()
    {
      super(context, databaseFile.getPath(), null, 1);
    }

    /**
     * Runs when the file is first created. A waypoint links to its entry through entryid plus
     * type. loadFromDatabase joins on entryid with type 0, and deleteEntry removes waypoints by
     * entryid before the entry itself.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
      //Track and waypoint groups
      db.execSQL("CREATE TABLE entries (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, name TEXT, desc TEXT, cseg INTEGER, cwpt INTEGER);");
      //Waypoints include single waypoints and entries of tracks for a single, combined waypoint table
      db.execSQL("CREATE TABLE waypoints (entryid INTEGER, type INTEGER, seg INTEGER, name TEXT, lat REAL, lon REAL, alt REAL, hasalt INTEGER, time INTEGER, FOREIGN KEY(entryid,type) REFERENCES entries(id,type));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      Log.w(GpxListHandler.DatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
      db.execSQL("DROP TABLE IF EXISTS entries;");
      db.execSQL("DROP TABLE IF EXISTS waypoints;");
      onCreate(db);
    }
  }

  private SQLiteDatabase database;
  private File databaseFile;

  /**
   * Each call builds a new helper and assigns the handle to the shared field that every query and
   * write method uses, so callers pair it with closeDatabase.
   */
  public boolean openDatabase(boolean readonly)
  {
    DatabaseHelper dbHelper = new DatabaseHelper();
    database = readonly ? dbHelper.getReadableDatabase() : dbHelper.getWritableDatabase();
    return database != null;
  }

  /**
   * Resetting the field to null matters: saveLocation and deleteEntry test for null to decide
   * whether they opened the connection and must close it.
   */
  public void closeDatabase()
  {
    if(database != null)
    {
      if(database.isOpen())
        database.close();
      database = null;
    }
  }

  public boolean loadFromDatabase()
  {
    // The list is rebuilt from scratch, so GpxData objects held from an earlier load are no longer
    // members, and saveFromBundle would treat them as new.
    entries.clear();

    // With a list version below 16, data from the old preference or file store is imported instead;
    // when such data exists the database is not queried at all.
    if(Misc.settings.gpxListVersion < 16 && importSavedLocations())
      return true;

    if(!openDatabase(true))
      return false;

    // The LEFT JOIN keeps entries that have no type-0 waypoint, with NULL coordinate columns. An
    // entry with several matching waypoints yields one list item per waypoint.
    Cursor c = database.rawQuery("SELECT tbl1.id,tbl1.type,tbl1.name,tbl1.desc,tbl1.cseg,tbl1.cwpt,tbl2.lat,tbl2.lon,tbl2.alt,tbl2.hasalt,tbl2.time FROM entries AS tbl1 LEFT JOIN waypoints AS tbl2 ON tbl2.entryid=tbl1.id AND tbl2.type=0", null);
    if(c.moveToFirst())
    {
      do
      {
        GpxData d = new GpxData();
        d.id = c.getLong(0);
        d.type = c.getInt(1);
        d.name = Misc.nullToEmpty(c.getString(2));
        d.description = Misc.nullToEmpty(c.getString(3));
        d.segmentCount = c.getInt(4);
        d.waypointCount = c.getInt(5);
        d.latitude = c.getDouble(6);
        d.longitude = c.getDouble(7);
        d.altitude = c.getDouble(8);
        // insertWaypoint stores hasalt as 1 or 0.
        d.hasAltitude = c.getInt(9) == 1;
        d.time = c.getLong(10);
        entries.add(d);

      }
      while(c.moveToNext());
    }
    c.close();

    // Only plain values were copied out, so the connection can close before returning.
    closeDatabase();
    return true;
  }

  /**
   * Inserts one entries row and one waypoints row (segment 0, no name) in a single transaction, so
   * both commit or neither does. d.id receives the new row id, or -1 if the entry insert fails. If
   * a handle is already open, the caller keeps ownership and it stays open.
   */
  public boolean saveLocation(GpxData d)
  {
    boolean opendb = database == null;
    if(opendb)
      if(!openDatabase(false))
        return false;

    long entryid = -1;
    long waypt = -1;

    database.beginTransaction();

    entryid = insertEntry(d.type, d.name, d.description);
    d.id = entryid;

    // insert returns -1 on failure, so the waypoint is only attempted for a valid entry id.
    if(entryid >= 0)
      waypt = insertWaypoint(entryid, d.type, 0, "", d.latitude, d.longitude, d.altitude, d.hasAltitude, d.time);

    if(waypt >= 0)
      database.setTransactionSuccessful();

    // Without setTransactionSuccessful this rolls back, which discards the entry row if the
    // waypoint insert failed.
    database.endTransaction();

    if(opendb)
      closeDatabase();

    return entryid >= 0 && waypt >= 0;
  }

  /**
   * Needs an open database. An empty description is left out, so the desc column stays NULL.
   */
  public long insertEntry(int type, String name, String desc)
  {
    ContentValues values = new ContentValues();
    values.put("type", type);
    values.put("name", name);
    if(!desc.equals(""))
      values.put("desc", desc);

    return database.insert("entries", null, values);
  }

  /**
   * Empty or default values leave their columns NULL: seg 0, an empty name, and a time of 0 or
   * less. For example, saveLocation passes seg 0 and "", so only entryid, type, lat, lon, alt,
   * hasalt and a positive time are written.
   */
  public long insertWaypoint(long entryid, int type, int seg, String name, double lat, double lon, double alt, boolean hasalt, long time)
  {
    ContentValues values = new ContentValues();
    values.put("entryid", entryid);
    values.put("type", type);
    if(seg > 0)
      values.put("seg", seg);
    if(!name.equals(""))
      values.put("name", name);
    values.put("lat", lat);
    values.put("lon", lon);
    values.put("alt", alt);
    values.put("hasalt", hasalt ? 1 : 0);
    if(time > 0)
      values.put("time", time);

    return database.insert("waypoints", null, values);
  }

  /**
   * Deletes the waypoints before their owning entry within one transaction, with the numeric id
   * inlined into both where clauses. Returns true whenever a database handle is available.
   */
  public boolean deleteEntry(long id)
  {
    boolean opendb = database == null;
    if(opendb && !openDatabase(false))
      return false;

    database.beginTransaction();

    database.delete("waypoints", "entryid="+id, null);
    database.delete("entries", "id="+id, null);

    database.setTransactionSuccessful();
    database.endTransaction();

    if(opendb)
      closeDatabase();

    return true;
  }

  /**
   * Thin pass-throughs to the current handle, so a prior openDatabase is required.
   */
  public int updateRows(String table, ContentValues values, String where)
  {
    return database.update(table, values, where, null);
  }

  public Cursor rawQuery(String sql, String[] whereargs)
  {
    return database.rawQuery(sql, whereargs);
  }

  public SQLiteDatabase getDatabase()
  {
    return database;
  }

  //Gui handling ////////////////////////////////////////////////////////////////////////////////////

  private GpxData currentData;
  /**
   * Set for each dialog and called by saveFromBundle with the save result. When it is null, a
   * toast confirms new saves instead.
   */
  private Misc.Callable<Boolean, Void> callback;

  /**
   * A null location does nothing. The new item carries only coordinates and altitude, with type 0
   * and no time. The coordinate fields stay hidden because editCoords is false.
   */
  public void addLocationFromFix(int titelid, Location target)
  {
    if(target != null)
    {
      GpxData d = new GpxData();
      d.latitude = target.getLatitude();
      d.longitude = target.getLongitude();
      d.altitude = target.getAltitude();
      d.hasAltitude = target.hasAltitude();
      showLocationDialog(titelid, d, false, null);
    }
  }

  public void showEditDialog(int titleid, GpxData data, boolean editCoords)
  {
    showLocationDialog(titleid, data, editCoords, null);
  }

  /**
   * Stores the target item and callback in fields that saveFromBundle reads after OK, so only one
   * dialog's state exists at a time. Opening another dialog before the first is confirmed replaces
   * them. The Bundle carries the current text so the dialog can be rebuilt after invalid input.
   */
  public void showLocationDialog(int titelid, GpxData data, boolean editCoords, Misc.Callable<Boolean, Void> c)
  {
    if(data != null)
      currentData = data;
    else
      currentData = new GpxData();

    callback = c;

    Bundle b = new Bundle();
    b.putInt("titel", titelid);
    b.putBoolean("edtcrds", editCoords);
    b.putString("name", currentData.name);
    b.putString("desc", currentData.description);

    showPromptDialog(b);
  }

  private void showPromptDialog(Bundle b)
  {
    // Clipboard prefill happens only on the first showing. Once lat is in the Bundle, a reshown
    // dialog keeps what the user typed.
    if(b.getBoolean("edtcrds") && !b.containsKey("lat"))
    {
      String clipboardContents = Misc.getClipboardText();
      // Each of the two patterns captures latitude then longitude: the first matches "lat: .. lon:
      // .." text, the second a map page address whose fragment holds zoom/lat/lon. The first
      // pattern that parses wins.
      String[] regexes = {"lat:\\s*([-+]?\\d*\\.?\\d*)\\s*lon:\\s*([-+]?\\d*\\.?\\d*)", "http://www.openstreetmap.org/#map=\\d{1,2}/([-+]?\\d*\\.?\\d*)/([-+]?\\d*\\.?\\d*)"};
      for(String re : regexes)
      {
        Matcher m = Pattern.compile(re).matcher(clipboardContents);
        if(m.find())
        {
          try
          {
            // Both are parsed before either is stored. A group with no number, as in "lat: lon:",
            // skips this pattern.
            String lat = String.format("%f", Double.parseDouble(m.group(1)));
            // %f uses the default locale and six decimals, for example "52.500000" or "52,500000".
            // That matches what parseCoords' locale NumberFormat reads back.
            b.putString("lon", String.format("%f", Double.parseDouble(m.group(2))));
            b.putString("lat", lat);
          }
          catch(NumberFormatException e)
          {
            continue;
          }
          Toast.makeText(context, R.string.gpxFromClipboard, Toast.LENGTH_SHORT).show();
          break;
        }
      }
    }

    View promptView = LayoutInflater.from(context).inflate(R.layout.prompts_add_location, null);

    ((EditText)promptView.findViewById(R.id.userInputLocName)).setText(b.getString("name"));
    ((EditText)promptView.findViewById(R.id.userInputLocDesc)).setText(b.getString("desc"));

    if(b.getBoolean("edtcrds"))
    {
      ((EditText)promptView.findViewById(R.id.userInputLat)).setText(b.getString("lat"));
      ((EditText)promptView.findViewById(R.id.userInputLon)).setText(b.getString("lon"));
    }
    else
      promptView.findViewById(R.id.gpxInputCoords).setVisibility(View.GONE);

    // The dialog cannot be cancelled from outside, so it ends only through OK or Cancel. Cancel
    // discards the input and never calls the callback.
    AlertDialog dialog = new AlertDialog.Builder(context).setView(promptView).setCancelable(false)
    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        AlertDialog ad = (AlertDialog)dialog;
        b.putString("name", ((EditText)ad.findViewById(R.id.userInputLocName)).getText().toString());
        b.putString("desc", ((EditText)ad.findViewById(R.id.userInputLocDesc)).getText().toString());
        if(b.getBoolean("edtcrds"))
        {
          b.putString("lat", ((EditText)ad.findViewById(R.id.userInputLat)).getText().toString());
          b.putString("lon", ((EditText)ad.findViewById(R.id.userInputLon)).getText().toString());
          // On invalid coordinates nothing is saved. The typed text stays in the Bundle and the
          // dialog is built again from it, so the callback fires only after a real save attempt.
          double[] coords = parseCoords(b.getString("lat"), b.getString("lon"));
          if(coords == null)
          {
            Toast.makeText(context, R.string.gpxInvalidValues, Toast.LENGTH_SHORT).show();
            showPromptDialog(b);
            return;
          }
          b.putDoubleArray("coords", coords);
        }
        saveFromBundle(b);
      }
    })
    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.cancel();
      }
    }).create();

    dialog.setTitle(b.getInt("titel"));
    dialog.show();
  }

  /**
   * Parses with the device locale's number format, so a comma decimal separator works where the
   * locale uses one. Returns null for unparsable text or out-of-range values: latitude 95 or
   * longitude -181 is rejected, while 90 and -180 pass.
   */
  private double[] parseCoords(String slat, String slon)
  {
    double[] coords = new double[2];

    NumberFormat f = NumberFormat.getNumberInstance();
    try
    {
      coords[0] = f.parse(slat).doubleValue();
      coords[1] = f.parse(slon).doubleValue();
    }
    catch(Exception e)
    {
      Log.e("GPSDude", "Exception", e);
      return null;
    }

    if(coords[0] < -90 || coords[0] > 90 || coords[1] < -180 || coords[1] > 180)
      return null;

    return coords;
  }

  /**
   * Copies coordinates only when they were editable, relying on the OK handler having stored the
   * parsed "coords" array first.
   */
  private void applyBundle(Bundle b)
  {
    currentData.name = b.getString("name");
    currentData.description = b.getString("desc");
    if(b.getBoolean("edtcrds"))
    {
      double[] coords = b.getDoubleArray("coords");
      currentData.latitude = coords[0];
      currentData.longitude = coords[1];
    }
  }

  /**
   * An item already in the list is an edit: only name and description are written, and the
   * in-memory item changes only if a row was updated. Otherwise the item is inserted through
   * saveLocation, which finds the database already open and leaves closing to this method.
   */
  private void saveFromBundle(Bundle b)
  {
    openDatabase(false);

    boolean success = false;
    if(entries.contains(currentData))
    { //Update an existing entry
      ContentValues values = new ContentValues();
      values.put("name", b.getString("name"));
      values.put("desc", b.getString("desc"));
      success = updateRows("entries", values, "id="+currentData.id) > 0;
      if(success)
        applyBundle(b);
    }
    else
    {
      applyBundle(b);
      success = saveLocation(currentData);
      if(success)
      {
        entries.add(currentData);

        if(callback == null)
          Toast.makeText(context, R.string.gpxLocationSaved, Toast.LENGTH_SHORT).show();
      }
    }

    closeDatabase();

    // Exceptions from the callback are caught and printed so they do not escape the dialog's click
    // handler.
    if(callback != null)
      try
      {
        callback.call(success);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
  }

  //Import ////////////////////////////////////////////////////////////////////////////////////////

  public boolean importSavedLocations()
  {
    // Returns true if legacy data was found. The preference string takes priority, and the old GPX
    // file is read only when the preference is absent. The marker gpx_list_version 16 is stored
    // whether or not anything was found.
    boolean found = true;
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    if(p.contains("SavedLocations"))
      parseSavedLocations(p.getString("SavedLocations", ""));
    else
    {
      File oldFile = new File(context.getFilesDir(), "locations.gpx");
      if(oldFile.exists())
        importGpxFile(oldFile);
      else
        found = false;
    }

    SharedPreferences.Editor e = p.edit();
    e.putInt("gpx_list_version", 16);
    e.commit();

    return found;
  }

  /**
   * Each line holds tab-separated name, latitude, longitude and altitude, and lines with any other
   * field count are skipped. Unparsable numbers become 0, and an altitude of exactly 0 counts as
   * missing, so "Home\t52.5\t13.4\t0" gives an entry without altitude. Each item is both added to
   * the list and persisted.
   */
  public void parseSavedLocations(String sdata)
  {
    BufferedReader reader = new BufferedReader(new StringReader(sdata));
    String line;
    try
    {
      while((line = reader.readLine()) != null)
      {
        String[] elems = line.split("\t");
        if(elems.length == 4)
        {
          GpxData d = new GpxData();
          d.type = 0;
          d.latitude = parseDoubleOr(elems[1], 0.0f);
          d.longitude = parseDoubleOr(elems[2], 0.0f);
          d.altitude = parseDoubleOr(elems[3], 0.0f);
          d.hasAltitude = d.altitude != 0;

          d.name = elems[0];

          entries.add(d);
          saveLocation(d);
        }
      }
    }
    catch(Exception e)
    {
      Log.e("GPSDude", "Exception", e);
    }
  }

  /**
   * Reads only direct wpt children of a gpx root, so other elements are ignored. A missing or
   * unparsable lat, lon or ele becomes 0, and a missing name becomes "0". A file that fails to
   * parse is logged and imports nothing.
   */
  public void importGpxFile(File f)
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db;
    Document doc;
    try
    {
      db = dbf.newDocumentBuilder();
      doc = db.parse(f);
    }
    catch(Exception e)
    {
      Log.e("GPSDude", "Exception", e);
      return;
    }

    Element root = doc.getDocumentElement();
    if(root == null || !root.getTagName().equals("gpx"))
      return;

    NodeList list = root.getChildNodes();
    for(int i = 0; i < list.getLength(); i++)
    {
      if(list.item(i).getNodeName().equals("wpt") && list.item(i).hasAttributes())
      {
        Element e = (Element)list.item(i);
        GpxData d = new GpxData();
        d.type = 0;
        d.latitude = parseDoubleOr(getAttributeOrDefault(e, "lat", "0"), 0.0f);
        d.longitude = parseDoubleOr(getAttributeOrDefault(e, "lon", "0"), 0.0f);
        d.altitude = parseDoubleOr(getChildTextOrDefault(e, "ele", "0"), 0.0f);
        d.hasAltitude = d.altitude != 0;

        d.name = getChildTextOrDefault(e, "name", "0");

        entries.add(d);
        saveLocation(d);
      }
    }
  }

  private String getAttributeOrDefault(Element e, String name, String def)
  {
    // The DOM getAttribute returns an empty string for an absent attribute, which maps to def.
    return e.getAttribute(name).length() > 0 ? e.getAttribute(name) : def;
  }

  private String getChildTextOrDefault(Element e, String name, String def)
  {
    // Searches all descendants, not only direct children, and uses the first match. Empty text
    // counts as missing.
    NodeList chn = e.getElementsByTagName(name);
    return (chn.getLength() > 0 && chn.item(0).getTextContent().length() > 0) ? chn.item(0).getTextContent() : def;
  }

  /**
   * def is a double, so the callers' 0.0f widens to 0.0.
   */
  private double parseDoubleOr(String value, double def)
  {
    try
    {
      return Double.parseDouble(value);
    }
    catch(Exception e)
    {
      return def;
    }
  }
}
