/*
 * Builds a single ItemsPerReviewFragment at construction, stores the app and list ids as its
 * arguments, and later adds that same instance to the host activity. Because the instance exists
 * before show(), a caller can attach a listener to it first.
 */
package app.review;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.norvotix.utils.AppUtils;

import app.res2.AnimIds;
import app.res2.ResourceIds;

/**
 * Opens the items-per-review screen of one app and list over the host's fragment container
 * (tag "ItemsPerReview"); getItemsFragment gives the shown screen for its listener.
 */
public class FavoriteRef {

    private final Context context;
    /**
     * Created together with this object, so getItemsFragment returns the same instance both before
     * and after show().
     */
    private final ItemsPerReviewFragment itemsFragment = new ItemsPerReviewFragment();

    /**
     * The keys AppID and subtopicID must match those that ItemsPerReviewFragment.onViewCreated
     * reads. If a key is absent there, that fragment falls back to 2 and 0.
     */
    public FavoriteRef(Context context, int appId, int subtopicId) {
        this.context = context;
        Bundle bundle = new Bundle();
        bundle.putInt("AppID", appId);
        bundle.putInt("subtopicID", subtopicId);
        itemsFragment.setArguments(bundle);
    }

    public void show() {
        // Only a FragmentActivity offers getSupportFragmentManager. With any other context, show()
        // returns without adding anything.
        if (!(context instanceof FragmentActivity)) return;
        // A right-to-left language swaps both the enter and the exit animation for their Rtl
        // variants.
        boolean rtl = AppUtils.isRtlLanguage(context);
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(rtl ? AnimIds.fragmentEnterRtl : AnimIds.fragmentEnter, rtl ? AnimIds.fragmentExitRtl : AnimIds.fragmentExit)
                .add(ResourceIds.fragmentContainer, itemsFragment, "ItemsPerReview").commit();
    }

    public ItemsPerReviewFragment getItemsFragment() {
        return itemsFragment;
    }
}
