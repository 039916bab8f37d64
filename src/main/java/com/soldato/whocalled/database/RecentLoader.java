/*
 * Reads the device call log through the ContentResolver, newest call first, and turns it into
 * RecentLog entries. getRecent asks getRecentCursor for a cursor; that method returns null instead
 * of an empty cursor, closing the empty result. getDataFormCursor then walks the rows, normalises
 * each number through Utilities.getParsedNumber, and merges runs of consecutive calls to one
 * number into a single entry whose count is the run length. The cursor is closed after it has been
 * read.
 */
package com.soldato.whocalled.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.util.Utilities;

import java.util.ArrayList;

import timber.log.Timber;

public class RecentLoader {
    /* Phones    */
    public static String CURSOR_NAME_COLUMN = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
    public static String CURSOR_NUMBER_COLUMN = ContactsContract.CommonDataKinds.Phone.NUMBER;
    public static String[] RECENTS_PROJECTION_DISPLAY_NAME_PRIMARY = new String[]{
            CallLog.Calls._ID, CallLog.Calls._ID,
            CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE,
            CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_PHOTO_URI
    };
    private static String RECENTS_ORDER = CallLog.Calls.DATE + " DESC";
    private Context context;
    private String contactName = null;
    private String phoneNumber = null;

    public RecentLoader(final Context context) {
        this.context = context;
    }

    public RecentLoader(final Context context, String contactName, String phoneNumber) {
        this.context = context;
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
    }

    /**
     * The name filter takes precedence over the number, and null is returned when neither is set.
     * The match is a substring LIKE on the call log column.
     */
    private String getWhere() {
        String where = null;
        // single quotes are doubled so the value stays inside the SQL literal
        if (contactName != null && !contactName.isEmpty()) {
            where = CallLog.Calls.CACHED_NAME + " LIKE '%" + contactName.replace("'", "''") + "%'";
        } else if (phoneNumber != null && !phoneNumber.isEmpty()) {
            where = CallLog.Calls.NUMBER + " LIKE '%" + phoneNumber.replace("'", "''") + "%'";
        }
        return where;
    }

    private Uri buildUri() {
        final Uri.Builder builder;
        // When a number is given it is URI-encoded into the filter path, so characters such as '+'
        // or spaces do not break the path segment.
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            builder = Uri.withAppendedPath(CallLog.Calls.CONTENT_FILTER_URI, Uri.encode(phoneNumber)).
                    buildUpon();
            builder.appendQueryParameter(ContactsContract.STREQUENT_PHONE_ONLY, "true");
        } else {
            builder = CallLog.Calls.CONTENT_URI.buildUpon();
        }
        return builder.build();
    }

    public ArrayList<RecentLog> getRecent() {
        Cursor cursor = getRecentCursor();
        // Returns null, not an empty list, when there are no calls, so callers must check for
        // null.
        if (cursor != null && cursor.getCount() > 0) {
            return getDataFormCursor(cursor);
        }
        return null;

    }

    public Cursor getRecentCursor() {
        Cursor cursor = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                null,
                null,
                null,
                getSortKey()
        );
        // Only a non-empty cursor is handed out, and ownership passes to the caller; an empty one
        // is closed here.
        if (cursor != null && cursor.getCount() > 0) {
            return cursor;
        }
        if (cursor != null)
            cursor.close();
        return null;
    }

    /**
     * Groups only adjacent rows. Numbers A, A, B, A give A(2), B(1), A(1), so a repeat separated
     * by another call starts a new entry. Each entry takes its name, type, duration and date from
     * the first row of its run, which under the DATE DESC order is the newest. Two raw numbers
     * group together only if getParsedNumber maps them to the same string.
     */
    private ArrayList<RecentLog> getDataFormCursor(Cursor cursor) {

        ArrayList<RecentLog> logs = new ArrayList<>();
        int nameColumn = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
        int numberColumn = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        int typeColumn = cursor.getColumnIndex(CallLog.Calls.TYPE);
        int dateColumn = cursor.getColumnIndex(CallLog.Calls.DATE);
        int durationColumn = cursor.getColumnIndex(CallLog.Calls.DURATION);

        // consecutive calls with the same number are grouped into one entry with a count
        String previousNumber = "";
        int displayCount = 1;
        RecentLog recentData = null;
        while (cursor.moveToNext()) {
            String strNumber = Utilities.getParsedNumber(context, cursor.getString(numberColumn));
            Timber.e("strNumber: " + strNumber);
            if (previousNumber.equals(strNumber)) {
                displayCount++;
            } else {
                // A run is saved only when a different number starts, because its count is known
                // only then.
                if (recentData != null) {
                    recentData.setCount(displayCount);
                    logs.add(recentData);
                }
                displayCount = 1;
                previousNumber = strNumber;
                recentData = new RecentLog(cursor.getString(nameColumn), strNumber, cursor.getInt(typeColumn), cursor.getLong(durationColumn), cursor.getLong(dateColumn), 1, "", 0);

            }
        }
        // The last run never meets a different number, so it is saved here after the loop.
        if (recentData != null) {
            recentData.setCount(displayCount);
            logs.add(recentData);
        }

        // The cursor is closed here, so getRecent's caller receives only the list.
        cursor.close();
        return logs;
    }

    private String getSortKey() {
        return CallLog.Calls.DATE + " DESC";
    }
}
