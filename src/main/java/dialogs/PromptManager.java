/*
 * Decides which of many one-off prompts, offers and mini-game sheets to show on the main screen,
 * and keeps them from stacking. Each show method reads its gates from preferences, level
 * databases, billing status or remote config. When the gates pass, it builds the dialog, stores it
 * in its own field and puts the dialog's Refresher handle into activeDialog. The dialog's
 * callbacks later reset those fields. canShowPrompt and hasActivePrompt read that shared state as
 * the busy test, and dismissActive forwards to the stored handle. Several gates are one-shot: the
 * method writes a preference before showing, so the same prompt is not offered again.
 */
package dialogs;



import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.functions.FirebaseFunctions;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.billing.GameProgress;
import app.billing.ProgressCalculator;
import app.challenge.AdOfferDialog;
import app.challenge.AdSheet;
import app.challenge.FragmentDialog;
import events.GameEvent;
import app.config.ReverseTrialConfig;
import lessons.LessonInfo;
import app.media.CloudSession;
import app.media.RemoteConfigReader;
import app.notify.SubscriptionManager;
import app.progress.model.LevelSession;
import app.res2.AnimIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.StringIds;
import app.storage.CoursesDatabase;
import app.storage.LevelsDatabase;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ProductPurchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import endgame.AdGiftFragment;
import endgame.ShakeOfferFragment;
import game.findpairs.CardList;
import game.findpairs.FindPairsFragment;
import game.findpairs.WordLoader;
import game.findpairs.WordPairsHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Holds one nullable field per prompt kind plus the single activeDialog slot. All of them are
 * plain fields changed from UI callbacks with no locking, so the methods are meant to be called
 * from the thread that owns the dialogs.
 */
public class PromptManager {

    /** True while the ad-shake offer fragment is shown. */
    public boolean offerShown = false;

    /**
     * Each of these fields is non-null from the moment its show method creates the dialog until
     * that dialog's callback resets it. hasActivePrompt reads most of them to decide whether the
     * screen is busy.
     */
    public ResultDialog tutorialPrompt;
    public ConfirmDialog2 upgradePrompt;
    public PremiumOfferDialog interstitial;
    public InfoDialog offerDialog;
    public OptionsDialog rateDialog;

    /** Handle of the dialog currently on screen; null when none is shown. */
    public Refresher activeDialog;

    public MessageDialog infoDialog;
    public FamilyInfoDialog feedbackDialog;
    public PointsDialog shareDialog;
    public MessageDialog2 confirmDialog;
    public OptionsDialog2 surveyDialog;
    public PointsDialog2 supportPrompt;

    /**
     * Set only when the word loader delivers cards, not when showFindPairs is called. It is reset
     * when the pairs dialog closes or the game fragment finishes.
     */
    public WordPairsHelper wordPairsHelper;
    public FragmentDialog fragmentDialog;

    public AdSheet adSheet;
    /**
     * Created before the reverse-trial server call is made, so hasActivePrompt already reports
     * busy while that call is pending.
     */
    public ScoreDialog trialGate;

    // ======================================================================
    //  Prompt methods. Each dismiss callback clears activeDialog and
    //  the dialog's own field.
    // ======================================================================

    public void showTutorial(final Context context) {
        // Gives up when there is no context, another dialog holds activeDialog, or the
        // dialog-priority preference is on.
        if (!canShowPrompt(context)) return;
        if (!AppPreferences.isUserLevelsAvailable(context)) return;

        // Count newly available levels per app; show only when one of them has any.
        int alphaNew = queryLevelDifference(context, 1);
        // App ids 2 and 3 select the words and phrases tables in queryLevelDifference; 1 selects
        // the alphabet.
        int wordsNew = queryLevelDifference(context, 2);
        int phrasesNew = queryLevelDifference(context, 3);

        // The prompt needs at least one positive count; for example 0, -2 and 0 return here, while
        // 0, 3 and 0 show the dialog.
        if (alphaNew <= 0 && wordsNew <= 0 && phrasesNew <= 0) return;

        tutorialPrompt = new ResultDialog(context, alphaNew, wordsNew, phrasesNew);
        tutorialPrompt.show(true);
        // The handle is taken after show, so canShowPrompt reports busy from here until onAction
        // runs.
        activeDialog = tutorialPrompt.createCallback();
        tutorialPrompt.setCallback(new ResultDialog.Callback() {
            @Override
            public void onAction() {
                activeDialog = null;
                tutorialPrompt = null;
            }
        });
    }

    /**
     * Shows the offer dialog once three days have passed since the trial
     * dialog was shown, and only when {@code canOverride} is set.
     */
    public void showOfferDialog(final Context context, boolean canOverride) {
        if (!canShowPrompt(context)) return;

        // A cycle value of 2 is written below when the dialog is shown, so this check makes the
        // offer appear at most once.
        int cycle = AppPreferences.getShareAndEarnDialogCycle(context);
        if (cycle == 2) return;

        long shownAt = AppPreferences.getTrialDialogShowedTime(context);
        // 259200000 ms is 3 × 24 × 3600 × 1000, three days. A non-positive stored time means the
        // trial dialog was never recorded, so the cooldown cannot pass. Example: shown at T and
        // now T + 2 days gives 172800000, which is not greater, so the method returns.
        boolean cooldownPassed = shownAt > 0
                && (AppUtils.getCurrentTime() - shownAt) > 259200000L;

        // Both conditions must hold; canOverride alone does not skip the three-day wait.
        if (!canOverride || !cooldownPassed) return;

        AppPreferences.setShareAndEarnDialogCycle(context, 2);
        offerDialog = new InfoDialog(context);
        offerDialog.showContent();
        activeDialog = offerDialog.createReopenTask();
        // Both buttons release the slot; the negative button also posts GameEvent 19 on the
        // default EventBus for other listeners to react to.
        offerDialog.setCallback(new InfoDialog.Callback2() {
            @Override
            public boolean onPositive() {
                activeDialog = null;
                offerDialog = null;
                return false;
            }

            @Override
            public boolean onNegative() {
                activeDialog = null;
                offerDialog = null;
                org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(19));
                return false;
            }
        });
    }

    /**
     * Shows the rate-the-app prompt once at least one day has passed since
     * the stored first-open time. Any answer clears that time.
     *
     * @param userInitiated when true, only clears the stored time.
     */
    public void showRateDialog(final Context context, boolean userInitiated) {

        if (!canShowPrompt(context)) return;

        // -1 is the cleared marker for this timestamp; any non-positive value is treated as "no
        // pending rate prompt" below.
        long firstOpen = AppPreferences.getFirstOpenAppTimestamp(context);
        if (userInitiated) {
            // A user-opened rating counts as answered, so the pending time is cleared without
            // showing anything, and only if it is not already cleared.
            if (firstOpen != -1L)
                AppPreferences.setFirstOpenAppTimestamp(context, -1L);
            return;
        }

        if (firstOpen <= 0L) return;

        // Integer division truncates to whole days. Example: 47 hours is 169200000 ms, which
        // divided by 86400000 gives 1 and passes. 23 hours gives 0 and nothing is shown.
        int daysSince = (int) ((AppUtils.getCurrentTime() - firstOpen) / 86400000L);
        if (daysSince >= 1) {
            rateDialog = new OptionsDialog(context);
            rateDialog.show(true);
            activeDialog = rateDialog.createRefresher();
            // All three answers write -1 to the first-open time, so the prompt is not offered
            // again until that time is set anew. Only onDecline resets activeDialog and rateDialog
            // here. onNeutral also opens feedback when the context is the main activity.
            rateDialog.setCallback(new OptionsDialog.OptionsCallback() {
                @Override
                public boolean onConfirm() {
                    AppPreferences.setFirstOpenAppTimestamp(context, -1L);
                    return false;
                }

                @Override
                public boolean onDecline() {
                    activeDialog = null;
                    rateDialog = null;
                    AppPreferences.setFirstOpenAppTimestamp(context, -1L);
                    return false;
                }

                @Override
                public boolean onNeutral() {
                    AppPreferences.setFirstOpenAppTimestamp(context, -1L);
                    if (context instanceof MainActivity)
                        ((MainActivity) context).openFeedback(true);
                    return false;
                }
            });
        }
    }

    public void showConfirmDialog(Context context) {
        // Unlike most prompts here, this one is gated by the referral check and sign-in state
        // rather than by canShowPrompt.
        if (!new CloudSession().canOfferReferral(context)) return;
        // The cast requires the context to be an AuthOnboardingActivity; any other context throws
        // ClassCastException.
        if (((AuthOnboardingActivity) context).isUserSignedIn()) return;

        // The reward text is passed as the format argument to both the title and the message
        // strings.
        String reward = new RemoteConfigReader().getReferrerReward(context);
        confirmDialog = new MessageDialog2(context);
        confirmDialog.showWithImage(
                context.getResources().getString(StringIds.referralTitle, reward),
                context.getResources().getString(StringIds.referralMessage, reward),
                context.getResources().getString(StringIds.referralAccept),
                context.getResources().getString(StringIds.referralDecline),
                true,
                DrawableIds.referralImage);

        activeDialog = confirmDialog.createReopenCallback();
        // The secondary choice also posts GameEvent 18 on the default EventBus after releasing the
        // slot.
        confirmDialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
            @Override
            public boolean onPrimary() {
                activeDialog = null;
                confirmDialog = null;
                return false;
            }

            @Override
            public boolean onSecondary() {
                activeDialog = null;
                confirmDialog = null;
                org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(18));
                return false;
            }
        });
    }

    public void showFeedbackOrInfo(final Context context, boolean cloudServe) {

        CloudSession session = new CloudSession();

        // The family-info branch needs both stored family info and a signed-in user. Otherwise the
        // pending session status is handled instead.
        if (session.hasFamilyInfo(context) && ((AuthOnboardingActivity) context).isUserSignedIn()) {
            // cloudServe lets the family dialog bypass canShowPrompt, so it can open even when
            // another dialog holds the slot.
            if (cloudServe || canShowPrompt(context)) {
                feedbackDialog = new FamilyInfoDialog(context);
                feedbackDialog.show(true);
                activeDialog = feedbackDialog.createRefresher();
                feedbackDialog.setCallback(new FamilyInfoDialog.ActionCallback() {
                    @Override
                    public void onAction() {
                        activeDialog = null;
                        feedbackDialog = null;
                    }
                });
            }
        } else {
            // -1 means no pending status, which returns before the status is marked.
            int statusId = session.getPendingStatus(context);
            if (statusId == -1) return;
            if (!canShowPrompt(context)) return;

            // The status is marked shown before its text is chosen. A pending code other than 2, 4
            // or 5 is therefore consumed without any dialog.
            session.markStatusShown(context);

            Resources res = context.getResources();
            String title = res.getString(StringIds.sessionNoticeTitle);
            String body = null;

            switch (statusId) {
                case 2:
                    body = res.getString(StringIds.sessionNoticeCode2);
                    break;
                case 4:
                    body = res.getString(StringIds.sessionNoticeCode4);
                    break;
                case 5:
                    body = res.getString(StringIds.sessionNoticeCode5);
                    break;
            }

            if (body != null) {
                infoDialog = new MessageDialog();
                infoDialog.showTitledMessage(context, title, body);
                activeDialog = infoDialog.createRefresher();
                infoDialog.setCloseListener(new MessageDialog.CloseListener() {
                    @Override
                    public void onClose() {
                        activeDialog = null;
                        infoDialog = null;
                    }
                });
            }
        }
    }

    public void showShareDialog(final Context context) {
        // Nothing to report until at least one referral has been recorded.
        if (AppPreferences.getReferredCount(context) <= 0) return;
        if (!canShowPrompt(context)) return;

        shareDialog = new PointsDialog(context);
        shareDialog.show(true);
        activeDialog = shareDialog.createRetryCallback();
        shareDialog.setCallback(new PointsDialog.ResultCallback() {
            @Override
            public void onResult() {
                activeDialog = null;
                shareDialog = null;
            }
        });
    }

    public void showAdShakeOffer(final Context context) {
        // The sheet is added to the main activity's fragment container, so any other context is
        // ignored.
        if (!(context instanceof MainActivity)) return;

        MainActivity activity = (MainActivity) context;
        // Uses hasActivePrompt rather than canShowPrompt, so the dialog-priority preference does
        // not block this sheet.
        if (activity.isDestroyed() || activity.isFinishing() || hasActivePrompt()) return;

        SubscriptionManager billing =
                new SubscriptionManager(context);

        int offerType = billing.getOfferType(context);
        ProductPurchase.OfferHolder product =
                billing.resolveOfferProduct(context);

        // A null product means billing has no offer to present, so nothing is shown.
        if (product == null) return;

        int nowDays = AppUtils.getTodayDayNumber();
        int shownDays = AppPreferences.getShakeShowDay(context, offerType);
        // Day numbers are whole days. Example: shown on day 100 and today is day 100 gives 0 and
        // returns; on day 101 it gives 1 and passes.
        boolean cooldownPassed = (nowDays - shownDays) >= 1;
        if (!cooldownPassed) return;

        ShakeOfferFragment sheet = new ShakeOfferFragment();
        Bundle args = new Bundle();
        args.putSerializable("product", product);
        args.putInt("category", offerType);
        sheet.setArguments(args);

        FragmentManager fm = activity.getSupportFragmentManager();
        // Adding a fragment with commit after the state is saved throws IllegalStateException, so
        // the sheet is skipped instead.
        if (fm.isStateSaved()) return;

        // Set before the commit so hasActivePrompt reports busy at once; the dismiss callback
        // resets it.
        offerShown = true;
        FragmentTransaction tx = fm.beginTransaction();
        // Enter and exit animations are mirrored for right-to-left languages.
        tx.setCustomAnimations(
                AppUtils.isRtlLanguage(context) ? AnimIds.enterRtl : AnimIds.enterLtr,
                AppUtils.isRtlLanguage(context) ? AnimIds.exitRtl : AnimIds.exitLtr
        );
        tx.add(ResourceIds.fragmentContainer, sheet, "AdShakeOfferFragment").commit();

        sheet.setDismissCallback(new ShakeOfferFragment.DismissCallback() {
            @Override
            public void onDismiss() {
                activeDialog = null;
                offerShown = false;
            }
        });
    }

    /**
     * Shows the premium offer dialog, after a short delay when
     * {@code interstitialMode} is set, once at least 50 steps are completed,
     * the subscription state is 7 and the hot offer is enabled.
     */
    public void showInterstitial(final Context context, final boolean interstitialMode) {
        // Ends early for subscription star states 0 and 3, and for state 1 with 12 or more hints.
        if (!isEligibleForPrompt(context)) return;

        AppUtils.getCurrentTime();
        ProgressCalculator calculator =
                new ProgressCalculator();
        int stepsCompleted = calculator.getCompletedSteps(context);
        SubscriptionManager billing =
                new SubscriptionManager(context);
        billing.getSubscriptionState();
        AppPreferences.isHotOfferEnabled(context);

        // All three gates must pass. Example: 49 completed steps stops here even when the state is
        // 7 and the hot offer is on.
        if (stepsCompleted < 50) return;
        if (billing.getSubscriptionState() != 7) return;
        if (!AppPreferences.isHotOfferEnabled(context)) return;

        // The hot-offer flag is turned off before the delay, so a second call cannot schedule a
        // second dialog.
        AppPreferences.setHotOfferState(context, false);

        // The 1500 ms delay applies only in interstitial mode; otherwise the runnable is posted
        // with no delay.
        long delayMs = (interstitialMode)
                ? 1500L
                : 0L;
        // The no-argument Handler posts to the Looper of the calling thread, so this must be
        // called from a thread that has one, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The consume listener is attached before showOffer so the dialog can report back
                // as soon as it is visible.
                interstitial = new PremiumOfferDialog(context);
                interstitial.setConsumeListener(
                        new PremiumOfferDialog.ConsumeListener() {
                            @Override
                            public boolean consume() {
                                activeDialog = null;
                                interstitial = null;
                                return false;
                            }
                        });
                interstitial.showOffer(interstitialMode);
                // activeDialog is only assigned when the runnable runs. During the delay,
                // canShowPrompt still lets other prompts through.
                activeDialog = interstitial.createRefresher();
            }
        }, delayMs);
    }

    public void showInfoDialog(final Context context) {
        // Two pending counts; both are inserted into the message text below.
        int[] pending = AppPreferences.getPurchaseHintInform(context);
        if (pending[0] <= 0 && pending[1] <= 0) return;

        // The counts are reset before the dialog opens, so each set of counts is reported once.
        AppPreferences.resetPurchaseHintInform(context);
        infoDialog = new MessageDialog();
        String title   = context.getString(StringIds.purchaseHintTitle);
        String message = context.getString(StringIds.purchaseHintMessage,
                String.valueOf(pending[0]), String.valueOf(pending[1]));
        infoDialog.showTitledMessage(context, title, message);
        activeDialog = infoDialog.createRefresher();
        infoDialog.setCloseListener(new MessageDialog.CloseListener() {
            @Override
            public void onClose() {
                activeDialog = null;
                infoDialog = null;
            }
        });
    }

    // ======================================================================
    //  Internal helpers
    // ======================================================================

    public final boolean canShowPrompt(Context context) {
        // A null context means no prompt. A held activeDialog or the priority preference also
        // blocks every prompt that goes through this check.
        if (context == null) return false;
        if (activeDialog != null) return false;
        return !AppPreferences.isDialogPriorityState(context);
    }

    /**
     * Returns how many levels of the given app (1 alphabet, 2 words,
     * 3 phrases) lie beyond the user's current level, or 0 when that
     * cannot be determined.
     */
    public final int queryLevelDifference(Context context, int appId) {
        if (context == null) return 0;

        int current;
        int total;

        try {
            // Two different language ids are read. dictLang selects the translation rows and
            // source descriptors; rowsLang selects the audio rows, the alphabet row and the target
            // descriptors.
            int dictLang = AppUtils.getLanguageId(context);
            int rowsLang = AppUtils.getOrCreateStoredValue(context);
            LevelsDatabase levelsDb  = LevelsDatabase.getInstance(context);
            CoursesDatabase coursesDb = CoursesDatabase.getInstance(context);

            if (appId == 1) {
                String sql = "Select available from Alphabet_Levels_Info where language_id = " + rowsLang;
                Cursor c = levelsDb.rawQuery(sql);
                // -1 marks "no alphabet row", which the final check turns into 0.
                current = -1;
                if (c != null) {
                    if (c.getCount() > 0) { c.moveToFirst(); current = c.getInt(0); }
                    c.close();
                }
                // The alphabet counts as one level once a descriptor exists for the language
                total = AppUtils.hasDescriptorForLanguage(context, rowsLang) ? 1 : 0;
            } else {
                String sqlOrigin, sqlTarget;
                // Any appId other than 1 and 2 takes the phrases tables.
                if (appId == 2) {
                    sqlOrigin = "Select translation_level from Words_Levels_Info where language_id = " + dictLang;
                    sqlTarget = "Select audio_level from Words_Levels_Info where language_id = "       + rowsLang;
                } else {
                    sqlOrigin = "Select translation_level from Phrases_Levels_Info where language_id = " + dictLang;
                    sqlTarget = "Select audio_level from Phrases_Levels_Info where language_id = "       + rowsLang;
                }

                Cursor origin = levelsDb.rawQuery(sqlOrigin);
                int trans = 0;
                if (origin != null) { if (origin.getCount() > 0) { origin.moveToFirst(); trans = origin.getInt(0); } origin.close(); }

                Cursor target = levelsDb.rawQuery(sqlTarget);
                int audio = 0;
                if (target != null) { if (target.getCount() > 0) { target.moveToFirst(); audio = target.getInt(0); } target.close(); }

                // The usable level is the lower of the two progress levels; for example
                // translation 5 and audio 3 give 3.
                current = Math.min(trans, audio);

                // Total unlocked level; a missing descriptor row keeps the level read above
                String sqlSrc = "Select ParamID1 from LanguageDescriptors where AppID = " + appId
                        + " and DescriptorID = 1 and LanguageID = " + dictLang;
                String sqlDst = "Select ParamID2 from LanguageDescriptors where AppID = " + appId
                        + " and DescriptorID = 1 and LanguageID = " + rowsLang;

                // When a descriptor row is missing, the total falls back to the level already
                // read, which yields a difference of zero for that side.
                int totalSrc = trans, totalDst = audio;

                Cursor cs = coursesDb.rawQuery(sqlSrc);
                if (cs != null) { if (cs.getCount() > 0) { cs.moveToFirst(); totalSrc = cs.getInt(0); } cs.close(); }

                Cursor cd = coursesDb.rawQuery(sqlDst);
                if (cd != null) { if (cd.getCount() > 0) { cd.moveToFirst(); totalDst = cd.getInt(0); } cd.close(); }

                // Example: descriptor totals 10 and 8 give 8; with current 3 the method returns 5.
                // For the alphabet, total is only 0 or 1, so the result is 1 when current is 0.
                total = Math.min(totalSrc, totalDst);
            }
        } catch (Exception ignored) {
            // Query failure treated as unavailable level
            return 0;
        }

        // The result is negative when current is above total; showTutorial treats any value of 0
        // or less as "nothing new".
        if (current == -1 || total <= 0) return 0;

        return total - current;
    }

    /**
     * Reports busy from the per-prompt fields and offerShown rather than from activeDialog. A
     * dialog counts here from the time its field is set.
     */
    public boolean hasActivePrompt() {
        return rateDialog    != null
                || interstitial != null
                || offerDialog  != null
                || tutorialPrompt  != null
                || upgradePrompt   != null
                || supportPrompt   != null
                || feedbackDialog  != null
                || shareDialog     != null
                || infoDialog      != null
                || surveyDialog    != null
                || fragmentDialog  != null
                || adSheet         != null
                || wordPairsHelper != null
                || offerShown
                || trialGate       != null;

    }

    /**
     * Used as the survey dialog's close callback and releases that dialog's slot.
     */
    public final void clearActiveDialog() {
        activeDialog = null;
        surveyDialog = null;
    }

    public void showReverseTrial(final Context context) {
        hasActivePrompt();
        // The gift fragment and the sheets below need a signed-in user on a live main activity. A
        // destroyed or finishing activity skips the offer.
        if (!(context instanceof MainActivity)) return;
        if (!((AuthOnboardingActivity) context).isUserSignedIn()) return;
        if (((MainActivity) context).isDestroyed() || ((MainActivity) context).isFinishing()) return;
        if (hasActivePrompt()) return;

        RemoteConfigReader remoteConfigReader =
                new RemoteConfigReader();

        // The remote config supplies the show flag, the day threshold and whether earlier
        // subscribers qualify.
        ReverseTrialConfig config = remoteConfigReader.getReverseTrialOffer(context);

        boolean available = config.show;
        boolean startDay = AppPreferences.isRevertTrialState(context);
        if (!config.show) return;
        // The stored revert-trial state must still be on; it is turned off below once the server
        // answers with data.
        if (!AppPreferences.isRevertTrialState(context)) return;

        // toDays rounds down: 47 hours since first start counts as 1 day against config.afterDays.
        long msDiff = AppUtils.getCurrentTime() - AppPreferences.getFirstStartAppTimestamp(context);
        long days   = TimeUnit.MILLISECONDS.toDays(msDiff);

        // Example: afterDays 2 with 47 hours elapsed gives 1 day, so the method returns.
        if (days < config.afterDays) return;
        // When the config excludes previous subscribers, the user must not already hold the named
        // subscription product with its free-trial plan.
        if (!config.subscribedPreviously && !AppPreferences.isNotInPurchases(context, "com.fel.one.subscription", "freetrial")) return;

        app.billing.SubscriptionManager statusStore =
                app.billing.SubscriptionManager.getInstance(context);

        LevelSession snapshot = statusStore.getCachedStatus(AppUtils.getOrCreateStoredValue(context));
        // A cached status with 1 star stops the offer.
        if (snapshot.getStars() == 1) return;

        trialGate = new ScoreDialog();

        // The callable name depends on whether this is a dev build; the call takes no payload.
        FirebaseFunctions.getInstance().getHttpsCallable(AppUtils.isDevBuild(context) ? "reverseTrialAwardDev" : "reverseTrialAward").call()
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.getMessage();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        // A failed call releases trialGate and activeDialog so other prompts can
                        // open again, and leaves the revert-trial state on for a later attempt.
                        if (!task.isSuccessful()) {
                            Objects.toString(task.getException());

                            activeDialog = null;
                            trialGate = null;
                            return;
                        }

                        // A missing result or missing data is handled like a failure and releases
                        // the same fields.
                        if (task.getResult() == null || ((HttpsCallableResult) task.getResult()).getData() == null) {
                            activeDialog = null;
                            trialGate = null;
                            return;
                        }

                        ((HttpsCallableResult) task.getResult()).getData().toString();

                        // Only a Boolean true from the server counts as granted. The state is
                        // turned off, the gate dialog opens and takes the slot, and its action
                        // opens the gift fragment.
                        if (((HttpsCallableResult) task.getResult()).getData() instanceof Boolean
                                && (Boolean) ((HttpsCallableResult) task.getResult()).getData()) {
                            AppPreferences.setRevertTrialState(context, false);
                            trialGate.showDialog(context);
                            activeDialog = trialGate.createFactory();
                            trialGate.setListener(new ScoreDialog.ActionCallback() {
                                @Override
                                public void onAction() {
                                    showGiftDialog(context);
                                }
                            });
                            return;
                        }

                        // Any other data also turns the revert-trial state off, so the offer is
                        // not requested again.
                        AppPreferences.setRevertTrialState(context, false);

                        HashMap result = (HashMap) ((HttpsCallableResult) task.getResult()).getData();

                        // The server may return an error map with a code and a message, which are
                        // read here.
                        if (result.containsKey("error")) {
                            HashMap errorMap = (HashMap) result.get("error");
                            if (errorMap.containsKey("code")) {
                                ((Integer) errorMap.get("code")).intValue();
                                Objects.toString(errorMap.get("message"));
                            }
                        }
                    }

                    // Adds the gift fragment to the main container only when the fragment manager
                    // state is not saved.
                    public final void showGiftDialog(Context context) {
                        AdGiftFragment giftFragment = new AdGiftFragment();
                        FragmentManager supportFragmentManager = ((MainActivity) context).getSupportFragmentManager();
                        if (!supportFragmentManager.isStateSaved()) {
                            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(AppUtils.isRtlLanguage(context) ? AnimIds.enterRtl : AnimIds.enterLtr, AppUtils.isRtlLanguage(context) ? AnimIds.exitRtl : AnimIds.exitLtr);
                            fragmentTransaction.add(ResourceIds.fragmentContainer, giftFragment, "AdGift3DaysFragment").commitAllowingStateLoss();
                            // Closing the gift fragment releases trialGate and activeDialog
                            // through clearGiftState.
                            giftFragment.setCloseListener(() -> clearGiftState());
                        }
                    }

                    public final void clearGiftState() {
                        activeDialog = null;
                        trialGate = null;
                    }
                });
    }

    public void showFindPairs(final Context context) {

        // Checked again when the cards are delivered, since another prompt may hold the screen by
        // then.
        if (hasActivePrompt()) return;

        final WordLoader helper = new WordLoader(context);
        // The listener is set before buildCards so the cards are not delivered to a missing
        // listener.
        helper.setListener(new WordLoader.WordsListener() {
            @Override
            public void onCardsReady(ArrayList cards) {
                // A null card list means no game is offered.
                if (cards == null) return;
                if (hasActivePrompt()) return;

                wordPairsHelper = new WordPairsHelper(context);
                wordPairsHelper.setCards(cards);
                activeDialog = wordPairsHelper.createRefresher();
                wordPairsHelper.setListener(new WordPairsHelper.Listener() {
                    @Override
                    public void onClosed() {
                        activeDialog = null;
                        wordPairsHelper = null;
                    }

                    @Override
                    public void onPlay() {
                        // Requires a FragmentActivity context; a finishing or destroyed activity
                        // skips the game.
                        FragmentActivity activity = (FragmentActivity) context;
                        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

                        FindPairsFragment fragment = new FindPairsFragment();

                        Bundle args = new Bundle();
                        // The card list is wrapped in a CardList so it can travel as a
                        // serializable fragment argument.
                        args.putSerializable("list", new CardList(cards));
                        fragment.setArguments(args);

                        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(AppUtils.isRtlLanguage(context) ? AnimIds.enterRtl : AnimIds.enterLtr, AppUtils.isRtlLanguage(context) ? AnimIds.exitRtl : AnimIds.exitLtr);
                        fragmentTransaction.add(ResourceIds.fragmentContainer, fragment, "FindPairsFragment").commit();

                        // Finishing the game releases both the slot and wordPairsHelper, the same
                        // as closing the dialog.
                        fragment.setCompletionListener(new FindPairsFragment.OnFinishListener() {
                            @Override
                            public void onFinished() {
                                activeDialog = null;
                                wordPairsHelper = null;
                            }
                        });
                    }
                });
            }
        });

        helper.buildCards(context, false);
    }

    public void showAdSheet(final Context context) {

        if (context == null) return;
        // The sheet opens only while the animations preference is on, and does not go through
        // canShowPrompt.
        if (!AppPreferences.isAnimationsEnabled(context)) return;

        adSheet = new AdSheet(context);
        adSheet.show();
        activeDialog = adSheet.createRefresher();

        adSheet.setListener(new AdSheet.Listener() {
            @Override
            public void onClosed() {
                activeDialog = null;
                adSheet = null;
            }

            @Override
            public void onContinue() {
                activeDialog = null;
                adSheet = null;
                if (context instanceof MainActivity) {
                    // Continue opens the follow-up ad offer dialog, but only from the main
                    // activity.
                    new AdOfferDialog().showIn(((MainActivity) context).getSupportFragmentManager());
                }
            }
        });
    }

    public void showFragmentDialog(final Context context) {

        if (context == null) return;
        if (!AppPreferences.isAnimationsEnabled(context)) return;

        fragmentDialog = new FragmentDialog();
        // The cast requires a MainActivity context. The argument 1 is passed through to the sheet.
        fragmentDialog.showSheet(((MainActivity) context).getSupportFragmentManager(), 1);

        fragmentDialog.setListener(new FragmentDialog.Listener() {
            @Override
            public void onClosed() {
                activeDialog = null;
                fragmentDialog = null;
            }

            @Override
            public void onContinue() {
                activeDialog = null;
                fragmentDialog = null;
                ((MainActivity) context).openChallenge();
            }
        });

        // Refreshing closes the current sheet and shows it again
        activeDialog = new Refresher() {
            @Override
            public void refresh() {
                // Only a sheet still attached to its fragment manager is closed; the field is
                // cleared in either case before the sheet is shown again.
                if (fragmentDialog != null && fragmentDialog.isAdded()) {
                    fragmentDialog.close();
                }
                fragmentDialog = null;
                showFragmentDialog(context);
            }
        };
    }

    public void showSurveyPrompt(Context context) {
        if (!canShowPrompt(context)) return;
        // Skipped whenever review mode is available.
        if (AppUtils.isReviewModeAvailable(context)) return;

        int lang = AppUtils.getOrCreateStoredValue(context);
        boolean subActive = app.billing.SubscriptionManager.getInstance(context).isCurrentStatusActive(lang);

        // Needs the last-seen day to be today and the level-warning session flag to be on.
        if (!AppPreferences.isTodayLastSeen(context) || !AppPreferences.isLevelWarningSession(context)) return;

        GameProgress progress = new GameProgress(context);
        boolean level2 = progress.isLevelDone(2);
        boolean level3 = progress.isLevelDone(3);

        // No signed-in user counts as not anonymous here; only an anonymous account blocks the
        // prompt.
        boolean notAnon;
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            notAnon = !FirebaseAuth.getInstance().getCurrentUser().isAnonymous();
        } else {
            notAnon = true;
        }

        // Shown only to users with an active subscription who have not finished level 2 or 3 and
        // are not anonymous.
        if (!subActive || level2 || level3 || !notAnon) return;

        // The session flag is turned off before showing, so the survey appears once per session
        // flag.
        AppPreferences.setLevelWarningSessionOff(context);
        surveyDialog = new OptionsDialog2(context);
        surveyDialog.show(true);
        activeDialog = surveyDialog.createCallback();
        surveyDialog.setCallback(() -> clearActiveDialog());
    }

    public boolean showUpgradePrompt(Context context, boolean rateCycle) {

        // Returns true only when the dialog is actually shown, so callers can tell whether the
        // slot was taken.
        if (!canShowPrompt(context)) return false;

        if (AppPreferences.isRateAppState(context)) return false;

        ProgressCalculator calculator =
                new ProgressCalculator();
        int lang = AppUtils.getOrCreateStoredValue(context);
        // Index 1 of the progress totals is the count this prompt is based on.
        int[] lock = calculator.getProgressTotals(context, lang);
        int total = lock[1];

        if (rateCycle) {
            int guard = AppPreferences.getRateAppEarningTotal(context, AppUtils.getOrCreateStoredValue(context));
            // In a rate cycle, the total already earned for this language is subtracted, so only
            // new progress counts.
            total -= guard;
        }

        total = AppUtils.bucketCount(total);
        // The bucketed total is both the dialog value and the key of the "already shown"
        // preference. Each bucket is prompted once, and a zero or negative bucket shows nothing.
        if (total <= 0 || AppPreferences.isRateAppStateFor(context, total)) return false;

        upgradePrompt = new ConfirmDialog2(context, total);
        upgradePrompt.show(true);
        activeDialog = upgradePrompt.createCallback();

        upgradePrompt.setCallback(new ConfirmDialog2.Callback() {
            @Override
            public void onAction() {
                activeDialog = null;
                upgradePrompt = null;
            }
        });

        return true;
    }

    public void showSupportPrompt(Context context) {
        if (!canShowPrompt(context)) return;

        // The stored placement level is passed to the progress check and reset to -1 once the
        // prompt is shown.
        int placement = AppPreferences.getPlacementLevelReady(context);

        int lang = AppUtils.getOrCreateStoredValue(context);
        GameProgress progress = new GameProgress(context);
        LessonInfo minimal = AppUtils.getDefaultCategory(context, 2, lang);
        // Without a default category for app 2 in this language, there is nothing to place.
        if (minimal == null) return;

        try {
            boolean subActive = app.billing.SubscriptionManager.getInstance(context).isCurrentStatusActive(lang);
            int action = progress.getPlacementAction(lang, 2, minimal.getCategoryId(), placement, subActive);

            // Only placement action 2 leads to this prompt.
            if (action != 2) return;

            AppPreferences.setPlacementLevelReady(context, -1);
            supportPrompt = new PointsDialog2(context);
            supportPrompt.showDialog(true);
            activeDialog = supportPrompt.createFactory();

            supportPrompt.setListener(new PointsDialog2.ActionCallback() {
                @Override
                public void onAction() {
                    activeDialog = null;
                    supportPrompt = null;
                }
            });
        } catch (Exception ignored) {
            // Any failure skips the support prompt
        }
    }

    /**
     * What refresh does is decided by the handle each dialog created; activeDialog itself is left
     * unchanged here.
     */
    public void dismissActive() {
        if (activeDialog != null) {
            activeDialog.refresh();
        }
    }

    /**
     * Returns false for status 0 and 3, and for status 1 once its hint
     * count reaches 12.
     */
    public final boolean isEligibleForPrompt(Context context) {
        // Reads the cached subscription status for the stored language id.
        int lang = AppUtils.getOrCreateStoredValue(context);
        app.billing.SubscriptionManager helper =
                app.billing.SubscriptionManager.getInstance(context);
        LevelSession snapshot = helper.getCachedStatus(lang);
        if (snapshot.getStars() == 0) return false;
        // Example: 1 star with 11 hints falls through to the last line and returns true; with 12
        // hints it returns false. Any star value other than 0, 1 or 3 is eligible.
        if (snapshot.getStars() == 1 && snapshot.getHints() >= 12) return false;
        return snapshot.getStars() != 3;
    }



}
