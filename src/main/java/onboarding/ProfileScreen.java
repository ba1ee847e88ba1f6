/*
 * Shows the signed-in user's name, username, email and avatar, then moves on through either the
 * step action or the continue button. onViewCreated keeps the root view, and onResume reports the
 * step and binds data into it. onConfigurationChanged inflates a fresh layout, binds it and swaps
 * it into the root. The step action picks a page from screen type, the stored family offer id and
 * EU status. The button reloads the Firebase user and changes page only when the activity reports
 * that no premium prompt is needed.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.media.TouchFadeListener;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.auth.FirebaseUser;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class ProfileScreen extends BaseFragment {

    /**
     * Set in onViewCreated and replaced after a configuration change; onResume binds into whatever
     * it holds.
     */
    private View profileView;

    public ProfileScreen() {
    }

    @Override
    public void logScreenEvent() {
        int statId = getScreenType() == 1 ? 700 : 726;

        OnboardingItem item = new OnboardingItem(
                "screen_onb_profile",
                -1,
                statId,
                null,
                getString(StringIds.profileContinue)
        );
        item.setSkippable(true);
        item.setActionListener(new ActionListener() {
            @Override
            public void onAction(View view) {
                onProfileClick(view);
            }
        });

        // pageListener is checked for null here before it is used.
        if (pageListener != null) {
            pageListener.onStepUpdated(item);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.profileLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        profileView = view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The step item is reported again on every resume, and the views are rebound afterwards.
        logScreenEvent();
        bindProfileViews(profileView);
    }

    /**
     * On a configuration change the layout is inflated again into the existing root and rebound,
     * without recreating the fragment. A NullPointerException here leaves the old views.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ViewGroup root = (ViewGroup) getView();
            if (root != null && getActivity() != null) {
                // The new view is inflated with the root as parent but not attached. It is bound
                // before the old children are removed, and profileView is updated last so later
                // resumes bind into the view on screen.
                View view = onCreateView(getActivity().getLayoutInflater(), root, null);
                if (view != null) {
                    bindProfileViews(view);
                    root.removeAllViewsInLayout();
                    root.addView(view);
                    profileView = view;
                }
            }
        } catch (NullPointerException ignored) {
        }
    }

    //private methods
    private void bindProfileViews(View view) {
        //get views
        ImageView profileImage = view.findViewById(ResourceIds.profileImage);
        TextView profileName = view.findViewById(ResourceIds.profileName);
        TextView username = view.findViewById(ResourceIds.profileUsername);
        ImageView accountIcon = view.findViewById(ResourceIds.accountIcon);
        TextView email = view.findViewById(ResourceIds.profileEmail);

        //get preferences
        String name = AppPreferences.getUserNickName(getActivity());
        String nick = AppPreferences.getUserNormalName(getActivity());
        String send = AppPreferences.getUserMail(getActivity());

        //set data to profile image, name and mail
        if (name.isEmpty()) {
            profileName.setVisibility(View.GONE);
        } else {
            profileName.setVisibility(View.VISIBLE);
            profileName.setText(name);
        }

        // When this value is empty, the username text keeps its layout default and
        // AppUtils.loadUserProfile is called instead.
        if (nick.isEmpty()) {
            AppUtils.loadUserProfile(getActivity());
        } else {
            username.setText("@" + nick);
        }

        if (send.isEmpty()) {
            email.setVisibility(View.GONE);
        } else {
            email.setText(send);
        }

        // The avatar goes into profileImage only when a name exists and the email is empty; every
        // other combination sets accountIcon. For example, name "A" with no email uses
        // profileImage.
        if (!name.isEmpty() && send.isEmpty()) {
            profileImage.setImageResource(resolveAvatarResource());
        } else {
            accountIcon.setImageResource(resolveAvatarResource());
        }

        TextView profileTitle = view.findViewById(ResourceIds.profileTitle);
        profileTitle.setText(getResources().getString(StringIds.profileTitle));

        LinearLayout container = view.findViewById(ResourceIds.profileContinueButton);
        // A new click filter is attached on every bind. The cast below requires the host activity
        // to be an AuthOnboardingActivity.
        new TouchFadeListener(container, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                if (getActivity() != null) {
                    AuthOnboardingActivity onboardingActivity = ((AuthOnboardingActivity) getActivity());
                    if (onboardingActivity.isUserSignedIn()) {
                        FirebaseUser user = onboardingActivity.getSignedInUser();
                        if (user != null) {
                            // The page changes only after the reload task completes, whether it
                            // succeeds or fails. The change is dropped if the activity is gone or
                            // a premium prompt is needed.
                            user.reload().addOnCompleteListener(new OnCompleteListener() {
                                @Override
                                public void onComplete(@NonNull Task task) {
                                    if (getActivity() != null && !((AuthOnboardingActivity) getActivity()).isPremiumPromptNeeded()) {
                                        pageListener.onPageChanged(getScreenType() == 1 ? 21 : 23);
                                    }
                                }
                            });
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Maps the stored sign-in types 1 to 7 to avatar drawables; any other value returns -1, which
     * is passed to setImageResource as is.
     */
    private int resolveAvatarResource() {
        switch (AppPreferences.getUserSignInType(getActivity())) {
            case 3:
                return DrawableIds.facebookAvatar;
            case 7:
                return DrawableIds.googleAvatar;
            case 6:
                return DrawableIds.githubAvatar;
            case 2:
                return DrawableIds.twitterAvatar;
            case 1:
                return DrawableIds.emailAvatar;
            case 5:
                return DrawableIds.appleAvatar;
            case 4:
                return DrawableIds.oneTapAvatar;
            default:
                return -1;
        }
    }

    private void onProfileClick(View v) {
        if (pageListener != null) {
            boolean noFamilyOfferId = AppPreferences.getFamilySubscriptionOfferId(getActivity()).isEmpty();
            boolean inEurope = AppUtils.isInEuropeanUnion(getActivity());
            // Example: type 1 with an empty offer id goes to 16 in the EU and to 23 outside it,
            // and type 1 with an offer id goes to 15. Other types go to 25 with an empty id and to
            // 18 otherwise.
            int page = getScreenType() == 1 ?
                    (noFamilyOfferId ? (inEurope ? 16 : 23) : 15) :
                    (noFamilyOfferId ? 25 : 18);
            pageListener.onPageChanged(page);
        }
    }
}
