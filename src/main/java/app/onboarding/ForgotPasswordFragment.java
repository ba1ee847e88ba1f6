/*
 * Runs the forgot-password onboarding page: an email field, prefilled when a value was supplied,
 * whose trimmed text is handed to the hosting activity when the keyboard's Done action or the
 * submit button fires. configurePage describes the page to the navigator, onCreateView inflates
 * the layout, and onViewCreated wires the views through bindViews; both triggers lead into
 * submitEmail.
 */
package app.onboarding;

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

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.media.TouchFadeListener;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.res.ResourceIds3;
import app.res.ViewIds;

import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppUtils;

/**
 * Onboarding page that sends a password-reset request for the typed email. The hosting activity
 * must be a SplashActivity.
 */
public class ForgotPasswordFragment extends BaseFragment {

    /**
     * Set by the caller before the view is created; bindViews copies it into the field only when
     * it is non-null and non-empty, so an empty string leaves the field as the layout defines it.
     */
    public String prefill;
    public EditText editEmail;

    //region Fragment Lifecycle
    public ForgotPasswordFragment() {
    }

    @Override
    public void configurePage() {
        navigator.showPage(new OnboardingItem("forgot_password", ResourceIds.pageImage, -1, getString(ResourceIds3.forgotPasswordTitle), null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.fragmentForgotPassword, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        bindViews(view);
    }
    //endregion

    //region Init
    private void bindViews(@NonNull View parentView) {
        editEmail = parentView.findViewById(ViewIds.emailInput);
        if (prefill != null && !prefill.isEmpty()) {
            editEmail.setText(prefill);
        }

        editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitEmail();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // for Done still runs after the submit.
                return false;
            }
        });

        View buttonSubmit = parentView.findViewById(ViewIds.submitButton);

        TouchFadeListener btnSubmitHandler = new TouchFadeListener(buttonSubmit, true);
        btnSubmitHandler.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                submitEmail();
                return false;
            }
        });

        // The label sits inside the submit button's own view, so it is looked up from buttonSubmit
        // rather than from the page root.
        TextView textNext = buttonSubmit.findViewById(ViewIds.buttonText);
        textNext.setText(ResourceIds3.forgotPasswordSubmit);
    }
    //endregion

    //region Actions
    private void submitEmail() {
        if (getActivity() != null && editEmail != null) {
            // No validation happens here: whitespace-only input is trimmed to an empty string and
            // still passed to requestPasswordReset.
            String email = editEmail.getText().toString().trim();

            if (getActivity() != null) {
                AppUtils.hideKeyboard(getActivity(), editEmail);
                SplashActivity activity = (SplashActivity) getActivity();
                activity.requestPasswordReset(email);
            }
        }
    }
    //endregion
}
