/*
 * Runs the email and password sign-in step of onboarding. When the view is created it prefills the
 * email from preferences and wires a shared text watcher that greys out or activates the login
 * card, an end-icon tap that toggles password masking, and the close, back and login taps. A
 * global-layout listener on the activity's content view works out keyboard state from the visible
 * frame and collapses the expandable panel while the keyboard is up. Sign-in itself is handed to
 * the hosting activity, and a type 2 EventBus message received on the main thread, between
 * onResume and onStop, stores the email and reports success to the activity.
 */
package app.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.norvotix.widgets.textview.TextViewCustom;

import app.onboarding.OnboardingActionListener;
import app.onboarding.OnboardingPresenter;

import events.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import androidx.core.content.ContextCompat;

public class SignInFragment extends OnboardingStepFragment {

    /**
     * Guards onStart so the animated presenter setup and the ready log run once per fragment
     * instance, while onSessionReset reapplies the setup without animation.
     */
    public boolean started = false;
    public EditText emailField;
    public EditText passwordField;
    public View loginButton;
    /**
     * Tracks which end icon and transformation are showing, and starts false to match the masking
     * set up in setupViews.
     */
    public boolean passwordVisible = false;
    /**
     * Keyboard state seen on the previous layout pass, which handleKeyboardVisibility compares
     * against so the panel expands only on the open-to-closed transition.
     */
    public boolean keyboardVisible = false;
    public ExpandableRelativeLayout expandableLayout;
    /**
     * Kept with the listener below so onDestroyView can detach the listener from the same view it
     * was added to.
     */
    private View layoutContentView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragmentSignIn, container, false);
    }

    @Override
    public void onSessionReset() {
        resetStepState();
        configurePresenter(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            configurePresenter(true);
            onFragmentReady();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus throws if the same subscriber registers twice, so the check covers onResume
        // running again without an onStop in between.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Messages posted while the fragment is stopped are not delivered here.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        // The content view belongs to the activity window and outlives this fragment's view, so
        // the listener, which calls back into this fragment, must be removed here; a dead observer
        // cannot be modified, hence the isAlive check.
        if (layoutContentView != null && layoutListener != null) {
            ViewTreeObserver observer = layoutContentView.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(layoutListener);
            }
        }
        layoutContentView = null;
        layoutListener = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupViews runs first so the fields and expandableLayout are assigned before the layout
        // listener can fire.
        setupViews(view);
        registerLayoutListener();
    }

    private void setupViews(final View root) {
        // close button
        View closeButton = root.findViewById(ResourceIds.closeButton);
        new TouchFadeListener(closeButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                // Hides the keyboard before leaving so it does not stay over the previous step.
                AppUtils.hideKeyboard(getActivity(), emailField);
                if (presenter != null) {
                    presenter.goBack();
                }
                return false;
            }
        });

        expandableLayout = root.findViewById(ResourceIds.signInExpandableLayout);

        // logare manuala
        TextWatcher changeListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState(root);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        emailField = root.findViewById(ResourceIds.emailInput);
        // Only a non-empty saved email is prefilled; otherwise the field keeps its inflated
        // contents.
        String savedEmail = AppPreferences.getOnboardingEmailInUse(getActivity());
        if (!savedEmail.isEmpty()) {
            emailField.setText(savedEmail);
        }
        passwordField = root.findViewById(ResourceIds.passwordInput);
        // Both fields share one watcher, so editing either one re-evaluates whether the login card
        // looks active.
        emailField.addTextChangedListener(changeListener);
        passwordField.addTextChangedListener(changeListener);
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // IME Done on the password field submits, and returning false leaves the framework's own
        // handling of the action in place.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptSignIn();
                }
                return false;
            }
        });
        passwordField.setOnTouchListener(this::onPasswordTouch);

        // buton log in
        loginButton = root.findViewById(ResourceIds.loginButtonCard);
        TextViewCustom textView = loginButton.findViewById(ResourceIds.buttonText);
        textView.setText(StringIds.signIn);

        // blocheaza butonul o secunda dupa apasare
        new TouchFadeListener(loginButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                // attemptSignIn runs before the card is disabled, so the one-second block applies
                // even when a field is blank and nothing is sent.
                attemptSignIn();
                loginButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loginButton.setEnabled(true);
                    }
                }, 1000L);
                return false;
            }
        });

        // initiere stare
        updateButtonState(root);

        View backButton = root.findViewById(ResourceIds.backButton);
        new TouchFadeListener(backButton, true).setClickFilter(this::onTrackedClick);
    }

    private boolean onTrackedClick(View v) {
        presenter.trackEvent(31);
        return false;
    }

    /**
     * Treats an ACTION_UP whose x lies over the end compound drawable as a tap on the eye icon.
     * Index 2 of getCompoundDrawablesRelative is the end drawable, and the edge is width minus end
     * padding minus that drawable's width; for example 800 - 24 - 48 = 728, so x of 728 or more
     * toggles. With no end drawable the edge is width minus padding. Returning true consumes the
     * touch so the EditText does not process it, and other touches return false and reach the
     * field normally.
     */
    private boolean onPasswordTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            final int DRAWABLE_RIGHT = 2;
            float touchX = event.getX();
            float drawableEdge = passwordField.getWidth()
                    - passwordField.getPaddingEnd()
                    - (passwordField.getCompoundDrawablesRelative()[DRAWABLE_RIGHT] != null
                    ? passwordField.getCompoundDrawablesRelative()[DRAWABLE_RIGHT].getIntrinsicWidth()
                    : 0);

            if (touchX >= drawableEdge) {
                if (passwordVisible) {
                    passwordVisible = false;
                    // Both branches set the start icon again, because
                    // setCompoundDrawablesRelativeWithIntrinsicBounds replaces all four drawables
                    // at once.
                    passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ContextCompat.getDrawable(getActivity(), DrawableIds.passwordIcon), null, ContextCompat.getDrawable(getActivity(), DrawableIds.passwordHiddenIcon), null);
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passwordVisible = true;
                    passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ContextCompat.getDrawable(getActivity(), DrawableIds.passwordIcon), null, ContextCompat.getDrawable(getActivity(), DrawableIds.passwordVisibleIcon), null);
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                // păstrează cursorul la final
                passwordField.setSelection(passwordField.getText().length());
                return true;
            }
        }
        return false;
    }

    /**
     * Whitespace-only input counts as empty, and unassigned fields count as not filled.
     */
    private boolean areFieldsFilled() {
        return emailField != null && emailField.getText().toString().trim().length() > 0
                && passwordField != null && passwordField.getText().toString().trim().length() > 0;
    }

    /**
     * Looks the views up from root on every keystroke. Only the inner container's enabled state
     * changes, while the card gets 2 dp elevation and active colours, or none and inactive
     * colours.
     */
    private void updateButtonState(View root) {
        boolean active = areFieldsFilled();
        CardView card = root.findViewById(ResourceIds.loginButtonCard);
        View loginButtonInner = root.findViewById(ResourceIds.buttonContainer);
        TextView textView = root.findViewById(ResourceIds.buttonText);
        if (card != null && getActivity() != null) {
            loginButtonInner.setEnabled(active);
            card.setCardElevation(active ? AppUtils.dpToPx(2f) : 0f);
            card.setCardBackgroundColor(ContextCompat.getColor(getActivity(), active ? ColorIds.buttonActive : ColorIds.buttonInactive));
        }
        if (textView != null) {
            textView.setTextColor(ContextCompat.getColor(getActivity(), active ? ColorIds.buttonTextActive : ColorIds.buttonTextInactive));
        }
    }

    /**
     * Returns without registering when detached or when there is no content view; both references
     * then stay null and onDestroyView skips removal.
     */
    private void registerLayoutListener() {
        if (getActivity() == null) {
            return;
        }

        final View decorView = getActivity().getWindow().getDecorView();
        final View contentView = decorView.findViewById(android.R.id.content);
        if (contentView == null) {
            return;
        }

        layoutContentView = contentView;
        layoutListener = () -> handleKeyboardVisibility(contentView);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Keyboard height is taken as root-view height minus the visible frame's bottom, and more than
     * 15% of the screen counts as open; for example a 2000 px screen with bottom 1200 gives 800 >
     * 300. While open, an expanded panel is collapsed; it is expanded again only when the previous
     * pass saw the keyboard open. Any exception is swallowed so a layout pass never fails here.
     */
    private void handleKeyboardVisibility(View root) {
        try {
            Rect r = new Rect();
            root.getWindowVisibleDisplayFrame(r);
            int screenHeight = root.getRootView().getHeight();
            int keypadHeight = screenHeight - r.bottom;
            boolean keyboardOpen = keypadHeight > screenHeight * 0.15;

            if (keyboardVisible && !keyboardOpen) {
                if (expandableLayout != null && !expandableLayout.isExpanded()) {
                    expandableLayout.expand();
                }
            } else if (keyboardOpen) {
                if (expandableLayout != null && expandableLayout.isExpanded()) {
                    expandableLayout.collapse();
                }
            }

            keyboardVisible = keyboardOpen;
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the system bar colours, hides all six shared onboarding panels and routes the
     * presenter's back action to goBack; animated is true only from the first onStart.
     */
    private void configurePresenter(boolean animated) {
        if (getActivity() != null) {
            AppUtils.applyActivityColors(getActivity(), ColorIds.systemBar, ColorIds.systemBar);
        }
        if (presenter != null) {
            presenter.setTitleState(OnboardingPresenter.PanelState.GONE);
            presenter.setSubtitleState(OnboardingPresenter.PanelState.GONE);
            presenter.setButtonState(OnboardingPresenter.PanelState.GONE);
            presenter.setLogoState(OnboardingPresenter.PanelState.GONE);
            presenter.setFooterState(OnboardingPresenter.PanelState.GONE);
            presenter.setHintState(OnboardingPresenter.PanelState.GONE);
            presenter.setActionListener(new OnboardingActionListener() {
                @Override
                public void onShown() {
                }

                @Override
                public void onBack() {
                    presenter.goBack();
                }
            });
            presenter.setAnimated(animated);
        }
    }

    /**
     * Returns silently while detached or while either field is blank after trimming.
     */
    private void attemptSignIn() {
        if (getActivity() == null) {
            return;
        }

        if (!areFieldsFilled()) {
            return;
        }

        AppUtils.hideKeyboard(getActivity(), emailField);
        String email = emailField.getText().toString().trim();
        // The email is trimmed but the password is sent as typed, so spaces around it are kept.
        String password = passwordField.getText().toString();
        ((AuthOnboardingActivity) getActivity()).signInWithEmailForm(1, email, password);
    }

    private void onFragmentReady() {
        if (getActivity() instanceof AuthOnboardingActivity) {
            ((AuthOnboardingActivity) getActivity()).logSignInEmailAccount();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only type 2 messages act, and the email stored is the trimmed field text at the moment
        // the event arrives.
        if (event == null || event.getType() != 2) {
            return;
        }

        AppPreferences.setUserMail(getActivity(), emailField.getText().toString().trim());
        if (getActivity() != null) {
            ((SplashActivity) getActivity()).handleSignInSuccess(true);
        }
    }
}
