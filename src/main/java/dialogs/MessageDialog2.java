/*
 * Shows a two-button message dialog whose title, message, optional subtitle, button texts and
 * optional image are kept in public fields, so recreate or the reopen callback can rebuild it.
 * Every show method ends in showDialog, which saves the arguments, picks one of three layouts,
 * wires the buttons and a dismiss listener, and then shows with animation. Button taps and a plain
 * dismiss both report to listeners kept in a lazily created DialogListeners. The actionTaken flag
 * stops the dismiss listener from reporting when a button already did. On the standard layout, the
 * buttons are arranged after the first layout pass, depending on whether their labels fit.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.DimenIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import app.res2.StringIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import compat.ColorUtils;

public class MessageDialog2 extends BaseDialog {
    public Context context;
    public DialogListeners listeners;

    public interface ChoiceListener {
        boolean onPrimary();

        boolean onSecondary();
    }

    public interface CloseListener {
        void onClose();
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    /**
     * Starts at -1. Each variant sets its own value but then reaches showDialog, which sets 4, so
     * after any show call the value is 4.
     */
    public int mode = -1;

    /**
     * Last shown values, saved by showDialog and replayed by showForMode when the dialog is
     * rebuilt.
     */
    public String title = "";
    public String message = "";
    public String subtitle = "";
    public String positiveText = "";
    public String negativeText = "";

    public boolean primary = true;
    /**
     * -1 means no image. showDialog compares against this value to decide whether to show the
     * image and whether the landscape image layout applies.
     */
    public int imageResId = -1;

    /**
     * Set by either button before it dismisses. The dismiss listener reports to listeners only
     * while this is false, then clears it for the next show.
     */
    public boolean actionTaken = false;
    /**
     * Once true it stays true for later shows, selecting the premium layout and skipping the
     * button colour swap. Only showPremium sets it.
     */
    public boolean premium = false;

    public MessageDialog2(Context context) {
        this.dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
        this.context = context;
    }

    /**
     * The returned Refresher closes any showing dialog and rebuilds it from the saved fields.
     * Unlike recreate, it leaves the old dismiss listener attached, so closing here can report a
     * primary or secondary choice if no button was tapped.
     */
    public Refresher createReopenCallback() {
        return new Refresher() {
            @Override
            public void refresh() {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();

                if (!((Activity) context).isFinishing()) {
                    dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);

                    showForMode();
                }
            }
        };
    }//method

    public DialogListeners getOrCreateListeners() {
        if (this.listeners != null) return this.listeners;
        this.listeners = new DialogListeners();
        return this.listeners;
    }//method

    /**
     * Replays the last variant from the saved fields. It does nothing while mode is still -1, that
     * is, before any show.
     */
    private void showForMode() {
        switch (mode) {
            case 1:
                showSimple(title, message, positiveText, negativeText, primary);
                break;
            case 2:
                showWithImage(title, message, positiveText, negativeText, primary, imageResId);
                break;
            case 3:
                showWithSubtitle(title, message, subtitle, positiveText, negativeText, primary);
                break;
            case 4:
                showDialog(title, message, subtitle, positiveText, negativeText, primary, imageResId);
                break;
        }//switch
    }//method

    /**
     * Detaches the dismiss listener before dismissing, so the rebuild neither reports a choice nor
     * changes the priority preference. It also resets actionTaken so the new dialog starts clean.
     */
    public void recreate() {
        if (this.dialog == null || this.context == null) return;

        this.dialog.setOnDismissListener(null);
        this.dialog.dismiss();
        this.actionTaken = false;
        this.dialog = new Dialog(this.context, ResourceIdsQuaternary.dialogTheme);

        showForMode();
    }//method

    /**
     * Sets listener for positive and secondary button action
     *
     * @param listener ChoiceListener
     */
    public void setChoiceListener(ChoiceListener listener) {
        // The same object is stored as both the primary and the secondary listener. Which of its
        // methods runs depends on the button tapped, or on the primary flag when the dialog is
        // dismissed without a tap.
        DialogListeners.setPrimaryListener(getOrCreateListeners(), listener);
        DialogListeners.setSecondaryListener(getOrCreateListeners(), listener);
    }//method

    /**
     * Sets listener for confirm button
     *
     * @param listener ConfirmListener
     */
    public void setConfirmListener(ConfirmListener listener) {
        DialogListeners.setConfirmListener(getOrCreateListeners(), listener);
    }//method

    /**
     * Sets listener for close button
     *
     * @param listener CloseListener
     */
    public void setCloseListener(CloseListener listener) {
        DialogListeners.setCloseListener(getOrCreateListeners(), listener);
    }//method

    /** Other names the callers use: show is showSimple, showWithIcon is showWithImage. */
    public void show(String title, String message, String positiveText, String negativeText, boolean primary) { showSimple(title, message, positiveText, negativeText, primary); }
    public void showWithIcon(String title, String message, String positiveText, String negativeText, boolean primary, int imageResId) { showWithImage(title, message, positiveText, negativeText, primary, imageResId); }

    /**
     * Shows standard message
     *
     * @param title        Dialog title
     * @param message      Dialog message
     * @param subtitle     Dialog subtitle
     * @param positiveText Positive button (<i>left</i>) text
     * @param negativeText Negative button (<i>right</i>) text
     * @param primary      <p><b>true</b> - 'positive' is submit button, 'negative' is cancel button</p>
     *                     <p><b>false</b> - 'positive' is cancel button, 'negative' is submit button</p>
     */
    public void showWithSubtitle(String title, String message, String subtitle, String positiveText, String negativeText, boolean primary) {
        mode = 3;

        showDialog(title, message, subtitle, positiveText, negativeText, primary, -1);
    }//method

    /**
     * Shows standard message
     *
     * @param title        Dialog title
     * @param message      Dialog message
     * @param positiveText Positive button (<i>left</i>) text
     * @param negativeText Negative button (<i>right</i>) text
     * @param primary      <p><b>true</b> - 'positive' is submit button, 'negative' is cancel button</p>
     *                     <p><b>false</b> - 'positive' is cancel button, 'negative' is submit button</p>
     */
    public void showSimple(String title, String message, String positiveText, String negativeText, boolean primary) {
        mode = 1;

        // Passes a null subtitle, so showDialog leaves the subtitle view as the layout defines it.
        showWithSubtitle(title, message, null, positiveText, negativeText, primary);
    }//method

    /**
     * Shows standard message
     *
     * @param title        Dialog title
     * @param message      Dialog message
     * @param positiveText Positive button (<i>left</i>) text
     * @param negativeText Negative button (<i>right</i>) text
     * @param primary      <p><b>true</b> - 'positive' is submit button, 'negative' is cancel button</p>
     *                     <p><b>false</b> - 'positive' is cancel button, 'negative' is submit button</p>
     * @param imageResId   drawable res id (if <b>-1</b> no image shows)
     */
    public void showWithImage(String title, String message, String positiveText, String negativeText, boolean primary, int imageResId) {
        mode = 2;

        // Passes a null subtitle. With an image and orientation value 2, showDialog picks the
        // landscape image layout.
        showDialog(title, message, null, positiveText, negativeText, primary, imageResId);
    }//method

    /**
     * Shows standard message
     *
     * @param title        Dialog title
     * @param message      Dialog message
     * @param subtitle     Dialog subtitle
     * @param positiveText Positive button (<i>left</i>) text
     * @param negativeText Negative button (<i>right</i>) text
     * @param primary      <p><b>true</b> - 'positive' is submit button, 'negative' is cancel button</p>
     *                     <p><b>false</b> - 'positive' is cancel button, 'negative' is submit button</p>
     * @param imageResId   drawable res id (if <b>-1</b> no image shows)
     */
    public void showDialog(String title, String message, String subtitle, String positiveText, String negativeText, boolean primary, int imageResId) {
        mode = 4;

        // Fields are saved before the Activity check, so a show refused because the Activity is
        // finishing still updates what a later rebuild replays.
        this.title = title;
        this.message = message;
        this.subtitle = subtitle;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.primary = primary;
        this.imageResId = imageResId;

        // The instanceof test guards the cast; a non-Activity context or a finishing Activity
        // shows nothing.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing())
            return;

        // Must come before setContentView. Android rejects a window feature requested after
        // content is added, so a later show on the same Dialog keeps the one it already has.
        if (!dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE))
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Premium takes precedence. Otherwise the landscape image layout needs both orientation
        // value 2 and an image; for example, orientation 2 with imageResId -1 still gets the
        // standard layout.
        int contentLayout;
        if (premium) {
            contentLayout = ResourceIdsPrimary.premiumMessageDialog;
        } else if (AppUtils.getOrientation(context) == 2 && imageResId != -1) {
            contentLayout = ResourceIdsPrimary.imageMessageDialogLandscape;
        } else {
            contentLayout = ResourceIdsPrimary.messageDialog;
        }

        dialog.setContentView(contentLayout);

        // Only layouts that contain the insets root get system-inset padding.
        View insetsRoot = dialog.findViewById(ResourceIds.insetsRoot);
        if (insetsRoot != null) {
            AppUtils.applySystemInsetsPadding(insetsRoot);
        }

        // Replaced on every show and run on any dismiss, whether from a button or not. It clears
        // the dialog priority state. Then, only if no button was tapped, it calls the primary
        // listener when primary is true, or the secondary and close listeners when it is false.
        // actionTaken is reset afterwards in either case.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppPreferences.setDialogPriorityState(context, false);
                if (!actionTaken) {
                    if (primary) {
                        if (listeners != null && DialogListeners.getPrimaryListener(listeners) != null) {
                            DialogListeners.getPrimaryListener(listeners).onPrimary();
                        }
                    } else {
                        if (listeners != null && DialogListeners.getSecondaryListener(listeners) != null) {
                            DialogListeners.getSecondaryListener(listeners).onSecondary();
                        }

                        if (listeners != null && DialogListeners.getCloseListener(listeners) != null) {
                            DialogListeners.getCloseListener(listeners).onClose();
                        }
                    }
                }
                actionTaken = false;
            }
        });

        setupWindow();

        final TextViewCustom titleView = dialog.findViewById(ResourceIds.title);
        TextViewCustom messageView = dialog.findViewById(ResourceIds.message);
        TextViewCustom subtitleView = dialog.findViewById(ResourceIds.subtitle);
        final TextViewCustom positiveButton = dialog.findViewById(ResourceIds.positiveButton);
        final TextViewCustom negativeButton = dialog.findViewById(ResourceIds.negativeButton);

        // Colours follow primary. When true, the positive button gets the primary style and the
        // negative button the secondary style; when false, the styles are swapped. The premium
        // layout keeps its own styling.
        if (!premium) {
            if (primary) {
                positiveButton.setBackground(ColorUtils.getDrawable(context, DrawableIds.buttonPrimary));
                positiveButton.setTextColor(ColorUtils.getColor(context, ColorIds.buttonTextPrimary));

                negativeButton.setBackground(ColorUtils.getDrawable(context, DrawableIds.buttonSecondary));
                negativeButton.setTextColor(ColorUtils.getColor(context, ColorIds.buttonTextSecondary));
            } else {
                positiveButton.setBackground(ColorUtils.getDrawable(context, DrawableIds.buttonSecondary));
                positiveButton.setTextColor(ColorUtils.getColor(context, ColorIds.buttonTextSecondary));

                negativeButton.setBackground(ColorUtils.getDrawable(context, DrawableIds.buttonPrimary));
                negativeButton.setTextColor(ColorUtils.getColor(context, ColorIds.buttonTextPrimary));
            }//else
        }//if (!premium)

        if (titleView != null) {
            // A null or empty title hides the title view. The view may be absent in some layouts,
            // hence the null check.
            if (title == null || title.isEmpty()) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
            }//else
        }//if (titleView != null)

        // With an image, the image view is filled and made visible. Without one, on the standard
        // layout only, the title's top margin is set to zero; that cast expects the title's parent
        // to be a LinearLayout.
        if (imageResId != -1) {
            ImageView imageView = dialog.findViewById(ResourceIds.image);

            imageView.setImageResource(imageResId);
            imageView.setVisibility(View.VISIBLE);
        } else if (contentLayout == ResourceIdsPrimary.messageDialog) {

            ((LinearLayout.LayoutParams) titleView.getLayoutParams()).topMargin = 0;
        }//else

        if (messageView != null) {
            messageView.setTextHtml(message);
        }//if (messageView != null)

        // The subtitle view is made visible only when a subtitle is given; otherwise its
        // visibility stays as the layout set it.
        if (subtitleView != null && subtitle != null) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subtitle);
        }//if (subtitleView != null && subtitle != null)

        positiveButton.setText(positiveText);
        negativeButton.setText(negativeText);

        // Only the standard layout gets the adaptive button arrangement. Its buttons must sit in a
        // ConstraintLayout, because their layout params are cast to that type below.
        if (contentLayout == ResourceIdsPrimary.messageDialog) {
            final View contentHolder = dialog.findViewById(ResourceIds.buttonsContainer);

            // Once laid out, place the buttons side by side if both labels fit, else stack them
            contentHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on the first call so the arrangement runs once. The setLayoutParams
                    // calls below trigger new layout passes that would otherwise run it again.
                    dialog.findViewById(ResourceIds.buttonsContainer).getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Both buttons lose all their anchors first, so constraints from the XML or an
                    // earlier pass cannot mix with the new ones.
                    clearConstraints(positiveButton);
                    clearConstraints(negativeButton);

                    // Widths are only real after layout, which is why this check runs here. Side
                    // by side: positive is anchored to the start, negative to the end, both at the
                    // top with no top margin.
                    if (fitsWidth(positiveButton, positiveText) && fitsWidth(negativeButton, negativeText)) {
                        ConstraintLayout.LayoutParams positiveParams = (ConstraintLayout.LayoutParams) positiveButton.getLayoutParams();
                        positiveParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                        positiveParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                        positiveParams.horizontalBias = 0.5f;
                        positiveButton.setLayoutParams(positiveParams);

                        ConstraintLayout.LayoutParams negativeParams = (ConstraintLayout.LayoutParams) negativeButton.getLayoutParams();
                        negativeParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                        negativeParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                        negativeParams.horizontalBias = 0.5f;
                        negativeParams.topMargin = 0;
                        negativeButton.setLayoutParams(negativeParams);
                    }//if (fitsWidth(positiveButton, positiveText) && fitsWidth(negativeButton, negativeText))
                    else {
                        // Stacked: both buttons span the parent's width, and negative sits below
                        // positive, separated by the buttonSpacing dimension. The negative
                        // button's auto-size range is then set to 8 to 11.
                        ConstraintLayout.LayoutParams positiveParams = (ConstraintLayout.LayoutParams) positiveButton.getLayoutParams();
                        positiveParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                        positiveParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                        positiveParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                        positiveParams.horizontalBias = 1.0f;
                        positiveButton.setLayoutParams(positiveParams);

                        ConstraintLayout.LayoutParams negativeParams = (ConstraintLayout.LayoutParams) negativeButton.getLayoutParams();
                        negativeParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                        negativeParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                        negativeParams.topToBottom = positiveButton.getId();
                        negativeParams.horizontalBias = 1.0f;
                        negativeParams.topMargin = context.getResources().getDimensionPixelSize(DimenIds.buttonSpacing);
                        negativeButton.setLayoutParams(negativeParams);

                        negativeButton.setAutoSizeRange(8, 11);
                    }//else
                }//method
            });//method
        }//if (contentLayout == ResourceIdsPrimary.messageDialog)

        // actionTaken is set before dismissing so the dismiss listener skips its own report. The
        // positive button notifies the primary listener, then the confirm listener, each only if
        // set.
        new TouchFadeListener(positiveButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                actionTaken = true;

                dismissWithAnimation();

                if (listeners != null && DialogListeners.getPrimaryListener(listeners) != null) {
                    DialogListeners.getPrimaryListener(listeners).onPrimary();
                }//if (listeners != null && listeners.primaryListener != null)

                if (listeners != null && DialogListeners.getConfirmListener(listeners) != null) {
                    DialogListeners.getConfirmListener(listeners).onConfirm();
                }//if (listeners != null && listeners.confirmListener != null)

                return false;
            }//method
        });//method

        // Mirrors the positive button: it notifies the secondary listener and then the close
        // listener.
        new TouchFadeListener(negativeButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                actionTaken = true;

                dismissWithAnimation();

                if (listeners != null && DialogListeners.getSecondaryListener(listeners) != null) {
                    DialogListeners.getSecondaryListener(listeners).onSecondary();
                }//if (listeners != null && listeners.secondaryListener != null)

                if (listeners != null && DialogListeners.getCloseListener(listeners) != null) {
                    DialogListeners.getCloseListener(listeners).onClose();
                }//if (listeners != null && listeners.closeListener != null)

                return false;
            }//method
        });//method

        showWithAnimation();
    }//method

    /**
     * Sets premium for this show and every later one. Then it shows with no title, the premium
     * message, accept and decline labels, primary set to true and the premium icon.
     */
    public void showPremium() {
        premium = true;

        showDialog(null, context.getResources().getString(StringIds.premiumMessage, "2"), null, context.getResources().getString(StringIds.premiumAccept), context.getResources().getString(StringIds.premiumDecline), true, DrawableIds.premiumIcon);
    }//method

    /**
     * Resets all eight edge anchors to UNSET; margins and bias are left unchanged.
     */
    public final void clearConstraints(View view) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();

        params.startToStart = ConstraintLayout.LayoutParams.UNSET;
        params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        params.topToTop = ConstraintLayout.LayoutParams.UNSET;
        params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        params.endToEnd = ConstraintLayout.LayoutParams.UNSET;
        params.endToStart = ConstraintLayout.LayoutParams.UNSET;
        params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;

        view.setLayoutParams(params);
    }//method

    /**
     * Compares the label's measured width in the button's paint with the width inside its
     * horizontal padding. For example, a 120 px label on a 160 px button with 16 + 16 padding
     * gives 120 <= 128, so it fits. The button must already be laid out; before that getWidth is 0
     * and any non-empty label fails.
     */
    public boolean fitsWidth(TextViewCustom button, String text) {
        float textWidth = button.getPaint().measureText(text);
        int availableWidth = button.getWidth() - button.getPaddingLeft() - button.getPaddingRight();
        return textWidth <= availableWidth;
    }//method

    /**
     * Holds up to four listeners, and setChoiceListener fills two of the slots with one object.
     * The static accessors need a non-null holder, which callers check.
     */
    public static class DialogListeners {
        public ChoiceListener primaryListener;
        public ChoiceListener secondaryListener;
        public CloseListener closeListener;
        public ConfirmListener confirmListener;

        public DialogListeners() {
        }

        public static ChoiceListener getPrimaryListener(DialogListeners listeners) {
            return listeners.primaryListener;
        }

        public static ConfirmListener getConfirmListener(DialogListeners listeners) {
            return listeners.confirmListener;
        }

        public static ChoiceListener getSecondaryListener(DialogListeners listeners) {
            return listeners.secondaryListener;
        }

        public static CloseListener getCloseListener(DialogListeners listeners) {
            return listeners.closeListener;
        }

        public static void setPrimaryListener(DialogListeners listeners, ChoiceListener listener) {
            listeners.primaryListener = listener;
        }

        public static void setConfirmListener(DialogListeners listeners, ConfirmListener listener) {
            listeners.confirmListener = listener;
        }

        public static void setSecondaryListener(DialogListeners listeners, ChoiceListener listener) {
            listeners.secondaryListener = listener;
        }

        public static void setCloseListener(DialogListeners listeners, CloseListener listener) {
            listeners.closeListener = listener;
        }
    }//class
}//class
