/*
 * Both string arrays are read once, in the constructor. Each page is a TextView made in code,
 * centred and padded, and binding applies the format string to the review and the author at the
 * same index. The page count is the length of the reviews array, so the authors array must be at
 * least as long for every page to bind.
 */
package reviews;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.R;

/** Pages of the onboarding review carousel: one user review (quote and name) per page. */
public class ReviewPagerAdapter extends RecyclerView.Adapter<ReviewPagerAdapter.ReviewHolder> {

    private final Context context;
    private final String[] reviews;
    private final String[] authors;

    public ReviewPagerAdapter(Context context) {
        this.context = context;
        this.reviews = context.getResources().getStringArray(R.array.onboarding_reviews);
        this.authors = context.getResources().getStringArray(R.array.onboarding_review_authors);
    }

    static class ReviewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ReviewHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }

    @NonNull
    @Override
    public ReviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView text = new TextView(context);
        // ViewPager2 pages must fill the pager.
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        text.setGravity(Gravity.CENTER);
        // 16 dp turned into pixels by the screen density, e.g. 16 × 2.0 = 32 px on a density of 2;
        // the cast drops any fraction.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        return new ReviewHolder(text);
    }

    @Override
    public void onBindViewHolder(@NonNull ReviewHolder holder, int position) {
        holder.text.setText(context.getString(R.string.onboarding_review_format, reviews[position], authors[position]));
    }

    @Override
    public int getItemCount() {
        return reviews.length;
    }
}
