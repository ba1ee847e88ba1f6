/*
 * Holds the learner's settings as public fields with defaults and writes each change through to
 * AppPreferences. Each setter assigns its field and then saves it in one of three ways: per course
 * through saveCourse, per user through saveUser, or into an explicit slot through
 * AppPreferences.setSetting. Many getters and setters are extra names that read the same field or
 * call the same short-key setter. Nothing here reads preferences back, so the fields hold only
 * what the constructor or the setters gave them. toJsonString turns a subset of the fields into
 * the JSON kept in the cloud.
 */
package models;

import android.content.Context;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.media.RemoteConfigReader;

import java.io.Serializable;

/**
 * The learner's settings of the current course, as AppPreferences stores them under short keys:
 * so sound, sr speech rate, ir/lr word and phrase speech rates, go daily goal, ch child mode,
 * iq image quality, la learn articles, js just listen, sm stress marks, tr transliteration,
 * kb keyboard, dp data privacy, sf online spellcheck, sk show known words, rs review sound,
 * t reminder time (hour, minute), dm dark mode, cg category.
 */
public class UserSettings implements Serializable {

    /**
     * These are the defaults of a fresh object. The no-argument constructor keeps all of them,
     * while the full constructor overwrites every one except sk and tutorialStep.
     */
    public int so = 1;
    public float sr = 0.6F;
    public float ir = 1.0F;
    public float lr = 1.0F;
    public int go = 1;
    public int ch;
    public int iq = 1;
    public int la = 1;
    public int js;
    public int sm;
    public int tr = 1;
    public int kb;
    public int dp;
    public int sf;
    public int sk;
    public int rs = 1;
    /**
     * Both entries start at -1 and stay so until setTries replaces the whole array.
     */
    public int[] times = new int[]{-1, -1};
    /**
     * The default of -1 is neither 0 nor 1, so getJsOverride returns 0 for it.
     */
    public int dm = -1;
    public int cg;
    public int tutorialStep;

    public UserSettings() {
    }

    /**
     * Arguments follow the field order down to cg, with sk and tutorialStep left out. times keeps
     * the caller's array reference, so later writes to that array show through getReminderTime.
     */
    public UserSettings(int so, float sr, float ir, float lr, int go, int ch, int iq, int la, int js, int sm,
                        int tr, int kb, int dp, int sf, int rs, int[] times, int dm, int cg) {
        this.so = so;
        this.sr = sr;
        this.ir = ir;
        this.lr = lr;
        this.go = go;
        this.ch = ch;
        this.iq = iq;
        this.la = la;
        this.js = js;
        this.sm = sm;
        this.tr = tr;
        this.kb = kb;
        this.dp = dp;
        this.sf = sf;
        this.rs = rs;
        this.times = times;
        this.dm = dm;
        this.cg = cg;
    }

    /**
     * Asked again on every per-course save, so each write lands under whatever value it returns at
     * that moment, not one fixed when the object was built.
     */
    private static int course(Context context) {
        return AppUtils.getOrCreateStoredValue(context);
    }

    /** Per-course value: "setting_<user>_<course>_<key>". */
    private static void saveCourse(Context context, String key, int value) {
        AppPreferences.setSettingDefaultIndex(context, course(context), key, value);
    }

    /** Per-user value: "setting_<user>_<key>". */
    private static void saveUser(Context context, String key, Object value) {
        AppPreferences.setSettingOnDefault(context, key, value);
    }

    // ---------------------------------------------------------------- so: sound
    public int getSound() { return so; }

    // ---------------------------------------------------------------- sr, ir, lr: speech rates
    public float getSr() { return sr; }
    /**
     * sr goes through saveUser. The other per-user saves are ch, dp, dm, cg and the tutorial step
     * (key ts); go, rs, la, js, sm, tr, kb, sf and sk go through saveCourse.
     */
    public void setSr(Context context, float value) { sr = value; saveUser(context, "sr", value); }
    public float getSrApp2() { return ir; }
    public float getWordsSpeed() { return ir; }
    /**
     * The word rate in ir is saved under the key sr, not ir. The value 2 here and 3 in setSrApp3
     * keep the two rates apart. The slot that setIr fills with lang gets the current course value,
     * and the index is 0 for both.
     */
    public void setSrApp2(Context context, float value) {
        ir = value;
        AppPreferences.setSetting(context, course(context), 2, "sr", 0, value);
    }
    /**
     * Each behaviour-named setter funnels into its short-key setter, so the field update and the
     * save happen in one place.
     */
    public void setWordsSpeed(Context context, float value) { setSrApp2(context, value); }
    public float getSrApp3() { return lr; }
    public float getPhrasesSpeed() { return lr; }
    public void setSrApp3(Context context, float value) {
        lr = value;
        AppPreferences.setSetting(context, course(context), 3, "sr", 0, value);
    }
    public void setPhrasesSpeed(Context context, float value) { setSrApp3(context, value); }

    // ---------------------------------------------------------------- ir: repetition interval
    public void setIrFirst(Context context, int lang, int value) {
        // Writes only to preferences and changes no field. This one puts 0 in the course slot and
        // index 0; setIr takes both from the caller.
        AppPreferences.setSetting(context, lang, 0, "ir", 0, value);
    }
    public void setIr(Context context, int lang, int course, int index, int value) {
        AppPreferences.setSetting(context, lang, course, "ir", index, value);
    }

    // ---------------------------------------------------------------- go, rs, t: daily goal and reminder
    public int getGo() { return go; }
    public int getDailyGoal() { return go; }
    /**
     * setDailyGoal and saveGoSetting both end here, so every goal change is saved per course under
     * go.
     */
    public void setGo(Context context, int value) { go = value; saveCourse(context, "go", value); }
    public void setDailyGoal(Context context, int value) { setGo(context, value); }
    public void saveGoSetting(Context context, int value) { setGo(context, value); }

    /** Minutes a day of the goal level chosen. */
    public int getGoalMinutes(Context context) { return getGoalValue(context, go); }
    /**
     * Builds a new RemoteConfigReader on every call and asks it for the minutes of the given
     * level. With the default go of 1, getGoalMinutes asks for level 1.
     */
    public int getGoalValue(Context context, int level) { return new RemoteConfigReader().getDailyGoalTime(context, level); }

    public int getGoRs() { return rs; }
    public int getReminderEnabled() { return rs; }
    /**
     * The single field rs backs all reminder getters and setters, saved per course under rs.
     */
    public void setGoRs(Context context, int value) { rs = value; saveCourse(context, "rs", value); }
    public void setReminderEnabled(Context context, int value) { setGoRs(context, value); }
    public void setReminderMode(Context context, int value) { setGoRs(context, value); }
    public int[] getTries() { return times; }
    public int[] getReminderTime() { return times; }
    /**
     * Saved per course under key t through the array overload of setSettingDefaultIndex. The field
     * takes the same array reference that was passed in.
     */
    public void setTries(Context context, int[] value) {
        times = value;
        AppPreferences.setSettingDefaultIndex(context, course(context), "t", value);
    }
    public void setReminderTime(Context context, int[] value) { setTries(context, value); }
    public void saveReminderTime(Context context, int[] value) { setTries(context, value); }

    // ---------------------------------------------------------------- ch: child (adult filter, chapters)
    public int getCh() { return ch; }
    public int getChild() { return ch; }
    public int getChaptersMode() { return ch; }
    public int getAdultFilter() { return ch; }
    public int getAdultMode() { return ch; }
    /**
     * The inverse of ch only for the value 1: ch 1 gives 0, and any other value (0, 2 or -1) gives
     * 1.
     */
    public int getShowAdult() { return ch == 1 ? 0 : 1; }
    public int getLevelsFilter() { return ch; }
    public void setCh(Context context, int value) { ch = value; saveUser(context, "ch", value); }
    public void setChaptersMode(Context context, int value) { setCh(context, value); }
    public void setUnderage(Context context, int value) { setCh(context, value); }
    public void setChild(Context context, int value) { setCh(context, value); }

    // ---------------------------------------------------------------- iq: image quality
    public int getValue() { return iq; }
    /**
     * iq has getters but no setter in this class, so it keeps the default 1 or the constructor's
     * value.
     */
    public int getLaunchMode() { return iq; }

    // ---------------------------------------------------------------- la: learn articles
    public int getLa() { return la; }
    public int getLearnArticles() { return la; }
    public int getListeningToWords() { return la; }
    public int getArticleMode() { return la; }
    public int getHintMode() { return la; }
    public void setLa(Context context, int value) { la = value; saveCourse(context, "la", value); }
    public void setListeningToWords(Context context, int value) { setLa(context, value); }

    // ---------------------------------------------------------------- js: just listen (autoplay)
    public int getJs() { return js; }
    /**
     * True only when js is exactly 1; any other stored value reads as false.
     */
    public boolean isJustToSpeak() { return js == 1; }
    public int getJustListen() { return js; }
    public int getJustSpeakMode() { return js; }
    public int getAutoPlay() { return js; }
    /** Dark mode 1 forces just-listen off. */
    public int getJsOverride() { return dm == 1 ? 1 : 0; }
    public void setJs(Context context, int value) { js = value; saveCourse(context, "js", value); }
    public void setJustListen(Context context, int value) { setJs(context, value); }
    public void setAutoPlay(Context context, int value) { setJs(context, value); }

    // ---------------------------------------------------------------- sm: stress marks (native sound)
    public int getSm() { return sm; }
    public int getStressMarks() { return sm; }
    public int getSmMode() { return sm; }
    public int getNativeSound() { return sm; }
    public int getAccentMarksMode() { return sm; }
    public int getVaMode() { return sm; }
    public void setSm(Context context, int value) { sm = value; saveCourse(context, "sm", value); }
    public void setSmMode(Context context, int value) { setSm(context, value); }
    public void setNativeSound(Context context, int value) { setSm(context, value); }

    // ---------------------------------------------------------------- tr: transliteration
    public int getTr(Context context) { return tr; }
    /**
     * The Context arguments of these getters are unused; each one returns tr unchanged.
     */
    public int getTransliteration(Context context) { return tr; }
    public int getTrMode(Context context) { return tr; }
    public int getTranscriptionMode(Context context) { return tr; }
    public int getTranslationMode(Context context) { return tr; }
    public int getTransliterationMode() { return tr; }
    public int getAlphabetType() { return tr; }
    public int getDisplayType() { return tr; }
    public void setTr(Context context, int value) { tr = value; saveCourse(context, "tr", value); }
    public void setTrMode(Context context, int value) { setTr(context, value); }
    public void setTranscriptionMode(Context context, int value) { setTr(context, value); }

    // ---------------------------------------------------------------- kb: keyboard input
    public int getKb() { return kb; }
    public int getKeyboard() { return kb; }
    public int getKeyboardMode() { return kb; }
    public int getInputMode() { return kb; }
    public int getLayoutType() { return kb; }
    public void setKb(Context context, int value) { kb = value; saveCourse(context, "kb", value); }
    public void setKeyboardMode(Context context, int value) { setKb(context, value); }

    // ---------------------------------------------------------------- dp: data privacy
    public int getDp() { return dp; }
    public int getUserDataPrivacy() { return dp; }
    public int getAdPersonalization() { return dp; }
    /**
     * dp is saved per user, like ch, dm and cg, so it does not follow the per-course value that
     * course() returns.
     */
    public void setDp(Context context, int value) { dp = value; saveUser(context, "dp", value); }

    // ---------------------------------------------------------------- sf: online spellcheck
    public int getSf() { return sf; }
    public int getOnlineSpellcheck() { return sf; }
    public void setSf(Context context, int value) { sf = value; saveCourse(context, "sf", value); }
    public void setOnlineSpellcheck(Context context, int value) { setSf(context, value); }

    // ---------------------------------------------------------------- sk: show known words
    public int getShowKnown() { return sk; }
    public void setShowKnown(Context context, int value) { sk = value; saveCourse(context, "sk", value); }

    // ---------------------------------------------------------------- unset: nothing in the app sets these
    public int getHardMode() { return 0; }
    /**
     * Constant 0 like getHardMode; no field backs these getters.
     */
    public int getVersion() { return 0; }
    public int getVersionMode() { return 0; }

    // ---------------------------------------------------------------- the learner's subscription
    public int getSubscriptionFlag(Context context) { return AppUtils.isSubscribed(context) ? 1 : 0; }

    // ---------------------------------------------------------------- dm: dark mode (display mode)
    public int getDm() { return dm; }
    public int getDisplayMode() { return dm; }
    public int getMode() { return dm; }
    public void setDm(Context context, int value) { dm = value; saveUser(context, "dm", value); }
    public void setDisplayMode(Context context, int value) { setDm(context, value); }
    public void setMode(Context context, int value) { setDm(context, value); }

    // ---------------------------------------------------------------- cg: category
    public int getCg() { return cg; }
    public int getCategoryMode() { return cg; }
    public int getUserType() { return cg; }
    public int getCustomGames() { return cg; }
    public void setCg(Context context, int value) { cg = value; saveUser(context, "cg", value); }
    public void setCategoryMode(Context context, int value) { setCg(context, value); }

    // ---------------------------------------------------------------- tutorial step
    public int getTutorialStep() { return tutorialStep; }
    /**
     * Saved per user under the key ts. toJsonString leaves this field out.
     */
    public void setTutorialStep(Context context, int value) { tutorialStep = value; saveUser(context, "ts", value); }

    /**
     * True only for ch 0. With ch 2 this gives false while getShowAdult still returns 1, because
     * the two methods test different values of ch.
     */
    public boolean isUnlocked() { return ch == 0; }

    /** The settings as the JSON object the cloud keeps under the user. */
    public String toJsonString() {
        // Leaves out ir, lr, iq, sk, times and tutorialStep, so none of these reach the JSON copy.
        try {
            JSONObject json = new JSONObject();
            json.put("so", so).put("sr", sr).put("go", go).put("ch", ch).put("la", la).put("js", js)
                    .put("sm", sm).put("tr", tr).put("kb", kb).put("dp", dp).put("sf", sf).put("rs", rs)
                    .put("dm", dm).put("cg", cg);
            return json.toString();
        } catch (JSONException e) {
            // org.json rejects a NaN or infinite number, so an sr of NaN makes put throw and the
            // whole result falls back to the empty object {}.
            return "{}";
        }
    }
}
