/*
 * Shows the paywall step. It fills the title and, for the subscription whose key matches a fixed
 * product id, the yearly free-trial price and a per-month price, then wires the upgrade and
 * purchase buttons. Purchases go through BillingManager with a PurchaseCallback that logs the
 * purchase and sets the purchased flag, and failures other than a user cancel show an error
 * dialog. onResume acts on that flag: it asks once for notification permission if notifications
 * are off, and on a later resume schedules a promotion notification and reports an action to the
 * presenter. All presenter panels are hidden, with animation on the first start and without it on
 * re-entry.
 */
package app.fragments;

import android.Manifest;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.media.TouchFadeListener;
import app.model.Slot;
import app.permissions.PermissionRequester;
import app.presenter.OnboardingActionListener;
import app.presenter.OnboardingPresenter;
import app.res2.ColorIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ProductPurchase;

import dialogs.MessageDialog;

import java.util.ArrayList;

public class SubscriptionFragment2 extends OnboardingStepFragment
{
  public boolean started = false;
  /**
   * Set to true only by PurchaseCallback through setPurchased, and read in onResume.
   */
  public boolean purchased = false;
  /**
   * Lets the notification permission be requested at most once per instance; after that, onResume
   * goes on even if notifications stay off.
   */
  public boolean permissionRequested = false;

  /**
   * A static setter that the inner callback uses to flip the flag on the fragment it holds.
   */
  public static void setPurchased(SubscriptionFragment2 fragment, boolean purchased)
  {
    fragment.purchased = purchased;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(ResourceIdsPrimary.fragmentPaywall, container, false);

  }

  @Override
  public void onViewCreated(View mainView, Bundle savedInstanceState)
  {
    super.onViewCreated(mainView, savedInstanceState);

    showPrice(mainView);
  }

  private void showPrice(View mainView)
  {
    TextView txtTitle = mainView.findViewById(ResourceIds.paywallTitle);
    txtTitle.setText("\u2714\ufe0e " + getString(StringIds.paywallTitle));

    OnboardingPresenter activePresenter = presenter;

    // With no presenter, or with no subscriptions, the method returns before either button gets a
    // listener, so both buttons stay unwired.
    if (activePresenter == null)
    {
      return;
    }

    ArrayList<Slot> subscriptions = activePresenter.getSubscriptions();

    if ((subscriptions == null) || subscriptions.isEmpty())
    {
      return;
    }

    TextView txtPrice = mainView.findViewById(ResourceIds.paywallPrice);
    ProductPurchase.OfferDetail offerDetail = null;

    // Stops at the first slot whose key matches, ignoring case; if none matches, offerDetail stays
    // null, the price text keeps its inflated value, and the purchase button gets no listener.
    for (Slot item : subscriptions)
    {
      if (item.getKey().equalsIgnoreCase("com.fel.one.subscription"))
      {
        String text;
        offerDetail = item.getState().getYearlyFreeTrial();

        // Fills the paywallPrice format string with the offer's formatted price and a per-month
        // figure that AppUtils computes from the currency code, the micro amount and the month
        // count.
        text = getString(StringIds.paywallPrice, offerDetail.getFormattedPrice(), AppUtils.getPricePerMonth(getContext(), offerDetail.getPriceCurrencyCode(), offerDetail.getPriceAmountMicros(), offerDetail.getMonths()));
        txtPrice.setText(text);
        break;
      }
    }

    View button = mainView.findViewById(ResourceIds.paywallUpgradeButton);

    // The upgrade button gets a click filter that reports screen event 26 and returns false.
    new TouchFadeListener(button, true).setClickFilter(this::onUpgradeClick);

    button = mainView.findViewById(ResourceIds.paywallPurchaseButton);
    BillingManager billingManager = BillingManager.getInstance(getActivity());
    // Copied into a local that is never reassigned, because offerDetail is reassigned in the loop
    // and so cannot be captured by the lambda.
    ProductPurchase.OfferDetail finalOfferDetail = offerDetail;

    if (finalOfferDetail != null)
    {
      new TouchFadeListener(button, true).setClickListener((view) -> startPurchase(billingManager, finalOfferDetail, view));
    }
  }

  private boolean onUpgradeClick(View view)
  {
    presenter.reportScreenEvent(26);

    return false;
  }

  public final void startPurchase(BillingManager billingManager, ProductPurchase.OfferDetail offerDetail, View view)
  {
    billingManager.startPurchaseCheck(getActivity(), offerDetail);
    // Each click installs a new PurchaseCallback bound to this fragment, right after the purchase
    // check is started.
    billingManager.setPurchaseListener(new PurchaseCallback(this));
  }

  /**
   * An inner class that also keeps an explicit reference to the fragment passed in by
   * startPurchase.
   */
  public class PurchaseCallback implements BillingManager.PurchaseListener
  {
    private final SubscriptionFragment2 fragment;

    public PurchaseCallback(SubscriptionFragment2 f)
    {
      this.fragment = f;
    }

    @Override
    public void onPurchase(Purchase purchase)
    {
      // The purchase is logged only for an AuthOnboardingActivity host, but the purchased flag is
      // set whatever the host.
      if (fragment.getActivity() instanceof AuthOnboardingActivity)
      {
        ((AuthOnboardingActivity) fragment.getActivity()).logPaywallPurchase();
      }

      setPurchased(this.fragment, true);
    }

    @Override
    public void onPurchaseFailed(BillingResult billingResult)
    {
      // response code 1 means the user cancelled the purchase
      if (fragment.getActivity() != null && billingResult.getResponseCode() != 1)
      {
        // The error text includes the billing result's debug message; nothing is shown when the
        // fragment has no activity.
        new MessageDialog().showTitledMessage(fragment.getActivity(), fragment.getResources().getString(StringIds.purchaseErrorTitle),
                fragment.getResources().getString(StringIds.purchaseErrorMessage, billingResult.getDebugMessage()));
      }
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    if (!started)
    {
      started = true;
      setupButtons(true);
      showStartupScreen();
    }
  }

  @Override
  public void onStepReady()
  {
    resetStep();
    setupButtons(false);
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Trace: on the first resume after a purchase with notifications off, the permission is
    // requested and the method returns; on the next resume permissionRequested is true, so
    // scheduling and the action report run whatever the user chose.
    if (purchased)
    {
      if (!notificationsEnabled() && !permissionRequested)
      {
        requestNotificationPermission();

        return;
      }

      // Runs on every resume while purchased is true, because this class never sets the flag back
      // to false.
      AppUtils.schedulePromotionNotification(getActivity());

      if (presenter != null)
      {
        presenter.reportAction(26);
      }
    }
  }

  private void setupButtons(boolean animated)
  {
    if (getActivity() != null)
    {
      AppUtils.applyActivityColors(getActivity(), ColorIds.onboardingBackground, ColorIds.onboardingBackground);
    }

    if (presenter != null)
    {
      presenter.setTitleVisibility(OnboardingPresenter.PanelState.GONE);
      presenter.setHintVisibility(OnboardingPresenter.PanelState.GONE);
      presenter.setNextVisibility(OnboardingPresenter.PanelState.GONE);
      presenter.setSkipVisibility(OnboardingPresenter.PanelState.GONE);
      presenter.setArrowVisibility(OnboardingPresenter.PanelState.GONE);
      presenter.setProgressVisibility(OnboardingPresenter.PanelState.GONE);

      presenter.setActionListener(new OnboardingActionListener()
      {
        @Override
        public void onPrimaryClick()
        {

        }

        @Override
        public void onSecondaryClick()
        {
          presenter.finishStep();
        }
      });

      presenter.setAnimated(animated);
    }
  }

  private boolean notificationsEnabled()
  {
    // Below Android 13 (TIRAMISU), notifications always count as enabled.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
    {
      return true;
    }

    // Any exception during the service lookup is swallowed and leads to the false result below.
    try
    {
      if (getActivity() != null)
      {
        NotificationManager manager = (NotificationManager) getActivity().getSystemService(FragmentActivity.NOTIFICATION_SERVICE);

        if (manager != null && manager.areNotificationsEnabled())
        {
          return true;
        }
      }
    }
    catch (Exception ignored)
    {

    }

    // Also reached when there is no activity, no manager, or notifications are turned off.
    return false;
  }

  private void requestNotificationPermission()
  {
    permissionRequested = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getActivity() != null)
    {
      PermissionRequester.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 777);
    }
  }

  private void showStartupScreen()
  {
    // The reminder event is logged only for an AuthOnboardingActivity host.
    if (getActivity() instanceof AuthOnboardingActivity)
    {
      ((AuthOnboardingActivity) getActivity()).logPaywallReminder();
    }
  }
}
