/*
 * Shows the status history of one submitted report and lets the user pull to reload it.
 * onViewCreated takes the report item and its detail JSON from the arguments and draws them
 * through showDetail. A refresh calls fetchReport, which draws the fresh response and writes it
 * back into the arguments under "reportDetail". showDetail builds one row per status entry and,
 * for approved entries, a list that parseItems builds from the same JSON. mIsLoading stops a
 * second fetch from starting while one is running, and leaving refreshes the fragment tagged
 * "ReportDetailFragment".
 */
package app.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;
import java.util.Locale;

import app.media.TouchFadeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.res2.ColorIds;
import app.res2.R;
import app.res2.StringIds;

import compat.ColorUtils;

import app.adapters2.FeedbackAdapter;

import app.models.FeedbackItem;
import app.models.PurchaseHistoryItem;

public class ReportHistoryFragment extends ReportFragment {

    /**
     * True from the start of fetchReport until either listener method runs; while it is set,
     * further refreshes are ignored.
     */
    private boolean mIsLoading = false;
    /**
     * Set in onViewCreated once a context exists; showDetail builds no history rows while it is
     * null.
     */
    private LayoutInflater mInflater;
    private OnBackPressedCallback backCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_history_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each time the view is destroyed, the callback held by callbackHolder, when one is set,
        // receives onAction.
        if (callbackHolder != null) {
            ReportFragment.OnActionListener cb = callbackHolder.callback;
            if (cb != null) {
                cb.onAction();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume replaces the callback tied to the view lifecycle; it goes when the view is
        // destroyed.
        OnBackPressedDispatcher dispatcher = requireActivity().getOnBackPressedDispatcher();
        if (backCallback != null) backCallback.remove();
        dispatcher.addCallback(
                getViewLifecycleOwner(),
                backCallback = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        handleBackPress();
                    }
                });
    }

    private void setLoading(boolean value) {
        mIsLoading = value;
    }

    private void reloadReport(View parentView, int reportId) {
        fetchReport(parentView, reportId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a context, arguments or a report item, the screen stays as inflated, with no
        // header text, rows or refresh listener.
        if (getContext() == null) return;

        mInflater = LayoutInflater.from(getContext());

        if (getArguments() == null) return;

        PurchaseHistoryItem item =
                (PurchaseHistoryItem) getArguments().getSerializable("ReportAllData");
        if (item == null) return;

        // Detail JSON from the arguments, where fetchReport also stores each usable response; it
        // is drawn straight away, before any fetch.
        final String incomeDetailInfo = getArguments().getString("reportDetail");
        // The report id is captured here and reused for every later refresh.
        final int reportId = item.id;

        TextViewCustom tvTitle = view.findViewById(R.id.trHeader);
        TextViewCustom tvSubTitle = view.findViewById(R.id.trSubHeader);
        tvTitle.setText(getResources().getString(StringIds.reportHistoryTitle));
        tvSubTitle.setText(item.title);


        View titleBack = view.findViewById(R.id.btnMenuBack);
        TouchFadeListener fadeListener = new TouchFadeListener(titleBack, true);
        // The header back button runs the same handling as the system back press.
        fadeListener.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                handleBackPress();
                return false;
            }
        });

        showDetail(view, incomeDetailInfo);
        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.reportRefreshLayout);
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(ColorIds.refreshIndicator);
            // The indicator starts hidden; each pull runs reloadReport, and fetchReport hides the
            // indicator again in both of its outcomes.
            refreshLayout.setRefreshing(false);
            refreshLayout
                    .setOnRefreshListener(
                            new SwipeRefreshLayout.OnRefreshListener() {
                                @Override
                                public void onRefresh() {
                                    reloadReport(view, reportId);
                                }
                            });
        }
    }

    /**
     * System back and the header back button only refresh the parent; there is no discard check on
     * this screen.
     */
    private void handleBackPress() {
        refreshParentFragment();
    }

    /**
     * Calls onResume directly on the fragment tagged "ReportDetailFragment" when it is a
     * ReportDetailFragment; a missing tag or another type leaves it untouched.
     */
    private void refreshParentFragment() {
        AppUtils.showFragment(getActivity(), this);

        if (getActivity() != null) {
            Fragment fr =
                    getActivity()
                            .getSupportFragmentManager()
                            .findFragmentByTag("ReportDetailFragment");

            if (fr instanceof ReportDetailFragment) {
                fr.onResume();
            }
        }
    }

    private void fetchReport(final View parentView, int reportId) {
        // Ignores the request while a fetch is pending, so overlapping pulls produce one request;
        // mIsLoading is cleared in both onDetailLoaded and onError.
        if (getContext() == null || mIsLoading) return;

        setLoading(true);

        final SwipeRefreshLayout refreshLayout = parentView.findViewById(R.id.reportRefreshLayout);
        ReportManager manager = new ReportManager();
        manager.setDetailListener(
                new ReportManager.DetailListener() {
                    @Override
                    public void onDetailLoaded(JSONObject response) {
                        // The indicator and loading flag are reset before the response is checked,
                        // so a bad response still allows another pull.
                        if (refreshLayout != null) refreshLayout.setRefreshing(false);
                        setLoading(false);

                        // A usable response needs both "report" and "status_history"; it then
                        // replaces the rows and becomes the stored "reportDetail", so a recreated
                        // view draws it instead of the older JSON.
                        if (response != null && !response.isNull("report") && !response.isNull("status_history")) {
                            showDetail(parentView, response.toString());
                            if (getArguments() != null) {
                                getArguments().putString("reportDetail", response.toString());
                            }
                        } else if (getContext() != null) {
                            AppUtils.showMessage(getContext(), getResources().getString(StringIds.reportLoadError));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (refreshLayout != null) refreshLayout.setRefreshing(false);
                        setLoading(false);

                        // Error code 2 ends quietly; every other code shows the load error while the
                        // screen is still attached.
                        if (errorCode != 2 && getContext() != null) {
                            AppUtils.showMessage(
                                    getContext(), getResources().getString(StringIds.reportLoadError));
                        }
                    }
                });

        manager.fetchDetail(getContext(), AppUtils.getOrCreateStoredValue(getContext()), reportId);
    }

    /**
     * Reads root.report.items into FeedbackItem rows: entries without a non-null "status" are
     * skipped, the suggestion shown is "approved_value", and the comment is "value" when present,
     * else "comment". A JSON error stops parsing and returns the rows built so far.
     */
    private ArrayList<FeedbackItem> parseItems(String json) {
        ArrayList<FeedbackItem> list = new ArrayList<>();

        ReportManager manager = new ReportManager();
        try {
            JSONObject root = new JSONObject(json);

            if (!root.isNull("report")) {
                JSONObject report = root.getJSONObject("report");
                JSONArray items = report.getJSONArray("items");

                if (items.length() > 0) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject obj = items.getJSONObject(i);

                        if (obj != null && !obj.isNull("status")) {
                            String type = obj.getString("type");
                            String status = obj.getString("status");
                            String reported = obj.getString("approved_value");
                            String comment = !obj.isNull("value") ? obj.getString("value") : obj.getString("comment");

                            // The type key is shown as a label from ReportManager.getTypeLabel.
                            FeedbackItem item = new FeedbackItem(manager.getTypeLabel(getContext(), type), reported, comment, status);
                            list.add(item);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Do nothing
        }

        return list;
    }

    /**
     * Redraws the whole history from a detail JSON: status icons from the top-level "status", then
     * one row per entry of status_history after ReportManager filters and sorts it.
     */
    private void showDetail(View parentView, String json) {
        if (getContext() == null) return;

        // A JSON error ends drawing where it happened; rows already added stay on screen and the
        // rest are skipped.
        try {
            ReportManager manager = new ReportManager();

            JSONObject object = new JSONObject(json);
            JSONArray arrayHistory = manager.filterAndSortReports(object.getJSONArray("status_history"));

            String currentStatus = object.getString("status");
            updateStatusIcons(parentView, currentStatus);


            if (mInflater != null) {
                LinearLayout layout = parentView.findViewById(R.id.historyContainer);
                // Cleared first so a refresh replaces the rows instead of adding to them.
                layout.removeAllViews();

                for (int i = 0; i < arrayHistory.length(); i++) {
                    JSONObject rowObj = arrayHistory.getJSONObject(i);

                    String status = rowObj.getString("status");

                    View rowView = mInflater.inflate(R.layout.report_detail_history_row, layout, false);
                    layout.addView(rowView);

                    ImageView imgStatus = rowView.findViewById(R.id.detailHistoryStatusIcon);
                    TextViewCustom tvState = rowView.findViewById(R.id.detailHistoryStateTxt);
                    TextViewCustom tvResult = rowView.findViewById(R.id.detailHistoryResultTxt);
                    TextViewCustom tvDate = rowView.findViewById(R.id.detailHistoryDateTxt);
                    RecyclerView incomeRecycler = rowView.findViewById(R.id.recyclerTypes);
                    View line = rowView.findViewById(R.id.statusIconLine);

                    tvState.setText(manager.getStatusText(getContext(), status));
                    tvDate.setText(AppUtils.formatDateWithLocale(rowObj.getLong("createdAt"), Locale.ENGLISH, "dd.MM.yyyy"));

                    imgStatus.setImageResource(manager.getStatusIcon(status));

                    // Only final states show a result text: APPROVED uses the approved color,
                    // COMPLETED its own color, and REJECTED and GPT_REJECTED share the rejected
                    // color; every other state hides the text.
                    if (status.equalsIgnoreCase("APPROVED")
                            || status.equalsIgnoreCase("REJECTED")
                            || status.equalsIgnoreCase("GPT_REJECTED")
                            || status.equalsIgnoreCase("COMPLETED")) {
                        tvResult.setVisibility(View.VISIBLE);

                        tvResult.setText(manager.getStatusLabel(getContext(), status));

                        int reason;
                        if (status.equalsIgnoreCase("COMPLETED")) {
                            reason = ColorIds.statusCompleted;
                        } else {
                            reason = status.equalsIgnoreCase("APPROVED") ? ColorIds.statusApproved
                                    : ColorIds.statusRejected;
                        }

                        tvResult.setTextColor(ColorUtils.getColor(getContext(), reason));
                    } else {
                        tvResult.setVisibility(View.GONE);
                    }


                    // The connector line is hidden on the last row; with three entries, rows 0 and
                    // 1 show it and row 2 does not.
                    if (i == arrayHistory.length() - 1) {
                        line.setVisibility(View.GONE);
                    } else {
                        line.setVisibility(View.VISIBLE);
                    }

                    // Each APPROVED row gets a list parsed from the whole detail JSON, so every
                    // approved row shows the same report items.
                    if (status.equalsIgnoreCase("APPROVED")) {
                        incomeRecycler.setLayoutManager(new LinearLayoutManager(this.getContext()));
                        FeedbackAdapter feedbackAdapter = new FeedbackAdapter(this.getContext(), parseItems(json));
                        incomeRecycler.setAdapter(feedbackAdapter);
                    }
                }
            }
        } catch (JSONException e) {
            //do nothing
        }
    }
}
