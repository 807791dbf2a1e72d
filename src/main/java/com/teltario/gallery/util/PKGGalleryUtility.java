/*
 * Reads and writes photo-event records in a graph store reached through the content provider at
 * EventsPKGIntentType.provider_uri. Each write builds subject–property–value triples, wraps them
 * in an Update and inserts its JSON form. Each read passes SPARQL text as the selection argument
 * of a provider query and reads named result columns. Caller values are escaped before they are
 * spliced into query text. A stored calendar link counts as valid only after the Android Calendar
 * provider confirms that the event exists and is not flagged deleted.
 */
package com.teltario.gallery.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.teltario.gallery.common.Utils;
import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PKGGalleryUtility {

	/**
	 * Every write in this class goes through here. The Update is serialized to JSON under the
	 * single key "update" and inserted into the provider, and the insert's returned Uri is
	 * ignored.
	 */
	private static void executeUpdate(Context ctx, Update u) {
		ContentValues cv = new ContentValues();
		cv.put("update", u.toJsonString());
		ctx.getContentResolver().insert(EventsPKGIntentType.provider_uri, cv);
	}

	// Escapes a value for use inside a double-quoted SPARQL string literal
	private static String escapeSparqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added in front of a
		// quote is not doubled again. For example, a"b\c becomes a\"b\\c.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// Percent-encodes characters that may not appear inside a SPARQL <IRI> reference
	private static String escapeSparqlIri(String value) {
		// The value must be non-null because its length is read at once.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			// Control characters, the space and each listed delimiter are replaced by a percent
			// sign and two uppercase hex digits. For example, a space becomes %20 and '<' becomes
			// %3C. Every other character is copied as is.
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				sb.append(String.format("%%%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Turns the photo event into a concrete one by asserting its folder path and the CONCRETE
	 * state in a single update.
	 */
	public static void onFolderCreatedForPhotoEvent(Context ctx, String photoEventUri, String folderPath) {
		List<Triple> additions = new ArrayList<Triple>();
		additions.add(new Triple(photoEventUri, "http://echo.teltario.com/pkg/schema#path", folderPath,
				Triple.Type.DATATYPE));
		additions.add(new Triple(photoEventUri, "http://echo.teltario.com/pkg/schema#state", "CONCRETE",
				Triple.Type.DATATYPE));
		// Only additions are supplied. The other two lists are empty, and the photo event URI is
		// passed as the final argument.
		Update u = new Update(additions, Collections.emptyList(), Collections.emptyList(),
				photoEventUri);
		executeUpdate(ctx, u);
	}

	public static void setupCalPhotoEventLink(Context ctx, String photoEvenUri, String calEventUri) {
		List<Triple> additions = new ArrayList<Triple>();
		// The calendar URI is typed RESOURCE rather than DATATYPE, so it is stored as a link to
		// another node, not as a text value.
		additions.add(new Triple(photoEvenUri, "http://echo.teltario.com/pkg/schema#isAssociatedTo", calEventUri,
				Triple.Type.RESOURCE));
		Update u = new Update(additions, Collections.emptyList(), Collections.emptyList(),
				photoEvenUri);
		executeUpdate(ctx, u);
	}

	/**
	 * Returns the first photo event whose path literal equals the given path, or null if the
	 * cursor is null or there is no match. The calEvent column is selected but not read here.
	 */
	public static String findPhotoEventURIFromPath(Context ctx, String path) {
		final String PHOTO_EVENT_BY_PATH =
				"PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n" +
				"SELECT ?photoEvent ?calEvent WHERE { \n" +
				"?photoEvent a echo:PhotoEvent . \n" +
				"OPTIONAL {?photoEvent echo:isAssociatedTo ?calEvent . \n" +
				"?calEvent a echo:CalendarEvent } . \n" +
				"?photoEvent echo:path " +
				"\"" + escapeSparqlLiteral(path) + "\" . " +
				"\n}";

		// The SPARQL text travels in the selection parameter. Projection, selection arguments and
		// sort order are all null.
		Cursor cur = ctx.getContentResolver().query(EventsPKGIntentType.provider_uri, null, PHOTO_EVENT_BY_PATH, null, null);
		if (cur != null) {
			try {
				// Only the first result row is used, so if several photo events share a path,
				// which one is returned depends on the provider's row order.
				if (cur.moveToNext()) {
					String photoEventUri = cur.getString(cur.getColumnIndex("photoEvent"));
					return photoEventUri;
				}
			} finally {
				Utils.closeSilently(cur);
			}
		}
		Utils.closeSilently(cur);

		return null;
	}
	
	/**
	 * Deletes the whole isAssociatedTo property of the photo event, so every calendar link it held
	 * is removed in one update.
	 */
	public static void removeCalendarEventLinkForPhotoEvent(Context ctx, String photoEventUri) {
		Update u = Update.createDeleteProperties(photoEventUri, Collections.emptyList(), 
				Collections.singletonList("http://echo.teltario.com/pkg/schema#isAssociatedTo"));
		executeUpdate(ctx, u);
	}

	/**
	 * Fills a JSON object with keys isConnected, photoEvent and calEvent, defaulting to false and
	 * empty strings. The photoEvent key is set once a photo event has this path. The calEvent and
	 * isConnected keys change only when its linked calendar event also still exists. A
	 * JSONException is printed, and the partly filled object is still returned.
	 */
	public static JSONObject findBucketConnection(ContentResolver resolver, String bucketId) {
		JSONObject bucketConnection = new JSONObject();
		Cursor cur = null;
		try {
			bucketConnection.put("isConnected", false);
			bucketConnection.put("photoEvent", "");
			bucketConnection.put("calEvent", "");
			// Unlike findPhotoEventURIFromPath, the OPTIONAL link here does not require the target
			// to be typed CalendarEvent, so any isAssociatedTo value is returned. The bucketId is
			// matched against the path property.
			String PHOTO_EVENT_BY_PATH =
					"PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n" +
							"SELECT ?photoEvent ?calEvent WHERE { \n" +
							"?photoEvent a echo:PhotoEvent . \n" +
							"OPTIONAL {" + "?photoEvent echo:isAssociatedTo ?calEvent . \n" + " }" +
							"?photoEvent echo:path " +
							"\"" + escapeSparqlLiteral(bucketId) + "\" . " +
							"\n}";
			cur = resolver.query(EventsPKGIntentType.provider_uri, null, PHOTO_EVENT_BY_PATH, null, null);
			if (cur != null && cur.moveToNext()) {
				// bucket connected with a photoevent
				String photoEventUri = cur.getString(cur.getColumnIndex("photoEvent"));
				bucketConnection.put("photoEvent", photoEventUri);
				// The column may be absent from the result when no row bound the optional
				// variable, so its index is checked before it is read.
				if (cur.getColumnIndex("calEvent") != -1) {
					// bucket connected with a photoevent, and the photoevent has linked with a calendar event
					String calEventUri = cur.getString(cur.getColumnIndex("calEvent")).trim();
					if (!calEventUri.isEmpty()) {
						// A stale link to a removed or deleted calendar event leaves isConnected
						// false and calEvent empty, even though photoEvent is already filled.
						boolean isCalExist = isCanlendarEventExist(resolver, calEventUri);
						if (isCalExist) {
							// bucket connected with a photoevent, and the photoevent has linked with a valid calendar event
							bucketConnection.put("calEvent", calEventUri);
							bucketConnection.put("isConnected", true);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			Utils.closeSilently(cur);
		}
		return bucketConnection;
	}

	/**
	 * Unlink photoevent from its folder and calendar event and mark it as legacy
	 * @param photoEventUri uri to photoevent
	 */
	public static void deletePhototEvent(Context ctx, String photoEventUri) {
		// A null URI makes the call a no-op. The calendar link is removed in its own update first.
		// A second update then asserts an empty path and the LEGACY state.
		if (photoEventUri != null) {
			removeCalendarEventLinkForPhotoEvent(ctx, photoEventUri);
			List<Triple> additions = new ArrayList<Triple>();
			additions.add(new Triple(photoEventUri, "http://echo.teltario.com/pkg/schema#path", "",
					Triple.Type.DATATYPE));
			additions.add(new Triple(photoEventUri, "http://echo.teltario.com/pkg/schema#state", "LEGACY",
					Triple.Type.DATATYPE));
			Update u = new Update(additions, Collections.emptyList(), Collections.emptyList(),
					photoEventUri);
			executeUpdate(ctx, u);
		}
	}
	
	/**
	 * Yields one row per photo event, newest start time first. The count, weather, start, end,
	 * subject, cover photo, cover coordinates and state properties are required, so events lacking
	 * any of them are left out. Location, calendar link, path, POIs and overlapping events are
	 * optional.
	 */
	public static final String ALL_PHOTO_EVENT =
	"PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n" + 
	"SELECT * WHERE {" +
	"{SELECT ?photoEvent ?lat ?lng ?title ?calEvent ?weather ?coverLat ?coverLng ?path ?state ?count ?start ?end ?cover " +
	"(GROUP_CONCAT(DISTINCT ?poi; separator=\"\t\") AS ?pois) " +
	"(GROUP_CONCAT(DISTINCT ?overlapCalEvent; separator=\"\t\") AS ?overlapCalEvents)  WHERE { \n" +
	"?photoEvent a echo:PhotoEvent . \n" +
	"?photoEvent echo:photoCount ?count . \n" +
	"?photoEvent echo:instaWeather ?weather . \n" +
	"?photoEvent echo:startTime ?start . \n" +
	"?photoEvent echo:endTime ?end . \n" +
	"OPTIONAL { ?photoEvent echo:hasLatitude ?lat . \n" +
	"?photoEvent echo:hasLongitude ?lng } . \n" +
	"?photoEvent echo:hasSubject ?title . \n" +
	"OPTIONAL {?photoEvent echo:isAssociatedTo ?calEvent . \n" +
	"?calEvent a echo:CalendarEvent } . \n" +
	"?photoEvent echo:hasCoverPhoto ?cover . \n" +
	"?photoEvent echo:coverLongitude ?coverLng . \n" +
	"?photoEvent echo:coverLatitude ?coverLat . \n" +
	"?photoEvent echo:state ?state . \n" +
	"OPTIONAL {?photoEvent echo:hasPoi ?poi} " + "\n" +
	"OPTIONAL {?photoEvent echo:path ?path} " + "\n" +
	"OPTIONAL {?photoEvent echo:overlapsWith ?overlapCalEvent}" +
	"} GROUP BY ?photoEvent ?lat ?lng ?title ?calEvent " +
	" ?start ?end ?cover ?count ?weather ?coverLng ?coverLat ?path ?state} . FILTER (str(?photoEvent) != \"\")} ORDER BY DESC(?start) " ;
	
	/**
	 * Same shape as ALL_PHOTO_EVENT, except that the state is matched against the literal VIRTUAL,
	 * so only virtual photo events are returned.
	 */
	public static final String ALL_VIRTUAL_PHOTO_EVENT =
	"PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n" + 
	"SELECT * WHERE {" +
	"{SELECT ?photoEvent ?lat ?lng ?title ?calEvent ?weather ?coverLat ?coverLng ?path ?state ?count ?start ?end ?cover " +
	"(GROUP_CONCAT(DISTINCT ?poi; separator=\"\t\") AS ?pois) " +
	"(GROUP_CONCAT(DISTINCT ?overlapCalEvent; separator=\"\t\") AS ?overlapCalEvents) " +
	" WHERE { \n" +
	"?photoEvent a echo:PhotoEvent . \n" +
	"?photoEvent echo:photoCount ?count . \n" +
	"?photoEvent echo:instaWeather ?weather . \n" +
	"?photoEvent echo:startTime ?start . \n" +
	"?photoEvent echo:endTime ?end . \n" +
	"OPTIONAL { ?photoEvent echo:hasLatitude ?lat . \n" +
	"?photoEvent echo:hasLongitude ?lng } . \n" +
	"?photoEvent echo:hasSubject ?title . \n" +
	"OPTIONAL {?photoEvent echo:isAssociatedTo ?calEvent . \n" +
	"?calEvent a echo:CalendarEvent } . \n" +
	"?photoEvent echo:hasCoverPhoto ?cover . \n" +
	"?photoEvent echo:coverLongitude ?coverLng . \n" +
	"?photoEvent echo:coverLatitude ?coverLat . \n" +
	"?photoEvent echo:state \"VIRTUAL\" . \n" +
	"OPTIONAL {?photoEvent echo:hasPoi ?poi} " + "\n" +
	"OPTIONAL {?photoEvent echo:path ?path} " + "\n" +
	"OPTIONAL {?photoEvent echo:overlapsWith ?overlapCalEvent}" +
	"} GROUP BY ?photoEvent ?lat ?lng ?title ?calEvent " +
	" ?start ?end ?cover ?count ?weather ?coverLng ?coverLat ?path ?state} . FILTER (str(?photoEvent) != \"\")} ORDER BY DESC(?start) " ;
	
	/**
	 * Template for one photo event: every PHOTOEVENT placeholder inside angle brackets is replaced
	 * with the event's IRI, which is why the photoEvent variable is not projected. The FILTER
	 * keeps only rows whose start time is bound.
	 */
	public static final String PHOTOT_EVENT_FOR_URI =
	"PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"
			+ "SELECT * WHERE {"
			+ "{SELECT ?lat ?lng ?title ?calEvent ?weather ?coverLat ?coverLng ?path ?state ?count ?start ?end ?cover "
			+ "(GROUP_CONCAT(DISTINCT ?poi; separator=\"\t\") AS ?pois) "
			+ "(GROUP_CONCAT(DISTINCT ?overlapCalEvent; separator=\"\t\") AS ?overlapCalEvents)  WHERE { \n"
			+ "<PHOTOEVENT> a echo:PhotoEvent . \n"
			+ "<PHOTOEVENT> echo:photoCount ?count . \n"
			+ "<PHOTOEVENT> echo:instaWeather ?weather . \n"
			+ "<PHOTOEVENT> echo:startTime ?start . \n"
			+ "<PHOTOEVENT> echo:endTime ?end . \n" + "OPTIONAL { <PHOTOEVENT> echo:hasLatitude ?lat . \n"
			+ "<PHOTOEVENT> echo:hasLongitude ?lng } . \n"
			+ "<PHOTOEVENT> echo:hasSubject ?title . \n"
			+ "OPTIONAL {<PHOTOEVENT> echo:isAssociatedTo ?calEvent . \n" + "?calEvent a echo:CalendarEvent } . \n"
			+ "<PHOTOEVENT> echo:hasCoverPhoto ?cover . \n"
			+ "<PHOTOEVENT> echo:coverLongitude ?coverLng . \n"
			+ "<PHOTOEVENT> echo:coverLatitude ?coverLat . \n"
			+ "<PHOTOEVENT> echo:state ?state . \n" + "OPTIONAL {<PHOTOEVENT> echo:hasPoi ?poi} " + "\n"
			+ "OPTIONAL {<PHOTOEVENT> echo:path ?path} " + "\n"
			+ "OPTIONAL {<PHOTOEVENT> echo:overlapsWith ?overlapCalEvent}"
			+ "} GROUP BY ?lat ?lng ?title ?calEvent "
			+ " ?start ?end ?cover ?count ?weather ?coverLng ?coverLat ?path ?state} . FILTER (bound(?start))} ORDER BY DESC(?start) ";
	
	public static String getSPARQLForQueryPhotoEvent(String photoEventUri) {
		// String.replace substitutes every occurrence of the uppercase placeholder. The mixed-case
		// PhotoEvent class name is left untouched because the match is case-sensitive.
		return PKGGalleryUtility.PHOTOT_EVENT_FOR_URI.replace("PHOTOEVENT", escapeSparqlIri(photoEventUri));
	}

	/**
	 * Find link calendar event for photoevent
	 * @return linked calendar event uri with photoevent or empty string
	 */
	public static String findLinkedCalendarEvent(Context ctx, String photoEventUri) {
		final String CAL_EVENT_BY_PHOTO_EVENT_URI =
				"PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n" +
						"SELECT ?calEvent WHERE { \n" +
						"<PHOTOEVENT> a echo:PhotoEvent . \n" +
						"<PHOTOEVENT> echo:isAssociatedTo ?calEvent . \n" +
						"}";
		// The photo event URI is escaped with escapeSparqlIri before it replaces both PHOTOEVENT
		// placeholders.
		final String queryStatement = CAL_EVENT_BY_PHOTO_EVENT_URI.replace("PHOTOEVENT", escapeSparqlIri(photoEventUri));
		String calEventUri = "";
		Cursor cur = ctx.getContentResolver().query(EventsPKGIntentType.provider_uri, null, queryStatement, null, null);
		if (cur != null) {
			try {
				// Only the first linked calendar event is considered. An empty string is returned
				// when there is no row, no calEvent column, or the linked event no longer exists.
				if (cur.moveToNext()) {
					int columnIndex = cur.getColumnIndex("calEvent");
					if (columnIndex >= 0) {
						calEventUri = cur.getString(columnIndex);
					}
					// The result cursor is closed before the Calendar provider is queried, so the
					// two cursors are not held open at the same time.
					Utils.closeSilently(cur);
					if (!calEventUri.isEmpty()) {
						boolean isCalExist = isCanlendarEventExist(ctx.getContentResolver(), calEventUri);
						if (!isCalExist) {
							calEventUri = "";
						}
					}
				}
			} finally {
				Utils.closeSilently(cur);
			}
		}
		Utils.closeSilently(cur);
		return calEventUri;
	}

	/**
	 * Query calendar provider to find out whether a calendar event is exist or not.
	 * @param calEventUri the uri of the calendar event, eg. content://com.android.calendar/events/52
	 * @return whether the calendar is exist or not.
	 */
	public static boolean isCanlendarEventExist(ContentResolver resolver, String calEventUri) {
		Cursor eventCur = null;
		try {
			String[] calEventParams = new String[]{ CalendarContract.Events._ID, CalendarContract.Events.DELETED};
			String eventId = Uri.parse(calEventUri).getLastPathSegment();
			if (eventId == null) {
				return false;
			}
			// Rows flagged DELETED are excluded, so an event that is marked deleted but still
			// stored reports as missing.
			String selection = CalendarContract.Events._ID + " = ? AND " +
					CalendarContract.Events.DELETED + " =  0 ";

			eventCur = resolver.query(CalendarContract.Events.CONTENT_URI, calEventParams, selection, new String[]{eventId}, null);
			if (eventCur == null) {
				return false;
			}
			if (!eventCur.moveToNext()) {
				return false;
			}
		} finally {
			// The finally block closes the cursor on every path, including each early return.
			Utils.closeSilently(eventCur);
		}

		return true;
	}

	/**
	 * Collects the numeric ids of calendar events linked from every photo event, one entry per
	 * result row, so an event linked from several photo events appears more than once. An empty
	 * list is returned when the cursor is null or nothing is linked.
	 */
	public static List<Long> getLinkedCalEventIds (Context context) {
		final String CAL_EVENT_BY_PHOTO_EVENT_URI =
				"PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n" +
				"SELECT ?calEvent WHERE { \n" +
				"?photoEvent a echo:PhotoEvent . \n" +
				"OPTIONAL {" + "?photoEvent echo:path ?path} " + "\n" +
				"?photoEvent echo:isAssociatedTo ?calEvent . \n" +
				"}";
		final String queryStatement = CAL_EVENT_BY_PHOTO_EVENT_URI;
		final String queryArgs[] = null;
		Cursor cur = context.getContentResolver().query(
				EventsPKGIntentType.provider_uri,
				null,
				queryStatement,
				queryArgs,
				null);
		List<Long> linkedEventIds = new ArrayList<Long>();
		if (cur != null) {
			try {
				while (cur.moveToNext()) {
					String eventUri = cur.getString(cur.getColumnIndex("calEvent"));
					// ContentUris.parseId reads the last path segment as a long. For example,
					// .../events/52 gives 52, and a non-numeric segment makes it throw.
					long eventId = ContentUris.parseId(Uri.parse(eventUri));
					linkedEventIds.add(eventId);
				}
			} finally {
				cur.close();
			}
		}
		return linkedEventIds;
	}
}
