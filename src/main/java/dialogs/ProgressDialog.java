/*
 * Shows a sheet of learning-progress statistics for one level, period and variant, sliding in from
 * the right. showStats keeps its arguments in fields and asks LearningProgressTask for status
 * counts. It then fills four labelled rows, three progress bars scaled from the ratios, a count
 * line, and a card coloured by colorStyle. Rows with nothing to show are hidden. A tap on the
 * layout or the background, or a cancel, dismisses the sheet, and the help button opens a support
 * article.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.norvotix.utils.AppUtils;
import com.norvotix.utils.SupportTicketHelper;
import com.norvotix.widgets.textview.TextViewCustom;

import app.billing.LearningProgressTask;
import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import app.res2.StringIds;

public class ProgressDialog extends BaseDialog {

    public Context context;

    /**
     * Style index that picks the card colour through resolveColor and the bar drawable through
     * AppUtils.
     */
    public int colorStyle;
    public int level;
    public int period;
    public int variant;
    public float ratioA;
    public float ratioB;
    public float ratioC;
    public int count;

    /**
     * context must be an Activity, as the cast requires; a finishing Activity gets no dialog.
     */
    public void showStats(Context context, int colorStyle, int level, int period, int variant, float ratioA, float ratioB, float ratioC, int count) {
        if (((Activity) context).isFinishing())
            return;

        this.context = context;
        this.colorStyle = colorStyle;

        this.level = level;
        this.period = period;
        this.variant = variant;
        this.ratioA = ratioA;
        this.ratioB = ratioB;
        this.ratioC = ratioC;
        this.count = count;

        // A variant of -1 marks a mixed set and switches the title string.
        final boolean isMixed = variant == -1;

        dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIdsPrimary.progressStatsDialog);

        setupWindow();

        View rootLayoutView = dialog.findViewById(ResourceIds.progressRootLayout);
        AppUtils.applySystemInsetsPadding(rootLayoutView);

        LearningProgressTask progressTask = new LearningProgressTask(context, AppUtils.getOrCreateStoredValue(context));
        // Only indexes 1 to 4 are read, so the array must hold at least five entries; index 0 is
        // not used here.
        int[] statuses = progressTask.getProgressStats(level, period, variant);

        final CardView colorCardView = dialog.findViewById(ResourceIds.progressColorCard);
        final View background = dialog.findViewById(ResourceIds.progressBackground);
        final View layout = dialog.findViewById(ResourceIds.progressLayout);
        View help = dialog.findViewById(ResourceIds.progressHelpButton);

        final TextView countView = (TextViewCustom) dialog.findViewById(ResourceIds.progressCountText);

        final View firstView = dialog.findViewById(ResourceIds.progressFirstRow);
        final View secondView = dialog.findViewById(ResourceIds.progressSecondRow);
        final View thirdView = dialog.findViewById(ResourceIds.progressThirdRow);
        final View forthView = dialog.findViewById(ResourceIds.progressFourthRow);

        final ProgressBar progressBarWiki = dialog.findViewById(ResourceIds.progressBarWiki);
        final ProgressBar progressBarGoal = dialog.findViewById(ResourceIds.progressBarGoal);
        final ProgressBar progressBarCategory = dialog.findViewById(ResourceIds.progressBarCategory);
        final ProgressBar progressBarPronunciation = dialog.findViewById(ResourceIds.progressBarPronunciation);

        TextView title = (TextViewCustom) dialog.findViewById(ResourceIds.progressTitleText);

        TextView text1 = (TextViewCustom) dialog.findViewById(ResourceIds.progressFirstLabel);
        TextView text2 = (TextViewCustom) dialog.findViewById(ResourceIds.progressSecondLabel);
        TextView text3 = (TextViewCustom) dialog.findViewById(ResourceIds.progressThirdLabel);
        TextView text4 = (TextViewCustom) dialog.findViewById(ResourceIds.progressFourthLabel);

        TextView percentage1 = (TextViewCustom) dialog.findViewById(ResourceIds.progressFirstCount);
        TextView percentage2 = (TextViewCustom) dialog.findViewById(ResourceIds.progressSecondCount);
        TextView percentage3 = (TextViewCustom) dialog.findViewById(ResourceIds.progressThirdCount);
        TextView percentage4 = (TextViewCustom) dialog.findViewById(ResourceIds.progressFourthCount);

        title.setText(context.getResources().getString(isMixed ? StringIds.progressTitleMixed : StringIds.progressTitle));

        // Level 2 swaps every row label and the count format for its own strings; any other level
        // uses the default ones.
        text1.setText(context.getResources().getString(level == 2 ? StringIds.progressFirstLabelLevelTwo : StringIds.progressFirstLabel));
        text2.setText(context.getResources().getString(level == 2 ? StringIds.progressSecondLabelLevelTwo : StringIds.progressSecondLabel));
        text3.setText(context.getResources().getString(level == 2 ? StringIds.progressThirdLabelLevelTwo : StringIds.progressThirdLabel));
        text4.setText(context.getResources().getString(level == 2 ? StringIds.progressFourthLabelLevelTwo : StringIds.progressFourthLabel));

        percentage1.setText(String.valueOf(statuses[1]));
        percentage2.setText(String.valueOf(statuses[2]));
        percentage3.setText(String.valueOf(statuses[3]));
        percentage4.setText(String.valueOf(statuses[4]));

        countView.setText(context.getResources().getString(level == 2 ? StringIds.progressCountFormatLevelTwo : StringIds.progressCountFormat, String.valueOf(this.count)));

        // Only the category and pronunciation bars take the colorStyle drawable; the other two
        // keep the drawables from the layout.
        progressBarCategory.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(context, AppUtils.getResourceForIndex(colorStyle)));
        progressBarPronunciation.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(context, AppUtils.getResourceForIndex(colorStyle)));
        colorCardView.setCardBackgroundColor(androidx.core.content.ContextCompat.getColor(context, resolveColor(colorStyle)));

        // Each ratio is multiplied by 1000 and truncated to a whole progress value, so 0.4257
        // gives 425.
        progressBarWiki.setProgress((int) (ratioB * 1000));
        progressBarGoal.setProgress((int) (ratioA * 1000));
        progressBarCategory.setProgress((int) (ratioC * 1000));

        // Row one shows when either of its two counts is positive or ratioB is above zero. Rows
        // two and three each follow a single count, so statuses {_, 0, 0, 5, 0} with ratioB 0 show
        // only row two.
        firstView.setVisibility((statuses[1] > 0 || statuses[2] > 0 || ratioB > 0.0f) ? View.VISIBLE : View.GONE);
        secondView.setVisibility(statuses[3] > 0 ? View.VISIBLE : View.GONE);
        thirdView.setVisibility(statuses[4] > 0 ? View.VISIBLE : View.GONE);
        // The fourth row works the other way: it disappears once ratioA reaches 1.0 and shows for
        // any smaller value.
        forthView.setVisibility((ratioA >= 1.0f) ? View.GONE : View.VISIBLE);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dismissWithAnimation();
            }
        });

        // Dismissal starts, and the layout slides 200 pixels right over 360 ms, the reverse of the
        // entry animation below.
        new TouchFadeListener(layout, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {

                dismissWithAnimation();

                layout.animate()
                        .translationX(200f)
                        .setDuration(360)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .start();

                return false;
            }

        });

        // Opens a support article with a fixed id through SupportTicketHelper; it does not close
        // the dialog.
        new TouchFadeListener(help, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                SupportTicketHelper supportTicketHelper = new SupportTicketHelper(context);
                supportTicketHelper.showArticle(context, 6354391479185L);
                return false;
            }

        });

        // A tap on the background view closes the sheet the same way as a tap on the layout.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissWithAnimation();

                layout.animate()
                        .translationX(200f)
                        .setDuration(360)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .start();
            }
        });

        showWithAnimation();

        // A zero-length animation first jumps the layout 200 pixels right, then a second animation
        // slides it back to 0, so the sheet enters from the right.
        layout.animate()
                .translationX(200f)
                .setDuration(0)
                .start();
        layout.animate()
                .translationX(0f)
                .setDuration(360)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }

    /**
     * Maps styles 1 to 6 to colour resources. default shares case 1, so 0, negative values, or 7
     * and above all get the first colour.
     */
    private int resolveColor(int colorStyle) {

        switch (colorStyle) {
            default:
            case 1:
                return ColorIds.styleColor1;
            case 2:
                return ColorIds.styleColor2;
            case 3:
                return ColorIds.styleColor3;
            case 4:
                return ColorIds.styleColor4;
            case 5:
                return ColorIds.styleColor5;
            case 6:
                return ColorIds.styleColor6;
        }
    }
}
