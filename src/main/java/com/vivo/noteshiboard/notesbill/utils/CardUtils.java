/*
 * Static helpers that convert dp to pixels, load another package's launcher icon, read a package's
 * version code, decode bitmaps from assets, and look up drawables and strings by name in the notes
 * package. No method keeps state between calls. Most lookup failures are logged or printed and end
 * as null or a negative sentinel rather than an exception.
 */
package com.vivo.noteshiboard.notesbill.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.vivo.content.ImageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CardUtils {

    private static final String TAG = "CardUtils";

    public static final String PACKAGE_NAME_AI_ENGINE = "com.vivo.aiengine";    //ai engine package name
    public static final String PACKAGE_NAME_HIBOARD = "com.vivo.hiboard";
    public static int AI_ENGINE_VERSION_CODE = 1200;
    public static int HIBOARD_ICON_VERSION_CODE = 21200;
    /**
     * Package passed to getIdentifier by getDrawableResource and getStringResource, so names
     * resolve against that package's resources.
     */
    public static final String NOTES_PACKAGE_NAME = "com.android.notes";

    public static final String HIBOARD_SKETCH_PREFERENCE = "hiboard_preference";
    public static final String HIBOARD_SKETCH_TEXT = "sketch_text";

    // utility method that converts DP to pixels
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel for non-negative values: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px, where a plain cast of 4.5 would give 4.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Returns null when the package has no launcher activity or the query fails. Otherwise the
     * icon of the first match is passed through ImageUtil, using the package's own icon resource
     * when one is available and the already loaded icon otherwise.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        Drawable icon = null;
        Intent intent = new Intent();
        // The intent sets only a category and a package, so the query is limited to that package's
        // launcher-category activities.
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        List<ResolveInfo> resolveinfos = null;
        PackageManager pm = context.getPackageManager();
        try {
            resolveinfos = pm.queryIntentActivities(intent, 0);
        } catch (Exception e) {
            LogUtils.e(TAG, "query activity error", e);
        }
        if (resolveinfos != null && resolveinfos.size() > 0) {
            ResolveInfo resolveinfo = resolveinfos.get(0);
            icon = resolveinfo.activityInfo.loadIcon(pm);
            Resources resources = null;
            try {
                resources = context.createPackageContext(resolveinfo.activityInfo.packageName, 0).getResources();
            } catch (Exception e) {
                LogUtils.e(TAG, "error get Resource", e);
            }
            ImageUtil imageUtil = ImageUtil.getInstance(context);
            // getIconResource is 0 when no specific icon resource is set, and resources is null
            // when the package context could not be created; either case falls back to redrawing
            // the loaded icon.
            if (resources != null && resolveinfo.getIconResource() != 0) {
                icon = new BitmapDrawable(null, imageUtil.createIconBitmap(icon, resources, resolveinfo.getIconResource()));
            } else {
                if (icon != null) {
                    icon = new BitmapDrawable(null, imageUtil.createRedrawIconBitmap(icon));
                }
            }
        }
        return icon;
    }

    /**
     * Get the version code for system Application
     *
     * @param context context
     * @param pkgName package name of the application
     */
    public static int getAppVersionCode(Context context, String pkgName) {
        // Returns versionCode, -1 when the package is not found, or -100 when context is null, so
        // the two failure cases can be told apart.
        int verCode = -1;
        if (context == null) {
            verCode = -100;
            LogUtils.d(TAG, "getAppVersionCode : context is null");
            return verCode;
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            if (packageInfo != null) {
                verCode = packageInfo.versionCode;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        LogUtils.d(TAG, "getAppVersionCode pkgName=" + pkgName + ", verCode=" + verCode);
        return verCode;
    }

    /**
     * Returns null when the asset cannot be opened or read; BitmapFactory also returns null for
     * data it cannot decode. The stream is closed in finally on every path.
     */
    public static Bitmap getAssetsResource(Context context, String fileName) {
        Bitmap image = null;
        InputStream is = null;
        try {
            is = context.getAssets().open(fileName);
            image = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return image;
    }

    /**
     * getIdentifier yields 0 for a missing name and the catch leaves -1, so the resId > 0 test
     * maps both cases to a null Drawable instead of a failing getDrawable call.
     */
    public static Drawable getDrawableResource(Context context, String sId) {
        int resId = -1;
        try {
            Resources resources = context.getResources();
            resId = (resources.getIdentifier(sId, "drawable", NOTES_PACKAGE_NAME));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId > 0 ? context.getDrawable(resId) : null;
    }

    /**
     * Same lookup for strings; a missing resource gives null here, where getBillsString in the
     * query utilities gives "".
     */
    public static String getStringResource(Context context, String id) {
        int resId = -1;
        try {
            Resources resources = context.getResources();
            resId = (resources.getIdentifier(id, "string", NOTES_PACKAGE_NAME));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId > 0 ? context.getString(resId) : null;
    }
}
