/*
 * Callbacks for a bill query result: a cursor, a failure reason, a properties map, or encryption
 * state.
 */
package com.vivo.noteshiboard.notesbill;

import android.database.Cursor;

import java.util.HashMap;

public interface INotesBillQuery {
	public void onQuerySuccess(Cursor cursor);

	public void onQueryFail(int reason);

	public void onQueryProps(HashMap<String, String> propsMap);

	public void onQueryEncrypt(boolean encrypted, String eventType, long updateTime);
}
