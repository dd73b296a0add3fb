/*
 * The start: a stand-in for the phone's minus-one screen host (com.vivo.hiboard, launcher
 * com.evmerel.launcher2), which no registry serves. It sets up the phone as the card finds it and
 * does the host's part and no more. Robolectric runs it through JUnit: mvn -B test -Dtest=HiboardHost
 */
package com.vivo.noteshiboard.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.notes.notesbill.HiboardService;
import com.android.notes.notesbill.NotesBillProvider;
import com.vivo.noteshiboard.notesbill.DetailEntry;
import com.vivo.noteshiboard.notesbill.NotesBillQueryTask;
import com.vivo.noteshiboard.notesbill.NotesBillQueryUtils;
import com.vivo.noteshiboard.notesbill.NotesCardView;
import com.vivo.noteshiboard.notesbill.utils.CardUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HiboardHost {

    public static final String LAUNCHER = "com.evmerel.launcher2";
    /** The launcher's signing certificate, which the card reads as SHA1. */
    public static final Signature LAUNCHER_SIGNATURE = new Signature("cafe0123456789");
    public static final int TITLE_HEIGHT = 48;

    /**
     * The phone as the card finds it: the launcher, the minus-one screen and the notes app (its
     * resources, its bill provider and the bind of its HiboardService) installed.
     */
    public static void setUpPhone() {
        Application app = RuntimeEnvironment.getApplication();
        // the framework's clock (DateUtils.isToday) reads the same day as the bills' times
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = LAUNCHER;
        launcher.signatures = new Signature[]{LAUNCHER_SIGNATURE};
        shadowOf(app.getPackageManager()).installPackage(launcher);
        installVersion(CardUtils.PACKAGE_NAME_HIBOARD, CardUtils.HIBOARD_ICON_VERSION_CODE);
        installVersion(CardUtils.PACKAGE_NAME_AI_ENGINE, CardUtils.AI_ENGINE_VERSION_CODE);
        PackageInfo notes = new PackageInfo();
        notes.packageName = CardUtils.NOTES_PACKAGE_NAME;
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.sourceDir = System.getProperty("notes.apk");
        notes.applicationInfo.publicSourceDir = notes.applicationInfo.sourceDir;
        shadowOf(app.getPackageManager()).installPackage(notes);

        Robolectric.setupContentProvider(NotesBillProvider.class, NotesBillQueryTask.BILLAUTHORITY);
        answerBind(Robolectric.setupService(HiboardService.class).onBind(null));
    }

    /** Answers the card's bind of the notes app's HiboardService with binder. */
    public static void answerBind(IBinder binder) {
        Intent bind = new Intent().setClassName(CardUtils.NOTES_PACKAGE_NAME, HiboardService.class.getName());
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
    }

    public static void installVersion(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The host's part: the card's view in a window under a title area, then moving in. */
    public static NotesCardView showCard(Activity activity) {
        NotesCardView card = new NotesCardView();
        View cardView = card.getView(activity);
        LinearLayout window = new LinearLayout(activity);
        window.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout titleBar = new RelativeLayout(activity);
        RelativeLayout titleArea = new RelativeLayout(activity);
        titleBar.addView(titleArea, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                CardUtils.dpToPx(activity, TITLE_HEIGHT)));
        window.addView(titleBar);
        window.addView(cardView);
        activity.setContentView(window);
        shadowOf(Looper.getMainLooper()).idle();

        card.initTitleView(titleArea);
        card.initCommonTitleHeight(CardUtils.dpToPx(activity, TITLE_HEIGHT));
        card.onMovingInHiBoard(0, new DismissApi(null), new DismissListener(card));
        card.onCardVisible();
        return card;
    }

    /** Runs the main looper until shown says so, or for five seconds at the most. */
    public static void idleUntil(BooleanSupplier shown) {
        long deadline = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (shown.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < deadline);
    }

    /**
     * The host's keyguard API as the card's reflection takes it: a new one is built through the
     * second declared constructor with the listener. On the phone (ART) the no-argument
     * constructor is the first; HotSpot keeps no order, so here both take the listener.
     */
    public static class DismissApi {
        private final DismissListener mListener;

        public DismissApi(DismissListener listener) {
            mListener = listener;
        }

        public DismissApi(Object listener) {
            this((DismissListener) listener);
        }

        public void requestDismissKeyguard() {
            Context app = RuntimeEnvironment.getApplication();
            shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
            mListener.onDismissResult(1);
        }
    }

    public static class DismissListener {
        private final NotesCardView mCard;

        public DismissListener(NotesCardView card) {
            mCard = card;
        }

        public void onDismissResult(int result) {
            mCard.onDismissResult(result);
        }
    }

    @Test
    public void run() throws Exception {
        setUpPhone();
        Context app = RuntimeEnvironment.getApplication();
        NotesBillQueryTask.setProp(app, NotesBillQueryTask.Propteys.KEY_ISBILLOPEN, "true");
        DetailEntry lunch = new DetailEntry();
        lunch.eventName = NotesBillQueryUtils.BillExpenses.NAME_FOOD;
        lunch.currencyData = 1234.5;
        lunch.currencyType = "CNY";
        NotesBillQueryTask.insertBill(app, lunch);

        Activity activity = Robolectric.setupActivity(Activity.class);
        showCard(activity);
        View root = activity.findViewById(android.R.id.content);
        idleUntil(() -> ((TextView) root.findViewWithTag("expense_value")).getText().length() > 0);
        printTexts(root);

        root.measure(View.MeasureSpec.makeMeasureSpec(CardUtils.dpToPx(activity, 360), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("card.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("card written to " + System.getProperty("card.png"));
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getTag() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
