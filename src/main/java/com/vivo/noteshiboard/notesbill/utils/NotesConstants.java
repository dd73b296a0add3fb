package com.vivo.noteshiboard.notesbill.utils;

public class NotesConstants {

    public static final String ACTION_WIDGET_VIEW = "WIDGET_VIEW_NOTE";
    public static final int OPERATION_ENTER_CHECK = 1;
    public static final String FAST_OPERATION_KEY = "operation";
    public static final String LAUNCH_FROM = "come_from";
    // 选中，未选中标识符
    public static final String TAG_CHECKED = String.valueOf((char) 9679);
    /**
     * Code points 9675 and 9679 are Unicode U+25CB and U+25CF, the hollow and filled circle
     * markers.
     */
    public static final String TAG_UNCHECKED = String.valueOf((char) 9675);

    public static final String PACKAGE_NAME_HIBOARD = "com.vivo.hiboard";
    public static final String PACKAGE_NAME_NOTES = "com.android.notes";

}
