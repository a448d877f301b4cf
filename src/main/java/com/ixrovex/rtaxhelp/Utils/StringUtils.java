/*
 * Static string helpers: emptiness checks, regex checks for phone numbers and passwords,
 * formatting of a millisecond duration, and shared date patterns. Each SimpleDateFormat is held in
 * a ThreadLocal because SimpleDateFormat is not thread-safe. Each thread gets its own instance the
 * first time it calls get().
 */
package com.ixrovex.rtaxhelp.Utils;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static final ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }

    };

    public static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }

    };

    public static final ThreadLocal<SimpleDateFormat> monthFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("MM");
        }

    };

    public static final ThreadLocal<SimpleDateFormat> monthDayFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("MM-dd");
        }

    };

    /**
     * Only null and "" count as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() != 0;
    }

    public static boolean isPhoneNumber(String src) {
        if (src == null || src.length() == 0) {
            return false;
        }
        // Matches exactly 11 digits beginning with 1; a 10-digit string or one with a leading plus
        // sign fails.
        String reg = "^1[0-9][0-9]\\d{8}$";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(src);
        return matcher.matches();
    }


    /**
     * Zero or a negative value gives 00:00:00. Whole days are left out of the result, so the hours
     * wrap at 24: 90061000 ms is 1 day, 1 hour, 1 minute and 1 second and prints as 01:01:01.
     */
    public static String formatDuration(long duration) {
        if (duration <= 0) {
            return "00:00:00";
        }
        long d = duration / (24 * 60 * 60 * 1000);
        long h = (duration % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long m = (duration % (60 * 60 * 1000)) / (60 * 1000);
        long s = (duration % (60 * 1000)) / 1000;

        String hourStr = String.valueOf(h);
        if (h < 10) {
            hourStr = "0" + h;
        }
        String minStr = String.valueOf(m);
        if (m < 10) {
            minStr = "0" + m;
        }
        String secondStr = String.valueOf(s);
        if (s < 10) {
            secondStr = "0" + s;
        }

        return hourStr + ":" + minStr + ":" + secondStr;
    }

    public static boolean isValidPassword(String password) {
        if (isEmpty(password)) {
            return false;
        }
        // Allows 6 to 20 letters or digits, and the lookaheads reject strings made only of digits
        // or only of letters; abc123 passes, while 123456 and abcdef fail.
        return password.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$");
    }



}
