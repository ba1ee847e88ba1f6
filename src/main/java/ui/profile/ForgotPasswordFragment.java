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

/**
 * Password reset request, kept under "performance_password_forgot_fragment_tag". The address goes
 * to AuthOnboardingActivity.requestPasswordReset; once the sent dialog is closed the activity posts
 * MessageEvent(3, email), and the profile page removes this screen and fills the address into the
 * sign-in form.
 */
public class ForgotPasswordFragment extends Fragment {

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
        ((TextView) view.findViewById(R.id.titleText)).setText(R.string.profile_forgot_password_title);

        emailField = view.findViewById(R.id.emailInput);
        setEmailText(pendingEmail);
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitEmail();
                }
                return false;
            }
        });

        TextView submit = view.findViewById(R.id.submitButton);
        submit.setText(R.string.profile_send_button);
        new TouchFadeListener(submit, true).setClickFilter(v -> {
            submitEmail();
            return false;
        });
    }

    public final void submitEmail() {
        if (getActivity() != null && emailField != null) {
            AppUtils.hideKeyboard(getActivity(), emailField);
            ((AuthOnboardingActivity) getActivity()).requestPasswordReset(emailField.getText().toString().trim());
        }
    }

    /** Usually called before the screen is added; a null address is ignored. */
    public void setEmailText(String email) {
        if (email == null) {
            return;
        }
        pendingEmail = email;
        if (emailField != null) {
            emailField.setText(email);
        }
    }
}
