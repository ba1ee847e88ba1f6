/*
 * Shows a full-screen dialog that compares two cards, each made of a top and a bottom card, and
 * animates from the first to the second. The container's first child holds the first card and its
 * second child holds the second card. Both cards are coloured by topic rank and given an icon by
 * level and sub-level. After the first layout pass, the second card is parked off-screen to the
 * right. One second later the bottom cards always swap, and the top cards swap only when the two
 * sub-levels differ. The dismissed flag makes the callback fire once, from either the close view
 * or the dialog's dismiss listener.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.LayoutIds;
import app.res2.StringIds;
import app.res2.StyleIds;
import app.res2.ViewIds;
import compat.ColorUtils;

/**
 * The fields are filled on each show call. The dismissed flag is never cleared, so it stays true
 * after the first tap on the close view.
 */
public class DuelCardsDialog extends BaseDialog {
    private Context context;
    private ListenerHolder holder;
    private boolean dismissed = false;
    private int level, firstSubLevel, secondSubLevel;
    private String firstTitle, firstSubtitle, secondTitle, secondSubtitle;

    /**
     * Created lazily, so setListener can be called before or after show. A null holder or a null
     * listener means no callback is made.
     */
    private static class ListenerHolder {
        private DismissCallback listener;
    }

    public interface DismissCallback {
        void onAction();
    }

    /**
     * Ranks 2 to 6 each get their own colour resource. Any other value, including 1, 0, negative
     * numbers or anything above 6, gets the default colour. For example, a topic position of 4
     * gives levelColor4.
     */
    private int colorForRank(int rank) {
        switch (rank) {
            case 6:
                return ColorIds.levelColor6;
            case 5:
                return ColorIds.levelColor5;
            case 4:
                return ColorIds.levelColor4;
            case 3:
                return ColorIds.levelColor3;
            case 2:
                return ColorIds.levelColor2;
            default:
                return ColorIds.levelColorDefault;
        }
    }

    private ListenerHolder obtainHolder() {
        if (holder != null) return holder;
        return holder = new ListenerHolder();
    }

    public void setListener(DismissCallback listener) {
        obtainHolder().listener = listener;
    }

    /**
     * Levels 2 and 3 build a drawable name from a prefix and the sub-level, so level 2 with
     * sub-level 3 looks up "d_words_top_3". Every other level gets a fixed default icon. It reads
     * the context field, so it works only after show has stored it.
     */
    private int iconForLevel(int level, int subLevel) {
        if (level == 2)
            return AppUtils.getDrawableIdOrTransparent(context, "d_words_top_" + subLevel);
        if (level == 3)
            return AppUtils.getDrawableIdOrTransparent(context, "d_ph_top_" + subLevel);
        return DrawableIds.defaultTopIcon;
    }

    /**
     * ctx must be an Activity, or the cast throws. Nothing is built when it is finishing. firstSubLevel and
     * secondSubLevel are kept so the animation can compare them.
     */
    public void show(Context ctx, int level, int firstSubLevel, int secondSubLevel, String firstTitle, String firstSubtitle, String secondTitle, String secondSubtitle) {
        Activity act = (Activity) ctx;
        if (act.isFinishing()) return;

        // Stored before iconForLevel and the topic lookups run, because both read this field.
        this.context = ctx;
        this.level = level;
        this.firstSubLevel = firstSubLevel;
        this.secondSubLevel = secondSubLevel;
        this.firstTitle = firstTitle;
        this.firstSubtitle = firstSubtitle;
        this.secondTitle = secondTitle;
        this.secondSubtitle = secondSubtitle;

        // A new Dialog is built on every call and replaces the inherited dialog field.
        dialog = new Dialog(ctx, StyleIds.AppTheme_Theme5);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutIds.dialog_duel_cards);

        setupWindow();
        setCancelable(false);

        AppUtils.applySystemInsetsPadding(dialog.findViewById(ViewIds.main));

        final TextViewCustom textTitle = dialog.findViewById(ViewIds.title);
        final View viewClose = dialog.findViewById(ViewIds.close);
        final RelativeLayout containerNew = dialog.findViewById(ViewIds.contHolder);

        // Child order matters. Index 0 must be the first card and index 1 the second, because the
        // animation moves them as those roles.
        final View oldLayout = containerNew.getChildAt(0);
        final View newLayout = containerNew.getChildAt(1);

        // Both children use the same view ids, so each lookup is scoped to its own child and not
        // to the whole dialog.
        final CardView cardViewFirst_top = oldLayout.findViewById(ViewIds.cvContH);
        final CardView cardViewFirst_bottom = oldLayout.findViewById(ViewIds.cvStatus);
        final TextViewCustom textViewFirst_title = oldLayout.findViewById(ViewIds.tvTitle);
        final TextViewCustom textViewFirst_subTitle = oldLayout.findViewById(ViewIds.tvSubTitle);
        final ImageView imageViewFirst_icon = oldLayout.findViewById(ViewIds.cIcon);

        final CardView cardViewSecond_top = newLayout.findViewById(ViewIds.cvContH);
        final CardView cardViewSecond_bottom = newLayout.findViewById(ViewIds.cvStatus);
        final TextViewCustom textViewSecond_title = newLayout.findViewById(ViewIds.tvTitle);
        final TextViewCustom textViewSecond_subTitle = newLayout.findViewById(ViewIds.tvSubTitle);
        final ImageView imageViewSecond_icon = newLayout.findViewById(ViewIds.cIcon);

        // Both positions use the same level. Only the sub-level differs between the two cards.
        int pos1 = AppUtils.getTopicPosition(context, AppUtils.getOrCreateStoredValue(context), level, firstSubLevel);
        // One rank colours both the top and the bottom card of a pair, so the two halves always
        // match.
        cardViewFirst_top.setCardBackgroundColor(ColorUtils.getColor(context, colorForRank(pos1)));
        cardViewFirst_bottom.setCardBackgroundColor(ColorUtils.getColor(context, colorForRank(pos1)));
        textViewFirst_title.setText(firstTitle);
        textViewFirst_subTitle.setText(firstSubtitle);
        imageViewFirst_icon.setImageResource(iconForLevel(level, firstSubLevel));

        int pos2 = AppUtils.getTopicPosition(context, AppUtils.getOrCreateStoredValue(context), level, secondSubLevel);
        cardViewSecond_top.setCardBackgroundColor(ColorUtils.getColor(context, colorForRank(pos2)));
        cardViewSecond_bottom.setCardBackgroundColor(ColorUtils.getColor(context, colorForRank(pos2)));
        textViewSecond_title.setText(secondTitle);
        textViewSecond_subTitle.setText(secondSubtitle);
        imageViewSecond_icon.setImageResource(iconForLevel(level, secondSubLevel));

        // The format arguments are the first subtitle, the second subtitle and the second title,
        // in that order. The first title is not passed in.
        textTitle.setText(context.getResources().getString(StringIds.txt_top,
                firstSubtitle,
                secondSubtitle,
                secondTitle));

        // Measured widths are still zero before layout, so the off-screen offsets are computed in
        // a global layout callback.
        containerNew.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removed on its first call, so the parking and the delayed swap happen once and
                // do not repeat on later layout passes.
                containerNew.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // park the second pair of cards off-screen to the right
                cardViewSecond_top.animate()
                        .translationX(oldLayout.getMeasuredWidth() + 100)
                        .setDuration(0)
                        .start();

                cardViewSecond_bottom.animate()
                        .translationX(oldLayout.getMeasuredWidth() + 100)
                        .setDuration(0)
                        .start();

                // The Handler is created on the layout thread, so the runnable runs there one
                // second after the first layout.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // When the sub-levels are equal, the first top card stays in place and the
                        // second top card stays parked off-screen.
                        if(firstSubLevel != secondSubLevel) {
                            // The negative offset mirrors the right-side parking, so this card
                            // leaves fully on the left while its partner slides to translation 0,
                            // its laid-out position.
                            cardViewFirst_top
                                    .animate()
                                    .translationX(-(oldLayout.getMeasuredWidth() + 100))
                                    .setDuration(400)
                                    .setStartDelay(100)
                                    .setInterpolator(new AccelerateDecelerateInterpolator())
                                    .start();

                            // The top pair starts 100 ms later than the bottom pair, which has no
                            // start delay.
                            cardViewSecond_top.animate()
                                    .translationX(0)
                                    .setDuration(400)
                                    .setStartDelay(100)
                                    .setInterpolator(new AccelerateDecelerateInterpolator())
                                    .start();
                        }

                        // The bottom cards swap on every show, whatever the sub-levels are.
                        cardViewFirst_bottom
                                .animate()
                                .translationX(-(oldLayout.getMeasuredWidth() + 100))
                                .setDuration(400)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .start();

                        cardViewSecond_bottom
                                .animate()
                                .translationX(0)
                                .setDuration(400)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .start();
                    }
                }, 1000);
            }
        });

        new TouchFadeListener(viewClose, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                // The flag blocks repeated taps while the dismiss animation runs, so the listener
                // is called only once.
                if (!dismissed) {
                    dismissed = true;
                    // The listener is called before the dismissal starts.
                    if (holder != null && holder.listener != null)
                        holder.listener.onAction();
                    dismissWithAnimation();
                }
                return false;
            }
        });

        // Covers dismissals not started by the close view. After a close tap the flag is already
        // set, so no second callback happens.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!dismissed && holder != null && holder.listener != null) {
                    holder.listener.onAction();
                }
            }
        });

        showWithAnimation();
    }
}
