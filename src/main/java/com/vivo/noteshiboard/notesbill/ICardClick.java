/*
 * Callback CardView calls with whichever of its four buttons was clicked.
 */
package com.vivo.noteshiboard.notesbill;

import android.view.View;

public interface ICardClick {
	public void onClickNotesCard(View view);
}
