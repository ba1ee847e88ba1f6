/*
 * newInstance stores the address as "message" and the isProfileSite flag in the arguments.
 * onViewCreated reads them, but an address set earlier through setEmailText takes precedence.
 * Every submission goes through submitForm to the activity. The fragment listens on the event bus
 * only between onResume and onStop, and a finished sign-in closes it. When its view is destroyed
 * it tells a MainActivity host, but only if no sign-in or register screen is left.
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
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;

import events.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The profile's sign-in screen, kept under "performance_sign_in_fragment_tag": the e-mail and
 * password form, the forgot-password link and, when opened from the profile page itself, the
 * provider buttons. Opened for a known address (the "which sign-in method" dialog) it shows the
 * form alone with the address filled in. The host must be an AuthOnboardingActivity.
 */
public class SignInWithEmailFragment extends Fragment {

    public EditText emailField;
    public EditText passwordField;
    /** Set before the view exists; applied when the form is bound. */
    public String pendingEmail;

    /**
     * message is the address to fill in. isProfileSite false hides the provider buttons and shows
     * the form alone.
     */
    public static SignInWithEmailFragment newInstance(String message, boolean isProfileSite) {
        SignInWithEmailFragment fragment = new SignInWithEmailFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("isProfileSite", isProfileSite);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_sign_in, container, false);
        // For languages the app treats as special, the whole screen is laid out right to left.
        if (AppUtils.isSpecialLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // With no arguments, for example when created without newInstance, the screen counts as
        // the profile page's own and shows the provider buttons.
        boolean isProfileSite = getArguments() == null || getArguments().getBoolean("isProfileSite", true);
        // An address set through setEmailText before the view existed wins over the argument.
        if (pendingEmail == null && getArguments() != null) {
            pendingEmail = getArguments().getString("message");
        }

        view.findViewById(R.id.backButton).setOnClickListener(v -> AppUtils.showFragment(getActivity(), this));

        emailField = view.findViewById(R.id.emailInput);
        passwordField = view.findViewById(R.id.passwordInput);
        setEmailText(pendingEmail);
        // Only the password field submits on the keyboard's Done; the e-mail field has no such
        // listener.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitForm();
                }
                return false;
            }
        });

        new TouchFadeListener(view.findViewById(R.id.submitButton), true).setClickFilter(v -> {
            submitForm();
            return false;
        });
        // The reset screen is opened by the profile page (MessageEvent 14) with the typed address.
        new TouchFadeListener(view.findViewById(R.id.forgotPasswordButton), true).setClickFilter(v -> {
            // The typed address goes with the event trimmed, and it may be empty.
            EventBus.getDefault().post(new MessageEvent(14, emailField.getText().toString().trim()));
            return false;
        });

        // The whole provider group is hidden when the screen was opened for a known address.
        view.findViewById(R.id.socialButtons).setVisibility(isProfileSite ? View.VISIBLE : View.GONE);
        new TouchFadeListener(view.findViewById(R.id.googleButton), true).setClickFilter(v -> {
            if (getActivity() != null) {
                ((AuthOnboardingActivity) getActivity()).launchCredentialPicker(4, true);
            }
            return false;
        });
        new TouchFadeListener(view.findViewById(R.id.facebookButton), true).setClickFilter(v -> {
            if (getActivity() != null) {
                ((AuthOnboardingActivity) getActivity()).signInWithFacebook(1);
            }
            return false;
        });
        new TouchFadeListener(view.findViewById(R.id.microsoftButton), true).setClickFilter(v -> {
            if (getActivity() != null) {
                ((AuthOnboardingActivity) getActivity()).signInWithMicrosoft(1);
            }
            return false;
        });
        new TouchFadeListener(view.findViewById(R.id.yahooButton), true).setClickFilter(v -> {
            if (getActivity() != null) {
                ((AuthOnboardingActivity) getActivity()).signInWithYahoo(1);
            }
            return false;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run again without onStop, and registering twice would make the event bus
        // throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The tag lookups run after this view is gone. The host is told only when neither a
        // sign-in nor a register screen is still found.
        if (getActivity() instanceof MainActivity
                && getActivity().getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag") == null
                && getActivity().getSupportFragmentManager().findFragmentByTag("performance_register_fragment_tag") == null) {
            ((MainActivity) getActivity()).onAuthScreensClosed();
        }
    }

    /** A finished sign-in (MessageEvent 2) closes the screen. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event != null && event.getType() == 2) {
            AppUtils.replaceFragment(getActivity(), SignInWithEmailFragment.this, false);
        }
    }

    public final void submitForm() {
        // passwordField is bound together with emailField, so checking one covers both.
        if (getActivity() != null && emailField != null) {
            AppUtils.hideKeyboard(getActivity(), emailField);
            ((AuthOnboardingActivity) getActivity()).signInWithEmailForm(1, emailField.getText().toString().trim(),
                    passwordField.getText().toString());
        }
    }

    /**
     * Before the view exists the address is kept and filled in when the form is bound. A null
     * address is ignored.
     */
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

    /** The screen is shown again: the password typed before is cleared. */
    public void refreshState() {
        // Only the password is cleared; the address stays in its field.
        if (passwordField != null) {
            passwordField.setText("");
        }
    }
}
