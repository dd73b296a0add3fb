/*
 * Robolectric tests that drive NotesCardView inside a plain activity and check what it shows,
 * which pages it opens and which messages it sends. Each test first seeds the state the service
 * side reads: bills and properties go through NotesBillQueryTask, and sketch text goes into the
 * sketch preferences. The test then shows the card and drains the main looper. The order matters:
 * seeding and recordMessages must come before show(), because showing the card sends the first
 * moving-in request and the replies to it fill the views. Assertions look up views by tag, read
 * started intents one at a time, and check toasts and broadcasts.
 */
package com.vivo.noteshiboard.notesbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.notes.notesbill.HiboardService;
import com.vivo.noteshiboard.example.HiboardHost;
import com.vivo.noteshiboard.notesbill.autolink.NotesURLSpan;
import com.vivo.noteshiboard.notesbill.utils.CardUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesCardViewTest {

    private Application app;
    private NotesCardView card;
    private View window;
    /**
     * Collects copies of every message the card sent, in arrival order, when recordMessages
     * replaced the service binding; tests index it by position, so the order of lifecycle calls
     * matters.
     */
    private final List<Message> sent = new ArrayList<>();
    /**
     * Grows by one with each bill(), so bills inserted later get a strictly later updateTime even
     * when inserted within the same millisecond.
     */
    private long billOrder;

    @Before
    public void setUp() {
        // Runs each AsyncTask's background work at once on the calling thread, so queries finish
        // during the call and only main-looper posts are left for idle() to run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        HiboardHost.setUpPhone();
    }

    private void show() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        card = HiboardHost.showCard(activity);
        // Drains the looper so the moving-in exchange and the replies it triggers are handled
        // before any view is read.
        idle();
        // Tag lookups search from the activity's content root, so they only find the card's views
        // if showCard put them under it.
        window = activity.findViewById(android.R.id.content);
    }

    /** Binds a recorder of the card's messages in place of the notes app's service. */
    private void recordMessages() {
        // The handler runs on the main looper, so recorded messages only arrive when idle() or a
        // tap drains it.
        HiboardHost.answerBind(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies the message, because the looper recycles the original once handleMessage
                // returns and its fields would be cleared.
                sent.add(Message.obtain(msg));
            }
        }).getBinder());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast to T is unchecked and rests on the caller's declared type; an unknown tag gives
     * null, which text() and tap() then dereference.
     */
    private <T extends View> T view(String tag) {
        return window.findViewWithTag(tag);
    }

    private String text(String tag) {
        return ((TextView) view(tag)).getText().toString();
    }

    private void tap(String tag) {
        view(tag).performClick();
        // Idles after the click so any work or replies posted by the click take effect before the
        // next assertion.
        idle();
    }

    private Intent started() {
        // Removes and returns the oldest intent not yet read, or null when none is left, so
        // assertNull(started()) means nothing started since the last read.
        return shadowOf(app).getNextStartedActivity();
    }

    private SharedPreferences prefs() {
        // The same preference file the service stub reads and writes for sketch text, the hidden
        // flag and the card type.
        return app.getSharedPreferences(CardUtils.HIBOARD_SKETCH_PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * incomeOrExpenses 0 makes an expense shown with "-", and 1 makes income shown with "+", as
     * the assertions below expect.
     */
    private void bill(String event, int incomeOrExpenses, double amount) {
        DetailEntry entry = new DetailEntry();
        entry.eventName = event;
        entry.inComeOrExpenses = incomeOrExpenses;
        entry.currencyData = amount;
        // Offsetting by billOrder makes the last inserted bill the newest one, which the card
        // reports as the latest bill.
        entry.updateTime = System.currentTimeMillis() + billOrder++;
        NotesBillQueryTask.insertBill(app, entry);
    }

    private void open() {
        // Without this property the service stub answers every query with the access-tips reply,
        // so tests that expect amounts call it first.
        NotesBillQueryTask.setProp(app, NotesBillQueryTask.Propteys.KEY_ISBILLOPEN, "true");
    }

    private void lock() {
        // Both the secure flag and the locked flag are set, so the device counts as locked behind
        // a secure keyguard.
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsDeviceSecure(true);
        shadowOf(keyguard).setKeyguardLocked(true);
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /**
     * Consumes one started intent and checks both its target class and the come_from extra that
     * each page launch from the card carries.
     */
    private void assertOpens(String cls) {
        Intent intent = started();
        assertEquals(cls, intent.getComponent().getClassName());
        assertEquals("com.vivo.hiboard", intent.getStringExtra("come_from"));
    }

    @Test
    public void getViewShowsTheCardAndSendsMovingIn() {
        recordMessages();
        show();
        assertNotNull(((ImageView) view("hiboard_bill_icon")).getDrawable());
        assertTrue(text("bill_empty_click").startsWith("Bills are made for you"));
        // The first message recorded is the one sent while the card is shown; its vivo_sign is the
        // SHA1 signature string of the launcher, and its replyTo lets the service answer.
        Message movingIn = sent.get(0);
        assertEquals(NotesCardView.MSG_HIBOARD_MOVING_IN, movingIn.what);
        assertEquals(AppSigning.getSignatureString(HiboardHost.LAUNCHER_SIGNATURE, AppSigning.SHA1),
                movingIn.getData().getString("vivo_sign"));
        assertNotNull(movingIn.replyTo);
    }

    @Test
    public void getViewWithoutTheLauncherSignatureGivesNull() {
        shadowOf(app.getPackageManager()).removePackage(HiboardHost.LAUNCHER);
        // Once the launcher package is removed, no signature can be found for it and getView gives
        // null instead of a view.
        assertNull(new NotesCardView().getView(Robolectric.setupActivity(Activity.class)));
    }

    @Test
    public void querySuccessShowsTheLatestBillAndTotals() {
        open();
        bill(NotesBillQueryUtils.BillExpenses.NAME_SHOP, 0, 1000);
        bill(NotesBillQueryUtils.BillExpenses.NAME_FOOD, 0, 234.5);
        show();
        // Worked numbers: both bills are expenses today, so 1000 + 234.5 gives "-1,234.50" for
        // both the day and the month totals.
        assertEquals("-1,234.50", text("today_expenditure_value"));
        assertEquals("-1,234.50", text("month_expenditure_value"));
        // Food was inserted last, so it is the newest bill and the one shown.
        assertEquals("Food", text("bill_content"));
        assertEquals("-234.50", text("expense_value"));
        assertNotNull(((ImageView) view("expense_icon")).getDrawable());
        assertEquals(text("bill_date") + " Food -234.50", text("title_recent_bill"));
        assertEquals(View.VISIBLE, view("btn_hide_bill").getVisibility());

        bill(NotesBillQueryUtils.BillIncome.NAME_SALARY, 1, 5000);
        // Making the card visible again starts a fresh query, which picks up the salary bill.
        card.onCardVisible();
        idle();
        assertEquals("+5,000.00", text("expense_value"));
        assertEquals("Salary", text("bill_content"));
        // The salary is income, and only expenses are summed into the expenditure totals, so the
        // month total stays at -1,234.50 while the latest bill changes to +5,000.00.
        assertEquals("-1,234.50", text("month_expenditure_value"));
    }

    @Test
    public void queryEncryptMasksTheAmounts() {
        open();
        // With bills open and encryption set, amounts are masked as "***" and the hide button is
        // gone, since there is nothing to hide.
        NotesBillQueryTask.setProp(app, NotesBillQueryTask.Propteys.KEY_ENCRYPT, "true");
        bill(NotesBillQueryUtils.BillExpenses.NAME_FOOD, 0, 12);
        show();
        assertEquals("***", text("today_expenditure_value"));
        assertEquals("***", text("expense_value"));
        assertEquals(View.VISIBLE, view("bill_encrypted").getVisibility());
        assertEquals(View.GONE, view("btn_hide_bill").getVisibility());
        assertTrue(text("title_recent_bill").endsWith(" ***"));
    }

    @Test
    public void queryGoneShowsZeroAndNoBills() {
        open();
        // The bill feature is open but no bills exist, so the totals read 0.00 and the empty state
        // shows.
        show();
        assertEquals("0.00", text("today_expenditure_value"));
        assertEquals(View.VISIBLE, view("now_content_empty").getVisibility());
        assertEquals(View.GONE, view("bill_content").getVisibility());
        assertEquals("Bills", text("title_recent_bill"));
        // With no bills, tapping details shows a toast and starts no page.
        tap("bill_detail");
        assertEquals("No bills yet", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void queryAccessTipsShowsTheStartPrompt() {
        // The bill feature was never opened, so the card shows the start prompt instead of its
        // content and its details button.
        show();
        assertEquals(View.VISIBLE, view("bill_empty_view").getVisibility());
        assertEquals(View.VISIBLE, view("bill_start").getVisibility());
        assertEquals(View.GONE, view("card_content").getVisibility());
        assertEquals(View.GONE, view("bill_detail").getVisibility());
    }

    @Test
    public void startHideAndShowBillReachTheService() {
        bill(NotesBillQueryUtils.BillExpenses.NAME_FOOD, 0, 8);
        show();
        // Tapping start makes the service stub set the bill-open property and query again, so the
        // seeded 8.00 bill appears without calling open().
        tap("bill_start");
        assertEquals("-8.00", text("expense_value"));
        // Hiding stores the hidden flag, after which the replies mask both the latest amount and
        // the month total, and the two buttons swap.
        tap("btn_hide_bill");
        assertEquals("***", text("expense_value"));
        assertEquals("***", text("month_expenditure_value"));
        assertEquals(View.VISIBLE, view("btn_show_bill").getVisibility());
        assertEquals(View.GONE, view("btn_hide_bill").getVisibility());
        tap("btn_show_bill");
        assertEquals("-8.00", text("expense_value"));
        assertEquals(View.VISIBLE, view("btn_hide_bill").getVisibility());
    }

    @Test
    public void querySketchTextExpandsOrFoldsTheSketch() {
        // A non-empty sketch text expands the sketch section and folds the bill section.
        prefs().edit().putString(CardUtils.HIBOARD_SKETCH_TEXT, "Buy milk").commit();
        show();
        assertEquals("Buy milk", text("sketch_text"));
        assertEquals(View.VISIBLE, view("sketch_text_layout").getVisibility());
        assertEquals(View.GONE, view("bill_card_layout").getVisibility());

        // An empty sketch text, read on the next visible call, brings back the default "Sketch"
        // title, folds the sketch section and expands the bill section.
        prefs().edit().putString(CardUtils.HIBOARD_SKETCH_TEXT, "").commit();
        card.onCardVisible();
        idle();
        assertEquals("Sketch", text("title_sketch_text"));
        assertEquals(View.GONE, view("sketch_text_layout").getVisibility());
        assertEquals(View.VISIBLE, view("bill_card_layout").getVisibility());
    }

    @Test
    public void titleViewAndCommonTitleHeight() {
        show();
        // A null title and a negative title height are both refused, with a false return, and the
        // total header stays gone.
        assertFalse(card.initTitleView(null));
        assertFalse(card.initCommonTitleHeight(-1));
        assertEquals(View.GONE, view("total_header_layout").getVisibility());
        tap("bill_settings");
        assertOpens("com.android.notes.SettingsActivity");
    }

    @Test
    public void lifecycleCallsSendTheirMessages() {
        recordMessages();
        show();
        // Drops the messages sent while showing the card, so the indices below count only the
        // lifecycle calls.
        sent.clear();
        card.onCardInVisible();
        card.onMovingOutHiBoard();
        card.onCardVisible();
        idle();
        assertEquals(NotesCardView.MSG_HIBOARD_CARD_INVISIBLE, sent.get(0).what);
        assertEquals(NotesCardView.MSG_HIBOARD_MOVING_OUT, sent.get(1).what);
        // onCardVisible sends a moving-in message before the card-visible message, which is why
        // four messages follow three calls.
        assertEquals(NotesCardView.MSG_HIBOARD_MOVING_IN, sent.get(2).what);
        assertEquals(NotesCardView.MSG_HIBOARD_CARD_VISIBLE, sent.get(3).what);
    }

    @Test
    public void tapsOpenNotesPages() {
        open();
        bill(NotesBillQueryUtils.BillExpenses.NAME_FOOD, 0, 3);
        show();
        tap("bill_detail");
        assertOpens("com.android.notes.BillDetailsActivity");
        tap("bill_create");
        Intent create = started();
        assertEquals("vivo.intent.notesbill_create", create.getAction());
        assertEquals("com.android.notes.NotesBillEditActivity", create.getComponent().getClassName());

        // The common title height feeds into the extras of the edit intent checked below.
        card.initCommonTitleHeight(48);
        View rootLayout = view("root_layout");
        int[] loc = new int[2];
        rootLayout.getLocationOnScreen(loc);
        tap("sketch_card_header");
        Intent edit = started();
        assertEquals("com.android.notes.hiboard.EditActivity", edit.getComponent().getClassName());
        // Worked example: if the root layout measures 300 and is at y=120 on screen, the extras
        // are 348 for the height and 72 for the y position, that is, the title height is added to
        // the height and taken off the y position.
        assertEquals(rootLayout.getMeasuredHeight() + 48, edit.getIntExtra("textview_height", -1));
        assertEquals(loc[1] - 48, edit.getIntExtra("textview_y_position", -1));
    }

    @Test
    public void headersFoldAndExpandWhileLockedButUnlockBeforeOpeningAPage() {
        prefs().edit().putString(CardUtils.HIBOARD_SKETCH_TEXT, "Call mum").commit();
        open();
        bill(NotesBillQueryUtils.BillExpenses.NAME_FOOD, 0, 3);
        show();
        // Locking after the card is shown tests taps under a secure keyguard.
        lock();
        tap("bill_card_header");
        // Runs posts delayed by up to 500 ms, so that delayed work after the header tap is
        // finished before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(locked());
        assertEquals(View.GONE, view("sketch_text_layout").getVisibility());
        assertEquals(View.VISIBLE, view("bill_card_layout").getVisibility());
        // Expanding the bill section while locked saves card type "2" and neither unlocks nor
        // opens a page; expanding the sketch section below saves "1".
        assertEquals("2", prefs().getString(HiboardService.KEY_CARD_TYPE, null));
        assertNull(started());
        // A second tap on the header that is already expanded dismisses the keyguard and opens
        // that section's page.
        tap("bill_card_header");
        assertFalse(locked());
        assertOpens("com.android.notes.BillDetailsActivity");

        lock();
        tap("sketch_card_header");
        assertEquals(View.VISIBLE, view("sketch_text_layout").getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(locked());
        assertEquals(View.GONE, view("bill_card_layout").getVisibility());
        assertEquals("1", prefs().getString(HiboardService.KEY_CARD_TYPE, null));
        assertNull(started());
        tap("sketch_card_header");
        assertFalse(locked());
        assertEquals("com.android.notes.hiboard.EditActivity", started().getComponent().getClassName());
    }

    @Test
    public void agreementLinkOpensTheUserInstructions() {
        show();
        TextView start = view("bill_empty_click");
        // The agreement text must carry exactly one NotesURLSpan, and it must cover exactly the
        // quoted phrase.
        NotesURLSpan[] spans = ((Spanned) start.getText()).getSpans(0, start.length(), NotesURLSpan.class);
        assertEquals(1, spans.length);
        assertEquals("Service agreement and privacy policy", start.getText().subSequence(
                ((Spanned) start.getText()).getSpanStart(spans[0]), ((Spanned) start.getText()).getSpanEnd(spans[0])).toString());
        spans[0].onClick(start);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("notes_user_instructions://com.android.notes", view.getDataString());
        // The link starts a view intent outside any activity task, so it needs the new-task flag.
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void agreementTextIsPlainWithAnOldAiEngine() {
        // An AI engine one version below the required code makes the card fall back to plain text,
        // with no link and a different wording.
        HiboardHost.installVersion(CardUtils.PACKAGE_NAME_AI_ENGINE, CardUtils.AI_ENGINE_VERSION_CODE - 1);
        show();
        assertFalse(((TextView) view("bill_empty_click")).getText() instanceof Spanned);
        assertTrue(text("bill_empty_click").startsWith("Turn on smart bills"));
    }

    @Test
    public void lockedTapUnlocksThenReplaysAndGoesBackToHiboard() {
        open();
        bill(NotesBillQueryUtils.BillExpenses.NAME_FOOD, 0, 3);
        show();
        lock();
        // With privacy off and the keyguard locked, the privacy layout covers the card.
        card.onPrivacyChange(false);
        idle();
        assertEquals(View.VISIBLE, view("privacy_card_layout").getVisibility());
        // A tap while locked dismisses the keyguard and then replays the tap: the privacy layout
        // goes, the details page opens and a broadcast asks to move back to the launcher's
        // hiboard.
        tap("bill_detail");
        assertFalse(locked());
        assertEquals(View.GONE, view("privacy_card_layout").getVisibility());
        assertOpens("com.android.notes.BillDetailsActivity");
        assertEquals("action_move_to_launcher_hiboard", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void dismissErrorOrCancelDropsTheTap() {
        open();
        bill(NotesBillQueryUtils.BillExpenses.NAME_FOOD, 0, 3);
        show();
        // Registers for the moving-in callback with null arguments, then locks and taps, so a tap
        // is left pending on the dismiss result.
        card.onMovingInHiBoard(0, null, null);
        lock();
        tap("bill_detail");
        // The dismiss results given here drop the pending tap: no page starts and nothing is
        // broadcast.
        card.onDismissResult(2);
        card.onDismissResult(3);
        idle();
        assertNull(started());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void privacyViewFollowsPrivacyAndKeyguard() {
        show();
        lock();
        card.onPrivacyChange(false);
        idle();
        assertEquals(View.VISIBLE, view("privacy_card_layout").getVisibility());
        // While the privacy layout shows, the bill root is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view("bill_card_root").getVisibility());
        card.onPrivacyChange(true);
        idle();
        assertEquals(View.GONE, view("privacy_card_layout").getVisibility());
        card.onPrivacyChange(false);
        // The privacy layout needs both privacy off and the keyguard locked; unlocking alone hides
        // it, and locking again shows it again.
        card.onKeyguardLocked(false);
        idle();
        assertEquals(View.GONE, view("privacy_card_layout").getVisibility());
        card.onKeyguardLocked(true);
        idle();
        assertEquals(View.VISIBLE, view("privacy_card_layout").getVisibility());

        // Only the keyguard flag is cleared here, so the privacy button can start its page
        // directly; the assertions check its action and a cardType extra of 10.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        tap("privacy_set");
        Intent privacy = started();
        assertEquals("com.vivo.hiboard.keyguardprivacy.action", privacy.getAction());
        assertEquals(10, privacy.getIntExtra("cardType", 0));
    }
}
