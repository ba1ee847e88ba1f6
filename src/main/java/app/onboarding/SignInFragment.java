/*
 * Shows the sign-in page of onboarding: six sign-in options, an email and password form, and a
 * link that navigates to another onboarding page. Each option hands off to a different sign-in
 * method on the host SplashActivity, always passing 1 as the first argument. The form is sent from
 * the login button or the keyboard's done action through attemptLogin. Tapping the password
 * field's end icon switches between masked and plain text. Results come back as MessageEvents on
 * the default EventBus, which this fragment receives between onResume and onPause.
 */
package app.onboarding;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppUtils;

import events.MessageEvent;

import app.media.TouchFadeListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.res.DimenRes;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.res.ResourceIds3;
import app.res.ViewIds;

public class SignInFragment extends BaseFragment {
    /**
     * Null until bindViews runs, which is why attemptLogin and onMessageEvent check them before
     * use.
     */
    public EditText emailInput;
    public EditText passwordInput;
    public TextView headerText;
    /**
     * Starts false to match the masked transformation set in bindViews; togglePasswordVisibility
     * flips it together with the icon and transformation.
     */
    public boolean passwordVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.signInLayout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bindViews(view);
    }

    /**
     * Every option casts the host to SplashActivity, so this fragment must be hosted by that
     * activity. Each click is ignored once the fragment is detached and getActivity returns null.
     */
    private void bindViews(View view) {
        headerText = view.findViewById(ViewIds.signInHeader);

        View option1 = view.findViewById(ViewIds.signInOption1);
        // Option 1 and option 6 open the same credential picker and differ only in the boolean
        // argument.
        new TouchFadeListener(option1, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                if (getActivity() != null) {
                    ((SplashActivity) getActivity()).launchCredentialPicker(1, true);
                }
                return false;
            }
        });

        View option2 = view.findViewById(ViewIds.signInOption2);
        new TouchFadeListener(option2, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                if (getActivity() != null) {
                    ((SplashActivity) getActivity()).signInWithFacebook(1);
                }
                return false;
            }
        });

        View option3 = view.findViewById(ViewIds.signInOption3);
        new TouchFadeListener(option3, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                if (getActivity() != null) {
                    ((SplashActivity) getActivity()).signInWithYahoo(1);
                }
                return false;
            }
        });

        View option4 = view.findViewById(ViewIds.signInOption4);
        new TouchFadeListener(option4, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                if (getActivity() != null) {
                    ((SplashActivity) getActivity()).signInWithMicrosoft(1);
                }
                return false;
            }
        });

        TextView linkTextView = view.findViewById(ViewIds.linkText);
        AppUtils.styleLinkText(getActivity(), linkTextView, 2);
        new TouchFadeListener(linkTextView, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                // Same destination as a MessageEvent of type 14.
                callbacks.navigate(16);
                return false;
            }
        });


        View option5 = view.findViewById(ViewIds.signInOption5);
        // On tablets this option is hidden and gets no listener; on other devices it is wired like
        // the rest.
        if(!AppUtils.isTablet(getActivity())){
            new TouchFadeListener(option5, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    if (getActivity() != null) {
                        ((SplashActivity) getActivity()).signInWithApple(1);
                    }
                    return false;
                }
            });
        }else{
            option5.setVisibility(View.GONE);
        }

        View option6 = view.findViewById(ViewIds.signInOption6);
        new TouchFadeListener(option6, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                if (getActivity() != null) {
                    ((SplashActivity) getActivity()).launchCredentialPicker(1, false);
                }
                return false;
            }
        });

        if(getActivity() != null) {
            if(AppUtils.isTablet(getActivity())) {
                // The cast assumes option4 sits in a LinearLayout. Setting the params back is what
                // applies the changed margins, since editing the object alone does not ask for a
                // new layout.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) option4.getLayoutParams();

                layoutParams.setMarginStart(0);
                layoutParams.setMarginEnd(getActivity().getResources().getDimensionPixelSize(DimenRes.optionMarginEnd));

                option4.setLayoutParams(layoutParams);
            }
        }

        emailInput = view.findViewById(ViewIds.emailInput);
        passwordInput = view.findViewById(ViewIds.passwordInput);

        // Masked by default, matching passwordVisible starting as false.
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // for it still runs after the login attempt.
                return false;
            }
        });

        // The button is included under loginButtonContainer
        View loginContainer = view.findViewById(ViewIds.loginButtonContainer);
        View loginButton = loginContainer.findViewById(ViewIds.loginButton);
        TextView loginText = loginContainer.findViewById(ViewIds.loginButtonText);
        // TextView.setText with an int resolves it as a string resource.
        loginText.setText(ResourceIds3.loginButtonLabel);

        new TouchFadeListener(loginButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                attemptLogin();
                return false;
            }
        });

        // The toggle returns true only for a release on the end icon, so only that touch is
        // consumed; all other touches reach the EditText as usual.
        passwordInput.setOnTouchListener((v, event) -> togglePasswordVisibility(v, event));
    }

    // A tap on the end drawable of the password field shows or hides the password.
    private boolean togglePasswordVisibility(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Hit-tests the end drawable by x position: with a field 600 px wide and an icon 48 px
            // wide, a release at x 552 or more counts as a tap on the icon.
            if (event.getX() >= (passwordInput.getWidth() - passwordInput.getCompoundDrawables()[2].getBounds().width())) {
                if (passwordVisible) {
                    passwordVisible = false;
                    passwordInput.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(getActivity(), ResourceIds.passwordLockIcon),
                            null,
                            ContextCompat.getDrawable(getActivity(), ResourceIds.passwordHiddenIcon),
                            null
                    );
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passwordVisible = true;
                    passwordInput.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(getActivity(), ResourceIds.passwordLockIcon),
                            null,
                            ContextCompat.getDrawable(getActivity(), ResourceIds.passwordVisibleIcon),
                            null
                    );
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                // Puts the cursor after the last character once the display mode has been swapped.
                passwordInput.setSelection(passwordInput.getText().length());
                // Consumes the release so the EditText does not also treat it as a tap on the
                // text.
                return true;
            }
        }
        return false;
    }

    private void attemptLogin() {
        // Guards against a detached fragment or views not yet bound.
        if (getActivity() == null || emailInput == null || passwordInput == null) {
            return;
        }

        AppUtils.hideKeyboard(getActivity(), emailInput);

        String email = emailInput.getText().toString().trim();
        String pass = passwordInput.getText().toString();

        ((SplashActivity) getActivity()).signInWithEmailForm(1, email, pass);
    }

    @Override
    public void setupActions() {
        // Unlike the intro item, this one has no action label and no callback.
        OnboardingItem message = new OnboardingItem(
                "have_account",
                ResourceIds.accountHeaderIcon,
                675,
                getString(ResourceIds3.haveAccountTitle),
                null
        );

        callbacks.showPage(message);
    }

    /**
     * Sticky, so the last posted MessageEvent is delivered as soon as register() runs in onResume.
     * A result posted while this fragment was stopped still arrives.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Case 2 depends on the status: 1 continues to the main screen through the activity, and
        // any other value, such as 0, navigates to page 1. It does nothing when the fragment is
        // detached.
        if (event == null) {
            return;
        }

        switch (event.getType()) {
            case 2:
                if (getActivity() == null) {
                    break;
                }
                if (event.getStatus() != 1) {
                    callbacks.navigate(1);
                } else {
                    ((SplashActivity) getActivity()).continueToMain();
                }
                break;

            case 3:
            case 7:
                // Types 3 and 7 put the message into the email field. A null message, or views
                // that are not bound yet, leave the field unchanged.
                if (emailInput != null && event.getMessage() != null) {
                    emailInput.setText(event.getMessage());
                }
                break;

            case 14:
                callbacks.navigate(16);
                break;

            // Every other event type is ignored.
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run again without an onPause in between, and EventBus rejects a second
        // register of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume. No events reach this fragment between onPause and
        // the next onResume, apart from the sticky replay.
        EventBus.getDefault().unregister(this);
    }
}
