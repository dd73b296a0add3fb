/*
 * Maps stored bill category names, which are the MIME-style strings in BillExpenses and
 * BillIncome, to drawable and string resource names. It then resolves those names to resource
 * values in the notes package through Resources.getIdentifier, and formats bill timestamps for
 * display. The switch methods rely on index alignment: each constant's Javadoc number is its
 * position in the matching expense or income array, so reordering an array changes which icon or
 * label a category gets. Empty or unrecognised names fall back to the first expense entry, and
 * resource lookups catch exceptions and return a fallback instead of throwing. getBillDateTime
 * calls getDate, which calls isSameYear, to decide how much of the date to show.
 */
package com.vivo.noteshiboard.notesbill;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This class contains all common utility methods
 */
public class NotesBillQueryUtils {
    private static final String TAG = "NotesBillQueryUtils";
    public static final int BUD_YEAR = 543;
    /**
     * Shared number format with thousands grouping and exactly two decimals, so 1234.5 becomes
     * "1,234.50" and 0 becomes "0.00"; grouping and decimal symbols come from the default locale
     * at the time the format is built.
     */
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,##0.00");
    /**
     * Drawable resource names for expense categories; position i belongs to the BillExpenses
     * constant whose Javadoc shows i, and getBillsDrawableName reads them by fixed index 0 to 14,
     * so both count and order matter.
     */
    private static final String[] EXPEND_CLASS_DRAWABLE = {
            "vd_bill_type_consumption", "vd_bill_type_catering", "vd_bill_type_shopping", "vd_bill_type_housing",
            "vd_bill_type_traffic", "vd_bill_type_communication", "vd_bill_type_entertainment", "vd_bill_type_medical",
            "vd_bill_type_education", "vd_bill_type_red_envelope", "vd_bill_type_travel", "vd_bill_type_investment",
            "vd_bill_type_loan",  "vd_bill_type_repayment",  "vd_bill_type_other"
    };
    /**
     * Drawable names for income categories, indexed 0 to 5 in the order of the BillIncome
     * constants; the red-envelope and other icons also appear in the expense list, at a different
     * index.
     */
    private static final String[] INCOME_CLASS_DRAWABLE = {
        "vd_bill_type_salary", "vd_bill_type_wealth_management", "vd_bill_type_red_envelope", "vd_bill_type_borrowing",
        "vd_bill_type_debt_collection", "vd_bill_type_other"
    };

    /**
     * String resource names for expense categories, aligned index for index with
     * EXPEND_CLASS_DRAWABLE and read by getEventName.
     */
    private static final String[] EXPEND_CLASS_NAME = {
            "bill_consumption", "bill_catering", "bill_shopping", "bill_housing", "bill_traffic",
            "bill_communication", "bill_entertainment", "bill_medical", "bill_education", "bill_red_envelope",
            "bill_travel", "bill_investment", "bill_loan", "bill_repayment", "bill_other"
    };
    /**
     * String resource names for income categories, aligned with INCOME_CLASS_DRAWABLE;
     * "bill_red_envelope" and "bill_other" also appear in the expense list, so both kinds of bill
     * share those labels.
     */
    private static final String[] INCOME_CLASS_NAME = {
            "bill_salary", "bill_wealth_management", "bill_red_envelope", "bill_borrowing", "bill_debt_collection",
            "bill_other"
    };

    /**
     * Returns a drawable resource name, not an id; getBillsDrawable turns the name into an id.
     */
    public static String getBillsDrawableName(String eventName) {
        // Null and "" both count as empty here, so a missing category gets the consumption icon
        // instead of reaching the switch, where a null String would throw NullPointerException.
        if (TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "eventName from database is empty");
            return EXPEND_CLASS_DRAWABLE[0];
        }
        // Expense and income constants are distinct strings, for example ".../other" against
        // ".../other_ve", which Java requires for these case labels to compile. A new category
        // needs a constant, an entry in both arrays, and a case here and in getEventName.
        switch (eventName) {
            case BillExpenses.NAME_DEFAULT:
                return EXPEND_CLASS_DRAWABLE[0];
            case BillExpenses.NAME_FOOD:
                return EXPEND_CLASS_DRAWABLE[1];
            case BillExpenses.NAME_SHOP:
                return EXPEND_CLASS_DRAWABLE[2];
            case BillExpenses.NAME_HOUSE:
                return EXPEND_CLASS_DRAWABLE[3];
            case BillExpenses.NAME_TRAFFIC:
                return EXPEND_CLASS_DRAWABLE[4];
            case BillExpenses.NAME_COMMUNICATION:
                return EXPEND_CLASS_DRAWABLE[5];
            case BillExpenses.NAME_ENTERTAINMENT:
                return EXPEND_CLASS_DRAWABLE[6];
            case BillExpenses.NAME_MEDICAL:
                return EXPEND_CLASS_DRAWABLE[7];
            case BillExpenses.NAME_EDUCATION:
                return EXPEND_CLASS_DRAWABLE[8];
            case BillExpenses.NAME_EVELOPE:
                return EXPEND_CLASS_DRAWABLE[9];
            case BillExpenses.NAME_TRAVEL:
                return EXPEND_CLASS_DRAWABLE[10];
            case BillExpenses.NAME_INVESTMENT:
                return EXPEND_CLASS_DRAWABLE[11];
            case BillExpenses.NAME_LEND:
                return EXPEND_CLASS_DRAWABLE[12];
            case BillExpenses.NAME_REPAYMENT:
                return EXPEND_CLASS_DRAWABLE[13];
            case BillExpenses.NAME_OTHER:
                return EXPEND_CLASS_DRAWABLE[14];
            case BillIncome.NAME_SALARY:
                return INCOME_CLASS_DRAWABLE[0];
            case BillIncome.NAME_FINANCIAL:
                return INCOME_CLASS_DRAWABLE[1];
            case BillIncome.NAME_EVELOPE:
                return INCOME_CLASS_DRAWABLE[2];
            case BillIncome.NAME_BORROW:
                return INCOME_CLASS_DRAWABLE[3];
            case BillIncome.NAME_DEBT:
                return INCOME_CLASS_DRAWABLE[4];
            case BillIncome.NAME_OTHER:
                return INCOME_CLASS_DRAWABLE[5];
            // An unrecognised name quietly gets the first expense icon; unlike getEventName,
            // nothing is logged here.
            default:
                return EXPEND_CLASS_DRAWABLE[0];
        }
    }

    /**
     * A new SimpleDateFormat is built on every call, so callers never share one instance; the
     * result uses the default time zone and 24-hour HH regardless of the user's clock setting.
     */
    public static String getDateString(long milliseconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(milliseconds));
    }

    /**
     * Mirrors getBillsDrawableName case for case but yields a string resource name, which
     * getBillsEventName then resolves to text.
     */
    private static String getEventName(String eventName) {
        if (TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "eventName from database is empty");
            return EXPEND_CLASS_NAME[0];
        }
        switch (eventName) {
            case BillExpenses.NAME_DEFAULT:
                return EXPEND_CLASS_NAME[0];
            case BillExpenses.NAME_FOOD:
                return EXPEND_CLASS_NAME[1];
            case BillExpenses.NAME_SHOP:
                return EXPEND_CLASS_NAME[2];
            case BillExpenses.NAME_HOUSE:
                return EXPEND_CLASS_NAME[3];
            case BillExpenses.NAME_TRAFFIC:
                return EXPEND_CLASS_NAME[4];
            case BillExpenses.NAME_COMMUNICATION:
                return EXPEND_CLASS_NAME[5];
            case BillExpenses.NAME_ENTERTAINMENT:
                return EXPEND_CLASS_NAME[6];
            case BillExpenses.NAME_MEDICAL:
                return EXPEND_CLASS_NAME[7];
            case BillExpenses.NAME_EDUCATION:
                return EXPEND_CLASS_NAME[8];
            case BillExpenses.NAME_EVELOPE:
                return EXPEND_CLASS_NAME[9];
            case BillExpenses.NAME_TRAVEL:
                return EXPEND_CLASS_NAME[10];
            case BillExpenses.NAME_INVESTMENT:
                return EXPEND_CLASS_NAME[11];
            case BillExpenses.NAME_LEND:
                return EXPEND_CLASS_NAME[12];
            case BillExpenses.NAME_REPAYMENT:
                return EXPEND_CLASS_NAME[13];
            case BillExpenses.NAME_OTHER:
                return EXPEND_CLASS_NAME[14];
            case BillIncome.NAME_SALARY:
                return INCOME_CLASS_NAME[0];
            case BillIncome.NAME_FINANCIAL:
                return INCOME_CLASS_NAME[1];
            case BillIncome.NAME_EVELOPE:
                return INCOME_CLASS_NAME[2];
            case BillIncome.NAME_BORROW:
                return INCOME_CLASS_NAME[3];
            case BillIncome.NAME_DEBT:
                return INCOME_CLASS_NAME[4];
            case BillIncome.NAME_OTHER:
                return INCOME_CLASS_NAME[5];
            // Unlike the empty case above, an unrecognised name is logged together with its value
            // before falling back to the consumption label.
            default:
                //unknown eventName
                Log.e(TAG, " unknow eventName from database" + eventName);
                return EXPEND_CLASS_NAME[0];
        }
    }

    /**
     * Two steps: category to resource name, then name to localised text; a failure in the second
     * step yields "" rather than an exception.
     */
    public static String getBillsEventName(Context context, String eventName) {
        return getBillsString(context, getEventName(eventName));
    }

    /**
     * getIdentifier returns 0 when no string named sId exists in the notes package, and
     * getString(0) then throws Resources.NotFoundException, which the catch turns into the empty
     * result; a null context ends the same way.
     */
    public static String getBillsString(Context context, String sId) {
        String resultString = "";
        try {
            Resources resources = context.getResources();
            int resId = (resources.getIdentifier(sId, "string", "com.android.notes"));
            resultString = resources.getString(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultString;
    }

    public static int getBillsColor(Context context, String sId) {
        // -1 is returned when the lookup throws, which includes a missing color name; as an ARGB
        // int, -1 equals 0xFFFFFFFF, opaque white.
        int resultColor = -1;
        try {
            Resources resources = context.getResources();
            int resId = (resources.getIdentifier(sId, "color", "com.android.notes"));
            resultColor =  resources.getColor(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultColor;
    }

    /**
     * Returns a resource id, not a Drawable. getIdentifier returns 0 for an absent name without
     * throwing, so callers see 0 for a missing drawable and -1 only when the lookup itself threw,
     * for example on a null context.
     */
    public static int getBillsDrawable(Context context, String eventName) {
        int resultDrawable = -1;
        try {
            Resources resources = context.getResources();
            resultDrawable = resources.getIdentifier(getBillsDrawableName(eventName), "drawable", "com.android.notes");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultDrawable;
    }

    /**
     * The time is always shown, in 24- or 12-hour form to match the user's system setting. A
     * timestamp from today gets the time alone; any other day gets getDate's text, a space, then
     * the time.
     */
    public static String getBillDateTime(Context context, long datetime) {
        boolean is24HourFormat = DateFormat.is24HourFormat(context);
        int format_flags =  DateUtils.FORMAT_SHOW_TIME;
        if (is24HourFormat) {
            format_flags |= DateUtils.FORMAT_24HOUR;
        } else {
            format_flags |= DateUtils.FORMAT_12HOUR;
        }

        String str;
        // isToday compares against the current day in the default time zone, so a bill from
        // shortly before the last midnight takes the else branch and gains a date prefix.
        if (DateUtils.isToday(datetime)) {
            str = DateUtils.formatDateTime(context, datetime, format_flags);
        } else {
            str = getDate(context, datetime) + " " + DateUtils.formatDateTime(context, datetime, format_flags);
        }
        return str;
    }

    /**
     * Omits the year for timestamps in the current calendar year and includes it otherwise, so a
     * bill from late in the previous year, viewed early this year, still shows its year.
     */
    public static String getDate(Context context, long date) {
        String str;
        if (isSameYear(date)) {
            str = DateUtils.formatDateTime(context, date,
                    DateUtils.FORMAT_NO_YEAR);
        } else {
            str = DateUtils.formatDateTime(context, date,
                    DateUtils.FORMAT_SHOW_YEAR);
        }
        return str;
    }

    /**
     * The given time and the current time are each rendered as a four-digit year string in the
     * default time zone and compared as text; equal strings mean the same year.
     */
    private static boolean isSameYear(long datetime) {
        String year1;
        String year2;
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(datetime);
        year1 = (String) DateFormat.format("yyyy", cal1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(System.currentTimeMillis());
        year2 = (String) DateFormat.format("yyyy", cal2);

        return year2.equals(year1);
    }

    /**
     * Data tables for collection class MIMETYPE.
     */

    public static final class BillExpenses {
        /**
         *"#vnd.android.cursor.dir/consumption"  0
         */
        public static final String NAME_DEFAULT = "vnd.android.cursor.dir/consumption";
        /**
         * "#vnd.android.cursor.dir/food"  1
         */
        public static final String NAME_FOOD = "vnd.android.cursor.dir/food";
        /**
         * "#vnd.android.cursor.dir/shop"  2
         */
        public static final String NAME_SHOP = "vnd.android.cursor.dir/shop";
        /**
         * "#vnd.android.cursor.dir/house"  3
         */
        public static final String NAME_HOUSE = "vnd.android.cursor.dir/house";
        /**
         * "#vnd.android.cursor.dir/traffic"  4
         */
        public static final String NAME_TRAFFIC = "vnd.android.cursor.dir/traffic";
        /**
         * "#vnd.android.cursor.dir/communication"  5
         */
        public static final String NAME_COMMUNICATION = "vnd.android.cursor.dir/communication";
        /**
         * "#vnd.android.cursor.dir/entertainment"  6
         */
        public static final String NAME_ENTERTAINMENT = "vnd.android.cursor.dir/entertainment";
        /**
         * "#vnd.android.cursor.dir/medical"  7
         */
        public static final String NAME_MEDICAL = "vnd.android.cursor.dir/medical";
        /**
         *  "#vnd.android.cursor.dir/education"  8
         */
        public static final String NAME_EDUCATION = "vnd.android.cursor.dir/education";
        /**
         * "#vnd.android.cursor.dir/evelope"  9
         */
        public static final String NAME_EVELOPE = "vnd.android.cursor.dir/evelope";
        /**
         *  "#vnd.android.cursor.dir/travel"  10
         */
        public static final String NAME_TRAVEL = "vnd.android.cursor.dir/travel";
        /**
         * "#vnd.android.cursor.dir/investment"   11
         */
        public static final String NAME_INVESTMENT = "vnd.android.cursor.dir/investment";
        /**
         * "#vnd.android.cursor.dir/lend"   12
         */
        public static final String NAME_LEND = "vnd.android.cursor.dir/lend";
        /**
         * "#vnd.android.cursor.dir/repayment"   13
         */
        public static final String NAME_REPAYMENT = "vnd.android.cursor.dir/repayment";
        /**
         * "#vnd.android.cursor.dir/other"  14
         */
        public static final String NAME_OTHER = "vnd.android.cursor.dir/other";
    }

    /**
     * Category names for income bills; the number in each Javadoc is the index into
     * INCOME_CLASS_DRAWABLE and INCOME_CLASS_NAME. Values end in "_ve" where an expense category
     * uses the same base word, which keeps every case label in the switches unique.
     */
    public static final class BillIncome {
        /**
         * "#vnd.android.cursor.dir/salary" 0
         */
        public static final String NAME_SALARY = "vnd.android.cursor.dir/salary";
        /**
         * "#vnd.android.cursor.dir/financial" 1
         */
        public static final String NAME_FINANCIAL = "vnd.android.cursor.dir/financial";
        /**
         * "#vnd.android.cursor.dir/evelope_ve" 2
         */
        public static final String NAME_EVELOPE = "vnd.android.cursor.dir/evelope_ve";
        /**
         * "#vnd.android.cursor.dir/borrow" 3
         */
        public static final String NAME_BORROW = "vnd.android.cursor.dir/borrow";
        /**
         * "#vnd.android.cursor.dir/debt" 4
         */
        public static final String NAME_DEBT = "vnd.android.cursor.dir/debt";
        /**
         * "#vnd.android.cursor.dir/other_ve" 5
         */
        public static final String NAME_OTHER = "vnd.android.cursor.dir/other_ve";
    }
}
