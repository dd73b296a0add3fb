/*
 * Stand-in for the notes app's bill provider (authority com.provider.notesbill), which these
 * machines don't have: the bills and properties on SQLite, served in the columns and order of
 * NotesBillQueryTask's projections.
 */
package com.android.notes.notesbill;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.vivo.noteshiboard.notesbill.NotesBillQueryTask;

import java.util.Calendar;

/**
 * Keeps bills and properties in a SQLite database and serves them by URI: the detail list, single
 * rows by id, the properties in the task's projection, and a card row. The card row joins the
 * newest bill to today's expenses and to this month's expenses and income, where expenses are rows
 * whose income_or_expenses is 0. cardBounds gives its six millisecond arguments in the order of
 * the query's placeholders. Inserts add a detail or replace a property by key, updates change only
 * a row by id, and deletes always throw.
 */
public class NotesBillProvider extends ContentProvider {

    private static final int DETAILS = 1;
    private static final int DETAIL_ID = 2;
    private static final int PROPS = 3;
    private static final int CARD = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(NotesBillQueryTask.BILLAUTHORITY, "notes_bill_detail", DETAILS);
        MATCHER.addURI(NotesBillQueryTask.BILLAUTHORITY, "notes_bill_detail/#", DETAIL_ID);
        MATCHER.addURI(NotesBillQueryTask.BILLAUTHORITY, "notes_bill_prop", PROPS);
        MATCHER.addURI(NotesBillQueryTask.BILLAUTHORITY, "notes_bill_card", CARD);
    }

    private static final String EXPENSES_BETWEEN = "(SELECT TOTAL(currency_data) FROM bill_detail"
            + " WHERE income_or_expenses = 0 AND timestamp >= ? AND timestamp < ?)";

    /** The newest bill with today's and this month's expenses and this month's income. */
    private static final String CARD_QUERY = "SELECT _id, event_name, timestamp, income_or_expenses,"
            + " currency_data, currency_type, "
            + EXPENSES_BETWEEN + " AS day_expenses, "
            + EXPENSES_BETWEEN + " AS month_expenses,"
            + " (SELECT TOTAL(currency_data) FROM bill_detail"
            + " WHERE income_or_expenses <> 0 AND timestamp >= ? AND timestamp < ?) AS month_income"
            + " FROM bill_detail ORDER BY timestamp DESC LIMIT 1";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "notes_bill.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE bill_detail (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " event_name TEXT, timestamp INTEGER, is_encrypt INTEGER DEFAULT 0,"
                        + " income_or_expenses INTEGER DEFAULT 0, currency_data REAL, currency_type TEXT,"
                        + " bill_content TEXT, create_time INTEGER, package TEXT, dirty INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE bill_prop (property_key TEXT PRIMARY KEY, property_value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case DETAILS:
                return db.query("bill_detail", projection, selection, selectionArgs, null, null, sortOrder);
            case DETAIL_ID:
                return db.query("bill_detail", projection, "_id = ?",
                        new String[]{uri.getLastPathSegment()}, null, null, null);
            case PROPS:
                return db.query("bill_prop", NotesBillQueryTask.PROP_PROJECTION, null, null, null, null, null);
            case CARD:
                return db.rawQuery(CARD_QUERY, cardBounds());
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    /** Start and end of today, then twice the start and end of this month, in milliseconds. */
    private static String[] cardBounds() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long dayStart = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, 1);
        long dayEnd = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(Calendar.DAY_OF_MONTH, 1);
        String monthStart = String.valueOf(day.getTimeInMillis());
        day.add(Calendar.MONTH, 1);
        String monthEnd = String.valueOf(day.getTimeInMillis());
        return new String[]{String.valueOf(dayStart), String.valueOf(dayEnd),
                monthStart, monthEnd, monthStart, monthEnd};
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case DETAILS:
                long id = db.insert("bill_detail", null, values);
                return id < 0 ? null : ContentUris.withAppendedId(NotesBillQueryTask.DETAILS_CONTENTURI, id);
            case PROPS:
                db.insertWithOnConflict("bill_prop", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                return Uri.withAppendedPath(uri, values.getAsString("property_key"));
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != DETAIL_ID) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return mHelper.getWritableDatabase().update("bill_detail", values, "_id = ?",
                new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the card deletes no bills");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
