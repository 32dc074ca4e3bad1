/*
 * Provides shared SimpleDateFormat instances for formatting and parsing dates in fixed patterns.
 * Each one uses Locale.ENGLISH, so digits and text fields do not follow the device language. The
 * Chinese characters in some patterns are printed as literal text.
 */
package com.evtelio.bike.constants;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormats {
    /**
     * Fully zero-padded with a 24-hour clock: day 7 of month 3 prints as -03-07 after the year,
     * and 9:05:02 prints as 09:05:02.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    public static final SimpleDateFormat SHORT_DATE_TIME_FORMAT =
            new SimpleDateFormat("MM/dd HH:mm", Locale.ENGLISH);
    public static final SimpleDateFormat HOUR_FORMAT =
            new SimpleDateFormat("HH", Locale.ENGLISH);
    public static final SimpleDateFormat COMPACT_DATE_FORMAT =
            new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    public static final SimpleDateFormat YEAR_MONTH_COMPACT_FORMAT =
            new SimpleDateFormat("yyyyMM", Locale.ENGLISH);
    public static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * Characters that are not ASCII letters, such as 年 and 月, pass through without quoting. The
     * single M prints month 3 as 3, not 03.
     */
    public static final SimpleDateFormat YEAR_MONTH_CHINESE_FORMAT =
            new SimpleDateFormat("yyyy年M月", Locale.ENGLISH);
    /**
     * Unpadded day of the month: day 5 prints as 5 and day 25 as 25.
     */
    public static final SimpleDateFormat DAY_OF_MONTH_FORMAT =
            new SimpleDateFormat("d", Locale.ENGLISH);
    public static final SimpleDateFormat DOT_DATE_FORMAT =
            new SimpleDateFormat("yyyy.M.d", Locale.ENGLISH);
    /**
     * The leading space and the inner spaces appear in the output exactly as written.
     */
    public static final SimpleDateFormat CHINESE_DATE_FORMAT =
            new SimpleDateFormat(" yyyy 年 M 月 d 日", Locale.ENGLISH);
    public static final SimpleDateFormat SLASH_DATE_FORMAT =
            new SimpleDateFormat("yyyy/M/d", Locale.ENGLISH);
    public static final SimpleDateFormat MONTH_DAY_DOT_FORMAT =
            new SimpleDateFormat("M.d", Locale.ENGLISH);
    public static final SimpleDateFormat YEAR_MONTH_DOT_FORMAT =
            new SimpleDateFormat("yyyy.M", Locale.ENGLISH);
    public static final SimpleDateFormat CHINESE_MONTH_DAY_FORMAT =
            new SimpleDateFormat("M月d日", Locale.ENGLISH);
    public static final SimpleDateFormat MONTH_DAY_DASH_FORMAT =
            new SimpleDateFormat("M-d", Locale.ENGLISH);
    /**
     * HH runs from 0 to 23, so 3 pm prints as 15:00.
     */
    public static final SimpleDateFormat TIME_FORMAT =
            new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    public static final SimpleDateFormat CHINESE_DATE_TIME_FORMAT =
            new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.ENGLISH);
    public static final SimpleDateFormat YEAR_FORMAT =
            new SimpleDateFormat("yyyy", Locale.ENGLISH);
    public static final SimpleDateFormat MONTH_FORMAT =
            new SimpleDateFormat("M", Locale.ENGLISH);
    /**
     * Every field is zero-padded and ordered from largest to smallest, so these strings sort in
     * time order as plain text.
     */
    public static final SimpleDateFormat COMPACT_DATE_TIME_FORMAT =
            new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
    public static final SimpleDateFormat COMPACT_DATE_TIME_SECONDS_FORMAT =
            new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
    /**
     * Mixes unpadded date fields with a padded time: month 4, day 3 at 9:05 gives -4-3 09:05 after
     * the year.
     */
    public static final SimpleDateFormat DATE_TIME_NO_PAD_FORMAT =
            new SimpleDateFormat("yyyy-M-d HH:mm", Locale.ENGLISH);
    public static final SimpleDateFormat TIME_SECONDS_FORMAT =
            new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    public static final SimpleDateFormat SHORT_DATE_TIME_DASH_FORMAT =
            new SimpleDateFormat("M-d HH:mm", Locale.ENGLISH);
    public static final SimpleDateFormat CHINESE_SHORT_DATE_TIME_FORMAT =
            new SimpleDateFormat("MM月dd日 HH:mm", Locale.ENGLISH);
    /**
     * SSS adds three-digit milliseconds and Z adds a numeric zone offset such as +0800.
     */
    public static final SimpleDateFormat DATE_TIME_MILLIS_ZONE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.ENGLISH);

}
