/*
 * Turns the current time and message dates into millisecond strings and display text. A message
 * from today is shown as HH:mm:ss and any other as yyyy-MM-dd HH:mm:ss, both in the default time
 * zone. padTimestamp right-pads short timestamps to 13 characters. A new SimpleDateFormat is built
 * on every call, and getInstance also returns a new object each time.
 */
package cn.xiaoneng.t2dui.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间格式化工具类
 */
@SuppressLint("SimpleDateFormat")
public class TimeFormatter {
    public static TimeFormatter instance = null;

    /**
     * Every call creates a new instance and overwrites the static field, so the field holds only
     * the latest one.
     */
    public static TimeFormatter getInstance() {
        instance = new TimeFormatter();
        return instance;
    }

    /**
     * 获取毫秒级时间戳
     *
     * @return String
     * @throws ParseException
     */
    public String currentTimestamp() throws ParseException {
        Date d = new Date();
        String dateFormatPattern = "yyyy/MM/dd HH:mm:ss";
        SimpleDateFormat df = new SimpleDateFormat(dateFormatPattern);
        // Formatting and parsing again drops the milliseconds. A time of 12:00:00.750 comes back
        // as 12:00:00.000.
        Date formattedDate = df.parse(df.format(d));
        return toTimestampString(formattedDate.getTime());
    }

    public String toTimestampString(long timestamp)
            throws java.lang.NumberFormatException, ParseException {
        return timestamp + "";
    }

    /**
     * 格式化消息时间
     *
     * @param messageTime Date
     * @return String
     * @throws ParseException
     */
    public String formatMessageTime(Date messageTime) throws ParseException {
        // The current date is made through a millisecond string and reparsed, so it has only
        // second precision.
        Date currentDate = parseTimestamp(TimeFormatter.getInstance().currentTimestamp());
        if (isSameDay(messageTime, currentDate)) {
            // The five hour ranges together cover every hour from 0 to 23, so every same-day
            // message is formatted as HH:mm:ss.
            if (messageTime.getHours() < 12 && messageTime.getHours() >= 6) {
                return formatTimeOfDay("" + messageTime.getTime());
            } else if (messageTime.getHours() >= 12 && messageTime.getHours() <= 13) {
                return formatTimeOfDay("" + messageTime.getTime());
            } else if (messageTime.getHours() < 18 && messageTime.getHours() > 13) {
                return formatTimeOfDay("" + messageTime.getTime());
            } else if (messageTime.getHours() < 24 && messageTime.getHours() >= 18) {
                return formatTimeOfDay("" + messageTime.getTime());
            } else if (messageTime.getHours() < 6 && messageTime.getHours() >= 0) {
                return formatTimeOfDay("" + messageTime.getTime());
            } else {
                return formatDateTime("" + messageTime.getTime());
            }
        } else {
            return formatDateTime("" + messageTime.getTime());
        }
    }

    public Date parseTimestamp(String timestamp) throws ParseException {
        Long time = Long.parseLong(timestamp);
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        // SimpleDateFormat accepts a Number as epoch milliseconds. Formatting and parsing again
        // cuts the result to whole seconds.
        String dateString = formatter.format(time);
        return formatter.parse(dateString);
    }

    /**
     * 格式化当天日期为时间 时:分:秒
     *
     * @param milliseconds String
     * @return String
     * @throws ParseException
     */
    public String formatTimeOfDay(String milliseconds) throws ParseException {
        Long timetemp = Long.parseLong(milliseconds);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(new Date(timetemp));
    }

    public String formatDateTime(String milliseconds) {
        Long timetemp = Long.parseLong(milliseconds);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(timetemp));
    }

    /**
     * 判断两个日期是否为同一天
     *
     * @param date1 Date
     * @param date2 Date
     * @return boolean
     */
    public boolean isSameDay(Date date1, Date date2) {
        // Year, month and day are compared in the default calendar and time zone, so two instants
        // on the same local day match.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH))
            return true;
        else
            return false;
    }

    /**
     * 格式化时间戳成毫秒格式
     *
     * @param timestamp String
     * @return String
     */
    public String padTimestamp(String timestamp) {
        // For null or blank input the current time in milliseconds is returned.
        if (timestamp == null || timestamp.trim().length() == 0)
            return String.valueOf(System.currentTimeMillis());
        // Shorter strings are padded with zeros on the right up to 13 characters, so "1234567890"
        // becomes "1234567890000". Longer strings are returned as they are, and digits are not
        // checked.
        if (timestamp.length() < 13) {
            String append = "";
            int loop = 13 - timestamp.length();
            for (int i = 0; i < loop; i++) {
                append += "0";
            }
            timestamp += append;
        }
        return timestamp;
    }
}
