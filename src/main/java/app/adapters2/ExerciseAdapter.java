/*
 * Shows a lesson's items in a RecyclerView, choosing an image layout for type 2, an audio layout
 * for type 3 and a text layout for any other type. getItemViewType passes each item's type to
 * onCreateViewHolder, which inflates the matching layout, and bindItem then fills in captions,
 * text, a bitmap or a tap handler. mode is passed to every media, level and status lookup, and the
 * values 1 and 2 also select different audio paths or message strings. One SoundEffectPlayer is
 * created per adapter and shared by all audio rows.
 */
package app.adapters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import app.billing.GameProgress;
import app.media.MediaFiles;
import app.media.SoundEffectPlayer;
import app.media.TouchFadeListener;
import app.models.LessonItem;
import app.res2.DrawableIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.viewholders.ExerciseViewHolder;
import dialogs.MessageDialog;

public class ExerciseAdapter extends RecyclerView.Adapter {
    public final Context context;

    public final LayoutInflater inflater;

    /**
     * Passed to the image, audio and level lookups; 1 and 2 also choose special branches in
     * bindItem.
     */
    public final int mode;

    /**
     * Created once in the constructor and reused by every audio row's click handler.
     */
    public final SoundEffectPlayer player;

    /**
     * Stored as given, not copied, so replaceItems changes the caller's list too.
     */
    public final ArrayList<LessonItem> items;

    public ExerciseAdapter(Context context, int mode, ArrayList<LessonItem> items) {
        this.context = context;
        this.mode = mode;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.player = new SoundEffectPlayer(context);
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type is also the view type, so rows of different types never share a recycled
        // holder.
        return items.get(position).getType();
    }

    @Override
    public ExerciseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resLayout;

        // Any type other than 2 or 3 gets the text layout, but bindItem fills text only for type
        // 1.
        if (viewType == 2) {
            resLayout = ResourceIdsPrimary.exerciseImageItem;
        } else if (viewType == 3) {
            resLayout = ResourceIdsPrimary.exerciseAudioItem;
        } else {
            resLayout = ResourceIdsPrimary.exerciseTextItem;
        }

        // attachToRoot is false because RecyclerView adds the view itself; parent is still passed
        // so the layout params resolve against it.
        View view = inflater.inflate(resLayout, parent, false);
        return new ExerciseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((ExerciseViewHolder) holder, position);
    }

    public void bindItem(ExerciseViewHolder holder, int position) {
        // Reads the holder's current binding position rather than the position argument.
        LessonItem item = items.get(holder.getBindingAdapterPosition());

        // Caption and extra blocks exist only in some layouts, hence the null checks; a null or
        // empty string hides both the text and its container, so a recycled holder does not keep
        // an earlier caption.
        if ((holder.captionText != null) && (holder.captionLayout != null)) {
            if ((item.caption != null) && !item.caption.isEmpty()) {
                holder.captionText.setText(item.caption);
                holder.captionText.setVisibility(View.VISIBLE);
                holder.captionLayout.setVisibility(View.VISIBLE);
            } else {
                holder.captionText.setVisibility(View.GONE);
                holder.captionLayout.setVisibility(View.GONE);
            }
        }

        if ((holder.extraText != null) && (holder.extraLayout != null)) {
            if ((item.extra != null) && !item.extra.isEmpty()) {
                holder.extraText.setText(item.extra);
                holder.extraText.setVisibility(View.VISIBLE);
                holder.extraLayout.setVisibility(View.VISIBLE);
            } else {
                holder.extraText.setVisibility(View.GONE);
                holder.extraLayout.setVisibility(View.GONE);
            }
        }

        if (item.getType() == 1) {
            holder.primaryText.setText(item.title);

            // Phonetic kinds, matched ignoring case, are wrapped in slashes: a value of kat shows
            // as /kat/.
            if (item.kind.equalsIgnoreCase("transcription") || item.kind.equalsIgnoreCase("transliteration")) {
                holder.secondaryText.setText("/" + item.value + "/");
            } else {
                holder.secondaryText.setText(item.value);
            }
        }

        if (item.getType() == 2) {
            ArrayList imagesList = new ArrayList<>();
            imagesList.add(new int[]{mode, item.index});

            // The bitmap is looked up by the presentation image id for this mode and item index;
            // null means no image could be loaded.
            Bitmap img = MediaFiles.getImageBitmap(context, mode, AppUtils.getPresentationImageId(context, mode, item.index));

            if (img != null) {
                holder.imageView.setImageBitmap(img);
                // Hides an error view that an earlier bind of this holder may have left visible.
                holder.errorView.setVisibility(View.GONE);
            } else {
                // With no bitmap the placeholder is shown and the error view becomes tappable; the
                // tap opens a titled message built from the item's group level and language title,
                // with a separate message string in mode 2.
                holder.imageView.setImageResource(DrawableIds.imagePlaceholder);
                holder.errorView.setVisibility(View.VISIBLE);

                new TouchFadeListener(holder.errorView).setClickListener(new TouchFadeListener.ClickListener() {
                    @Override
                    public void onClick(View v) {
                        new MessageDialog().showTitledMessage(context, context.getResources().getString(StringIds.imageUnavailableTitle),
                                context.getResources().getString((mode == 2 ? StringIds.imageUnavailableLevelMessageMode2 : StringIds.imageUnavailableLevelMessage),
                                        String.valueOf(AppUtils.getDistinctGroupLevel(context, mode, item.index)),
                                        AppUtils.queryLanguageTitle(context, item.id, AppUtils.getLanguageId(context))
                                ));
                    }
                });
            }
        }

        if (item.getType() == 3) {
            if (holder.rootView != null) {
                // The handler is attached on every bind and reads item and mode only when the row
                // is tapped.
                new TouchFadeListener(holder.rootView).setClickListener(new TouchFadeListener.ClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mode == 1) {
                            // Mode 1 plays only when GameProgress reports status 2 for the item,
                            // using the r_ prefix and the item index; any other status shows the
                            // audio-unavailable message instead.
                            if (new GameProgress(context).getContentStatus(item.id, 1, 1, 1, false) == 2) {
                                player.playSound(item.id, 1, "r_", item.index, 1.0f, 0);
                            } else {
                                new MessageDialog().showTitledMessage(context,
                                        context.getResources().getString(StringIds.audioUnavailableTitle),
                                        context.getResources().getString(StringIds.audioUnavailableMessage,
                                                AppUtils.queryLanguageTitle(context, item.id, AppUtils.getLanguageId(context))
                                        ));
                            }
                            // Returning here keeps mode 1 out of the combined-status path below.
                            return;
                        }

                        ArrayList source = new ArrayList<>();
                        source.add(new int[]{mode, item.index});

                        // Other modes ask for a combined status over a one-element list holding
                        // {mode, index}; status 1 or 3 shows the level message, and any other
                        // value plays the audio id for that index.
                        int status = AppUtils.getCombinedStatus(context, item.id, source);

                        if (status == 1 || status == 3) {
                            int languageId = AppUtils.getLanguageId(context);

                            new MessageDialog().showTitledMessage(context, context.getResources().getString(StringIds.audioUnavailableTitle), context.getResources().getString((mode == 2 ? StringIds.audioUnavailableLevelMessageMode2 : StringIds.audioUnavailableLevelMessage),
                                    String.valueOf(AppUtils.getDistinctGroupLevel(context, mode, item.index)),
                                    AppUtils.queryLanguageTitle(context, item.id, languageId)
                            ));
                        } else {
                            player.playSound(item.id, mode, null, AppUtils.getAudioId(context, mode, item.index), 1.0f, 0L);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void replaceItems(ArrayList<LessonItem> newItems) {
        items.clear();
        items.addAll(newItems);
        // Every row is rebound because the whole content may have changed.
        notifyDataSetChanged();
    }
}
