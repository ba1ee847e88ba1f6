/*
 * Fetches Firebase Remote Config, copies a fixed list of JSON sections into AppPreferences under
 * their section names, and answers settings questions by re-parsing those cached sections on every
 * call. fetchConfig stores the remote sections, and fetchCountry separately stores a raw HTTP
 * response under "startweek". Each getter reads through AppPreferences.getRemoteConfigJson rather
 * than the live FirebaseRemoteConfig, so its answer reflects the last stored fetch. When a section
 * or key is missing or malformed, most getters fall back to hard-coded defaults. The only instance
 * state is languageFilter: isEnabled sets it and getLanguageIds reads it, so isEnabled must run
 * first on the same instance.
 */
package app.media;

import network.RequestManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import android.app.Activity;
import android.content.Context;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ServerUrl;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.config.FavoriteLimitsConfig;
import app.config.GamePackagesConfig;
import app.config.NotificationsConfig;
import app.config.ReverseTrialConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Getters here never block on the network: before the first stored fetch they return their
 * built-in defaults, and a changed value only shows after a fetch whose activation returns true.
 */
public class RemoteConfigReader {

    public interface ConfigCallback {
    }

    /**
     * Same fetch as fetchConfig with no callback; the stored sections and the country lookup are
     * refreshed in the same way.
     */
    public void refreshConfig(Activity context) {
        fetchConfig(context, null);
    }

    public void fetchConfig(Activity activity, ConfigCallback callback) {
        final Activity context = activity;

        // The interval is set asynchronously and fetchAndActivate is started without waiting for
        // it, so the new interval may not apply to this same fetch. The interval is 10 seconds
        // when AppUtils.isMoldovaEnabled returns true and 720 seconds otherwise.
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(AppUtils.isMoldovaEnabled(activity) ? 10L : 720L)
                .build());

        // The listener is registered against the activity, so Play Services removes it when the
        // activity stops; if that happens before the task completes, nothing below runs and no
        // section is stored.
        remoteConfig.fetchAndActivate().addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // fetchAndActivate yields true only when newly fetched values were activated. A
                // successful fetch that finds the active values already current yields false, and
                // the cache is left untouched then.
                if (task.isSuccessful() && task.getResult() != null && task.getResult()) {
                    String jsonText = remoteConfig.getString("StoreUI");
                    AppPreferences.setRemoteConfigJson(context, "StoreUI", jsonText);

                    String jsonBudget = remoteConfig.getString("Onboarding");

                    // When AppPreferences.isOnboardingAdParam is true, only the nested "ad" object
                    // is kept as the Onboarding section. If the text is not JSON or has no "ad"
                    // object, the exception is swallowed and the full Onboarding text is stored
                    // instead.
                    if (AppPreferences.isOnboardingAdParam(context)) {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonBudget);
                            jsonBudget = jsonObject.getJSONObject("ad").toString();
                        } catch (Exception e) {

                        }
                    }

                    // Must be stored before applyHardPaywall runs, because that method reads the
                    // Onboarding section back from AppPreferences rather than from the remote
                    // values.
                    AppPreferences.setRemoteConfigJson(context, "Onboarding", jsonBudget);



                    // Runs on every activated fetch, but it only writes the hard paywall flag
                    // while that flag is still unset.
                    applyHardPaywall(context);

                    String jsonVal = remoteConfig.getString("AppValues");
                    AppPreferences.setRemoteConfigJson(context, "AppValues", jsonVal);

                    String jsonNotifications = remoteConfig.getString("Notifications");
                    AppPreferences.setRemoteConfigJson(context, "Notifications", jsonNotifications);

                    String jsonHints = remoteConfig.getString("Hints");
                    AppPreferences.setRemoteConfigJson(context, "Hints", jsonHints);


                    String jsonGames = remoteConfig.getString("Games");
                    AppPreferences.setRemoteConfigJson(context, "Games", jsonGames);

                    String jsonFav = remoteConfig.getString("Favorite");
                    AppPreferences.setRemoteConfigJson(context, "Favorite", jsonFav);

                    String jsonDailyGoal = remoteConfig.getString("DailyGoal");
                    AppPreferences.setRemoteConfigJson(context, "DailyGoal", jsonDailyGoal);

                    String jsonReview = remoteConfig.getString("Review");
                    AppPreferences.setRemoteConfigJson(context, "Review", jsonReview);

                    String jsonSubs = remoteConfig.getString("Subscription");
                    AppPreferences.setRemoteConfigJson(context, "Subscription", jsonSubs);

                    String jsonGooglePlay = remoteConfig.getString("GooglePlay");
                    AppPreferences.setRemoteConfigJson(context, "GooglePlay", jsonGooglePlay);

                    String jsonAmplitude = remoteConfig.getString("Amplitude");
                    AppPreferences.setRemoteConfigJson(context, "Amplitude", jsonAmplitude);

                    String jsonDashboard = remoteConfig.getString("Dashboard");
                    AppPreferences.setRemoteConfigJson(context, "Dashboard", jsonDashboard);

                    String jsonRev = remoteConfig.getString("ReverseTrialOffer");
                    AppPreferences.setRemoteConfigJson(context, "ReverseTrialOffer", jsonRev);

                    String jsonClarity = remoteConfig.getString("Clarity");
                    AppPreferences.setRemoteConfigJson(context, "Clarity", jsonClarity);

                    String jsonYouToday = remoteConfig.getString("YouToday");
                    AppPreferences.setRemoteConfigJson(context, "YouToday", jsonYouToday);
                }
            }
        });

        // Runs straight away, in parallel with the remote fetch, and does not depend on its
        // result.
        fetchCountry(activity);
    }

    /**
     * Makes one GET request (Volley method 0) to the country endpoint and stores the raw response
     * body as the "startweek" entry, which getStartWeekday later parses as JSON. Nothing is sent
     * when AppUtils.getNetworkType reports 0.
     */
    public static void fetchCountry(Activity context) {
        if(AppUtils.getNetworkType(context) == 0) return;

        com.android.volley.Request br = new com.android.volley.toolbox.StringRequest(0,  ServerUrl.of("https://getcountry.example/"),
                result -> {
                    // The response arrives asynchronously, so it is dropped if the activity is
                    // gone or finishing by then; no earlier value is cleared in that case.
                    if ((context == null) || (context.isFinishing())) return;
                    AppPreferences.setRemoteConfigJson(context, "startweek", result);
                }, null);

        // DefaultRetryPolicy arguments are the initial timeout in milliseconds, the maximum retry
        // count (1) and the backoff multiplier (1, so a retry gets no longer timeout).
        br.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1f));
        RequestManager.getQueue(context).add(br);
    }


    /**
     * Copies Onboarding.hardpaywall into the hard paywall preference once: only while the stored
     * value is -1, meaning unset. Once it holds 1 (true) or 0 (false), later fetches never change
     * it here.
     */
    public void applyHardPaywall(Context context) {
        int hardPayState = AppPreferences.getHardPayValue(context);
        if(hardPayState == -1) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Onboarding");
            if(jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    // getString throws when the key is missing, so a section without "hardpaywall"
                    // leaves the value at -1. An empty string is also skipped, and the value is
                    // then read again as a boolean.
                    String hardpay = jObj.getString("hardpaywall");
                    if (!hardpay.isEmpty()) {
                        AppPreferences.setHardPayValue(context, jObj.getBoolean("hardpaywall") ? 1 : 0);

                    }
                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }
    }

    /**
     * A captured onboarding deep link takes precedence, and its "type" parameter is returned as
     * the screen. Otherwise Onboarding.offerscreen is used; a missing, empty or non-numeric value
     * gives 5.
     */
    public int getOfferScreen(Context context) {
        if(AppPreferences.isDeepLinkOnboardingCatched(context)) return AppPreferences.getDeepLinkParamOnboard(context, "type");

        String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Onboarding");
        if(jsonBudget != null) {
            try {
                JSONObject jObj = new JSONObject(jsonBudget);
                String val = jObj.getString("offerscreen");
                if (!val.isEmpty()) {
                    return jObj.getInt("offerscreen");
                }
            } catch (JSONException ex) {

            }
        }

        return 5; // default
    }

    /**
     * AppUtils.getOrCreateStoredValue returning 77 forces true before any config is read.
     * Otherwise Onboarding.skipgames decides, and a missing key, absent section or any parse
     * exception gives false.
     */
    public boolean isSkipGames(Context context) {
        if(AppUtils.getOrCreateStoredValue(context) == 77) return true;

        String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Onboarding");
        if(jsonBudget != null) {
            try {
                JSONObject jObj = new JSONObject(jsonBudget);

                if (!jObj.isNull("skipgames")) {
                    return jObj.getBoolean("skipgames");
                }

            } catch (Exception ex) {

            }
        }

        return false;
    }

    /**
     * Returns Onboarding.onboardingtype, or 1 when the section, the key or a valid integer is
     * missing.
     */
    public int getOnboardingType(Context context) {
        String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Onboarding");
        if(jsonBudget == null) return 1;
        try {
            JSONObject jObj = new JSONObject(jsonBudget);

            if (!jObj.isNull("onboardingtype")) {
                return jObj.getInt("onboardingtype");
            }

        } catch (Exception ex) {
            
        }

        return 1;
    }

    /**
     * Three outcomes from remote config: "offer-trial" equal to "true" (ignoring case) returns
     * "type-trial", or "yearly" when that is empty. Any other "offer-trial" value returns null, so
     * callers must accept null. A missing "offer-trial" or "type-trial" key throws, and the method
     * returns "monthly".
     */
    public String getSubscriptionPeriod(Context context) {
        if(AppPreferences.isDeepLinkOnboardingCatched(context)) {
            // For a deep link, an "onboard" parameter of 12 means "yearly"; every other value,
            // including parameters that are absent, means "monthly".
            int deepOfferType = AppPreferences.getDeepLinkParamOnboard(context, "onboard");
            switch (deepOfferType) {
                case 12:
                    return "yearly";
                default:
                    break;
            }

            return "monthly";
        }

        String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Onboarding");
        if(jsonBudget != null) {
            try {
                JSONObject jObj = new JSONObject(jsonBudget);
                String trialVal = jObj.getString("offer-trial");
                if (trialVal.equalsIgnoreCase("true")) {
                    String val = jObj.getString("type-trial");
                    if (!val.isEmpty()) {
                        return jObj.getString("type-trial");
                    }
                    return "yearly";
                }

                return null;
            } catch (JSONException ex) {
                ex.getMessage();
            }
        }

        return "monthly";
    }

    /**
     * Maps an offer name from config to its store product id, for example "one_12_month_30" to
     * "m12d30". Unknown names give null. offerName must not be null, because a switch on a null
     * String throws NullPointerException.
     */
    public final String getProductId(String offerName) {
        switch (offerName) {
            case "one_lifetime_10":
                return "com.fel.one.premium.lifetime.10off";
            case "one_lifetime_20":
                return "com.fel.one.premium.lifetime.20off";
            case "one_lifetime_30":
                return "com.fel.one.premium.lifetime.30off";
            case "one_lifetime_40":
                return "com.fel.one.premium.lifetime.40off";
            case "one_lifetime_50":
                return "com.fel.one.premium.lifetime.50off";
            case "one_lifetime_60":
                return "com.fel.one.premium.lifetime.60off";
            case "one_lifetime_70":
                return "com.fel.one.premium.lifetime.70off";
            case "one_12_month_10":
                return "m12d10";
            case "one_12_month_20":
                return "m12d20";
            case "one_12_month_30":
                return "m12d30";
            case "one_12_month_40":
                return "m12d40";
            case "one_12_month_50":
                return "m12d50";
            case "one_12_month_60":
                return "m12d60";
            case "one_12_month_70":
                return "m12d70";
        }

        return null;
    }

    /**
     * Returns AppValues.referrer-reward as text. A missing section, a missing or non-integer key,
     * or a value of zero or less gives "500"; for example, -5 gives "500" and 750 gives "750".
     */
    public String getReferrerReward(Context context) {
        String jsonBudget = AppPreferences.getRemoteConfigJson(context, "AppValues");
        if(jsonBudget == null) return String.valueOf(500);
        try {
            JSONObject jObj = new JSONObject(jsonBudget);

            int r = jObj.getInt("referrer-reward");
            if (r > 0) return String.valueOf(r);

        } catch (JSONException ex) {
        }

        return String.valueOf(500);
    }

    /**
     * Slot 0 is the "easy" count and slot 1 the "smart" count, both 10 by default. The "new_user"
     * value is read as a string and parsed again, so it works whether it is a nested object or a
     * string holding JSON.
     */
    public int[] getNewUserHintCounts(Context context) {
        int[] values = new int[3];
        values[0] = 10;
        values[1] = 10;

        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Hints");
            if(jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("new_user")) {
                        JSONObject countValues = new JSONObject(jObj.getString("new_user"));
                        if (!countValues.isNull("easy"))
                            values[0] = countValues.getInt("easy");
                        // A non-integer "smart" throws after "easy" is already set, so the result
                        // can mix one configured count with one default.
                        if (!countValues.isNull("smart")) values[1] = countValues.getInt("smart");
                    }

                } catch (JSONException ex) {

                }
            }
        }

        return values;
    }

    /**
     * Starts from ReverseTrialConfig's own initial values and overwrites only the keys present.
     * Keys are applied in order: show, after_days, subscribed_previously. A value of the wrong
     * type stops parsing there, and the fields already set keep their new values.
     */
    public ReverseTrialConfig getReverseTrialOffer(Context context) {
        ReverseTrialConfig data = new ReverseTrialConfig();

        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "ReverseTrialOffer");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("show")) {
                        data.show = jObj.getBoolean("show");
                    }

                    if (!jObj.isNull("after_days")) {
                        data.afterDays = jObj.getInt("after_days");
                    }

                    if (!jObj.isNull("subscribed_previously")) {
                        data.subscribedPreviously = jObj.getBoolean("subscribed_previously");
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }

        return data;
    }

    /**
     * Returns Review.review_item_limit, or 30 when the context is null, the section or key is
     * missing, or the value is not an integer.
     */
    public int getReviewItemLimit(Context context) {
        int limit = 30;

        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Review");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("review_item_limit")) {
                        return jObj.getInt("review_item_limit");
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }

        return limit;
    }

    /**
     * Picks the key from type: 1 "frequency_yearly", 2 "frequency_lifetime", 3 "frequency_trial",
     * and any other value "frequency_premium_lifetime". The result is read from
     * Dashboard.shake_offer, with 1 as the default.
     */
    public int getShakeOfferFrequency(Context context, int type) {
        int frequency = 1;

        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Dashboard");
            String key;

            if(type == 1) {
                key = "frequency_yearly";
            } else if (type == 2) {
                key = "frequency_lifetime";
            } else if (type == 3) {
                key = "frequency_trial";
            } else {
                key = "frequency_premium_lifetime";
            }


            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("shake_offer")) {
                        if (!jObj.getJSONObject("shake_offer").isNull(key)) {
                            frequency = jObj.getJSONObject("shake_offer").getInt(key);
                        }
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }

        return frequency;
    }

    /**
     * Starts from built-in offer names for the type: type 1 gives three yearly offers, type 2
     * three lifetime offers, and types 3 and 4 two lifetime offers each. Any other type starts
     * empty but still reads "premium_lifetime_offers".
     */
    public ArrayList getShakeOfferIds(Context context, int type) {
        String key;
        ArrayList<String> offers = new ArrayList<>();

        if( type == 1 ){
            offers.add("one_12_month_30");
            offers.add("one_12_month_50");
            offers.add("one_12_month_70");
        }
        if( type == 2 ){
            offers.add("one_lifetime_30");
            offers.add("one_lifetime_50");
            offers.add("one_lifetime_70");
        }
        if( type == 3 ){
            offers.add("one_lifetime_10");
            offers.add("one_lifetime_20");
        }
        if( type == 4 ){
            offers.add("one_lifetime_10");
            offers.add("one_lifetime_20");
        }

        String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Dashboard");


        if(type == 1) {
            key = "yearly_offers";
        } else if (type == 2) {
            key = "lifetime_offers";
        } else if (type == 3) {
            key = "trial_lifetime_offers";
        } else {
            key = "premium_lifetime_offers";
        }

        if (jsonBudget != null) {
            try {
                JSONObject jObj = new JSONObject(jsonBudget);

                if (!jObj.isNull("shake_offer")) {
                    if (!jObj.getJSONObject("shake_offer").isNull(key)) {
                        JSONArray ids = jObj.getJSONObject("shake_offer").getJSONArray(key);

                        // The defaults are replaced only when element 0 exists and is not null, so
                        // an empty array keeps them. For example,
                        // ["one_lifetime_10","one_12_month_20"] gives exactly those two names.
                        if(!ids.isNull(0)) {
                            offers.clear();
                            // A non-string element throws part way through, after the defaults
                            // were cleared, so the list then holds only the elements read before
                            // it.
                            for(int i = 0; i < ids.length(); i++) {
                                offers.add(ids.getString(i));
                            }
                        }

                    }
                }

            } catch (JSONException ex) {
            }
        }

        return offers;
    }

    /**
     * Returns Dashboard.shake_offer.show, or false when any level of that path is missing or has
     * the wrong type.
     */
    public boolean isShakeOfferShown(Context context) {
        boolean state = false;

        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Dashboard");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("shake_offer")) {
                        if (!jObj.getJSONObject("shake_offer").isNull("show")) {
                            state = jObj.getJSONObject("shake_offer").getBoolean("show");
                        }
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }

        return state;
    }

    /**
     * Returns the epoch milliseconds of Review.start_premium_review, with the built-in constant as
     * the default. The date text is parsed as day.month.year in the device's default time zone, so
     * "01.02.2025" is midnight local time on that day.
     */
    public long getPremiumReviewStart(Context context) {
        long date = 1727730000000L; // default

        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Review");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("start_premium_review")) {
                        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
                        Date d = sdf.parse(jObj.getString( "start_premium_review"));
                        if(d != null) {
                            return d.getTime();
                        }
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                } catch (ParseException e) {
                    // A date that does not match the pattern is not swallowed like a JSON error:
                    // it propagates to the caller as an unchecked RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        }

        return date;
    }

    /**
     * Index 0 of each price pair is "easy" and index 1 is "smart". Pairs whose object is absent
     * keep GamePackagesConfig's initial values. Each nested value is read as a string and parsed
     * again, so it may be an object or JSON text.
     */
    public GamePackagesConfig getGamePackagePrices(Context context) {
        GamePackagesConfig data = new GamePackagesConfig();

        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Hints");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("flower_price")) {
                        JSONObject countValues = new JSONObject(jObj.getString("flower_price"));
                        // Once "flower_price" is present, a missing half falls back to its base
                        // price. For example, {"easy":150} gives prices 150 and 500.
                        if (!countValues.isNull("easy"))
                            data.flowerPrices[0] = countValues.getInt("easy");
                        else
                            data.flowerPrices[0] = 200; // easy base price
                        if (!countValues.isNull("smart"))
                            data.flowerPrices[1] = countValues.getInt("smart");
                        else
                            data.flowerPrices[1] = 500; // smart base price
                    }

                    if (!jObj.isNull("gamepackage")) {
                        JSONObject countValues = new JSONObject(jObj.getString("gamepackage"));
                        if (!countValues.isNull("easy")) data.gamePackagePrices[0] = countValues.getInt("easy");
                        if (!countValues.isNull("smart")) data.gamePackagePrices[1] = countValues.getInt("smart");
                    }

                    if (!jObj.isNull("gamepackage1")) {
                        JSONObject countValues = new JSONObject(jObj.getString("gamepackage1"));
                        if (!countValues.isNull("easy")) data.gamePackage1Prices[0] = countValues.getInt("easy");
                        if (!countValues.isNull("smart")) data.gamePackage1Prices[1] = countValues.getInt("smart");
                    }

                    if (!jObj.isNull("gamepackage2")) {
                        JSONObject countValues = new JSONObject(jObj.getString("gamepackage2"));
                        if (!countValues.isNull("easy")) data.gamePackage2Prices[0] = countValues.getInt("easy");
                        if (!countValues.isNull("smart")) data.gamePackage2Prices[1] = countValues.getInt("smart");
                    }

                    if (!jObj.isNull("gamepackage3")) {
                        JSONObject countValues = new JSONObject(jObj.getString("gamepackage3"));
                        if (!countValues.isNull("easy")) data.gamePackage3Prices[0] = countValues.getInt("easy");
                        if (!countValues.isNull("smart")) data.gamePackage3Prices[1] = countValues.getInt("smart");
                    }

                    if (!jObj.isNull("gamepackage4")) {
                        JSONObject countValues = new JSONObject(jObj.getString("gamepackage4"));
                        if (!countValues.isNull("easy")) data.gamePackage4Prices[0] = countValues.getInt("easy");
                        if (!countValues.isNull("smart")) data.gamePackage4Prices[1] = countValues.getInt("smart");
                    }

                } catch (JSONException ex) {
                }
            }
        }

        return data;
    }

    /**
     * Returns Onboarding.type56_active, or "yearly" when the section or key is missing or the
     * value is empty.
     */
    public String getType56Active(Context context) {
        String type = "yearly";

        String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Onboarding");
        if(jsonBudget != null) {
            try {
                JSONObject jObj = new JSONObject(jsonBudget);

                String val = jObj.getString("type56_active");
                if (!val.isEmpty()) {
                    return jObj.getString("type56_active");
                }
            } catch (JSONException ex) {
            }
        }

        return type;
    }

    /**
     * Returns the country codes from GooglePlay.countries, never null. Absent or malformed data
     * gives an empty array, as does an empty or null-first array. A non-string element throws, and
     * that also leaves the empty array.
     */
    public String[] getGooglePlayCountries(Context context) {
        String jsonBudget = AppPreferences.getRemoteConfigJson(context, "GooglePlay");
        String[] countries = new String[0];
        if(jsonBudget != null) {
            try {
                JSONObject jObj = new JSONObject(jsonBudget);

                if(!jObj.isNull("countries")) {
                    JSONArray jsonArray = jObj.getJSONArray("countries");
                    if(!jsonArray.isNull(0)) {
                        countries = new String[jsonArray.length()];
                        for(int i = 0; i < jsonArray.length(); i++) {
                            countries[i] = jsonArray.getString(i);
                        }
                    }
                }

            } catch (JSONException ex) {
            }
        }

        return countries;
    }

    /**
     * Case-insensitive match against the configured list, so "de" matches "DE". No configured
     * countries means false, and a null country never matches.
     */
    public boolean isCountrySupported(Context context, String country) {
        String[] remoteCountries = getGooglePlayCountries(context);
        if((remoteCountries == null) || (remoteCountries.length == 0)) return false;

        for(String cc : remoteCountries) {
            if(cc.equalsIgnoreCase(country)) return true;
        }

        return false;
    }

    /**
     * Returns Onboarding.24houroffer, false by default. A missing key throws inside getString and
     * keeps false, and so does an empty value.
     */
    public boolean is24HourOffer(Context context) {
        boolean state = false;

        String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Onboarding");
        if(jsonBudget != null) {
            try {
                JSONObject jObj = new JSONObject(jsonBudget);

                String val = jObj.getString("24houroffer");
                if (!val.isEmpty()) {
                    state = jObj.getBoolean("24houroffer");
                }


            } catch (JSONException ex) {
                ex.getMessage();
            }
        }

        return state;
    }

    /**
     * The Clarity section is compared as plain text, not parsed as JSON. Only a stored value of
     * "true" (any case) enables it, and any other stored text disables it. When nothing is stored,
     * or the context is null, the result is true.
     */
    public boolean isClarityEnabled(Context context) {
        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Clarity");
            if (jsonBudget != null) {
                try {
                    return jsonBudget.equalsIgnoreCase("true");
                } catch (Exception e) {

                }
            }
        }

        return true;
    }

    /**
     * Reads DailyGoal.reward.levelN for the given level. A configured 0 counts as unset, just like
     * a missing key.
     */
    public int getDailyGoalReward(Context context, int level) {
        int tokens = 0;

        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "DailyGoal");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("reward")) {
                        JSONObject third = jObj.getJSONObject("reward");
                        if (!third.isNull("level" + level)) {
                            tokens = third.getInt("level" + level);
                        }
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }

        // Built-in rewards: level 1 gives 10, 2 gives 20, 3 gives 30 and 4 gives 50. Any other
        // level with no configured reward returns 0.
        if (tokens == 0) {
            switch (level) {
                case 1:
                    tokens = 10;
                    break;
                case 2:
                    tokens = 20;
                    break;
                case 3:
                    tokens = 30;
                    break;
                case 4:
                    tokens = 50;
                    break;
            }
        }

        return tokens;
    }

    /**
     * Type 1 reads "subtopic" with defaults {40,20,1,0}, type 2 reads "units" with {60,30,0,1},
     * and type 3 reads "review" with {80,40,1,1}. Any other type returns {0,0,0,0} without reading
     * config.
     */
    public int[] getYouTodayEarn(Context context, int type) {
        int[] rewards = new int[4];
        String key = null;

        if(type == 1) {
            rewards = new int[] { 40, 20, 1, 0};
            key = "subtopic";
        }

        if(type == 3) {
            rewards = new int[] { 80, 40, 1, 1};
            key = "review";
        }

        if(type == 2) {
            rewards = new int[] { 60, 30, 0, 1};
            key = "units";
        }

        if ((context != null) && (key != null)) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "YouToday");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("earn")) {
                        JSONObject kObj = jObj.getJSONObject("earn");
                        if (!kObj.isNull(key)) {


                            JSONObject subtObj = kObj.getJSONObject(key);
                            subtObj.toString();

                            // The four keys fill slots 0 to 3 in order. A missing key throws after
                            // the slots before it are overwritten, so a partial object mixes
                            // configured values with defaults.
                            rewards[0] = subtObj.getInt("be");
                            rewards[1] = subtObj.getInt("fl");
                            rewards[2] = subtObj.getInt("ea");
                            rewards[3] = subtObj.getInt("sm");
                        }
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }

        return rewards;
    }

    /**
     * Slot 0 is new_units (default 5), slot 1 rev_min_units (default 4) and slot 2 rev_max_units
     * (default 20). Each key present overrides only its own slot.
     */
    public int[] getYouTodayUnits(Context context) {
        int[] units = new int[] { 5, 4, 20};

        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "YouToday");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("new_units")) {
                        units[0] = jObj.getInt("new_units");
                    }

                    if (!jObj.isNull("rev_min_units")) {
                        units[1] = jObj.getInt("rev_min_units");
                    }

                    if (!jObj.isNull("rev_max_units")) {
                        units[2] = jObj.getInt("rev_max_units");
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }

        return units;
    }

    /**
     * Six built-in upgrade offer names are replaced by Dashboard.upgrade_ad.available_offers when
     * that array has a non-null first element. An empty array keeps the defaults, and a bad
     * element part way leaves only the elements read before it.
     */
    public ArrayList getAvailableUpgradeOffers(Context context) {
        ArrayList<String> offers = new ArrayList<>();
        offers.add("one_12_month");
        offers.add("one_12_month_trial");
        offers.add("one_12_month_family");
        offers.add("one_12_month_family_trial");
        offers.add("one_lifetime");
        offers.add("one_lifetime_30");

        String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Dashboard");

        if (jsonBudget != null) {
            try {
                JSONObject jObj = new JSONObject(jsonBudget);

                if (!jObj.isNull("upgrade_ad")) {
                    if (!jObj.getJSONObject("upgrade_ad").isNull("available_offers")) {
                        JSONArray ids = jObj.getJSONObject("upgrade_ad").getJSONArray("available_offers");

                        if(!ids.isNull(0)) {
                            offers.clear();
                            for(int i = 0; i < ids.length(); i++) {
                                offers.add(ids.getString(i));
                            }
                        }

                    }
                }

            } catch (JSONException ex) {
            }
        }

        return offers;
    }

    /**
     * Returns Dashboard.upgrade_ad.show, true by default, so the ad shows unless config explicitly
     * sets false.
     */
    public boolean isUpgradeAdShown(Context context) {
        boolean state = true;

        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Dashboard");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("upgrade_ad")) {
                        if (!jObj.getJSONObject("upgrade_ad").isNull("show")) {
                            state = jObj.getJSONObject("upgrade_ad").getBoolean("show");
                        }
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }

        return state;
    }

    /**
     * Seven timings, in the order max, initial, letter, hint, pronounce, inside_pause,
     * autoplay_pause. The built-in defaults are used whenever the Games section, or the chosen
     * pause object, is missing.
     */
    public long[] getGamePauseTimes(Context context) {
        long[] values = new long[7];
        values[0] = 3000;
        values[1] = 500;
        values[2] = 30;
        values[3] = 1000;
        values[4] = 500;
        values[5] = 1000;
        values[6] = 1000;

        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Games");
            if (jsonBudget != null) {
                try {
                    // The user setting "sf", stored under AppUtils.getOrCreateStoredValue, picks
                    // the object: 1 selects "fast_pause" and anything else selects "normal_pause".
                    int speedFlag = AppPreferences.getSettingValue(context, AppUtils.getOrCreateStoredValue(context), "sf");
                    String jsonKey;
                    if (speedFlag == 1) {
                        jsonKey = "fast_pause";
                    } else {
                        jsonKey = "normal_pause";
                    }

                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull(jsonKey)) {
                        JSONObject kObj = jObj.getJSONObject(jsonKey);

                        // Each key present overrides only its own slot; an absent key keeps the
                        // built-in value.
                        values[0] = !kObj.isNull("max") ? kObj.getLong("max") : values[0];
                        values[1] = !kObj.isNull("initial") ? kObj.getLong("initial") : values[1];
                        values[2] = !kObj.isNull("letter") ? kObj.getLong("letter") : values[2];
                        values[3] = !kObj.isNull("hint") ? kObj.getLong("hint") : values[3];
                        values[4] = !kObj.isNull("pronounce") ? kObj.getLong("pronounce") : values[4];
                        values[5] = !kObj.isNull("inside_pause") ? kObj.getLong("inside_pause") : values[5];
                        // The autoplay fallback depends on whether the pause object exists. With
                        // the object present but no "autoplay_pause", slot 6 becomes 700 in fast
                        // mode or 1200 in normal mode. Without the object it stays 1000.
                        values[6] = !kObj.isNull("autoplay_pause") ? kObj.getLong("autoplay_pause") : speedFlag == 1 ? 700 : 1200;
                    }

                } catch (JSONException ex) {
                }
            }
        }

        return values;
    }

    /**
     * Looks up AppValues.endGame for the given key. Any missing level, a wrong type or a null
     * context gives false.
     */
    public boolean isEndGameEnabled(Context context, String key) {
        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "AppValues");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);
                    return jObj.getJSONObject("endGame").getBoolean(key);
                } catch (JSONException ex) {

                }
            }
        }
        return false;
    }

    /**
     * The course-language filter of the "AppValues" section: an object "languages" whose keys are
     * app language ids (or "default") and whose values are the course ids offered, in order.
     * isEnabled reads it and keeps it for getLanguageIds; a missing or empty object gives false.
     */
    public JSONObject languageFilter;

    public boolean isEnabled(Context context) {
        // Cleared first, so a call that finds no filter, or a null context, also drops a filter
        // left from an earlier call.
        languageFilter = null;
        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "AppValues");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);
                    if (!jObj.isNull("languages") && jObj.getJSONObject("languages").length() > 0) {
                        languageFilter = jObj.getJSONObject("languages");
                    }
                } catch (JSONException ex) {
                }
            }
        }
        return languageFilter != null;
    }

    /**
     * The course ids configured for the app language, else those under "default"; empty when
     * isEnabled found no filter.
     */
    public ArrayList getLanguageIds(int language) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (languageFilter != null) {
            try {
                // The key is the app language id when the filter has it, otherwise "default". For
                // example, {"3":[1,2],"default":[5]} gives [1,2] for language 3 and [5] for
                // language 4. A language with no entry and no "default" gives an empty list.
                String key = languageFilter.has(String.valueOf(language)) ? String.valueOf(language) : "default";
                JSONArray array = languageFilter.optJSONArray(key);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // A non-integer element throws and ends the loop, but the ids added before
                        // it are still returned.
                        ids.add(array.getInt(i));
                    }
                }
            } catch (JSONException ex) {
            }
        }
        return ids;
    }

    /**
     * Starts from FavoriteLimitsConfig's own values and overwrites each key that is present. A
     * wrong-typed value stops parsing there, and the fields after it keep their initial values.
     */
    public FavoriteLimitsConfig getFavoriteLimits(Context context) {
        FavoriteLimitsConfig data = new FavoriteLimitsConfig();

        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Favorite");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("maxTitle")) {
                        data.maxTitle = jObj.getInt("maxTitle");

                    }

                    if (!jObj.isNull("maxFreeGroups")) {
                        data.maxFreeGroups = jObj.getInt("maxFreeGroups");

                    }

                    if (!jObj.isNull("maxShareGroups")) {
                        data.maxShareGroups = jObj.getInt("maxShareGroups");

                    }

                    if (!jObj.isNull("maxSubgroups")) {
                        data.maxSubgroups = jObj.getInt("maxSubgroups");

                    }

                    if (!jObj.isNull("maxDepth")) {
                        data.maxDepth = jObj.getInt("maxDepth");
                    }

                    if (!jObj.isNull("maxItemsInGroup")) {
                        data.maxItemsInGroup = jObj.getInt("maxItemsInGroup");
                    }

                    if (!jObj.isNull("playItems")) {
                        data.playItems = jObj.getInt("playItems");
                    }

                    if (!jObj.isNull("nrGames")) {
                        data.nrGames = jObj.getInt("nrGames");
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                }

                // a stored user setting overrides the configured play items
                int remoteValue = AppPreferences.getSettingValue(context, AppUtils.getOrCreateStoredValue(context), "ir");
                // A stored "ir" of 0 means no override, so activePlayItems takes playItems,
                // whether configured or initial. This runs only when a Favorite section is stored;
                // otherwise activePlayItems keeps its initial value.
                data.activePlayItems = remoteValue == 0 ? data.playItems : remoteValue;
            }
        }

        return data;
    }

    /**
     * Parses the "startweek" entry that fetchCountry stores. The day numbers match
     * java.util.Calendar, where SUNDAY is 1 and SATURDAY is 7. With no stored text, unparseable
     * JSON or no "startweek" key, the result is 1.
     */
    public int getStartWeekday(Context context) {
        String jsonBudget = AppPreferences.getRemoteConfigJson(context, "startweek");int def = 1;
        if(jsonBudget == null) return def;

        try {
            JSONObject jObj = new JSONObject(jsonBudget);
            if(!jObj.isNull("startweek")) {
                String day = jObj.getString("startweek");

                // Matching is case-sensitive, and any other name gives 2. For example, "Monday"
                // and "monday" both give 2, while "Sunday" gives 2 but "sunday" gives 1.
                switch (day) {
                    case "sunday":  def = 1; break;
                    case "monday":  def = 2; break;
                    case "tuesday": def = 3; break;
                    case "wednesday": def = 4; break;
                    case "thursday": def = 5; break;
                    case "friday": def = 6; break;
                    case "saturday": def = 7; break;
                    default: def = 2; break;
                }
                return def;
            }

        } catch (JSONException ex) {

        }

        return def;
    }

    /**
     * Reads Subscription.subs_flower_price with a 20000 default. The floor below also applies to
     * configured values, so 15000 gives 20000 and 25000 gives 25000.
     */
    public int getSubscriptionFlowerPrice(Context context) {
        int price = 20000;

        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Subscription");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("subs_flower_price")) {
                        price = jObj.getInt("subs_flower_price");
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }

        // flower price can't be less than 20000
        return Math.max(price, 20000);
    }

    /**
     * Reads DailyGoal.time.levelN. When it is not configured, the built-in minutes are 5, 10, 15
     * and 20 for levels 1 to 4.
     */
    public int getDailyGoalTime(Context context, int level) {
        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "DailyGoal");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("time")) {
                        JSONObject third = jObj.getJSONObject("time");
                        if (!third.isNull("level" + level)) {
                            return third.getInt("level" + level);
                        }
                    }

                } catch (JSONException ex) {

                }
            }
        }

        int[] times = new int[4];
        times[0] = 5;
        times[1] = 10;
        times[2] = 15;
        times[3] = 20;

        // Levels of 0 or less are clamped to 1 before becoming a zero-based index, so level 0
        // gives 5 and level 3 gives 15.
        level = Math.max(level, 1);
        level -= 1;
        return times[level];
    }

    /**
     * Returns Subscription.guest_pass_limit, or 5 when it is not configured or not an integer.
     */
    public int getGuestPassLimit(Context context) {
        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Subscription");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("guest_pass_limit")) {
                        return jObj.getInt("guest_pass_limit");
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }
        return 5;
    }

    /**
     * Returns StoreUI.guest_pass, or false when it is not configured or not a boolean.
     */
    public boolean isGuestPassEnabled(Context context) {
        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "StoreUI");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("guest_pass")) {
                        return jObj.getBoolean("guest_pass");
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }
        return false;
    }

    /**
     * Returns Subscription.family_nr, or 6 when it is not configured or not an integer.
     */
    public int getFamilyPlanSize(Context context) {
        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Subscription");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("family_nr")) {
                        return jObj.getInt("family_nr");
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }
        return 6;
    }

    /**
     * Returns StoreUI.min_months, or 3 when it is not configured or not an integer.
     */
    public int getMinMonths(Context context) {
        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "StoreUI");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("min_months")) {
                        return jObj.getInt("min_months");
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }
        return 3;
    }

    /**
     * Reads app_notification_total from the Hints section, not from Notifications, with 6 as the
     * default.
     */
    public int getAppNotificationTotal(Context context) {
        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Hints");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("app_notification_total")) {
                        return jObj.getInt("app_notification_total");
                    }

                } catch (JSONException ex) {

                }
            }
        }
        return 6;
    }

    /**
     * Each flag goes through the same steps: getString throws for a missing key, and an empty
     * value means true. Keys are read in a fixed order, so the first missing or wrong-typed key
     * ends parsing, and every later field keeps NotificationsConfig's initial value.
     */
    public NotificationsConfig getNotificationSettings(Context context) {

        NotificationsConfig settings = new NotificationsConfig();

        String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Notifications");
        if(jsonBudget != null) {
            try {
                JSONObject jObj = new JSONObject(jsonBudget);

                String val;
                val = jObj.getString("streak");
                if (!val.isEmpty()) {
                    settings.streak = jObj.getBoolean("streak");
                } else {
                    settings.streak = true;
                }

                val = jObj.getString("daily_reminder");
                if (!val.isEmpty()) {
                    settings.dailyReminder = jObj.getBoolean("daily_reminder");
                } else {
                    settings.dailyReminder = true;
                }

                val = jObj.getString("review");
                if (!val.isEmpty()) {
                    settings.review = jObj.getBoolean("review");
                } else {
                    settings.review = true;
                }

                val = jObj.getString("daily_goal");
                if (!val.isEmpty()) {
                    settings.dailyGoal = jObj.getBoolean("daily_goal");
                } else {
                    settings.dailyGoal = true;
                }

                val = jObj.getString("subscription_free");
                if (!val.isEmpty()) {
                    settings.subscriptionFree = jObj.getBoolean("subscription_free");
                } else {
                    settings.subscriptionFree = true;
                }

                val = jObj.getString("share_app");
                if (!val.isEmpty()) {
                    settings.shareApp = jObj.getBoolean("share_app");
                } else {
                    settings.shareApp = true;
                }

                val = jObj.getString("holiday_discount");
                if (!val.isEmpty()) {
                    // The holiday_discount value is read as text and parsed again, so it may be a
                    // nested object or JSON text. Within it, a missing "show" means true.
                    JSONObject kObj = new JSONObject(jObj.getString("holiday_discount"));
                    if(!kObj.isNull("show")) {
                        settings.holidayDiscountShow = kObj.getBoolean("show");
                    } else {
                        settings.holidayDiscountShow = true;
                    }

                    if(!kObj.isNull("order")) {
                        // Each configured offer name becomes a product id through getProductId,
                        // and an unknown name leaves a null entry. For example,
                        // ["one_lifetime_50","x"] gives {"com.fel.one.premium.lifetime.50off",
                        // null}.
                        JSONArray arr = new JSONArray(kObj.getString("order"));
                        settings.holidayDiscountOrder = new String[arr.length()];
                        for(int i = 0; i < arr.length(); i++) {
                            settings.holidayDiscountOrder[i] = getProductId(arr.getString(i));
                            getProductId(arr.getString(i));
                        }
                    }
                }

                val = jObj.getString("holiday_course");
                if (!val.isEmpty()) {
                    settings.holidayCourse = jObj.getBoolean("holiday_course");
                } else {
                    settings.holidayCourse = true;
                }

            } catch (JSONException ex) {
                ex.getMessage();
            }
        }

        // Runs after any parse failure as well, so the order is never null or empty on return. It
        // falls back to NotificationsConfig.defaultHolidayDiscountOrder.
        if((settings.holidayDiscountOrder == null) || (settings.holidayDiscountOrder.length == 0)) settings.holidayDiscountOrder = settings.defaultHolidayDiscountOrder();
        return settings;
    }

    /**
     * Reads AppValues.nps. With "show" true it returns "after". With "show" false it returns
     * 10000000, a threshold set far too high to be reached. With no stored section, or a missing
     * or wrong-typed key, it returns 2.
     */
    public int getNpsAfter(Context context) {
        String jsonBudget = AppPreferences.getRemoteConfigJson(context, "AppValues");
        if(jsonBudget == null) return 2;
        try {
            JSONObject jObj = new JSONObject(jsonBudget);

            JSONObject npsObj = jObj.getJSONObject("nps");
            boolean active = npsObj.getBoolean("show");
            int after = npsObj.getInt("after");

            if(active) return after;

        } catch (JSONException ex) {
            return 2;
        }

        return 10000000; // off the nps
    }

    /**
     * Returns AppValues.nps.afterbees, or 100 when the section or key is missing or not an
     * integer.
     */
    public int getNpsAfterBees(Context context) {
        String jsonBudget = AppPreferences.getRemoteConfigJson(context, "AppValues");
        if(jsonBudget == null) return 100;
        try {
            JSONObject jObj = new JSONObject(jsonBudget);

            JSONObject npsObj = jObj.getJSONObject("nps");

            return npsObj.getInt("afterbees");

        } catch (JSONException ex) {
            return 100;
        }
    }

    /**
     * Returns AppValues.nps.offer as text, or "6month_50off" when the section or key is missing.
     * This offer name is not mapped through getProductId.
     */
    public String getNpsOffer(Context context) {
        String jsonBudget = AppPreferences.getRemoteConfigJson(context, "AppValues");
        if(jsonBudget == null) return "6month_50off";

        try {
            JSONObject jObj = new JSONObject(jsonBudget);
            JSONObject npsObj = jObj.getJSONObject("nps");
            return npsObj.getString("offer");

        } catch (JSONException ex) {
            return "6month_50off";
        }
    }

    /**
     * Returns AppValues.nps.offer_score, or 9 when the section or key is missing or not an
     * integer.
     */
    public int getNpsOfferScore(Context context) {
        String jsonBudget = AppPreferences.getRemoteConfigJson(context, "AppValues");
        if(jsonBudget == null) return 9;
        try {
            JSONObject jObj = new JSONObject(jsonBudget);
            JSONObject npsObj = jObj.getJSONObject("nps");
            return npsObj.getInt("offer_score");

        } catch (JSONException ex) {
            return 9;
        }
    }
}
