package com.norvotix.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import account.AccountUser;
import bus.EventDispatcher;
import compat.NotificationAccess;
import compat.NotificationSupport;
import config.Intervals;
import lessons.LessonItem;
import messages.MessageEvent;
import app.notify.ReminderNotificationBuilder;
import reporting.Logger;
import app.res2.AnimIds;
import app.res2.StringIds;
import search.HighlightSpan;
import app.storage.CoursesDatabase;
import app.storage.Database;
import app.storage.PhrasesDatabase;
import app.storage.UserDataDatabase;
import app.storage.WordsDatabase;

import com.norvotix.activities.SplashActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppUtils {
	
	
	public static JSONObject buildDeepLinkJson(Context context, String deepLinkValue, String deepLinkKey, String deepLinkTitle, String deepLinkDescription, String imageUrl) {
        JSONObject branch = new JSONObject();
        try
        {
            branch.put("subdomain", "open");
            JSONObject paramsJson = new JSONObject();
            JSONArray common = new JSONArray();
            common.put(new JSONObject().put("key", deepLinkValue).put("value", deepLinkKey));
            paramsJson.put("common", common);
            branch.put("params", paramsJson);

            branch.put("deepLinkUrl", "https://play.google.com/store/apps/details?id=" + context.getPackageName());
            JSONObject androidBehav = new JSONObject();
            androidBehav.put("action", "open-in-app");
            androidBehav.put("packageName", context.getPackageName());
            branch.put("androidBehavior", androidBehav);
            JSONObject iosBehav = new JSONObject();
            androidBehav.put("action", "open-in-app");
            branch.put("iosBehavior", iosBehav);

            JSONObject metaTags = new JSONObject();
            metaTags.put("title", deepLinkTitle);
            metaTags.put("description", deepLinkDescription);
            metaTags.put("imageUrl", imageUrl);
            branch.put("metaTags", metaTags);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return branch;
    }
	
	public static String getChallengeAlphabet(Context context, int languageId){
        String rtrval = null;

		try {
            // Any query error is swallowed. A missing row or a null column falls back to a fixed
            // string.
            Cursor rs = CoursesDatabase.getInstance(context).query("Select ChallengeAlphabet from Languages where languageID = " + languageId);
            if (rs != null)
            {
                if (rs.getCount() > 0){
                    rs.moveToFirst();
                    rtrval = rs.getString(0);
                }

                rs.close();
            }
		}catch (Exception ex){}

        if(rtrval == null){
            if(languageId == 49){
                rtrval = "\u0439\u0446\u0443\u043a\u0435\u043d\u0433\u0448\u0449\u0437\u0445\u044a@\u0444\u044b\u0432\u0430\u043f\u0440\u043e\u043b\u0434\u0436\u044d@\u044f\u0447\u0441\u043c\u0438\u0442\u044c\u0431\u044e\u0451";
            }else {
                // Fallback rows are separated by '@'.
                rtrval = "qwertyuiop@asdfghjkl@zxcvbnm";
            }
        }
		
		return rtrval;
	}
	
	public static ArrayList loadGameItems(Context context, String subscriptionId, int p_type){

		ArrayList pages = new ArrayList();

        List<Integer> favs = AppPreferences.getFavoriteGames(context, subscriptionId);

        int defValue = 0;
        // The "dm" setting is read with a default of 0, so an unset value counts as not 1.
        boolean pre = (AppPreferences.getSettingValue(context, defValue, "dm") != 1);

        Database db = (p_type == 2) ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        Cursor rs = db.rawQuery("Select a.GameID, a.LanguageTranslation from (Select GameID, LanguageTranslation from GameTranslations where LanguageID = " + getLanguageId(context) + " and GameID in (Select GameID from Games where OrderId != 0 order by OrderID))as a Join Games as b on a.GameID = b.GameID order by b.OrderID");

        if (rs != null)
        {
            int gameId;
            if (rs.getCount() > 0){

                boolean similarLetters = isSimilarLanguage(context);

                rs.moveToFirst();

                while (!rs.isAfterLast()) {

                    // Database GameIDs are shifted by 200 for words (p_type 2) and by 300 for
                    // anything else. Example: raw 9 in words becomes 209. Favorites are matched on
                    // the shifted id, while getCircleValue gets the raw id.
                    gameId = rs.getInt(0) + ((p_type == 2) ? 200 : 300);

                    // Ids 201, 301, 216 and 312 are never listed. 209 and 304 are also dropped for
                    // similar-letter languages.
                    if(gameId != 201) {
                        if (gameId != 301) {
                            if (gameId != 216) {
                                if (gameId != 312) {

                                    if (!similarLetters || (gameId != 209 && gameId != 304)) {
                                        // When the "dm" setting equals 1, only levels accepted by
                                        // isPremiumLevel are kept.
                                        if (pre || isPremiumLevel(gameId)) {

                                            pages.add(new LessonItem(gameId, getCircleValue(context, p_type, rs.getInt(0)), rs.getString(1), favs.contains(gameId)));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    rs.moveToNext();
                }

		    }
		    
		    rs.close();
		    
		}	

        return pages;
    }
	
	public static boolean isFreeUser(Context context){
		// A user or language counts as free when it has no language descriptor.
		return !hasLanguageDescriptor(context, getOrCreateStoredValue(context));
	}

	public static boolean isFreeLanguage(Context context, int languageId){
		return !hasLanguageDescriptor(context, languageId);
	}

    /**
     * Removes every literal occurrence of each end sign, then each middle sign, with no
     * regular-expression handling.
     */
    public static String stripIgnoredWords(Context context, String stripedString, int languageId)
    {
        ArrayList listSign = new ArrayList();

        listSign.addAll(loadEndSigns(context, languageId));
        listSign.addAll(getMiddleSigns(context, languageId));

        if (listSign.size() > 0)
        {
            for(String end : (List<String>) listSign){
                stripedString = stripedString.replace(end, "");
            }
        }

        return stripedString;
    }
	
	public static void saveCountryFromResponse(Context context, String response){
		try {
			if(context != null) {
				// A response that is not JSON or has no "country" field leaves the stored code
				// unchanged.
				AppPreferences.setCountryCode(context, (new JSONObject(response)).getString("country"));
			}
		} catch (JSONException e) {
        }
	}
	
	public static String getLanguageTitle(Context context, String rawString){
        String rts = "";
        boolean lower = false, title = false, fulltitle = false;

        try
        {
            int lang1 = getOrCreateStoredValue(context);
            int lang2 = getLanguageId(context);

            rawString = (rawString != null) ? rawString : "XXLANG1";

            // Flags are stripped from the end in a fixed order: '$', then 'L', then 'T', then 'F'.
            // Combined flags must therefore be written as "F", "T", "L", "$" from left to right,
            // e.g. "XXLANG1TL" sets title and lower.
            if (rawString.endsWith("$")) {
                rawString = rawString.substring(0, rawString.length() - 1);
            }

            if (rawString.endsWith("L")) {
                lower = true;
                rawString = rawString.substring(0, rawString.length() - 1);
            }

            if (rawString.endsWith("T")) {
                title = true;
                rawString = rawString.substring(0, rawString.length() - 1);
            }

            if (rawString.endsWith("F")) {
                fulltitle = true;
                rawString = rawString.substring(0, rawString.length() - 1);
            }

            // The variant is matched with LIKE, so '%' and '_' in it act as wildcards. The stored
            // language is the "To" side and getLanguageId the "From" side.
            Cursor rs = CoursesDatabase.getInstance(context).query("SELECT LanguageTitle from LanguageTitles Where LanguageIDTo = " + lang1 + " and LanguageIDFrom = " + lang2 + " and LanguageVariant like '" + rawString + "'");
            if (rs != null) {
                if (rs.getCount() > 0) {
                    rs.moveToFirst();
                    rts = rs.getString(0);
                }

                rs.close();
            }

        }catch (Exception ex){}

        // Casing is skipped when no title was found, and the method then returns "". Lower runs
        // before title, so "L" with "T" gives one capital followed by lower case.
        if(!rts.isEmpty()) {
            if (lower) {
                rts = rts.toLowerCase();
            }

            if (title) {
                rts = rts.substring(0, 1).toUpperCase() + rts.substring(1);
            }

            if (fulltitle) {
                rts = rts.substring(0, 1).toUpperCase() + rts.substring(1).toLowerCase();
            }
        }
        return  rts;
    }
	
	public static String getLevelGroupTitle(Context context, int type, int mLanguageId){
        Database db = null;
        String value = "";
        // Only type 2 (words) and 3 (phrases) query a database. Any other type returns "".
        switch (type){
            case 2:
                value = context.getString(StringIds.words_title);
                db = WordsDatabase.getInstance(context);
                break;
            case 3:
                value = context.getString(StringIds.phrases_title);
                db = PhrasesDatabase.getInstance(context);
                break;
        }
		
		if(db != null) {
            Cursor rs = db.rawQuery("Select LanguageTranslation from LevelGroupTranslations where LanguageID = " + mLanguageId);
            if (rs != null) {
                // The title resource is replaced by the first translation row when one exists.
                if (db.isOpen() && rs.getCount() > 0) {
                    rs.moveToFirst();
                    value = rs.getString(0);
                }

                rs.close();
            }
        }

        return value;
    }
	
	public static int getMaxLevelNumber(Context context){
        if(context != null){
            // Throws NumberFormatException if the resource text is not an integer. Without a
            // context the count is 16.
            return Integer.valueOf(context.getString(StringIds.level_count));
        }
        return 16;
    }
	
	public static ArrayList loadGameList(Context context, int type){

		ArrayList<LessonItem> alLessonItem = new ArrayList<>();

		int languageId = getLanguageId(context);
		
		List<Integer> favs = AppPreferences.getLearnGames(context);

        int defValue = 0;
        boolean pre = (AppPreferences.getSettingValue(context, defValue, "dm") != 1);

        Database db = (type == 2) ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        Cursor rs = db.rawQuery("Select a.GameID, a.LanguageTranslation from (Select GameID, LanguageTranslation from GameTranslations where LanguageID = " + languageId + " and GameID in (Select GameID from Games where OrderId != 0 order by OrderID))as a Join Games as b on a.GameID = b.GameID order by b.OrderID");

        if(rs != null) {

            if (rs.getCount() > 0) {

                rs.moveToFirst();

                while (!rs.isAfterLast()) {

                    // Uses the same id shift as loadGameItems, but only 201 and 301 are excluded
                    // here.
                    int level = rs.getInt(0) + ((type == 2) ? 200 : 300);

                    if (level != 201) {
                        if (level != 301) {
                            if (pre || isPremiumLevel(level)) {
                                alLessonItem.add(new LessonItem(level, getCircleValue(context, type, rs.getInt(0)), rs.getString(1), isEmptyOrContains(favs, level)));
                            }
                        }
                    }

                    rs.moveToNext();
                }
            }

            rs.close();
        }
	    
	    return alLessonItem;
	}
	
	public static int getLevelType(int levelID){

		switch(levelID){
		    case 102:
		    case 121:
		    case 202:
		    case 208:
		    case 209:
		    case 105:
		    case 106:
		    case 111:
		    case 112:
		    case 113:
		    case 114:
		    case 115:
		    case 116:
		    case 127:
		    case 128:
		    case 129:
		    case 217:
		    case 218:
		    case 304:
		    case 306:
		        return 1;

		    case 107:
		    case 108:
		    case 212:
		    case 213:
		    case 214:
		    case 219:
		    case 305:
		    case 307:
		    case 308:
		    case 309:
		    case 310:
		    case 311:
		    	return 2;
		}
		
		return 0;
	}
	
	public static String getSectionTitle(Context context, int section){
		String rtrv = "";
		
		if (context != null) {
			
			Resources res = context.getResources();
			
			switch (section){
			case 5: 
				rtrv = res.getString(StringIds.section_five_title);
				break;
			case 6: 
				rtrv = res.getString(StringIds.section_six_title);
				break;
			default: 
				rtrv = res.getString(StringIds.section_title);
				break;
			}
		}
		
		return rtrv;
	}
	
	/**
	 * Highlights noit inside mainPhrase, which always opens the returned text. The indexes found
	 * in mainBrutto or aux are applied to that text, so they only line up when the chosen source
	 * starts like mainPhrase.
	 */
	public static SpannableString buildHighlightedText(Context c, String noit, String translate, int highlightBG, int highlightTC, int translationTC, String mainPhrase, String mainBrutto, String aux){

		SpannableString markedText;

        if(translate != null) {
            markedText = new SpannableString(mainPhrase + "  " + translate);
        }else{
            markedText = new SpannableString(mainPhrase);
        }

        if(noit != null && !noit.isEmpty()) {

            boolean grayed = false;
            // Search order is mainBrutto, then mainPhrase, then aux. Only the aux fallback is
            // marked grayed, and only then are the positions recomputed from mainPhrase.
            if (mainBrutto.contains(noit) || mainBrutto.equalsIgnoreCase(noit)) {
            } else if (mainPhrase.contains(noit) || mainPhrase.equalsIgnoreCase(noit)) {
                mainBrutto = mainPhrase;
            } else {
                mainBrutto = aux;
                grayed = true;
            }

            int startPosition = mainBrutto.toLowerCase().indexOf(noit.toLowerCase());
            int endPosition = startPosition + noit.length();
            boolean markupStyle = true;

            if (grayed) {

                int languageId = getLanguageId(c);

                boolean noSpace = hasNoPhraseSpaces(c, languageId);

                ArrayList list = AppUtils.getMiddleSigns(c, languageId);

                String lowered = noit.trim().toLowerCase();
                String[] substring;

                // Languages without phrase spaces split on spaces. Others turn every middle sign
                // into '#', drop all spaces and split on '#'. replaceAll reads each sign as a
                // regular expression.
                if (noSpace) {
                    substring = lowered.split(" ");
                } else {
                    for (String str : (List<String>) list) {
                        lowered = lowered.replaceAll(str, "#");
                    }

                    substring = lowered.replaceAll(" +", "").split("#");
                }

                // With several pieces, the span runs from the first piece's first match to the end
                // of the last piece's last match. An empty first or last piece keeps the earlier
                // position for that end.
                if (substring.length > 1) {
                    if (!substring[0].trim().isEmpty()) {
                        startPosition = mainPhrase.toLowerCase().indexOf(substring[0]);
                    }

                    if (!substring[substring.length - 1].trim().isEmpty()) {
                        endPosition = mainPhrase.toLowerCase().lastIndexOf(substring[substring.length - 1]) + substring[substring.length - 1].length();
                    }
                } else if (substring.length == 1) {
                    if (!substring[0].trim().isEmpty()) {
                        startPosition = mainPhrase.toLowerCase().indexOf(substring[0]);
                        endPosition = startPosition + substring[0].length();
                    }
                }
            }

            // A whole-string match colors all of mainPhrase with a plain foreground span instead
            // of the background highlight.
            if (mainBrutto.equalsIgnoreCase(noit)) {
                markupStyle = false;
                startPosition = 0;
                endPosition = mainPhrase.length();
            }

            // A -1 start means noit was not found, and then no span is set. Bold is added on top
            // of either color span.
            if (startPosition > -1 && startPosition <= endPosition) {
                if (markupStyle) {
                    markedText.setSpan(new HighlightSpan(highlightBG, highlightTC), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    markedText.setSpan(new ForegroundColorSpan(highlightTC), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                markedText.setSpan(new StyleSpan(Typeface.BOLD), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if(translate != null) {
            // Covers the two-space gap and the translation, so it ends at the text's end. Example:
            // mainPhrase "abc" and translate "de" give "abc  de", span 3 to 7.
            int startPosPh = mainPhrase.length();
            int endPosPh = startPosPh + translate.length() + 2;

            markedText.setSpan(new RelativeSizeSpan(0.75f), startPosPh, endPosPh, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            markedText.setSpan(new ForegroundColorSpan(translationTC), startPosPh, endPosPh, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
		return markedText;
	}

    public static int getDefaultLevelId(Context context, int type){

        int defValue = 1;

        try {

            Database db = (type == 2) ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);

            // Takes the first default-selected level. Returns 1 when there is none or the query
            // fails.
            Cursor rs = db.rawQuery("Select LevelID from LevelGroupRelations where DefaultSelected = 1");
            if (rs != null) {
                if (rs.getCount() > 0) {
                    rs.moveToFirst();
                    defValue = rs.getInt(0);
                }
                rs.close();
            }
        } catch (Exception ex){}

        return defValue;
    }

    public static boolean isSelectable(int gameId){
        // Ids 23, 24, 201 and 301 cannot be selected.
        return gameId != 23 && gameId != 24 && gameId != 201 && gameId != 301;
    }

    // Returns the second character when the string holds exactly two non-ignorable characters, else the first.
    public static char getSignificantChar(String text){
        int visibleCount = 0;
        for (char ch : text.toCharArray()) {
            if (!Character.isIdentifierIgnorable(ch)) {
                visibleCount++;
            }
        }
        if (visibleCount == 2) {
            return text.charAt(1);
        }
        // text must be non-empty, or charAt(0) throws.
        return text.charAt(0);
    }
	
	public static String getCurrentPhrase(Context context){

		Database dbPhrase = PhrasesDatabase.getInstance(context);
		String tableName = "Phrases_" +  getOrCreateStoredValue(context);
        // The table is ensured before the query because the query names it as a schema prefix.
        dbPhrase.ensureTable(context, tableName);
        Cursor rs = dbPhrase.rawQuery("Select LanguageTranslation from " + tableName + ". PhraseTranslations where PhraseID = " + 157);
        String rtrv = null;
		if(rs != null) {
			if (rs.getCount() > 0){
				rs.moveToFirst();
				rtrv = rs.getString(0);
			}
			
			rs.close();
		}
		
		return rtrv;
	}
	
	public static int getSubscriptionMonths(String productId){
		int rtrvMonth = 0;
		
		// Base plan ids without a period return 0, the same as any unknown id. This check ignores
		// case but the switch below does not. A null productId throws.
		if (productId.equalsIgnoreCase("com.fel.one.subscription") || productId.equalsIgnoreCase("com.fel.all.subscription") || productId.equalsIgnoreCase("com.fel.one.family") || productId.equalsIgnoreCase("com.fel.all.family")) {
			return 0;
		}
		
		switch (productId){

		    case "com.fel.one.subscription.1month":
		    case "com.fel.all.subscription.1month":
		    case "com.fel.all.subscription.1month.trial":
                rtrvMonth = 1;
                break;

            case "com.fel.one.subscription.6month":
		    case "com.fel.all.subscription.6month.50off":
		    case "com.fel.all.subscription.6month":
                rtrvMonth = 6;
                break;


            case "com.fel.one.subscription.12month":
		    case "com.fel.one.subscription.12month.notrial":
		    case "com.fel.all.subscription.12month":
		    case "com.fel.all.subscription.12month.30off":
		    case "com.fel.all.subscription.12month.notrial":
		    case "com.fel.all.subscription.12month.50off":
                rtrvMonth = 12;
                break;
		}
		
		return rtrvMonth;
	}

    public static boolean isProgressDue(Context context, int topic, int subTopic){
        boolean rtrv = true;

        String query = "Select DataTime from  progressAbc where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and TopicID = " + topic + " and SubtopicID = " + subTopic;

        Database db = UserDataDatabase.getInstance(context);
        Cursor rs = db.rawQuery(query);

        if (rs != null){

            if (rs.getCount() > 0){
                rs.moveToFirst();

                // The gap is floored to whole 24-hour days, so 23 hours gives 0 and the method
                // returns false. A stamp in the future also returns false. No row returns true.
                long dayAleng = 24 * 60 * 60 * 1000;
                long diff = (AppUtils.getCurrentTime() - rs.getLong(0));

                long daysOfDifference = diff / dayAleng;

				long diff2 = AppUtils.getCurrentTime() - rs.getLong(0);

                if(daysOfDifference < 1){
                    rtrv = false;
                }
            }
            rs.close();
        }

        return rtrv;
    }

    public static boolean createDirectory(String path){
        File file = new File(path);
        // Returns true only when mkdirs created the directory now. An existing directory also
        // returns false, so false does not always mean failure.
        if (!file.isDirectory()) {
            return file.mkdirs();
        }
        return false;
    }

    public static boolean isSessionCompletedToday(Context context, int type, int levelId, int wpId){

		boolean rtrvBool = true;
		
		Database db = UserDataDatabase.getInstance(context);
	    String mainTable = (type == 2) ? "progressWords" : "progressPhrases";
        int flags = AppUtils.getFlagMask(type, levelId);
        
		// Rows come back only if at least one row for this wpId has a
		// sessionIterationsPlayedStatus bit inside flags. Otherwise the cursor is empty and the
		// result stays true.
		String query = "Select sessionDayStamp from " + mainTable + " " +
						"where languageID = " + getOrCreateStoredValue(context) + " and p_WP_ID = " + wpId + " " + 
						"and (" +
						"Select SUM((sessionIterationsPlayedStatus & " + flags + ") > 0) as g  from " + mainTable + " " +
						"where languageID = " + getOrCreateStoredValue(context) + " and p_WP_ID in(" + wpId + ")" +
						") > 0";
		
		Cursor rs = db.rawQuery(query);
		if(rs != null){
			
			if(rs.getCount() > 0){
				rs.moveToFirst();

                // The difference is measured from getStartOfDay of the stamp, not from the stamp
                // itself. Only the first row's stamp is checked.
                long startOfDay = AppUtils.getStartOfDay(rs.getLong(0));
				long diff = AppUtils.getCurrentTime() - startOfDay;
				long daysOfDifference = diff / (24 * 60 * 60 * 1000);

				long diff2 = AppUtils.getCurrentTime() - rs.getLong(0);
				
				// Returns false while fewer than 24 hours have passed since that day start, and
				// true otherwise or when nothing matched.
				if (daysOfDifference < 1){
		        	rtrvBool = false;
		        }
		    }
		    rs.close();
		}
		
		return rtrvBool;
	}

    public static void replaceFragment(FragmentActivity activity, Fragment fragment, boolean animate){
        if (activity != null) {
            try {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                if (animate) {
                    transaction.setCustomAnimations(AnimIds.fragment_enter, AnimIds.fragment_exit);
                }
                // Any exception from the transaction is swallowed.
                transaction.r(fragment).i();
            } catch (Exception ex) {
            }
        }
    }

    public static void saveUsernameToFirestore(Context context){

        AccountUser lUser = FirebaseAuth.getInstance().f();
        if(lUser != null) {

            FirebaseFirestore db = FirebaseFirestore.getInstance();

            Map<String, Object> profileMap = new HashMap<>();

            // A new random name is generated on every call. The preference and message 104 are set
            // only after a successful write.
            final String nickName = generateRandomUsername();

            Map<String, Object> mainMap = new HashMap<>();
            mainMap.put("username", nickName);

            profileMap.put("profile", mainMap);

            db.collection("app")
                    .document("c_v1")
                    .collection("u_p")
                    .document(AppUtils.getUserId(context, lUser))
                    .u(profileMap)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            AppPreferences.setUserNormalName(context, nickName);
                            EventDispatcher.getDefault().post(new MessageEvent(104));
                        }
                    });
        }
    }

    public static void schedulePromotionNotification(Activity activity){

        boolean shouldStartService = true;

        // From API 33 on, nothing is scheduled unless notifications are enabled for the app. Below
        // 33 it always proceeds.
        if (android.os.Build.VERSION.SDK_INT >= 33) {

            if (NotificationAccess.from(activity).areNotificationsEnabled()) {
                shouldStartService = true;
            } else {
                shouldStartService = false;
            }
        }

        if(shouldStartService) {

            try {

                NotificationManager notifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                String channelId = "Promotions";
                boolean foundChennel = false;

                List<NotificationChannel> channels = notifyManager.getNotificationChannels();
                for (NotificationChannel nChann : channels) {
                    if (nChann.getId().equals(channelId)) {
                        foundChennel = true;
                        break;
                    }
                }

                // The "Promotions" channel is created only when it does not exist yet, so an
                // existing channel's settings are kept.
                if (!foundChennel) {
                    NotificationChannel mChannel = new NotificationChannel(channelId, activity.getResources().getString(StringIds.promotions_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
                    notifyManager.createNotificationChannel(mChannel);
                }

                NotificationSupport.Builder mBuilder = new ReminderNotificationBuilder(activity, channelId, activity.getString(StringIds.promotion_title), AppUtils.localizeText(activity, activity.getString(StringIds.promotion_message)));
                mBuilder.setAutoCancel(true);

                Intent intent = new Intent(activity, SplashActivity.class);
                // The same request code 500 is used for both pending intents. With
                // FLAG_CANCEL_CURRENT, a repeat call replaces the earlier pending promotion
                // instead of adding a second one.
                int requestId = 500;
                intent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestId);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(activity, requestId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setContentIntent(pendingIntent);

                Notification mNotification = mBuilder.build();

                Calendar futureDate = AppUtils.getDefaultCalendar();
                futureDate.setTimeInMillis(AppUtils.getCurrentTime());
                // Fires five days after the current time, and only when exact alarms may be
                // scheduled. Any exception cancels scheduling silently.
                futureDate.add(Calendar.DAY_OF_MONTH, 5);

                Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
                notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestId);
                notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, mNotification);

                PendingIntent pendingIntent2 = PendingIntent.getBroadcast(activity, requestId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

                boolean scheduleAlarms = AppUtils.canScheduleExactAlarms(activity);

                if (am != null && scheduleAlarms) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC, futureDate.getTimeInMillis(), pendingIntent2);
                }
            } catch (Exception ex) {
            }
        }
    }

    public static String getCongratsMessage(Context context, ProductPurchase.OfferDetail offer){

        return  buildCongratsMessage(context, offer, -1);
    }

    public static String buildCongratsMessage(Context context, ProductPurchase.OfferDetail offer, int random){
        String congratsMessage = context != null ? context.getResources().getString(StringIds.purchase_congrats) : "";

        if(context != null) {

            if (offer != null) {

                boolean isFreeTrial = offer.isFreeTrial();
                if (isFreeTrial) {

                    // Trial messages are used only for free-trial offers that AppPreferences
                    // allows. Otherwise the generic purchase text is kept, or "" when context is
                    // null.
                    if (AppPreferences.isOfferAllowed(context, offer)) {


                        // -1 picks one of three messages at random. Any value other than 0 or 1
                        // selects the third.
                        if(random == -1) {
                            Random rndGenerator = new Random();
                            random = rndGenerator.nextInt(3);
                        }

                        switch (random) {

                            case 0:
                                congratsMessage = context.getResources().getString(StringIds.trial_congrats_1, offer.getTrialDays());
                                break;

                            case 1:
                                congratsMessage = context.getResources().getString(StringIds.trial_congrats_2, offer.getTrialDays());
                                break;

                            default:
                                congratsMessage = context.getResources().getString(StringIds.trial_congrats_3, offer.getTrialDays());
                                break;
                        }

                    }
                }
            }
        }

        return congratsMessage;
    }

    public static boolean isSyncDue(Context context){
        boolean due = true;
		
		long currentDayMilis = Calendar.getInstance().getTimeInMillis();
		long lastDayMilis = AppPreferences.getPurchasesLastTryTime(context);
		
		long diff = currentDayMilis - lastDayMilis;

        // Due when no attempt was ever stored (0) or the retry interval has passed. A last-try
        // time in the future makes it not due.
        if(diff >= Intervals.PURCHASES_RETRY.intValue() || lastDayMilis == 0){
            due = true;
        }else{
            due = false;
        }

        return due;
    }

    public static String getLanguageDbName(Context context){
        // Every ".db" in the name is removed, not just the suffix. Example: "x.db" gives "b_x".
        return "b_" + AppPreferences.getCurrentUserDb(context).replace(".db", "");
    }

    public static String getUserId(Context mContext, AccountUser user){
        String userId = user.getUid();

        // The stored id is used when the account uid fails isValidName. If none is stored, the uid
        // is sanitized and the gap is recorded.
        if (!isValidName(userId)) {
            userId = AppPreferences.getStoredUserId(mContext);

            if (userId == null) {
                userId = AppUtils.sanitizeUid(user.getUid());
                Logger.getInstance().recordException(new Throwable("No find userId in ApplicationPreferences for user: " + user.getUid()));
            }
        }

        Logger.getInstance().log("getCorrectUid:" + userId);

        return userId;
    }
}
