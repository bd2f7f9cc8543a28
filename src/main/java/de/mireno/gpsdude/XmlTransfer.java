/*
 * Reads GPX files into the app's database and writes stored entries back out as GPX, running each
 * job on an AsyncTask behind a modal progress dialog. A caller first runs analyse, which parses
 * the stream into a DOM kept in the document field and lists its top-level waypoints, routes and
 * tracks in entries. The caller may then clear selected flags and call startImport, which stores
 * the selected entries through GpxListHandler and then discards both entries and document.
 * startExport works on its own, serializing a given list of GpxData into exportFile. Every task
 * ends by dismissing the dialog and reporting its action and result codes to the Listener.
 */
package de.mireno.gpsdude;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class XmlTransfer {

    /**
     * Filled by the analyse task and read by the import task on background threads, so callers
     * should only touch it between the analyse callback and startImport; cleared when analyse
     * starts and after every import.
     */
    public ArrayList<XmlEntry> entries = new ArrayList<XmlEntry>();
    private Context context;
    private Listener listener;
    /**
     * Set when a task is started and reset to null by that task's finish method.
     */
    private AsyncTask currentTask;
    /**
     * The parsed DOM from the last analyse; import walks the route and track elements held by
     * entries inside it, and startImport refuses to run while it is null.
     */
    private Document document;
    /**
     * Set only by analyse failures and never cleared, so it can still hold an older message after
     * a later success.
     */
    private String errorMessage;
    private File exportFile;
    /**
     * The dialog of the most recently started task; each finish method dismisses whatever is
     * stored here.
     */
    private ProgressDialog progressDialog;


    public static interface Listener {

        /**
         * action: 1 = analyse, 2 = import, 3 = export;
         * result: 0 = success, 1 = cancelled, 2 = failed
         */
        public void onTaskEnd(int action, int result);
    }


    /**
     * One top-level wpt, rte or trk element; type uses 0 for waypoint, 1 for route and 2 for
     * track, the same codes the import and export switches use for GpxData.type. The element is
     * kept so import can read route and track points later.
     */
    public static class XmlEntry {

        Element element;
        int type;
        String name;
        String description;
        double latitude;
        double longitude;
        double elevation;
        boolean hasElevation;
        long time;
        boolean selected;


        public XmlEntry (Node node, int type, String defaultName, int index) {

            element = (Element)node;
            this.type = type;
            // index is a one-based counter per type, so the third unnamed track gets defaultName
            // followed by " 3".
            name = getChildTextOrDefault(element, "name", defaultName + " " + index);
            description = getChildTextOrDefault(element, "desc", "");
            // Every entry starts selected, so an import takes everything unless the caller
            // deselects entries.
            selected = true;
        }
    }


    /**
     * The context is used for strings, dialogs and the database handler; the listener is called
     * unconditionally when a task finishes, so it must not be null.
     */
    public XmlTransfer (Context context, Listener listener) {

        this.context = context;
        this.listener = listener;
    }


    public String getErrorMessage () {

        return errorMessage;
    }


    /**
     * Always returns true; the real outcome arrives later through onTaskEnd with action 1.
     */
    public boolean analyse (InputStream inputStream) {

        entries.clear();
        currentTask = new XmlAnalyseTask();
        ((XmlAnalyseTask)currentTask).execute(new InputStream[] { inputStream });
        // The dialog is assigned after execute, which is still fine because onPostExecute runs on
        // the main thread and cannot run before this method returns.
        progressDialog = ProgressDialog.show(context,
                context.getString(R.string.xmlScan),
                context.getString(R.string.xmlPleaseWait),
                true);
        return true;
    }


    /**
     * Returns false when no analyse has succeeded since the last import, because the task needs
     * the parsed document.
     */
    public boolean startImport () {

        if (document == null) {

            return false;
        }
        currentTask = new XmlImportTask();
        ((XmlImportTask)currentTask).execute(new Void[0]);
        progressDialog = ProgressDialog.show(context, context.getString(R.string.xmlImport), context.getString(
                R.string.xmlPleaseWait), true);
        return true;
    }


    private static String getAttributeOrDefault (Element element, String name, String defaultText) {

        // A DOM attribute that is absent reads as an empty string, which is mapped to the default;
        // with a null default, a missing lat or lon later makes Double.parseDouble throw.
        return element.getAttribute(name).equals("") ? defaultText : element.getAttribute(name);
    }


    private static String getChildTextOrDefault (Element element, String name, String defaultText) {

        // Matches come from all descendants in document order, and only the first one is examined.
        NodeList nodeList = element.getElementsByTagName(name);

        // Only a direct child counts, so a track without a name does not take its first point's.
        if (nodeList.getLength() > 0 && nodeList.item(0).getParentNode() == element && !nodeList.item(0).getTextContent().equals("")) {

            return nodeList.item(0).getTextContent();
        }
        return defaultText;
    }


    /**
     * Writes into the caller's reusable data object and returns whether the element held a usable
     * position; fields may already be overwritten when it returns false. A missing ele gives
     * altitude 0 with hasAltitude false.
     */
    private static boolean parsePosition (Element element, GpxListHandler.GpxData data) {

        try {

            data.latitude = Double.parseDouble(getAttributeOrDefault(element, "lat", null));
            data.longitude = Double.parseDouble(getAttributeOrDefault(element, "lon", null));
            String elevation = getChildTextOrDefault(element, "ele", "");
            data.altitude = elevation.equals("") ? 0 : Double.parseDouble(elevation);
            data.hasAltitude = !elevation.equals("");
        } catch (Exception ignored) {

            // Any parse failure, including a missing lat or lon that reaches parseDouble as null,
            // rejects the point.
            return false;
        }
        // Example: lat 45, lon 200 parses but fails here because longitude must lie in -180 to
        // 180; altitude must lie in -6000 to 1000000.
        return !(data.latitude < -90 || data.latitude > 90 || data.longitude < -180 || data.longitude > 180
                || data.altitude < -6000 || data.altitude > 1000000);
    }


    /**
     * Returns epoch milliseconds, or 0 when the time child is missing, empty or matches none of
     * the patterns; 0 is also what writePoint treats as no time.
     */
    private static long parseTimestamp (Element element) {

        long time = 0;
        String timestamp = getChildTextOrDefault(element, "time", "").trim();

        if (!timestamp.equals("")) {

            // replace the UTC designator by an explicit offset so the 'Z' pattern can parse it
            if (timestamp.endsWith("Z")) {

                timestamp = timestamp.substring(0, timestamp.length() - 1) + "+0000";
            }
            // DateUtils tries each pattern in turn: minutes only, whole seconds, or milliseconds,
            // each followed by a numeric offset; a timestamp with no offset or Z matches none of
            // them and yields 0.
            String[] formats = new String[] { "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss" +
                    ".SSSZ", };

            try {

                time = DateUtils.parseDate(timestamp, formats).getTime();
            } catch (DateParseException ignored) {
            }
        }
        return time;
    }


    /**
     * The target of the most recent startExport, or null if none was started.
     */
    public File getExportFile () {

        return exportFile;
    }


    /**
     * Unlike analyse and import, this takes its data as an argument and keeps no entries or
     * document state; the result arrives through onTaskEnd with action 3.
     */
    public void startExport (File file, ArrayList<GpxListHandler.GpxData> gpxData) {

        exportFile = file;
        currentTask = new XmlExportTask();
        ((XmlExportTask)currentTask).execute(new ArrayList[] { gpxData });
        progressDialog = ProgressDialog.show(context, context.getString(R.string.xmlExport), context.getString(
                R.string.xmlPleaseWait), true);
    }


    /**
     * Writes one point element with lat and lon attributes, adding ele only when hasAltitude is
     * set, name and desc only when not blank, and time only when positive, so absent values
     * round-trip as absent.
     */
    private static void writePoint (XmlSerializer serializer, String tag, String name, String description, double
            latitude, double longitude, double altitude, boolean hasAltitude, long time) throws IOException {

        serializer.startTag("", tag);
        serializer.attribute("", "lat", Double.toString(latitude));
        serializer.attribute("", "lon", Double.toString(longitude));

        if (hasAltitude) {

            writeElement(serializer, "ele", Double.toString(altitude));
        }

        if (!name.trim().equals("")) {

            writeElement(serializer, "name", name);
        }

        if (!description.trim().equals("")) {

            writeElement(serializer, "desc", description);
        }

        if (time > 0) {

            writeElement(serializer, "time", formatTime(time));
        }
        serializer.endTag("", tag);
    }


    private static void writeElement (XmlSerializer serializer, String name, String value) throws IOException {

        serializer.startTag("", name);
        serializer.text(value);
        serializer.endTag("", name);
    }


    /**
     * Writes UTC with a literal Z at whole-second precision, so milliseconds are dropped; on
     * import the Z becomes +0000 and the seconds pattern parses it back.
     */
    private static String formatTime (long time) {

        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return timeFormat.format(new Date(time));
    }


    /**
     * Raw AsyncTask; the casts in doInBackground work because analyse passes a typed InputStream
     * array that execute hands through unchanged.
     */
    private class XmlAnalyseTask extends AsyncTask {

        @Override
        protected Object doInBackground (Object[] params) {

            return analyseInBackground((InputStream[])params);
        }


        @Override
        protected void onPostExecute (Object result) {

            finishAnalyse((Boolean)result);
        }


        /**
         * Returns false on a parse error or a root other than gpx; a gpx root with no wpt, rte or
         * trk children still succeeds with an empty list.
         */
        protected Boolean analyseInBackground (InputStream... inputStreams) {

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

            try {

                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                // The document is stored from the background thread and kept for the later import.
                document = dBuilder.parse(inputStreams[0]);
            } catch (Exception ex) {

                Log.e("GPSDude", "Exception", ex);
                errorMessage = context.getString(R.string.xmlErrFileParse);
                return false;
            }
            GpxListHandler.GpxData gpxData = new GpxListHandler.GpxData();
            Element rootElement = document.getDocumentElement();

            if (rootElement != null && rootElement.getTagName().equals("gpx")) {

                int waypointCount = 0;
                int routeCount = 0;
                int trackCount = 0;
                NodeList nodeList = rootElement.getChildNodes();

                // Only direct children of the root are inspected, so points nested inside routes
                // or tracks are never listed as waypoints here.
                for (int i = 0; i < nodeList.getLength(); ++i) {

                    String node = nodeList.item(i).getNodeName();

                    if (node.equals("wpt")) {

                        // The counter is incremented before the position is checked, so a dropped
                        // waypoint still uses up a number: if the second is invalid, the next
                        // unnamed one is labelled 3.
                        XmlEntry xmlEntry = new XmlEntry(nodeList.item(i), 0,
                                context.getString(R.string.gpxWaypoint), ++waypointCount);

                        if (parsePosition(xmlEntry.element, gpxData)) {

                            xmlEntry.latitude = gpxData.latitude;
                            xmlEntry.longitude = gpxData.longitude;
                            xmlEntry.elevation = gpxData.altitude;
                            xmlEntry.hasElevation = gpxData.hasAltitude;
                            xmlEntry.time = parseTimestamp(xmlEntry.element);
                            entries.add(xmlEntry);
                        }
                    } else if (node.equals("rte")) {

                        // Routes and tracks are listed without checking their points; their
                        // coordinates are left at 0 and points are read only during import.
                        XmlEntry xmlEntry = new XmlEntry(nodeList.item(i), 1,
                                context.getString(R.string.gpxRoute), ++routeCount);
                        xmlEntry.latitude = xmlEntry.longitude = xmlEntry.elevation = 0;
                        entries.add(xmlEntry);
                    } else if (node.equals("trk")) {

                        XmlEntry xmlEntry = new XmlEntry(nodeList.item(i), 2,
                                context.getString(R.string.gpxTrack), ++trackCount);
                        xmlEntry.latitude = xmlEntry.longitude = xmlEntry.elevation = 0;
                        entries.add(xmlEntry);
                    }
                }
                return true;
            }
            errorMessage = context.getString(R.string.xmlErrNoGpxData);
            return false;
        }


        /**
         * Maps the outcome onto the listener's codes: 1 when cancelled, otherwise 0 for success
         * and 2 for failure.
         */
        protected void finishAnalyse (Boolean result) {

            currentTask = null;

            if (progressDialog != null) {

                progressDialog.dismiss();
            }
            listener.onTaskEnd(1, isCancelled() ? 1 : result
                    ? 0 : 2);
        }
    }


    private class XmlImportTask extends AsyncTask {

        GpxListHandler gpxListHandler;


        @Override
        protected Object doInBackground (Object[] params) {

            return importInBackground((Void[])params);
        }


        @Override
        protected void onPostExecute (Object result) {

            finishImport((Boolean)result);
        }


        /**
         * Only a failed database open returns false; failed inserts or skipped points still count
         * as success. Waypoints are copied straight from the entry fields, while routes and tracks
         * get an entry row, their points, and then point and segment counts written back to that
         * row.
         */
        protected Boolean importInBackground (Void... params) {

            gpxListHandler = new GpxListHandler(context);

            if (!gpxListHandler.openDatabase(false)) {

                return false;
            }
            // One scratch object is reused for every route and track point, each parsePosition
            // overwriting the previous values.
            GpxListHandler.GpxData gpxData = new GpxListHandler.GpxData();

            for (XmlEntry xmlEntry : entries) {

                if (xmlEntry.selected) {

                    ContentValues cv;

                    switch (xmlEntry.type) {

                        case 0:
                            GpxListHandler.GpxData data = new GpxListHandler.GpxData();
                            data.type = xmlEntry.type;
                            data.name = xmlEntry.name;
                            data.description = xmlEntry.description;
                            data.latitude = xmlEntry.latitude;
                            data.longitude = xmlEntry.longitude;
                            data.altitude = xmlEntry.elevation;
                            data.hasAltitude = xmlEntry.hasElevation;
                            data.time = xmlEntry.time;
                            gpxListHandler.saveLocation(data);
                            break;
                        case 2:
                            // A negative id means the entry row was not created, so its points are
                            // skipped and no counts are written.
                            long entryId = gpxListHandler.insertEntry(xmlEntry.type, xmlEntry.name, xmlEntry.description);
                            int count = 0;

                            if (entryId >= 0) {

                                // Segment numbers stored for points are one-based in document
                                // order: points of the second trkseg get segment 2, while route
                                // points always get 0.
                                NodeList trackSegNodeList = xmlEntry.element.getElementsByTagName("trkseg");

                                for (int j = 0; j < trackSegNodeList.getLength(); ++j) {

                                    NodeList trackPtNodeList = ((Element)trackSegNodeList.item(j)).getElementsByTagName("trkpt");

                                    for (int i = 0; i < trackPtNodeList.getLength(); ++i) {

                                        Element element = (Element)trackPtNodeList.item(i);

                                        // Points with a missing or out-of-range position are
                                        // skipped and not counted.
                                        if (parsePosition(element, gpxData)) {

                                            gpxListHandler.insertWaypoint(entryId, xmlEntry.type, j + 1, getChildTextOrDefault(
                                                    element, "name", ""), gpxData.latitude, gpxData.longitude, gpxData.altitude, gpxData.hasAltitude, parseTimestamp(
                                                    element));
                                            ++count;
                                        }
                                    }
                                }
                                cv = new ContentValues();
                                // cseg counts every trkseg element, including one whose points
                                // were all rejected, whereas cwpt counts only points passed to
                                // insertWaypoint.
                                cv.put("cseg", trackSegNodeList.getLength());
                                cv.put("cwpt", count);
                                gpxListHandler.updateRows("entries", cv, "id=" + entryId);
                            }
                            break;
                        case 1:
                            // entryId and count are the variables declared under case 2, since a
                            // switch body shares one scope.
                            entryId = gpxListHandler.insertEntry(xmlEntry.type, xmlEntry.name, xmlEntry.description);
                            count = 0;

                            if (entryId >= 0) {

                                NodeList routePtNodeList = xmlEntry.element.getElementsByTagName("rtept");

                                for (int i = 0; i < routePtNodeList.getLength(); ++i) {

                                    Element element = (Element)routePtNodeList.item(i);

                                    if (parsePosition(element, gpxData)) {

                                        gpxListHandler.insertWaypoint(entryId, xmlEntry.type, 0, getChildTextOrDefault(
                                                element, "name", ""), gpxData.latitude, gpxData.longitude, gpxData.altitude, gpxData.hasAltitude, parseTimestamp(
                                                element));
                                        ++count;
                                    }
                                }
                                cv = new ContentValues();
                                cv.put("cwpt", count);
                                gpxListHandler.updateRows("entries", cv, "id=" + entryId);
                            }
                            break;
                    }
                }
            }
            return true;
        }


        /**
         * Entries and the document are discarded whatever the result, so importing again requires
         * a fresh analyse.
         */
        protected void finishImport (Boolean result) {

            gpxListHandler.closeDatabase();
            entries.clear();
            document = null;
            currentTask = null;

            if (progressDialog != null) {

                progressDialog.dismiss();
            }
            listener.onTaskEnd(2, isCancelled() ? 1 : result
                    ? 0 : 2);
        }
    }


    private class XmlExportTask extends AsyncTask {

        GpxListHandler gpxListHandler;
        FileWriter fileWriter;


        @Override
        protected Object doInBackground (Object[] params) {

            return writeGpx((ArrayList<GpxListHandler.GpxData>[])params);
        }


        @Override
        protected void onPostExecute (Object result) {

            finishExport((Boolean)result);
        }


        /**
         * Every selected item is written by type: a waypoint directly, a track as one trkseg per
         * distinct stored segment number, and a route as a flat list of rtept elements read from
         * the waypoints table.
         */
        protected Boolean writeGpx (ArrayList<GpxListHandler.GpxData>... gpxDataList) {

            gpxListHandler = new GpxListHandler(context);

            if (!gpxListHandler.openDatabase(true)) {

                return false;
            }

            try {

                // Creates or truncates the target file; the writer is closed later in
                // finishExport, also after a failure.
                fileWriter = new FileWriter(exportFile);
            } catch (IOException ex) {

                Log.e("GPSDude", "Exception", ex);
                return false;
            }
            XmlSerializer serializer = Xml.newSerializer();

            try {

                serializer.setOutput(fileWriter);
                // The output is declared as UTF-8 and standalone.
                serializer.startDocument("UTF-8", true);
                serializer.startTag("", "gpx");
                serializer.attribute("", "version", "1.1");
                serializer.attribute("", "creator", "GPSDude");

                for (GpxListHandler.GpxData gpxData : gpxDataList[0]) {

                    if (gpxData.selected) {

                        switch (gpxData.type) {

                            case 0:
                                writePoint(serializer, "wpt", gpxData.name, gpxData.description, gpxData.latitude, gpxData.longitude,
                                        gpxData.altitude, gpxData.hasAltitude, gpxData.time);
                                break;
                            case 2:
                                serializer.startTag("", "trk");
                                // The track name is written even when empty, unlike names written
                                // by writePoint.
                                writeElement(serializer, "name", gpxData.name);

                                if (!gpxData.description.trim().equals("")) {

                                    writeElement(serializer, "desc", gpxData.description);
                                }
                                // GROUP BY gives one row per distinct segment number, so points
                                // stored with segments 1, 1 and 2 produce two trkseg elements.
                                String queryString = "SELECT seg FROM waypoints WHERE entryid=" + gpxData.id +
                                        " GROUP BY seg";
                                Cursor cursor = gpxListHandler.rawQuery(queryString, null);

                                if (cursor.moveToFirst()) {

                                    do {

                                        serializer.startTag("", "trkseg");
                                        queryString = " AND seg=" + cursor.getString(0);
                                        Cursor subCursor = gpxListHandler.rawQuery("SELECT name, lat, lon, alt, hasalt, time FROM" +
                                                " waypoints WHERE entryid=" + gpxData.id + queryString, null);

                                        if (subCursor.moveToFirst()) {

                                            do {

                                                // Track and route points are written with an empty
                                                // description, so no desc child appears, and a null
                                                // name becomes empty and is omitted too.
                                                writePoint(serializer, "trkpt", Misc.nullToEmpty(subCursor.getString(0)),
                                                        "", subCursor.getDouble(1), subCursor.getDouble(2), subCursor.getDouble(3),
                                                        subCursor.getInt(4) == 1, subCursor.getLong(5));
                                            } while (subCursor.moveToNext());
                                        }
                                        subCursor.close();
                                        serializer.endTag("", "trkseg");
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                                serializer.endTag("", "trk");
                                break;
                            case 1:
                                serializer.startTag("", "rte");
                                writeElement(serializer, "name", gpxData.name);

                                if (!gpxData.description.trim().equals("")) {

                                    writeElement(serializer, "desc", gpxData.description);
                                }
                                cursor = gpxListHandler.rawQuery("SELECT name, lat, lon, alt, hasalt, time FROM waypoints" +
                                        " WHERE entryid=" + gpxData.id, null);

                                if (cursor.moveToFirst()) {

                                    do {

                                        writePoint(serializer, "rtept", Misc.nullToEmpty(cursor.getString(0)), "", cursor.getDouble(1),
                                                cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4) == 1,
                                                cursor.getLong(5));
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                                serializer.endTag("", "rte");
                                break;
                        }
                    }
                }
                // endDocument closes any open tags and flushes the serializer; any exception above
                // returns false and leaves a partly written file.
                serializer.endTag("", "gpx");
                serializer.endDocument();
            } catch (Exception ex) {

                Log.e("GPSDude", "Exception", ex);
                return false;
            }
            return true;
        }


        /**
         * A failing close turns a successful result into a failure, since buffered output may not
         * have reached the file.
         */
        protected void finishExport (Boolean result) {

            if (fileWriter != null) {

                try {

                    fileWriter.close();
                } catch (IOException ex) {

                    Log.e("GPSDude", "Exception", ex);
                    result = false;
                }
            }
            // Called even when openDatabase failed, since the handler is always created before the
            // open attempt.
            gpxListHandler.closeDatabase();
            currentTask = null;

            if (progressDialog != null) {

                progressDialog.dismiss();
            }
            listener.onTaskEnd(3, isCancelled() ? 1 : result
                    ? 0 : 2);
        }
    }
}
