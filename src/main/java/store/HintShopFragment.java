/*
 * Builds a shop list of hint options in a RecyclerView from two sources: flower-priced hint packs
 * made locally from remote-config prices, and in-app products fetched through the BillingManager.
 * onViewCreated gets the billing manager, then initSections appends the flower sections and
 * loadPackages queries the store, inserting a product section at the front when results arrive;
 * each path rebuilds the list through setupRecycler. Tapping a row leaves only that option
 * selected and re-binds the header buy button, which leads to onHintClicked. Type 2 options start
 * a store purchase; other types check sign-in and flower balance, ask for confirmation, then call
 * a Firebase callable function with an MD5 hash and show its answer. The sections list is shared
 * state read by the adapter and header code and set to null in onDestroyView.
 */
package store;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.ProgressCalculator;
import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.ui.PhraseAdapter;

import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.functions.FirebaseFunctions;

import com.android.billingclient.api.Purchase;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ProductPurchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import app.config.GamePackagesConfig;

import dialogs.MessageDialog2;
import dialogs.DelayedDialog;
import dialogs.MessageDialog;

import hints.HintOption;
import hints.HintSection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.firebase.auth.FirebaseUser;

import ui.Logger;

public class HintShopFragment extends Fragment {

    /**
     * The same list instance is handed to PhraseAdapter, so changes made in place appear after
     * notifyDataSetChanged. It is null before initSections runs and after onDestroyView.
     */
    public ArrayList<HintSection> sections;
    /**
     * Set by row taps and by the scan in refreshHeader, and read by the header button when tapped.
     */
    public HintOption selectedHint;
    /**
     * Assigned in onViewCreated; loadPackages, registerPurchaseListener and onHintClicked
     * dereference it, so they must not run before then.
     */
    public BillingManager store;

    /**
     * Appended last to the string hashed in requestHintPurchase, so changing it changes every hash
     * that is sent.
     */
    public String salt = "YOUR_HASH_SALT";


    /**
     * Sets up the list of hint sections
     */

    public final void setupRecycler(View view) {
        // The list is built only when the host is a MainActivity; under any other host this method
        // does nothing.
        if (getContext() instanceof MainActivity) {

            if (view == null) {
                return;
            }

            ((MainActivity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each call creates a new layout manager and adapter, replacing the previous
                    // ones, so the list is fully rebuilt after initSections and again after
                    // loadPackages.
                    RecyclerView recycler = view.findViewById(ResourceIds.hintsList);

                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
                    recycler.setLayoutManager(layoutManager);

                    PhraseAdapter adapter = new PhraseAdapter(getContext(), sections);
                    recycler.setAdapter(adapter);

                    adapter.setListener(new PhraseAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int section, HintOption selected) {

                            // Walks every option in every section so the tapped one ends up the
                            // only selected item; the match uses ==, so only the same instance
                            // counts, not an equal copy.
                            for (HintSection category : sections) {
                                for (HintOption item : category.getHints()) {

                                    if (item == selected) {
                                        selectedHint = selected;
                                        item.setSelected(true);
                                    } else {
                                        item.setSelected(false);
                                    }
                                }
                            }

                            // A full refresh is used because selection flags may have changed in
                            // several sections at once.
                            adapter.notifyDataSetChanged();
                            refreshHeader();
                        }
                    });

                    // Binds the header once after the list is set up, so an option already flagged
                    // as selected is picked up without a tap.
                    refreshHeader();
                }
            });
        }
    }


    /**
     * Update header panel state
     */
    public final void refreshHeader() {
        if (getActivity() != null) {

            // There is no early exit, so if several options are flagged the last one in list order
            // wins; if none is flagged, selectedHint keeps its previous value.
            for (HintSection category : sections) {
                for (HintOption item : category.getHints()) {
                    if (item.isSelected()) {
                        selectedHint = item;
                    }
                }
            }

            // The header and its button belong to the activity's window, not to this fragment's
            // view, so they are looked up from the decor view.
            Window window = getActivity().getWindow();

            if (window != null) {
                ViewGroup rootContainer = (ViewGroup) window.getDecorView();
                View header = rootContainer.findViewById(ResourceIds.headerPanel);
                TextView btnSelectPhrases = rootContainer.findViewById(ResourceIds.headerButton);

                if (header != null && btnSelectPhrases != null) {
                    btnSelectPhrases.setText(getResources().getString(StringIds.buyButton));

                    // Slides the header back into place over 260 ms, and only when it has been
                    // moved away.
                    if (header.getTranslationY() != 0) {
                        header.animate().translationY(0).setDuration(260).start();
                    }

                    // A new listener is installed on each refresh; the filter reads selectedHint
                    // at tap time rather than at install time, so later selection changes are
                    // seen.
                    TouchFadeListener l = new TouchFadeListener(btnSelectPhrases, true);

                    l.setClickFilter(new TouchFadeListener.TouchFilter() {
                        @Override
                        public boolean accept(View v) {

                            // A tap while nothing is selected does nothing.
                            if (selectedHint != null) {
                                onHintClicked(selectedHint.getHintType(), selectedHint);
                            }

                            return false;
                        }
                    });
                }
            }
        }
    }


    public final void loadPackages(View view)
    {
        if (getContext() == null || view == null) {
            return;
        }

        // The listener is set before the query at the end of this method so the results have
        // somewhere to go.
        store.setInAppListener(new BillingManager.InAppListener() {
            // Held weakly so the pending callback does not keep the context alive; onLoaded
            // returns at once if it has been collected.
            WeakReference<Context> mContext = new WeakReference<>(getContext());

            @Override
            public void onLoaded(ArrayList<ProductPurchase> products) {

                if(mContext.get() == null) return;

                RemoteConfigReader reader = new RemoteConfigReader();
                GamePackagesConfig config = reader.getGamePackagePrices(mContext.get());
                ArrayList<HintOption> items = new ArrayList<>();


                // Only the four known product ids become options and any other id is skipped; each
                // option gets the formatted price plus entries 0 and 1 of its package's
                // remote-config pair, and only the first package passes true.
                for (ProductPurchase product : products) {
                    String currencyCode = product.getOneTimeOffer().getPriceCurrencyCode();
                    // The price comes from the one-time offer's micros amount, formatted with that
                    // offer's currency code.
                    String productPrice = AppUtils.getPriceTotal(mContext.get(), currencyCode, product.getOneTimeOffer().getPriceAmountMicros());
                    String id = product.getProductId();

                    switch (id) {
                        case "com.fel.all.gamepackage1":
                            items.add(new HintOption(product, productPrice, config.gamePackage1Prices[0], config.gamePackage1Prices[1], true));
                            break;
                        case "com.fel.all.gamepackage2":
                            items.add(new HintOption(product, productPrice, config.gamePackage2Prices[0], config.gamePackage2Prices[1], false));
                            break;
                        case "com.fel.all.gamepackage3":
                            items.add(new HintOption(product, productPrice, config.gamePackage3Prices[0], config.gamePackage3Prices[1], false));
                            break;
                        case "com.fel.all.gamepackage4":
                            items.add(new HintOption(product, productPrice, config.gamePackage4Prices[0], config.gamePackage4Prices[1], false));
                            break;
                    }
                }

                Logger.getInstance().log("lnevkrjvnrelve", "initialize $ ");

                // An empty result leaves the existing list and adapter untouched.
                if (!items.isEmpty()) {

                    // If the flower sections do not exist yet, the product section becomes the
                    // only one; otherwise every existing option is deselected and the product
                    // section is inserted at index 0, above the flower sections.
                    if (sections == null || sections.isEmpty()) {
                        sections = new ArrayList<>();
                        sections.add(new HintSection(2, items));
                    } else {

                        for (int i = 0; i< sections.size(); i++) {
                            for (int j = 0; j< sections.get(i).getHints().size(); j++) {
                                sections.get(i).getHints().get(j).setSelected(false);
                            }
                        }

                        sections.add(0, new HintSection(2, items));
                    }

                    setupRecycler(view);
                }
            }

            @Override
            public void onError(String errorCode) {

            }
        });


        // These ids must stay in step with the switch cases above, or the returned products are
        // dropped.
        ArrayList<String> ids = new ArrayList<>();
        ids.add("com.fel.all.gamepackage1");
        ids.add("com.fel.all.gamepackage2");
        ids.add("com.fel.all.gamepackage3");
        ids.add("com.fel.all.gamepackage4");

        store.queryInApp(ids);
    }



    public final void initSections(View view) {

        // Appends rather than replaces; the list is emptied only when onDestroyView sets it to
        // null.
        if (getContext() == null || view == null) {
            return;
        }

        if (sections == null) {
            sections = new ArrayList<>();
        }

        Logger.getInstance().log("lnevkrjvnrelve", "initializeFreeHintsList ");

        RemoteConfigReader reader = new RemoteConfigReader();
        GamePackagesConfig config = reader.getGamePackagePrices(getContext());


        ArrayList<HintOption> items = new ArrayList<>();
        // The second argument scales the per-unit remote-config value by the pack size in the
        // third; for example, flowerPrices[0] = 3 gives 30, 150 and 300 for packs of 10, 50 and
        // 100.
        items.add(new HintOption(4, config.flowerPrices[0] * 10, 10, true));
        items.add(new HintOption(4, config.flowerPrices[0] * 50, 50, false));
        items.add(new HintOption(4, config.flowerPrices[0] * 100, 100, false));

        sections.add(new HintSection(4, DrawableIds.hintTypeOneIcon, DrawableIds.hintTypeOneBackground, getResources().getString(StringIds.hintTypeOneTitle), getResources().getString(StringIds.hintTypeOneDescription), items));


        items = new ArrayList<>();
        // Same scaling for type 5 using flowerPrices[1]; no option here is passed true.
        items.add(new HintOption(5, config.flowerPrices[1] * 10, 10, false));
        items.add(new HintOption(5, config.flowerPrices[1] * 50, 50, false));
        items.add(new HintOption(5, config.flowerPrices[1] * 100, 100, false));

        sections.add(new HintSection(5, DrawableIds.hintTypeTwoIcon, DrawableIds.hintTypeTwoBackground, getResources().getString(StringIds.hintTypeTwoTitle), getResources().getString(StringIds.hintTypeTwoDescription), items));

        setupRecycler(view);
    }



    /**
     * Only re-binds the header; the list contents are left as they are.
     */
    public void refresh() {
        refreshHeader();
    }


    public void registerPurchaseListener()
    {
        // Replaces any earlier purchase listener on the manager; onHintClicked calls this before
        // each store purchase so the callback is in place when the flow ends.
        store.setPurchaseListener(new BillingManager.PurchaseListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                if(getContext() == null) return;

                // Counts of hints granted by purchases are stored in preferences; they are reset
                // before the dialog so the message appears once, and the final array lets the
                // Runnable read them.
                final int[] hintInform = AppPreferences.getPurchaseHintInform(getContext());

                if (hintInform[0] > 0 || hintInform[1] > 0) {
                    AppPreferences.resetPurchaseHintInform(getContext());

                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog dialog = new MessageDialog();
                            dialog.showTitledMessage(getContext(), getString(StringIds.purchaseSuccessTitle), getString(StringIds.purchasedHintsMessage, String.valueOf(hintInform[0]), String.valueOf(hintInform[1])));
                        }
                    });
                }
            }

            @Override
            public void onPurchaseFailed(com.android.billingclient.api.BillingResult billingResult) {

                // Response code 0 is the billing library's OK code, so this notice appears only
                // when the failure callback reports that code.
                if (getContext() != null && billingResult.getResponseCode() == 0) {
                    MessageDialog info = new MessageDialog();
                    info.showTitledMessage(getContext(), getString(StringIds.billingNoticeTitle), getString(StringIds.billingNoticeMessage));
                }
            }
        });
    }


    /**
     * Re-direct based on selected option
     *
     * @param selection selected option
     */
    public final void onHintClicked(int type, final HintOption selection)
    {
        // Checks run in order: context, network, type 2 store purchase, sign-in, flower balance,
        // then a confirmation dialog.
        if (getContext() == null) {
            return;
        }

        final int netStatus = AppUtils.getNetworkType(getContext());
        // A network type of 0 is treated as offline.
        if (netStatus == 0) {

            MessageDialog dialog = new MessageDialog();
            dialog.showTitledMessage(getContext(), getResources().getString(StringIds.noConnectionTitle), getResources().getString(StringIds.noConnectionMessage));

            return;
        }


        // Type 2 skips the sign-in and flower checks and goes straight to the billing flow.
        if(type == 2){
            registerPurchaseListener();
            store.startLifetimePurchase(getActivity(), selection.getProductPurchase());
            return;
        }


        // When checkActivityState returns false, the user is offered sign-in instead of the
        // purchase.
        if (!AppUtils.checkActivityState(getContext())) {

            showSignInPrompt();
            return;
        }


        // Entry 0 of the progress values is used as the flower balance; with 40 flowers and an
        // option needing 150, the dialog is filled with 150 and 40.
        final int flowers = new ProgressCalculator().getProgressValues(getContext())[0];

        if (flowers < selection.getRequiredFlowers()) {
            MessageDialog dialog = new MessageDialog();
            dialog.showTitledMessage(getContext(), getResources().getString(StringIds.notEnoughFlowersTitle), getString(StringIds.notEnoughFlowersMessage, String.valueOf(selection.getRequiredFlowers()), String.valueOf(flowers)));
            return;
        }


        MessageDialog2 dialog = new MessageDialog2(getContext());
        // Type 4 uses the first confirmation text and every other type the second; Cancel is the
        // primary button and Buy the secondary.
        dialog.showSimple(getResources().getString(StringIds.confirmPurchaseTitle),
                getResources().getString((type == 4) ? StringIds.confirmHintTypeOneMessage : StringIds.confirmHintTypeTwoMessage, String.valueOf(selection.getHintCount()), String.valueOf(selection.getRequiredFlowers())),
                getResources().getString(StringIds.cancelButton),
                getResources().getString(StringIds.buyButton),
                true);

        dialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
            @Override
            public boolean onPrimary() {
                return false;
            }

            @Override
            public boolean onSecondary() {
                // Buy sends the server request; Cancel does nothing further.
                requestHintPurchase(type, selection);
                return false;
            }
        });
    }


    public final void showSignInPrompt(){
        if(getContext() == null) return;
        MessageDialog2 dialog = new MessageDialog2(getContext());
        dialog.showSimple(getResources().getString(StringIds.signInTitle),
                getResources().getString(StringIds.signInMessage),
                getResources().getString(StringIds.signInButton),
                getResources().getString(StringIds.signInLaterButton),
                false);

        dialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
            @Override
            public boolean onPrimary() {
                // Sign-in opens only when the host is a MainActivity.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openSignIn(true);
                }
                return false;
            }

            @Override
            public boolean onSecondary() {
                return false;
            }
        });
    }

    /**
     * Starts from the generic error text; server error code 1 selects the rejected-purchase text
     * and 2 the not-enough-flowers text with the given numbers, while any other code, or missing
     * keys, keeps the generic text.
     */
    public final void showPurchaseError(HashMap data, int flowersToBuy, int flowersRemain) {

        if (getContext() == null) {
            return;
        }

        String title = getResources().getString(StringIds.genericErrorTitle);
        String message = getResources().getString(StringIds.genericErrorMessage);

        if (data.containsKey("error")) {
            HashMap dataMap = (HashMap) data.get("error");

            if (dataMap.containsKey("code")) {
                // The code value must be an Integer, since the cast unboxes it.
                int errorCode = ((int) dataMap.get("code"));

                switch (errorCode) {

                    case 1:
                        title = getResources().getString(StringIds.rejectedPurchaseTitle);
                        message = getResources().getString(StringIds.rejectedPurchaseMessage);
                        break;

                    case 2:
                        title = getResources().getString(StringIds.notEnoughFlowersTitle);
                        message = getString(StringIds.notEnoughFlowersMessage, String.valueOf(flowersToBuy), String.valueOf(flowersRemain));
                        break;
                }
            }
        }

        MessageDialog dialog = new MessageDialog();
        dialog.showTitledMessage(getContext(), title, message);
    }


    /**
     * Sends the request to buy hints with flowers
     */
    public final void requestHintPurchase(final int type, final HintOption selection) {

        if (getContext() == null) {
            return;
        }

        // Network is checked again because this runs later, from the confirmation dialog.
        final int netStatus = AppUtils.getNetworkType(getContext());
        if (netStatus == 0) {
            MessageDialog dialog = new MessageDialog();
            dialog.showTitledMessage(getContext(), getResources().getString(StringIds.noConnectionTitle), getResources().getString(StringIds.noConnectionMessage));

            return;
        }

        // Shown before the request; the failure listener cancels it on failure and onComplete
        // cancels it on success.
        final DelayedDialog delayedDialog = new DelayedDialog();
        delayedDialog.show2(getContext());

        final int flowers = new ProgressCalculator().getProgressValues(getContext())[0];
        // The context is cast to AuthOnboardingActivity, so the host must be of that type; with no
        // signed-in user nothing more happens.
        FirebaseUser user = ((AuthOnboardingActivity) getContext()).getSignedInUser();


        if (user != null) {

            // The balance is read again here because it may have changed since the confirmation
            // dialog opened.
            if (flowers >= selection.getRequiredFlowers()) {

                Map<String, Object> params = new HashMap();
                params.put("flowers", selection.getRequiredFlowers());
                params.put("hints", selection.getHintCount());
                // Type 4 is sent as hintType 1 and every other type as 2.
                params.put("hintType", (type == 4) ? 1 : 2);


                // hash over the request values, the user id and the salt
                String extraKey = AppUtils.md5Hash((selection.getRequiredFlowers() + selection.getHintCount() + ((type == 4) ? 1 : 2)) + AppUtils.getUserId(getContext(), user) + salt);
                // The three ints are summed before string joining because of the parentheses; for
                // 150 flowers, 50 hints and type 4 the string starts with 201, then the user id
                // and salt follow before hashing.
                params.put("hash", extraKey);

                params.toString();
                Logger.getInstance().log("sdajhfudksafgd12", params.toString());


                // On failure both listeners run: the failure listener cancels the dialog and
                // onComplete only logs the exception.
                FirebaseFunctions.getInstance()
                        .getHttpsCallable("IN_GAME_PURCHASE")
                        .call(params)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                                String error = e.getMessage();
                                Logger.getInstance().log("sdajhfudksafgd12", "onFailure: " + e.getMessage());

                                delayedDialog.cancel();
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                if (getContext() == null) {
                                    return;
                                }

                                // Unsuccessful results are only logged here, because the failure
                                // listener already handled the dialog.
                                if (!task.isSuccessful()) {

                                    Exception e = task.getException();
                                    Logger.getInstance().log("sdajhfudksafgd12", "getException: " + task.getException());

                                    return;
                                }

                                delayedDialog.cancel();


                                if (task.getResult() != null && task.getResult().getData() != null) {

                                    Object data = task.getResult().getData();
                                    data.toString();
                                    Logger.getInstance().log("sdajhfudksafgd12", task.getResult().getData().toString());
                                    // The result data is cast to a map of the server's reply.
                                    HashMap dataMap = (HashMap) data;


                                    // Success needs a "data" entry whose string value is "ok";
                                    // anything else, including a missing entry, goes to
                                    // showPurchaseError with the required flowers and the local
                                    // balance.
                                    if (dataMap.containsKey("data") && String.valueOf(dataMap.get("data")).equals("ok")) {

                                        MessageDialog dialog = new MessageDialog();
                                        dialog.showTitledMessage(getContext(), getString(StringIds.purchaseSuccessTitle), getString((type == 4) ? StringIds.hintTypeOnePurchasedMessage : StringIds.hintTypeTwoPurchasedMessage, String.valueOf(selection.getHintCount())));
                                    } else {

                                        showPurchaseError(dataMap, selection.getRequiredFlowers(), flowers);
                                    }

                                } else {

                                    Logger.getInstance().log("sdajhfudksafgd12", "Error getData == null");
                                }
                            }
                        });
            } else {

                MessageDialog dialog = new MessageDialog();
                dialog.showTitledMessage(getContext(), getResources().getString(StringIds.notEnoughFlowersTitle), getString(StringIds.notEnoughFlowersMessage, String.valueOf(selection.getRequiredFlowers()), String.valueOf(flowers)));

            }
        }
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(ResourceIdsPrimary.fragmentHintShop, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The store is assigned before loadPackages uses it, and the flower sections are built
        // first so the product section can be inserted ahead of them.
        if (getContext() != null) {
            store = BillingManager.getInstance(getContext());

            Logger.getInstance().log("lnevkrjvnrelve", "onViewCreated ");
            initSections(view);
            loadPackages(view);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the next onViewCreated starts from a new list instead of appending to the old
        // sections.
        sections = null;
    }

}
