package com.norvotix.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.norvotix.dutch.R;
import com.android.volley.Request;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ServerUrl;

import network.BaseRequest;
import network.RequestManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import onboarding.OnboardingPagerFragment;
import onboarding.WhatsNewFragment;

/**
 * The launcher. It hosts the onboarding pages in R.id.mainContainer (the container the onboarding
 * screens add to) and then goes on to MainActivity. AppearanceHelper.restartApp and the promotion
 * notifications start the app again through here.
 */
public class SplashActivity extends AuthOnboardingActivity {

    /**
     * Set once the user signed in to an existing account during onboarding; the offer pages are
     * then left out.
     */
    public boolean skipOffers = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // the country the onboarding reads (isInEuropeanUnion: the consent page), once
        AppUtils.requestCountry(this);

        // A first start (until the dashboard clears the flag) runs the onboarding pages, a start
        // after an update with news shows What's New, any other start goes on to the main screen.
        if (savedInstanceState == null) {
            // a friend's invite link (CloudSession.shareInvite) keeps the friend's id: the referral
            // prompt offers to record the invite
            Uri link = getIntent().getData();
            boolean invite = link != null && "/invite".equals(link.getPath()) && link.getQueryParameter("ref") != null;
            if (invite) AppPreferences.setReferUserId(this, link.getQueryParameter("ref"));
            if (AppPreferences.isFirstApplicationStartUp(this)) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mainContainer, new OnboardingPagerFragment(), "onboarding_fragment")
                        .commit();
            } else if (AppPreferences.isShowWhatsNewScreen(this)) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mainContainer, new WhatsNewFragment(), "whats_new_fragment")
                        .commit();
            } else if (link == null || invite) {
                continueToMain();
            }
            if (link != null && !invite) readSharedLink(link);
        }
    }

    /**
     * The app was opened by a shared favourites list's link (the one CourseContentManager.shareItem
     * makes, taken by the manifest's intent filter): the link service gives back the link's
     * parameters, whose "favid" is kept as the saved favourite that the favourites' sync
     * (ProgressSyncTask.startSyncIfReady) imports. A start with no page of its own to show goes
     * on to the main screen once the link is read.
     */
    public void readSharedLink(Uri link) {
        RequestManager.getQueue(this).add(new BaseRequest(Request.Method.GET, ServerUrl.of(link.toString()), response -> {
            try {
                JSONArray common = new JSONObject(response).getJSONObject("params").getJSONArray("common");
                for (int i = 0; i < common.length(); i++) {
                    if ("favid".equals(common.getJSONObject(i).optString("key"))) {
                        AppPreferences.setSavedFavorite(this, common.getJSONObject(i).getString("value"));
                    }
                }
            } catch (JSONException ignored) {
            }
            onSharedLinkRead();
        }, error -> onSharedLinkRead()));
    }

    private void onSharedLinkRead() {
        if (getSupportFragmentManager().findFragmentById(R.id.mainContainer) == null) continueToMain();
    }

    public boolean shouldSkipOfferScreens() {
        return skipOffers;
    }

    /**
     * Called when the onboarding flow ends; logOnboardingComplete is sent when logComplete is set.
     */
    public void completeOnboarding(boolean logComplete) {
        if (logComplete) {
            logOnboardingComplete();
        }
        continueToMain();
    }

    /**
     * Called after a sign-in inside onboarding succeeded: a returning account skips the offer
     * pages and onboarding ends.
     */
    public void handleSignInSuccess(boolean signedIn) {
        skipOffers = signedIn;
        completeOnboarding(true);
    }

    public void onWhatsNewClosed() {
        AppPreferences.setShowWhatsNewScreen(this, false);
        continueToMain();
    }

    public void continueToMain() {
        if (isFinishing()) return;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
