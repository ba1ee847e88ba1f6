/*
 * Shows a paged list of reports for the stored language and project ids, asking ReportManager for
 * one page at a time and loading the next page when the list is scrolled to its end. init seeds
 * the list with a single loading row and calls fetchPage. The page listener stores the reply's
 * pageSize and total, builds PurchaseHistoryItem rows, and then either builds the list (page 1) or
 * passes the rows to the adapter (later pages). The fields page, total, pageSize and loading are
 * shared by the scroll listener, the pull-to-refresh handler and both response callbacks. The back
 * button and back press both go through refreshParent.
 */
package app.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters2.LessonAdapter;
import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.utils.AppUtils;

import dialogs.MessageDialog;

import events.GameEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.models.PurchaseHistoryItem;

// === Класс для отображения всех жалоб ================================================================================
public class ReportAllFragment extends ReportFragment {

    /**
     * Null until setupList gets a non-empty list, and replaced on each such call. Rows for later
     * pages reach it through updateItems.
     */
    public LessonAdapter adapter;
    /**
     * Kept so that onResume can remove the callback it registered before.
     */
    private OnBackPressedCallback backCallback;

    /**
     * Both ids are set in onViewCreated before init runs, and are sent with every page request.
     * languageId is also passed when a report's detail is opened.
     */
    public int languageId = 0;
    public int projectId = 0;

    /**
     * True from the moment fetchPage sends a request until onPageLoaded or onError runs. While it
     * is true, scrolling and pull-to-refresh start nothing.
     */
    public boolean loading = false;
    /**
     * -1 means the total is not yet known. hasPage then allows any page.
     */
    public int total = -1;
    /**
     * Overwritten by the page size returned in each reply.
     */
    public int pageSize = 20;
    /**
     * 1-based. It moves forward before a request and steps back when that request fails.
     */
    public int page = 1;

    // === Переходы в другие фрагменты =================================================================================
    private void refreshParent() {

        // This fragment is passed to AppUtils.showFragment. Then the fragment tagged
        // "rapportItemFragment" is resumed if it is a WordReportFragment; otherwise the one tagged
        // "rapportFragment" is resumed if it is a ReportFragment2. If neither matches, no fragment
        // is resumed.
        AppUtils.showFragment(getActivity(), this);
        if (getActivity() != null) {
            Fragment parentFrag = getActivity().getSupportFragmentManager().findFragmentByTag("rapportItemFragment");
            if (parentFrag instanceof WordReportFragment) {
                parentFrag.onResume();
            } else {
                parentFrag = getActivity().getSupportFragmentManager().findFragmentByTag("rapportFragment");
                if (parentFrag instanceof ReportFragment2) {
                    parentFrag.onResume();
                }
            }
        }

    }

    // === Построение списка жалоб =====================================================================================
    private void setupList(View rootView, ArrayList<PurchaseHistoryItem> items) {
        // With null or empty items nothing is set, so the RecyclerView keeps its previous adapter
        // and rows, such as the loading row from init.
        if (items != null && !items.isEmpty()) {

            RecyclerView recyclerView = rootView.findViewById(ResourceIds.reportList);
            LinearLayoutManager recManager = new LinearLayoutManager(getContext());
            adapter = new LessonAdapter(getContext(), items);

            recyclerView.setLayoutManager(recManager);
            recyclerView.setAdapter(adapter);

            adapter.setListener(new LessonAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position, PurchaseHistoryItem clickedItem) {

                    new ReportManager().openReportDetail(getContext(), languageId, ResourceIds.fragmentContainer, clickedItem);

                }

            });

            // Скролл: подгрузка следующей страницы при достижении конца списка
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    super.onScrolled(recyclerView, dx, dy);

                    // Compares the last visible position with the last index of the list given to
                    // this setupList call. A page is requested only when no request is already
                    // running.
                    int lastItem = recManager.findLastVisibleItemPosition();
                    if (lastItem == items.size() - 1 && !loading) {

                        // The check comes before the increment, so page never moves past the last
                        // page the reply's total allows.
                        if (hasPage(page + 1)) {
                            page++;
                            fetchPage(rootView);
                        }

                    }

                }
            });

        }
    }

    // === Page =======================================================================================================
    public final boolean hasPage(int currentPage) {

        // Example: total 45 and pageSize 20 give ceil(2.25) = 3, so page 3 passes and page 4
        // fails. While total is -1 the first clause accepts every page. A total of 0 gives 0
        // pages, so even page 1 fails.
        int totalPages = (int) Math.ceil((double) total / pageSize);

        return total == -1 || currentPage <= totalPages;

    }

    /**
     * Returns without a request when there is no context, a request is already running, or page is
     * beyond the known total.
     */
    public final void fetchPage(View rootView) {

        hasPage(page);

        if (getContext() == null) {
            return;
        }

        if (loading || !hasPage(page)) {
            return;
        }

        // Set before the request so that scroll events arriving meanwhile cannot start a second
        // one.
        loading = true;

        final SwipeRefreshLayout refreshLayout = rootView.findViewById(ResourceIds.swipeRefresh);

        // A new manager is used for each request. The listener also uses it to work out each row's
        // media type.
        ReportManager manager = new ReportManager();
        manager.setPageListener(new ReportManager.PageListener() {

            @Override
            public void onPageLoaded(int ps, int tp, int tssetsl, JSONArray items) {

                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }

                loading = false;

                // The reply's size and total replace the stored ones, and hasPage uses them for
                // every later check.
                pageSize = ps;
                total = tssetsl;

                try {

                    // isNull(0) is true for an empty array too, so an empty page falls through to
                    // setupList with null.
                    if (items != null && !items.isNull(0)) {

                        ArrayList<PurchaseHistoryItem> itemsArray = new ArrayList<>();

                        for (int i = 0; i < items.length(); i++) {
                            JSONObject reportItem = items.getJSONObject(i);

                            // Rows missing id, status, project or reported are skipped. A missing
                            // "what" or "items" throws instead, which drops the whole page into
                            // the catch.
                            if (reportItem.isNull("id") ||
                                    reportItem.isNull("status") ||
                                    reportItem.isNull("project") ||
                                    reportItem.isNull("reported")) {
                                continue;
                            }

                            int id = reportItem.getInt("id");
                            String status = reportItem.getString("status");
                            String what = reportItem.getString("what");
                            String project = reportItem.getString("project");
                            String reported = reportItem.getString("reported");

                            manager.pickMediaType(reportItem.getJSONArray("items"));

                            // The second constructor argument is always 1.
                            PurchaseHistoryItem itemData = new PurchaseHistoryItem(
                                    reportItem.getInt("id"),
                                    1,
                                    reportItem.getString("project"),
                                    reportItem.getString("reported"),
                                    manager.pickMediaType(reportItem.getJSONArray("items")),
                                    reportItem.getString("status")
                            );

                            itemsArray.add(itemData);

                        }

                        // When another page exists, a PurchaseHistoryItem(0) row goes at the end,
                        // the same row init uses as the progress bar.
                        if (hasPage(page + 1)) {
                            itemsArray.add(new PurchaseHistoryItem(0));
                        }

                        // Page 1 (the first load and pull-to-refresh) builds a new adapter. Later
                        // pages go to the existing adapter through updateItems.
                        if (page == 1) {
                            setupList(rootView, itemsArray);
                        } else {
                            if (adapter != null) {
                                adapter.updateItems(itemsArray);
                            }
                        }

                    } else {

                        setupList(rootView, null);

                    }

                } catch (JSONException ignored) {

                    // On a parse error the previously shown rows stay, and the page counter steps
                    // back so the same page is requested again.
                    if (page > 1) {
                        page--;
                    }
                    AppUtils.showMessage(getContext(), getResources().getString(StringIds.loadError));

                }

            }

            // The page counter steps back so that the next scroll to the end requests the same
            // page again. Code 2 is handled silently.
            @Override
            public void onError(int code, String error) {

                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }

                loading = false;

                if (page > 1) {
                    page--;
                }

                if (code != 2) {
                    AppUtils.showMessage(getContext(), getResources().getString(StringIds.loadError));
                }

            }
        });

        // Sent after the listener is set, so the listener is in place when the reply arrives.
        manager.fetchPage(getContext(), languageId, projectId, page);

    }

    // === Инициализация ============================================================================================
    public final void init(View rootView) {
        if (getContext() == null) {
            return;
        }

        ArrayList<PurchaseHistoryItem> itemsArray = new ArrayList<>();

        // === Progress bar
        itemsArray.add(new PurchaseHistoryItem(0));

        // The one-row list shows the loading row until the page-1 reply replaces the adapter.
        setupList(rootView, itemsArray);

        fetchPage(rootView);

        // The request above is already sent. When getNetworkType returns 0, a notice dialog is
        // shown as well.
        if (AppUtils.getNetworkType(getContext()) == 0) {
            new MessageDialog().showTitledMessage(getContext(),
                    getResources().getString(StringIds.noticeTitle),
                    getResources().getString(StringIds.noticeMessage));
        }

    }

    // === Переопределенные методы фрагмента ==========================================================================
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(ResourceIdsPrimary.reportAllLayout, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        if (getContext() == null) {
            return;
        }

        // Both ids must be read before init, because init's fetchPage sends them.
        languageId = AppUtils.getOrCreateStoredValue(getContext());
        projectId = AppUtils.getLanguageId(getContext());

        init(rootView);

        TextView headerTitle = rootView.findViewById(ResourceIds.headerTitle);
        headerTitle.setText(getResources().getString(StringIds.allReportsTitle));

        View buttonBack = rootView.findViewById(ResourceIds.backButton);
        // The filter calls refreshParent and returns false.
        new TouchFadeListener(buttonBack, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View in) {

                refreshParent();

                return false;
            }

        });

        final SwipeRefreshLayout refreshLayout = rootView.findViewById(ResourceIds.swipeRefresh);
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(ColorIds.refreshColor);
            refreshLayout.setRefreshing(false);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    // A swipe during a running request is ignored. The spinner is cleared when
                    // that request's callback calls setRefreshing(false).
                    if (getContext() == null || loading) {
                        return ;
                    }

                    // Resetting to page 1 makes the response rebuild the list from scratch. total
                    // is cleared so page 1 is always requested.
                    page = 1;
                    total = -1;
                    fetchPage(rootView);

                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Bound to the view lifecycle owner, so the callback is dropped when the view is
        // destroyed. Because onResume is also called directly by other fragments, the previous
        // callback is removed before the new one is registered.
        if (backCallback != null) backCallback.remove();
        // getViewLifecycleOwner requires the view to exist, so direct onResume calls are only
        // valid while it does.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                refreshParent();
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Событие
        org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(7));
    }

}
