/*
 * Checks the card's static helpers against an installed notes package: category names mapped to
 * labels and drawable names with a spending fallback, resource lookups for missing names, date
 * strings relative to today, the CardEntry bundle round trip and AppSigning digests. Every test
 * calls HiboardHost.setUpPhone first, either directly or through notesContext, so the packages and
 * resources it reads are present in the Robolectric application.
 */
package com.vivo.noteshiboard.notesbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Bundle;

import com.vivo.noteshiboard.example.HiboardHost;
import com.vivo.noteshiboard.notesbill.NotesBillQueryUtils.BillExpenses;
import com.vivo.noteshiboard.notesbill.NotesBillQueryUtils.BillIncome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BillHelpersTest {

    /**
     * setUpPhone has to come first; without the installed notes package, createPackageContext
     * throws NameNotFoundException.
     */
    private static Context notesContext() throws Exception {
        HiboardHost.setUpPhone();
        return RuntimeEnvironment.getApplication().createPackageContext("com.android.notes", 0);
    }

    @Test
    public void eventNamesGiveLabelAndIcon() throws Exception {
        Context notes = notesContext();
        assertEquals("Food", NotesBillQueryUtils.getBillsEventName(notes, BillExpenses.NAME_FOOD));
        assertEquals("vd_bill_type_catering", NotesBillQueryUtils.getBillsDrawableName(BillExpenses.NAME_FOOD));
        assertEquals("Salary", NotesBillQueryUtils.getBillsEventName(notes, BillIncome.NAME_SALARY));
        assertEquals("vd_bill_type_salary", NotesBillQueryUtils.getBillsDrawableName(BillIncome.NAME_SALARY));
        assertEquals("Red envelope", NotesBillQueryUtils.getBillsEventName(notes, BillIncome.NAME_EVELOPE));
        assertEquals("vd_bill_type_red_envelope", NotesBillQueryUtils.getBillsDrawableName(BillIncome.NAME_EVELOPE));
        // Empty, null and unrecognised names all map to the same spending label and consumption
        // drawable, so a bill with a category the card does not know still renders.
        for (String fallback : Arrays.asList("", null, "vnd.android.cursor.dir/unknown")) {
            assertEquals("Spending", NotesBillQueryUtils.getBillsEventName(notes, fallback));
            assertEquals("vd_bill_type_consumption", NotesBillQueryUtils.getBillsDrawableName(fallback));
        }
        // Only a nonzero resource id is required here, so the test holds whatever id the notes
        // resources assign.
        assertTrue(NotesBillQueryUtils.getBillsDrawable(notes, BillIncome.NAME_DEBT) > 0);
        // Missing names come back as an empty string and -1 rather than as an exception.
        assertEquals("", NotesBillQueryUtils.getBillsString(notes, "missing"));
        assertEquals(0xFF1565C0, NotesBillQueryUtils.getBillsColor(notes, "link_text_normal_light"));
        assertEquals(-1, NotesBillQueryUtils.getBillsColor(notes, "missing"));
    }

    @Test
    public void datesShowTimeTodayAndDateOtherwise() {
        Context context = RuntimeEnvironment.getApplication();
        HiboardHost.setUpPhone();
        long now = System.currentTimeMillis();
        // Yesterday is exactly 24 hours back, so it has the same clock time as now; today's
        // time-only string must therefore equal the time part of yesterday's "date time" string.
        String today = NotesBillQueryUtils.getBillDateTime(context, now);
        long yesterday = now - 24L * 60 * 60 * 1000;
        assertEquals(NotesBillQueryUtils.getDate(context, yesterday) + " " + today,
                NotesBillQueryUtils.getBillDateTime(context, yesterday));
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // A date in the current year leaves the year out, while a date several years back keeps
        // it.
        assertFalse(NotesBillQueryUtils.getDate(context, now).contains(year));
        Calendar old = Calendar.getInstance();
        old.set(2001, Calendar.MARCH, 4);
        assertTrue(NotesBillQueryUtils.getDate(context, old.getTimeInMillis()).contains("2001"));

        TimeZone zone = TimeZone.getDefault();
        // UTC fixes the output of getDateString: 97445000 ms is one day, three hours, four minutes
        // and five seconds past the epoch. The finally block restores the default zone so later
        // tests keep their own.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("1970-01-02 03:04:05", NotesBillQueryUtils.getDateString(97445000L));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void cardEntryRoundTripsThroughItsBundle() {
        CardEntry entry = new CardEntry();
        entry.id = 7;
        entry.updateTime = 1234;
        entry.eventName = BillExpenses.NAME_SHOP;
        entry.inComeOrExpenses = 1;
        entry.currencyData = 9.5;
        entry.currencyType = "CNY";
        entry.dayExp = 1;
        entry.monthExp = 2;
        entry.monthIncome = 3;
        CardEntry back = new CardEntry();
        back.fromBundle(entry.toData());
        // Both entries are compared through toString, which covers every field at once.
        assertEquals(entry.toString(), back.toString());
        assertEquals(7, back.id);

        // An empty bundle resets fields that were already set (id back to 0, eventName to null,
        // amount to 0), so fromBundle overwrites every field rather than only those whose keys are
        // present.
        back.fromBundle(new Bundle());
        assertEquals(0, back.id);
        assertNull(back.eventName);
        assertEquals(0, back.currencyData, 0);
    }

    @Test
    public void appSigningDigestsEachSignature() {
        HiboardHost.setUpPhone();
        Context context = RuntimeEnvironment.getApplication();
        Signature abc = new Signature("616263");
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AppSigning.getSignatureString(abc, AppSigning.MD5));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", AppSigning.getSignatureString(abc, AppSigning.SHA1));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                AppSigning.getSignatureString(abc, AppSigning.SHA256));
        // setUpPhone gave the launcher one signature, so the result is a single-element list
        // holding that signature's SHA1 digest.
        assertEquals(Collections.singletonList(AppSigning.getSignatureString(HiboardHost.LAUNCHER_SIGNATURE, AppSigning.SHA1)),
                AppSigning.getSingInfo(context, HiboardHost.LAUNCHER, AppSigning.SHA1));
        // An algorithm name that is not recognised yields the single entry "error!", while an
        // uninstalled package yields an empty list.
        assertEquals(Collections.singletonList("error!"), AppSigning.getSingInfo(context, HiboardHost.LAUNCHER, "CRC"));
        assertTrue(AppSigning.getSingInfo(context, "com.missing", AppSigning.MD5).isEmpty());
    }
}
