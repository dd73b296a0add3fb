/*
 * Builds and drives a two-panel card, a sketch-text panel and a bill-summary panel, whose layout
 * and resources are inflated from the notes package into a host-supplied context. getView inflates
 * the layout, binds the views by tag, creates a reply Messenger on the main looper and binds to
 * the notes package's bill service; the service answers with QUERY_* codes that the reply handler
 * turns into visibility and text changes. Host callbacks for moving in or out and becoming visible
 * or invisible are forwarded to the service as MSG_HIBOARD_* codes through sendMsg. Taps go
 * through onClickNotesCard, which either handles them at once or first asks the host, through
 * reflected objects, to dismiss the keyguard, and replays the click from NotesHandler once
 * onDismissResult reports success. mIsSketchExpand is shared state deciding which panel is open,
 * what header taps do and which card type is reported to the service.
 */
package com.vivo.noteshiboard.notesbill;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vivo.noteshiboard.notesbill.autolink.NotesURLSpan;
import com.vivo.noteshiboard.notesbill.utils.BezierUtil;
import com.vivo.noteshiboard.notesbill.utils.CardUtils;
import com.vivo.noteshiboard.notesbill.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The presentation ui for the applet card
 *
 */

public class NotesCardView {

    private static final String TAG = "NotesCardView";

    /**
     * Command codes put in Message.what by sendMsg and sent to the bound service; they must match
     * the codes the service side switches on.
     */
    public static final int MSG_HIBOARD_MOVING_IN = 1;
    public static final int MSG_HIBOARD_MOVING_OUT = 2;
    public static final int MSG_HIBOARD_CARD_VISIBLE = 3;
    public static final int MSG_HIBOARD_CARD_INVISIBLE = 4;

    /**
     * Codes 5 to 8 are sent from handleNotesCardClick: start, hide and show come from the matching
     * buttons, and SWITCH follows a fold or expand of the panels and carries the card_type extra.
     */
    public static final int MSG_HIBOARD_CARD_START_BILL = 5;
    public static final int MSG_HIBOARD_CARD_HIDE_BILL = 6;
    public static final int MSG_HIBOARD_CARD_SHOW_BILL = 7;
    public static final int MSG_HIBOARD_CARD_SWITCH = 8;

    /**
     * Result codes the service sends back in Message.what; the reply handler in getView switches
     * on them, and any other value is ignored.
     */
    private static final int QUERY_SUCCESS = 1;
    private static final int QUERY_ENCRYPT = 2;
    private static final int QUERY_GONE = 3;
    private static final int QUERY_ACCESS_TIPS = 4;
    private static final int QUERY_HIDE = 5;
    private static final int QUERY_SKETCH_TEXT = 6;

    /**
     * Reassigned by initTitleView to an inflater for the title layout, so after that call it no
     * longer points at the card's own inflater.
     */
    private LayoutInflater inflater = null;

    /**
     * the notes Context
     */
    private Context mNotesContext = null;
    /**
     * host Context passed to getView
     */
    private Context mContext = null;
    /**
     * resource applet Card View
     */
    private View mCardView = null;
    /**
     * Reply channel handed to the service as Message.replyTo in every sendMsg, so results reach
     * the main-looper handler built in getView.
     */
    private Messenger mMessenger = null;

    private View billContent;
    private View billEmpty;
    private View titleRootLayout;
    private View contentTop;
    private View sketchTextLayout;
    private View sketchCardHeader;
    private TextView sketchTextView;
    private View billCardLayout;
    private View billCardHeader;
    private View contentBottom;
    private ImageView billIcon;
    private TextView dayExpenses;
    private TextView monthExpenses;
    private TextView eventName;
    private TextView dateView;
    private ImageView expenses_icon;
    private TextView expenses;
    private TextView noBill;
    private LinearLayout sketchCardRoot;
    private RelativeLayout billCardRoot;
    private TextView billTitleRecentBill;
    private TextView sketchTitleText;
    private LinearLayout rootLayout;
    private TextView billSetting;
    private TextView billCreate;
    private TextView billDetail;
    private TextView billStart;
    private ImageButton btnHideBill;
    private ImageButton btnShowBill;
    private ImageView bottomRoundImg;
    private ImageView iconEncrypted;
    private FrameLayout privacyCardRoot;
    private TextView privacyTips;
    private TextView privacySet;

    /**
     * Both objects come from the host in onMovingInHiBoard and stay null until then, in which case
     * requestDismissKeyGuard does nothing; the listener is passed to the API object's constructor
     * by callMethod.
     */
    private Object requestDismissApi;
    private Object requestDismissListener;

    /**
     * Of these result codes only DISMISS_SUCCEEDED is compared in onDismissResult; an error or a
     * cancel leaves the deferred click unhandled.
     */
    private static final int DISMISS_SUCCEEDED = 1;
    private static final int DISMISS_ERROR = 2;

    private static final int DISMISS_CANCELLED = 3;
    private static final String DEX_PATH = "/data/data/com.evmerel.launcher2/app_dex/com.android.notes";

    /**
     * Filled in getView from the first entry of the list AppSigning returns, and put into every
     * outgoing bundle by sendMsg; it stays null if getView failed before this step.
     */
    private String sign = null;
    /**
     * whether the sketch card is expanded
     */
    private boolean mIsSketchExpand = false;
    /**
     * Set by initTitleView from the title container's parent height or by initCommonTitleHeight;
     * startEditActivity adds it to the reported height and subtracts it from the reported y
     * position.
     */
    private int mCommonTitleHeight = 0;

    /**
     * whether HiboardService is bound
     */
    private boolean isConn;
    /**
     * Messenger used to send commands to HiboardService
     */
    private Messenger mService;

    private View mTargetView;

    /**
     * what values for NotesHandler: UI_UPDATE carries a Boolean in obj for showPrivacyView,
     * UI_CLICK replays handleNotesCardClick on the stored mTargetView.
     */
    private static final int UI_UPDATE = 0;
    private static final int UI_CLICK = 1;

    /**
     * Written by onPrivacyChange and read by onKeyguardLocked; while true, both pass false to
     * sendMsgToUpdateUi, so the privacy cover is never shown.
     */
    private volatile boolean privacyFlag;

    /**
     * Created at the end of getView; until then sendMsgToUpdateUi and sendMsgToHandleViewClick
     * build a message but drop it.
     */
    private NotesHandler mNotesHandler;

    /**
     * A field rather than a local so the animator's update listener can read the height measured
     * just before the animation starts.
     */
    private int sketchTargetHeight;

    public NotesCardView() {

    }

    /**
     * Connection callbacks run on the main thread; isConn gates every send in sendMsg, so it must
     * be cleared together with mService on disconnect.
     */
    private ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the service binder so commands can be sent; sending MSG_HIBOARD_MOVING_IN
            // right away asks the service for its first data push.
            mService = new Messenger(service);
            LogUtils.d(TAG, "onServiceConnected is " + name.flattenToShortString());
            isConn = true;
            sendMsg(MSG_HIBOARD_MOVING_IN);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.d(TAG, "onServiceDisconnected is " + name.flattenToShortString());
            mService = null;
            isConn = false;
        }
    };

    /**
     * bind HiboardService
     */
    private void bindServiceInvoked() {
        // Idempotent entry point called from getView and onCardVisible: when already connected it
        // only repeats MSG_HIBOARD_MOVING_IN, otherwise it binds and the connection callback sends
        // that message.
        LogUtils.d(TAG, "bindServiceInvoked=================isConn=" + isConn);
        if (isConn) {// already connect
            sendMsg(MSG_HIBOARD_MOVING_IN);
            LogUtils.d(TAG, "sendMsg MSG_HIBOARD_MOVING_IN ");
            LogUtils.d(TAG,  "already bind, return");
            return ;
        }
        try {
            Intent intent = new Intent();
            intent.setClassName("com.android.notes", "com.android.notes.notesbill.HiboardService");
            LogUtils.d(TAG, "intent is " + intent.toString());
            // BIND_AUTO_CREATE starts the service if it is not running; the result arrives
            // asynchronously in mConn, not here.
            mContext.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
            LogUtils.e(TAG, "bindService invoked !");
        } catch (Exception e) {
            e.printStackTrace();
            // Only for a ClassNotFoundException, mContext is replaced by a notes-package context
            // and binding is retried; that replacement persists, so later toasts, activity starts
            // and keyguard queries also use the new context.
            if (e instanceof ClassNotFoundException) {
                try {
                    mContext = mContext.createPackageContext("com.android.notes",
                            Context.CONTEXT_IGNORE_SECURITY);
                    Intent intent = new Intent();
                    intent.setClassName("com.android.notes", "com.android.notes.notesbill.HiboardService");
                    LogUtils.d(TAG, "intent is " + intent.toString());
                    mContext.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
                    LogUtils.e(TAG, "bindService invoked !");
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a bundle holding the signature string and, for MSG_HIBOARD_CARD_SWITCH only, the card
     * type; when not connected the message is built but never sent, so calls made before binding
     * completes are lost.
     */
    private void sendMsg(int type) {
        try {
            Message message = Message.obtain(null, type, 0, 0);
            Bundle b = new Bundle();
            b.putString("vivo_sign", sign);
            // card_type is "1" when the sketch panel is now expanded and "2" when the bill panel
            // is, read after handleNotesCardClick has already flipped mIsSketchExpand.
            if (type == MSG_HIBOARD_CARD_SWITCH) {
                b.putString("card_type", mIsSketchExpand ? "1" : "2");
            }
            message.setData(b);
            message.replyTo = mMessenger;
            LogUtils.d(TAG,"sendMsg:" + type);
            if (isConn) {
                mService.send(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up every view by its String tag, wires the clickable ones to onClickNotesCard and then
     * applies the initial bill-empty text, the expand state and the icon; returns early if no card
     * view was inflated.
     */
    private void initView() {
        LogUtils.d(TAG, "---initView---");
        if (mCardView == null) {
            LogUtils.d(TAG, "mCardView is null, pls check");
            return;
        }
        // The lookups return null when a tag is missing from the inflated layout, and the
        // following setOnClickListener calls would then throw; each tag here must exist in the
        // notes package's layout.
        titleRootLayout = mCardView.findViewWithTag("total_header_layout");
        billContent = mCardView.findViewWithTag("card_content");
        billContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotesCard(v);
            }
        });
        billEmpty = mCardView.findViewWithTag("bill_empty_view");
        contentTop = mCardView.findViewWithTag("content_top_layout");
        sketchTextLayout = mCardView.findViewWithTag("sketch_text_layout");
        sketchTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotesCard(v);
            }
        });
        sketchCardHeader = mCardView.findViewWithTag("sketch_card_header");
        sketchCardHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotesCard(v);
            }
        });
        sketchTextView = mCardView.findViewWithTag("sketch_text");

        billCardLayout = mCardView.findViewWithTag("bill_card_layout");
        billCardHeader = mCardView.findViewWithTag("bill_card_header");
        billCardHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotesCard(v);
            }
        });
        contentBottom = mCardView.findViewWithTag("latest_consume_layout");
        contentBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotesCard(v);
            }
        });
        billIcon = mCardView.findViewWithTag("hiboard_bill_icon");
        dayExpenses = mCardView.findViewWithTag("today_expenditure_value");
        dayExpenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotesCard(v);
            }
        });
        monthExpenses = mCardView.findViewWithTag("month_expenditure_value");
        monthExpenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotesCard(v);
            }
        });
        eventName = mCardView.findViewWithTag("bill_content");
        dateView = mCardView.findViewWithTag("bill_date");
        expenses = mCardView.findViewWithTag("expense_value");
        expenses_icon = mCardView.findViewWithTag("expense_icon");
        noBill = mCardView.findViewWithTag("now_content_empty");

        // sketchCardRoot is assigned twice; the later lookup of sketch_card_layout is the value
        // kept and the one whose background alpha the animations change.
        sketchCardRoot = mCardView.findViewWithTag("sketch_card_root");
        billCardRoot = mCardView.findViewWithTag("bill_card_root");
        billTitleRecentBill = mCardView.findViewWithTag("title_recent_bill");
        sketchTitleText = mCardView.findViewWithTag("title_sketch_text");
        rootLayout = mCardView.findViewWithTag("root_layout");
        sketchCardRoot = mCardView.findViewWithTag("sketch_card_layout");
        sketchCardRoot.setVisibility(View.VISIBLE);
        billSetting = mCardView.findViewWithTag("bill_settings");
        billSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotesCard(v);
            }
        });
        billCreate = mCardView.findViewWithTag("bill_create");
        billCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotesCard(v);
            }
        });
        billDetail = mCardView.findViewWithTag("bill_detail");
        billDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotesCard(v);
            }
        });
        billStart = mCardView.findViewWithTag("bill_start");
        billStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotesCard(v);
            }
        });
        btnHideBill = mCardView.findViewWithTag("btn_hide_bill");
        btnHideBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotesCard(v);
            }
        });
        btnShowBill = mCardView.findViewWithTag("btn_show_bill");
        btnShowBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotesCard(v);
            }
        });
        iconEncrypted = mCardView.findViewWithTag("bill_encrypted");
        iconEncrypted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotesCard(v);
            }
        });
        privacyCardRoot = mCardView.findViewWithTag("privacy_card_layout");
        privacyTips = mCardView.findViewWithTag("privacy_tips");
        privacyTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotesCard(v);
            }
        });
        privacySet = mCardView.findViewWithTag("privacy_set");
        privacySet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotesCard(v);
            }
        });

        // initExpandStatus must run after all views are bound because it touches both panels,
        // their titles and backgrounds.
        initBillEmpty();
        initExpandStatus();
        adaptHiboardIcon();
    }

    /**
     * Entry point for the host: stores the host context, inflates the card from the notes package
     * and returns it, or returns null if any step throws, since every failure is only printed.
     */
    @SuppressLint("ResourceType")
    public View getView(Context context) {
        LogUtils.d(TAG, "---getView---");
        View retView = null;
        mContext = context;
        try {
            // Throws if the returned list is empty, which lands in the generic catch and leaves
            // retView null unless inflation already happened.
            sign = AppSigning.getSingInfo(mContext, "com.evmerel.launcher2", "SHA1").get(0);
            // A context for the notes package is needed because the layout, strings, colors and
            // drawables all live in that package's resources.
            mNotesContext = context.createPackageContext("com.android.notes", Context.CONTEXT_IGNORE_SECURITY);
            inflater = LayoutInflater.from(mNotesContext);
            // Resolves the layout id by name at runtime; getIdentifier returns 0 for an unknown
            // name, and inflating 0 throws, ending getView with a null result.
            int notesCardViewId = mNotesContext.getResources().getIdentifier("hiboard_bill_show_view", "layout", "com.android.notes");
            if (inflater != null) {
                retView = inflater.inflate(notesCardViewId, null);
                mCardView = retView;
            }

            // Reply handler on the host's main looper, so every view update below runs on the UI
            // thread.
            mMessenger = new Messenger(new Handler(mContext.getMainLooper()) {
                /**
                 * msg received from HiboardService
                 */
                public void handleMessage(Message msg) {
                    // Views are re-bound if any bill text view is still null, for example if a
                    // reply arrives while initView had returned early.
                    if (mCardView == null) {
                        LogUtils.d(TAG, "mCardView is null, pls check");
                        return;
                    }
                    if (dayExpenses == null || monthExpenses == null || eventName == null
                            || dateView == null || expenses_icon == null || expenses == null) {
                        initView();
                    }
                    LogUtils.d(TAG, "msgFromServer.what is " + msg.what);
                    CardEntry cardEntry = new CardEntry();
                    StringBuilder recentBillText = new StringBuilder();
                    // CardEntry is filled from the bundle for every code, but only QUERY_SUCCESS
                    // and the title text of ENCRYPT and HIDE read its fields.
                    cardEntry.fromBundle(msg.getData());
                    switch (msg.what) {
                        // Full data: shows the bill content, fills today's and this month's totals
                        // with a leading minus, and formats the latest entry with minus when
                        // inComeOrExpenses is 0 and plus otherwise.
                        case QUERY_SUCCESS:
                            mCardView.setVisibility(View.VISIBLE);
                            billContent.setVisibility(View.VISIBLE);
                            billEmpty.setVisibility(View.GONE);
                            billStart.setVisibility(View.GONE);
                            billDetail.setVisibility(View.VISIBLE);
                            billCreate.setVisibility(View.VISIBLE);
                            noBill.setVisibility(View.GONE);

                            dayExpenses.setVisibility(View.VISIBLE);
                            monthExpenses.setVisibility(View.VISIBLE);
                            eventName.setVisibility(View.VISIBLE);
                            dateView.setVisibility(View.VISIBLE);
                            expenses_icon.setVisibility(View.VISIBLE);
                            expenses.setVisibility(View.VISIBLE);
                            LogUtils.d(TAG, "cardEntry is " + cardEntry.toString());
                            dayExpenses.setText("-" + NotesBillQueryUtils.DECIMAL_FORMAT.format(cardEntry.dayExp));
                            monthExpenses.setText("-" + NotesBillQueryUtils.DECIMAL_FORMAT.format(cardEntry.monthExp));
                            eventName.setText(NotesBillQueryUtils.getBillsEventName(mNotesContext, cardEntry.eventName));
                            dateView.setText(NotesBillQueryUtils.getBillDateTime(mContext, cardEntry.updateTime));
                            expenses_icon.setImageDrawable(mNotesContext.getDrawable(NotesBillQueryUtils.getBillsDrawable(mNotesContext, cardEntry.eventName)));
                            String amountText = "";
                            // For example, currencyData 12.5 with inComeOrExpenses 0 gives "-"
                            // plus the DECIMAL_FORMAT output, and any other flag value gives "+"
                            // instead.
                            if (cardEntry.inComeOrExpenses == 0) {
                                amountText = "-" + NotesBillQueryUtils.DECIMAL_FORMAT.format(cardEntry.currencyData);
                            } else {
                                amountText = "+" + NotesBillQueryUtils.DECIMAL_FORMAT.format(cardEntry.currencyData);
                            }
                            expenses.setText(amountText);
                            btnHideBill.setVisibility(View.VISIBLE);
                            btnShowBill.setVisibility(View.GONE);
                            iconEncrypted.setVisibility(View.GONE);
                            //set title text
                            recentBillText.append(NotesBillQueryUtils.getBillDateTime(mContext, cardEntry.updateTime))
                                    .append(" ").append(NotesBillQueryUtils.getBillsEventName(mNotesContext, cardEntry.eventName)).append(" ").append(amountText);
                            LogUtils.priv_d(TAG,"recentBillText=" + recentBillText);
                            billTitleRecentBill.setText(recentBillText.toString());
                            break;
                        // Encrypted data: same layout as success but every amount is masked, the
                        // event type and time are read straight from the bundle, and only the
                        // encrypted icon is shown instead of the hide or show button.
                        case QUERY_ENCRYPT:
                            mCardView.setVisibility(View.VISIBLE);
                            billContent.setVisibility(View.VISIBLE);
                            billEmpty.setVisibility(View.GONE);
                            billStart.setVisibility(View.GONE);
                            billDetail.setVisibility(View.VISIBLE);
                            billCreate.setVisibility(View.VISIBLE);
                            noBill.setVisibility(View.GONE);
                            dayExpenses.setVisibility(View.VISIBLE);
                            monthExpenses.setVisibility(View.VISIBLE);
                            eventName.setVisibility(View.VISIBLE);
                            dateView.setVisibility(View.VISIBLE);
                            expenses_icon.setVisibility(View.VISIBLE);
                            expenses.setVisibility(View.VISIBLE);

                            dayExpenses.setText("***");
                            monthExpenses.setText("***");

                            eventName.setText(NotesBillQueryUtils.getBillsEventName(mNotesContext, msg.getData().getString("event_type")));
                            expenses_icon.setImageDrawable(mNotesContext.getDrawable(NotesBillQueryUtils.getBillsDrawable(mNotesContext, msg.getData().getString("event_type"))));
                            dateView.setText(NotesBillQueryUtils.getBillDateTime(mContext, msg.getData().getLong("update_time")));
                            expenses.setText("***");
                            btnHideBill.setVisibility(View.GONE);
                            btnShowBill.setVisibility(View.GONE);
                            iconEncrypted.setVisibility(View.VISIBLE);
                            //set title text
                            recentBillText.append(NotesBillQueryUtils.getBillDateTime(mContext, cardEntry.updateTime))
                                    .append(" ").append(NotesBillQueryUtils.getBillsEventName(mNotesContext, cardEntry.eventName)).append(" ***");
                            billTitleRecentBill.setText(recentBillText.toString());
                            break;
                        // No bills: keeps the totals visible as "0.00", hides the latest-entry row
                        // and shows the no-bill text, whose visibility handleNotesCardClick later
                        // uses to decide between opening details and a toast.
                        case QUERY_GONE:
                            mCardView.setVisibility(View.VISIBLE);
                            billContent.setVisibility(View.VISIBLE);
                            eventName.setVisibility(View.GONE);
                            dateView.setVisibility(View.GONE);
                            expenses.setVisibility(View.GONE);
                            expenses_icon.setVisibility(View.GONE);
                            billEmpty.setVisibility(View.GONE);
                            billStart.setVisibility(View.GONE);
                            billDetail.setVisibility(View.VISIBLE);
                            billCreate.setVisibility(View.VISIBLE);
                            noBill.setVisibility(View.VISIBLE);

                            dayExpenses.setText("0.00");
                            monthExpenses.setText("0.00");
                            billTitleRecentBill.setText(CardUtils.getStringResource(mNotesContext, "hiboard_bill_default_title"));
                            break;
                        // Bill feature not started: swaps the content for the empty view with its
                        // start button; a visible start button is what makes the bill header tap
                        // only fold or expand.
                        case QUERY_ACCESS_TIPS:
                            mCardView.setVisibility(View.VISIBLE);
                            billContent.setVisibility(View.GONE);
                            billEmpty.setVisibility(View.VISIBLE);
                            billStart.setVisibility(View.VISIBLE);
                            billDetail.setVisibility(View.GONE);
                            billCreate.setVisibility(View.GONE);
                            noBill.setVisibility(View.GONE);
                            billTitleRecentBill.setText(CardUtils.getStringResource(mNotesContext, "hiboard_bill_default_title"));
                            break;
                        // Hidden by the user: masks amounts like the encrypted case but offers the
                        // show button, so a tap sends MSG_HIBOARD_CARD_SHOW_BILL.
                        case QUERY_HIDE:
                            mCardView.setVisibility(View.VISIBLE);
                            billContent.setVisibility(View.VISIBLE);
                            billEmpty.setVisibility(View.GONE);
                            billStart.setVisibility(View.GONE);
                            billDetail.setVisibility(View.VISIBLE);
                            billCreate.setVisibility(View.VISIBLE);
                            noBill.setVisibility(View.GONE);
                            dayExpenses.setVisibility(View.VISIBLE);
                            monthExpenses.setVisibility(View.VISIBLE);
                            eventName.setVisibility(View.VISIBLE);
                            dateView.setVisibility(View.VISIBLE);
                            expenses_icon.setVisibility(View.VISIBLE);
                            expenses.setVisibility(View.VISIBLE);
                            dayExpenses.setText("***");
                            monthExpenses.setText("***");
                            eventName.setText(NotesBillQueryUtils
                                    .getBillsEventName(mNotesContext, msg.getData().getString("event_type")));
                            expenses_icon.setImageDrawable(mNotesContext
                                    .getDrawable(NotesBillQueryUtils.getBillsDrawable(mNotesContext, msg.getData().getString("event_type"))));
                            dateView.setText(NotesBillQueryUtils.getBillDateTime(mContext, msg.getData().getLong("update_time")));
                            expenses.setText("***");
                            btnHideBill.setVisibility(View.GONE);
                            btnShowBill.setVisibility(View.VISIBLE);
                            iconEncrypted.setVisibility(View.GONE);
                            //set title text
                            recentBillText.append(NotesBillQueryUtils.getBillDateTime(mContext, cardEntry.updateTime))
                                    .append(" ").append(NotesBillQueryUtils.getBillsEventName(mNotesContext, cardEntry.eventName)).append(" ***");
                            billTitleRecentBill.setText(recentBillText.toString());
                            break;
                        // Sketch text: non-empty text expands the sketch panel and also becomes
                        // its collapsed title; empty text collapses it and shows the default title
                        // string.
                        case QUERY_SKETCH_TEXT:
                            String text = msg.getData().getString("sketch_text");
                            LogUtils.priv_d(TAG, "QUERY_SKETCH_TEXT text=" + text);
                            if (!TextUtils.isEmpty(text)) {
                                sketchTextView.setText(text);
                                sketchTitleText.setText(text);
                                mIsSketchExpand = true;
                            } else {
                                LogUtils.d(TAG, "no content, show tips");
                                sketchTextView.setText("");
                                sketchTitleText.setText(CardUtils.getStringResource(mNotesContext, "hiboard_sketch_default_title"));
                                mIsSketchExpand = false;
                            }
                            // Height is reset to wrap content first so a height left fixed by a
                            // previous animation does not clip the new text.
                            changeTextHeightToWrapContent();
                            initExpandStatus();
                            break;
                        default:
                            break;
                    }
                    super.handleMessage(msg);
                }
            });
            // Views must be bound before binding the service, because a reply may arrive soon
            // after, and the handler for taps is created only after that.
            initView();
            bindServiceInvoked();

            mNotesHandler = new NotesHandler(this, mContext.getMainLooper());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retView;
    }

    public void onMovingInHiBoard() {
        LogUtils.d(TAG, "onMovingInHiBoard");
    }

    /**
     * Only the plain overload notifies the service; the overload taking exit flags only logs.
     */
    public void onMovingOutHiBoard() {
        LogUtils.d(TAG, "onMovingOutHiBoard");
        sendMsg(MSG_HIBOARD_MOVING_OUT);
    }

    /**
     * Binding is re-checked first; if not yet connected, the VISIBLE message below is dropped by
     * sendMsg and only MOVING_IN is sent once the connection completes.
     */
    public void onCardVisible() {
        LogUtils.d(TAG, "onCardVisible");
        bindServiceInvoked();
        sendMsg(MSG_HIBOARD_CARD_VISIBLE);
    }

    public void onCardInVisible() {
        LogUtils.d(TAG, "onCardInVisible");
        sendMsg(MSG_HIBOARD_CARD_INVISIBLE);
    }

    /**
     * The clicked view is kept in mTargetView because a locked keyguard defers the click.
     * onDismissResult later replays handleNotesCardClick through NotesHandler, which reads this
     * field. The two headers skip the unlock request when the tap only folds or expands the cards,
     * so that works while locked; a header tap that opens a page asks to unlock first.
     */
    public void onClickNotesCard(final View view) {
        mTargetView = view;
        if (isKeyguardLocked() && isNeedRequestDismissKeyGuard(view)) {
            requestDismissKeyGuard();
        } else {
            handleNotesCardClick();
        }
    }

    //request keyguard except for the header taps below that only fold or expand
    private boolean isNeedRequestDismissKeyGuard(View view) {
        // Returns false, so no unlock is asked, for two header taps: bill header while the sketch
        // panel is open or the start button is showing, and sketch header while folded with
        // non-empty sketch text. For example, with mIsSketchExpand true a bill_card_header tap
        // only collapses the sketch panel.
        return !("bill_card_header".equals(view.getTag()) && (mIsSketchExpand || View.GONE != billStart.getVisibility()))
                && !("sketch_card_header".equals(view.getTag()) && !mIsSketchExpand && !TextUtils.isEmpty(sketchTextView.getText().toString()));
    }

    /**
     * Runs on the main thread either directly from a tap or from NotesHandler after a keyguard
     * dismissal; it reads mTargetView, which must be set first, and its tag must be a String or
     * the cast in the switch throws.
     */
    public void handleNotesCardClick() {
        View view = mTargetView;
        // Defaults to the bill details page; cases that break out of the switch keep or override
        // these, while returning cases handle the tap themselves.
        Intent intent = new Intent();
        String action = "vivo.intent.notesbill_detail";
        String cls = "com.android.notes.BillDetailsActivity";
        LogUtils.d(TAG, "tag is " + view.getTag());
        switch ((String) view.getTag()) {
            case "bill_settings":
                cls = "com.android.notes.SettingsActivity";
                break;
            case "card_content":
            case "month_expenditure_value":
            case "today_expenditure_value":
            case "latest_consume_layout":
            case "bill_detail":
            case "bill_encrypted":
                // The no-bill text is visible only after QUERY_GONE, so in that state the detail
                // targets show a toast instead of opening an empty details page.
                if (View.GONE == (noBill.getVisibility())) {
                    action = "vivo.intent.notesbill_detail";
                    cls = "com.android.notes.BillDetailsActivity";
                } else {
                    Toast.makeText(mContext, NotesBillQueryUtils.getBillsString(mNotesContext,"no_bills"), Toast.LENGTH_SHORT).show();
                    return;
                }
                break;

            case "bill_create":
                    action = "vivo.intent.notesbill_create";
                    cls = "com.android.notes.NotesBillEditActivity";
                break;
            // Order matters: when the sketch panel is open the tap folds it; otherwise a visible
            // start button makes the tap a no-op, and only then does it open details or toast like
            // the content taps.
            case "bill_card_header":
                if (mIsSketchExpand) {
                    mIsSketchExpand = false;
                    playFoldExpandAnim();
                    sendMsg(MSG_HIBOARD_CARD_SWITCH);
                    return;
                }
                if (View.GONE != (billStart.getVisibility())) {
                    return;
                }
                if (View.GONE == (noBill.getVisibility())) {
                    action = "vivo.intent.notesbill_detail";
                    cls = "com.android.notes.BillDetailsActivity";
                } else {
                    Toast.makeText(mContext, NotesBillQueryUtils.getBillsString(mNotesContext,"no_bills"), Toast.LENGTH_SHORT).show();
                    return;
                }
                break;

            // Expands only when folded and there is text to show; in every other state, including
            // already expanded or empty text, it opens the editor.
            case "sketch_card_header":
                if (!mIsSketchExpand && !TextUtils.isEmpty(sketchTextView.getText().toString())) {
                    mIsSketchExpand = true;
                    playFoldExpandAnim();
                    sendMsg(MSG_HIBOARD_CARD_SWITCH);
                    return;
                }
                startEditActivity();
                return;

            case "sketch_text_layout":
                startEditActivity();
                return;

            case "bill_start":
                sendMsg(MSG_HIBOARD_CARD_START_BILL);
                return;

            case "btn_hide_bill":
                sendMsg(MSG_HIBOARD_CARD_HIDE_BILL);
                return;

            case "btn_show_bill":
                sendMsg(MSG_HIBOARD_CARD_SHOW_BILL);
                return;

            // The tips text is clickable only so the tap is swallowed without any action.
            case "privacy_tips":
                return ;

            case "privacy_set":
                toPrivacySetPage();
                return ;
        }
        // Reached by the settings, detail and create cases; NEW_TASK is required because mContext
        // is the host's context, and CLEAR_TASK restarts that task so the page opens fresh.
        intent.setAction(action);
        intent.setPackage("com.android.notes");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClassName("com.android.notes", cls);
        intent.putExtra("come_from", "com.vivo.hiboard");
        LogUtils.d(TAG, "intent is " + intent.toString());
        mContext.startActivity(intent);
    }

    /**
     * Call after mIsSketchExpand has been set to the target state; the sketch text area and the
     * bill panel grow and shrink in opposite directions over 400 ms while the panel backgrounds
     * and titles cross-fade.
     */
    public void playFoldExpandAnim() {
        LogUtils.d(TAG, "playFoldExpandAnim   expandSketch=" + mIsSketchExpand);
        // The five points are handed to BezierUtil to build the easing curve used by the
        // PathInterpolator.
        PointF p1 = new PointF(0.111f, 0.033f);
        PointF p2 = new PointF(0.130f, 0.228f);
        PointF p3 = new PointF(0.167f, 0.381f);
        PointF p4 = new PointF(0.307f, 0.986f);
        PointF p5 = new PointF(0.339f, 1.0f);

        Path path = BezierUtil.buildPath(p1, p2, p3, p4, p5);
        PathInterpolator pathInterpolator = new PathInterpolator(path);

        String text = sketchTextView.getText().toString();
        // With empty text the whole sketch area is measured; with text the height comes from
        // measureTextViewHeight, which respects the view's current width and its maxLines.
        if (TextUtils.isEmpty(text)) {
            sketchTextLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sketchTargetHeight = sketchTextView.getMeasuredHeight();
        } else {
            sketchTextView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sketchTargetHeight = measureTextViewHeight(sketchTextView,sketchTextView.getText().toString(),
                    sketchTextView.getWidth(),sketchTextView.getMaxLines());
        }

        ViewGroup.LayoutParams sketchLp = sketchTextLayout.getLayoutParams();
        ViewGroup.LayoutParams billLp = billCardLayout.getLayoutParams();
        // The bill panel animates between 0 and this fixed height in pixels; initExpandStatus
        // restores the same value when the bill panel opens without animation.
        final int billTargetHeight = CardUtils.dpToPx(mNotesContext,197);

        LogUtils.d(TAG, "playFoldExpandAnim billTargetHeight=" + billTargetHeight + ", sketchTargetHeight=" + sketchTargetHeight);

        ValueAnimator animator = ValueAnimator.ofFloat(0.0f,1.0f);
        animator.setInterpolator(pathInterpolator);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Object value = animation.getAnimatedValue();
                if (null != value) {
                    float fraction = (Float)value;
                    // Example expanding with sketchTargetHeight 300 and billTargetHeight 500: at
                    // fraction 0.4 the sketch area is 120 px and the bill panel 300 px; when
                    // folding the same fraction gives 180 and 200.
                    int sketchTextHeight = (int)(mIsSketchExpand ? (sketchTargetHeight * fraction) : sketchTargetHeight * (1 - fraction));
                    int billCardHeight = (int)(!mIsSketchExpand ? (billTargetHeight * fraction) : billTargetHeight * (1 - fraction));
                    sketchLp.height = sketchTextHeight;
                    billLp.height = billCardHeight;
                    sketchTextLayout.setLayoutParams(sketchLp);
                    billCardLayout.setLayoutParams(billLp);

                    // When expanding, the sketch background fades in and the bill background fades
                    // out, with alpha scaled to 0..255 from the fraction.
                    if (mIsSketchExpand) {
                        sketchCardRoot.getBackground().mutate().setAlpha((int)(255 * fraction));
                        billCardRoot.getBackground().mutate().setAlpha((int)(255 * (1 - fraction)));
                        billTitleRecentBill.setAlpha(fraction);
                        sketchTitleText.setAlpha(1-fraction);

                    } else {
                        sketchCardRoot.getBackground().mutate().setAlpha((int)(255 * (1 - fraction)));
                        billCardRoot.getBackground().mutate().setAlpha((int)(255 * fraction));
                        billTitleRecentBill.setAlpha(1-fraction);
                        sketchTitleText.setAlpha(fraction);
                    }
                }
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                billTitleRecentBill.setVisibility(View.VISIBLE);
                if (mIsSketchExpand) {
                    sketchTextLayout.setVisibility(View.VISIBLE);
                } else {
                    billCardLayout.setVisibility(View.VISIBLE);
                    sketchTitleText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator ani) {
                LogUtils.d(TAG, "playFoldExpandAnim onAnimationEnd appletcard: layout params height: " + sketchLp.height);
                // After the animation only one of the two areas stays in the layout, matching what
                // initExpandStatus sets up without animation.
                if (mIsSketchExpand) {
                    if (null != billCardLayout) {
                        billCardLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (null != sketchTextLayout) {
                        sketchTextLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        animator.setDuration(400).start();
    }

    /**
     * Opens the notes edit page and passes the card's on-screen height and top y position, both
     * extended upward by mCommonTitleHeight so the title bar is included.
     */
    private void startEditActivity() {
        int[] loc = new int[2];
        rootLayout.getLocationOnScreen(loc);
        Intent intent = new Intent();
        intent.putExtra("textview_height", rootLayout.getMeasuredHeight() + mCommonTitleHeight);
        // For example, rootLayout at y 600 with a 120 px measured height and a 90 px title gives a
        // height of 210 and a y position of 510.
        intent.putExtra("textview_y_position", loc[1] - mCommonTitleHeight);
        LogUtils.d(TAG, "start EditActivity, rootLayout.getMeasuredHeight()=" + rootLayout.getMeasuredHeight() +
                ", loc[1]=" + loc[1]);

        intent.setPackage("com.android.notes");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClassName("com.android.notes", "com.android.notes.hiboard.EditActivity");
        intent.putExtra("come_from", "com.vivo.hiboard");
        LogUtils.d(TAG, "intent is " + intent.toString());
        mContext.startActivity(intent);
    }

    /**
     * Chooses the icon by the version code of the host package: at or above the threshold it loads
     * a bitmap from the notes package's assets, otherwise a drawable resource.
     */
    private void adaptHiboardIcon() {
        if (CardUtils.getAppVersionCode(mNotesContext, "com.vivo.hiboard") >= CardUtils.HIBOARD_ICON_VERSION_CODE) {
            billIcon.setImageBitmap(CardUtils.getAssetsResource(mNotesContext, "card_icon.png"));
        } else {
            billIcon.setImageDrawable(CardUtils.getDrawableResource(mNotesContext, "hiboard_bill_ico"));
        }
    }

    /**
     * Applies the expand state without animation; the sketch panel opens only when mIsSketchExpand
     * is true and the sketch text is non-empty, otherwise the bill panel opens at its fixed
     * height.
     */
    private void initExpandStatus() {
        LogUtils.d(TAG, "initExpandStatus, mIsSketchExpand=" +mIsSketchExpand);

        if (mIsSketchExpand && !TextUtils.isEmpty(sketchTextView.getText().toString())) {
            billCardLayout.setVisibility(View.GONE);
            billTitleRecentBill.setVisibility(View.VISIBLE);
            billTitleRecentBill.setAlpha(1);
            // mutate gives this view its own drawable state, so changing the alpha does not change
            // other views sharing the same background resource.
            billCardRoot.getBackground().mutate().setAlpha(0);

            sketchTitleText.setVisibility(View.GONE);
            sketchTextLayout.setVisibility(View.VISIBLE);
            sketchCardRoot.getBackground().mutate().setAlpha(255);
        } else {
            billCardLayout.setVisibility(View.VISIBLE);
            billTitleRecentBill.setVisibility(View.GONE);
            billCardRoot.getBackground().mutate().setAlpha(255);

            sketchTitleText.setVisibility(View.VISIBLE);
            sketchTitleText.setAlpha(1);
            sketchTextLayout.setVisibility(View.GONE);
            sketchCardRoot.getBackground().mutate().setAlpha(0);

            ViewGroup.LayoutParams lp = billCardLayout.getLayoutParams();
            lp.height = CardUtils.dpToPx(mNotesContext,197);
            billCardLayout.setLayoutParams(lp);
        }
    }

    /**
     * Sets the empty-state text: an older engine version gets plain text, a newer one gets text
     * whose agreement phrase is a link and colored span.
     */
    private void initBillEmpty() {
        if (null != billEmpty) {
            TextView textView = billEmpty.findViewWithTag("bill_empty_click");
            if (CardUtils.getAppVersionCode(mNotesContext, "com.vivo.aiengine") < CardUtils.AI_ENGINE_VERSION_CODE) {
                String smartBillStartContentForVersionLow = NotesBillQueryUtils.getBillsString(mNotesContext, "smartcard_bill_start_content_first");
                textView.setText(smartBillStartContentForVersionLow);
            } else {
                String smartBillStartContent = NotesBillQueryUtils.getBillsString(mNotesContext,"settings_auto_account_tips_streamline");
                String agreementText = NotesBillQueryUtils.getBillsString(mNotesContext,"service_agreement_and_privacy_policy");
                SpannableStringBuilder spanBuilder = new SpannableStringBuilder(smartBillStartContent);
                NotesURLSpan urlSpan = new NotesURLSpan("notes_user_instructions://com.android.notes");
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(NotesBillQueryUtils.getBillsColor(mNotesContext, "content_color_disable"));
                // Spans cover the last occurrence of the agreement phrase; for example, a phrase
                // of length 9 found at index 30 spans characters 30 to 39.
                int index = smartBillStartContent.lastIndexOf(agreementText);
                int endIndex = index + agreementText.length();
                // An index of 0, a missing phrase or an empty phrase all fail this check and fall
                // back to a built-in text that contains the phrase.
                if (index > 0 && endIndex > index && smartBillStartContent.contains(agreementText)) {
                    spanBuilder.setSpan(urlSpan, index, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanBuilder.setSpan(colorSpan, index, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    smartBillStartContent = "智能识别短信、支付宝通知等来源的收支信息并自动为您生成账单。服务协议及隐私政策";
                    agreementText = "服务协议及隐私政策";
                    spanBuilder = new SpannableStringBuilder(smartBillStartContent);
                    index = smartBillStartContent.lastIndexOf(agreementText);
                    endIndex = index + agreementText.length();
                    if (index > 0 && endIndex > index) {
                        spanBuilder.setSpan(urlSpan, index, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanBuilder.setSpan(colorSpan, index, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                textView.setText(spanBuilder);
                // LinkMovementMethod is needed for the URL span to receive taps inside the
                // TextView.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Undoes a fixed height left by playFoldExpandAnim so the sketch area fits newly received
     * text.
     */
    private void changeTextHeightToWrapContent(){
        ViewGroup.LayoutParams sketchLp = sketchTextLayout.getLayoutParams();
        sketchLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        sketchTextLayout.setLayoutParams(sketchLp);
    }

    /**
     * Returns the text height in pixels, capped at maxLines, plus 15 dp of padding. If the text
     * wraps to more lines than allowed, it is cut just before the first character of line maxLines
     * and that prefix is laid out again.
     */
    private int measureTextViewHeight(final TextView textView, String text, int textViewWidth, int maxLines) {
        TextPaint paint = textView.getPaint();
        StaticLayout staticLayout = new StaticLayout(text, paint, textViewWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        int[] result = new int[2];
        int lines = staticLayout.getLineCount();
        if (lines > maxLines) {
            result[0] = staticLayout.getLineStart(maxLines) - 1;
            String cutText = text.substring(0, result[0]);
            StaticLayout staticLayout2 = new StaticLayout(cutText, paint, textViewWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            result[1] = staticLayout2.getHeight();
        } else {
            result[0] = -1;
            result[1] = staticLayout.getHeight();
        }
        LogUtils.d(TAG, "measureTextViewHeight result=" + result[0] + ", " + result[1]);

        return result[1] + CardUtils.dpToPx(mNotesContext,15) ;
    }

    /**
     * A true flag turns the privacy cover off; otherwise the cover is shown only when the device
     * is secure and the keyguard is locked.
     */
    public void onPrivacyChange(boolean flag) {
        LogUtils.d(TAG, "onPrivacyChange privacyFlag :" + flag);
        privacyFlag = flag;
        sendMsgToUpdateUi(!privacyFlag && isKeyguardSecure());
    }

    /**
     * Stores the host's dismiss API and listener used later by requestDismissKeyGuard; the flags
     * are only logged.
     */
    public void onMovingInHiBoard(int updateFlags, Object dismissApi, Object dismissListener) {
        LogUtils.d(TAG, "onMovingInHiBoard enterFlags :" + updateFlags);
        requestDismissApi = dismissApi;
        requestDismissListener = dismissListener;
    }

    public void onMovingOutHiBoard(int exitFlags) {
        LogUtils.d(TAG, "onMovingOutHiBoard enterFlags :" + exitFlags);
    }

    /**
     * On success the privacy cover is queued off, the deferred click is queued and, unless the tap
     * was on privacy_set, a broadcast asks the host to move to its launcher page.
     */
    public void onDismissResult(int result) {
        LogUtils.d(TAG, "onDismissResult result :" + result);
        if (DISMISS_SUCCEEDED == result) {
            sendMsgToUpdateUi(false);
            sendMsgToHandleViewClick();
            if (isNeedToLauncherHiboard()) {
                toLauncherHiboard();
            }
        }
    }

    /**
     * The cover is shown only for a locked and secure device while privacy mode is off; the
     * keyguard state comes from the argument rather than a fresh query.
     */
    public void onKeyguardLocked(boolean keyguardLocked) {
        LogUtils.d(TAG, "onKeyguardLocked keyguardLocked :" + keyguardLocked);
        sendMsgToUpdateUi(!privacyFlag && keyguardLocked && isDeviceSecure());
    }

    /**
     * Posts through NotesHandler so showPrivacyView runs on the main looper whatever thread the
     * host calls from.
     */
    public void sendMsgToUpdateUi(boolean showPrivacy) {
        Message message = Message.obtain();
        message.what = UI_UPDATE;
        message.obj = showPrivacy;
        if (null != mNotesHandler) {
            mNotesHandler.sendMessage(message);
        }
    }

    public void sendMsgToHandleViewClick() {
        Message message = Message.obtain();
        message.what = UI_CLICK;
        if (null != mNotesHandler) {
            mNotesHandler.sendMessage(message);
        }
    }

    /**
     * Each keyguard query answers true when mContext is still null, so a call made before getView
     * is treated as locked and secure.
     */
    public boolean isKeyguardSecure() {
        boolean isKeyguardSecure = true;
        if (null != mContext) {
            KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            LogUtils.d(TAG, "isKeyguardSecure isDeviceSecure :" + keyguardManager.isDeviceSecure() + ", isKeyguardLocked:" + keyguardManager.isKeyguardLocked());
            isKeyguardSecure = keyguardManager.isDeviceSecure() && keyguardManager.isKeyguardLocked();
        }
        return isKeyguardSecure;
    }

    public boolean isDeviceSecure() {
        boolean isDeviceSecure = true;
        if (null != mContext) {
            KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            LogUtils.d(TAG, "isKeyguardSecure isDeviceSecure :" + keyguardManager.isDeviceSecure());
            isDeviceSecure = keyguardManager.isDeviceSecure();
        }
        return isDeviceSecure;
    }

    public boolean isKeyguardLocked() {
        boolean isKeyguardLocked = true;
        if (null != mContext) {
            KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            LogUtils.d(TAG, "isKeyguardLocked:" + keyguardManager.isKeyguardLocked());
            isKeyguardLocked = keyguardManager.isKeyguardLocked();
        }
        return isKeyguardLocked;
    }

    /**
     * The bill and sketch roots become INVISIBLE rather than GONE under the cover, so the card
     * keeps its size while covered.
     */
    public void showPrivacyView(boolean show) {
        LogUtils.d(TAG, "showPrivacyView, show :" + show);
        if (show) {
            privacyCardRoot.setVisibility(View.VISIBLE);
            billCardRoot.setVisibility(View.INVISIBLE);
            sketchCardRoot.setVisibility(View.INVISIBLE);
        } else {
            privacyCardRoot.setVisibility(View.GONE);
            billCardRoot.setVisibility(View.VISIBLE);
            sketchCardRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the card view weakly so pending messages do not keep it alive; messages arriving after
     * it is collected are ignored.
     */
    private static class NotesHandler extends Handler {

        private WeakReference<NotesCardView> reference;

        public NotesHandler(NotesCardView cardView, Looper looper) {
            super(looper);
            reference = new WeakReference<NotesCardView>(cardView);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UI_UPDATE:
                    if (reference != null && reference.get() != null) {
                        reference.get().showPrivacyView((Boolean) msg.obj);
                    }
                    break;

                case UI_CLICK:
                    if (reference != null && reference.get() != null) {
                        reference.get().handleNotesCardClick();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Exceptions from the reflective call are only logged, so a failed request leaves the click
     * stored in mTargetView but never handled.
     */
    public void requestDismissKeyGuard() {
        LogUtils.d(TAG, "requestDismissKeyGuard : requestDismissApi != null " + (requestDismissApi != null));
        if (null != requestDismissApi) {
            try {
                callMethod(requestDismissApi, requestDismissListener, "requestDismissKeyguard");
            } catch (Exception e) {
                LogUtils.e(TAG, "requestDismissKeyguard error: " + e);
            }
        }
    }

    /**
     * Builds a new object of the API object's class by calling its second declared constructor
     * with the listener, then invokes the named no-argument method on it and returns that result.
     */
    public Object callMethod(final Object instance, final Object para, final String methodName)
            throws NoSuchMethodException, SecurityException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, InstantiationException {
        final Class<? extends Object> instanceClass = instance.getClass();
        LogUtils.d(TAG, "class: " + instanceClass);
        // The order of getDeclaredConstructors is not specified by the reflection API, so index 1
        // depends on the class the host supplies.
        final Constructor<?> constructor = instanceClass.getDeclaredConstructors()[1];
        constructor.setAccessible(true);

        final Object object = constructor.newInstance(para);
        LogUtils.d(TAG, "object: " + object);

        final Method method = object.getClass().getDeclaredMethod(methodName);
        LogUtils.d(TAG, "targetMethod: " + method);
        return method.invoke(object);
    }

    /**
     * The extra cardType value is what the target settings page reads; a missing activity is only
     * logged.
     */
    public void toPrivacySetPage() {
        try {
            Intent intent = new Intent("com.vivo.hiboard.keyguardprivacy.action");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("cardType", 10);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.e(TAG, "can not start KeyguardPrivacyActivity", e);
        }
    }

    public void toLauncherHiboard() {
        if (null != mContext) {
            Intent intent = new Intent();
            intent.setAction("action_move_to_launcher_hiboard");
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * True for any stored tap except privacy_set, and false when no view has been tapped yet.
     */
    public boolean isNeedToLauncherHiboard() {
        return mTargetView != null && !"privacy_set".equals(mTargetView.getTag());
    }

    /**
     * Hides the built-in title layout and adds the applet's own title view into the container given by HiBoard.
     *
     * @param customArea The container the applet's title view is added to
     * @return false if customArea is null, true otherwise
     */
    public boolean initTitleView(ViewGroup customArea) {
        LogUtils.d(TAG, "---initTitleView---");
        if (null == customArea) {
            return false;
        }
        // The built-in title is hidden before inflating, so a failed inflation below leaves the
        // card with no title while the method still returns true.
        titleRootLayout.setVisibility(View.GONE);

        int notesTitleViewId = -1;

        try {
            Context context = customArea.getContext().
                    createPackageContext("com.android.notes",
                            Context.CONTEXT_IGNORE_SECURITY);
            // Overwrites the shared inflater field with one for the title layout's package
            // context.
            inflater = LayoutInflater.from(context);
            notesTitleViewId = context.getResources().getIdentifier("hiboard_bill_show_title_view", "layout",
                    "com.android.notes");
            if (inflater != null) {
                View titleView = inflater.inflate(notesTitleViewId,
                        null);
                View settingsView = titleView.findViewWithTag("bill_settings");
                settingsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickNotesCard(v);
                    }
                });
                titleView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // center the container vertically in its parent
                if(customArea instanceof RelativeLayout){
                    ((RelativeLayout.LayoutParams)customArea.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
                }
                customArea.addView(titleView);

                // The parent's measured height is read right after addView, before a new layout
                // pass, so it reflects the last measurement.
                mCommonTitleHeight = ((View)customArea.getParent()).getMeasuredHeight();

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Sets the height of the common title bar.
     * @param titleHeight must >=0
     * @return true if the height was accepted, false otherwise
     */
    public boolean initCommonTitleHeight(int titleHeight) {
        // A negative height is rejected and leaves the previous value.
        if(titleHeight >=0){
            mCommonTitleHeight = titleHeight;
            return true;
        }
        return false;
    }
}
