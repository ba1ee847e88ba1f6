package com.norvotix.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Price and screen helpers of the plan screens: AppUtils' members under the names those screens call.
 */
public abstract class CommonUtils {

    public static String formatPrice(Context context, String currencyCode, long priceMicros) {
        return AppUtils.getPriceTotal(context, currencyCode, priceMicros);
    }

    public static String formatMonthlyPrice(Context context, String currencyCode, long priceMicros, int months) {
        return AppUtils.getPricePerMonth(context, currencyCode, priceMicros, months);
    }

    public static String formatPriceWithPeriod(Context context, String currencyCode, long priceMicros, int periods) {
        return AppUtils.getPricePerPeriod(context, currencyCode, priceMicros, periods);
    }

    public static boolean isTablet(Context context) {
        return AppUtils.isTablet(context);
    }

    /** Today as logged with a plan view, e.g. 2024-05-31. */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
    }
}
