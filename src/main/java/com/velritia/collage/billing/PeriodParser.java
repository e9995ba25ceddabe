package com.velritia.collage.billing;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A billing period in the ISO 8601 form the store uses for SkuDetails periods, such as "P3D",
 * "P1W" or "P1Y2M". An empty period (a product without a free trial) is zero days.
 */
public class PeriodParser {

    private static final Pattern PERIOD = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");

    private final int years;
    private final int months;
    private final int weeks;
    private final int days;

    private PeriodParser(int years, int months, int weeks, int days) {
        this.years = years;
        this.months = months;
        this.weeks = weeks;
        this.days = days;
    }

    /**
     * @throws IllegalArgumentException when the text is not such a period
     */
    public static PeriodParser parse(String period) {
        if (TextUtils.isEmpty(period)) {
            return new PeriodParser(0, 0, 0, 0);
        }
        Matcher matcher = PERIOD.matcher(period.trim().toUpperCase());
        if (!matcher.matches() || matcher.group(0).length() < 2) {
            throw new IllegalArgumentException("Not an ISO 8601 period: " + period);
        }
        return new PeriodParser(number(matcher.group(1)), number(matcher.group(2)),
                number(matcher.group(3)), number(matcher.group(4)));
    }

    private static int number(String group) {
        return group == null ? 0 : Integer.parseInt(group);
    }

    /** The whole period in days, counting a week as 7, a month as 30 and a year as 365 days. */
    public int getDays() {
        return years * 365 + months * 30 + weeks * 7 + days;
    }
}
