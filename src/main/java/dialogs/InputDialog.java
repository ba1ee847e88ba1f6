/*
 * Shows a text-entry dialog with submit and cancel actions, and lets the caller switch its submit
 * button between a loading state and normal content. The Dialog is made once in the constructor
 * and filled by showInput, so showLoading and showContent only find their views after showInput
 * has set the layout. Submitting, by the button or by the keyboard Done action, hands the trimmed
 * text to the single SubmitListener kept in a lazily created InputListenerHolder. The dialog stays
 * open after a submit until the caller dismisses it.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;

import com.norvotix.utils.AppUtils;

public class InputDialog extends BaseDialog {
    /**
     * Used for the finishing check and for the loading animation lookup; showInput casts it to
     * Activity, so it must be one.
     */
    public final Context context;
    /**
     * Null until a listener is set; every submit path checks it before use.
     */
    public InputListenerHolder listeners;

    public interface SubmitListener {
        void onSubmit(InputDialog dialog, String rawText);
    }//i

    public InputDialog(Context context) {
        this.dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
        this.context = context;
    }//constructor

    /**
     * Undoes showLoading: it fades submit back to full opacity over 300 ms, shows its label, and
     * hides and stops the animation. Each view is null-checked, so a layout lacking any of them is
     * tolerated.
     */
    public void showContent() {
        if (dialog != null) {
            View content = dialog.findViewById(ResourceIds.submitLabel);
            View submit = dialog.findViewById(ResourceIds.submitButton);
            LottieAnimationView loadingAnimationView = dialog.findViewById(ResourceIds.loadingAnimation);

            if (submit != null) {
                submit.animate().alpha(1).setDuration(300).start();
            }//if (submit != null)

            if (content != null) {
                content.setVisibility(View.VISIBLE);
            }//if (content != null)

            if (loadingAnimationView != null) {
                loadingAnimationView.setVisibility(View.INVISIBLE);
                loadingAnimationView.cancelAnimation();
            }
        }//if (dialog != null)
    }//method

    /**
     * Hides the submit label, dims submit to 0.7 and plays the loading animation that AppUtils
     * names for this context. Unlike showContent, the views are not null-checked, so the layout
     * from showInput must be in place first.
     */
    public void showLoading() {
        if (dialog != null) {
            final LottieAnimationView loadingAnimationView = dialog.findViewById(ResourceIds.loadingAnimation);
            final View content = dialog.findViewById(ResourceIds.submitLabel);
            final View submit = dialog.findViewById(ResourceIds.submitButton);

            content.setVisibility(View.INVISIBLE);

            submit.setAlpha(0.7f);

            String loadingName = AppUtils.getLoadingAnimationName(this.context);
            loadingAnimationView.setAnimation(loadingName);

            loadingAnimationView.setVisibility(View.VISIBLE);
            loadingAnimationView.playAnimation();
        }//if (dialog != null)
    }//method

    /**
     * Dismisses at once, without the animation used by the cancel button and the back key.
     */
    public void dismissDialog() {
        dialog.dismiss();
    }//method

    /**
     * Creates the holder on first use and reuses it afterwards, so setSubmitListener replaces the
     * listener rather than adding another.
     */
    public InputListenerHolder getOrCreateListeners() {
        if (this.listeners != null) return this.listeners;
        this.listeners = new InputListenerHolder();
        return this.listeners;
    }//method

    /**
     * Sets listener for submit button
     *
     * @param listener SubmitListener
     */
    public void setSubmitListener(SubmitListener listener) {
        InputListenerHolder.setListener(getOrCreateListeners(), listener);
    }//method

    /**
     * Shows dialog(standard message)
     */
    public void showInput() {
        // The constructor's Dialog is reused here, so the window feature and the content are set
        // on it rather than on a new Dialog.
        if (!((Activity) context).isFinishing()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsPrimary.inputDialog);

            setupWindow();

            final EditText input = dialog.findViewById(ResourceIds.input);
            final View cancelButton = dialog.findViewById(ResourceIds.cancelButton);
            final View submit = dialog.findViewById(ResourceIds.submitButton);

            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action submits; returning false leaves the default editor
                    // handling in place. Text is trimmed, so "  abc " arrives as "abc" and
                    // whitespace-only input arrives as an empty string.
                    if (actionId == EditorInfo.IME_ACTION_DONE && listeners != null && InputListenerHolder.getListener(listeners) != null) {
                        InputListenerHolder.getListener(listeners).onSubmit(InputDialog.this, input.getText().toString().trim());
                    }//if (listeners != null && listeners.submitListener != null)

                    return false;
                }//method
            });//method

            input.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting on ACTION_UP only means one back press dismisses once rather than on
                    // both the down and up events. Returning true consumes the key.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        dismissWithAnimation();

                        return true;
                    }//if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)

                    return false;
                }//method
            });//method

            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }//method

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Submit is dimmed to 0.7 while the field is empty and restored to full
                    // opacity otherwise. It stays tappable either way, so an empty submit still
                    // reaches the listener.
                    if (input.getText().toString().isEmpty()) {
                        submit.animate().alpha(0.7f).setDuration(300).start();
                    } else {
                        submit.animate().alpha(1).setDuration(300).start();
                    }//else
                }//method

                @Override
                public void afterTextChanged(Editable s) {
                }//method
            });//method

            TouchFadeListener fadeListener = new TouchFadeListener(submit, true);
            fadeListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    // Same trimmed-text submission as the Done action. The dialog is left open for
                    // the caller to show loading or dismiss it.
                    if (listeners != null && InputListenerHolder.getListener(listeners) != null) {
                        InputListenerHolder.getListener(listeners).onSubmit(InputDialog.this, input.getText().toString().trim());
                    }//if (listeners != null && listeners.submitListener != null)

                    return false;
                }//method
            });//method

            // The variable is reused for the cancel button, which only dismisses and notifies no
            // listener.
            fadeListener = new TouchFadeListener(cancelButton, true);
            fadeListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    dismissWithAnimation();
                    return false;
                }//method
            });//method

            showWithAnimation();
        }//if (!((Activity) context).isFinishing())
    }//method

    /**
     * Holds the single submit listener. The static accessors read the holder's field, so a null
     * holder throws; this is why callers check listeners first.
     */
    public static class InputListenerHolder {
        public SubmitListener listener;

        public InputListenerHolder() {
        }//constructor

        public static SubmitListener getListener(InputListenerHolder holder) {
            return holder.listener;
        }//method

        public static void setListener(InputListenerHolder holder, SubmitListener listener) {
            holder.listener = listener;
        }//method
    }//class
}//class
