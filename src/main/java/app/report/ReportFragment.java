/*
 * Base fragment for sending user reports about a word, sentence, illustration or alphabet rule.
 * Each write method builds a JSON payload, from buildReportJson or, for rules, from one database
 * query. It adds a "report" object holding a "what" name and the items, then passes the string to
 * sendReport. sendReport checks connectivity and the signed-in Firebase user, shows a loading
 * dialog and requests a fresh ID token; ReportCompleteListener and its handlers then post the
 * report and deliver true or false to the OnResultListener in the lazily created CallbackHolder.
 * The other methods are view helpers: report status steps, a looping loading animation and an
 * expand animation.
 */
package app.report;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.utils.AppUtils;
import com.google.firebase.auth.FirebaseAuth;

import java.lang.ref.WeakReference;

import app.billing.QuestionLoader;

import dialogs.DelayedDialog;
import dialogs.MessageDialog;

import app.model.PhraseEntry;

import app.model.LessonItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.auth.FirebaseUser;

import app.res2.DimenIds;
import app.res2.IntegerRes;
import app.res2.ResourceIds;
import app.res2.StringIds;

import app.storage.AlphabetDatabase;

public abstract class ReportFragment extends Fragment {
    /**
     * Stays null until a setter or getCallbackHolder creates it. The send paths read this field
     * directly and check it for null, so a fragment with no listener set gets no result calls.
     */
    public CallbackHolder callbackHolder;


    public void setActionCallback(OnActionListener callback) {
        getCallbackHolder().callback = callback;
    }

    public void setResultListener(OnResultListener listener) {
        CallbackHolder.setListener(getCallbackHolder(), listener);
    }

    /**
     * Compares children by reference, so only this exact view instance counts. A null or empty
     * layout gives false.
     */
    public final boolean hasChild(ViewGroup layout, View child) {
        if (layout != null && layout.getChildCount() > 0) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i) == child) return true;
            }
        }
        return false;
    }

    /**
     * Returns InfoS1 of the parent media row of mediaId, in the language given by
     * AppUtils.getOrCreateStoredValue. Only the first row is read. An empty string is returned
     * when the cursor is null or has no rows, and the cursor is closed in both cases.
     */
    public String loadInfoText(Context context, int mediaId) {

        String query = "Select InfoS1 from Media where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and MediaID in(Select ParentMediaID from Media where MediaID = " + mediaId + ")";

        Cursor c = AlphabetDatabase.getInstance(context).rawQuery(query);

        String text = "";
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                text = c.getString(0);
            }

            c.close();
        }

        return text;
    }

    /**
     * Loads the same item three times through QuestionLoader, with language argument 16, with the
     * stored course language and with the native language, and writes each into its own object.
     * With studyType 2 and wordId 40 the result is
     * {"project":"words","db_id":40,"english":{...},"course":{...},"native":{...}}. Returns null
     * on JSONException, and both callers then send nothing.
     */
    public final JSONObject buildReportJson(int studyType, int wordId, boolean excludeTranscription) {

        try {
            int languageId = AppUtils.getOrCreateStoredValue(getContext());

            // ===== ENGLISH =====
            PhraseEntry englishEntry =
                    new QuestionLoader(getContext(), 16, 16)
                            .loadPresentationDetail(studyType, wordId);

            JSONObject english = new JSONObject();
            // One key is shared by all three objects, so "word" or "sentence" matches across
            // english, course and native.
            String textKey = (studyType == 2) ? "word" : "sentence";
            english.put(textKey, AppUtils.getFullName(englishEntry));
            // The english object uses the untranslated part-of-speech, gender and number texts,
            // while course and native use the translated getters. Each field is added only when
            // its id is nonzero.
            if (studyType == 2) {
                if (englishEntry.getPartOfSpeechId() != 0)
                    english.put("pos", englishEntry.getPartOfSpeech());

                if (englishEntry.getGenderId() != 0)
                    english.put("gender", englishEntry.getGender());

                if (englishEntry.getNumberId() != 0)
                    english.put("number", englishEntry.getNumber());


                // In word mode the transcription is sent even when excludeTranscription is true;
                // that flag only affects the sentence branches.
                if (englishEntry.getTranscription() != null) {
                    english.put("transcription", englishEntry.getTranscription());
                }

            } else {
                // A formality of 0 gives "formal"; any other value gives "informal".
                english.put("formal_informal", englishEntry.getFormality() == 0 ? "formal" : "informal");
                if (!excludeTranscription && englishEntry.getTranscription() != null)
                    english.put("transcription", englishEntry.getTranscription());
            }

            // ===== COURSE =====
            PhraseEntry courseEntry =
                    new QuestionLoader(getContext(), languageId, 16)
                            .loadPresentationDetail(studyType, wordId);

            JSONObject course = new JSONObject();
            course.put("language_id", AppUtils.getOrCreateStoredValue(getContext()));
            course.put(textKey, AppUtils.getFullName(courseEntry));

            if (studyType == 2) {
                if (courseEntry.getPartOfSpeechId() != 0)
                    course.put("pos", courseEntry.getTranslatedPartOfSpeech());

                if (courseEntry.getGenderId() != 0)
                    course.put("gender", courseEntry.getTranslatedGender());

                if (courseEntry.getNumberId() != 0)
                    course.put("number", courseEntry.getTranslatedNumber());


                if (courseEntry.getTranscription() != null) {
                    course.put("transcription", courseEntry.getTranscription());
                }

                // Transliteration must be non-null and non-empty, whereas transcription only needs
                // to be non-null, so an empty transcription string is still sent.
                if (courseEntry.getTransliteration() != null && !courseEntry.getTransliteration().isEmpty()) {
                    course.put("transliteration", courseEntry.getTransliteration());
                }

            } else {

                // writeIllustrationReport passes true and drops the sentence transcription and
                // transliteration here; writeUnitReport passes false and keeps them.
                if (!excludeTranscription && courseEntry.getTranscription() != null)
                    course.put("transcription", courseEntry.getTranscription());

                if (!excludeTranscription && courseEntry.getTransliteration() != null && !courseEntry.getTransliteration().isEmpty()) {
                    course.put("transliteration", courseEntry.getTransliteration());
                }
            }

            // ===== NATIVE =====
            int nativeLangId = AppUtils.getLanguageId(getContext());

            PhraseEntry nativeEntry =
                    new QuestionLoader(getContext(), nativeLangId, 16)
                            .loadPresentationDetail(studyType, wordId);

            JSONObject nativeObj = new JSONObject();
            nativeObj.put("language_id", nativeLangId);
            nativeObj.put(textKey, AppUtils.getFullName(nativeEntry));

            if (studyType == 2) {
                if (nativeEntry.getPartOfSpeechId() != 0)
                    nativeObj.put("pos", nativeEntry.getTranslatedPartOfSpeech());

                if (nativeEntry.getGenderId() != 0)
                    nativeObj.put("gender", nativeEntry.getTranslatedGender());

                if (nativeEntry.getNumberId() != 0)
                    nativeObj.put("number", nativeEntry.getTranslatedNumber());


                if (nativeEntry.getTranscription() != null) {
                    nativeObj.put("transcription", nativeEntry.getTranscription());
                }

                if (nativeEntry.getTransliteration() != null && !nativeEntry.getTransliteration().isEmpty()) {
                    nativeObj.put("transliteration", nativeEntry.getTransliteration());
                }

            } else {

                if (!excludeTranscription && nativeEntry.getTranscription() != null)
                    nativeObj.put("transcription", nativeEntry.getTranscription());

                if (!excludeTranscription && nativeEntry.getTransliteration() != null && !nativeEntry.getTransliteration().isEmpty()) {
                    nativeObj.put("transliteration", nativeEntry.getTransliteration());
                }
            }

            // ===== ROOT =====
            JSONObject jsonData = new JSONObject();
            // Any studyType other than 2 is labelled "sentences".
            jsonData.put("project", studyType == 2 ? "words" : "sentences");

            jsonData.put("db_id", wordId);

            jsonData.put("english", english);
            jsonData.put("course", course);
            jsonData.put("native", nativeObj);

            String jsonString = jsonData.toString();

            return jsonData;

        } catch (JSONException e) {
            return null;
        }
    }


    /**
     * Creating the holder on first use lets both setters write into it without a null check.
     */
    public CallbackHolder getCallbackHolder() {
        CallbackHolder holder = callbackHolder;
        if (holder == null) {
            callbackHolder = holder = new CallbackHolder();
        }
        return holder;
    }

    public void showDialog() {
        ReportManager reportManager = new ReportManager();

        reportManager.openReportsFragment(getContext());
    }

    /**
     * The root must contain all seven step views, since each one is used without a null check. The
     * visibility test ignores case but the switch below does not, so "completed" shows steps 6 and
     * 7 without changing any alpha. A status not in the switch also leaves every alpha as it was.
     */
    public void updateStatusIcons(View root, String status) {
        if (getContext() == null) return;

        ImageView step1 = root.findViewById(ResourceIds.statusStep1);
        ImageView step2 = root.findViewById(ResourceIds.statusStep2);
        ImageView step3 = root.findViewById(ResourceIds.statusStep3);
        ImageView step4 = root.findViewById(ResourceIds.statusStep4);
        ImageView step5 = root.findViewById(ResourceIds.statusStep5);
        ImageView step6 = root.findViewById(ResourceIds.statusStep6);
        ImageView step7 = root.findViewById(ResourceIds.statusStep7);


        // The rotation is absolute, so repeated calls keep the even steps at 180 degrees. Nothing
        // sets them back to 0 for a left-to-right language.
        if (AppUtils.isRtlLanguage(getContext())) {
            step2.setRotation(180f);
            step4.setRotation(180f);
            step6.setRotation(180f);
        }

        if (status.equalsIgnoreCase("COMPLETED")) {
            step7.setVisibility(View.VISIBLE);
            step6.setVisibility(View.VISIBLE);
        } else {
            step7.setVisibility(View.GONE);
            step6.setVisibility(View.GONE);
        }

        // full opacity
        float OPACITY_FULL = 1.0f;
        // reduced opacity
        float OPACITY_LOW = 0.3f;


        // Each stage lights one more pair of steps: SUBMITTED lights 1–2, RECEIVED and IN_PROGRESS
        // light 1–4, APPROVED and both rejections light 1–6, and COMPLETED lights all seven.
        switch (status) {
            case "SUBMITTED":
                step1.setAlpha(OPACITY_FULL);
                step3.setAlpha(OPACITY_LOW);
                step5.setAlpha(OPACITY_LOW);
                step7.setAlpha(OPACITY_LOW);

                step2.setAlpha(OPACITY_FULL);
                step4.setAlpha(OPACITY_LOW);
                step6.setAlpha(OPACITY_LOW);
                break;

            case "IN_PROGRESS":
            case "RECEIVED":
                step1.setAlpha(OPACITY_FULL);
                step3.setAlpha(OPACITY_FULL);
                step5.setAlpha(OPACITY_LOW);
                step7.setAlpha(OPACITY_LOW);

                step2.setAlpha(OPACITY_FULL);
                step4.setAlpha(OPACITY_FULL);
                step6.setAlpha(OPACITY_LOW);

                break;


            case "GPT_REJECTED": // gpt rejected
            case "REJECTED":
            case "APPROVED": // approved
                step1.setAlpha(OPACITY_FULL);
                step3.setAlpha(OPACITY_FULL);
                step5.setAlpha(OPACITY_FULL);
                step7.setAlpha(OPACITY_LOW);

                step2.setAlpha(OPACITY_FULL);
                step4.setAlpha(OPACITY_FULL);
                step6.setAlpha(OPACITY_FULL);
                break;


            case "COMPLETED": // completed
                step1.setAlpha(OPACITY_FULL);
                step3.setAlpha(OPACITY_FULL);
                step5.setAlpha(OPACITY_FULL);
                step7.setAlpha(OPACITY_FULL);

                step2.setAlpha(OPACITY_FULL);
                step4.setAlpha(OPACITY_FULL);
                step6.setAlpha(OPACITY_FULL);

                break;
        }
    }

    /**
     * Removes the view only when the fragment has a context and child is a direct child of parent,
     * so calling it twice, or with null, does nothing.
     */
    public void removeChildView(ViewGroup parent, View child) {
        if (getContext() != null && parent != null && child != null && hasChild(parent, child)) {
            parent.removeView(child);
        }
    }

    /**
     * Returns null when the fragment is detached. Otherwise a Lottie view of size 0×0, which
     * ConstraintLayout treats as match-constraints, is pinned on all four sides to loadingAnchor,
     * so that anchor must lie in the same parent. The view loops until removed, for example with
     * removeChildView on the returned view.
     */
    public View addLoadingAnimation(ConstraintLayout parent) {
        if (getContext() == null) return null;

        LottieAnimationView animationView = new LottieAnimationView(getContext());

        parent.addView(animationView);

        ConstraintLayout.LayoutParams params =
                new ConstraintLayout.LayoutParams(0, 0);

        int id = ResourceIds.loadingAnchor;
        params.startToStart = id;
        params.topToTop = id;
        params.endToEnd = id;
        params.bottomToBottom = id;

        params.topMargin =
                getContext().getResources().getDimensionPixelSize(DimenIds.loadingTopMargin);

        // Uses a bias of 0.14 when the screenType integer resource is 1, and 0.12 for any other
        // value.
        params.horizontalBias = (getResources().getInteger(IntegerRes.screenType) == 1) ? 0.14f : 0.12f;

        animationView.setLayoutParams(params);

        animationView.setAnimation("loading_points.json");
        animationView.setRepeatCount(ValueAnimator.INFINITE);
        animationView.playAnimation();

        return animationView;
    }

    /**
     * Acts only on GONE or INVISIBLE views. The view is measured at the parent's current width and
     * an unbounded height to find its natural height, then its height is animated from 1 px up to
     * that value over 300 ms. For a measured height of 240 the layout height steps from 1 to 240.
     * The parent must already be laid out, and the final height stays a fixed pixel value.
     */
    public void expandView(final View view) {
        if (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE) {

            view.setVisibility(View.VISIBLE);

            view.measure(
                    View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );

            final int totalHeight = view.getMeasuredHeight();
            ValueAnimator anim = ValueAnimator.ofInt(1, totalHeight);

            view.getLayoutParams().height = 1;
            view.requestLayout();

            anim.setDuration(300);

            anim.setInterpolator(new AccelerateInterpolator());
            anim.addUpdateListener(valueAnimator -> {
                // Update Height
                view.getLayoutParams().height = (Integer) valueAnimator.getAnimatedValue();
                view.requestLayout();
            });
            anim.start();
        }
    }


    /**
     * Sends one item {"type":"illustration","comment":...} under the course-type name for 3, on
     * top of buildReportJson with transcription excluded. The entry must not be null.
     */
    public void writeIllustrationReport(Context context,
                                        int studyType, PhraseEntry entry, String illustrationReportComment) {
        try {
            JSONObject reportObject = new JSONObject();
            reportObject.put("type", "illustration");
            reportObject.put("comment", illustrationReportComment);

            JSONArray array = new JSONArray();
            array.put(reportObject);

            JSONObject report = new JSONObject();
            report.put("what", new ReportManager().getCourseTypeName(3));
            report.put("items", array);


            JSONObject jsonData = buildReportJson(studyType, entry.getId(), true);

            if (jsonData != null) {
                // Sets "project" to the same value buildReportJson already wrote.
                jsonData.put("project", studyType == 2 ? "words" : "sentences");
                jsonData.put("report", report);

                String jsonString = jsonData.toString();

                sendReport(context, jsonString);
            }

        } catch (JSONException e) {
            Log.e("ekuyjebrvrver", "error writeUnitReport: " + e.getMessage());
        }
    }


    /**
     * A null context returns without a result call. Without a network, or without a signed-in
     * user, the listener gets false; only the no-network case shows a dialog. Otherwise the
     * loading dialog is shown and a token refresh is forced, and ReportCompleteListener takes
     * over. An exception while starting is caught with no result call.
     */
    public final void sendReport(final Context context, final String jsonString) {
        if (context == null) return;

        if (AppUtils.getNetworkType(context) == 0) {
            if (callbackHolder != null && CallbackHolder.getListener(callbackHolder) != null) {
                CallbackHolder.getListener(callbackHolder).onResult(false);
            }

            new MessageDialog().showTitledMessage(context,
                    getResources().getString(StringIds.unavailableTitle),
                    getResources().getString(StringIds.unavailableMessage));

            return;
        }

        final DelayedDialog dialogLoading = new DelayedDialog();

        try {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();


            if (user != null) {
                dialogLoading.show2(context);

                // Handlers hold only this weak reference and check it before touching the context,
                // so a pending token or network call does not keep the context alive.
                final WeakReference contextRef = new WeakReference<>(context);

                user.getIdToken(true)
                        .addOnCompleteListener(new ReportCompleteListener(this, contextRef, dialogLoading, jsonString));
            } else if (callbackHolder != null && CallbackHolder.getListener(callbackHolder) != null) {
                CallbackHolder.getListener(callbackHolder).onResult(false);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Builds an alphabet "rule" report for lesson in langId. One query with four scalar subqueries
     * always yields a single row. The subqueries read letter media with TypeID 9, rule media with
     * TypeID 11 twice, and lesson media with TypeID 14. A subquery that matches nothing leaves its
     * slot null.
     */
    public void writeRuleReport(Context context, int langId, LessonItem lesson, JSONArray reportArray) {

        int rosettaId = langId;

        ReportManager reportManager = new ReportManager();

        String[] infoS = new String[4];

        int lessonId = lesson.getId();

        String query = "SELECT " +
                "(SELECT Additional2 FROM Media WHERE LanguageID = " + rosettaId + " AND TypeID = 9 AND MediaID = " + lesson.getLetterId() + ") AS Additional2, " +
                "(SELECT Additional1 FROM Media WHERE LanguageID = " + rosettaId + " AND TypeID = 11 AND MediaID = " + lesson.getRuleId() + ") AS Additional1, " +
                "(SELECT InfoS1 FROM Media WHERE LanguageID = " + rosettaId + " AND TypeID = 11 AND MediaID = " + lesson.getRuleId() + ") AS InfoS1, " +
                "(SELECT InfoS2 FROM Media WHERE LanguageID = " + rosettaId + " AND TypeID = 14 AND MediaID = " + lesson.getId() + ") AS InfoS2";

        Cursor cursor = AlphabetDatabase.getInstance(context).rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Columns are found by the aliases given in the query. The order in infoS is
                // Additional2, Additional1, InfoS1, InfoS2, which the course fields below rely on.
                infoS[0] = cursor.getString(cursor.getColumnIndex("Additional2"));
                infoS[1] = cursor.getString(cursor.getColumnIndex("Additional1"));
                infoS[2] = cursor.getString(cursor.getColumnIndex("InfoS1"));
                infoS[3] = cursor.getString(cursor.getColumnIndex("InfoS2"));
            }
            cursor.close();
        }


        try {
            // Nothing is sent for a null or empty reportArray. The letter text comes from
            // loadInfoText, which uses the stored language and getContext(), not langId and the
            // context argument.
            if (reportArray != null && reportArray.length() > 0) {
                JSONObject report = new JSONObject();
                report.put("what", reportManager.getCourseTypeName(5));
                report.put("items", reportArray);

                String infoText = loadInfoText(getContext(), lesson.getLetterId());


                JSONObject course = new JSONObject();
                course.put("language_id", rosettaId);
                course.put("letter", infoText);

                course.put("transcription", lesson.getTranscription());

                // Null values from the query are passed to put, which in the platform's org.json
                // removes the key, so missing rule texts are left out of the payload.
                course.put("rule_description", infoS[0]);

                course.put("rule", infoS[1]);
                course.put("rule_formula", infoS[2]);

                course.put("word", lesson.getWord());
                course.put("word_formula", infoS[3]);
                course.put("word_transcription", lesson.getWordTranscription());

                course.put("type", "rule");

                JSONObject jsonData = new JSONObject();
                jsonData.put("project", "alphabet");
                jsonData.put("db_id", lesson.getId());
                jsonData.put("course", course);
                jsonData.put("report", report);

                String jsonString = jsonData.toString();

                sendReport(context, jsonData.toString());
            }


        } catch (JSONException e) {

        }
    }


    /**
     * courseType selects the "what" name. Nothing is sent for an empty or null array, or when
     * buildReportJson fails.
     */
    public void writeUnitReport(Context context, int studyType, PhraseEntry entry, int courseType, JSONArray reportArray) {

        ReportManager reportManager = new ReportManager();


        try {
            if (reportArray != null && reportArray.length() > 0) {
                JSONObject report = new JSONObject();
                report.put("what", reportManager.getCourseTypeName(courseType));
                report.put("items", reportArray);


                JSONObject jsonData = buildReportJson(studyType, entry.getId(), false);

                if (jsonData != null) {
                    jsonData.put("report", report);
                    String jsonString = jsonData.toString();

                    sendReport(context, jsonString);
                }
            }


        } catch (JSONException e) {
            Log.e("ekuyjebrvrver", "error writeUnitReport: " + e.getMessage());
        }

    }


    public interface OnActionListener {
        void onAction();
    }

    public interface OnResultListener {
        void onResult(boolean status);
    }

    /**
     * The static accessors read the holder's field directly, so callers must check that the holder
     * is non-null first, as every call site here does.
     */
    public static class CallbackHolder {
        public OnActionListener callback;
        public OnResultListener listener;

        public static OnResultListener getListener(CallbackHolder holder) {
            return holder.listener;
        }

        public static void setListener(CallbackHolder holder, OnResultListener listener) {
            holder.listener = listener;
        }

    }

}
