/*
 * Stand-in for the notes app's HiboardService (com.android.notes.notesbill.HiboardService), which
 * the card binds: it answers each message on msg.replyTo, working from the bill provider through
 * the project's NotesBillQueryTask. What it keeps (sketch text, hidden amounts, card type) lives
 * in the shared preferences the card names.
 */
package com.android.notes.notesbill;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.vivo.noteshiboard.notesbill.INotesBillQuery;
import com.vivo.noteshiboard.notesbill.NotesBillQueryTask;
import com.vivo.noteshiboard.notesbill.NotesCardView;
import com.vivo.noteshiboard.notesbill.utils.CardUtils;

import java.util.HashMap;

/**
 * Answers the card's messages, which reach a main-looper handler through the binder from onBind,
 * with reply codes sent to msg.replyTo. Visibility messages first reply with the saved sketch
 * text, while hide, show and start-bill messages change shared preferences or the bill-open
 * property. Each of these then starts a BillState, but a card switch only stores the card type.
 * BillState queries the properties and replies with access tips unless the bill is open. Otherwise
 * it queries the card and replies with its data or its encrypted state.
 */
public class HiboardService extends Service {

    /** Replies, as the card reads them. */
    private static final int QUERY_SUCCESS = 1;
    private static final int QUERY_ENCRYPT = 2;
    private static final int QUERY_GONE = 3;
    private static final int QUERY_ACCESS_TIPS = 4;
    private static final int QUERY_HIDE = 5;
    private static final int QUERY_SKETCH_TEXT = 6;

    public static final String KEY_BILL_HIDDEN = "bill_hidden";
    public static final String KEY_CARD_TYPE = "card_type";

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            SharedPreferences prefs = getSharedPreferences(CardUtils.HIBOARD_SKETCH_PREFERENCE, MODE_PRIVATE);
            switch (msg.what) {
                case NotesCardView.MSG_HIBOARD_MOVING_IN:
                case NotesCardView.MSG_HIBOARD_CARD_VISIBLE:
                    Bundle sketch = new Bundle();
                    sketch.putString("sketch_text", prefs.getString(CardUtils.HIBOARD_SKETCH_TEXT, ""));
                    reply(msg.replyTo, QUERY_SKETCH_TEXT, sketch);
                    break;
                case NotesCardView.MSG_HIBOARD_CARD_START_BILL:
                    NotesBillQueryTask.setProp(HiboardService.this, NotesBillQueryTask.Propteys.KEY_ISBILLOPEN, "true");
                    break;
                case NotesCardView.MSG_HIBOARD_CARD_HIDE_BILL:
                case NotesCardView.MSG_HIBOARD_CARD_SHOW_BILL:
                    prefs.edit().putBoolean(KEY_BILL_HIDDEN, msg.what == NotesCardView.MSG_HIBOARD_CARD_HIDE_BILL).apply();
                    break;
                case NotesCardView.MSG_HIBOARD_CARD_SWITCH:
                    prefs.edit().putString(KEY_CARD_TYPE, msg.getData().getString("card_type")).apply();
                    return;
                default:
                    return;
            }
            new BillState(msg.replyTo, prefs.getBoolean(KEY_BILL_HIDDEN, false)).start();
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private static void reply(Messenger replyTo, int what, Bundle data) {
        Message message = Message.obtain(null, what);
        message.setData(data);
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** Reads the properties, then the card, and replies with the state that they give. */
    private class BillState implements INotesBillQuery {
        private final Messenger mReplyTo;
        private final boolean mHidden;
        private boolean mEncrypted;

        BillState(Messenger replyTo, boolean hidden) {
            mReplyTo = replyTo;
            mHidden = hidden;
        }

        void start() {
            new NotesBillQueryTask(HiboardService.this, this, NotesBillQueryTask.QUERY_FOR_PROPTES).startQuery();
        }

        @Override
        public void onQueryProps(HashMap<String, String> propsMap) {
            if (!"true".equals(propsMap.get(NotesBillQueryTask.Propteys.KEY_ISBILLOPEN))) {
                reply(mReplyTo, QUERY_ACCESS_TIPS, new Bundle());
                return;
            }
            mEncrypted = "true".equals(propsMap.get(NotesBillQueryTask.Propteys.KEY_ENCRYPT));
            new NotesBillQueryTask(HiboardService.this, this, NotesBillQueryTask.QUERY_CARD_MODE).startQuery();
        }

        @Override
        public void onQuerySuccess(Cursor cursor) {
            reply(mReplyTo, mHidden ? QUERY_HIDE : QUERY_SUCCESS, NotesBillQueryTask.getCardEntry(cursor).toData());
        }

        @Override
        public void onQueryEncrypt(boolean encrypted, String eventType, long updateTime) {
            if (!mEncrypted) {
                reply(mReplyTo, QUERY_GONE, new Bundle());
                return;
            }
            Bundle data = new Bundle();
            data.putString("event_type", eventType);
            data.putLong("update_time", updateTime);
            reply(mReplyTo, QUERY_ENCRYPT, data);
        }

        @Override
        public void onQueryFail(int reason) {
        }
    }
}
