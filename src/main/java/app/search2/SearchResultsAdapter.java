/*
 * Feeds a RecyclerView with phrase search results. Each PhraseItem is bound either as a full row
 * that expands to show media, progress, a known switch and a report link, or, in compact mode, as
 * a row with a select button. The constructor reads course, language, colours, translation mode,
 * dark mode and stored favourites once. After that, updateData swaps in a list, notifies it and
 * may post a debounced refresh through a Handler. Row taps change expandedId and pass the position
 * to the SelectionListener, while favourite and selection toggles change the shared selectedIds
 * set; in full mode each toggle also writes to CourseContentManager. The context must be a
 * MainActivity, because it is cast to Activity and to MainActivity.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import android.app.Activity;
import app.billing.LearningProgressTask;
import app.billing.QuestionLoader;
import app.course.CourseContentManager;
import events.DashEvent;
import events.GameEvent;
import app.media.MediaFiles;
import app.media.SoundEffectPlayer;
import app.media.TouchFadeListener;
import events.MessageEvent;
import app.phrase.PhraseItem;
import app.model.PhraseEntry;
import app.scores.ProgressItem;
import app.report.ReportFragment2;
import app.res2.AnimIds;
import app.res2.ColorIds;
import app.res2.DimenIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.search.SearchFragment;
import compat.ColorUtils;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ResourceDownloader;
import com.norvotix.widgets.battery.batteryImageView;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableWeightLayout;
import com.norvotix.widgets.linearLayout.imageView.RoundedImageViewAllForSearchV2;
import com.google.firebase.auth.FirebaseAuth;

import dialogs.ActionDialog;
import dialogs.ItemStyleDialog;
import dialogs.MessageDialog;
import dialogs.MessageDialog2;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * highlightTranslation, highlightQuery, formatDateText and formatCounterText are not defined here
 * and come from the superclass chain; everything else about list, selection and expansion state
 * lives in the fields below.
 */
public class SearchResultsAdapter extends BaseSearchAdapter {

    /**
     * Fade alpha given to TouchFadeListener for the compact row's container and select button; the
     * full row's header passes the literal 0.65f instead.
     */
    private static final float ALPHA_DISABLED = 0.65f;

    /**
     * View-type codes returned by getItemViewType; the whole list shares one type chosen by
     * compactMode, so 1 gives full rows and 2 gives compact rows.
     */
    private final int viewTypeItem = 1;
    private final int viewTypeHeader = 2;

    private Context context;
    /**
     * Overwritten in the constructor by AppUtils.getOrCreateStoredValue; the result feeds the
     * progress store, favourites store, known-switch lookups, download calls and the progress bar
     * tag.
     */
    private int courseId = 16;
    /**
     * Current query text, used for highlighting and by updateData to decide whether to schedule a
     * refresh and whether to drop the expanded row.
     */
    private String searchText;
    /**
     * Raw list whose elements are cast to PhraseItem in binding, selectAll and areAllSelected;
     * getItemCount treats null as empty.
     */
    private ArrayList items;
    private SelectionListener listener;
    /**
     * handler and refreshRunnable are created on first use by scheduleRefresh and then reused, so
     * a pending refresh can be cancelled before the next one is posted.
     */
    private Handler handler;
    private Runnable refreshRunnable;
    /**
     * Colours resolved once in the constructor and passed to every highlight call; accentColor is
     * used only for the bracketed translation built with highlightQuery.
     */
    private int highlightColor;
    private int accentColor;
    private int transparentColor;
    /**
     * True when the course id equals the app language id; such rows show only the highlighted
     * translation, and compact rows use a separate layout.
     */
    private boolean sameLanguage;
    /**
     * True when the translation mode setting equals 1; it switches secondary text to romanization
     * plus bracketed translation and hides the transcription in expanded rows. updateData reads it
     * again on each call.
     */
    private boolean showTranslation;
    /**
     * Id, not position, of the one expanded full row, or -1 for none; because rows are matched by
     * id, the same item stays expanded when the list only reorders or filters.
     */
    private int expandedId;
    /**
     * Position whose download progress bar and play button are shown; it is set from outside
     * through setExpandedPosition, reset to -1 once a download starts, and at -1 hides them on
     * every row.
     */
    private int expandedPosition = -1;
    /**
     * Shared id set with two roles. In full mode it starts from the stored favourites and each
     * toggle also writes to favouritesStore; in compact mode it is the selection shown by the
     * select buttons and counted in selectedCountView. getSelectedIdsSet hands out this same
     * object.
     */
    private HashSet selectedIds;
    /**
     * Written on each favourite toggle with type 2 and the item id, and read once in the
     * constructor for the starting favourites.
     */
    private CourseContentManager favouritesStore;
    /**
     * Supplies the score that bindProgressImage reads for each row.
     */
    private LearningProgressTask progressTracker;
    private boolean darkMode;
    /**
     * Created on first use by markLearned or markPartial and then reused.
     */
    private SoundEffectPlayer progressHelper;
    /**
     * Looked up once in the activity's content view at construction; if it is null, count updates
     * are skipped.
     */
    private TextView selectedCountView;
    /**
     * Assigned only in the constructor; it decides the row type for every position and whether
     * selectedIds starts from stored favourites.
     */
    private boolean compactMode;
    private LayoutInflater inflater;

    /**
     * Callback for the hosting screen: onSelectionChanged follows each compact-row tap on the
     * select area, and onItemSelected follows a tap that opens a full row.
     */
    public interface SelectionListener {
        /**
         * Receives true only when the list is non-empty and each item's id is in the selection, as
         * worked out by areAllSelected.
         */
        void onSelectionChanged(boolean allSelected);

        /**
         * Gets the position captured when the row was bound. The adapter sets expandedId itself
         * but calls no notify method on this path, and expanded content is built only in
         * onBindViewHolder, so the row shows as expanded once it is bound again.
         */
        void onItemSelected(int position);
    }

    /**
     * Returns 0 before the first updateData, while items is still null.
     */
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * getItemViewType returns only the two codes handled here. Compact rows use the same-language
     * layout when sameLanguage is set, and that layout choice cannot change later because
     * sameLanguage is assigned only in the constructor.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case viewTypeItem:
                return new WordViewHolder(inflater.inflate(ResourceIdsPrimary.itemSearchResult, parent, false));
            case viewTypeHeader:
                return new CompactViewHolder(inflater.inflate(sameLanguage ? ResourceIdsPrimary.itemSearchSelectSameLanguage : ResourceIdsPrimary.itemSearchSelect, parent, false));
        }
        return null;
    }

    /**
     * Full rows are bound in three layers: expanded or collapsed content chosen by expandedId,
     * empty click handlers on inner views, then the download bar chosen by expandedPosition.
     * Compact rows get selection state, texts and the progress image. Listeners are created anew
     * on each bind, so they hold this bind's item, holder and position.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // A null entry returns before any view is touched, so a recycled holder keeps whatever it
        // last showed.
        final PhraseItem item = (PhraseItem) items.get(position);
        if (item == null) return;
        switch (holder.getItemViewType()) {
            case viewTypeItem:
                // Read once per bind through isDownloaded; every download-dependent branch below
                // uses this value, so a finished download shows only after the row is bound again.
                final boolean isDownloaded = isDownloaded(item.getSoundId());
                // Only the last row gets bottom padding; the other rows reset it to 0 because a
                // recycled holder may still carry it.
                if (position == items.size() - 1)
                    ((WordViewHolder) holder).rootLayout.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(DimenIds.listItemPadding));
                else
                    ((WordViewHolder) holder).rootLayout.setPadding(0, 0, 0, 0);
                // A tap on the row header toggles expansion. Opening only records the id and tells
                // the listener. Closing resets expandedId, animates the sections back and rebinds
                // the collapsed content in place, much like the collapsed branch further down.
                TouchFadeListener touchFadeListener = new TouchFadeListener(((WordViewHolder) holder).containerTop, true, 0.65f);
                touchFadeListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View clickedView) {
                        // Rows are compared by id. For example, with expandedId 42, a tap on item
                        // 42 collapses it, while a tap on item 7 makes 7 the expanded id.
                        if (expandedId != item.getId()) {
                            expandedId = item.getId();
                            if (listener != null)
                                listener.onItemSelected(position);
                        } else {
                            // The animation ends in the same layout the collapsed branch sets
                            // without animation: top and weight closed, middle and bottom open.
                            expandedId = -1;
                            ((WordViewHolder) holder).expandTop.collapse();
                            ((WordViewHolder) holder).expandMiddle.expand();
                            ((WordViewHolder) holder).expandWeight.collapse();
                            ((WordViewHolder) holder).expandBottom.expand();
                            // The favourite checks are rebuilt because the collapsed row shows
                            // checkOne with its own toggle; with favourites off, the label and
                            // both checks are hidden.
                            if (AppPreferences.isFavouritesEnabled(context)) {
                                ((WordViewHolder) holder).checkOne.setVisibility(View.VISIBLE);
                                ((WordViewHolder) holder).checkTwo.setVisibility(View.VISIBLE);
                                // Both checks mirror membership in selectedIds, so the expanded
                                // and collapsed images agree.
                                if (selectedIds.contains(item.getId())) {
                                    ((WordViewHolder) holder).checkOne.setImageResource(DrawableIds.favouriteChecked);
                                    ((WordViewHolder) holder).checkTwo.setImageResource(DrawableIds.favouriteChecked);
                                } else {
                                    ((WordViewHolder) holder).checkOne.setImageResource(DrawableIds.favouriteUnchecked);
                                    ((WordViewHolder) holder).checkTwo.setImageResource(DrawableIds.favouriteUnchecked);
                                }
                                // Toggling updates the in-memory set and the store together,
                                // keeping stored favourites and selectedIds in step; only
                                // checkOne's image changes here.
                                new TouchFadeListener(((WordViewHolder) holder).checkOne, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                                    @Override
                                    public boolean accept(View clickedView) {
                                        if (selectedIds.contains(item.getId())) {
                                            selectedIds.remove(item.getId());
                                            ((WordViewHolder) holder).checkOne.setImageResource(DrawableIds.favouriteUnchecked);
                                            favouritesStore.clearChildren(2, item.getId());
                                        } else {
                                            selectedIds.add(item.getId());
                                            ((WordViewHolder) holder).checkOne.setImageResource(DrawableIds.favouriteChecked);
                                            favouritesStore.addNewItem(2, item.getId());
                                        }
                                        return false;
                                    }
                                });
                            } else {
                                ((WordViewHolder) holder).titleText.setVisibility(View.INVISIBLE);
                                ((WordViewHolder) holder).checkOne.setVisibility(View.INVISIBLE);
                                ((WordViewHolder) holder).checkTwo.setVisibility(View.INVISIBLE);
                            }
                            // Dark mode hides the sound icon instead of wiring it.
                            if (darkMode) {
                                ((WordViewHolder) holder).icon.setVisibility(View.GONE);
                            } else {
                                ((WordViewHolder) holder).icon.setImageResource(DrawableIds.soundIcon);
                                // Without the sound the icon is dimmed to 0.6 and gets no tap
                                // handler.
                                if (isDownloaded) {
                                    ((WordViewHolder) holder).icon.setAlpha(1.0f);
                                    new TouchFadeListener(((WordViewHolder) holder).icon, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                                        @Override
                                        public boolean accept(View clickedView) {
                                            markLearned(item.getSoundId());
                                            return false;
                                        }
                                    });
                                } else {
                                    ((WordViewHolder) holder).icon.setAlpha(0.6f);
                                }
                            }
                            // Same-language rows hide the phrase line and show only the
                            // highlighted translation. Other rows put the phrase in subtitleText
                            // and give detailText either the romanization with the bracketed
                            // translation or the plain translation.
                            if (sameLanguage) {
                                ((WordViewHolder) holder).subtitleText.setVisibility(View.INVISIBLE);
                                ((WordViewHolder) holder).detailText.setText(highlightTranslation(searchText, transparentColor, highlightColor, item.getTranslation(), item.getTranslationMatches(), item.getTranslationAlternatives()));
                            } else {
                                ((WordViewHolder) holder).subtitleText.setText(item.getHighlightedPhrase(context, searchText, transparentColor, highlightColor));
                                // Romanization is used only when translation mode is on and the
                                // item has a non-empty romanization; for example, with mode on and
                                // a null romanization, the plain translation is shown.
                                if (showTranslation && item.getRomanization() != null && !item.getRomanization().isEmpty()) {
                                    ((WordViewHolder) holder).detailText.setText(TextUtils.concat(AppUtils.highlightMatch(searchText, transparentColor, highlightColor, item.getRomanization(), item.getRomanizationMatches()), highlightQuery(" (" + item.getTranslation() + ") ", searchText, accentColor, highlightColor)));
                                } else {
                                    ((WordViewHolder) holder).detailText.setText(highlightTranslation(searchText, transparentColor, highlightColor, item.getTranslation(), item.getTranslationMatches(), item.getTranslationAlternatives()));
                                }
                            }
                        }
                        return false;
                    }
                });
                // Expanded branch: builds the thumbnail, texts, favourites, progress, stars,
                // report link and known switch, then animates the sections open.
                if (expandedId == item.getId()) {
                    // One listener shared by both stars when the sound is missing. It opens the
                    // confirm dialog with the group id and the sound message, using the holder's
                    // current adapter position rather than the bound one.
                    final View.OnClickListener onStarClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showConfirmDialog(item.getGroupId(), true, holder.getAbsoluteAdapterPosition());
                        }
                    };
                    ((WordViewHolder) holder).thumbnail.setAppID(2);
                    // With the sound present, the thumbnail loads the item image and any click
                    // handler is removed. Without it, a placeholder is shown and a tap asks to
                    // download, using the image message (isDownload false).
                    if (isDownloaded) {
                        ((WordViewHolder) holder).thumbnail.setImageResource(0);
                        ((WordViewHolder) holder).thumbnail.setImage(item.getImageId());
                        ((WordViewHolder) holder).thumbnail.setOnClickListener(null);
                    } else {
                        ((WordViewHolder) holder).thumbnail.setImage(0);
                        ((WordViewHolder) holder).thumbnail.setImageResource(DrawableIds.downloadPlaceholder);
                        ((WordViewHolder) holder).thumbnail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showConfirmDialog(item.getGroupId(), false, holder.getAbsoluteAdapterPosition());
                            }
                        });
                    }
                    // This text logic is the same as the collapsed rows'; the expanded-only fields
                    // are filled further down.
                    if (sameLanguage) {
                        ((WordViewHolder) holder).subtitleText.setVisibility(View.INVISIBLE);
                        ((WordViewHolder) holder).detailText.setText(highlightTranslation(searchText, transparentColor, highlightColor, item.getTranslation(), item.getTranslationMatches(), item.getTranslationAlternatives()));
                    } else {
                        ((WordViewHolder) holder).subtitleText.setText(item.getHighlightedPhrase(context, searchText, transparentColor, highlightColor));
                        if (showTranslation && item.getRomanization() != null && !item.getRomanization().isEmpty()) {
                            ((WordViewHolder) holder).detailText.setText(TextUtils.concat(AppUtils.highlightMatch(searchText, transparentColor, highlightColor, item.getRomanization(), item.getRomanizationMatches()), highlightQuery(" (" + item.getTranslation() + ") ", searchText, accentColor, highlightColor)));
                        } else {
                            ((WordViewHolder) holder).detailText.setText(highlightTranslation(searchText, transparentColor, highlightColor, item.getTranslation(), item.getTranslationMatches(), item.getTranslationAlternatives()));
                        }
                    }
                    // Only checkTwo gets a toggle in this branch; checkOne shows the same state
                    // but is not wired here.
                    if (AppPreferences.isFavouritesEnabled(context)) {
                        ((WordViewHolder) holder).checkOne.setVisibility(View.VISIBLE);
                        ((WordViewHolder) holder).checkTwo.setVisibility(View.VISIBLE);
                        if (selectedIds.contains(item.getId())) {
                            ((WordViewHolder) holder).checkOne.setImageResource(DrawableIds.favouriteChecked);
                            ((WordViewHolder) holder).checkTwo.setImageResource(DrawableIds.favouriteChecked);
                        } else {
                            ((WordViewHolder) holder).checkOne.setImageResource(DrawableIds.favouriteUnchecked);
                            ((WordViewHolder) holder).checkTwo.setImageResource(DrawableIds.favouriteUnchecked);
                        }
                        // Same toggle as on the collapsed check: if the id is present it is
                        // removed from the set and cleared in the store, otherwise it is added to
                        // both.
                        new TouchFadeListener(((WordViewHolder) holder).checkTwo, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                            @Override
                            public boolean accept(View clickedView) {
                                if (selectedIds.contains(item.getId())) {
                                    selectedIds.remove(item.getId());
                                    ((WordViewHolder) holder).checkTwo.setImageResource(DrawableIds.favouriteUnchecked);
                                    favouritesStore.clearChildren(2, item.getId());
                                } else {
                                    selectedIds.add(item.getId());
                                    ((WordViewHolder) holder).checkTwo.setImageResource(DrawableIds.favouriteChecked);
                                    favouritesStore.addNewItem(2, item.getId());
                                }
                                return false;
                            }
                        });
                    } else {
                        ((WordViewHolder) holder).titleText.setVisibility(View.INVISIBLE);
                        ((WordViewHolder) holder).checkOne.setVisibility(View.INVISIBLE);
                        ((WordViewHolder) holder).checkTwo.setVisibility(View.INVISIBLE);
                    }

                    // The two section swaps are posted 15 ms and 25 ms after binding, so they run
                    // after onBindViewHolder returns, and the middle-to-top swap starts before the
                    // bottom-to-weight swap.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((WordViewHolder) holder).expandMiddle.collapse();
                            ((WordViewHolder) holder).expandTop.expand();
                        }
                    }, 15);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((WordViewHolder) holder).expandBottom.collapse();
                            ((WordViewHolder) holder).expandWeight.expand();
                        }
                    }, 25);

                    // The transcription shows only when it is non-empty and translation mode is
                    // off, wrapped in slashes: "abc" becomes "/abc/".
                    String sound = item.getTranscription();
                    if (sound != null && !sound.isEmpty() && !showTranslation) {
                        sound = "/" + sound + "/";
                        ((WordViewHolder) holder).phoneticText.setVisibility(View.VISIBLE);
                        ((WordViewHolder) holder).phoneticText.setText(sound);
                    } else {
                        ((WordViewHolder) holder).phoneticText.setVisibility(View.GONE);
                    }

                    // The progress image, date line and counter use the same item id and group id
                    // as the rest of the row.
                    bindProgressImage(item.getId(), ((WordViewHolder) holder).battery);
                    ((WordViewHolder) holder).dateText.setText(formatDateText(context, item.getAddedDate(), item.getLastReviewDate(), item.getNextReviewDate()));
                    ((WordViewHolder) holder).counterText.setText(formatCounterText(context, 2, item.getGroupId()));
                    // Mirrors the collapsed text logic but writes to the expanded translationText
                    // and descriptionText.
                    if (sameLanguage) {
                        ((WordViewHolder) holder).translationText.setVisibility(View.GONE);
                        ((WordViewHolder) holder).descriptionText.setText(highlightTranslation(searchText, transparentColor, highlightColor, item.getTranslation(), item.getTranslationMatches(), item.getTranslationAlternatives()));
                    } else {
                        ((WordViewHolder) holder).translationText.setText(item.getHighlightedPhrase(context, searchText, transparentColor, highlightColor));
                        if (showTranslation && item.getRomanization() != null && !item.getRomanization().isEmpty()) {
                            ((WordViewHolder) holder).descriptionText.setText(TextUtils.concat(AppUtils.highlightMatch(searchText, transparentColor, highlightColor, item.getRomanization(), item.getRomanizationMatches()), highlightQuery(" (" + item.getTranslation() + ") ", searchText, accentColor, highlightColor)));
                        } else {
                            ((WordViewHolder) holder).descriptionText.setText(highlightTranslation(searchText, transparentColor, highlightColor, item.getTranslation(), item.getTranslationMatches(), item.getTranslationAlternatives()));
                        }
                    }
                    // Both stars are hidden in dark mode.
                    if (darkMode) {
                        ((WordViewHolder) holder).starOne.setVisibility(View.GONE);
                        ((WordViewHolder) holder).starTwo.setVisibility(View.GONE);
                    } else {
                        // With the sound missing, the stars are drawn at half alpha and a plain
                        // click opens the download dialog. With the sound present, plain clicks
                        // are removed and each star gets a TouchFadeListener that plays the sound:
                        // starOne with 1.0f, starTwo with 0.5f.
                        if (!isDownloaded) {
                            ((WordViewHolder) holder).starOne.setAlpha(0.5f);
                            ((WordViewHolder) holder).starTwo.setAlpha(0.5f);
                            ((WordViewHolder) holder).starOne.setOnClickListener(onStarClickListener);
                            ((WordViewHolder) holder).starTwo.setOnClickListener(onStarClickListener);
                        } else {
                            ((WordViewHolder) holder).starOne.setAlpha(1.0f);
                            ((WordViewHolder) holder).starTwo.setAlpha(1.0f);
                            ((WordViewHolder) holder).starOne.setOnClickListener(null);
                            ((WordViewHolder) holder).starTwo.setOnClickListener(null);
                            new TouchFadeListener(((WordViewHolder) holder).starOne, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                                @Override
                                public boolean accept(View clickedView) {
                                    markLearned(item.getSoundId());
                                    return false;
                                }
                            });
                            new TouchFadeListener(((WordViewHolder) holder).starTwo, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                                @Override
                                public boolean accept(View clickedView) {
                                    markPartial(item.getSoundId());
                                    return false;
                                }
                            });
                        }
                    }
                    // A tap on the bottom area opens the report screen for this item.
                    new TouchFadeListener(((WordViewHolder) holder).bottomContainer, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                        @Override
                        public boolean accept(View clickedView) {
                            openReportFragment(item);
                            return false;
                        }
                    });
                    ((WordViewHolder) holder).switchView.setOnCheckedChangeListener(null);
                    ((WordViewHolder) holder).switchView.setChecked(!AppUtils.isItemKnown(context, courseId, 2, item.getId()));
                    ((WordViewHolder) holder).switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Checked means not yet known: the switch is set from !isItemKnown,
                            // and a change stores !isChecked, so unchecking marks the item known.
                            // The listener is removed before setChecked above, so restoring a
                            // recycled row's state does not write progress or post events.
                            AppUtils.updateProgress(context, courseId, 2, item.getId(), !isChecked);
                            // After each stored change, a DashEvent carrying the item id is posted
                            // on the default EventBus.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new DashEvent(2, 102, item.getId()));
                        }
                    });
                    ((WordViewHolder) holder).rightContainer.setOnClickListener(new View.OnClickListener() {
                        // A tap on the container flips the switch, which runs the change listener
                        // above and so stores progress and posts the event.
                        @Override
                        public void onClick(View view) {
                            ((WordViewHolder) holder).switchView.setChecked(!((WordViewHolder) holder).switchView.isChecked());
                        }
                    });
                } else {
                    ((WordViewHolder) holder).thumbnail.setImageResource(0);
                    ((WordViewHolder) holder).thumbnail.setImage(0);
                    // Collapsed branch: clears the thumbnail and wires only checkOne. With
                    // favourites off, only checkOne is hidden, whereas the collapse path in the
                    // tap handler also hides the label and checkTwo.
                    if (AppPreferences.isFavouritesEnabled(context)) {
                        ((WordViewHolder) holder).checkOne.setVisibility(View.VISIBLE);
                        if (selectedIds.contains(item.getId()))
                            ((WordViewHolder) holder).checkOne.setImageResource(DrawableIds.favouriteChecked);
                        else
                            ((WordViewHolder) holder).checkOne.setImageResource(DrawableIds.favouriteUnchecked);
                        new TouchFadeListener(((WordViewHolder) holder).checkOne, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                            @Override
                            public boolean accept(View clickedView) {
                                if (selectedIds.contains(item.getId())) {
                                    selectedIds.remove(item.getId());
                                    ((WordViewHolder) holder).checkOne.setImageResource(DrawableIds.favouriteUnchecked);
                                    favouritesStore.clearChildren(2, item.getId());
                                } else {
                                    selectedIds.add(item.getId());
                                    ((WordViewHolder) holder).checkOne.setImageResource(DrawableIds.favouriteChecked);
                                    favouritesStore.addNewItem(2, item.getId());
                                }
                                return false;
                            }
                        });
                    } else {
                        ((WordViewHolder) holder).checkOne.setVisibility(View.INVISIBLE);
                    }
                    if (darkMode) {
                        ((WordViewHolder) holder).icon.setVisibility(View.GONE);
                    } else {
                        ((WordViewHolder) holder).icon.setImageResource(DrawableIds.soundIcon);
                        if (isDownloaded) {
                            ((WordViewHolder) holder).icon.setAlpha(1.0f);
                            new TouchFadeListener(((WordViewHolder) holder).icon, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                                @Override
                                public boolean accept(View clickedView) {
                                    markLearned(item.getSoundId());
                                    return false;
                                }
                            });
                        } else {
                            ((WordViewHolder) holder).icon.setAlpha(0.6f);
                        }
                    }
                    if (sameLanguage) {
                        ((WordViewHolder) holder).subtitleText.setVisibility(View.INVISIBLE);
                        ((WordViewHolder) holder).detailText.setText(highlightTranslation(searchText, transparentColor, highlightColor, item.getTranslation(), item.getTranslationMatches(), item.getTranslationAlternatives()));
                    } else {
                        ((WordViewHolder) holder).subtitleText.setText(item.getHighlightedPhrase(context, searchText, transparentColor, highlightColor));
                        if (showTranslation && item.getRomanization() != null && !item.getRomanization().isEmpty()) {
                            ((WordViewHolder) holder).detailText.setText(TextUtils.concat(AppUtils.highlightMatch(searchText, transparentColor, highlightColor, item.getRomanization(), item.getRomanizationMatches()), highlightQuery(" (" + item.getTranslation() + ") ", searchText, accentColor, highlightColor)));
                        } else {
                            ((WordViewHolder) holder).detailText.setText(highlightTranslation(searchText, transparentColor, highlightColor, item.getTranslation(), item.getTranslationMatches(), item.getTranslationAlternatives()));
                        }
                    }
                    ((WordViewHolder) holder).expandMiddle.setExpanded(true);
                    ((WordViewHolder) holder).expandBottom.setExpanded(true);
                    ((WordViewHolder) holder).expandTop.setExpanded(false);
                    // Middle and bottom are set open and top closed without animation. The weight
                    // section is animated closed only if it is open, as on a recycled row that was
                    // expanded; otherwise it is just set closed.
                    if (((WordViewHolder) holder).expandWeight.isExpanded())
                        ((WordViewHolder) holder).expandWeight.collapse();
                    else
                        ((WordViewHolder) holder).expandWeight.setExpanded(false);
                }
                // Consume clicks on the inner views so they do not reach the row
                ((WordViewHolder) holder).titleText.setOnClickListener(view -> {
                });
                ((WordViewHolder) holder).statusText.setOnClickListener(view -> {
                });
                ((WordViewHolder) holder).translationText.setOnClickListener(view -> {
                });
                ((WordViewHolder) holder).descriptionText.setOnClickListener(view -> {
                });
                ((WordViewHolder) holder).battery.setOnClickListener(view -> {
                });
                ((WordViewHolder) holder).dateText.setOnClickListener(view -> {
                });
                ((WordViewHolder) holder).phoneticText.setOnClickListener(view -> {
                });
                ((WordViewHolder) holder).counterText.setOnClickListener(view -> {
                });
                ((WordViewHolder) holder).progressBar.setTag(2 + "_" + courseId + "_1_" + AppUtils.getGroupLevel(context, 2, item.getGroupId()) + "_bar");
                // The tag above joins 2, courseId, 1 and the group level, the same values
                // checkAccess passes to startDownload; for courseId 16 and level 3 it reads
                // "2_16_1_3_bar". Only the row at expandedPosition shows a full bar and the play
                // button.
                if (position == expandedPosition) {
                    ((WordViewHolder) holder).progressBar.setVisibility(View.VISIBLE);
                    ((WordViewHolder) holder).progressBar.setProgress(100);
                    ((WordViewHolder) holder).progressBar.setProgressDrawable(ColorUtils.getDrawable(context, DrawableIds.progressBarActive));
                    ((WordViewHolder) holder).playButton.setVisibility(View.VISIBLE);
                    ((WordViewHolder) holder).playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap starts the download through checkAccess. Only when it returns
                            // true are expandedPosition cleared and the bar and button reset, so
                            // an attempt that is refused or made offline leaves them visible for
                            // another try.
                            if (checkAccess(item.getGroupId(), holder.getAbsoluteAdapterPosition())) {
                                expandedPosition = -1;
                                ((WordViewHolder) holder).progressBar.setProgress(0);
                                ((WordViewHolder) holder).progressBar.setProgressDrawable(ColorUtils.getDrawable(context, DrawableIds.progressBarIdle));
                                ((WordViewHolder) holder).playButton.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    ((WordViewHolder) holder).progressBar.setVisibility(View.GONE);
                    ((WordViewHolder) holder).playButton.setVisibility(View.GONE);
                    ((WordViewHolder) holder).progressBar.setProgressDrawable(ColorUtils.getDrawable(context, DrawableIds.progressBarIdle));
                }
                break;
            case viewTypeHeader:
                // The last compact row gets three times the list padding at the bottom; the other
                // rows reset it to 0 because the holder may be recycled.
                if (position == items.size() - 1)
                    ((CompactViewHolder) holder).rootLayout.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(DimenIds.listItemPadding) * 3);
                else
                    ((CompactViewHolder) holder).rootLayout.setPadding(0, 0, 0, 0);

                ((CompactViewHolder) holder).menuButton.setSelected(selectedIds.contains(item.getId()));

                // One filter shared by the container and the select button. Removing an id has no
                // condition; adding is allowed only while isSearchFragmentEmpty reports room,
                // otherwise a dialog is shown and nothing is added. The fragment, listener and
                // count view are updated in all three cases.
                TouchFadeListener.TouchFilter clickFilter = new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View clickedView) {
                        if (selectedIds.contains(item.getId())) {
                            ((CompactViewHolder) holder).menuButton.setSelected(false);
                            selectedIds.remove(item.getId());
                        } else {
                            // isSearchFragmentEmpty returns the fragment's canSelectMore, or true
                            // when no fragment with the search tag is found.
                            if (isSearchFragmentEmpty()) {
                                ((CompactViewHolder) holder).menuButton.setSelected(true);
                                selectedIds.add(item.getId());
                            } else {
                                showTooManyItemsToast();
                            }
                        }
                        notifySelectionChanged();
                        updateSelectedCountView();
                        return false;
                    }
                };

                new TouchFadeListener(((CompactViewHolder) holder).innerLayout, true, ALPHA_DISABLED).setClickFilter(clickFilter);
                new TouchFadeListener(((CompactViewHolder) holder).menuButton, true, ALPHA_DISABLED).setClickFilter(clickFilter);

                // Same-language compact rows put the translation in the title and leave
                // subtitleText as it was. Other rows put the phrase in the title and the
                // romanization or translation in the subtitle.
                if (sameLanguage) {
                    ((CompactViewHolder) holder).titleText.setText(highlightTranslation(searchText, transparentColor, highlightColor, item.getTranslation(), item.getTranslationMatches(), item.getTranslationAlternatives()));
                } else {
                    ((CompactViewHolder) holder).titleText.setText(item.getHighlightedPhrase(context, searchText, transparentColor, highlightColor));
                    if (showTranslation && item.getRomanization() != null && !item.getRomanization().isEmpty()) {
                        ((CompactViewHolder) holder).subtitleText.setText(TextUtils.concat(AppUtils.highlightMatch(searchText, transparentColor, highlightColor, item.getRomanization(), item.getRomanizationMatches()), highlightQuery(" (" + item.getTranslation() + ") ", searchText, accentColor, highlightColor)));
                    } else {
                        ((CompactViewHolder) holder).subtitleText.setText(highlightTranslation(searchText, transparentColor, highlightColor, item.getTranslation(), item.getTranslationMatches(), item.getTranslationAlternatives()));
                    }
                }

                ((CompactViewHolder) holder).actionBar.setVisibility(View.VISIBLE);

                bindProgressImage(item.getId(), ((CompactViewHolder) holder).battery);
                break;
        }
    }

    /**
     * Every position gets the same type, so the list holds only full rows or only compact rows.
     */
    @Override
    public int getItemViewType(int position) {
        return compactMode ? viewTypeHeader : viewTypeItem;
    }

    /**
     * Holds the full row's views. onBindViewHolder switches the expandable sections (top, middle,
     * bottom and weight) between the collapsed and expanded layouts.
     */
    public static class WordViewHolder extends RecyclerView.ViewHolder {
        RoundedImageViewAllForSearchV2 thumbnail;
        ImageView icon;
        ImageView checkOne, checkTwo;
        TextView titleText, subtitleText, descriptionText, detailText, translationText, phoneticText, counterText, dateText;
        LinearLayout containerTop;
        ExpandableRelativeLayout expandTop, expandMiddle, expandBottom;
        ExpandableWeightLayout expandWeight;
        ImageView starOne, starTwo;
        RelativeLayout rootLayout;
        batteryImageView battery;
        SwitchCompat switchView;
        LinearLayout rightContainer, bottomContainer;
        TextView statusText;
        ProgressBar progressBar;
        ImageView playButton;

        public WordViewHolder(final View view) {
            super(view);
            thumbnail = view.findViewById(ResourceIds.thumbnailImage);
            icon = view.findViewById(ResourceIds.soundButton);
            checkOne = view.findViewById(ResourceIds.favouriteCheck);
            checkTwo = view.findViewById(ResourceIds.favouriteCheckExpanded);
            titleText = view.findViewById(ResourceIds.favouriteLabel);
            subtitleText = view.findViewById(ResourceIds.collapsedPrimaryText);
            descriptionText = view.findViewById(ResourceIds.secondaryText);
            detailText = view.findViewById(ResourceIds.collapsedSecondaryText);
            translationText = view.findViewById(ResourceIds.primaryText);
            phoneticText = view.findViewById(ResourceIds.transcriptionText);
            counterText = view.findViewById(ResourceIds.counterText);
            dateText = view.findViewById(ResourceIds.dateText);
            containerTop = view.findViewById(ResourceIds.itemContainer);
            expandTop = view.findViewById(ResourceIds.expandTop);
            expandMiddle = view.findViewById(ResourceIds.expandMiddle);
            expandWeight = view.findViewById(ResourceIds.expandWeight);
            expandBottom = view.findViewById(ResourceIds.expandBottom);
            starOne = view.findViewById(ResourceIds.starFirst);
            starTwo = view.findViewById(ResourceIds.starSecond);
            rootLayout = view.findViewById(ResourceIds.rootLayout);
            battery = view.findViewById(ResourceIds.batteryView);
            switchView = view.findViewById(ResourceIds.knownSwitch);
            rightContainer = view.findViewById(ResourceIds.knownSwitchContainer);
            bottomContainer = view.findViewById(ResourceIds.reportContainer);
            statusText = view.findViewById(ResourceIds.statusText);
            progressBar = view.findViewById(ResourceIds.downloadProgress);
            playButton = view.findViewById(ResourceIds.downloadButton);
        }
    }

    /**
     * Holds the compact row's text, container, select button and progress image views.
     */
    public static class CompactViewHolder extends RecyclerView.ViewHolder {
        TextView titleText, subtitleText;
        RelativeLayout rootLayout;
        LinearLayout innerLayout, actionBar;
        ImageButton menuButton;
        batteryImageView battery;

        public CompactViewHolder(View view) {
            super(view);
            titleText = view.findViewById(ResourceIds.primaryText);
            subtitleText = view.findViewById(ResourceIds.secondaryText);
            rootLayout = view.findViewById(ResourceIds.rootLayout);
            innerLayout = view.findViewById(ResourceIds.itemContainer);
            menuButton = view.findViewById(ResourceIds.selectButton);
            actionBar = view.findViewById(ResourceIds.batteryContainer);
            battery = view.findViewById(ResourceIds.batteryView);
        }
    }

    /**
     * Replaces the selection with every listed item's id, then rebinds all rows and updates the
     * count view; the fragment and listener are not told. Does nothing when the list is null or
     * empty.
     */
    public void selectAll() {
        if (items == null || items.size() <= 0) return;
        if (selectedIds != null)
            selectedIds.clear();
        else
            selectedIds = new HashSet();
        for (Object entry : items) {
            selectedIds.add(((PhraseItem) entry).getId());
        }
        notifyDataSetChanged();
        updateSelectedCountView();
    }

    /**
     * Returns the live set rather than a copy, so a caller's changes show up in binding and
     * counts.
     */
    public HashSet getSelectedIdsSet() {
        return selectedIds;
    }

    /**
     * Returns false when the list is null or the position is past its end; otherwise it checks the
     * item's sound through isDownloaded.
     */
    public boolean isItemDownloadedAt(int position) {
        if (items != null && items.size() > position) {
            return isDownloaded(((PhraseItem) items.get(position)).getSoundId());
        }
        return false;
    }

    /**
     * Reads settings once, so colours, language match, dark mode and favourites reflect the time
     * of construction; only translation mode is read again, in updateData. The context is cast to
     * Activity here and to MainActivity elsewhere.
     */
    public SearchResultsAdapter(Context context, boolean compactMode) {
        this.context = context;
        courseId = AppUtils.getOrCreateStoredValue(context);
        transparentColor = ColorUtils.getColor(context, android.R.color.transparent);
        highlightColor = ColorUtils.getColor(context, ColorIds.searchHighlight);
        accentColor = ColorUtils.getColor(context, ColorIds.searchAccent);
        sameLanguage = courseId == AppUtils.getLanguageId(context);
        showTranslation = AppPreferences.getLanguageSettings(context).getTranslationMode(context) == 1;
        progressTracker = new LearningProgressTask(context, courseId);
        selectedIds = new HashSet();
        this.compactMode = compactMode;
        inflater = LayoutInflater.from(context);
        expandedId = -1;
        favouritesStore = new CourseContentManager(context, courseId);
        // Full mode starts from the stored favourites of type 2, and compact mode keeps the empty
        // set created above; favouritesStore has to exist before this line.
        if (!compactMode)
            selectedIds = new HashSet(favouritesStore.getFavoriteIdsOfType(2));
        selectedCountView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(ResourceIds.selectedCountText);
        // Dark mode is on when setting "dm" reads 1.
        darkMode = AppPreferences.getSettingValue(context, 0, "dm") == 1;
    }

    /**
     * Starts a download for the group level of id and returns true only when the network type is
     * not 0 and a non-anonymous Firebase user is signed in. Network type 0 shows the unavailable
     * dialog. No user, or an anonymous one, gets an action dialog whose action posts MessageEvent
     * 109. Every refusal returns false.
     */
    private boolean checkAccess(int id, final int position) {
        if (AppUtils.getNetworkType(context) == 0) {
            MessageDialog dialog = new MessageDialog();
            dialog.showTitledMessage(context, context.getString(StringIds.unavailableTitle), context.getString(StringIds.unavailableMessage));
        } else {
            if (FirebaseAuth.getInstance().getCurrentUser() != null && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                ResourceDownloader.getInstance(context, true).startDownload(2, courseId, 1, AppUtils.getGroupLevel(context, 2, id), null, 2, position);
                return true;
            } else {
                new ActionDialog(context, new ActionDialog.DismissCallback() {
                    @Override
                    public void onAction() {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(109));
                    }

                    @Override
                    public void onDismiss() {
                    }
                }).show(true);
            }
        }
        return false;
    }

    /**
     * Chooses the image from the stored score. Progress 0 gives the empty image and a value below
     * 1 the started image; at 1 or more, the level picks a drawable. For example, progress 0.4
     * gives the started image, and progress 1 with level 3 gives the level 3 image. Levels 0 and 5
     * share the default image, and any other level sets no image.
     */
    private void bindProgressImage(int itemId, ImageView image) {
        final ProgressItem progress = progressTracker.getScoreForId(itemId, 2);
        image.setVisibility(View.VISIBLE);
        if (progress.getProgress() == 0) {
            image.setImageResource(DrawableIds.progressEmpty);
        } else if (progress.getProgress() < 1) {
            image.setImageResource(DrawableIds.progressStarted);
        } else {
            switch (progress.getLevel()) {
                case 0:
                    image.setImageResource(DrawableIds.progressLevelDefault);
                    break;
                case 1:
                    image.setImageResource(DrawableIds.progressLevel1);
                    break;
                case 2:
                    image.setImageResource(DrawableIds.progressLevel2);
                    break;
                case 3:
                    image.setImageResource(DrawableIds.progressLevel3);
                    break;
                case 4:
                    image.setImageResource(DrawableIds.progressLevel4);
                    break;
                case 5:
                    image.setImageResource(DrawableIds.progressLevelDefault);
                    break;
            }
        }
        // A tap shows a dialog with the level and progress read at bind time; they are not read
        // again on tap.
        new TouchFadeListener(image, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View clickedView) {
                new ItemStyleDialog().showWithFraction(context, progress.getLevel(), progress.getProgress());
                return false;
            }
        });
    }

    /** The row at position is the expanded one. */
    public boolean isExpanded(int position) {
        // Compares the id of the item at position with expandedId; positions outside the list and
        // null entries give false.
        return position >= 0 && position < items.size() && items.get(position) != null
                && ((PhraseItem) items.get(position)).getId() == expandedId;
    }

    /**
     * Looks up the fragment tagged "fav_search_frag" in the MainActivity's support fragment
     * manager; returns null when it is absent.
     */
    private SearchFragment getSearchFragment() {
        androidx.fragment.app.Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        if (fragment != null) {
            return (SearchFragment) fragment;
        }
        return null;
    }

    /**
     * True only when the list and the selection are both non-empty and each listed id is in the
     * set; extra ids in the set do not matter.
     */
    private boolean areAllSelected() {
        if (items == null || items.isEmpty() || selectedIds == null || selectedIds.isEmpty())
            return false;
        for (Object entry : items) {
            if (!selectedIds.contains(((PhraseItem) entry).getId()))
                return false;
        }
        return true;
    }

    /**
     * Returns the fragment's canSelectMore answer, or true when no fragment is found, so selection
     * is then not limited.
     */
    private boolean isSearchFragmentEmpty() {
        SearchFragment fragment = getSearchFragment();
        if (fragment != null)
            return fragment.canSelectMore();
        return true;
    }

    /**
     * Delegates to MediaFiles.isSoundZipPresent with type 2 and the given id.
     */
    private boolean isDownloaded(int itemId) {
        return MediaFiles.isSoundZipPresent(context, 2, itemId);
    }

    /**
     * Plays the item's sound with 1.0f through the lazily created player; markPartial differs only
     * in passing 0.5f.
     */
    private void markLearned(int itemId) {
        if (progressHelper == null)
            progressHelper = new SoundEffectPlayer(context);
        progressHelper.playWithDefaultId(2, itemId, 1.0f);
    }

    private void markPartial(int itemId) {
        if (progressHelper == null)
            progressHelper = new SoundEffectPlayer(context);
        progressHelper.playWithDefaultId(2, itemId, 0.5f);
    }

    /**
     * Both callers pass a group id as itemId, and it is used only to look up the group level,
     * whose title is put into the message. isDownload picks the sound message when true and the
     * image message when false. Confirming calls checkAccess but ignores its result, so the row's
     * bar and button are not reset from here.
     */
    private void showConfirmDialog(final int itemId, boolean isDownload, final int position) {
        int groupLevel = AppUtils.getGroupLevel(context, 2, itemId);
        String level = AppUtils.getLevelTitle(context, 2, AppUtils.getLanguageId(context), groupLevel);
        MessageDialog2 dialog = new MessageDialog2(context);
        dialog.showSimple(context.getResources().getString(StringIds.downloadTitle), context.getResources().getString(isDownload ? StringIds.downloadSoundMessage : StringIds.downloadImageMessage, level), context.getResources().getString(StringIds.downloadConfirm), context.getResources().getString(StringIds.downloadCancel), false);
        dialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
            @Override
            public boolean onPrimary() {
                checkAccess(itemId, position);
                return false;
            }

            @Override
            public boolean onSecondary() {
                return false;
            }
        });
    }

    /**
     * Shown when a compact selection is refused; the title and message are fixed literals, not
     * string resources.
     */
    private void showTooManyItemsToast() {
        new MessageDialog().showTitledMessage(context, "Add exception", "Too many items");
    }

    /**
     * Debounces notifyDataSetChanged: any pending run is cancelled before a new one is posted,
     * after 5 ms when fast and 1300 ms otherwise. For example, three slow calls 500 ms apart give
     * a single refresh 1300 ms after the last one. The first call creates the runnable and handler
     * instead of cancelling.
     */
    private void scheduleRefresh(boolean fast) {
        if (refreshRunnable != null && handler != null)
            handler.removeCallbacks(refreshRunnable);
        else {
            if (refreshRunnable == null)
                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (context != null)
                            notifyDataSetChanged();
                    }
                };
            if (handler == null)
                handler = new Handler();
        }
        handler.postDelayed(refreshRunnable, fast ? 5: 1300);
    }

    /**
     * While the set is non-empty, shows the selectedCount string formatted with the count (for 3
     * ids it gets "3") plus a trailing space; at zero the view is hidden.
     */
    private void updateSelectedCountView() {
        if (selectedCountView != null) {
            if (selectedIds.size() > 0) {
                selectedCountView.setVisibility(View.VISIBLE);
                selectedCountView.setText(context.getResources().getString(StringIds.selectedCount, String.valueOf(selectedIds.size())) + " ");
            } else
                selectedCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Tells the search fragment the new count and the listener whether all rows are selected;
     * either may be absent.
     */
    private void notifySelectionChanged() {
        SearchFragment fragment = getSearchFragment();
        if (fragment != null)
            fragment.onSelectedCountChanged(selectedIds.size());
        if (listener != null)
            listener.onSelectionChanged(areAllSelected());
    }

    /**
     * Needs checkActivityState to pass, otherwise it shows an unavailable dialog. Posts GameEvent
     * 6 before loading the item's detail, then replaces the fragment container with
     * ReportFragment2 tagged "rapportFragment", passing AppID 2 and the entry under
     * "wpDescription". Any exception in that block is only printed.
     */
    public final void openReportFragment(PhraseItem item) {
        if (AppUtils.checkActivityState(context)) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(6));
            QuestionLoader loader = new QuestionLoader(context);
            PhraseEntry entry = loader.loadPresentationDetail(2, item.getId());
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("AppID", 2);
                bundle.putParcelable("wpDescription", entry);
                Fragment reportFragment = new ReportFragment2();
                reportFragment.setArguments(bundle);
                FragmentTransaction transaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(AnimIds.fragmentEnter, AnimIds.fragmentExit);
                transaction.replace(ResourceIds.fragmentContainer, reportFragment, "rapportFragment").commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            MessageDialog dialog = new MessageDialog();
            dialog.showTitledMessage(context, context.getResources().getString(StringIds.reportUnavailableTitle), context.getResources().getString(StringIds.reportUnavailableMessage));
        }
    }

    /**
     * Empties the selection, rebinds and updates the count view. Like selectAll, it does nothing
     * when the list is null or empty, leaving any ids in place, and it does not tell the fragment
     * or listener.
     */
    public void clearSelection() {
        if (items == null || items.size() <= 0) return;
        if (selectedIds != null) {
            selectedIds.clear();
        } else {
            selectedIds = new HashSet();
        }
        notifyDataSetChanged();
        updateSelectedCountView();
    }

    /**
     * Only stores the position; the bar and play button appear when that row is next bound.
     */
    public void setExpandedPosition(int pos) {
        expandedPosition = pos;
    }

    /**
     * Replaces the selection with a new set holding the saved ids; there is no rebind or count
     * update here.
     */
    public void restoreSelection(ArrayList savedIds) {
        selectedIds = new HashSet(savedIds);
    }

    /**
     * Replaces the list and re-reads the translation mode on every call, so a settings change
     * shows up on the next refresh. A refresh is scheduled only when the query text changed, or
     * when either the old or new text is null or empty. The new list is notified at once; passing
     * the same non-empty text again schedules no further refresh.
     */
    public void updateData(ArrayList list, String text, boolean update) {
        showTranslation = AppPreferences.getLanguageSettings(context).getTranslationMode(context) == 1;
        items = list;
        notifyDataSetChanged();
        // Clears the expanded row when both texts are non-null and the query got shorter, for
        // example from "cats" to "cat"; a longer or same-length query keeps it.
        if (text != null && searchText != null && text.length() < searchText.length())
            expandedId = -1;
        boolean doUpdate = (this.searchText == null || text == null || this.searchText.isEmpty() || text.isEmpty() || !this.searchText.equals(text)) ? true : false;
        this.searchText = text;
        // The update flag passed through chooses the 5 ms delay when true and 1300 ms when false.
        if (doUpdate)
            scheduleRefresh(update);
    }

    /**
     * Replaces any earlier listener; null turns the callbacks off, since both call sites check for
     * null.
     */
    public void setListener(SelectionListener l) {
        listener = l;
    }
}
