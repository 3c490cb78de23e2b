/*
 * Checks a resident ID number of 18 or 15 characters; other lengths and null fail. An 18-character
 * number needs a first digit from 1 to 9, sixteen more digits, a matching check character and a
 * real, non-future birth date in characters 6 to 13. A 15-character number needs all digits and a
 * valid birth date read as 19yy.
 */
package com.ralreno.appdev.osutils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 居民身份证号码校验（18位和15位）
 */
final class IdCardValidator {

    // 18位号码前17位的加权因子（ISO 7064 MOD 11-2）
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    // 余数 0-10 对应的校验码
    private static final String CHECK_CODES = "10X98765432";

    static boolean isValid(String idCard) {
        if (idCard == null) {
            return false;
        }
        if (idCard.length() == 18) {
            return isValid18(idCard);
        }
        if (idCard.length() == 15) {
            return isValid15(idCard);
        }
        return false;
    }

    private static boolean isValid18(String idCard) {
        if (!idCard.matches("[1-9]\\d{16}[0-9Xx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // The regex has already ensured these are digits, so subtracting '0' gives 0 to 9.
            sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
        }
        // If the weighted sum is 189, 189 % 11 is 2 and CHECK_CODES.charAt(2) is 'X', so the last
        // character must be X or x.
        if (CHECK_CODES.charAt(sum % 11) != Character.toUpperCase(idCard.charAt(17))) {
            return false;
        }
        return isBirthday(idCard.substring(6, 14));
    }

    private static boolean isValid15(String idCard) {
        // 15位号码的出生日期为yyMMdd，年份按19yy
        return idCard.matches("[1-9]\\d{14}") && isBirthday("19" + idCard.substring(6, 12));
    }

    // 真实存在且不晚于今天的日期（yyyyMMdd）
    private static boolean isBirthday(String yyyyMMdd) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Non-lenient parsing rejects impossible dates such as a 30th of February instead of
        // rolling them into the next month.
        format.setLenient(false);
        try {
            Date birthday = format.parse(yyyyMMdd);
            return !birthday.after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }
}
