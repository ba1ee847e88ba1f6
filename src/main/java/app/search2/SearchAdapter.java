/*
 * Binds a list of phrases to one of two row layouts chosen once by the grid flag. List mode uses
 * an expandable row with panels, image, progress battery, learned switch and report action; grid
 * mode uses a compact row whose button toggles the item's id in a selection set. Bind code and the
 * public selection methods share the selected id set, the expanded item id and the highlighted
 * position, and rows redraw from that state after notifyDataSetChanged or a header update. Search
 * text arrives through updateData, which swaps the list, notifies at once and, when the query
 * changed, schedules a second rebind through a reused Handler runnable. The context must be an
 * AppCompatActivity; showReport and getSearchFragment also cast it to MainActivity.
 */
package app.search2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ResourceDownloader;
import com.norvotix.widgets.battery.batteryImageView;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableWeightLayout;
import com.norvotix.widgets.linearLayout.imageView.RoundedImageViewAllForSearchV2;
import com.google.firebase.auth.FirebaseAuth;

import events.DashEvent;
import events.GameEvent;
import androidx.appcompat.app.AppCompatActivity;
import events.MessageEvent;
import models.Phrase;
import app.media.MediaFiles;
import app.media.SoundEffectPlayer;
import app.media.TouchFadeListener;
import app.search.SearchFragment;
import dialogs.ActionDialog;
import dialogs.ItemStyleDialog;
import dialogs.MessageDialog;
import dialogs.MessageDialog2;
import app.res2.AnimIds;
import app.res2.ColorIds;
import app.res2.DimenIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.billing.LearningProgressTask;
import app.billing.QuestionLoader;
import app.scores.ProgressItem;
import app.report.ReportFragment2;
import app.model.PhraseEntry;
import app.course.CourseContentManager;

import java.util.ArrayList;
import java.util.HashSet;

/*
 * SearchAdapter
 * -------------
 * RecyclerView adapter for phrase search results.
 *
 * - List mode: expandable rows with image, sound buttons, progress battery,
 *   report action, switch and level download action.
 * - Grid mode: compact rows with a selection button.
 * - Keeps a set of selected item ids, updates the selected-count header
 *   and notifies the SelectionListener.
 */
public class SearchAdapter extends SearchAdapterBase
{
    /**
     * Created from the constructor's context and used to inflate both row layouts.
     */
    public LayoutInflater inflater;
    /**
     * Assigned only in updateData and null until then; getItemCount reports zero rows while it is
     * null.
     */
    public ArrayList<Phrase> items;
    /**
     * View type returned for every position when isGridMode is false; it selects the expandable
     * layout and the list branch of onBindViewHolder.
     */
    public final int viewTypeWord = 1;
    /**
     * View type returned for every position when isGridMode is true; it selects the compact layout
     * and the selection-button branch of onBindViewHolder.
     */
    public final int viewTypeSection = 2;
    /**
     * isGridMode is fixed at construction. isNativeLanguage switches text to formatDetailLine and
     * hides the secondary label. isSubscribed is re-read on every updateData call and enables the
     * match-text highlight while hiding the phonetic line.
     */
    public boolean isGridMode, isNativeLanguage, isSubscribed;
    /**
     * The constructor replaces this initial value with the stored course id before any other field
     * is derived from it.
     */
    public int courseId = 16;
    /**
     * Holds the id of the expanded item, compared against Phrase.getId(), not an adapter position;
     * -1 means no row is expanded. A second tap on the expanded row resets it, and so does
     * updateData when the new query is shorter than the old one.
     */
    public int expandedPosition;
    /**
     * Adapter position whose row shows the full progress bar and play icon; -1 means none.
     * setSelectedIndex sets it, and it is reset when the play icon successfully requests a level
     * download.
     */
    public int selectedPosition = -1;
    /**
     * Stores favourites of type 3. The constructor reads them to seed selectedIds in list mode,
     * and the check-icon taps write them through addNewItem and clearChildren.
     */
    public CourseContentManager wordStore;
    /**
     * Supplies the per-id score that progressSet turns into a battery image and dialog values.
     */
    public LearningProgressTask progressStore;
    /**
     * Null until the first markLearned or markUnlearned call creates it; the same instance is
     * reused afterwards.
     */
    public SoundEffectPlayer progressHelper;
    /**
     * Holds item ids, not positions, so selection survives reordering of the list; adding an id
     * that is already present changes nothing. Grid mode starts empty, and list mode starts from
     * the stored favourites.
     */
    public HashSet<Integer> selectedIds;
    /**
     * Last search text given to updateData, possibly null. It drives highlighting and is compared
     * with the next query to decide collapse and refresh.
     */
    public String query;
    public Context context;
    /**
     * Resolved once in the constructor and passed to the formatting helpers; hintColor is used
     * only for the pronunciation suffix.
     */
    public int transparentColor, hintColor, textColor;
    /**
     * True when setting "dm" reads 1; rows then hide the status, lock and favourite icons instead
     * of wiring their taps.
     */
    public boolean isDarkMode;
    /**
     * Alpha given to TouchFadeListener for the row-level touch feedback on list rows and grid
     * rows.
     */
    public final float alphaDisabled = 0.65f;

    /**
     * Created lazily by scheduleRefresh with the no-argument Handler constructor, so it posts to
     * the looper of the thread that first schedules a refresh.
     */
    public Handler handler;
    /**
     * A single runnable is kept so that removeCallbacks can cancel a refresh that is still pending
     * before a new one is posted.
     */
    public Runnable refreshRunnable;
    /**
     * Looked up once in the constructor; it may be null, and updateCountHeader then does nothing.
     */
    public TextView headerCountView;

    /**
     * Callbacks to the owner of the adapter; both call sites skip them while selectionListener is
     * null.
     */
    public interface SelectionListener
    {
        /**
         * Receives the bind-time position of the row whose id was just stored in expandedPosition;
         * the adapter does not notify at that moment, so the row shows its expanded content only
         * after it is rebound.
         */
        void onItemOpened(int position);

        /**
         * Receives the result of isAllSelected after each grid-row selection toggle.
         */
        void onAllSelectionChanged(boolean allSelected);
    }

    /**
     * Set through setListener; null until then, and every use checks for null.
     */
    public SelectionListener selectionListener;

    /**
     * Order matters: courseId is read first because isNativeLanguage, progressStore and wordStore
     * all depend on it, and wordStore must exist before list mode replaces the empty selectedIds
     * with stored favourites.
     */
    public SearchAdapter(Context context, boolean isGridMode)
    {
        this.context = context;
        courseId = AppUtils.getOrCreateStoredValue(context);
        transparentColor = androidx.core.content.ContextCompat.getColor(context, android.R.color.transparent);
        textColor = androidx.core.content.ContextCompat.getColor(context, ColorIds.textColor);
        hintColor = androidx.core.content.ContextCompat.getColor(context, ColorIds.hintColor);
        // For example, a stored course id equal to the app language id makes every row use
        // formatDetailLine text with the secondary label hidden.
        isNativeLanguage = courseId == AppUtils.getLanguageId(context);
        // Subscribed only when the flag reads exactly 1; updateData repeats this check for each
        // new data set.
        isSubscribed = AppPreferences.getLanguageSettings(context).getSubscriptionFlag(context) == 1;
        progressStore = new LearningProgressTask(context, courseId);
        selectedIds = new HashSet<>();
        this.isGridMode = isGridMode;
        inflater = LayoutInflater.from(context);
        expandedPosition = -1;
        wordStore = new CourseContentManager(context, courseId);
        // In list mode the check icons start from the favourites already saved for type 3; grid
        // mode keeps the empty set created above.
        if (!isGridMode)
            selectedIds = new HashSet<>(wordStore.getFavoriteIdsOfType(3));

        // The context must be an AppCompatActivity. The count header lives in the activity layout rather
        // than in the list, and may not be found, which is why updateCountHeader checks it for
        // null.
        headerCountView = ((AppCompatActivity) context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(ResourceIds.selectedCountText);
        // Read once here, so a later change of the setting reaches the rows only through a new
        // adapter.
        isDarkMode = AppPreferences.getSettingValue(context, 0, "dm") == 1;
    }

    /**
     * Inflates by view type; grid rows pick the native or the normal compact layout from
     * isNativeLanguage. The null default is never reached, because getItemViewType returns only
     * the two handled types.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        switch (viewType)
        {
            case viewTypeWord:
                return new ExpandableViewHolder(inflater.inflate(ResourceIdsPrimary.itemSearchExpandable, parent, false));
            case viewTypeSection:
                return new SimpleViewHolder(inflater.inflate(isNativeLanguage ? ResourceIdsPrimary.itemSearchGridNative : ResourceIdsPrimary.itemSearchGrid, parent, false));
            default:
                return null;
        }
    }

    /**
     * List rows are bound in three steps: a tap handler that toggles expansion, content for the
     * expanded or the collapsed state, and the download bar for selectedPosition. Grid rows bind
     * the selection button, text and battery. A null item returns early, leaving the recycled
     * views as they were.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position)
    {
        final Phrase item = items.get(position);
        if (item == null)
            return;

        switch (holder.getItemViewType())
        {
            case viewTypeWord:
                // A word counts as purchased when its sound zip is present locally; this decides
                // the image, icon alpha and which tap actions are wired.
                final boolean isPro = isPurchased(item.getWordId());
                ExpandableViewHolder pHolder = (ExpandableViewHolder) holder;
                // Only the last row gets the bottom padding; the else branch resets it, because
                // the holder may be recycled from the last position.
                if (position == items.size() - 1)
                    pHolder.imageRow.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(DimenIds.listBottomPadding));
                else
                    pHolder.imageRow.setPadding(0, 0, 0, 0);

                TouchFadeListener expendableRow = new TouchFadeListener(pHolder.rowLayout, true, alphaDisabled);
                TouchFadeListener.TouchFilter expendableFilter = new TouchFadeListener.TouchFilter()
                {
                    @Override
                    public boolean accept(View v)
                    {
                        // The first tap on a collapsed row only records its id and calls the
                        // listener, leaving the panels unchanged. A tap on the row whose id is
                        // already stored clears the id and closes the panels in place. Example:
                        // with expandedPosition -1, tapping item 42 stores 42; tapping it again
                        // finds 42, resets to -1 and collapses the panels.
                        if (expandedPosition != item.getId())
                        {
                            expandedPosition = item.getId();
                            if (selectionListener != null)
                                selectionListener.onItemOpened(position);

                            return false;
                        }

                        expandedPosition = -1;
                        // Back to the collapsed layout: the detail panel opens, and the example,
                        // notes and progress panels close.
                        pHolder.detailPanel.expand();
                        pHolder.examplePanel.collapse();
                        pHolder.notesPanel.collapse();
                        pHolder.progressBar.collapse();

                        // With favourite sync on, the check icons show the state held in
                        // selectedIds, and tapping checkIcon toggles it; otherwise both icons and
                        // the primary text are hidden.
                        if (AppPreferences.isFavoritesSync(context))
                        {
                            pHolder.checkIcon.setVisibility(View.VISIBLE);
                            pHolder.checkIconTop.setVisibility(View.VISIBLE);
                            if (selectedIds.contains(item.getId()))
                            {
                                pHolder.checkIcon.setImageResource(DrawableIds.checkSelected);
                                pHolder.checkIconTop.setImageResource(DrawableIds.checkSelected);
                            }
                            else
                            {
                                pHolder.checkIcon.setImageResource(DrawableIds.checkUnselected);
                                pHolder.checkIconTop.setImageResource(DrawableIds.checkUnselected);
                            }

                            TouchFadeListener selectRow = new TouchFadeListener(pHolder.checkIcon, true);
                            TouchFadeListener.TouchFilter selectFilter = new TouchFadeListener.TouchFilter()
                            {
                                @Override
                                public boolean accept(View v)
                                {
                                    // The tap toggles membership in selectedIds and the stored
                                    // favourite together; no count-header update or listener call
                                    // follows.
                                    if (selectedIds.contains(item.getId()))
                                    {
                                        selectedIds.remove(item.getId());
                                        pHolder.checkIcon.setImageResource(DrawableIds.checkUnselected);
                                        wordStore.clearChildren(3, item.getId());
                                    }
                                    else
                                    {
                                        selectedIds.add(item.getId());
                                        pHolder.checkIcon.setImageResource(DrawableIds.checkSelected);
                                        wordStore.addNewItem(3, item.getId());
                                    }
                                    return false;
                                }
                            };
                            selectRow.setClickFilter(selectFilter);
                        }
                        else
                        {
                            pHolder.primaryText.setVisibility(View.INVISIBLE);
                            pHolder.checkIcon.setVisibility(View.INVISIBLE);
                            pHolder.checkIconTop.setVisibility(View.INVISIBLE);
                        }

                        // In dark mode the status icon is hidden. Otherwise a purchased word gets
                        // full alpha and plays through markLearned on tap, and a locked word is
                        // dimmed to 0.6 with no handler added.
                        if (isDarkMode)
                            pHolder.statusIcon.setVisibility(View.GONE);
                        else
                        {
                            pHolder.statusIcon.setImageResource(DrawableIds.statusIconImage);
                            if (isPro)
                            {
                                pHolder.statusIcon.setAlpha(1f);
                                TouchFadeListener.TouchFilter lockFilter = new TouchFadeListener.TouchFilter()
                                {
                                    @Override
                                    public boolean accept(View v)
                                    {
                                        markLearned(item.getWordId());
                                        return false;
                                    }
                                };

                                TouchFadeListener favoriteRow = new TouchFadeListener(pHolder.statusIcon, true);
                                favoriteRow.setClickFilter(lockFilter);
                            }
                            else
                                pHolder.statusIcon.setAlpha(0.6f);
                        }

                        // Text rule used for every row: native courses show formatDetailLine with
                        // the secondary label hidden. Other courses show the item label, then
                        // either the highlighted match text followed by the pronunciation in hint
                        // colour, when subscribed and the match text is non-empty, or
                        // formatDetailLine. Example: pronunciation "ab" adds the suffix " (ab) ".
                        if (isNativeLanguage)
                        {
                            pHolder.secondaryText.setVisibility(View.INVISIBLE);
                            pHolder.detailText.setText(formatDetailLine(query, transparentColor, textColor, item.getPronunciation(), item.getTranslation(), item.getExample()));
                        }
                        else
                        {
                            pHolder.secondaryText.setText(item.formatLabel(context, query, transparentColor, textColor));
                            if (isSubscribed && item.getMatchText() != null && !item.getMatchText().isEmpty())
                            {
                                CharSequence prepareText = AppUtils.highlightMatch(query, transparentColor, textColor, item.getMatchText(), item.getMatchHint());
                                // hint
                                prepareText = TextUtils.concat(prepareText, formatSuffix(" (" + item.getPronunciation() + ") ", query, hintColor, textColor));
                                pHolder.detailText.setText(prepareText);
                            }
                            else
                                pHolder.detailText.setText(formatDetailLine(query, transparentColor, textColor, item.getPronunciation(), item.getTranslation(), item.getExample()));
                        }
                        return false;
                    }
                };
                expendableRow.setClickFilter(expendableFilter);

                // The expanded content below is bound only for the row whose item id equals
                // expandedPosition.
                if (expandedPosition == item.getId())
                {
                    final ExpandableViewHolder finalHolder = pHolder;
                    final Phrase phrase = item;

                    // Shared by the lock and favourite icons of a locked word; it asks confirmAdd
                    // with unlocked set to true.
                    View.OnClickListener lockTapFilter = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // getAbsoluteAdapterPosition is read at tap time, so the row's
                            // position when tapped is forwarded, not the position at bind.
                            confirmAdd(phrase.getGroupId(), true, finalHolder.getAbsoluteAdapterPosition());
                        }
                    };

                    finalHolder.wordImage.setAppID(3);
                    // A purchased word clears the placeholder, loads the phrase image and drops
                    // any click listener. A locked word clears the image, shows the lock drawable
                    // and asks confirmAdd with unlocked set to false.
                    if (isPro)
                    {
                        finalHolder.wordImage.setImageResource(0);
                        finalHolder.wordImage.setImage(phrase.getImage());
                        finalHolder.wordImage.setOnClickListener(null);
                    }
                    else
                    {
                        finalHolder.wordImage.setImage(0);
                        finalHolder.wordImage.setImageResource(DrawableIds.lockedImage);
                        finalHolder.wordImage.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                confirmAdd(phrase.getGroupId(), false, finalHolder.getAbsoluteAdapterPosition());
                            }
                        });
                    }

                    if (isNativeLanguage)
                    {
                        finalHolder.secondaryText.setVisibility(View.INVISIBLE);
                        finalHolder.detailText.setText(formatDetailLine(query, transparentColor, textColor, phrase.getPronunciation(), phrase.getTranslation(), phrase.getExample()));
                    }
                    else
                    {
                        finalHolder.secondaryText.setText(phrase.formatLabel(context, query, transparentColor, textColor));
                        if (isSubscribed && phrase.getMatchText() != null && !phrase.getMatchText().isEmpty())
                        {
                            CharSequence prepareText = AppUtils.highlightMatch(query, transparentColor, textColor, phrase.getMatchText(), phrase.getMatchHint());
                            // hint
                            prepareText = TextUtils.concat(prepareText, formatSuffix(" (" + phrase.getPronunciation() + ") ", query, hintColor, textColor));

                            finalHolder.detailText.setText(prepareText);
                        }
                        else
                            finalHolder.detailText.setText(formatDetailLine(query, transparentColor, textColor, phrase.getPronunciation(), phrase.getTranslation(), phrase.getExample()));
                    }

                    // Same favourite toggle as above, but in the expanded row the tap target is
                    // checkIconTop, and only its image is updated.
                    if (AppPreferences.isFavoritesSync(context))
                    {
                        finalHolder.checkIcon.setVisibility(View.VISIBLE);
                        finalHolder.checkIconTop.setVisibility(View.VISIBLE);
                        if (selectedIds.contains(phrase.getId()))
                        {
                            finalHolder.checkIcon.setImageResource(DrawableIds.checkSelected);
                            finalHolder.checkIconTop.setImageResource(DrawableIds.checkSelected);
                        }
                        else
                        {
                            finalHolder.checkIcon.setImageResource(DrawableIds.checkUnselected);
                            finalHolder.checkIconTop.setImageResource(DrawableIds.checkUnselected);
                        }

                        TouchFadeListener selectRow = new TouchFadeListener(finalHolder.checkIconTop, true);
                        TouchFadeListener.TouchFilter selectFilter = new TouchFadeListener.TouchFilter()
                        {
                            @Override
                            public boolean accept(View v)
                            {
                                if (selectedIds.contains(phrase.getId()))
                                {
                                    selectedIds.remove(phrase.getId());
                                    finalHolder.checkIconTop.setImageResource(DrawableIds.checkUnselected);
                                    wordStore.clearChildren(3, phrase.getId());
                                }
                                else
                                {
                                    selectedIds.add(phrase.getId());
                                    finalHolder.checkIconTop.setImageResource(DrawableIds.checkSelected);
                                    wordStore.addNewItem(3, phrase.getId());
                                }
                                return false;
                            }
                        };
                        selectRow.setClickFilter(selectFilter);
                    }
                    else
                    {
                        finalHolder.primaryText.setVisibility(View.INVISIBLE);
                        finalHolder.checkIcon.setVisibility(View.INVISIBLE);
                        finalHolder.checkIconTop.setVisibility(View.INVISIBLE);
                    }

                    // show with delay
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs 15 ms after bind: the example panel opens and the detail panel
                            // closes.
                            finalHolder.examplePanel.expand();
                            finalHolder.detailPanel.collapse();
                        }
                    }, 15);

                    // A second delayed step at 25 ms opens the progress and notes panels after the
                    // first swap.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            finalHolder.progressBar.expand();
                            finalHolder.notesPanel.expand();
                        }
                    }, 25);

                    String pronunciation = phrase.getPhonetic();
                    // The phonetic line is shown only for a non-empty value when not subscribed,
                    // wrapped in slashes; for example "abc" becomes "/abc/". Otherwise the line is
                    // GONE.
                    if (pronunciation != null && !pronunciation.isEmpty() && !isSubscribed)
                    {
                        pronunciation = '/' + pronunciation + '/';
                        finalHolder.pronunciationText.setVisibility(View.VISIBLE);
                        finalHolder.pronunciationText.setText(pronunciation);
                    }
                    else
                    {
                        finalHolder.pronunciationText.setVisibility(View.GONE);
                    }

                    // The battery image and its tap dialog come from the score stored for this
                    // phrase id.
                    progressSet(finalHolder.batteryView, phrase.getId());
                    finalHolder.markText.setText(formatMarkLabel(context, 3, phrase.getGroupId()));

                    // Same text rule again, applied to the translation and reading views of the
                    // expanded panel.
                    if (isNativeLanguage)
                    {
                        finalHolder.translationText.setVisibility(View.GONE);
                        finalHolder.readingText.setText(formatDetailLine(query, transparentColor, textColor, phrase.getPronunciation(), phrase.getTranslation(), phrase.getExample()));
                    }
                    else
                    {
                        finalHolder.translationText.setText(phrase.formatLabel(context, query, transparentColor, textColor));
                        if (isSubscribed && phrase.getMatchText() != null && !phrase.getMatchText().isEmpty())
                        {
                            CharSequence prepareText = AppUtils.highlightMatch(query, transparentColor, textColor, phrase.getMatchText(), phrase.getMatchHint());
                            // hint
                            prepareText = TextUtils.concat(prepareText, formatSuffix(" (" + phrase.getPronunciation() + ") ", query, hintColor, textColor));
                            finalHolder.readingText.setText(prepareText);
                        }
                        else
                            finalHolder.readingText.setText(formatDetailLine(query, transparentColor, textColor, phrase.getPronunciation(), phrase.getTranslation(), phrase.getExample()));
                    }

                    // Status 0 selects one label; any other status selects the second.
                    if (phrase.getStatus() == 0)
                        finalHolder.sampleText.setText(StringIds.statusZeroLabel);
                    else
                        finalHolder.sampleText.setText(StringIds.statusOtherLabel);

                    // Dark mode hides both icons. A locked word dims them to 0.5 and routes taps
                    // to confirmAdd. A purchased word restores full alpha; the lock icon plays
                    // through markLearned and the favourite icon through markUnlearned.
                    if (isDarkMode)
                    {
                        finalHolder.lockIcon.setVisibility(View.GONE);
                        finalHolder.favoriteIcon.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (!isPro)
                        {
                            float alpha = 0.5f;
                            finalHolder.lockIcon.setAlpha(alpha);
                            finalHolder.favoriteIcon.setAlpha(alpha);

                            finalHolder.lockIcon.setOnClickListener(lockTapFilter);
                            finalHolder.favoriteIcon.setOnClickListener(lockTapFilter);
                        }
                        else
                        {
                            finalHolder.lockIcon.setAlpha(1f);
                            finalHolder.favoriteIcon.setAlpha(1f);
                            TouchFadeListener lockRow = new TouchFadeListener(finalHolder.lockIcon, true);
                            TouchFadeListener.TouchFilter lockFilter = new TouchFadeListener.TouchFilter()
                            {
                                @Override
                                public boolean accept(View v)
                                {
                                    markLearned(phrase.getWordId());
                                    return false;
                                }
                            };
                            lockRow.setClickFilter(lockFilter);

                            TouchFadeListener favoriteRow = new TouchFadeListener(finalHolder.favoriteIcon, true);
                            TouchFadeListener.TouchFilter unLockFilter = new TouchFadeListener.TouchFilter()
                            {
                                @Override
                                public boolean accept(View v)
                                {
                                    markUnlearned(phrase.getWordId());
                                    return false;
                                }
                            };
                            favoriteRow.setClickFilter(unLockFilter);
                        }
                    }

                    // Tapping the action row opens the report screen for this phrase.
                    TouchFadeListener reportRow = new TouchFadeListener(finalHolder.actionRow, true);
                    TouchFadeListener.TouchFilter reportFilter = new TouchFadeListener.TouchFilter()
                    {
                        @Override
                        public boolean accept(View v)
                        {
                            showReport(phrase);
                            return false;
                        }
                    };
                    reportRow.setClickFilter(reportFilter);

                    // The listener is removed before setChecked, so restoring the stored state on
                    // a recycled holder does not write progress or post an event for the phrase it
                    // showed before.
                    finalHolder.switchView.setOnCheckedChangeListener(null);
                    // Checked means the item is not yet known, so the switch shows the inverse of
                    // isItemKnown.
                    finalHolder.switchView.setChecked(!AppUtils.isItemKnown(context, courseId, 3, phrase.getId()));

                    finalHolder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            // The inverse of the switch is stored, and then a DashEvent carrying
                            // the phrase id is posted on the default EventBus.
                            AppUtils.updateProgress(context, courseId, 3, phrase.getId(), !isChecked);
                            org.greenrobot.eventbus.EventBus.getDefault().post(new DashEvent(2, 102, phrase.getId()));
                        }
                    });

                    // Tapping anywhere on the switch row flips the switch, which runs the listener
                    // above.
                    finalHolder.switchRow.setOnClickListener(v -> finalHolder.switchView.setChecked(!finalHolder.switchView.isChecked()));

                }
                else
                {
                    // reset image when collapsed
                    pHolder.wordImage.setImageResource(0);
                    // Both the resource and the loaded image are cleared, so a holder recycled
                    // from an expanded row does not keep its picture.
                    pHolder.wordImage.setImage(0);

                    // Collapsed rows show only checkIcon; checkIconTop visibility is left as it
                    // was.
                    if (AppPreferences.isFavoritesSync(context))
                    {
                        final ExpandableViewHolder finalRowHolder = pHolder;
                        pHolder.checkIcon.setVisibility(View.VISIBLE);
                        if (selectedIds.contains(item.getId()))
                            pHolder.checkIcon.setImageResource(DrawableIds.checkSelected);
                        else
                            pHolder.checkIcon.setImageResource(DrawableIds.checkUnselected);

                        TouchFadeListener selectRow = new TouchFadeListener(pHolder.checkIcon, true);
                        TouchFadeListener.TouchFilter selectFilter = new TouchFadeListener.TouchFilter()
                        {
                            @Override
                            public boolean accept(View v)
                            {
                                if (selectedIds.contains(item.getId()))
                                {
                                    selectedIds.remove(item.getId());
                                    finalRowHolder.checkIcon.setImageResource(DrawableIds.checkUnselected);
                                    wordStore.clearChildren(3, item.getId());
                                }
                                else
                                {
                                    selectedIds.add(item.getId());
                                    finalRowHolder.checkIcon.setImageResource(DrawableIds.checkSelected);
                                    wordStore.addNewItem(3, item.getId());
                                }
                                return false;
                            }
                        };
                        selectRow.setClickFilter(selectFilter);
                    }
                    else
                    {
                        pHolder.checkIcon.setVisibility(View.INVISIBLE);

                    }

                    if (isDarkMode)
                        pHolder.statusIcon.setVisibility(View.GONE);
                    else
                    {
                        pHolder.statusIcon.setImageResource(DrawableIds.statusIconImage);
                        if (isPro)
                        {
                            pHolder.statusIcon.setAlpha(1f);
                            TouchFadeListener.TouchFilter lockFilter = new TouchFadeListener.TouchFilter()
                            {
                                @Override
                                public boolean accept(View v)
                                {
                                    markLearned(item.getWordId());
                                    return false;
                                }
                            };

                            TouchFadeListener favoriteRow = new TouchFadeListener(pHolder.statusIcon, true);
                            favoriteRow.setClickFilter(lockFilter);
                        }
                        else
                            pHolder.statusIcon.setAlpha(0.6f);
                    }

                    if (isNativeLanguage)
                    {
                        pHolder.secondaryText.setVisibility(View.INVISIBLE);
                        pHolder.detailText.setText(formatDetailLine(query, transparentColor, textColor, item.getPronunciation(), item.getTranslation(), item.getExample()));
                    }
                    else
                    {
                        pHolder.secondaryText.setText(item.formatLabel(context, query, transparentColor, textColor));
                        if (isSubscribed && item.getMatchText() != null && !item.getMatchText().isEmpty())
                        {
                            CharSequence prepareText = AppUtils.highlightMatch(query, transparentColor, textColor, item.getMatchText(), item.getMatchHint());
                            // hint
                            prepareText = TextUtils.concat(prepareText, formatSuffix(" (" + item.getPronunciation() + ") ", query, hintColor, textColor));
                            pHolder.detailText.setText(prepareText);
                        }
                        else
                            pHolder.detailText.setText(formatDetailLine(query, transparentColor, textColor, item.getPronunciation(), item.getTranslation(), item.getExample()));
                    }

                    // Collapsed rows show the detail panel and close the example, progress and
                    // notes panels. The notes panel is collapsed with collapse() only when it is
                    // open.
                    pHolder.examplePanel.setExpanded(false);
                    pHolder.progressBar.setExpanded(false);
                    pHolder.detailPanel.setExpanded(true);
                    if (pHolder.notesPanel.isExpanded())
                        pHolder.notesPanel.collapse();
                    else
                        pHolder.notesPanel.setExpanded(false);
                }

                // Setting a listener makes each of these views clickable, so each consumes its own
                // taps; the listeners themselves do nothing.
                pHolder.primaryText.setOnClickListener(v -> {
                });
                pHolder.levelText.setOnClickListener(v -> {
                });
                pHolder.translationText.setOnClickListener(v -> {
                });
                pHolder.readingText.setOnClickListener(v -> {
                });
                pHolder.batteryView.setOnClickListener(v -> {
                });
                pHolder.sampleText.setOnClickListener(v -> {
                });
                pHolder.pronunciationText.setOnClickListener(v -> {
                });
                pHolder.markText.setOnClickListener(v -> {
                });
                // The tag combines course id and group level; for example courseId 16 and level 2
                // give "3_16_1_2_bar".
                pHolder.progressView.setTag("3_" + courseId + "_1_" + AppUtils.getGroupLevel(context, 3, item.getGroupId()) + "_bar");
                // Only the row at selectedPosition shows a full bar with the active drawable and
                // the play icon. Every other row hides both and resets the drawable, because
                // holders are reused.
                if (position == selectedPosition)
                {
                    pHolder.progressView.setVisibility(View.VISIBLE);
                    pHolder.progressView.setProgress(100);
                    pHolder.progressView.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.progressActive));
                    pHolder.playIcon.setVisibility(View.VISIBLE);
                    final ExpandableViewHolder finalHolder = pHolder;
                    final Phrase phrase = item;
                    pHolder.playIcon.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The highlight is cleared only when checkAndOpen returns true,
                            // meaning a network is present and a signed-in, non-anonymous user is
                            // set. The views are reset directly, without a rebind.
                            if (checkAndOpen(phrase.getGroupId(), finalHolder.getAbsoluteAdapterPosition()))
                            {
                                selectedPosition = -1;
                                finalHolder.progressView.setProgress(0);
                                finalHolder.progressView.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.progressInactive));
                                finalHolder.playIcon.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                else
                {
                    pHolder.progressView.setVisibility(View.GONE);
                    pHolder.playIcon.setVisibility(View.GONE);
                    pHolder.progressView.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.progressInactive));
                }

                break;
            case viewTypeSection:
                // Compact grid row: selection, text and battery only.
                final SimpleViewHolder finalRowHolder = (SimpleViewHolder) holder;

                // The last grid row gets three times the list bottom padding; other rows reset to
                // zero.
                if (position == items.size() - 1)
                    finalRowHolder.contentRow.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(DimenIds.listBottomPadding) * 3);
                else
                    finalRowHolder.contentRow.setPadding(0, 0, 0, 0);

                // selected state from the selection set
                finalRowHolder.menuButton.setSelected(selectedIds.contains(item.getId()));

                // toggles the item in the selection set
                TouchFadeListener.TouchFilter selectionFilter = new TouchFadeListener.TouchFilter()
                {
                    @Override
                    public boolean accept(View v)
                    {
                        // Deselecting is always allowed. Selecting needs isSearchFragmentReady,
                        // which is also true when that fragment is absent; otherwise the too-many
                        // dialog is shown. Both paths then notify and update the header, even when
                        // nothing changed.
                        if (selectedIds.contains(item.getId()))
                        {
                            finalRowHolder.menuButton.setSelected(false);
                            selectedIds.remove(item.getId());
                        }
                        else
                        {
                            if (isSearchFragmentReady())
                            {
                                finalRowHolder.menuButton.setSelected(true);
                                selectedIds.add(item.getId());
                            }
                            else
                                showTooManyItems();
                        }

                        notifySelectionChanged();
                        updateCountHeader();

                        return false;
                    }
                };

                // The same filter is attached to the actions row and the menu button, so a tap on
                // either toggles the selection.
                TouchFadeListener clickRow = new TouchFadeListener(finalRowHolder.actionsRow, true, alphaDisabled);
                clickRow.setClickFilter(selectionFilter);
                TouchFadeListener selectRow = new TouchFadeListener(finalRowHolder.menuButton, true, alphaDisabled);
                selectRow.setClickFilter(selectionFilter);

                // Same text rule as the list rows, using titleText and subtitleText.
                if (isNativeLanguage)
                {
                    finalRowHolder.titleText.setText(formatDetailLine(query, transparentColor, textColor, item.getPronunciation(), item.getTranslation(), item.getExample()));
                }
                else
                {
                    finalRowHolder.titleText.setText(item.formatLabel(context, query, transparentColor, textColor));
                    if (isSubscribed && item.getMatchText() != null && !item.getMatchText().isEmpty())
                    {
                        CharSequence prepareText = AppUtils.highlightMatch(query, transparentColor, textColor, item.getMatchText(), item.getMatchHint());
                        // hint
                        prepareText = TextUtils.concat(prepareText, formatSuffix(" (" + item.getPronunciation() + ") ", query, hintColor, textColor));
                        finalRowHolder.subtitleText.setText(prepareText);
                    }
                    else
                        finalRowHolder.subtitleText.setText(formatDetailLine(query, transparentColor, textColor, item.getPronunciation(), item.getTranslation(), item.getExample()));
                }

                // Shown on every bind, because a recycled holder may come from a layout state
                // where it was hidden.
                finalRowHolder.footerRow.setVisibility(View.VISIBLE);

                progressSet(finalRowHolder.batteryView, item.getId());

                break;
        }
    }

    /**
     * The type depends only on isGridMode, so every position shares one layout.
     */
    @Override
    public int getItemViewType(int position)
    {
        if (isGridMode)
            return viewTypeSection;

        return viewTypeWord;
    }

    @Override
    public int getItemCount()
    {
        return items != null ? items.size() : 0;
    }

    /**
     * Views are found once per holder. titleText uses the translationText id, subtitleText the
     * readingText id and contentRow the imageRow id.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView titleText, subtitleText;
        public final ImageButton menuButton;
        public final RelativeLayout contentRow;
        public final batteryImageView batteryView;
        public final LinearLayout footerRow, actionsRow;

        public SimpleViewHolder(View view)
        {
            super(view);
            titleText = (TextView) view.findViewById(ResourceIds.translationText);
            subtitleText = (TextView) view.findViewById(ResourceIds.readingText);

            contentRow = (RelativeLayout) view.findViewById(ResourceIds.imageRow);
            actionsRow = (LinearLayout) view.findViewById(ResourceIds.actionsRow);
            menuButton = (ImageButton) view.findViewById(ResourceIds.menuButton);
            footerRow = (LinearLayout) view.findViewById(ResourceIds.footerRow);
            batteryView = (batteryImageView) view.findViewById(ResourceIds.batteryView);
        }
    }

    /**
     * progressBar is the expandable progress panel found by the progressPanel id, while
     * progressView is the actual ProgressBar used for the download highlight.
     */
    public static class ExpandableViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView primaryText, levelText, translationText, pronunciationText, readingText, sampleText, detailText, markText;
        public final TextView secondaryText;
        public final ImageView statusIcon, checkIcon, checkIconTop, lockIcon, favoriteIcon, playIcon;
        public final RoundedImageViewAllForSearchV2 wordImage;
        public final RelativeLayout imageRow;
        public final LinearLayout rowLayout, switchRow, actionRow;
        public final ProgressBar progressView;

        public final ExpandableRelativeLayout progressBar;
        public final ExpandableRelativeLayout examplePanel;
        public final ExpandableWeightLayout notesPanel;
        public final ExpandableRelativeLayout detailPanel;
        public final batteryImageView batteryView;
        public final SwitchCompat switchView;

        public ExpandableViewHolder(View view)
        {
            super(view);
            wordImage = (RoundedImageViewAllForSearchV2) view.findViewById(ResourceIds.wordImage);
            statusIcon = (ImageView) view.findViewById(ResourceIds.statusIcon);
            checkIconTop = (ImageView) view.findViewById(ResourceIds.checkIconTop);
            checkIcon = (ImageView) view.findViewById(ResourceIds.checkIcon);
            primaryText = (TextView) view.findViewById(ResourceIds.primaryText);
            translationText = (TextView) view.findViewById(ResourceIds.translationText);
            secondaryText = (TextView) view.findViewById(ResourceIds.secondaryText);
            readingText = (TextView) view.findViewById(ResourceIds.readingText);
            sampleText = (TextView) view.findViewById(ResourceIds.sampleText);
            detailText = (TextView) view.findViewById(ResourceIds.detailText);
            pronunciationText = (TextView) view.findViewById(ResourceIds.pronunciationText);
            markText = (TextView) view.findViewById(ResourceIds.markText);
            levelText = (TextView) view.findViewById(ResourceIds.levelText);

            rowLayout = (LinearLayout) view.findViewById(ResourceIds.rowLayout);
            detailPanel = (ExpandableRelativeLayout) view.findViewById(ResourceIds.detailPanel);
            examplePanel = (ExpandableRelativeLayout) view.findViewById(ResourceIds.examplePanel);
            notesPanel = (ExpandableWeightLayout) view.findViewById(ResourceIds.notesPanel);
            progressBar = (ExpandableRelativeLayout) view.findViewById(ResourceIds.progressPanel);
            lockIcon = (ImageView) view.findViewById(ResourceIds.lockIcon);
            favoriteIcon = (ImageView) view.findViewById(ResourceIds.favoriteIcon);

            imageRow = (RelativeLayout) view.findViewById(ResourceIds.imageRow);
            batteryView = (batteryImageView) view.findViewById(ResourceIds.batteryView);

            switchRow = view.findViewById(ResourceIds.switchRow);
            switchView = view.findViewById(ResourceIds.switchView);
            actionRow = view.findViewById(ResourceIds.actionRow);

            progressView = view.findViewById(ResourceIds.progressView);
            playIcon = view.findViewById(ResourceIds.playIcon);
        }
    }

    /**
     * Returns the purchase state, not the selection state: true when the word's sound zip is
     * present. It returns false past the end of the list or while items is null, and position must
     * not be negative.
     */
    public boolean isItemChecked(int position)
    {
        if (items != null && items.size() > position)
            return isPurchased(items.get(position).getWordId());

        return false;
    }

    /**
     * Decided only by whether the sound zip for this word id exists locally through MediaFiles.
     */
    public final boolean isPurchased(int wordID)
    {
        return MediaFiles.isSoundZipPresent(context, 3, wordID);
    }

    /**
     * The image comes from the score fraction: exactly 0 gives empty, below 1 gives partial, and
     * otherwise the stage picks an image, with stages 0 and 5 both full. A stage outside 0 to 5
     * with a full fraction leaves the previous image. Example: 0.4 gives partial; 1.0 with stage 2
     * gives the stage 2 image.
     */
    public final void progressSet(ImageView battery, final int id)
    {
        final ProgressItem newItem;

        newItem = progressStore.getScoreForId(id, 3);
        battery.setVisibility(View.VISIBLE);
        if (newItem.getFraction() == 0.0f)
            battery.setImageResource(DrawableIds.batteryEmpty);
        else if (newItem.getFraction() < 1.0f)
            battery.setImageResource(DrawableIds.batteryPartial);
        else
        {
            switch (newItem.getStage())
            {
                case 0:
                    battery.setImageResource(DrawableIds.batteryFull);
                    break;
                case 1:
                    battery.setImageResource(DrawableIds.batteryStage1);
                    break;
                case 2:
                    battery.setImageResource(DrawableIds.batteryStage2);
                    break;
                case 3:
                    battery.setImageResource(DrawableIds.batteryStage3);
                    break;
                case 4:
                    battery.setImageResource(DrawableIds.batteryStage4);
                    break;
                case 5:
                    battery.setImageResource(DrawableIds.batteryFull);
                    break;
            }
        }

        // The dialog shows the stage and fraction captured when the row was bound, not values read
        // at tap time.
        TouchFadeListener.TouchFilter batteryFilter = new TouchFadeListener.TouchFilter()
        {
            @Override
            public boolean accept(View v)
            {
                new ItemStyleDialog().showWithFraction(context, newItem.getStage(), newItem.getFraction());

                return false;
            }
        };

        TouchFadeListener batteryTouch = new TouchFadeListener(battery, true);
        batteryTouch.setClickFilter(batteryFilter);
    }

    /**
     * Only when checkActivityState passes: a GameEvent is posted, the entry is loaded, and the
     * fragment container is replaced with ReportFragment2 under the tag "rapportFragment", with
     * app id 3 and the entry as arguments. Exceptions inside the try, including the MainActivity
     * cast, are printed and swallowed; loading the entry sits outside it.
     */
    public final void showReport(Phrase phrase)
    {
        if (AppUtils.checkActivityState(context))
        {
            org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(6));

            PhraseEntry entry = new QuestionLoader(context).loadPresentationDetail(3, phrase.getId());

            try
            {
                Bundle bundle = new Bundle();
                bundle.putInt("AppID", 3);
                bundle.putParcelable("wpDescription", entry);

                Fragment report = new ReportFragment2();
                report.setArguments(bundle);
                FragmentTransaction transaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(AnimIds.enterAnimation, AnimIds.exitAnimation);
                transaction.replace(ResourceIds.fragmentContainer, report, "rapportFragment").commit();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
            new MessageDialog().showTitledMessage(context, context.getResources().getString(StringIds.reportUnavailableTitle), context.getResources().getString(StringIds.reportUnavailableMessage));
    }

    /**
     * Plays through the shared SoundEffectPlayer with argument 1f, creating the player on first
     * use.
     */
    public final void markLearned(int wordId)
    {
        if (progressHelper == null)
            progressHelper = new SoundEffectPlayer(context);

        progressHelper.playWithDefaultId(3, wordId, 1f);
    }

    /**
     * Same as markLearned but passes 0.5f as the third argument.
     */
    public final void markUnlearned(int wordId)
    {
        if (progressHelper == null)
            progressHelper = new SoundEffectPlayer(context);

        progressHelper.playWithDefaultId(3, wordId, 0.5f);
    }

    /**
     * Does nothing when the list is null or empty, even if ids are still selected. Otherwise it
     * empties the set, rebinds every row and updates the header; the fragment count and listener
     * are not notified.
     */
    public void clearSelection()
    {
        if (items != null && items.size() > 0)
        {
            if (selectedIds != null)
                selectedIds.clear();
            else
                selectedIds = new HashSet<>();

            notifyDataSetChanged();

            updateCountHeader();
        }
    }

    /**
     * Replaces the selection with every item id; duplicate ids collapse in the set. The
     * isSearchFragmentReady limit is not consulted, and only the header is updated, not the
     * listener.
     */
    public void selectAll()
    {
        if (items != null && items.size() > 0)
        {
            if (selectedIds != null)
                selectedIds.clear();
            else
                selectedIds = new HashSet<>();

            for (Phrase item : items)
                selectedIds.add(item.getId());

            notifyDataSetChanged();

            updateCountHeader();
        }
    }

    /**
     * Returns the live set as a raw type, so a caller's changes alter the adapter's selection
     * directly.
     */
    public HashSet getSelectedIds()
    {
        return selectedIds;
    }

    /**
     * Copies the ids into a new set without rebinding or updating the header; a null list throws
     * NullPointerException from the HashSet constructor.
     */
    public void setSelectedIds(ArrayList<Integer> ids)
    {
        selectedIds = new HashSet<>(ids);
    }

    /**
     * Stored without a notify; the change shows once the affected rows are rebound.
     */
    public void setSelectedIndex(int position)
    {
        selectedPosition = position;
    }

    /**
     * The subscription flag is refreshed first, so the immediate notify below already binds with
     * the current value. A shorter query collapses the expanded row: "abc" to "ab" resets it,
     * while "ab" to "abc" keeps it. isSource only selects the refresh delay.
     */
    public void updateData(ArrayList<Phrase> newItems, @Nullable String newQuery, boolean isSource)
    {
        isSubscribed = AppPreferences.getLanguageSettings(context).getSubscriptionFlag(context) == 1;

        this.items = newItems;
        notifyDataSetChanged();
        if (newQuery != null && query != null)
            if (newQuery.length() < query.length())
                expandedPosition = -1;

        // A rebind is scheduled when either query is null or empty or the text changed. The new
        // items are notified at once; passing the same non-empty query again schedules no rebind.
        boolean needRefresh;
        if (query == null || newQuery == null)
            needRefresh = true;
        else
            needRefresh = query.isEmpty() || newQuery.isEmpty() || !query.equals(newQuery);

        // Stored only after the comparison, so needRefresh is computed against the previous query.
        query = newQuery;

        if (needRefresh)
            scheduleRefresh(isSource);
    }

    /**
     * The first call creates the runnable and handler; later calls cancel the pending run and post
     * again. Rapid calls therefore collapse into one refresh after the last delay; for example,
     * calls at 0 ms and 500 ms with qSource false refresh once at 1700 ms.
     */
    public final void scheduleRefresh(boolean qSource)
    {
        if (refreshRunnable != null && handler != null)
            handler.removeCallbacks(refreshRunnable);
        else
        {
            if (refreshRunnable == null)
                refreshRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // refresh
                        if (context != null)
                            notifyDataSetChanged();
                    }
                };

            if (handler == null)
                handler = new Handler();
        }

        // 5 ms when qSource is true, 1200 ms otherwise.
        int delay = qSource ? 5 : 1200;
        handler.postDelayed(refreshRunnable, delay);
    }

    public void setListener(SelectionListener listener)
    {
        this.selectionListener = listener;
    }

    /**
     * No network (type 0) shows a message and returns false. No user or an anonymous user opens an
     * ActionDialog whose action posts MessageEvent(109), also returning false. Otherwise the
     * download is requested and true is returned, which only means downloadLevel was called. Both
     * callers pass a group id as id.
     */
    public final boolean checkAndOpen(int id, int adapterPos)
    {
        if (AppUtils.getNetworkType(context) == 0)
            new MessageDialog().showTitledMessage(context, context.getString(StringIds.openUnavailableTitle), context.getString(StringIds.openUnavailableMessage));
        else
        {
            if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().isAnonymous())
            {
                new ActionDialog(context, new ActionDialog.DismissCallback()
                {
                    @Override
                    public void onDismiss()
                    {

                    }

                    @Override
                    public void onAction()
                    {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(109));
                    }
                }).show(true);
            }
            else
            {
                // The level is derived from the group id, and adapterPos is forwarded to the
                // downloader unchanged.
                ResourceDownloader.getInstance(context, true).downloadLevel(3, courseId, 1, AppUtils.getGroupLevel(context, 3, id), null, 3, adapterPos);

                return true;
            }
        }

        return false;
    }

    /**
     * The level title uses the app language id, and the message text depends on unlocked. Choosing
     * primary runs checkAndOpen with the same group id and position; choosing secondary does
     * nothing.
     */
    public final void confirmAdd(int groupId, boolean unlocked, int adapterPos)
    {
        String levelName = AppUtils.getLevelTitle(context, 3, AppUtils.getLanguageId(context), AppUtils.getGroupLevel(context, 3, groupId));

        MessageDialog2 dialog2 = new MessageDialog2(context);
        dialog2.showSimple(context.getResources().getString(StringIds.levelDialogTitle), context.getResources().getString(unlocked ? StringIds.levelDialogMessageUnlocked : StringIds.levelDialogMessageLocked, levelName), context.getResources().getString(StringIds.levelDialogPositive), context.getResources().getString(StringIds.levelDialogNegative), false);
        dialog2.setChoiceListener(new MessageDialog2.ChoiceListener()
        {
            @Override
            public boolean onSecondary()
            {
                return false;
            }

            @Override
            public boolean onPrimary()
            {
                checkAndOpen(groupId, adapterPos);

                return false;
            }
        });
    }

    /**
     * Shown from the grid selection toggle when isSearchFragmentReady refuses another item.
     */
    public final void showTooManyItems()
    {
        new MessageDialog().showTitledMessage(context, "Add exception", "Too many items");
    }

    /** The row at position is the expanded one. */
    public boolean isItemExpanded(int position)
    {
        // Matches on item id, so the answer stays correct after a reorder; items must be non-null.
        return position >= 0 && position < items.size() && items.get(position).getId() == expandedPosition;
    }

    /**
     * Same effect as clearSelection, including the no-op on an empty list.
     */
    public void deselectAll()
    {
        clearSelection();
    }

    /**
     * Looks the fragment up by tag "fav_search_frag" in MainActivity's manager and casts whatever
     * is stored under that tag to SearchFragment; it returns null when nothing is registered
     * there.
     */
    public final SearchFragment getSearchFragment()
    {
        Fragment storedFrag = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        if (storedFrag != null)
            return (SearchFragment) storedFrag;

        return null;
    }

    /**
     * False for a null or empty list or selection; otherwise every item id must be in the set.
     * Extra ids do not matter: items {1,2} with selection {1,2,7} gives true.
     */
    public final boolean isAllSelected()
    {
        if (items == null || items.isEmpty() || selectedIds == null || selectedIds.isEmpty())
            return false;

        for (Phrase s : items)
            if (!selectedIds.contains(s.getId()))
                return false;

        return true;
    }

    /**
     * With no fragment found the answer is true, so the selection limit applies only while that
     * fragment exists.
     */
    public final boolean isSearchFragmentReady()
    {
        SearchFragment fragment = getSearchFragment();
        if (fragment != null)
            return fragment.isReady();

        return true;
    }

    /**
     * Pushes the selected count to the fragment when present, then tells the listener whether
     * every item is selected.
     */
    public final void notifySelectionChanged()
    {
        SearchFragment fragment = getSearchFragment();
        if (fragment != null)
            fragment.setSelectedCount(selectedIds.size());

        if (selectionListener != null)
            selectionListener.onAllSelectionChanged(isAllSelected());
    }

    /**
     * With three ids selected the header shows the formatted count for "3" padded with one space
     * on each side; with none it is set to GONE.
     */
    public final void updateCountHeader()
    {
        if (headerCountView != null)
        {
            if (selectedIds.size() > 0)
            {
                headerCountView.setVisibility(View.VISIBLE);
                headerCountView.setText(" " + context.getResources().getString(StringIds.selectedCountFormat, String.valueOf(selectedIds.size())) + " ");
            }
            else
                headerCountView.setVisibility(View.GONE);
        }
    }

}
