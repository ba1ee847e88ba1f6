/*
 * Runs a promo code entry dialog. It sends the typed code, together with the stored course value,
 * to the Firebase callable function "promocodeActivationV2". The reply is turned into an
 * ActivationResult, either from a "commands" name/value pair or from an "error" code. The input
 * dialog is then closed and a MessageDialog shows the outcome, with EventBus refresh events posted
 * for premium, lifetime and offer results. showDialog must run first, because it creates
 * loadingDialog, codeInput and submitButton, which validateInput and sendPromoCode use. Control
 * flows from the submit button or the keyboard Done key, through validateInput and sendPromoCode,
 * to the asynchronous callback, and then to showResultDialog, either directly or through
 * parseErrorCode.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ProductPurchase;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.billing.SubscriptionManager;
import products.LifetimeProduct;
import events.GameEvent;
import events.ListEvent;
import app.media.TouchFadeListener;
import events.MessageEvent;
import app.model.Slot;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import app.res2.StringIds;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Works through the inherited dialog field and the inherited setupWindow, showWithAnimation and
 * dismissWithAnimation helpers. The constructor only creates the themed Dialog, and all views and
 * listeners are attached later in showDialog.
 */
public class PromoCodeDialog extends BaseDialog
{
    /**
     * The outcome of one activation attempt. INVALID, ALREADY_USED, MANY_REQUESTS and
     * ANOTHER_ERROR come from failures or error codes. The others come from the command name in a
     * successful reply, and OFFER also carries an offer code string.
     */
    public enum ActivationResult
    {
        INVALID,
        ALREADY_USED,
        MANY_REQUESTS,
        ANOTHER_ERROR,
        SUBSCRIBE_ALL,
        SUBSCRIBE_CURRENT,
        SUBSCRIBE_CUSTOM,
        EASY_HINTS,
        SMART_HINTS,
        LIFE_TIME_ALL,
        LIFE_TIME_COURSE,
        OFFER
    }

    /**
     * This is cast to Activity for isFinishing and the window manager, to MainActivity in the
     * subscription branches, and to AuthOnboardingActivity when an offer message closes, so it
     * must be an Activity of the matching type for each branch reached.
     */
    private final Context context;

    /**
     * Stays null until showDialog runs. sendPromoCode and its callback check for null, so without
     * it the request still runs but no loading indicator is shown or cancelled.
     */
    private DelayedDialog loadingDialog;
    /**
     * Both views are looked up in showDialog. validateInput dereferences them directly, so it may
     * only run after showDialog has inflated the layout.
     */
    private EditText codeInput;
    private LinearLayout submitButton;

    public PromoCodeDialog(Context context)
    {
        // Only the Dialog object is built here with the dialog theme. The content view and window
        // feature are set in showDialog, before the dialog is shown.
        this.dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
        this.context = context;
    }

    /**
     * Maps the reply's "error" map to a result and shows the matching message itself. The returned
     * value is only informational. Code 2 gives INVALID, 4 gives ALREADY_USED and 429 gives
     * MANY_REQUESTS. Any other code, a missing "error" key, a null error map or a null code leaves
     * ANOTHER_ERROR, and its generic message is still shown. For example, {"error": {"code": 429}}
     * becomes "429", which parses to 429 and gives MANY_REQUESTS.
     */
    private ActivationResult parseErrorCode(HashMap<String, Object> result)
    {
        ActivationResult activationResult = ActivationResult.ANOTHER_ERROR;
        try
        {
            if (result.containsKey("error"))
            {
                Object errorCodeObject = null;
                HashMap<String, Object> errorObject = ((HashMap<String, Object>) result.get("error"));
                if(errorObject != null)
                    errorCodeObject = errorObject.get("code");
                // The value -1 matches no case, so a missing code falls through the switch and
                // keeps ANOTHER_ERROR.
                int errorCode = -1;
                if(errorCodeObject != null)
                    errorCode = Integer.parseInt(errorCodeObject.toString());
                switch (errorCode)
                {
                    case 2:
                        activationResult = ActivationResult.INVALID;
                        break;
                    case 4:
                        activationResult = ActivationResult.ALREADY_USED;
                        break;
                    case 429:
                        activationResult = ActivationResult.MANY_REQUESTS;
                        break;
                }
            }
            // Runs for every reply that reaches this method without an exception, including those
            // with no "error" key, so the user always gets some message on that path.
            showResultDialog(activationResult, 0,null, null);
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }
        return activationResult;
    }

    /**
     * Closes the input dialog and shows one MessageDialog for the result. appliedCount selects
     * between the single and multiple text, and is also formatted into the text. offerCode is read
     * only for OFFER, and specificCourse only for SUBSCRIBE_CUSTOM. Callers pass 0 and null for
     * the error results, where these arguments are ignored.
     */
    private void showResultDialog(final PromoCodeDialog.ActivationResult result, int appliedCount, String offerCode ,ArrayList<Integer> specificCourse)
    {
        // The dismissal is skipped while the activity is finishing. The switch below still runs,
        // so the message dialogs are still created in that case.
        if (!((Activity) context).isFinishing())
            dismissWithAnimation();

        switch (result)
        {
            case INVALID:
                MessageDialog invalid = new MessageDialog();
                invalid.show(context, context.getString(StringIds.promoCodeTitle), context.getString(StringIds.promoCodeInvalid));
                break;
            case ALREADY_USED:
                MessageDialog used = new MessageDialog();
                used.show(context, context.getString(StringIds.promoCodeTitle), context.getString(StringIds.promoCodeAlreadyUsed));
                break;
            case MANY_REQUESTS:
                MessageDialog many = new MessageDialog();
                many.show(context, context.getString(StringIds.promoCodeTitle), context.getString(StringIds.promoCodeTooManyRequests));
                break;
            case ANOTHER_ERROR:
                MessageDialog error = new MessageDialog();
                error.show(context, context.getString(StringIds.promoCodeTitle), context.getString(StringIds.promoCodeError));
                break;
            // Requires context to be a MainActivity, since onPremiumActivated is called on it
            // before the message. appliedCount of exactly 1 picks the single text. Any other
            // value, including 0, uses the multiple text with the count, so 3 becomes
            // subscribeAllMultiple formatted with "3".
            case SUBSCRIBE_ALL:
                ((MainActivity) context).onPremiumActivated();
                if (appliedCount == 1)
                {
                    MessageDialog success = new MessageDialog();
                    success.show(context, context.getString(StringIds.promoCodeSuccessTitle), context.getString(StringIds.subscribeAllSingle));
                }
                else
                {
                    MessageDialog success = new MessageDialog();
                    success.show(context, context.getString(StringIds.promoCodeSuccessTitle), context.getString(StringIds.subscribeAllMultiple, String.valueOf(appliedCount)));
                }
                // These two events tell subscribers to reload lists and refreshed state after
                // premium was granted. They are posted after the message is shown, not before.
                EventBus.getDefault().post(new ListEvent(1));
                EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH));
                break;
            // Same steps as SUBSCRIBE_ALL but with the course-specific texts. Again, 1 selects the
            // single text and any other count the multiple text.
            case SUBSCRIBE_CURRENT:
                ((MainActivity) context).onPremiumActivated();
                if (appliedCount == 1)
                {
                    MessageDialog success = new MessageDialog();
                    success.show(context, context.getString(StringIds.promoCodeSuccessTitle), context.getString(StringIds.subscribeCourseSingle));
                }
                else
                {
                    MessageDialog success = new MessageDialog();
                    success.show(context, context.getString(StringIds.promoCodeSuccessTitle), context.getString(StringIds.subscribeCourseMultiple, String.valueOf(appliedCount)));
                }
                EventBus.getDefault().post(new ListEvent(1));
                EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH));
                break;
            // A null or empty course list shows nothing at all, and since this dialog was already
            // dismissed above, the user sees no message. sendPromoCode passes null here when the
            // custom value lacks exactly one colon.
            case SUBSCRIBE_CUSTOM:
                if(specificCourse != null && !specificCourse.isEmpty())
                {
                    // This is the same stored value that sendPromoCode sent as course_id. Premium
                    // is only activated when a course in the code equals it.
                    int currentCourse = AppUtils.getOrCreateStoredValue(context);
                    String courses = "";
                    for(int i=0; i < specificCourse.size(); i++)
                    {
                        int courseFromCode = specificCourse.get(i);
                        // Each matching entry activates premium and posts the refresh events
                        // again. So a list that contains the current course twice triggers both
                        // actions twice.
                        if(courseFromCode == currentCourse)
                        {
                            ((MainActivity) context).onPremiumActivated();
                            EventBus.getDefault().post(new ListEvent(1));
                            EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH));
                        }
                        // A separator is added before every title except the first. For example,
                        // courses [3, 7] build "<title of 3>, <title of 7>", and the count "2" and
                        // this joined text are formatted into the message.
                        if(i > 0)
                            courses = courses + ", ";
                        courses = courses + AppUtils.getLanguageTitleOrDefault(context, courseFromCode);
                    }

                    // The singular and plural split uses appliedCount from the reply, not the
                    // number of courses. The course count is passed separately as
                    // specificCourse.size().
                    if (appliedCount == 1)
                    {
                        MessageDialog success = new MessageDialog();
                        success.show(context, context.getString(StringIds.promoCodeSuccessTitle), context.getString(StringIds.subscribeCustomSingle, String.valueOf(specificCourse.size()), courses));
                    }
                    else
                    {
                        MessageDialog success = new MessageDialog();
                        success.show(context, context.getString(StringIds.promoCodeSuccessTitle), context.getString(StringIds.subscribeCustomMultiple, String.valueOf(specificCourse.size()), courses, String.valueOf(appliedCount)));
                    }
                }
                break;
            // The hint results only report the count from the reply. No premium activation or
            // EventBus events happen in these branches.
            case EASY_HINTS:
                MessageDialog easy = new MessageDialog();
                easy.show(context, context.getString(StringIds.promoCodeTitle), context.getString(StringIds.easyHintsApplied, String.valueOf(appliedCount)));
                break;
            case SMART_HINTS:
                MessageDialog smart = new MessageDialog();
                smart.show(context, context.getString(StringIds.promoCodeTitle), context.getString(StringIds.smartHintsApplied, String.valueOf(appliedCount)));
                break;
            // Lifetime results post only the REFRESH event. Unlike the subscription branches, they
            // call no onPremiumActivated and post no ListEvent.
            case LIFE_TIME_ALL:

                EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH));

                MessageDialog lifeTimeInfo = new MessageDialog();
                lifeTimeInfo.show(context, context.getString(StringIds.promoCodeTitle), context.getString(StringIds.lifetimeAllApplied));
                break;
            case LIFE_TIME_COURSE:

                EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH));

                // The message names the currently stored course, resolved to its title the same
                // way as in SUBSCRIBE_CUSTOM.
                String appliedLanguage = AppUtils.getLanguageTitleOrDefault(context, AppUtils.getOrCreateStoredValue(context));
                MessageDialog lifeTimeInfoCourse = new MessageDialog();
                lifeTimeInfoCourse.show(context, context.getString(StringIds.promoCodeTitle), context.getString(StringIds.lifetimeCourseApplied, appliedLanguage));
                break;
            // A non-null offerCode is matched against fixed codes. A match stores a deep-link
            // offer through AppPreferences and sets appliedPlanCode, and appliedPlanCode then
            // chooses between the applied and unavailable messages. An unknown code, a missing
            // subscription product, or a subscription offer that isOfferAllowed rejects all leave
            // appliedPlanCode null.
            case OFFER:
                if(offerCode != null)
                {
                    SubscriptionManager subscriptionManagerTemp = SubscriptionManager.getInstance(context);
                    // This is the default product id passed to the offer dialog later. It is
                    // replaced only when the plan code turns out to be in AppUtils' supported
                    // list.
                    String product_id = "com.fel.all.subscription";
                    Slot product = subscriptionManagerTemp.getProductById("com.fel.all.subscription");
                    // Plan code of the offer that was stored; stays null when no offer was applied
                    String appliedPlanCode = null;
                    // All offer codes are inside this check, including the lifetime ones that
                    // never read product. A null subscription product therefore makes every offer
                    // unavailable.
                    if(product != null)
                    {
                        switch (offerCode)
                        {
                            // Each subscription offer follows the same pattern. The discount is
                            // computed from the base plan against the discounted plan, then the
                            // product id, current time, plan code and discount are stored, and a
                            // refresh is posted. All of this runs only when isOfferAllowed accepts
                            // the discounted plan.
                            case "offer6month-50":
                            {
                                ProductPurchase.OfferDetail semiAnnual = product.getState().getSemiAnnual();
                                ProductPurchase.OfferDetail semiAnnualOffer = product.getState().getSemiAnnual50Off();

                                if (AppPreferences.isOfferAllowed(context, semiAnnualOffer))
                                {
                                    appliedPlanCode = semiAnnualOffer.getPlanCode();
                                    int discount = AppUtils.calculateSubsDiscount(context, semiAnnual, semiAnnualOffer);

                                    AppPreferences.setDeepLinkOffer(context, semiAnnualOffer.getProductId(), AppUtils.getCurrentTime(), appliedPlanCode, discount);
                                    EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH));
                                }
                                break;
                            }
                            // Same steps as the semi-annual case, but using the yearly base plan
                            // and its 30 percent off plan.
                            case "offer-30":
                            {
                                ProductPurchase.OfferDetail year = product.getState().getYearly();
                                ProductPurchase.OfferDetail yearOffer = product.getState().getYearly30Off();

                                if (AppPreferences.isOfferAllowed(context, yearOffer))
                                {
                                    appliedPlanCode = yearOffer.getPlanCode();
                                    int discount = AppUtils.calculateSubsDiscount(context, year, yearOffer);

                                    AppPreferences.setDeepLinkOffer(context, yearOffer.getProductId(), AppUtils.getCurrentTime(), appliedPlanCode, discount);
                                    EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH));
                                }
                                break;
                            }
                            // Same steps again, using the yearly base plan and its 50 percent off
                            // plan.
                            case "offer-50":
                            {
                                ProductPurchase.OfferDetail year = product.getState().getYearly();
                                ProductPurchase.OfferDetail yearOffer = product.getState().getYearly50Off();

                                if (AppPreferences.isOfferAllowed(context, yearOffer))
                                {
                                    appliedPlanCode = yearOffer.getPlanCode();
                                    int discount = AppUtils.calculateSubsDiscount(context, year, yearOffer);

                                    AppPreferences.setDeepLinkOffer(context, yearOffer.getProductId(), AppUtils.getCurrentTime(), appliedPlanCode, discount);
                                    EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH));
                                }
                                break;
                            }
                            // The lifetime offers are not gated by isOfferAllowed. The plan code
                            // comes from the discounted product's one-time offer, and the discount
                            // compares the full lifetime product with the 30 percent off product
                            // before it is stored with the current time.
                            case "offer_lifetime-30":
                            {
                                LifetimeProduct courseItemLifetimeDiscount = SubscriptionManager.getInstance(context).getLifetimeProduct();
                                ProductPurchase lifetimeProduct = courseItemLifetimeDiscount.getProduct();
                                ProductPurchase lifetimeOffer = courseItemLifetimeDiscount.getOff30().getProduct();

                                appliedPlanCode = lifetimeOffer.getOneTimeOffer().getPlanCode();
                                int discount = AppUtils.calculateLifetimeDiscount(lifetimeProduct, lifetimeOffer);
                                long timestamp = AppUtils.getCurrentTime();

                                lifetimeOffer.getProductId();

                                AppPreferences.setDeepLinkOffer(context, lifetimeOffer.getProductId(), timestamp, appliedPlanCode, discount);
                                EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH));
                                break;
                            }
                            // Same steps as the 30 percent lifetime case, using the 50 percent off
                            // product instead.
                            case "offer_lifetime-50":
                            {
                                LifetimeProduct courseItemLifetimeDiscount2 = SubscriptionManager.getInstance(context).getLifetimeProduct();
                                ProductPurchase lifetimeProduct2 = courseItemLifetimeDiscount2.getProduct();
                                ProductPurchase lifetimeOffer2 = courseItemLifetimeDiscount2.getOff50().getProduct();

                                appliedPlanCode = lifetimeOffer2.getOneTimeOffer().getPlanCode();

                                int discount2 = AppUtils.calculateLifetimeDiscount(lifetimeProduct2, lifetimeOffer2);
                                long timestamp2 = AppUtils.getCurrentTime();

                                AppPreferences.setDeepLinkOffer(context, lifetimeOffer2.getProductId(), timestamp2, appliedPlanCode, discount2);
                                EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH));
                                break;
                            }
                        }
                    }

                    // One MessageDialog instance serves both outcomes below. Only the applied
                    // outcome gets a close listener.
                    MessageDialog deepLink = new MessageDialog();

                    if(appliedPlanCode != null)
                    {
                        // When the applied plan code is in the supported list, the product id
                        // passed on becomes the lifetime product's id instead of the subscription
                        // id.
                        boolean lifetime = AppUtils.isInSupportedList(appliedPlanCode);
                        String albo = product_id;
                        if(lifetime)
                        {
                            LifetimeProduct courseItemLifetimeDiscount2 = SubscriptionManager.getInstance(context).getLifetimeProduct();
                            ProductPurchase lifetimeProduct2 = courseItemLifetimeDiscount2.getProduct();
                            albo = lifetimeProduct2.getProductId();
                        }

                        // args hold {product id, plan code} in that order and are handed to
                        // the offer manager (app.notify.SubscriptionManager).
                        String args[] = {albo, appliedPlanCode};

                        // The close listener is set after show. The offer dialog therefore opens
                        // only once the user closes this message, not while the message is
                        // visible.
                        deepLink.show(context, context.getString(StringIds.promoCodeTitle), context.getString(StringIds.offerApplied));
                        deepLink.setCloseListener(new MessageDialog.CloseListener()
                                                  {
                                                      @Override
                                                      public void onClose()
                                                      {
                                                          // Requires context to be an AuthOnboardingActivity
                                                          // at close time. The offer dialog is placed in the
                                                          // promoOfferContainer view, and GameEvent(6) is
                                                          // posted after it is requested.
                                                          new app.notify.SubscriptionManager(context).showOfferDialog((AuthOnboardingActivity) context, ResourceIds.promoOfferContainer, args);
                                                          EventBus.getDefault().post(new GameEvent(6));
                                                      }
                                                  }
                        );
                    }
                    else
                        deepLink.show(context, context.getString(StringIds.offerUnavailableTitle), context.getString(StringIds.offerUnavailableMessage));
                }
                else
                {
                    // A null offer code is reported with the same invalid-code message used for
                    // server error code 2.
                    MessageDialog invalid1 = new MessageDialog();
                    invalid1.show(context, context.getString(StringIds.promoCodeTitle), context.getString(StringIds.promoCodeInvalid));
                }

                break;
        }
    }

    /**
     * Runs from both the submit button and the keyboard Done key. Submit is disabled first, then
     * network type 0 leads to the connection error message. Otherwise a blank code shows the
     * empty-code message on top of this still-open dialog without sending anything.
     */
    private void validateInput()
    {
        // The untrimmed text is what gets sent. trim is used only for the blank check, so "  "
        // counts as empty while " AB12 " is sent with its spaces.
        String inputCode = codeInput.getText().toString();
        submitButton.setEnabled(false);
        if(AppUtils.getNetworkType(context) != 0)
        {
            if (!inputCode.trim().isEmpty())
            {
                // The request is asynchronous, so dismissing right after sending does not cancel
                // it. The callback later shows its result through showResultDialog, which calls
                // dismiss again.
                sendPromoCode(inputCode);
                dismissWithAnimation();
            }
            else
            {
                MessageDialog infoDialog = new MessageDialog();
                infoDialog.show(context, context.getString(StringIds.promoCodeTitle), context.getString(StringIds.promoCodeEmpty));
            }
        }
        else
        {
            // Only the offline branch checks isFinishing, since it both dismisses and shows a new
            // dialog on this context.
            if (!((Activity) context).isFinishing())
            {
                dismissWithAnimation();
                MessageDialog infoDialog = new MessageDialog();
                infoDialog.show(context, context.getString(StringIds.connectionErrorTitle), context.getString(StringIds.connectionErrorMessage));
            }
        }
    }

    /**
     * Shows the loading indicator, then calls the callable function with keys "promocode" and
     * "course_id". The completion listener runs once and routes every outcome to a message: a
     * failed task, a null result or null data all give ANOTHER_ERROR. A reply without a usable
     * commands map goes to parseErrorCode, and a commands map goes to the name switch.
     */
    private void sendPromoCode(String code)
    {
        if (loadingDialog != null)
            loadingDialog.showLoading(context);

        Map<String, Object> data = new HashMap<>();

        data.put("promocode", code);
        // The course value sent here is read again in showResultDialog for SUBSCRIBE_CUSTOM and
        // LIFE_TIME_COURSE, so both sides refer to the same stored course.
        data.put("course_id", AppUtils.getOrCreateStoredValue(context));

        FirebaseFunctions.getInstance().getHttpsCallable("promocodeActivationV2").call(data).addOnCompleteListener(new OnCompleteListener()
                                                                                    {
                                                                                        @Override
                                                                                        public void onComplete(Task task)
                                                                                        {
                                                                                            // The loading indicator is cancelled before any
                                                                                            // branch, so it is closed whether the call failed or
                                                                                            // succeeded.
                                                                                            if(loadingDialog != null)
                                                                                                loadingDialog.cancel();

                                                                                            if(!task.isSuccessful())
                                                                                            {
                                                                                                Objects.toString(task.getException());
                                                                                                // A failed task never reaches parseErrorCode, so a
                                                                                                // thrown function error shows the generic message
                                                                                                // rather than a code-specific one.
                                                                                                showResultDialog(ActivationResult.ANOTHER_ERROR, 0, null, null);
                                                                                            }
                                                                                            else if(task.getResult() != null && ((HttpsCallableResult) task.getResult()).getData() != null)
                                                                                            {
                                                                                                ActivationResult activationResult = ActivationResult.ANOTHER_ERROR;
                                                                                                int appliedCount = 0;
                                                                                                ArrayList<Integer> specificCourse = null;
                                                                                                String offerCode = null;

                                                                                                // The reply data is cast to a HashMap. A reply whose
                                                                                                // top level is not a map would fail this cast inside
                                                                                                // the listener.
                                                                                                HashMap<String, Object> result = ((HashMap<String, Object>) ((HttpsCallableResult) task.getResult()).getData());

                                                                                                result.toString();

                                                                                                // A missing "commands" key, or a null value under
                                                                                                // it, means the reply is treated as an error
                                                                                                // response and parsed for its "error" code.
                                                                                                if(result.containsKey("commands"))
                                                                                                {
                                                                                                    HashMap<String, Object> commands = ((HashMap<String, Object>) result.get("commands"));
                                                                                                    if(commands != null)
                                                                                                    {
                                                                                                        // A command is a name/value pair. If either is null,
                                                                                                        // activationResult stays ANOTHER_ERROR with count 0.
                                                                                                        // An unrecognized name also keeps those defaults,
                                                                                                        // and the generic error message is shown.
                                                                                                        Object appliedLevels = commands.get("name");
                                                                                                        Object appliedCourses = commands.get("value");
                                                                                                        if(appliedLevels != null && appliedCourses != null)
                                                                                                        {
                                                                                                            String name = appliedLevels.toString();
                                                                                                            String count = appliedCourses.toString();
                                                                                                            switch (name)
                                                                                                            {
                                                                                                                case "all_in_one_hints_easy":
                                                                                                                    activationResult = ActivationResult.EASY_HINTS;
                                                                                                                    // For the numeric commands, the value must be a
                                                                                                                    // plain integer string. A non-numeric value makes
                                                                                                                    // parseInt throw here, outside any catch in this
                                                                                                                    // listener, so no result message follows.
                                                                                                                    appliedCount = Integer.parseInt(count);
                                                                                                                    break;
                                                                                                                case "all_in_one_hints_smart":
                                                                                                                    activationResult = ActivationResult.SMART_HINTS;
                                                                                                                    appliedCount = Integer.parseInt(count);
                                                                                                                    break;
                                                                                                                case "all_in_one_subscription_all":
                                                                                                                    activationResult = ActivationResult.SUBSCRIBE_ALL;
                                                                                                                    appliedCount = Integer.parseInt(count);
                                                                                                                    break;
                                                                                                                case "all_in_one_subscription_course":
                                                                                                                    activationResult = ActivationResult.SUBSCRIBE_CURRENT;
                                                                                                                    appliedCount = Integer.parseInt(count);
                                                                                                                    break;
                                                                                                                case "all_in_one_lifetime_all":
                                                                                                                    activationResult = ActivationResult.LIFE_TIME_ALL;
                                                                                                                    appliedCount = Integer.parseInt(count);
                                                                                                                    break;
                                                                                                                case "all_in_one_lifetime_course":
                                                                                                                    activationResult = ActivationResult.LIFE_TIME_COURSE;
                                                                                                                    appliedCount = Integer.parseInt(count);
                                                                                                                    break;
                                                                                                                case "all_in_one_subscription_custom":
                                                                                                                    // The custom value "<count>:<ids>" is parsed with
                                                                                                                    // nested tries so each failure only skips what
                                                                                                                    // follows it. For example, "2:3, 7" gives count 2
                                                                                                                    // and courses [3, 7]. "2:3,x,7" keeps [3] with count
                                                                                                                    // 2. "x:3" leaves an empty list and count 0. A value
                                                                                                                    // without exactly one colon leaves specificCourse
                                                                                                                    // null. An empty or null list makes showResultDialog
                                                                                                                    // show nothing.
                                                                                                                    activationResult = ActivationResult.SUBSCRIBE_CUSTOM;
                                                                                                                    // Value format: <count>:<course id>,<course id>,...
                                                                                                                    try
                                                                                                                    {
                                                                                                                        String[] arrOfStr = count.split(":");
                                                                                                                        if(arrOfStr.length == 2)
                                                                                                                        {
                                                                                                                            specificCourse = new ArrayList<>();
                                                                                                                            try
                                                                                                                            {
                                                                                                                                appliedCount = Integer.parseInt(arrOfStr[0]);
                                                                                                                                try
                                                                                                                                {
                                                                                                                                    String[] languages = arrOfStr[1].split(",");
                                                                                                                                    for(String lang : languages)
                                                                                                                                    {
                                                                                                                                        // Each id is trimmed before parsing, so spaces after
                                                                                                                                        // the commas are accepted.
                                                                                                                                        int code = Integer.parseInt(lang.trim());
                                                                                                                                        specificCourse.add(code);
                                                                                                                                    }
                                                                                                                                }
                                                                                                                                catch (Exception ex)
                                                                                                                                {

                                                                                                                                }
                                                                                                                            }
                                                                                                                            catch (Exception ex)
                                                                                                                            {

                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                    catch (Exception ex)
                                                                                                                    {

                                                                                                                    }
                                                                                                                    break;
                                                                                                                case "all_in_one_offer":
                                                                                                                    activationResult = ActivationResult.OFFER;
                                                                                                                    // The whole value is passed on unparsed as the offer
                                                                                                                    // code, and showResultDialog compares it against its
                                                                                                                    // fixed offer strings.
                                                                                                                    offerCode = count;
                                                                                                                    break;
                                                                                                            }
                                                                                                        }
                                                                                                        // Called once per reply that has a commands map,
                                                                                                        // with the defaults kept for any field the command
                                                                                                        // did not set.
                                                                                                        showResultDialog(activationResult, appliedCount, offerCode, specificCourse);
                                                                                                    }
                                                                                                    else
                                                                                                        parseErrorCode(result);
                                                                                                }
                                                                                                else
                                                                                                    parseErrorCode(result);
                                                                                            }
                                                                                            else
                                                                                                showResultDialog(ActivationResult.ANOTHER_ERROR, 0, null, null);
                                                                                        }
                                                                                    }
        );
    }

    /**
     * Builds and shows the input dialog unless the activity is finishing. In that case nothing is
     * created, and the fields used by validateInput stay null. requestWindowFeature has to come
     * before setContentView, as Android rejects feature requests once content has been added.
     */
    public void showDialog()
    {
        if (!((Activity) context).isFinishing())
        {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsPrimary.dialogPromoCode);

            setupWindow();

            // Created here so that sendPromoCode can show it and the callback can cancel it.
            loadingDialog = new DelayedDialog();
            final LinearLayout topConteiner = (LinearLayout) dialog.findViewById(ResourceIds.topContainer);

            final TextViewCustom dialogTitle = (TextViewCustom) dialog.findViewById(ResourceIds.dialogTitle);
            final LinearLayout contentLayout = (LinearLayout) dialog.findViewById(ResourceIds.contentLayout);
            final TextViewCustom dialogDescription = (TextViewCustom) dialog.findViewById(ResourceIds.dialogDescription);
            LinearLayout mainCodeContainer = (LinearLayout) dialog.findViewById(ResourceIds.codeContainer);
            codeInput = (EditText) dialog.findViewById(ResourceIds.codeInput);

            LinearLayout cancelLayout = (LinearLayout) dialog.findViewById(ResourceIds.cancelLayout);
            TextViewCustom cancelTextView = (TextViewCustom) dialog.findViewById(ResourceIds.cancelText);
            submitButton = (LinearLayout) dialog.findViewById(ResourceIds.submitButton);
            TextViewCustom upgradeText = (TextViewCustom) dialog.findViewById(ResourceIds.submitText);

            //title
            dialogTitle.setText(context.getString(StringIds.promoCodeTitle));

            //description
            dialogDescription.setTextHtml(context.getString(StringIds.promoCodeDescription));

            //bottomTexts
            cancelTextView.setText(context.getString(StringIds.promoCodeCancel));
            upgradeText.setText(context.getString(StringIds.promoCodeApply));

            // The code container is forced horizontal in code, whatever orientation the inflated
            // layout declares.
            mainCodeContainer.setOrientation(LinearLayout.HORIZONTAL);
            codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Only the Done action submits, and returning true consumes it. Any other
                    // editor action returns false and is left to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        validateInput();
                        return true;
                    }
                    return false;
                }
            });

            codeInput.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Tapping the field explicitly asks for the soft keyboard, with SHOW_IMPLICIT
                    // as the request flag.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            final TextViewCustom dialogText = dialogDescription;
            dialogText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // The listener removes itself first, so the height adjustment runs only on the
                    // first layout pass, once real measured heights are available.
                    dialogText.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // This is the share of screen height, in percent, that the top area plus
                    // content must leave free.
                    int percent = 25;

                    int topH = topConteiner.getMeasuredHeight();
                    int descriptionHeight = contentLayout.getMeasuredHeight();

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int displayHeight = displayMetrics.heightPixels;
                    // Converts pixels to a percent of screen height. For example, a 2000 px
                    // display gives 0.05 per pixel, so top 300 plus content 1400 gives totalH 85.
                    float partPercent = 100f / (float) displayHeight;
                    float totalH = partPercent * (topH + descriptionHeight);

                    // Shrink the content when the dialog would cover more than the allowed share of the screen
                    if (totalH >= (float) (100 - percent))
                    {
                        // In that example 85 is at least 75, so newHeight is 2000 - 300 = 1700 and
                        // goodHeight is 1700 - 500 = 1200. Top plus content then take 1500 px,
                        // which is 75 percent of the screen.
                        int newHeight = displayHeight - topH;
                        int goodHeight = newHeight - (int) ((float) displayHeight / 100f * percent);
                        // The new height is written into the existing layout params and the view
                        // is invalidated. Content that already fits below the limit keeps its
                        // measured height.
                        contentLayout.getLayoutParams().height = goodHeight;
                        contentLayout.invalidate();
                    }
                }
            });

            final TouchFadeListener touchCancel = new TouchFadeListener(cancelLayout, true);
            // The cancel filter dismisses the dialog with its animation and returns false, as the
            // submit filter also does.
            touchCancel.setClickFilter(new TouchFadeListener.TouchFilter()
            {
                @Override
                public boolean accept(View view)
                {
                    dismissWithAnimation();
                    return false;
                }
            });

            // Submit goes through the same validateInput as the keyboard Done action, so both
            // paths share the network and blank checks.
            final TouchFadeListener touchConfirm = new TouchFadeListener(submitButton, true);
            touchConfirm.setClickFilter(new TouchFadeListener.TouchFilter()
            {
                @Override
                public boolean accept(View view)
                {
                    validateInput();
                    return false;
                }
            });

            // The dialog is shown only after every view is bound and every listener is attached.
            showWithAnimation();
        }
    }
}
