/*
 * The address can arrive through setEmailText before the view exists; onViewCreated then binds the
 * field and applies it. Both the keyboard Done action and the button go to submitEmail, which
 * marks the activity's route before starting the check. The fragment listens on the event bus only
 * between onResume and onStop, so the closing event is acted on only while the screen is started.
 */
package ui.profile;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.media.TouchFadeListener;

import com.norvotix.R;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppUtils;

import events.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Change of the account's e-mail, kept under "performance_change_email_fragment_tag". The new
 * address goes through AuthOnboardingActivity.checkEmailAccountExists (address check, then the
 * backend's check that no account uses it yet); a suggested address comes back through
 * setEmailText. The confirmation dialog's close (MessageEvent 2) closes the screen.
 */
public class ChangeEmailFragment extends Fragment {

    /**
     * Null until onViewCreated, which is why submitEmail and setEmailText test it.
     */
    public EditText emailField;
    /** Set before the view exists; applied when the form is bound. */
    public String pendingEmail;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_email_form, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.backButton).setOnClickListener(v -> AppUtils.showFragment(getActivity(), this));
        ((TextView) view.findViewById(R.id.titleText)).setText(R.string.profile_change_email_title);

        emailField = view.findViewById(R.id.emailInput);
        // Fills in an address given earlier; a null pendingEmail leaves the field empty.
        setEmailText(pendingEmail);
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitEmail();
                }
                // Returning false leaves the editor's own handling of the action in place.
                return false;
            }
        });

        TextView submit = view.findViewById(R.id.submitButton);
        submit.setText(R.string.profile_change_email_button);
        new TouchFadeListener(submit, true).setClickFilter(v -> {
            submitEmail();
            return false;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run again without an intervening onStop, and registering the same
        // subscriber twice would make the event bus throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onResume, so no events reach a stopped screen.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event != null && event.getType() == 2) {
            AppUtils.replaceFragment(getActivity(), ChangeEmailFragment.this, false);
        }
    }

    /**
     * loginType 2 is this route's: with it the confirmation dialog posts MessageEvent(2, 0) when
     * closed.
     */
    public final void submitEmail() {
        // Does nothing before the view is bound or after the fragment is detached.
        if (getActivity() != null && emailField != null) {
            AppUtils.hideKeyboard(getActivity(), emailField);
            // The cast throws if the host activity is of another type.
            AuthOnboardingActivity activity = (AuthOnboardingActivity) getActivity();
            // loginType is set before the check starts, so the activity's later dialog follows
            // this route.
            activity.loginType = 2;
            activity.checkEmailAccountExists(emailField.getText().toString().trim());
        }
    }

    /** A null address is ignored. */
    public void setEmailText(String email) {
        if (email == null) {
            return;
        }
        // The address is kept even after binding, so a recreated view can fill it in again.
        pendingEmail = email;
        if (emailField != null) {
            emailField.setText(email);
        }
    }
}
