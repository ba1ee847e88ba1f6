package app.billing;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Scores the filtered topic ids of one course and app type in the background (course id and app
 * type are the execute parameters) and hands the list of ProgressItem to the listener. Without
 * filters the list is empty.
 */
public class FilteredDataTask extends AsyncTask<Integer, Void, ArrayList> {

    public interface OnLoadedListener { void onLoaded(ArrayList testList); }

    private final WeakReference<Context> contextRef;
    private final ArrayList filters;
    private OnLoadedListener listener;

    public FilteredDataTask(Context context, ArrayList filters) {
        this.contextRef = new WeakReference<>(context);
        this.filters = filters;
    }

    public void setOnLoadedListener(OnLoadedListener listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList doInBackground(Integer... params) {
        Context context = contextRef.get();
        if (context == null) return new ArrayList();
        return new LearningProgressTask(context, params[0]).getScoresForIds(filters, params[1]);
    }

    @Override
    protected void onPostExecute(ArrayList result) {
        if (listener != null && contextRef.get() != null) listener.onLoaded(result);
    }
}
