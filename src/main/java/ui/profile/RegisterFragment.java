/*
 * Collects a name, e-mail and password for a new account and passes the e-mail and password to the
 * hosting onboarding activity. bindViews wires the views, and onConfigurationChanged reuses it to
 * rebuild the layout in place when the orientation changes, carrying the typed text across. A tap
 * at the end of the password field toggles between masked and plain text, and either the
 * keyboard's done action or the submit card sends the form. While resumed the fragment listens on
 * EventBus, and a type 2 message stores the trimmed name as the nickname and replaces this screen.
 * When its view goes and neither auth screen tag is present, the main activity is told the auth
 * screens closed.
 */
package ui.profile;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import events.MessageEvent;

import org.greenrobot.eventbus.ThreadMode;

public class RegisterFragment extends Fragment {

    public EditText nameField;
    public EditText emailField;
    public EditText passwordField;

    /**
     * Tracks whether the password shows as plain text. bindViews resets it to false along with the
     * masking.
     */
    public boolean passwordVisible = false;

    /**
     * The orientation the current layout was built for. It is -1 until onViewCreated reads it, and
     * onConfigurationChanged compares against it.
     */
    public int orientation = -1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceIdsPrimary.fragmentRegister, container, false);
        // For languages flagged by AppUtils.isSpecialLanguage the tree is laid out right to left,
        // and the password hit test reads that direction back from the field.
        if (AppUtils.isSpecialLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        orientation = AppUtils.getOrientation(getActivity());
        bindViews(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Calls onAuthScreensClosed only when neither the sign-in tag nor the register tag
        // resolves to a fragment. The host is cast to MainActivity, so this relies on that host.
        if (getActivity() != null
                && getActivity().getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag") == null
                && getActivity().getSupportFragmentManager().findFragmentByTag("performance_register_fragment_tag") == null) {
            ((MainActivity) getActivity()).onAuthScreensClosed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume can repeat without an onStop in between, and EventBus rejects a second
        // registration of the same subscriber, hence the check. Sticky events posted earlier are
        // delivered as soon as it registers.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @org.greenrobot.eventbus.Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Runs on the main thread and reads nameField, so it needs bound views. The sticky event
        // is not removed here, so it stays in the store for later registrations.
        if (event != null && event.getType() == 2) {
            AppPreferences.setUserNickName(getActivity(), nameField.getText().toString().trim());
            AppUtils.replaceFragment(getActivity(), RegisterFragment.this, false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The field text is copied out first because the rebuilt layout starts empty. bindViews
        // repoints the fields at the new EditTexts, so the setText calls below fill the new
        // layout. The old views are removed only once the new layout is bound and filled; a
        // NullPointerException leaves the screen and the fields as they were.
        if (orientation != newConfig.orientation) {
            // passwordVisible is saved because bindViews resets it. After a successful rebuild it
            // stays false, so a password shown as plain text comes back masked.
            EditText previousName = nameField;
            EditText previousEmail = emailField;
            EditText previousPassword = passwordField;
            boolean previousVisible = passwordVisible;

            try {
                String name = nameField.getText().toString();
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();

                ViewGroup self = (ViewGroup) getView();

                if (self != null && getActivity() != null) {
                    // Calls this fragment's own onCreateView with the current root as parent.
                    // Inflation does not attach, so the old tree stays on screen while the new one
                    // is bound and filled.
                    View view = onCreateView(getActivity().getLayoutInflater(), self, null);

                    if (view != null) {
                        bindViews(view);
                        nameField.setText(name);
                        emailField.setText(email);
                        passwordField.setText(password);
                        // removeAllViewsInLayout detaches the old children without requesting a
                        // layout, and the addView that follows requests one.
                        self.removeAllViewsInLayout();
                        self.addView(view);
                    }
                }
            } catch (NullPointerException ignored) {
                nameField = previousName;
                emailField = previousEmail;
                passwordField = previousPassword;
                passwordVisible = previousVisible;
            }

            // Updated even when the rebuild was skipped or failed, so the same orientation is not
            // tried again.
            orientation = newConfig.orientation;
        }
    }

    private void openSignIn() {
        AppUtils.showFragment(getActivity(), RegisterFragment.this);
    }

    private void bindViews(View view) {
        // The back button leads to sign-in through openSignIn, which passes this fragment to
        // AppUtils.showFragment.
        RelativeLayout loginBtn = view.findViewById(ResourceIds.backButton);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignIn();
            }
        });

        TextView termsText = view.findViewById(ResourceIds.termsText);
        // The terms string takes two anchor tags and an escaped ampersand. fromHtml turns the
        // anchors into link spans, and LinkMovementMethod below makes them respond to taps.
        String msg = getString(StringIds.termsAndPrivacy, "<a href=\"https://www.learnapp.example/termsapp/\">Terms</a>",
                "<a href=\"https://www.learnapp.example/privacyapp/\">Privacy Policy.</a>", "&amp;");
        Spanned sp = Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY);

        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setLinkTextColor(androidx.core.content.ContextCompat.getColorStateList(getActivity(), ColorIds.linkColor));
        termsText.setText(sp);

        nameField = view.findViewById(ResourceIds.nameInput);
        emailField = view.findViewById(ResourceIds.emailInput);
        passwordField = view.findViewById(ResourceIds.passwordInput);

        // Every bind starts masked, including the rebuild after rotation.
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordVisible = false;
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action submits. Returning false leaves the event unconsumed, so
                // the keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitForm();
                }

                return false;
            }
        });
        passwordField.setOnTouchListener((v, event) -> onPasswordTouch(v, event));

        CardView submitBtn = view.findViewById(ResourceIds.submitButton);
        new TouchFadeListener(submitBtn, true)
                .setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View view) {
                        submitForm();
                        // The button is disabled for 1000 ms after each submit, so rapid taps
                        // cannot send the form again in that window. The Handler uses the current
                        // thread's looper, which is the main one in a touch callback.
                        submitBtn.setEnabled(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                submitBtn.setEnabled(true);
                            }
                        }, 1000);

                        return false;
                    }
                });

        View register = view.findViewById(ResourceIds.registerLink);
        // Each of these links that the layout contains is hidden, and any that are absent are
        // skipped.
        if (register != null) {
            register.setVisibility(View.GONE);
        }
        View signIn = view.findViewById(ResourceIds.signInLink);
        if (signIn != null) {
            signIn.setVisibility(View.GONE);
        }
        View noAccount = view.findViewById(ResourceIds.noAccountText);
        if (noAccount != null) {
            noAccount.setVisibility(View.GONE);
        }

        TextView title = view.findViewById(ResourceIds.titleText);
        title.setText(StringIds.registerTitle);
    }

    // A tap on the end drawable toggles the password visibility
    public final boolean onPasswordTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float touchX = event.getX();
            float editTextWidth = passwordField.getWidth();
            float rightPadding = passwordField.getPaddingEnd();
            // Index 2 of the relative drawables is the end slot. Without an end drawable the width
            // stays 0 and the hit area shrinks to the end padding alone.
            Drawable endDrawable = passwordField.getCompoundDrawablesRelative()[2];
            int drawableWidth = 0;

            if (endDrawable != null) {
                drawableWidth = endDrawable.getIntrinsicWidth();
            }

            // The hit area runs from width - paddingEnd - drawableWidth to the right edge. For
            // example, with width 600, padding 24 and a 48-pixel icon, touches at x ≥ 528 toggle
            // visibility. In right-to-left layouts the end drawable sits on the left, so the area
            // runs from the left edge to paddingEnd + drawableWidth.
            boolean rtl = passwordField.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            if (rtl ? touchX <= (rightPadding + drawableWidth)
                    : touchX >= (editTextWidth - rightPadding - drawableWidth)) {
                if (passwordVisible) {
                    passwordVisible = false;
                    passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(androidx.core.content.ContextCompat.getDrawable(getActivity(), DrawableIds.passwordStartIcon),
                            null, androidx.core.content.ContextCompat.getDrawable(getActivity(), DrawableIds.passwordHiddenIcon), null);
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passwordVisible = true;
                    passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(androidx.core.content.ContextCompat.getDrawable(getActivity(), DrawableIds.passwordStartIcon),
                            null, androidx.core.content.ContextCompat.getDrawable(getActivity(), DrawableIds.passwordVisibleIcon), null);
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

                // Puts the cursor after the last character once the text is redrawn with the new
                // transformation.
                passwordField.setSelection(passwordField.getText().length());

                // Consuming the touch keeps the field from also treating the icon tap as a tap in
                // the text.
                return true;
            }
        }

        // Touches outside the hit area, and any action other than ACTION_UP, return false and get
        // the field's normal handling.
        return false;
    }

    public final void submitForm() {
        // nameField is null until bindViews runs, so a submit before that does nothing.
        if (getActivity() != null && nameField != null) {
            AppUtils.hideKeyboardFor(getActivity(), nameField);

            // The name is trimmed but not sent; only the e-mail and password go to the activity.
            // The password keeps any surrounding spaces.
            String name = nameField.getText().toString().trim();
            String email = emailField.getText().toString().trim();
            String password = passwordField.getText().toString();

            // With an empty e-mail the password is replaced by an empty string too, so the
            // activity gets two empty strings whatever was typed.
            if (email.isEmpty()) {
                ((AuthOnboardingActivity) getActivity()).createUserWithEmail("", "");
            } else {
                ((AuthOnboardingActivity) getActivity()).createUserWithEmail(email, password);
            }
        }
    }

    /**
     * Takes the address the e-mail check suggested (MessageEvent 15) into the e-mail field, which
     * the next submit sends. Ignored before the views are bound or when name is null.
     */
    public void setNameText(String name) {
        if (emailField != null && name != null) {
            emailField.setText(name);
        }
    }
}
