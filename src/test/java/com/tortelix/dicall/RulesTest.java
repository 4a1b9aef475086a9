/*
 * Checks two display rules with fixed and today-relative inputs. DateFormatter.formatRelativeDate
 * turns a "yyyy-MM-dd HH:mm:ss" string into a relative label, keeping the time when the flag is
 * false and dropping it when true. UiUtils.parseColor turns a reply colour string into an int.
 */
package com.tortelix.dicall;

import com.tortelix.dicall.util.DateFormatter;
import com.tortelix.dicall.util.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/**
 * The rules the call log and the message board show their rows by.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a timestamp that is the given number of days from now, at the given hour and minute,
     * with the seconds left as now. For example (-1, 23, 59) gives yesterday at 23:59:xx.
     */
    private static String daysFromToday(int days, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
    }

    @Test
    public void relativeDates() {
        assertEquals("今天 09:05", DateFormatter.formatRelativeDate(daysFromToday(0, 9, 5), false));
        assertEquals("昨天 23:59", DateFormatter.formatRelativeDate(daysFromToday(-1, 23, 59), false));
        assertEquals("前天", DateFormatter.formatRelativeDate(daysFromToday(-2, 12, 0), true));
        assertEquals("明天", DateFormatter.formatRelativeDate(daysFromToday(1, 12, 0), true));
        assertEquals("后天", DateFormatter.formatRelativeDate(daysFromToday(2, 12, 0), true));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // A date in another year gets the full year, month and day without leading zeros, so
        // 2020-03-04 10:20:00 becomes 2020年3月4日 10:20.
        assertEquals("2020年3月4日 10:20", DateFormatter.formatRelativeDate("2020-03-04 10:20:00", false));
        String sameYear = daysFromToday(-3, 8, 0);
        // Three days back can fall in last year in early January, so the same-year form is
        // asserted only when the year prefix matches. Month and day are parsed to int to drop
        // leading zeros, for example 03 becomes 3.
        if (sameYear.startsWith(String.valueOf(year))) {
            assertEquals(Integer.parseInt(sameYear.substring(5, 7)) + "月" + Integer.parseInt(sameYear.substring(8, 10)) + "日",
                    DateFormatter.formatRelativeDate(sameYear, true));
        }
        // Unparsable input yields an empty string rather than an exception.
        assertEquals("", DateFormatter.formatRelativeDate("not a date", false));
    }

    @Test
    public void replyColours() {
        assertEquals(0xFFFF8800, UiUtils.parseColor("#FF8800"));
        assertEquals(0xFF00AA00, UiUtils.parseColor("00AA00"));
        // Empty, non-hex and eight-digit inputs all fall back to 0xFFFFFF. That value has no alpha
        // byte, unlike the 0xFF-prefixed opaque results of valid six-digit colours.
        assertEquals(0xFFFFFF, UiUtils.parseColor(""));
        assertEquals(0xFFFFFF, UiUtils.parseColor("#zzzzzz"));
        assertEquals(0xFFFFFF, UiUtils.parseColor("#80FF0000"));
    }
}
