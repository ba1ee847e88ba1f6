/*
 * Shows the signed-in user's profile as an onboarding step and lets the user sign out. On each
 * resume it reports its step to the pager and fills in the avatar, names, mail and level icon from
 * preferences. It is registered for EventBus events until onPause. Continue sends the pager to
 * screen 15 or 18 when a family offer id is stored, and completes onboarding otherwise. A type 4
 * event returns the pager to screen 0.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media.TouchFadeListener;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import dialogs.MessageDialog2;

import events.MessageEvent;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends BaseFragment {

    /**
     * Set in onViewCreated and read in onResume, which runs later in the fragment lifecycle.
     */
    public View contentView;

    private int getLevelIcon() {
        // Sign-in types 1 to 7 each map to a drawable; any other value yields -1.
        switch (AppPreferences.getUserSignInType(getActivity())) {
            case 1:
                return DrawableIds.ic_hocl;

            case 2:
                return DrawableIds.ic_ledp;

            case 3:
                return DrawableIds.ic_fapu;

            case 4:
                return DrawableIds.ic_hpku;

            case 5:
                return DrawableIds.ic_yvix;

            case 6:
                return DrawableIds.ic_dhym;

            case 7:
                return DrawableIds.ic_vdna;
        }

        return -1;
    }

    @Override
    public void addScreenItem() {
        // The progress is 693, or 665 when getFlowType() is 1.
        int progress = 693;

        if (getFlowType() == 1) {
            progress = 665;
        }

        OnboardingItem item = new OnboardingItem("screen_onb_profile", DrawableIds.onboarding_background_yes_scenery, progress, null, getString(StringIds.onboarding_profile_action));
        item.setHighlighted(true);
        // The item's action listener runs onContinueClicked.
        item.setActionListener(view -> onContinueClicked(view));

        if (pageListener != null) {
            pageListener.onStepUpdated(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragment_onboarding_profile, container, false);
    }

    private void onContinueClicked(View view) {
        if (getActivity() == null || pageListener == null) {
            return;
        }

        String wrSubId = AppPreferences.getFamilySubscriptionOfferId(getActivity());

        if (!wrSubId.isEmpty()) {
            // Goes through onPageChanged, so resolveScreen applies: 15 for flow type 1 and 18
            // otherwise. Completing instead requires a SplashActivity host.
            pageListener.onPageChanged(getFlowType() == 1 ? 15 : 18);
        } else {
            ((SplashActivity) getActivity()).completeOnboarding(true);
        }
    }

    private void bindProfile(View view) {
        ImageView imageProfile = view.findViewById(ResourceIds.imageViewAvatar);
        ImageView imageMark = view.findViewById(ResourceIds.imageViewProInfoMark);
        ImageView imageLevel1 = view.findViewById(ResourceIds.imageUserLeftLevel);
        TextView textViewLine2 = view.findViewById(ResourceIds.textViewRowOne);
        TextView textViewLine3 = view.findViewById(ResourceIds.textViewRowTwo);
        ImageView imageLevel2 = view.findViewById(ResourceIds.imageUserRightLevel);
        TextView textViewLine1 = view.findViewById(ResourceIds.textViewRowZero);

        String userNickName = AppPreferences.getUserNickName(getActivity());
        String userNormalName = AppPreferences.getUserNormalName(getActivity());
        String userMail = AppPreferences.getUserMail(getActivity());

        // The avatar is read from big.png in the app's files directory. When that file exists the
        // mark is shown; otherwise a default icon is used and the mark is hidden.
        File imgFile = new File(getActivity().getFilesDir().getAbsolutePath() + "/big.png");

        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
            imageProfile.setImageBitmap(myBitmap);
            imageMark.setVisibility(View.VISIBLE);
        } else {
            imageProfile.setImageResource(DrawableIds.ic_user_storage);
            imageMark.setVisibility(View.GONE);
        }

        if (userNickName.isEmpty()) {
            textViewLine2.setVisibility(View.GONE);
        } else {
            textViewLine2.setVisibility(View.VISIBLE);
            textViewLine2.setText(userNickName);
        }

        // With no stored normal name, the profile load is started and row two keeps its current
        // text; otherwise the name is shown prefixed with "@".
        if (userNormalName.isEmpty()) {
            AppUtils.loadUserProfile(getActivity());
        } else {
            textViewLine3.setText("@" + userNormalName);
        }

        if (userMail.isEmpty()) {
            textViewLine1.setVisibility(View.GONE);
        } else {
            textViewLine1.setText(userMail);
        }

        // The level icon goes on the left only when there is a nick name but no mail, and on the
        // right otherwise. For example, nick "a" with an empty mail gives the left icon.
        if (!userNickName.isEmpty() && userMail.isEmpty()) {
            imageLevel1.setImageResource(getLevelIcon());
        } else {
            imageLevel2.setImageResource(getLevelIcon());
        }

        final LinearLayout arrow = view.findViewById(ResourceIds.layoutRowArrow);

        // Tapping the arrow opens a logout confirmation. Confirming signs out through
        // AuthOnboardingActivity, which requires that host type.
        new TouchFadeListener(arrow, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                MessageDialog2 d = new MessageDialog2(getContext());
                d.showSimple(getResources().getString(StringIds.dialog_logout_title), getResources().getString(StringIds.dialog_logout_message), getResources().getString(StringIds.yes_logout), getResources().getString(StringIds.mb_no), false);
                d.setChoiceListener(new MessageDialog2.ChoiceListener() {
                    @Override
                    public boolean onPrimary() {
                        if (getActivity() != null) {
                            ((AuthOnboardingActivity) getActivity()).signOutFirebase(true);
                        }

                        return false;
                    }

                    @Override
                    public boolean onSecondary() {
                        return false;
                    }
                });

                return false;
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event == null) {
            return;
        }

        // A type 4 event requests page 0, which clears the pager's history.
        if (event.getType() == 4) {
            if (pageListener != null) {
                getFlowType();

                pageListener.onPageChanged(0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both run on every resume, so the pager's controls and the profile rows reflect the
        // current preferences whenever this page returns.
        addScreenItem();

        bindProfile(contentView);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters in onPause, pairing with the registration in onResume.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        contentView = view;
    }
}
