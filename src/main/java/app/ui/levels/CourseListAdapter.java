/*
 * A RecyclerView adapter that lists language courses (LanguageItem). Each row shows the name,
 * colour bars looked up by course id, a flag and a course image, a progress count, and
 * subscription status. Tapping a row opens a confirmation dialog. Its secondary button cancels
 * pending downloads, selects the course through CompletedCourses, checks the in-app notifications
 * and asks the hosting MainActivity to refresh. A clickLocked flag shared by all rows drops taps
 * that come within 500 ms of an accepted one.
 */
package app.ui.levels;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.CompletedCourses;
import app.billing.ProgressCalculator;
import app.billing.SubscriptionManager;
import app.media.ColorPalette;
import app.media.TouchFadeListener;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ResourceDownloader;
import com.norvotix.widgets.textview.TextViewCustom;

import dialogs.MessageDialog2;

import endgame.InAppNotifications;

import app.model.LanguageItem;

import java.util.ArrayList;

public class CourseListAdapter extends RecyclerView.Adapter {

    /**
     * Holds LanguageItem objects; a null list gives an item count of 0.
     */
    private final ArrayList items;
    private final ColorPalette colorMap;
    private final LayoutInflater inflater;
    /**
     * Worked out once from the app language when the adapter is built, so every row is mirrored or
     * none is.
     */
    private final boolean mirrored;
    private Context context;
    /**
     * Shared by all rows: an accepted tap on any row blocks taps on every row until the delayed
     * reset runs.
     */
    private boolean clickLocked = false;
    /**
     * Created on the first confirmed selection and reused after that.
     */
    private CompletedCourses selector;

    public CourseListAdapter(Context ctx, ArrayList data) {
        this.context = ctx;
        this.items = data;
        this.colorMap = new ColorPalette();
        this.inflater = LayoutInflater.from(ctx);
        this.mirrored = AppUtils.isSpecialLanguage(context, AppUtils.getLanguageId(context));
    }


    public static class CourseViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout root;
        TextViewCustom title;
        ImageView flagImage;
        ImageView courseImage;
        ImageView colorBar1;
        ImageView colorBar2;
        LinearLayout colorBar3;
        TextViewCustom countText;
        TextView statusText;
        ImageView statusIcon;

        public CourseViewHolder(@NonNull View view) {
            super(view);
            root = view.findViewById(ResourceIds.course_item_root);
            title = view.findViewById(ResourceIds.course_title);
            flagImage = view.findViewById(ResourceIds.course_flag);
            courseImage = view.findViewById(ResourceIds.course_image);
            colorBar1 = view.findViewById(ResourceIds.course_color_bar_1);
            colorBar2 = view.findViewById(ResourceIds.course_color_bar_2);
            colorBar3 = view.findViewById(ResourceIds.course_color_bar_3);
            countText = view.findViewById(ResourceIds.course_count);
            statusText = view.findViewById(ResourceIds.course_status_text);
            statusIcon = view.findViewById(ResourceIds.course_status_icon);
        }
    }

    @NonNull
    @Override
    public CourseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsPrimary.item_course, parent, false);
        return new CourseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
        bind((CourseViewHolder) h, position);
    }

    public void bind(CourseViewHolder holder, int position) {
        LanguageItem item = (LanguageItem) items.get(position);
        // A course with no palette entry gets transparent bars. Color.parseColor throws
        // IllegalArgumentException if a stored colour string is malformed.
        ColorPalette.ColorEntry colorEntry = colorMap.getEntry(item.getId());

        // ---- Set texts
        holder.title.setText(item.getName());

        // ---- Set color items
        if (colorEntry != null) {
            holder.colorBar1.setBackgroundColor(Color.parseColor(colorEntry.getPrimaryColor()));
            holder.colorBar2.setBackgroundColor(Color.parseColor(colorEntry.getSecondaryColor()));
            holder.colorBar3.setBackgroundColor(Color.parseColor(colorEntry.getPrimaryColor()));
        } else {
            holder.colorBar1.setBackgroundColor(Color.TRANSPARENT);
            holder.colorBar2.setBackgroundColor(Color.TRANSPARENT);
            holder.colorBar3.setBackgroundColor(Color.TRANSPARENT);
        }

        // Only a tap made while unlocked opens the dialog, and it locks at once. For example, taps
        // 200 ms apart open one dialog; a tap 600 ms later opens another.
        TouchFadeListener.TouchFilter touchFilter = new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                if (!clickLocked) {
                    showConfirmDialog(item.getName(), item.getId());
                    clickLocked = true;
                    // new Handler() uses the current thread's Looper, so the reset runs on the
                    // same thread that handled the touch.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clickLocked = false;
                        }
                    }, 500);
                }
                return false;
            }

        };

        // Each bind attaches a new listener, so a recycled row reacts for the item it now shows.
        new TouchFadeListener(holder.root, true).setClickFilter(touchFilter);

        // Drawables are looked up by name built from the id: course 7 uses "flag_7" and
        // "course_7".
        holder.flagImage.setImageResource(AppUtils.getDrawableIdOrTransparent(context, "flag_" + item.getId()));
        holder.courseImage.setImageResource(AppUtils.getDrawableIdOrTransparent(context, "course_" + item.getId()));

        // The image is never set back to a scale of 1. This holds only because mirrored is fixed
        // for the adapter's lifetime.
        if (mirrored) {
            holder.courseImage.setScaleX(-1);
        }

        // Only element 1 of the progress array is shown as the row's count.
        int[] progressArr = new ProgressCalculator().getProgress(context, item.getId());

        holder.countText.setText(String.valueOf(progressArr[1]));

        if (SubscriptionManager.getInstance(context).isCurrentStatusActive(item.getId())) {
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusIcon.setVisibility(View.VISIBLE);

            if (SubscriptionManager.getInstance(context).hasActiveCourseAccess(item.getId())) {
                holder.statusIcon.setImageResource(DrawableIds.course_status_active);
            } else {
                holder.statusIcon.setImageResource(DrawableIds.course_status_inactive);
            }
        } else {
            // INVISIBLE rather than GONE keeps the row layout the same whether or not a status is
            // shown.
            holder.statusText.setVisibility(View.INVISIBLE);
            holder.statusIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }


    /**
     * The primary button only closes the dialog. The secondary button runs the switch in order:
     * cancel downloads, then select the course, then notifications, then refresh. The casts
     * require the adapter's context to be MainActivity, or they throw ClassCastException.
     */
    private void showConfirmDialog(String name, final int courseId) {
        MessageDialog2 dialog = new MessageDialog2(context);
        dialog.showSimple(name, context.getString(StringIds.course_dialog_message), context.getString(StringIds.course_dialog_primary), context.getString(StringIds.course_dialog_secondary), true);

        dialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
            @Override
            public boolean onPrimary() {
                return false;
            }

            @Override
            public boolean onSecondary() {
                ResourceDownloader.getInstance(context, SubscriptionManager.getInstance(context).hasActiveCourseAccess(courseId)).cancelAllDownloads();
                if (selector == null) {
                    selector = new CompletedCourses(context);
                }
                selector.select(courseId);

                // Notification 39 is checked only when at least two languages are present;
                // notification 40 is checked on every switch.
                if (AppUtils.getLanguages(context).size() >= 2) {
                    new InAppNotifications().checkNotification39(context);
                }
                new InAppNotifications().checkNotification40(context);
                ((MainActivity)context).refreshCourseList();
                ((MainActivity)context).refreshStatus();
                return false;
            }
        });
    }
}
