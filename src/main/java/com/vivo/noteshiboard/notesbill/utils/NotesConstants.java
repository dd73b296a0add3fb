/*
 * Holds shared constants for the notes feature: a widget intent action, extra keys, an operation
 * code, checklist marker characters and two package names, with no behavior.
 */
package com.vivo.noteshiboard.notesbill.utils;

public class NotesConstants {

    public static final String ACTION_WIDGET_VIEW = "WIDGET_VIEW_NOTE";
    public static final int OPERATION_ENTER_CHECK = 1;
    public static final String FAST_OPERATION_KEY = "operation";
    public static final String LAUNCH_FROM = "come_from";
    // 选中，未选中标识符
    public static final String TAG_CHECKED = "\u25CF";
    /**
     * Hollow circle U+25CB marks unchecked items, paired with the filled circle U+25CF above for
     * checked ones.
     */
    public static final String TAG_UNCHECKED = "\u25CB";

    public static final String PACKAGE_NAME_HIBOARD = "com.vivo.hiboard";
    public static final String PACKAGE_NAME_NOTES = "com.android.notes";

}
