/*
 * Shows the user's courses as a RecyclerView list. Position 0 is a large header card with section
 * progress bars, alphabet download controls and shortcuts, and every later position is a
 * collapsible course tile. loadData fills the shared state that onBindViewHolder reads on each
 * bind: the course list, the paid flag and the section labels. It runs again after a course switch
 * so the rebuilt rows reflect the change. Tiles expand on tap and switch the current course when
 * their expanded area is tapped. In delete mode they offer removal, which goes through removeItem
 * and then resetLanguageProgress to wipe that course's files and reset its level rows, and a
 * Listener is told about tile selection and removals.
 */
package app.ui.levels;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ResourceDownloader;
import com.norvotix.widgets.expendableLayoutExtends.NewExpandableRelativeLayout;
import com.norvotix.widgets.textview.TextViewCustom;

import app.media.ColorPalette;
import app.media.TouchFadeListener;
import app.media.TouchFadeListener.TouchFilter;
import app.progress.SyncManager;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.billing.CompletedCourses;
import app.billing.GameProgress;
import app.billing.ProgressCalculator;
import app.billing.ProgressStore;
import app.billing.SubscriptionManager;
import app.storage.Database;
import app.storage.UserDataDatabase;
import app.ui.levelpicker.ImageBatch;
import dialogs.MessageDialog;
import dialogs.MessageDialog2;
import endgame.InAppNotifications;
import events.ListEvent;
import events.GameEvent;
import models.UserSettings;
import app.model.LanguageItem;
import com.norvotix.activities.AuthOnboardingActivity;
import org.greenrobot.eventbus.EventBus;
import compat.ColorUtils;
import app.anim.ProgressAnimation;

import java.io.File;
import java.util.ArrayList;

/**
 * Casts the host activity to MainActivity in the handlers and to AuthOnboardingActivity in
 * reloadCourses, so those paths need an activity that is both types.
 */
public class CourseListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Tag placed on the header's course image on every header bind; it is public and static so
     * other code can match views against the same value.
     */
    public static String MAIN_TAG = "main_coupe";
    /**
     * Tag placed on the header's download container whenever the course has an alphabet
     * descriptor.
     */
    public static String PROGRESS_PARENT_TAG = "ALPHABET_PROGRESS_PARENT";

    public final Activity activity;
    /**
     * Tutorial state holder; it may be null, in which case the tutorial reset at the end of a
     * header bind is skipped.
     */
    public final UserSettings tutorialHelper;

    public final LayoutInflater inflater;
    /**
     * Computed once from the current language id, so the mirroring applied in onBindViewHolder is
     * the same for every row for the adapter's lifetime.
     */
    public final boolean rtl;

    public final ColorPalette colorProvider;
    /**
     * Per-course store written when a course is chosen (setSelected, markOpened) and when one is
     * removed (remove).
     */
    public final CompletedCourses progressStore;
    /**
     * Boxed flag read unboxed in the tile filter and the delete-row branch; the constructor sets
     * it to false, and only showDeleteMode, hideDeleteMode and removeItem change it afterwards.
     */
    public Boolean deleteMode;
    /**
     * Adapter position of the expanded tile, -1 when none; showDeleteMode and a course switch both
     * put it back to -1.
     */
    public int selectedPosition;

    /**
     * Display values for sections 2 and 3, reloaded by loadData and appended to the progress
     * prefix text in the header.
     */
    public String secondAppLabel;
    public String thirdAppLabel;

    /**
     * Subscription status of the stored current course, read by loadData; it is passed on to
     * GameProgress.getState and ResourceDownloader.getInstance.
     */
    public boolean paid;
    /**
     * Raw list whose elements are cast to LanguageItem on every read; a null list counts as zero
     * items.
     */
    public ArrayList courses;
    public Listener listener;

    /**
     * Callback for the screen hosting the list.
     */
    public interface Listener {
        /**
         * Called when a tile is tapped outside delete mode and also each time the selected tile is
         * bound, so it can fire repeatedly for the same position.
         */
        void onItemClicked(int position);

        /**
         * Called after removeItem has taken a row out and notified the adapter.
         */
        void onItemsChanged();
    }

    /**
     * selectedPosition and deleteMode are set before loadData, and loadData runs last so courses
     * is filled before RecyclerView first asks for getItemCount.
     */
    public CourseListAdapter2(Activity activity, UserSettings tutorialHelper) {
        this.activity = activity;
        this.tutorialHelper = tutorialHelper;

        selectedPosition = -1;
        deleteMode = false;

        colorProvider = new ColorPalette();
        inflater = LayoutInflater.from(activity);
        rtl = AppUtils.isSpecialLanguage(activity, AppUtils.getLanguageId(activity));
        progressStore = new CompletedCourses(activity);

        loadData();
    }


    /**
     * The first row is the header (type 0) and all others are tiles (type 1); onCreateViewHolder
     * and the switch in onBindViewHolder use the same two values.
     */
    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return courses == null ? 0 : courses.size();
    }

    /**
     * Views of a collapsible course tile: a coloured header row with flag, course image and count;
     * an expandable area whose tap switches course; and a delete row shown only in delete mode.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final CardView card;
        public final TextViewCustom titleView;
        public final ImageView flagView;
        public final ImageView courseView;
        public final ImageView leftBar;
        public final ImageView rightBar;
        public final LinearLayout headerLayout;
        public final TextViewCustom subtitleView;
        public final NewExpandableRelativeLayout expandableLayout;
        public final LinearLayout bottomLeft;
        public final LinearLayout bottomRight;
        public final TextView countView;
        public final ImageView arrowView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(ResourceIds.courseCard);
            titleView = itemView.findViewById(ResourceIds.courseTitle);
            flagView = itemView.findViewById(ResourceIds.courseFlag);
            courseView = itemView.findViewById(ResourceIds.courseImage);
            leftBar = itemView.findViewById(ResourceIds.coursePrimaryBackground);
            rightBar = itemView.findViewById(ResourceIds.courseSecondaryBackground);
            headerLayout = itemView.findViewById(ResourceIds.courseHeader);
            subtitleView = itemView.findViewById(ResourceIds.courseProgressCount);
            expandableLayout = itemView.findViewById(ResourceIds.courseExpandable);
            // bottomLeft is the whole delete row, toggled between VISIBLE and GONE, while
            // bottomRight inside it receives the delete tap.
            bottomLeft = itemView.findViewById(ResourceIds.courseDeleteLayout);
            bottomRight = itemView.findViewById(ResourceIds.courseDeleteButton);
            countView = itemView.findViewById(ResourceIds.courseStatusText);
            arrowView = itemView.findViewById(ResourceIds.courseStatusIcon);
        }
    }


    /**
     * Views of the header card. Several field names differ from the ids they load: lockImage and
     * checkImage hold the primary and secondary colour strips, app2Title holds the progress count,
     * and wordsTitle and phrasesTitle hold the phrases section's title and subtitle. Binding code
     * uses the fields by these names.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextViewCustom title;
        public final ImageView flagImage;
        public final ImageView courseImage;
        public final ImageView lockImage;
        public final ImageView checkImage;
        public final LinearLayout levelsLayout;
        public final LinearLayout wordsLayout;
        public final LinearLayout progressLayout;
        public final LinearLayout app2Layout;
        public final TextViewCustom app2Title;
        public final LinearLayout phrasesLayout;
        public final TextViewCustom app2Label;
        public final TextViewCustom app3Label;
        public final TextViewCustom wordsTitle;
        public final TextViewCustom phrasesTitle;
        public final ProgressBar progressLevels;
        public final ProgressBar progressWords;
        public final ProgressBar progressPhrases;
        public final ProgressBar progressSide1;
        public final ProgressBar progressSide2;
        public final ProgressBar progressSide3;
        public final ProgressBar progressSide4;
        public final ImageView lockBadge;
        public final TextView app2Count;
        public final TextView app3Count;
        public final ImageView playBadge;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(ResourceIds.courseTitle);
            flagImage = itemView.findViewById(ResourceIds.courseFlag);
            courseImage = itemView.findViewById(ResourceIds.courseImage);
            lockImage = itemView.findViewById(ResourceIds.coursePrimaryBackground);
            checkImage = itemView.findViewById(ResourceIds.courseSecondaryBackground);
            levelsLayout = itemView.findViewById(ResourceIds.courseHeader);
            wordsLayout = itemView.findViewById(ResourceIds.courseSecondaryLayout);
            progressLayout = itemView.findViewById(ResourceIds.alphabetSection);
            app2Layout = itemView.findViewById(ResourceIds.wordsSection);
            app2Title = itemView.findViewById(ResourceIds.courseProgressCount);
            phrasesLayout = itemView.findViewById(ResourceIds.phrasesSection);
            app2Label = itemView.findViewById(ResourceIds.wordsTitle);
            app3Label = itemView.findViewById(ResourceIds.wordsSubtitle);
            wordsTitle = itemView.findViewById(ResourceIds.phrasesTitle);
            phrasesTitle = itemView.findViewById(ResourceIds.phrasesSubtitle);
            // progressLevels is the alphabet bar. progressWords, progressPhrases and progressSide1
            // are the words section's two upper bars and its base bar, and progressSide2 to
            // progressSide4 are the same three for the phrases section.
            progressLevels = itemView.findViewById(ResourceIds.alphabetProgressBar);
            progressWords = itemView.findViewById(ResourceIds.wordsProgressFirst);
            progressPhrases = itemView.findViewById(ResourceIds.wordsProgressSecond);
            progressSide1 = itemView.findViewById(ResourceIds.wordsProgressBase);
            progressSide2 = itemView.findViewById(ResourceIds.phrasesProgressFirst);
            progressSide3 = itemView.findViewById(ResourceIds.phrasesProgressSecond);
            progressSide4 = itemView.findViewById(ResourceIds.phrasesProgressBase);
            lockBadge = itemView.findViewById(ResourceIds.courseActionButton);
            app2Count = itemView.findViewById(ResourceIds.otherCoursesText);
            app3Count = itemView.findViewById(ResourceIds.courseStatusText);
            playBadge = itemView.findViewById(ResourceIds.courseStatusIcon);
        }
    }


    /**
     * Replaces the courses list and re-reads the paid flag and labels, so an adapter notification
     * must follow any call made after binding has begun, as in the course-switch handler.
     */
    public void loadData() {
        courses = AppUtils.getLanguages(activity);
        // paid uses the id from getOrCreateStoredValue, whereas the per-row subscribed flag in
        // onBindViewHolder uses each row's own id.
        paid = SubscriptionManager.getInstance(activity)
                .isCurrentStatusActive(AppUtils.getOrCreateStoredValue(activity));
        secondAppLabel = AppUtils.getDisplayValue(activity, 2);
        thirdAppLabel = AppUtils.getDisplayValue(activity, 3);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each bind queries subscription, colours and progress for the row's course id anew rather
        // than caching them; element 1 of the progress array is the number shown as the row's
        // count.
        LanguageItem item = (LanguageItem) courses.get(position);
        boolean subscribed = SubscriptionManager.getInstance(activity).isCurrentStatusActive(item.getId());
        ColorPalette.ColorEntry colorEntry = colorProvider.getColors(item.getId());
        int[] globalProgress = new ProgressCalculator().getProgress(activity, item.getId());

        switch (holder.getItemViewType()) {

            case 1:
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                    // Status text and icon appear only for a subscribed course, with the icon
                    // chosen by hasActiveCourseAccess; INVISIBLE rather than GONE keeps their
                    // space in the layout.
                    if (subscribed) {
                        itemHolder.countView.setVisibility(View.VISIBLE);
                        itemHolder.arrowView.setVisibility(View.VISIBLE);
                        if (SubscriptionManager.getInstance(activity).hasActiveCourseAccess(item.getId())) {
                            itemHolder.arrowView.setImageResource(DrawableIds.courseAccessIcon);
                        } else {
                            itemHolder.arrowView.setImageResource(DrawableIds.courseNoAccessIcon);
                        }
                    } else {
                        itemHolder.countView.setVisibility(View.INVISIBLE);
                        itemHolder.arrowView.setVisibility(View.INVISIBLE);
                    }

                    itemHolder.titleView.setText(item.getName());

                    // Rebinding the selected row re-expands it and reports it to the listener
                    // again; after showDeleteMode or a course switch the selection is -1, so every
                    // tile collapses.
                    if (selectedPosition == position) {
                        itemHolder.expandableLayout.expand();
                        if (listener != null) {
                            listener.onItemClicked(position);
                        }
                    } else {
                        itemHolder.expandableLayout.collapse();
                    }

                    // Without a colour entry the backgrounds are left untouched; Color.parseColor
                    // throws IllegalArgumentException for a string it cannot parse.
                    if (colorEntry != null) {
                        itemHolder.leftBar.setBackgroundColor(Color.parseColor(colorEntry.getPrimaryColor()));
                        itemHolder.rightBar.setBackgroundColor(Color.parseColor(colorEntry.getSecondaryColor()));
                        itemHolder.headerLayout.setBackgroundColor(Color.parseColor(colorEntry.getPrimaryColor()));
                    }

                    itemHolder.subtitleView.setText(String.valueOf(globalProgress[1]));

                    // Tapping the card body toggles the expansion and reports the position, but
                    // does nothing in delete mode so a delete tap is not mixed with expansion. The
                    // position captured here is the bind-time one, and removeItem rebinds shifted
                    // rows so it is refreshed.
                    TouchFilter tilesFilter = new TouchFilter() {
                        @Override
                        public boolean accept(View v) {
                            if (!deleteMode) {
                                itemHolder.expandableLayout.toggle();
                                listener.onItemClicked(position);
                            }
                            return false;
                        }
                    };
                    TouchFadeListener tileTouchListener = new TouchFadeListener(itemHolder.card, true);
                    tileTouchListener.setClickFilter(tilesFilter);

                    // Tapping the expanded area switches the current course. The activity is told
                    // before and after the store records the new selection and opening, and
                    // loadData runs after that update so the list and paid flag are read afresh
                    // before all rows are rebound and the course fragment is reloaded.
                    TouchFilter courseFilter = new TouchFilter() {
                        @Override
                        public boolean accept(View v) {
                            ((MainActivity) activity).onCourseChanging();
                            selectedPosition = -1;
                            progressStore.setSelected(item.getId());
                            progressStore.markOpened(item.getId());
                            ((MainActivity) activity).onCourseChanged();
                            loadData();
                            notifyDataSetChanged();
                            reloadCourses();
                            new InAppNotifications().checkNotification40(activity);
                            return false;
                        }
                    };
                    TouchFadeListener expandableTouchListener = new TouchFadeListener(itemHolder.expandableLayout, true);
                    expandableTouchListener.setClickFilter(courseFilter);

                    // Drawables are looked up by name from the course id; for example, id 7 gives
                    // "flag_7" and "course_7".
                    int flagResId = AppUtils.getDrawableIdOrTransparent(activity, "flag_" + item.getId());
                    itemHolder.flagView.setImageResource(flagResId);

                    int iconResId = AppUtils.getDrawableIdOrTransparent(activity, "course_" + item.getId());
                    itemHolder.courseView.setImageResource(iconResId);

                    // Set only when rtl is true; since rtl never changes for the adapter, a
                    // recycled view never needs the scale put back to 1.
                    if (rtl) {
                        itemHolder.courseView.setScaleX(-1);
                    }

                    // The delete row and its handler are set up only in delete mode; outside it
                    // the row is GONE, and a GONE view receives no touches.
                    if (deleteMode) {
                        itemHolder.bottomLeft.setVisibility(View.VISIBLE);

                        TouchFilter deleteFilter = new TouchFilter() {
                            @Override
                            public boolean accept(View v) {
                                MessageDialog2 dialog = new MessageDialog2(activity);
                                dialog.showSimple(
                                        item.getName(),
                                        activity.getString(StringIds.deleteCourseText),
                                        activity.getString(StringIds.deleteCourseFirstButton),
                                        activity.getString(StringIds.deleteCourseSecondButton), true);

                                // Only the secondary button deletes. The item id was captured at
                                // bind time, so resetLanguageProgress still gets the right course
                                // after removeItem has shifted the list.
                                dialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
                                    @Override
                                    public boolean onPrimary() {
                                        return false;
                                    }

                                    @Override
                                    public boolean onSecondary() {
                                        removeItem(position);
                                        resetLanguageProgress(activity, item.getId());
                                        return false;
                                    }
                                });
                                return false;
                            }
                        };
                        TouchFadeListener deleteTouchListener = new TouchFadeListener(itemHolder.bottomRight, true);
                        deleteTouchListener.setClickFilter(deleteFilter);
                    } else {
                        itemHolder.bottomLeft.setVisibility(View.GONE);
                    }
                    break;

            case 0:
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                    // Same status icon rule as for tiles, applied to the header's own views.
                    if (subscribed) {
                        headerHolder.app3Count.setVisibility(View.VISIBLE);
                        headerHolder.playBadge.setVisibility(View.VISIBLE);
                        if (SubscriptionManager.getInstance(activity).hasActiveCourseAccess(item.getId())) {
                            headerHolder.playBadge.setImageResource(DrawableIds.courseAccessIcon);
                        } else {
                            headerHolder.playBadge.setImageResource(DrawableIds.courseNoAccessIcon);
                        }
                    } else {
                        headerHolder.app3Count.setVisibility(View.INVISIBLE);
                        headerHolder.playBadge.setVisibility(View.INVISIBLE);
                    }

                    headerHolder.title.setText(item.getName());

                    if (colorEntry != null) {
                        headerHolder.lockImage.setBackgroundColor(Color.parseColor(colorEntry.getPrimaryColor()));
                        headerHolder.checkImage.setBackgroundColor(Color.parseColor(colorEntry.getSecondaryColor()));
                        headerHolder.levelsLayout.setBackgroundColor(Color.parseColor(colorEntry.getPrimaryColor()));
                        headerHolder.wordsLayout.setBackgroundColor(Color.parseColor(colorEntry.getSecondaryColor()));
                    }

                    int headerFlagResId = AppUtils.getDrawableIdOrTransparent(activity, "flag_" + item.getId());
                    headerHolder.flagImage.setImageResource(headerFlagResId);

                    int headerIconResId = AppUtils.getDrawableIdOrTransparent(activity, "course_" + item.getId());
                    headerHolder.courseImage.setImageResource(headerIconResId);
                    headerHolder.courseImage.setTag(MAIN_TAG);

                    if (rtl) {
                        headerHolder.courseImage.setScaleX(-1);
                    }

                    // Each bar animates from 0 to its fraction on every bind, so rebinding the
                    // header replays the fill.
                    ProgressStore store = new ProgressStore();

                    float alphabetFraction = store.queryProgress(activity, item.getId(), 3);
                    animateProgress(headerHolder.progressLevels, alphabetFraction);

                    // The two upper bars each add their own share on top of the base fraction
                    float[] wordsData = store.queryLevelTypeProgress(activity, item.getId(), 2);
                    // Element 2 is the base and elements 0 and 1 are the extra shares; for
                    // example, {0.2, 0.1, 0.5} gives a base bar of 0.5, progressWords 0.7 and
                    // progressPhrases 0.6.
                    float wordsFraction = wordsData[2];
                    float phrasesFraction = wordsFraction + wordsData[0];
                    float sentencesFraction = wordsFraction + wordsData[1];

                    animateProgress(headerHolder.progressWords, phrasesFraction);
                    animateProgress(headerHolder.progressPhrases, sentencesFraction);
                    animateProgress(headerHolder.progressSide1, wordsFraction);

                    // The phrases section repeats the same stacking, using level type 3, for its
                    // three bars.
                    float[] dilogData = store.queryLevelTypeProgress(activity, item.getId(), 3);
                    float side2Fraction = dilogData[2];
                    float side3Fraction = side2Fraction + dilogData[0];
                    float side4Fraction = side2Fraction + dilogData[1];

                    animateProgress(headerHolder.progressSide2, side3Fraction);
                    animateProgress(headerHolder.progressSide3, side4Fraction);
                    animateProgress(headerHolder.progressSide4, side2Fraction);

                    headerHolder.app2Title.setText(String.valueOf(globalProgress[1]));
                    // The three sections are made VISIBLE first because this holder may have had
                    // one hidden by an earlier bind; the checks below hide any that do not apply
                    // to this course.
                    headerHolder.progressLayout.setVisibility(View.VISIBLE);
                    headerHolder.app2Layout.setVisibility(View.VISIBLE);
                    headerHolder.phrasesLayout.setVisibility(View.VISIBLE);

                    // The alphabet download controls live inside progressLayout and are looked up
                    // there; without an alphabet descriptor the whole section is hidden instead.
                    if (AppUtils.hasDescriptorForLanguage(activity, item.getId())) {
                        int progressState = new GameProgress(activity).getState(item.getId(), paid);
                        ProgressBar alphabetProgress = headerHolder.progressLayout.findViewById(ResourceIds.downloadProgressBar);
                        ImageView downloadIcon = headerHolder.progressLayout.findViewById(ResourceIds.downloadButton);
                        RelativeLayout progressContainer = headerHolder.progressLayout.findViewById(ResourceIds.downloadLayout);
                        progressContainer.setTag(PROGRESS_PARENT_TAG);

                        // Tags carry the course id; for example, id 7 gives "1_7_1_1__bar" and
                        // "1_7_1_1__img".
                        String barTagName = "1_" + item.getId() + "_1_1_";
                        alphabetProgress.setTag(barTagName + "_bar");
                        downloadIcon.setTag(barTagName + "_img");

                        // State 5 shows an empty idle bar plus a download button, states 1 and 2
                        // hide both, and 3 or any other value leaves the views as they were.
                        switch (progressState) {

                            case 5:
                                alphabetProgress.setProgress(0);
                                alphabetProgress.setVisibility(View.VISIBLE);
                                alphabetProgress.setProgressDrawable(ColorUtils.getDrawable(activity, DrawableIds.downloadProgressIdle));
                                downloadIcon.setVisibility(View.VISIBLE);

                                downloadIcon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Network type 0 only shows an unavailable message. Type 1
                                        // asks for confirmation and starts on the secondary
                                        // button, and any other type starts at once. Both start
                                        // paths switch to the active drawable, hide the button,
                                        // start the alphabet download and then post ListEvent(2).
                                        if (AppUtils.getNetworkType(activity) == 0) {
                                            new MessageDialog().showTitledMessage(
                                                    activity,
                                                    activity.getString(StringIds.downloadUnavailableTitle),
                                                    activity.getString(StringIds.downloadUnavailableText));
                                        } else if (AppUtils.getNetworkType(activity) == 1) {
                                            MessageDialog2 dialog = new MessageDialog2(activity);
                                            dialog.showSimple(
                                                    activity.getResources().getString(StringIds.downloadDialogTitle),
                                                    activity.getResources().getString(StringIds.downloadDialogText),
                                                    activity.getResources().getString(StringIds.downloadDialogFirstButton),
                                                    activity.getResources().getString(StringIds.downloadDialogSecondButton), true);

                                            dialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
                                                @Override
                                                public boolean onPrimary() {
                                                    return false;
                                                }

                                                @Override
                                                public boolean onSecondary() {
                                                    alphabetProgress.setProgressDrawable(ColorUtils.getDrawable(activity, DrawableIds.downloadProgressActive));
                                                    downloadIcon.setVisibility(View.GONE);

                                                    ResourceDownloader.getInstance(activity, paid).downloadAlphabetResources(true);
                                                    EventBus.getDefault().post(new ListEvent(2));

                                                    return false;
                                                }
                                            });
                                        } else {
                                            alphabetProgress.setProgressDrawable(ColorUtils.getDrawable(activity, DrawableIds.downloadProgressActive));
                                            downloadIcon.setVisibility(View.GONE);

                                            ResourceDownloader.getInstance(activity, paid).downloadAlphabetResources(true);
                                            EventBus.getDefault().post(new ListEvent(2));
                                        }
                                    }
                                });
                                break;

                            case 1:
                            case 2:
                                alphabetProgress.setVisibility(View.GONE);
                                downloadIcon.setVisibility(View.GONE);
                                break;

                            case 3:
                            default:
                                break;
                        }
                    } else {
                        headerHolder.progressLayout.setVisibility(View.GONE);
                    }

                    // The words section is tappable only when section 2 has a descriptor for this
                    // course. The tap opens group 2 levels for the stored course id rather than
                    // this row's id, and the section title is fetched with the current language
                    // id.
                    if (AppUtils.hasDescriptorForApplication(activity, 2, item.getId())) {
                        TouchFilter wordsFilter = new TouchFilter() {
                            @Override
                            public boolean accept(View v) {
                                ((MainActivity) activity).openLevels(AppUtils.getOrCreateStoredValue(activity), 2, false, false);
                                return false;
                            }
                        };
                        TouchFadeListener wordsTouchListener = new TouchFadeListener(headerHolder.app2Layout, true);
                        wordsTouchListener.setClickFilter(wordsFilter);

                        String wordsLabel = AppUtils.getLevelGroupTitle(activity, 2, AppUtils.getLanguageId(activity));
                        headerHolder.app2Label.setText(wordsLabel);

                        String secondHeader = activity.getText(StringIds.progressPrefix) + secondAppLabel;
                        headerHolder.app3Label.setText(secondHeader);
                    } else {
                        headerHolder.app2Layout.setVisibility(View.GONE);
                    }

                    // Same handling as the words section, for section 3 with the phrases layout,
                    // title and subtitle.
                    if (AppUtils.hasDescriptorForApplication(activity, 3, item.getId())) {
                        TouchFilter phrasesFilter = new TouchFilter() {
                            @Override
                            public boolean accept(View v) {
                                ((MainActivity) activity).openLevels(AppUtils.getOrCreateStoredValue(activity), 3, false, false);
                                return false;
                            }
                        };
                        TouchFadeListener phrasesTouchListener = new TouchFadeListener(headerHolder.phrasesLayout, true);
                        phrasesTouchListener.setClickFilter(phrasesFilter);

                        String phrasesHeader = AppUtils.getLevelGroupTitle(activity, 3, AppUtils.getLanguageId(activity));
                        headerHolder.wordsTitle.setText(phrasesHeader);

                        String sentencesHeader = activity.getString(StringIds.progressPrefix) + thirdAppLabel;
                        headerHolder.phrasesTitle.setText(sentencesHeader);
                    } else {
                        headerHolder.phrasesLayout.setVisibility(View.GONE);
                    }

                    // The badge disables itself on tap and re-enables 666 ms later via its own
                    // message queue, so a quick second tap cannot post GameEvent(12) twice.
                    headerHolder.lockBadge.setVisibility(View.VISIBLE);
                    TouchFadeListener sentencesTouchListener = new TouchFadeListener(headerHolder.lockBadge, true);
                    sentencesTouchListener.setClickFilter(v -> {
                            v.setEnabled(false);
                            v.postDelayed(() -> v.setEnabled(true), 666);
                            EventBus.getDefault().post(new GameEvent(12));
                        return false;
                    });

                    // The step is reset to 0 and uploaded only when a helper exists, the step is
                    // non-zero, and descriptor 4 is missing or the language is similar; once the
                    // step is 0, later binds skip this.
                    boolean isDescriptor4Present = AppUtils.isDescriptor4Present(activity);
                    if (tutorialHelper != null) {
                        if (tutorialHelper.getTutorialStep() != 0 && (!isDescriptor4Present || AppUtils.isSimilarLanguage(activity))) {
                            tutorialHelper.setTutorialStep(activity, 0);
                            new SyncManager().uploadProgress(activity, "js", 0);
                        }
                    }

                    // The other-courses text shows only when the list holds more than one course;
                    // after removeItem leaves a single course it is GONE on the next header bind.
                    headerHolder.app2Count.setVisibility(courses.size() > 1 ? View.VISIBLE : View.GONE);
                    // The activity is told the list is bound 555 ms after each header bind, on the
                    // binding thread's looper, and not at all if it is finishing by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                ((MainActivity) activity).onCourseListBound();
                            }
                        }
                    }, 555);
        }
    }

    /**
     * Type 0 inflates the header layout and any other type the tile layout; attachToRoot is false
     * because RecyclerView adds the view itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            view = inflater.inflate(ResourceIdsPrimary.courseHeaderLayout, parent, false);
            return new CourseListAdapter2.HeaderViewHolder(view);
        } else {
            view = inflater.inflate(ResourceIdsPrimary.courseItemLayout, parent, false);
            return new CourseListAdapter2.ItemViewHolder(view);
        }
    }

    /**
     * Runs a 500 ms accelerate-decelerate ProgressAnimation from 0 to value times 1000; for
     * example, 0.65 targets 650. Nothing happens for a null bar or a finishing activity.
     */
    public final void animateProgress(ProgressBar progressBar, float value) {
        if (activity != null && !activity.isFinishing() && progressBar != null) {
            Animation animation = new ProgressAnimation(progressBar, 0, value * 1000f);
            animation.setDuration(500);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            progressBar.startAnimation(animation);
        }
    }

    /**
     * Clears the selection so no tile stays expanded and rebinds every row so each shows its
     * delete row.
     */
    public void showDeleteMode() {
        deleteMode = true;
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row so the delete rows hide; the selection stays -1.
     */
    public void hideDeleteMode() {
        deleteMode = false;
        notifyDataSetChanged();
    }

    public Boolean getDeleteModeValue() {
        return deleteMode;
    }

    // Removes the course's databases and sounds and resets its level states
    public void resetLanguageProgress(Context context, int languageId) {
        // User data database; every statement below filters on both AppID and LanguageID.
        Database db = UserDataDatabase.getLanguagesInstance(context);

        // getDatabasePath resolves a name inside the database directory, so its parent is that
        // directory for any name passed.
        String dbPath = context.getDatabasePath("A").getParent();
        String soundsPath = context.getFilesDir().getAbsolutePath() + "/SoundsDirectory";

        // The trailing dot keeps course 1 from matching the alphabet database of course 15.
        String alphabetFile = "FEL_Alphabet_Android_" + languageId + ".";
        deleteFilesWithPrefix(dbPath, alphabetFile);

        // Section 1 data is removed outright: its .db files starting with "Alphabet_" plus the id,
        // its sounds folder and its LevelsState rows.
        deleteFilesWithPrefix(dbPath, "Alphabet_" + languageId + "_");
        deleteDirectory(soundsPath + "/Alphabet/" + languageId);

        db.execute("DELETE FROM LevelsState WHERE AppID = 1 and LanguageID = " + languageId);

        deleteDirectory(soundsPath + "/Words/" + languageId);

        int defaultWordsLevel = AppUtils.getDefaultLevelId(context, 2);
        // Sections 2 and 3 keep their rows after their sound folders are deleted: every level gets
        // State 4 except the default level from getDefaultLevelId, which gets State 5.
        db.execute("UPDATE LevelsState Set State = 4 WHERE AppID = 2 and LanguageID = " + languageId + " and LevelID != " + defaultWordsLevel);
        db.execute("UPDATE LevelsState Set State = 5 WHERE AppID = 2 and LanguageID = " + languageId + " and LevelID == " + defaultWordsLevel);

        deleteDirectory(soundsPath + "/Phrases/" + languageId);

        int defaultPhrasesLevel = AppUtils.getDefaultLevelId(context, 3);
        db.execute("UPDATE LevelsState Set State = 4 WHERE AppID = 3 and LanguageID = " + languageId + " and LevelID != " + defaultPhrasesLevel);
        db.execute("UPDATE LevelsState Set State = 5 WHERE AppID = 3 and LanguageID = " + languageId + " and LevelID == " + defaultPhrasesLevel);
    }

    // Deletes all files below path and the directories that are already empty
    public static void deleteDirectory(String path) {
        try {
            File dirToDelete = new File(path);
            if (dirToDelete.exists() && dirToDelete.isDirectory()) {
                File[] dirChilds = dirToDelete.listFiles();
                for (File item : dirChilds) {
                    if (item.isDirectory()) {
                        if (item.listFiles().length > 0) {
                            deleteDirectory(item.getAbsolutePath());
                        } else {
                            item.delete();
                        }
                    } else {
                        item.delete();
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Walks path recursively and deletes each file whose name starts with prefix and ends with
     * ".db". For example, prefix "Alphabet_7_" deletes "Alphabet_7_a.db" but not
     * "Alphabet_7_a.json". Directories are never deleted, and exceptions end the walk silently.
     */
    public void deleteFilesWithPrefix(String path, String prefix) {
        try {
            File dirToDelete = new File(path);
            if (dirToDelete.exists() && dirToDelete.isDirectory()) {
                File[] dirChilds = dirToDelete.listFiles();
                for (File item : dirChilds) {
                    if (item.isDirectory()) {
                        deleteFilesWithPrefix(item.getAbsolutePath(), prefix);
                    } else {
                        if (item.getName().startsWith(prefix) && item.getName().endsWith(".db"))
                            item.delete();
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Does nothing when position is past the end. The course leaves progressStore before the list
     * so its id is still readable, and dropping to one course ends delete mode. For example,
     * removing position 1 of three calls notifyItemRemoved(1) and then notifyItemRangeChanged(1,
     * 2), rebinding the shifted rows so their captured positions update.
     */
    public void removeItem(int position) {
        if (courses != null && courses.size() > position) {
            progressStore.remove(((LanguageItem) courses.get(position)).getId());
            courses.remove(position);
            if (courses.size() == 1) {
                deleteMode = false;
            }
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, courses.size());
            if (listener != null) {
                listener.onItemsChanged();
            }
        }
    }

    /**
     * Finds the fragment tagged "courses_main_fragment" and, when present, calls reload and then
     * refresh on it.
     */
    public final void reloadCourses() {
        ImageBatch batch = (ImageBatch) ((AuthOnboardingActivity) activity).getSupportFragmentManager().findFragmentByTag("courses_main_fragment");
        if (batch != null) {
            batch.reload();
            batch.refresh();
        }
    }

    /**
     * Bound rows read this field when their handlers run, so a listener set after binding still
     * receives tile taps.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
