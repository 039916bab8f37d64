/*
 * Gives Robolectric tests a local network and data to work against. startServer and answerAll each
 * start a local HTTP server on a free port and point RequestQueue.SERVER_PROPERTY at it, so a test
 * should stop the server it gets back. waitFor bridges answers that arrive on another thread and
 * callbacks queued on the paused main looper. installProviders registers one FakeProvider under
 * both the contacts and call log authorities, and tests seed it with addContact, addGroup and
 * addCall before the code under test queries it.
 */
package com.soldato.whocalled;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.RequestQueue;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import server.StubServer;

/**
 * What the tests share: the stand-in server, waiting for a request's answer, the activity a
 * screen started, and the contacts and call log providers that a device has and Robolectric lacks.
 */
public final class TestSupport {

    /**
     * Static helpers only, so no instances.
     */
    private TestSupport() {
    }

    /**
     * Starts the stand-in server on a free port and points the app at it.
     */
    public static StubServer startServer() throws Exception {
        // Port 0 asks the system for any free port, which getPort then reports.
        StubServer server = StubServer.start(0, "stubs/server/seed.json");
        System.setProperty(RequestQueue.SERVER_PROPERTY, "http://localhost:" + server.getPort());
        return server;
    }

    /**
     * A server that answers every request with the same body, for the error paths.
     */
    public static HttpServer answerAll(String body) throws Exception {
        // Bound to loopback on port 0; a backlog of 0 leaves the queue length to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is drained first so the exchange is complete before the answer goes
            // out.
            exchange.getRequestBody().readAllBytes();
            // Status 200 with a fixed length, and the same body for every path and method.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        System.setProperty(RequestQueue.SERVER_PROPERTY, "http://localhost:" + server.getAddress().getPort());
        return server;
    }

    /**
     * Runs the main looper until the condition holds; requests answer on another thread.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds: each sleep lets the other thread deliver,
        // and idle then runs whatever it posted to the main looper.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition met in the last round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static Intent nextStarted(Activity activity) {
        // Takes the intent off the shadow's queue, so a second call returns the next one, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    public static String startedClass(Activity activity) {
        Intent intent = nextStarted(activity);
        // Null when no activity was started or the intent names no component.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getShortClassName();
    }

    /**
     * Registers the contacts and call log providers.
     */
    public static FakeProvider installProviders() {
        // The provider is created under the contacts authority and the same object is added for
        // call_log, so both share one database.
        FakeProvider provider = Robolectric.setupContentProvider(FakeProvider.class, "com.android.contacts");
        ShadowContentResolver.registerProviderInternal("call_log", provider);
        return provider;
    }

    /**
     * The contacts provider's phones, groups and group memberships and the call log, as SQLite
     * tables with the platform's column names.
     */
    public static class FakeProvider extends ContentProvider {
        /**
         * In memory: SQLiteDatabase.create(null) keeps nothing on disk, so each provider starts
         * empty.
         */
        private SQLiteDatabase db;
        /**
         * Runs before each query, on the thread that queries, so a test can hold a load there.
         */
        public volatile Consumer<Uri> beforeQuery = uri -> {
        };

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // phones holds the number twice, since data1 is the column that Phone queries read and
            // number the one that PhoneLookup queries read.
            db.execSQL("CREATE TABLE phones (_id INTEGER, contact_id INTEGER, display_name TEXT, display_name_alt TEXT,"
                    + " photo_id INTEGER, photo_thumb_uri TEXT, photo_uri TEXT, data1 TEXT, number TEXT, starred INTEGER DEFAULT 0,"
                    + " has_phone_number INTEGER DEFAULT 1, account_name TEXT, account_type TEXT, sort_key TEXT)");
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, deleted INTEGER DEFAULT 0)");
            // Membership rows keep the group id as text in data1, the column
            // GroupMembership.GROUP_ROW_ID names.
            db.execSQL("CREATE TABLE data (contact_id INTEGER, mimetype TEXT, data1 TEXT)");
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                    + " duration INTEGER, type INTEGER, name TEXT, photo_uri TEXT, subscription_id TEXT DEFAULT '')");
            return true;
        }

        public void addContact(long id, String name, String number, boolean starred) {
            // The id serves as both row id and contact id, and the name doubles as the sort key.
            db.execSQL("INSERT INTO phones (_id, contact_id, display_name, data1, number, starred, sort_key) VALUES (?,?,?,?,?,?,?)",
                    new Object[]{id, id, name, number, number, starred ? 1 : 0, name});
        }

        public void addGroup(long id, String title, long... members) {
            db.execSQL("INSERT INTO groups (_id, title) VALUES (?,?)", new Object[]{id, title});
            for (long member : members) {
                // One membership row per member id, with the mimetype that fetchGroupMembers
                // filters on.
                db.execSQL("INSERT INTO data VALUES (?, 'vnd.android.cursor.item/group_membership', ?)",
                        new Object[]{member, String.valueOf(id)});
            }
        }

        public void addCall(String number, long date, long duration, int type) {
            // Row ids come from AUTOINCREMENT; name and photo stay null.
            db.execSQL("INSERT INTO calls (number, date, duration, type) VALUES (?,?,?,?)",
                    new Object[]{number, date, duration, type});
        }

        private static String table(Uri uri) {
            List<String> path = uri.getPathSegments();
            // Every call log URI maps to calls, whatever its path.
            if (uri.getAuthority().equals("call_log")) {
                return "calls";
            }
            // && binds tighter than ||, so data/phones and any phone_lookup path read phones, a
            // path starting with groups reads groups, and anything else, such as plain data, reads
            // data.
            return path.get(0).equals("groups") ? "groups" : path.size() > 1 && path.get(1).equals("phones")
                    || path.get(0).equals("phone_lookup") ? "phones" : "data";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            beforeQuery.accept(uri);
            // A single-row URI such as data/phones/7 replaces the caller's selection with _id = 7.
            if (uri.getPathSegments().size() == 3 && TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
                selection = "_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
            } else if (uri.getPathSegments().get(0).equals("phone_lookup")) {
                // Numbers match when one ends with the other, as "+12025550101" and "2025550101".
                selection = "REPLACE(data1, ' ', '') LIKE '%' || ?1 OR ?1 LIKE '%' || REPLACE(data1, ' ', '')";
                // Spaces are stripped on both sides and ?1 is bound once but used twice; the
                // caller's selection is dropped.
                selectionArgs = new String[]{uri.getLastPathSegment().replace(" ", "")};
            }
            return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the URI; a failed insert gives -1.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return db.delete(table(uri), selection, selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update(table(uri), values, selection, selectionArgs);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
