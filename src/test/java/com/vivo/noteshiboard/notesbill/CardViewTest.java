/*
 * Inflates the bill_card_view layout from the notes package context into a CardView, then checks
 * it by reading views through their tags. The tests cover how bill data, masked data and the
 * empty-state prompt set texts and visibilities, that one click callback serves four buttons, the
 * linked user notice, and the package-added receiver that follows the card's attachment to a
 * window. setUp runs setUpPhone before every test, because both the layout and the texts come from
 * the installed notes resources.
 */
package com.vivo.noteshiboard.notesbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vivo.noteshiboard.example.HiboardHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardViewTest {

    private Application app;
    private Context notes;
    private CardView card;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HiboardHost.setUpPhone();
        notes = app.createPackageContext("com.android.notes", 0);
        // The layout is resolved by name inside the notes package, because it belongs to that
        // package and not to this module.
        int layout = notes.getResources().getIdentifier("bill_card_view", "layout", "com.android.notes");
        // Inflating with a null root gives the card no layout params until something attaches it.
        card = (CardView) LayoutInflater.from(notes).inflate(layout, null);
    }

    private String text(String tag) {
        // Each view is looked up by its tag, so a tag renamed in the layout makes the cast or the
        // getText call fail here.
        return ((TextView) card.findViewWithTag(tag)).getText().toString();
    }

    private int visibility(String tag) {
        return card.findViewWithTag(tag).getVisibility();
    }

    @Test
    public void viewDataShowsTheBill() {
        card.setNotesContext(notes);
        CardEntry entry = new CardEntry();
        entry.eventName = NotesBillQueryUtils.BillExpenses.NAME_FOOD;
        entry.updateTime = 5000;
        entry.currencyData = 30;
        entry.dayExp = 12.5;
        entry.monthExp = 40;
        // Expenses are shown with a leading minus: dayExp 12.5 gives "-12.5" and monthExp 40 gives
        // "-40.0", while inComeOrExpenses keeps its default, which the expense sign shows is the
        // expense case.
        card.setViewData(entry.toData());
        assertEquals("-12.5", text("today_expenditure_value"));
        assertEquals("-40.0", text("month_expenditure_value"));
        assertEquals("Food", text("bill_content"));
        assertEquals(NotesBillQueryUtils.getDateString(5000), text("bill_date"));
        assertEquals("-30.0", text("expense_value"));
        assertNotNull(((ImageView) card.findViewWithTag("expense_icon")).getDrawable());
        assertEquals(View.GONE, visibility("bill_empty_view"));

        // Setting inComeOrExpenses to 1 switches the amount to income, so 30 appears as "30.0"
        // with no sign.
        entry.inComeOrExpenses = 1;
        entry.eventName = NotesBillQueryUtils.BillIncome.NAME_SALARY;
        card.setViewData(entry.toData());
        assertEquals("30.0", text("expense_value"));
        assertEquals("Salary", text("bill_content"));
    }

    @Test
    public void encryptDataMasksAndTipsShowOnlyThePrompt() {
        card.setNotesContext(notes);
        // Masked data still shows the category label, "Shopping", but hides every amount behind
        // "***".
        card.setEncryptData(NotesBillQueryUtils.BillExpenses.NAME_SHOP, 5000);
        assertEquals("***", text("today_expenditure_value"));
        assertEquals("***", text("expense_value"));
        assertEquals("Shopping", text("bill_content"));
        assertEquals(View.GONE, visibility("bill_start"));

        // setViewTips leaves only the empty view and the start prompt visible and hides the
        // content, detail and create areas.
        card.setViewTips();
        assertEquals(View.VISIBLE, visibility("bill_empty_view"));
        assertEquals(View.VISIBLE, visibility("bill_start"));
        assertEquals(View.GONE, visibility("card_content"));
        assertEquals(View.GONE, visibility("bill_detail"));
        assertEquals(View.GONE, visibility("bill_create"));
    }

    @Test
    public void oneClickCallbackTellsTheFourButtonsApart() {
        List<Object> clicked = new ArrayList<>();
        // One listener receives every click; the view's tag is what tells the four buttons apart,
        // and the recorded order has to match the click order.
        card.setICardClick(view -> clicked.add(view.getTag()));
        List<String> buttons = Arrays.asList("bill_settings", "bill_create", "bill_detail", "bill_start");
        for (String button : buttons) {
            card.findViewWithTag(button).performClick();
        }
        assertEquals(buttons, clicked);
    }

    @Test
    public void notesContextLinksTheNotice() {
        card.setNotesContext(notes);
        TextView start = card.findViewWithTag("bill_empty_click");
        assertTrue(text("bill_empty_click").startsWith("Turn on smart bills"));
        assertTrue(text("bill_empty_click").endsWith("User notice"));
        Spanned spanned = (Spanned) start.getText();
        URLSpan[] links = spanned.getSpans(0, spanned.length(), URLSpan.class);
        assertEquals(1, links.length);
        // The single link starts at the length of the whole text minus the 11 characters of "User
        // notice", so it covers exactly the trailing notice and nothing before it.
        assertEquals(spanned.length() - "User notice".length(), spanned.getSpanStart(links[0]));
        assertTrue(links[0].getURL().startsWith("notes_user_instructions://com.android.notes"));
    }

    @Test
    public void launchContextSwitchesToNotesWhenInstalledAndReleasesOnDetach() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The card is attached to a window before the launch context is set, and removing it later
        // is what detaches it.
        activity.setContentView(card);
        card.setLaunchContext(app);
        // No setNotesContext call is made; the package-added broadcast for com.android.notes, once
        // delivered by idling the looper, must give the card its notes context, as the "Food"
        // label below shows.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.android.notes")));
        shadowOf(Looper.getMainLooper()).idle();
        card.setEncryptData(NotesBillQueryUtils.BillExpenses.NAME_FOOD, 0);
        assertEquals("Food", text("bill_content"));

        // The receiver count is taken before removal, so the drop by exactly one shows that
        // detaching the card unregisters its receiver.
        int registered = shadowOf(app).getRegisteredReceivers().size();
        ((ViewGroup) card.getParent()).removeView(card);
        assertEquals(registered - 1, shadowOf(app).getRegisteredReceivers().size());
        assertFalse(card.isAttachedToWindow());
        // After re-attaching the card, replacing the content view detaches it again.
        activity.setContentView(card);
        activity.setContentView(new View(activity));
        assertFalse(card.isAttachedToWindow());
    }
}
