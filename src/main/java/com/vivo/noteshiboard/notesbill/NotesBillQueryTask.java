/*
 * Reads and writes a bill content provider that holds detail rows, a summary card and key/value
 * properties, through a mode-driven AsyncTask and a set of static helpers. A caller builds the
 * object with a mode, sets a detail id if it needs one, then calls startQuery. The background step
 * reads the properties first, which can switch card mode to open mode or stop early when
 * encrypted. It then queries the uri and projection that the mode selects, and onPostExecute sends
 * the cursor to one callback method and closes it. The static helpers turn cursors into entries
 * and entries into ContentValues for insert, update, batch insert and property writes.
 */
package com.vivo.noteshiboard.notesbill;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.vivo.noteshiboard.notesbill.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * to do the query task.
 */
public class NotesBillQueryTask {

    /**
     * Runs the query off the main thread and reports on the main thread; both steps read and may
     * change the outer mMode, mFailCode and card fields.
     */
    class BillQueryTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            Cursor result = null;
            Log.d(TAG, "doInBackground");

            int tempMode = -1;
            Cursor cursor = mContext.getContentResolver().query(
                    PROPERTYS_CONTENT_URI.buildUpon().appendQueryParameter(
                            "bill_prop",
                            "all_props").build(),
                    PROP_PROJECTION, null, null, null);
            // In property mode the property cursor itself is the result, left open here so
            // onPostExecute can read it and then close it.
            if (mMode == QUERY_FOR_PROPTES) {
                return cursor;
            }
            try {
                // getAllProp rewinds the cursor with moveToFirst, so calling it twice on the same
                // cursor reads the same rows; a missing is_open row defaults to "false", so it
                // counts as closed.
                String isOpen = getAllProp(cursor).get(Propteys.KEY_ISBILLOPEN);
                Log.d(TAG, "isOpen is " + isOpen);
                // Card mode with a closed bill becomes open mode (7), which neither getter
                // handles, so the query below is skipped. Trace: mode 0, is_open "false", then
                // mMode 7, getUri returns null, result null, and the callback receives
                // onQueryEncrypt(true, ...).
                if ("false".equals(isOpen) && mMode == QUERY_CARD_MODE) {
                    mMode = QUERY_OPEN_MODE;
                    Log.d(TAG, "bill not open.");
                }
                String isEncrypt = getAllProp(cursor).get(Propteys.KEY_ENCRYPT);
                Log.d(TAG, "isEncrypt is " + isEncrypt);
                // An encrypted bill in card mode returns null, which onPostExecute reports as
                // onQueryEncrypt(true, ...).
                if ("true".equals(isEncrypt) && mMode == QUERY_CARD_MODE) {
                    Log.d(TAG, "is encrypt, no need show currency data");
                    return result;
                }
            } finally {
                // Closes the property cursor on every path that leaves this block, including the
                // early encrypted return.
                if (cursor != null) {
                    cursor.close();
                }
            }
            Uri uri = getUri();
            String[] projection = getProjection();
            // Both getters run before this check, and either one sets mFailCode on an unknown
            // mode; mFailCode is never reset to 0.
            if (mFailCode != 0 || uri == null) {
                return result;
            }
            if (mMode == QUERY_DETAIL_ID_MODE) {
                // Appends the id as a path segment, e.g. id 42 gives .../notes_bill_detail/42;
                // without setDetailId the default id makes the segment -1.
                uri = uri.buildUpon().appendPath(String.valueOf(mId)).build();
            }
            Log.d(TAG, "uri is " + uri);
            // The provider may return null here, and onPostExecute handles that the same as an
            // empty cursor.
            result = mContext.getContentResolver().query(uri, projection, null, null,
                    null);
            if (tempMode != -1) {
                if (mMode == QUERY_CARD_MODE) {
                    CardEntry card = getCardEntry(result);
                    cardNameType = card.eventName;
                    cardTime = card.updateTime;
                }
                mMode = tempMode;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            try {
                super.onPostExecute(result);
                // getAllProp returns its "false" defaults when the property cursor is null or
                // empty.
                if (mMode == QUERY_FOR_PROPTES) {
                    mCallBack.onQueryProps(getAllProp(result));
                    return;
                }
                // A null or empty result outside encrypt mode is reported as encrypted. Encrypt
                // mode (4) has no uri or projection, so its result is null and it always reaches
                // the false branch.
                if ((result == null || result.getCount() == 0) && mMode != QUERY_ENCRYPT_MODE) {
                    mCallBack.onQueryEncrypt(true, cardNameType, cardTime);
                } else if (mMode == QUERY_ENCRYPT_MODE) {
                    mCallBack.onQueryEncrypt(false, cardNameType, cardTime);
                } else {
                    mCallBack.onQuerySuccess(result);
                }
            } finally {
                // The cursor is closed as soon as the callback returns, so onQuerySuccess must
                // copy what it needs instead of keeping the cursor.
                if (result != null) {
                    result.close();
                }
            }
        }
    }

    /**
     * One task per object, made in the constructor; AsyncTask runs an instance once, so startQuery
     * works once per object.
     */
    private BillQueryTask mTask;
    /**
     * Values for mMode; getUri and getProjection handle only 0, 1, 2, 5 and 6.
     */
    public static final int QUERY_CARD_MODE = 0;
    public static final int QUERY_DETAIL_MODE = 1;
    public static final int QUERY_DETAIL_ID_MODE = 2;
    public static final int QUERY_ENCRYPT_MODE = 4;
    public static final int QUERY_FOR_CLOUD = 5;
    public static final int QUERY_FOR_PROPTES = 6;
    public static final int QUERY_OPEN_MODE = 7;
    // types for getDetailEntrtyValues.
    public static final int INSERT_TYPE = 1;
    /**
     * Only insert and update have a case in getDetailEntrtyValues; other types give empty values
     * and a logged error.
     */
    public static final int UPDATE_TYPE = 2;
    public static final int DELETE_TYPE = 3;

    /**
     * Largest number of insert operations sent in one applyBatch call.
     */
    private static final int MAX_NUMBER_PER_BATCH = 50;

    /**
     * Set by the constructor and possibly rewritten by doInBackground before onPostExecute reads
     * it.
     */
    private int mMode = -1;
    private Context mContext;
    private INotesBillQuery mCallBack;
    private long mId = -1;
    private static final String TAG = "NotesBillQueryTask";
    /**
     * Card name and time passed to onQueryEncrypt; until set they are null and 0.
     */
    private String cardNameType;
    private long cardTime;

    /**
     * Authority of all three content URIs, also passed to applyBatch.
     */
    public static final String BILLAUTHORITY = "com.provider.notesbill";
    //CardItem Columns.
    public static final int CARD_QUERY_BASE = 0;
    /**
     * Column positions in CARD_PROJECTION, where position 0 (the base) is _id; getCardEntry reads
     * by these indices.
     */
    public static final int CARD_EVENT_NAME = CARD_QUERY_BASE + 1;
    public static final int CARD_DETAIL_TIMESTAMP = CARD_QUERY_BASE + 2;
    public static final int CARD_INCOME_OR_EXPENSES = CARD_QUERY_BASE + 3;
    public static final int CARD_CURRENCY_DATA = CARD_QUERY_BASE + 4;
    public static final int CARD_CURRENC_TYPE = CARD_QUERY_BASE + 5;
    public static final int CARD_DAY_EXPENSES = CARD_QUERY_BASE + 6;
    public static final int CARD_MONTH_EXPENSES = CARD_QUERY_BASE + 7;
    public static final int CARD_MONTH_INCOME = CARD_QUERY_BASE + 8;

    //NotesBillItem Columns.
    public static final int DETAIL_QUERY_BASE = 0;
    /**
     * Positions in DETAIL_PROJECTION; they index cursor columns in getDetailEntry and pick column
     * names in getDetailEntrtyValues, so both lists must stay in the same order.
     */
    public static final int DETAIL_EVENT_NAME = DETAIL_QUERY_BASE + 1;
    public static final int DETAIL_DETAIL_TIMESTAMP = DETAIL_QUERY_BASE + 2;
    public static final int DETAIL_DETAIL_IS_ENCRYPT = DETAIL_QUERY_BASE + 3;
    public static final int DETAIL_INCOME_OR_EXPENSES = DETAIL_QUERY_BASE + 4;
    public static final int DETAIL_CURRENCY_DATA = DETAIL_QUERY_BASE + 5;
    public static final int DETAIL_CURRENC_TYPE = DETAIL_QUERY_BASE + 6;
    public static final int DETAIL_CONTENT = DETAIL_QUERY_BASE + 7;
    public static final int DETAIL_CREATE_TIME = DETAIL_QUERY_BASE + 8;
    public static final int DETAIL_PACKAGE_NAME = DETAIL_QUERY_BASE + 9;
    public static final int DETAIL_DIRTY = DETAIL_QUERY_BASE + 10;

    /**
     * getAllProp reads column 0 as the key and column 1 as the value, so this order matters.
     */
    public static final String[] PROP_PROJECTION = new String[]{
            "property_key",
            "property_value"
    };
    public static final String[] CARD_PROJECTION = new String[]{
            "_id",
            "event_name",
            "timestamp",
            "income_or_expenses",
            "currency_data",
            "currency_type",
            "day_expenses",
            "month_expenses",
            "month_income"
    };
    public static final String[] DETAIL_PROJECTION = new String[]{
            "_id",
            "event_name",
            "timestamp",
            "is_encrypt",
            "income_or_expenses",
            "currency_data",
            "currency_type",
            "bill_content",
            "create_time",
            "package",
            "dirty"
    };
    public static final Uri CARD_CONTENTURI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
            + BILLAUTHORITY + "/notes_bill_card");
    public static final Uri DETAILS_CONTENTURI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
            + BILLAUTHORITY + "/notes_bill_detail");
    /**
     * The property query adds bill_prop=all_props to this uri in doInBackground.
     */
    public static final Uri PROPERTYS_CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
            + BILLAUTHORITY + "/notes_bill_prop");

    /**
     * Negative fail codes; mFailCode 0 means no failure so far.
     */
    public static final int UNKNOW_PROJECTION = -1;
    public static final int UNKNOW_URI = -2;
    private int mFailCode = 0;
    // constructor must input with mode.
    public NotesBillQueryTask(Context context, INotesBillQuery callBack, int mode) {
        mContext = context;
        mCallBack = callBack;
        mMode = mode;
        mTask = new BillQueryTask();
    }

    /**
     * Maps the mode to its column list; an unknown mode returns null and records
     * UNKNOW_PROJECTION.
     */
    public String[] getProjection() {
        String[] ret = null;
        switch (mMode) {
            case QUERY_CARD_MODE:
                ret = CARD_PROJECTION;
                break;
            case QUERY_DETAIL_ID_MODE:
            case QUERY_FOR_CLOUD:
            case QUERY_DETAIL_MODE:
                ret = DETAIL_PROJECTION;
                break;
            case QUERY_FOR_PROPTES:
                ret = PROP_PROJECTION;
                break;
            default:
                mFailCode = UNKNOW_PROJECTION;
                Log.e(TAG, "unknow mode:" + mMode + " pls check if you have init task correct!!!");
                break;
        }
        return  ret;
    }

    /**
     * Maps the mode to its content uri; card, detail and property modes each have their own table,
     * and an unknown mode returns null with UNKNOW_URI.
     */
    public Uri getUri() {
        Uri ret = null;
        switch (mMode) {
            case QUERY_CARD_MODE:
                ret = CARD_CONTENTURI;
                break;
            case QUERY_DETAIL_MODE:
            case QUERY_DETAIL_ID_MODE:
            case QUERY_FOR_CLOUD:
                ret = DETAILS_CONTENTURI;
                break;
            case QUERY_FOR_PROPTES:
                ret = PROPERTYS_CONTENT_URI;
                break;
            default:
                ret = null;
                mFailCode = UNKNOW_URI;
                Log.e(TAG, "unknow mode:" + mMode + " pls check if you have init task correct!!!");
                break;
        }
        return ret;
    }
    /**
     * Must be called before startQuery for QUERY_DETAIL_ID_MODE to take effect.
     */
    public void setDetailId(long id) {
        mId = id;
    }
    public void startQuery() {
        Log.d(TAG, "startQuery");
        mTask.execute();

    }
    /**
     * Starts with encrypt and open both "false", then lets each row overwrite them; if a key
     * appears twice, the later row wins.
     */
    private HashMap<String, String> getAllProp(Cursor cursor) {
        HashMap<String, String> ret = new HashMap<String, String>();
        ret.put(Propteys.KEY_ENCRYPT, "false");
        ret.put(Propteys.KEY_ISBILLOPEN, "false");
        if (cursor == null || cursor.getCount() == 0) {
            Log.e(TAG, "NO PROP IN DATABASE");
            return ret;
        }
        for (cursor.moveToFirst(); cursor.getCount() > 0 && !cursor.isAfterLast();
                cursor.moveToNext()) {
            ret.put(cursor.getString(0), cursor.getString(1));
        }
        return ret;
    }

    /**
     * Reads only the first row, so the cursor must hold at least one row in CARD_PROJECTION order.
     */
    public static CardEntry getCardEntry(Cursor data) {
        CardEntry ret = new CardEntry();
        data.moveToFirst();
        ret.eventName = data.getString(CARD_EVENT_NAME);
        ret.currencyData = data.getDouble(CARD_CURRENCY_DATA);
        ret.updateTime = data.getLong(CARD_DETAIL_TIMESTAMP);
        ret.inComeOrExpenses = data.getInt(CARD_INCOME_OR_EXPENSES);
        ret.currencyType = data.getString(CARD_CURRENC_TYPE);
        ret.dayExp = data.getDouble(CARD_DAY_EXPENSES);
        ret.monthExp = data.getDouble(CARD_MONTH_EXPENSES);
        ret.monthIncome = data.getDouble(CARD_MONTH_INCOME);
        return ret;
    }

    /**
     * Reads the row the cursor is on now without moving it; is_encrypt and dirty are not copied.
     */
    public static DetailEntry getDetailEntry(Cursor data) {
        DetailEntry ret = new DetailEntry();
        ret.mId = data.getInt(DETAIL_QUERY_BASE);
        ret.eventName = data.getString(DETAIL_EVENT_NAME);
        ret.updateTime = data.getLong(DETAIL_DETAIL_TIMESTAMP);
        ret.inComeOrExpenses = data.getInt(DETAIL_INCOME_OR_EXPENSES);
        ret.currencyData = data.getDouble(DETAIL_CURRENCY_DATA);
        ret.currencyType = data.getString(DETAIL_CURRENC_TYPE);
        ret.billContent = data.getString(DETAIL_CONTENT);
        ret.createTime = data.getLong(DETAIL_CREATE_TIME);
        ret.pName = data.getString(DETAIL_PACKAGE_NAME);
        return ret;
    }

    /**
     * Insert fills every written column and fills in times and package; update writes the same
     * fields but leaves create_time and timestamp untouched.
     */
    public static ContentValues getDetailEntrtyValues(DetailEntry entry, int type) {
        ContentValues values = new ContentValues();
        switch (type) {
            case INSERT_TYPE :
                values.put(DETAIL_PROJECTION[DETAIL_EVENT_NAME], entry.eventName);
                values.put(DETAIL_PROJECTION[DETAIL_INCOME_OR_EXPENSES],
                        entry.inComeOrExpenses);
                values.put(DETAIL_PROJECTION[DETAIL_CURRENCY_DATA], entry.currencyData);
                values.put(DETAIL_PROJECTION[DETAIL_CONTENT], entry.billContent);
                // -1 means the time is not set, so the current time is used
                long time = entry.createTime == -1L ? System.currentTimeMillis() : entry.createTime;
                values.put(DETAIL_PROJECTION[DETAIL_CREATE_TIME], time);
                time = entry.updateTime == -1L ? System.currentTimeMillis() : entry.updateTime;
                values.put(DETAIL_PROJECTION[DETAIL_DETAIL_TIMESTAMP], time);
                values.put(DETAIL_PROJECTION[DETAIL_CURRENC_TYPE], entry.currencyType);
                // An empty or null package name is stored as "mms", e.g. pName "" gives "mms".
                values.put(DETAIL_PROJECTION[DETAIL_PACKAGE_NAME], TextUtils.isEmpty(entry.pName) ? "mms" : entry.pName);
                break;
            case UPDATE_TYPE:
                values.put(DETAIL_PROJECTION[DETAIL_EVENT_NAME], entry.eventName);
                values.put(DETAIL_PROJECTION[DETAIL_INCOME_OR_EXPENSES],
                        entry.inComeOrExpenses);
                values.put(DETAIL_PROJECTION[DETAIL_CURRENCY_DATA], entry.currencyData);
                values.put(DETAIL_PROJECTION[DETAIL_CONTENT], entry.billContent);
                values.put(DETAIL_PROJECTION[DETAIL_CURRENC_TYPE], entry.currencyType);
                // Same "mms" fallback as insert, so an update can overwrite a stored package with
                // "mms".
                values.put(DETAIL_PROJECTION[DETAIL_PACKAGE_NAME], TextUtils.isEmpty(entry.pName) ? "mms" : entry.pName);
                break;
            default:
                LogUtils.e(TAG, "getDetailEntrtyValues unknow type:" + type);
                break;
        }
        return values;
    }

    /**
     * Returns the new row's uri, or null if the provider throws.
     */
    public static Uri insertBill(Context context, DetailEntry entry) {
        try {
            return context.getContentResolver().insert(DETAILS_CONTENTURI,
                    getDetailEntrtyValues(entry, INSERT_TYPE));
        } catch (Exception e) {
            Log.e(TAG, "insertBill E:" + e.getMessage());
        }
        return null;
    }

    /**
     * Updates the row at .../notes_bill_detail/id and returns the number of rows changed, or -1 on
     * an exception.
     */
    public static int updateBill(Context context, DetailEntry entry, long id) {
        try {
            Uri uri = DETAILS_CONTENTURI.buildUpon().appendPath(String.valueOf(id)).build();
            return context.getContentResolver().update(uri, getDetailEntrtyValues(entry, UPDATE_TYPE), null, null);
        } catch (Exception e) {
            Log.e(TAG, "updateBill E:" + e.getMessage());
        }
        return -1;
    }

    /**
     * Property keys whose values are compared to the strings "true" and "false" in doInBackground.
     */
    public final static class Propteys {
        public static final String KEY_ENCRYPT    = "is_encrypt";
        public static final String KEY_ISBILLOPEN = "is_open";
    }

    /**
     * Stores one key/value row; unlike the other helpers, provider exceptions reach the caller.
     */
    public static Uri setProp(Context context, String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("property_key", key);
        cv.put("property_value", value);
        return context.getContentResolver().insert(PROPERTYS_CONTENT_URI, cv);
    }

    /**
     * The caller owns and must close the returned cursor; the result is null if the query throws.
     */
    public static Cursor getDetailNotesWithCursor(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DETAILS_CONTENTURI,
                    DETAIL_PROJECTION, null, null, null);
        } catch (Exception e) {
            Log.e(TAG, "erro in getDetailNotesWithCursor is " + e.getMessage());
        }
        return cursor;
    }

    /**
     * Returns null when there are no rows, but an empty or partial list if reading throws part
     * way.
     */
    public static ArrayList<DetailEntry> getDetailNotes(Context context) {
        ArrayList<DetailEntry> list = new ArrayList<DetailEntry>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DETAILS_CONTENTURI,
                    DETAIL_PROJECTION, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                Log.d(TAG, "no bill data.");
                return null;
            }
            // Each pass turns the current row into a DetailEntry, so the entries keep the
            // provider's row order.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                list.add(getDetailEntry(cursor));
            }
        } catch (Exception e) {
            Log.e(TAG, "erro in getDetailNotes|list is " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Inserts in batches of at most MAX_NUMBER_PER_BATCH. For example, 120 entries go as 50, 50
     * and 20. Each batch is a separate applyBatch call, so an exception stops the rest while
     * earlier batches stay applied. Returns the number of entries inserted, or -1 if the provider
     * throws.
     */
    public static int applyBatch(Context context, List<DetailEntry> list) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        try {
            for (DetailEntry entry : list) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(DETAILS_CONTENTURI);
                builder.withValues(getDetailEntrtyValues(entry, INSERT_TYPE));
                ops.add(builder.build());
                // Sends a full batch and clears the list so it can be reused; 50 entries give
                // exactly one call here and none after the loop.
                if (ops.size() >= MAX_NUMBER_PER_BATCH) {
                    context.getContentResolver().applyBatch(BILLAUTHORITY, ops);
                    ops.clear();
                }
            }
            // apply the operations left over from the last incomplete batch
            if (ops.size() > 0) {
                context.getContentResolver().applyBatch(BILLAUTHORITY, ops);
                ops.clear();
            }
            // The count is the input size, not taken from the provider's results.
            return list.size();
        } catch (Exception e) {
            Log.e(TAG, "erro in applyBatch is " + e.getMessage());
        }
        return -1;
    }
}
