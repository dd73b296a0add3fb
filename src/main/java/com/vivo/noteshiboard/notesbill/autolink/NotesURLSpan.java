/*
 * Opens a clicked link's URL with an ACTION_VIEW intent started from the clicked view's own
 * context, and logs through LogUtils instead of failing when no activity can handle it.
 */
package com.vivo.noteshiboard.notesbill.autolink;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

import com.vivo.noteshiboard.notesbill.utils.LogUtils;

/**
 * Link span that opens its URL as a new task, since the text view lives in the notes package
 * context rather than an activity. A missing handler is logged, not thrown.
 */
public class NotesURLSpan extends URLSpan {

    private static final String TAG = "NotesURLSpan";

    public NotesURLSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getURL()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The context is taken from the widget at click time, so the span works wherever the
            // text view that holds it was inflated.
            widget.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught here; any other exception from
            // startActivity still propagates to the click handler.
            LogUtils.e(TAG, "can not open " + getURL(), e);
        }
    }
}
