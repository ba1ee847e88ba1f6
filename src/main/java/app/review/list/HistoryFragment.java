/*
 * Shows a paged history of coin purchases, coin spending and started courses, loading each page
 * from HistoryLoader. setupList first shows a single loading row and then calls fetchData, whose
 * loader callback turns the JSON entries into HistoryItem rows and passes them to displayItems.
 * The first displayItems call creates the adapter and a scroll listener that calls fetchData again
 * near the end of the list; later calls only update the adapter. The loading flag and the cursor
 * field are shared by fetchData, the callback and the scroll listener, and they decide whether
 * another page may be requested.
 */
package app.review.list;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HistoryAdapter;
import events.GameEvent;
import app.media.TouchFadeListener;
import res.R;
import app.task.HistoryLoader;
import app.task.HistoryLoader.HistoryItem;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import dialogs.MessageDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment
{
    /**
     * Created on the first non-empty displayItems call and reused afterwards, so that later pages
     * go through updateItems instead of building a new list.
     */
    public HistoryAdapter adapter;
    /**
     * True while a page request is running; fetchData and the scroll listener both check it, so a
     * fast scroll cannot start a second request before the first one ends.
     */
    public boolean loading = false;
    /**
     * Paging position sent to the loader. It starts at 0 for the first page and is replaced by the
     * value each onLoaded call reports; a value of 1 stops fetchData, and only values above 1 let
     * scrolling ask for more.
     */
    public long cursor = 0;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        // The back button is wired through TouchFadeListener below rather than a plain click
        // listener, and it leads to the same exitScreen path as the hardware back key in onResume.
        View btnBack = v.findViewById(R.id.btnBack);

        TextViewCustom tvse = v.findViewById(R.id.tvse);
        tvse.setText(getResources().getString(R.string.history));

        setupList(v);

        TouchFadeListener listener = new TouchFadeListener(btnBack);
        listener.setClickListener(view -> exitScreen());
    }

    private void setupList(View v)
    {
        // Without a context no resources or loader can be used, so nothing is shown or fetched.
        if(getContext() == null)
        {
            return;
        }

        ArrayList<HistoryItem> list = new ArrayList<>();

        //add loading
        list.add(new HistoryItem(0));

        // Shows the single loading row at once, so the list has an adapter before the network
        // answers.
        displayItems(v, list);

        //load data
       fetchData(v);
    }

    public final void fetchData(View v)
    {
        // Skips the request when detached, when a request is already running, or when the cursor
        // is 1.
        if (getContext() == null || loading || cursor == 1)
        {
            return;
        }

        // Set before the loader starts and cleared in every callback path that goes on, so an
        // error does not block later fetches.
        loading = true;

        HistoryLoader loader = new HistoryLoader();
        loader.setCallback(new HistoryLoader.HistoryLoadCallback()
        {
            @Override
            public void onError(int code, String message)
            {
                if(getActivity() == null)
                {
                    return;
                }

                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loading = false;

                        // Only error code 2 shows a dialog; other codes just clear the loading
                        // flag and leave the list as it is.
                        if(code == 2)
                        {
                            MessageDialog dialog = new MessageDialog();
                            dialog.showTitledMessage(getContext(), getResources().getString(R.string.optn_not_allowed_windows),
                                    getResources().getString(R.string.this_functionality_is_not_allowed_windows));
                        }
                    }
                });
            }

            @Override
            public void onLoaded(boolean last,long cursor, JSONArray data)
            {
                if(getContext() == null)
                {
                    return;
                }

                try
                {
                    //no items
                    ArrayList<HistoryItem> list = null;
                    // An empty array gives true for isNull(0), as does a null first element, so
                    // list stays null and displayItems returns without changing the rows; the
                    // cursor is still saved.
                    if (data != null && !data.isNull(0))
                    {
                        list = new ArrayList<>();

                        // Read once per page, before the loop. activeId is the fallback course for
                        // course entries that have no course_id.
                        int activeId = AppUtils.getOrCreateStoredValue(getContext());
                        int languageId = AppUtils.getLanguageId(getContext());

                        //loop in json
                        for(int i=0; i < data.length(); i++)
                        {
                            JSONObject item = data.getJSONObject(i);

                            // Entries that lack date, amount or type are skipped, and so are types
                            // other than 1, 2 and 3, so a page can produce fewer rows than the
                            // array holds.
                            if(item.isNull("date")
                                    || item.isNull("amount")
                                    || item.isNull("type"))
                            {
                                continue;
                            }

                            int itemType = item.getInt("type");
                            long date = item.getLong("date");
                            int amount = item.getInt("amount");

                            //coins purchased
                            int type = item.getInt("type");
                            if(type == 1)
                            {
                                list.add(new HistoryItem(item.getLong("date"),
                                        type,
                                        getContext().getResources().getString(R.string.coins_purchased, AppUtils.formatWithSeparator(item.getInt("amount"), ' ')),
                                        R.drawable.history_coin_icon));
                            }
                            //coins used
                            else if(type == 2)
                            {
                                list.add(new HistoryItem(item.getLong("date"),
                                        type,
                                        getContext().getResources().getString(R.string.coins_used, AppUtils.formatWithSeparator(item.getInt("amount"), ' ')),
                                        R.drawable.coins_icon));
                            }
                            //course
                            else if(type == 3)
                            {
                                // A course entry without course_id takes the stored active value;
                                // if that result is 0 the entry is dropped.
                                int course_id = activeId;
                                if(!item.isNull("course_id"))
                                {
                                    course_id = item.getInt("course_id");
                                }

                                if(course_id != 0)
                                {
                                    // The flag drawable is looked up by the name "flag_" plus the
                                    // id. getIdentifier returns 0 when no drawable has that name.
                                    // The amount here is shown unformatted, unlike the coin rows.
                                    list.add(new HistoryItem(item.getLong("date"),
                                            course_id,
                                            type,
                                            getContext().getResources().getString(R.string.course_started,
                                                    AppUtils.getCourseName(getContext(), course_id, languageId),
                                                    String.valueOf(item.getInt("amount"))),
                                            getContext().getResources().getIdentifier("flag_" + course_id,
                                                    "drawable",  getContext().getPackageName())));
                                }
                            }
                        }

                        // A trailing loading row is added only when the server reports more pages
                        // (not last) and a cursor above 1, which is the same condition the scroll
                        // listener needs before it fetches again.
                        if(cursor > 1 && !last)
                        {
                            list.add(new HistoryItem(0));
                        }
                    }

                    //save new cursor
                    HistoryFragment.this.cursor = cursor;
                    // Cleared only after the cursor is saved, so a scroll event that fires next
                    // sees the new cursor.
                    loading = false;

                    displayItems(v, list);
                }
                catch (JSONException e)
                {
                    loading = false;
                    e.toString();
                }
            }
        });
        loader.load(getContext(), cursor, false);
    }

    public final void displayItems(View v, ArrayList<HistoryItem> list)
    {
        // A null or empty list (for example, a page where every entry was skipped) leaves the
        // current rows in place.
        if(getActivity() == null || list == null || list.isEmpty())
        {
            return;
        }

        //on UI
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                //adapter
                if(adapter != null)
                {
                    adapter.updateItems(list);
                }
                else
                {
                    RecyclerView recyclerView = v.findViewById(R.id.rl);
                    LinearLayoutManager manager = new LinearLayoutManager(getContext());
                    adapter = new HistoryAdapter(getContext(), list);

                    recyclerView.setLayoutManager(manager);
                    recyclerView.setAdapter(adapter);
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                    {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                        {
                            // Read before super so that the position reflects the scroll that just
                            // took place.
                            int currentLastItem = manager.findLastVisibleItemPosition();

                            super.onScrolled(recyclerView, dx, dy);

                            // Compares with the last index of the list passed when the adapter was
                            // created, not the adapter's current contents.
                            if (currentLastItem == list.size() - 1)
                            {
                                if (!loading && cursor > 1)
                                {
                                    fetchData(v);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Shared by the back button and the back key.
     */
    private void exitScreen()
    {
        AppUtils.removeFragment(getActivity(), HistoryFragment.this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.history_layout, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Posts a GameEvent with code 7 to the default bus when the view goes away; onResume posts
        // code 6 when the screen comes back.
        EventBus.getDefault().post(new GameEvent(7));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //post
        EventBus.getDefault().post(new GameEvent(6));

        if (getView() != null)
        {
            // The root view must be focusable in touch mode and hold focus, or its key listener
            // would not get the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Reacts on key release only, so one press calls exitScreen once, and returns
                    // true so the back press goes no further.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        exitScreen();
                        return true;
                    }

                    return false;
                }
            });
        }
    }
}
