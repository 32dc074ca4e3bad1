package com.evtelio.bike.util;

import java.util.regex.Pattern;

/**
 * Checks of what the user types (email, password, phone) and the number formats the screens show.
 */
public class NumberFormatUtil {

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * 6 to 16 letters or digits.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^[A-Za-z0-9]{6,16}$");

    /**
     * 7 to 15 digits, with an optional leading "+".
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^\\+?[0-9]{7,15}$");

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }

    public static boolean isValidPassword(String password) {
        return password != null && PASSWORD_PATTERN.matcher(password).matches();
    }

    public static boolean isPhoneValid(String phone) {
        return phone != null && PHONE_PATTERN.matcher(phone).matches();
    }

    /**
     * Two decimals, for example 12.3456 gives "12.35".
     */
    public static String format(Double value) {
        if (value == null) {
            return format(0.0);
        }
        return String.format("%.2f", value);
    }

    /**
     * A duration in seconds as hours with two decimals, for example 5400 gives "1.50".
     */
    public static String formatTime(float seconds) {
        return format(seconds / 3600.0);
    }
}
