/*
 * Turns a time into a short Chinese label relative to today. A timestamp is printed as "yyyy-MM-dd
 * HH:mm:ss" and then parsed back twice: once in full for the clock time and once by its date part
 * for the day count. Days within two of today get a word, and other days of this year get month
 * and day. Other years also get the year. Hour and minute follow unless onlyDate is set.
 */
package com.tortelix.dicall.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateFormatter {

    /**
     * Same as formatTimestampWithOptions with the time of day kept.
     */
    public static String formatTimestamp(Long timestamp) {
        return formatTimestampWithOptions(timestamp, false);
    }

    /**
     * A null timestamp fails on unboxing before any formatting happens.
     */
    public static String formatTimestampWithOptions(Long timestamp, boolean onlyDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d1 = new Date(timestamp);
        return formatRelativeDate(sdf.format(d1), onlyDate);
    }

    /**
     * 返回相对时间
     */
    public static String formatRelativeDate(String date, boolean onlyDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date todayDate, usDate, dayDate;
        // 相对于当天的时间
        String dateStr = "";
        // 注意:Date使用的时候很多方法都不推荐使用了，用Calendar代替
        // java.text.SimpleDateFormat.parse(String text)方法将字符串转换为时间
        try {
            // date must follow the full pattern; text that does not parse gives "" instead of an
            // exception.
            usDate = sdf.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        String todayStr = sdf.format(new Date(System.currentTimeMillis()));
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // The date-only pattern reads just the leading date and ignores the time after it, so
            // dayDate is that day's midnight.
            dayDate = sdf2.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        try {
            todayDate = sdf2.parse(todayStr);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // Whole days between the two midnights, rounded, since a daylight-saving shift makes a day
        // 23 or 25 hours; positive means past, so yesterday gives 1 and tomorrow gives -1.
        int intervalDays = (int) Math.round((todayDate.getTime() - dayDate.getTime()) / 24.0 / 60
                / 60 / 1000);

        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(usDate);
        if (intervalDays == -2) {
            dateStr = "后天";
        } else if (intervalDays == -1) {
            dateStr = "明天";
        } else if (intervalDays == 0) {
            dateStr = "今天";
        } else if (intervalDays == 1) {
            dateStr = "昨天";
        } else if (intervalDays == 2) {
            dateStr = "前天";
        } else if (usDate.getYear() == todayDate.getYear()) {
            dateStr = (usDate.getMonth() + 1) + "月" + usDate.getDate() + "日";
        } else {
            dateStr = gc.get(GregorianCalendar.YEAR) + "年"
                    + (usDate.getMonth() + 1) + "月" + usDate.getDate() + "日";
        }
        if (onlyDate)
            return dateStr;
        // Hour and minute are padded to two digits, so 9:05 gives "09:05" and a full result reads
        // like "昨天 09:05".
        String hour = Integer.toString(usDate.getHours());

        if (usDate.getHours() < 10) {
            hour = "0" + usDate.getHours();
        }
        String minute = Integer.toString(usDate.getMinutes());

        if (usDate.getMinutes() < 10) {
            minute = "0" + usDate.getMinutes();
        }

        return dateStr + " " + hour + ":" + minute;
    }
}
