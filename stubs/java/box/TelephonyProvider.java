/*
 * Stand-in for the box's telephony provider (authority "telephony"), on SQLite: carriers holds the
 * APN rows, carriers/current those marked current (the framework marks the SIM operator's rows
 * with current=1 when the SIM loads; rows added later carry the mark only if they are given it),
 * carriers/preferapn the selected row (update with apn_id selects it, delete clears it).
 */
package box;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class TelephonyProvider extends ContentProvider {
    private static final int CARRIERS = 1;
    private static final int CARRIER = 2;
    private static final int CURRENT = 3;
    private static final int PREFERAPN = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("telephony", "carriers", CARRIERS);
        MATCHER.addURI("telephony", "carriers/#", CARRIER);
        MATCHER.addURI("telephony", "carriers/current", CURRENT);
        MATCHER.addURI("telephony", "carriers/preferapn", PREFERAPN);
    }
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null name makes SQLiteOpenHelper keep the tables in memory, so rows last only as long
        // as this provider, unlike the platform's provider, which keeps them in a database file.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " numeric TEXT, mcc TEXT, mnc TEXT, apn TEXT, user TEXT, password TEXT,"
                        + " port TEXT, type TEXT, protocol TEXT, roaming_protocol TEXT,"
                        + " current INTEGER, carrier_enabled INTEGER)");
                db.execSQL("CREATE TABLE preferapn (apn_id INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CARRIERS:
                return db.query("carriers", projection, selection, selectionArgs, null, null, sortOrder);
            case CURRENT:
                return db.query("carriers", projection, "current = ?", new String[]{"1"}, null, null, sortOrder);
            case PREFERAPN:
                return db.query("carriers", projection, "_id IN (SELECT apn_id FROM preferapn)",
                        null, null, null, sortOrder);
            default:
                // An unmatched URI gives null here, where the platform's provider throws
                // IllegalArgumentException.
                return null;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != CARRIERS)
            return null;
        long id = db.insert("carriers", "name", values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case CARRIER:
                return db.update("carriers", values, "_id = ?",
                        new String[]{String.valueOf(ContentUris.parseId(uri))});
            case PREFERAPN:
                db.delete("preferapn", null, null);
                ContentValues selected = new ContentValues();
                selected.put("apn_id", values.getAsLong("apn_id"));
                db.insert("preferapn", null, selected);
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only preferapn can be cleared here, while the platform's provider also deletes carrier
        // rows.
        return MATCHER.match(uri) == PREFERAPN ? db.delete("preferapn", null, null) : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
