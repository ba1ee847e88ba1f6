/*
 * Binds FamilyMember rows into a RecyclerView, each showing a photo, name, subtitle and letter.
 * The photo is read from app storage, and a default drawable is used when no file exists. Rows
 * that are not the owner get a visible remove button, and a tap on it is reported through
 * OnFamilyClickListener. Each such bind also calls loadFamilyPhoto. That method resolves the
 * photo's download URL in Firebase Storage and saves the file with FileDownloader into the family
 * folder. When a download completes, rows with the matching photoId are notified, so their next
 * bind decodes the saved file.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.FamilyMember;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;

import app.media.TouchFadeListener;

public class FamilyAdapter extends RecyclerView.Adapter {

    public final Context context;
    /**
     * Holds FamilyMember objects, cast on bind; the list is shared with the caller, not copied.
     */
    public final ArrayList items;
    public LayoutInflater inflater;
    public OnFamilyClickListener listener;


    public interface OnFamilyClickListener {
        void onItemClick(FamilyMember member, int postion);
    }

    public void setListener(OnFamilyClickListener listener) {
        this.listener = listener;
    }

    public FamilyAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;

        if (context != null) {
            inflater = LayoutInflater.from(context);
        }
    }

    @Override
    public int getItemCount() {
        // With a null context the inflater is never created, so reporting zero items keeps
        // RecyclerView from calling onCreateViewHolder.
        if (context != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so a holder is only reused for
        // the same position; onCreateViewHolder ignores the type and always inflates the same
        // layout.
        return position;
    }

    public void onItemRemoved(int position) {
        // Only notifies RecyclerView, so the caller must already have removed the entry from items
        // or the item count and the notification will disagree.
        notifyItemRemoved(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        // Reads the item at the holder's current binding position rather than the pos argument.
        FamilyMember fam = (FamilyMember) items.get(holder.getBindingAdapterPosition());

        ImageView photo = holder.itemView.findViewById(ResourceIds.photo);
        TextViewCustom name = holder.itemView.findViewById(ResourceIds.nameText);
        TextViewCustom subtitle = holder.itemView.findViewById(ResourceIds.subtitleText);
        TextViewCustom letter = holder.itemView.findViewById(ResourceIds.letterText);
        View remove = holder.itemView.findViewById(ResourceIds.removeButton);

        if (fam.isOwner()) {
            // The owner's photo is always the fixed file big.png in the files directory, and the
            // remove button is hidden so the owner row offers no remove action.
            File bigPhotoFile = new File(context.getFilesDir().getAbsolutePath() + "/big.png");
            if (bigPhotoFile.exists()) {
                photo.setImageBitmap(BitmapFactory.decodeFile(context.getFilesDir().getAbsolutePath() + "/big.png"));
            } else {
                photo.setImageResource(DrawableIds.defaultPhoto);
            }

            remove.setVisibility(View.GONE);
        } else {
            // The path is built before photoId is checked, so a null photoId gives a name ending
            // in null.png; the null check that follows keeps such a file from ever being decoded.
            File familyPhotoFile = new File(context.getFilesDir().getAbsolutePath() + "/family/" + fam.getPhotoId() + ".png");
            if (fam.getPhotoId() != null && familyPhotoFile.exists()) {
                photo.setImageBitmap(BitmapFactory.decodeFile(context.getFilesDir().getAbsolutePath() + "/family/" + fam.getPhotoId() + ".png"));
            } else {
                photo.setImageResource(DrawableIds.defaultPhoto);
            }

            remove.setVisibility(View.VISIBLE);

            // A new listener is attached on every bind. The callback reports the member captured
            // at bind time together with the holder's position at the moment of the tap.
            new TouchFadeListener(remove, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    if (listener != null) {
                        listener.onItemClick(fam, holder.getBindingAdapterPosition());
                    }
                    return false;
                }
            });


            // Runs on every bind of a non-owner row; loadFamilyPhoto returns without a request
            // when the photo file already exists. The position argument is not used for the
            // refresh, which finds rows by photoId.
            loadFamilyPhoto(context, fam.getPhotoId(), holder.getBindingAdapterPosition());
        }

        // A null subtitle hides its view, and a non-null one makes it visible again, so reused
        // holders do not keep a stale state.
        if (fam.getSubtitle() != null) {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(fam.getSubtitle());
        } else {
            subtitle.setVisibility(View.GONE);
        }

        if (fam.getName() != null) {
            name.setVisibility(View.VISIBLE);
            name.setText(fam.getName());
        } else {
            name.setVisibility(View.GONE);
            // Without a name, the subtitle's spacing is changed through updateSpacing(8, 8).
            subtitle.updateSpacing(8, 8);
        }
        letter.setText(fam.getLetter());

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        FamilyViewHolder holder;
        View itemLoading = inflater.inflate(ResourceIdsPrimary.familyMemberItem, parent, false);
        holder = new FamilyViewHolder(itemLoading);

        return holder;
    }


    public static class FamilyViewHolder extends RecyclerView.ViewHolder {
        public FamilyViewHolder(@NonNull View itemView) {
            super(itemView);
        }

    }


    // Downloads a missing member photo once and refreshes its row when done
    public final void loadFamilyPhoto(final Context context, final String photoId, final int position) {
        // The download is attempted only when a photoId exists and AppUtils.getNetworkType returns
        // 2; any other value skips it without a callback.
        if (photoId != null && AppUtils.getNetworkType(context) == 2) {
            try {
                File bigPhotoFile = new File(context.getFilesDir().getAbsolutePath() + "/family/" + photoId + ".png");
                // An existing file means the photo is already saved, so no request is made.
                if (!bigPhotoFile.exists()) {

                    FirebaseStorage storage = FirebaseStorage.getInstance("gs://app-resources.example");
                    // Two steps: Firebase Storage resolves profile/<photoId>/big.png to a download
                    // URL, then FileDownloader saves it as family/<photoId>.png, the same path
                    // onBindViewHolder reads.
                    storage.getReference().child("profile/" + photoId + "/big.png").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            if (uri != null) {
                                FileDownloadListener queueTarget = new FileDownloadListener() {
                                    @Override
                                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                    }

                                    @Override
                                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                    }

                                    @Override
                                    protected void completed(BaseDownloadTask task) {
                                        // Only an Activity context can post the refresh; otherwise
                                        // the photo appears at the next bind. The row is looked up
                                        // by photoId when the download finishes.
                                        if (context instanceof Activity) {
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Scans the whole list so every row sharing this
                                                    // photoId is redrawn, even if rows moved or were
                                                    // removed while the download ran.
                                                    for (int i = 0; i < items.size(); i++) {
                                                        Object item = items.get(i);
                                                        if (item instanceof FamilyMember && photoId.equals(((FamilyMember) item).getPhotoId())) {
                                                            notifyItemChanged(i);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                    }

                                    @Override
                                    protected void error(BaseDownloadTask task, Throwable e) {
                                        String message = e.getMessage();
                                    }

                                    @Override
                                    protected void warn(BaseDownloadTask task) {

                                    }
                                };

                                // setForceReDownload(true) fetches the file again even if the
                                // downloader has a record of it. Progress callbacks are limited to
                                // 250 ms intervals, though the progress handler is empty.
                                FileDownloader.getImpl().create(uri.toString()).setPath(context.getFilesDir().getAbsolutePath() + "/family/" + photoId + ".png")
                                        .setListener(queueTarget).setForceReDownload(true).setCallbackProgressMinInterval(250).start();
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        // A failure to resolve the URL is ignored; the row keeps the default image
                        // and the next bind tries again, because the file still does not exist.
                        @Override
                        public void onFailure(@NonNull Exception e) {

                        }
                    });
                }
            } catch (Exception e) {

            }
        }
    }
}
