package com.norvotix.utils;

import android.content.Context;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Price texts of the plan options: AppUtils' members under the names those screens call.
 */
public abstract class DisplayUtils {

    public static String formatPrice(Context context, String currencyCode, long priceMicros) {
        return AppUtils.getPriceTotal(context, currencyCode, priceMicros);
    }

    /**
     * The price of a plan per month, for a store billing period such as P1Y, P6M or p12m (years and
     * months are counted; a period of less than a month counts as one month).
     */
    public static String formatPricePerPeriod(Context context, String currencyCode, long priceMicros, String billingPeriod) {
        int months = 0;
        if (billingPeriod != null) {
            Matcher matcher = Pattern.compile("(\\d+)([YM])").matcher(billingPeriod.toUpperCase(Locale.US));
            while (matcher.find()) {
                int count = Integer.parseInt(matcher.group(1));
                months += matcher.group(2).equals("Y") ? count * 12 : count;
            }
        }
        return AppUtils.getPricePerMonth(context, currencyCode, priceMicros, Math.max(months, 1));
    }
}
