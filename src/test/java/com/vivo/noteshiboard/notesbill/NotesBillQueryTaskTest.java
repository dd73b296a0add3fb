/*
 * Runs NotesBillQueryTask against a NotesBillProvider registered under BILLAUTHORITY and records,
 * through Answer, which INotesBillQuery callback fired and with what values. setUp makes the
 * task's background work run on the calling thread, and query then idles the main looper so the
 * callback arrives before the assertions. The tests cover prop defaults, how each query mode
 * answers, day and month totals, and the static write helpers together with the ContentValues they
 * build. Each test assumes the bill store starts empty.
 */
package com.vivo.noteshiboard.notesbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.android.notes.notesbill.NotesBillProvider;
import com.vivo.noteshiboard.notesbill.NotesBillQueryTask.Propteys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesBillQueryTaskTest {

    private static final String FOOD = NotesBillQueryUtils.BillExpenses.NAME_FOOD;

    private Context context;

    /** What the callback was told: "success", "props" or "encrypt", and with what. */
    private static class Answer implements INotesBillQuery {
        String call;
        HashMap<String, String> props;
        CardEntry card;
        List<DetailEntry> details = new ArrayList<>();
        boolean encrypted;
        String name;
        /**
         * A time of -1 means onQueryEncrypt was never called.
         */
        long time = -1;

        @Override
        public void onQuerySuccess(Cursor cursor) {
            call = "success";
            // A card cursor is told apart from a detail cursor only by its column count matching
            // CARD_PROJECTION, so a detail projection of the same width would be read as a card.
            if (cursor.getColumnCount() == NotesBillQueryTask.CARD_PROJECTION.length) {
                card = NotesBillQueryTask.getCardEntry(cursor);
                return;
            }
            // A detail cursor is read from its first row to its last, keeping the provider's row
            // order in details.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                details.add(NotesBillQueryTask.getDetailEntry(cursor));
            }
        }

        @Override
        public void onQueryFail(int reason) {
            call = "fail";
        }

        @Override
        public void onQueryProps(HashMap<String, String> propsMap) {
            call = "props";
            props = propsMap;
        }

        @Override
        public void onQueryEncrypt(boolean isEncrypted, String eventType, long updateTime) {
            call = "encrypt";
            encrypted = isEncrypted;
            name = eventType;
            time = updateTime;
        }
    }

    @Before
    public void setUp() {
        // Runnable::run makes the AsyncTask's background step run synchronously on the calling
        // thread; only the results posted to the main looper still wait for an idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(NotesBillProvider.class, NotesBillQueryTask.BILLAUTHORITY);
        context = RuntimeEnvironment.getApplication();
    }

    private Answer query(int mode, long id) {
        Answer answer = new Answer();
        NotesBillQueryTask task = new NotesBillQueryTask(context, answer, mode);
        // Modes that do not look up a single bill are given -1 as the detail id.
        task.setDetailId(id);
        task.startQuery();
        // Idling here delivers the posted callback, so the returned Answer is already filled in.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private static DetailEntry entry(String event, int incomeOrExpenses, double amount, long time) {
        DetailEntry entry = new DetailEntry();
        entry.eventName = event;
        entry.inComeOrExpenses = incomeOrExpenses;
        entry.currencyData = amount;
        entry.updateTime = time;
        entry.currencyType = "CNY";
        return entry;
    }

    /**
     * Returns midnight on the first day of the current month in the default time zone, the
     * boundary the monthly totals are tested against.
     */
    private static long startOfMonth() {
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);
        return month.getTimeInMillis();
    }

    @Test
    public void propsDefaultToFalseAndTakeTheLastValueSet() {
        Answer answer = query(NotesBillQueryTask.QUERY_FOR_PROPTES, -1);
        // Props that were never set read as the string "false" rather than being absent.
        assertEquals("false", answer.props.get(Propteys.KEY_ISBILLOPEN));
        assertEquals("false", answer.props.get(Propteys.KEY_ENCRYPT));

        assertNotNull(NotesBillQueryTask.setProp(context, Propteys.KEY_ISBILLOPEN, "false"));
        // Setting the same key twice keeps only the last value.
        NotesBillQueryTask.setProp(context, Propteys.KEY_ISBILLOPEN, "true");
        answer = query(NotesBillQueryTask.QUERY_FOR_PROPTES, -1);
        assertEquals("true", answer.props.get(Propteys.KEY_ISBILLOPEN));
        assertEquals("false", answer.props.get(Propteys.KEY_ENCRYPT));
    }

    @Test
    public void cardModeReportsEncryptedWhenNotOpenEncryptedOrEmpty() {
        // A bill is present but the bill switch has never been turned on, so card mode still
        // answers through the encrypt callback with true.
        NotesBillQueryTask.insertBill(context, entry(FOOD, 0, 5, System.currentTimeMillis()));
        Answer notOpen = query(NotesBillQueryTask.QUERY_CARD_MODE, -1);
        assertEquals("encrypt", notOpen.call);
        assertTrue(notOpen.encrypted);

        NotesBillQueryTask.setProp(context, Propteys.KEY_ISBILLOPEN, "true");
        NotesBillQueryTask.setProp(context, Propteys.KEY_ENCRYPT, "true");
        Answer encrypted = query(NotesBillQueryTask.QUERY_CARD_MODE, -1);
        assertEquals("encrypt", encrypted.call);
        assertTrue(encrypted.encrypted);
        // With the switch on and encryption on, the answer reveals no category name.
        assertNull(encrypted.name);
    }

    @Test
    public void cardModeWithNoBillsReportsEncrypted() {
        NotesBillQueryTask.setProp(context, Propteys.KEY_ISBILLOPEN, "true");
        Answer answer = query(NotesBillQueryTask.QUERY_CARD_MODE, -1);
        assertEquals("encrypt", answer.call);
        assertTrue(answer.encrypted);
    }

    @Test
    public void cardModeGivesTheNewestBillWithDayAndMonthTotals() {
        NotesBillQueryTask.setProp(context, Propteys.KEY_ISBILLOPEN, "true");
        long now = System.currentTimeMillis();
        long monthStart = startOfMonth();
        boolean firstDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1;
        // Worked totals: this month's expenses are 10 + 5.5 + 7 = 22.5, and the 100 one
        // millisecond before monthStart belongs to last month. Today's expenses are 10 + 5.5 =
        // 15.5, except on the first of the month, when monthStart is also today and the 7 counts
        // too, giving 22.5.
        NotesBillQueryTask.insertBill(context, entry(FOOD, 0, 10, now - 1));
        NotesBillQueryTask.insertBill(context, entry(FOOD, 0, 5.5, now - 2));
        NotesBillQueryTask.insertBill(context, entry(FOOD, 0, 7, monthStart));
        NotesBillQueryTask.insertBill(context, entry(FOOD, 0, 100, monthStart - 1));
        // The salary at now is the newest bill, so it becomes the card's bill. Income for the
        // month is 200, because the debt of 50 falls in last month.
        NotesBillQueryTask.insertBill(context, entry(NotesBillQueryUtils.BillIncome.NAME_SALARY, 1, 200, now));
        NotesBillQueryTask.insertBill(context, entry(NotesBillQueryUtils.BillIncome.NAME_DEBT, 1, 50, monthStart - 1));

        CardEntry card = query(NotesBillQueryTask.QUERY_CARD_MODE, -1).card;
        assertEquals(NotesBillQueryUtils.BillIncome.NAME_SALARY, card.eventName);
        assertEquals(now, card.updateTime);
        assertEquals(1, card.inComeOrExpenses);
        assertEquals(200, card.currencyData, 0);
        assertEquals("CNY", card.currencyType);
        assertEquals(firstDay ? 22.5 : 15.5, card.dayExp, 0.001);
        assertEquals(22.5, card.monthExp, 0.001);
        assertEquals(200, card.monthIncome, 0.001);
    }

    @Test
    public void detailModesGiveTheBills() {
        Uri first = NotesBillQueryTask.insertBill(context, entry(FOOD, 0, 5, 1000));
        NotesBillQueryTask.insertBill(context, entry(NotesBillQueryUtils.BillIncome.NAME_SALARY, 1, 9, 2000));

        List<DetailEntry> details = query(NotesBillQueryTask.QUERY_DETAIL_MODE, -1).details;
        assertEquals(2, details.size());
        // Detail rows come back oldest first: the food bill at 1000 precedes the salary at 2000.
        assertEquals(FOOD, details.get(0).eventName);
        assertEquals(1000, details.get(0).updateTime);
        assertEquals(9, details.get(1).currencyData, 0);
        // A bill inserted without a package name is stored as "mms", the default that
        // getDetailEntrtyValues fills in.
        assertEquals("mms", details.get(1).pName);
        assertEquals(2, query(NotesBillQueryTask.QUERY_FOR_CLOUD, -1).details.size());

        // The new row's id is the last path segment of the Uri that insertBill returns.
        long id = Long.parseLong(first.getLastPathSegment());
        List<DetailEntry> byId = query(NotesBillQueryTask.QUERY_DETAIL_ID_MODE, id).details;
        assertEquals(1, byId.size());
        assertEquals(id, byId.get(0).mId);
        // An id with no row answers through the encrypt callback, not through success or fail.
        assertEquals("encrypt", query(NotesBillQueryTask.QUERY_DETAIL_ID_MODE, id + 10).call);
    }

    @Test
    public void encryptModeSaysNotEncryptedAndOpenModeSaysEncrypted() {
        // With nothing set, encrypt mode reports not encrypted while open mode reports encrypted,
        // which matches the bill switch being off.
        Answer encrypt = query(NotesBillQueryTask.QUERY_ENCRYPT_MODE, -1);
        assertEquals("encrypt", encrypt.call);
        assertFalse(encrypt.encrypted);
        Answer open = query(NotesBillQueryTask.QUERY_OPEN_MODE, -1);
        assertEquals("encrypt", open.call);
        assertTrue(open.encrypted);
    }

    @Test
    public void insertUpdateAndApplyBatchWriteBills() {
        // An empty store gives null, not an empty list.
        assertNull(NotesBillQueryTask.getDetailNotes(context));
        Uri uri = NotesBillQueryTask.insertBill(context, entry(FOOD, 0, 5, 1000));
        long id = Long.parseLong(uri.getLastPathSegment());
        DetailEntry changed = entry(NotesBillQueryUtils.BillExpenses.NAME_SHOP, 0, 6, 3000);
        changed.billContent = "shoes";
        assertEquals(1, NotesBillQueryTask.updateBill(context, changed, id));
        DetailEntry stored = NotesBillQueryTask.getDetailNotes(context).get(0);
        assertEquals(NotesBillQueryUtils.BillExpenses.NAME_SHOP, stored.eventName);
        assertEquals("shoes", stored.billContent);
        // The update changes the category and content but keeps the stored time of 1000, because
        // update values carry no timestamp.
        assertEquals(1000, stored.updateTime);

        List<DetailEntry> many = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            many.add(entry(FOOD, 0, i, 5000 + i));
        }
        NotesBillQueryTask.applyBatch(context, many);
        ArrayList<DetailEntry> all = NotesBillQueryTask.getDetailNotes(context);
        // One earlier bill plus the batch of 120 gives 121 rows; the last row holds amount 119,
        // the batch entry with the newest time (5119), consistent with oldest-first order.
        assertEquals(121, all.size());
        assertEquals(119, all.get(120).currencyData, 0);
        // The cursor variant counts the same rows and is closed by try-with-resources.
        try (Cursor cursor = NotesBillQueryTask.getDetailNotesWithCursor(context)) {
            assertEquals(121, cursor.getCount());
        }
    }

    @Test
    public void detailValuesForInsertUpdateAndDelete() {
        // An updateTime of -1, with createTime left at its default, makes the insert values fill
        // both create_time and timestamp with the current time, checked against a clock reading
        // taken just before.
        DetailEntry fresh = entry(FOOD, 0, 5, -1);
        long before = System.currentTimeMillis();
        ContentValues insert = NotesBillQueryTask.getDetailEntrtyValues(fresh, NotesBillQueryTask.INSERT_TYPE);
        assertTrue(insert.getAsLong("create_time") >= before);
        assertTrue(insert.getAsLong("timestamp") >= before);
        assertEquals("mms", insert.getAsString("package"));
        assertEquals(FOOD, insert.getAsString("event_name"));

        DetailEntry dated = entry(FOOD, 0, 5, 2000);
        dated.createTime = 1000;
        dated.pName = "com.pay";
        // Times and a package name that were set explicitly are kept as given.
        ContentValues kept = NotesBillQueryTask.getDetailEntrtyValues(dated, NotesBillQueryTask.INSERT_TYPE);
        assertEquals(1000L, (long) kept.getAsLong("create_time"));
        assertEquals(2000L, (long) kept.getAsLong("timestamp"));
        assertEquals("com.pay", kept.getAsString("package"));

        // Update values omit create_time and timestamp, so updating a bill never changes its
        // times; delete values are empty.
        ContentValues update = NotesBillQueryTask.getDetailEntrtyValues(dated, NotesBillQueryTask.UPDATE_TYPE);
        assertFalse(update.containsKey("create_time"));
        assertFalse(update.containsKey("timestamp"));
        assertEquals(5.0, update.getAsDouble("currency_data"), 0);
        assertEquals(0, NotesBillQueryTask.getDetailEntrtyValues(dated, NotesBillQueryTask.DELETE_TYPE).size());
    }
}
