/*
 * Robolectric tests of the CardUtils helpers (version codes, dp conversion, the app icon, notes
 * resources looked up by name) and of the LogUtils private log, each checked on its normal result
 * and on its missing or invalid input. Tests that read the notes or hiboard packages call
 * HiboardHost.setUpPhone first.
 */
package com.vivo.noteshiboard.notesbill.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.vivo.noteshiboard.example.HiboardHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class CardUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void versionCodeTellsNullContextFromMissingPackage() {
        HiboardHost.setUpPhone();
        // A null context gives -100 while a package that is not installed gives -1, so callers can
        // tell the two failures apart.
        assertEquals(-100, CardUtils.getAppVersionCode(null, CardUtils.PACKAGE_NAME_HIBOARD));
        assertEquals(-1, CardUtils.getAppVersionCode(context, "com.missing"));
        assertEquals(CardUtils.HIBOARD_ICON_VERSION_CODE, CardUtils.getAppVersionCode(context, CardUtils.PACKAGE_NAME_HIBOARD));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dpToPxRoundsHalfUpAndNegativeTowardZero() {
        // At hdpi, 5 dp is 7.5 px, which becomes 8, and -5 dp is -7.5 px, which becomes -7; both
        // match adding 0.5 and then truncating toward zero.
        assertEquals(8, CardUtils.dpToPx(context, 5));
        assertEquals(-7, CardUtils.dpToPx(context, -5));
    }

    @Test
    public void appIconIsTheLauncherIconRedrawn() {
        // Registers a launcher activity for com.other, so getAppIcon can resolve that package's
        // icon; the result is redrawn into a non-empty bitmap.
        Intent launcher = new Intent();
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.setPackage("com.other");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.other";
        info.activityInfo.name = "com.other.Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.other";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, info);

        Drawable icon = CardUtils.getAppIcon(context, "com.other");
        assertTrue(icon instanceof BitmapDrawable);
        assertTrue(((BitmapDrawable) icon).getBitmap().getWidth() > 0);
        // A package with no launcher activity gives null rather than a default icon.
        assertNull(CardUtils.getAppIcon(context, "com.missing"));
    }

    @Test
    public void notesResourcesByName() throws Exception {
        HiboardHost.setUpPhone();
        // Resources are looked up by name in the notes package's own context, and a name that does
        // not exist gives null instead of throwing.
        Context notes = context.createPackageContext(CardUtils.NOTES_PACKAGE_NAME, 0);
        assertEquals("Bills", CardUtils.getStringResource(notes, "hiboard_bill_default_title"));
        assertNull(CardUtils.getStringResource(notes, "missing"));
        assertNotNull(CardUtils.getDrawableResource(notes, "hiboard_bill_ico"));
        assertNull(CardUtils.getDrawableResource(notes, "missing"));
        // The asset decodes to a bitmap 48 pixels wide, and a missing asset file gives null.
        assertEquals(48, CardUtils.getAssetsResource(notes, "card_icon.png").getWidth());
        assertNull(CardUtils.getAssetsResource(notes, "missing.png"));
    }

    @Test
    public void privateLogNeedsBothProperties() {
        ShadowSystemProperties.override(LogUtils.PRIV_LOG_FOR_VIVO, "true");
        // Only the private-log property is set here, so this call logs nothing; the single entry
        // later comes from the call made once both properties are set.
        LogUtils.priv_d("T", "one");
        ShadowSystemProperties.override("persist.sys.is_root", "1");
        LogUtils.priv_d("T", "both");
        // Log entries appear under the given tag with the "BBKNotes-" prefix.
        assertEquals(1, ShadowLog.getLogsForTag("BBKNotes-T").size());
        assertEquals("both", ShadowLog.getLogsForTag("BBKNotes-T").get(0).msg);
    }
}
