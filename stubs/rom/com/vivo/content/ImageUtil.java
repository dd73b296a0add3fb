/*
 * Stand-in for the phone ROM's com.vivo.content.ImageUtil, which no registry serves: a small
 * working replacement with just the members that CardUtils.getAppIcon calls.
 */
package com.vivo.content;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class ImageUtil {

    private static ImageUtil sInstance;

    public static synchronized ImageUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageUtil();
        }
        return sInstance;
    }

    /** The bitmap of the icon resource iconId in res; the given icon when that cannot load. */
    public Bitmap createIconBitmap(Drawable icon, Resources res, int iconId) {
        Drawable drawable = icon;
        try {
            drawable = res.getDrawable(iconId, null);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return createRedrawIconBitmap(drawable);
    }

    /** The drawable redrawn into a bitmap of its own size (at least one pixel each way). */
    public Bitmap createRedrawIconBitmap(Drawable icon) {
        int width = Math.max(icon.getIntrinsicWidth(), 1);
        int height = Math.max(icon.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, width, height);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }
}
