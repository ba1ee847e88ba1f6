/*
 * Shows one report's items and status. It takes the PurchaseHistoryItem from the arguments and
 * either draws a report JSON string that was also passed in, or asks ReportManager for the detail.
 * The reply is turned into a string and given to showStatus, which fills the status text, the
 * icons and the link to the history screen. The same string goes to parseItems, which builds
 * LessonItem rows for an ExerciseAdapter. The first reply builds the list; later replies from
 * pull-to-refresh keep the adapter and replace its rows. Back navigation resumes the fragment
 * tagged "ReportAllFragment", and destroying the view runs callbackHolder's action.
 */
package app.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters2.ExerciseAdapter;
import app.media.TouchFadeListener;
import app.res2.AnimIds;
import app.res2.ColorIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.models.LessonItem;
import app.models.PurchaseHistoryItem;

// === Фрагмент экрана жалоб =======================================================================================
public class ReportDetailFragment extends ReportFragment {

    /**
     * Null until setupReportList runs. fetchReport uses a non-null adapter as the sign to replace
     * rows rather than build the list.
     */
    public ExerciseAdapter adapter;
    private OnBackPressedCallback backCallback;

    /**
     * Set while a detail request is running, so a second swipe cannot start another one.
     */
    public boolean loading = false;

    // === Переходы в другие фрагменты =================================================================================
    private void refreshParent() {

        // This fragment is passed to AppUtils.showFragment. Then the fragment tagged
        // "ReportAllFragment" has its onResume called directly, if it is a ReportAllFragment.
        AppUtils.showFragment(getActivity(), this);
        if (getActivity() != null) {
            Fragment parentFrag = getActivity().getSupportFragmentManager().findFragmentByTag("ReportAllFragment");
            if (parentFrag instanceof ReportAllFragment) {
                parentFrag.onResume();
            }
        }

    }

    // === Подтягиваем детали ==========================================================================================

    public final void fetchReport(View rootView, int languageId, PurchaseHistoryItem data) {

        // A swipe made while loading is dropped. The running request's callback stops the spinner.
        if (getContext() == null || loading) {
            return;
        }

        loading = true;

        final SwipeRefreshLayout refreshLayout = rootView.findViewById(ResourceIds.swipeRefresh);

        ReportManager manager = new ReportManager();
        manager.setDetailListener(new ReportManager.DetailListener() {

            @Override
            public void onDetailLoaded(JSONObject resp) {

                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }

                loading = false;

                // Left before the answer came: there is no screen to draw on or show the error over.
                if (getContext() == null) {
                    return;
                }

                // The reply needs non-null "report" and "status_history" keys. Otherwise an error
                // message is shown and the screen stays as it was.
                if (resp == null || resp.isNull("report") || resp.isNull("status_history")) {

                    AppUtils.showMessage(getContext(), getResources().getString(StringIds.loadError));

                    return;
                }

                // === Если адаптер уже есть, только данные меняем, иначе строим лист =========================
                if (adapter != null) {

                    // Both methods take the reply as a string and parse it again themselves.
                    showStatus(rootView, data, resp.toString());
                    adapter.replaceItems(parseItems(resp.toString()));

                } else {

                    setupReportList(rootView, data, resp.toString());
                }

            }

            @Override
            public void onError(int code, String error) {

                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }

                loading = false;

                // Code 2 shows no message. The context check covers a reply that arrives after the
                // fragment has left.
                if (code != 2 && getContext() != null) {
                    AppUtils.showMessage(getContext(), getResources().getString(StringIds.loadError));
                }
            }

        });

        // The request is keyed by the report's id from the list row.
        manager.fetchDetail(getContext(), languageId, data.id);

    }

    // === Разбор элементов жалобы =====================================================================================
    public final ArrayList<LessonItem> parseItems(String report) {

        // Returns an empty list when project, report, report.items or either id key is missing, or
        // when items is empty. Because rows are added as they are read, a JSON error partway
        // through returns the rows read so far.
        ArrayList<LessonItem> items = new ArrayList<>();
        JSONArray reportItems;

        try {

            JSONObject jsonObject = new JSONObject(report);

            if (jsonObject.isNull("project") || jsonObject.isNull("report")) {
                return items;
            }

            int appLanguageLocked = -1;
            int languageId = -1;

            // Both ids are read with getInt, so a missing key throws, and the list stays empty.
            appLanguageLocked = jsonObject.getInt("reported_language_id");
            languageId = jsonObject.getInt("db_id");

            String projectType = "undefined";
            if (jsonObject.getString("project").equalsIgnoreCase("alphabet")) {
                projectType = "alphabet";
            } else if (jsonObject.getString("project").equalsIgnoreCase("words")) {
                projectType = "words";
            }

            JSONObject reportData = jsonObject.getJSONObject("report");

            if (reportData.isNull("items")) {
                return items;
            }

            reportItems = reportData.getJSONArray("items");

            if (reportItems.length() <= 0) {
                return items;
            }

            ReportManager manager = new ReportManager();

            for (int i = 0; i < reportItems.length(); i++) {

                JSONObject elem = reportItems.getJSONObject(i);

                if (elem != null) {

                    // type is required. A null reported becomes an empty string, while value and
                    // comment stay null. Every row shares the same two ids.
                    items.add(new LessonItem(
                            appLanguageLocked,
                            languageId,
                            manager.getTypeLabel(getContext(), elem.getString("type")),
                            elem.getString("type"),
                            elem.isNull("reported") ? "" : elem.getString("reported"),
                            elem.isNull("value") ? null : elem.getString("value"),
                            elem.isNull("comment") ? null : elem.getString("comment")
                    ));

                }

            }

        } catch (JSONException ignored) {

            ignored.getMessage();

        }

        return items;
    }

    // === Построение списка обычных данных ============================================================================
    public final void setupReportList(View rootView, PurchaseHistoryItem data, String report) {

        // The status is drawn before the list, from the same report string.
        showStatus(rootView, data, report);

        // Список
        RecyclerView recyclerView = rootView.findViewById(ResourceIds.reportList);
        LinearLayoutManager recManager = new LinearLayoutManager(getContext());

        // Each call creates a new adapter, which replaces any adapter set before.
        // The adapter's mode is the study type the report was written for: 1 alphabet, 2 words, 3 sentences.
        adapter = new ExerciseAdapter(getContext(), "alphabet".equalsIgnoreCase(data.project) ? 1 : "words".equalsIgnoreCase(data.project) ? 2 : 3, parseItems(report));

        recyclerView.setLayoutManager(recManager);
        recyclerView.setAdapter(adapter);

    }

    /**
     * If "status" is missing or the string does not parse, status stays empty and is passed on as
     * it is.
     */
    public final void showStatus(View rootView, PurchaseHistoryItem data, String report) {

        if (getContext() == null) {
            return;
        }

        String status = "";

        try {

            status = (new JSONObject(report)).getString("status");

        } catch (JSONException ignored) {


        }

        // Ссылка на историю изменений
        View linkStatus = rootView.findViewById(ResourceIds.statusLink);

        // Текст статуса
        TextViewCustom titleView = rootView.findViewById(ResourceIds.statusTitle);
        // The label comes from ReportManager for the status string.
        titleView.setText((new ReportManager()).getStatusText(getContext(), status));

        updateStatusIcons(rootView, status);

        // Обработчик тача
        new TouchFadeListener(linkStatus).setClickListener(new TouchFadeListener.ClickListener() {
            @Override
            public void onClick(View in) {

                try {

                    // The history fragment gets the list row and the raw report under the same
                    // keys this fragment reads.
                    Bundle args = new Bundle();
                    args.putSerializable("ReportAllData", data);
                    args.putString("reportDetail", report);

                    ReportHistoryFragment frag = new ReportHistoryFragment();
                    frag.setArguments(args);

                    // A context that is neither type fails the cast. The catch below absorbs it,
                    // so the tap does nothing.
                    final AppCompatActivity activity = (getContext() instanceof AbstractActivity) ?
                            (AbstractActivity) getContext() : (MainActivity) getContext();
                    final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

                    // The enter and exit animations are picked by the layout direction of the
                    // current language.
                    transaction.setCustomAnimations(AppUtils.isRtlLanguage(getContext()) ? AnimIds.enterRtl : AnimIds.enterLtr, AppUtils.isRtlLanguage(getContext()) ? AnimIds.exitRtl : AnimIds.exitLtr);
                    // add keeps this fragment underneath the history fragment instead of replacing
                    // it.
                    transaction.add(ResourceIds.fragmentContainer, frag, "ReportStatusFragment").commit();

                    // Колбэк, обновляет данные текущего фрагмента
                    frag.setActionCallback(new OnActionListener() {
                        @Override
                        public void onAction() {

                            // Called directly, this re-runs onResume, which replaces the back
                            // callback.
                            onResume();

                        }
                    });

                } catch (Exception ignored) { }

            }
        });

    }

    // === Переопределенные методы фрагмента ===========================================================================
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the view.
        return inflater.inflate(ResourceIdsPrimary.reportDetailLayout, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Without a context or arguments, the view stays empty and no handlers are set.
        if (getContext() == null || getArguments() == null) {
            return;
        }

        // The row passed from the list screen; without it nothing is drawn.
        PurchaseHistoryItem data = (PurchaseHistoryItem) getArguments().getSerializable("ReportAllData");

        if (data == null) {
            return;
        }

        final int languageId = AppUtils.getOrCreateStoredValue(getContext());
        // When isFromServer is true, the report JSON comes from the "reportDetail" argument and no
        // request is made for the first draw.
        final boolean isFromServer = getArguments().getBoolean("isFromServer", false);
        final String reportDetail = getArguments().getString("reportDetail");

        TextViewCustom headerTitle = rootView.findViewById(ResourceIds.headerTitle);
        TextViewCustom wordTitle = rootView.findViewById(ResourceIds.wordTitle);
        ImageView pageTitleIcon = rootView.findViewById(ResourceIds.pageTitleIcon);

        // Ключ в заголовок хэдера и в ~мелкое поле
        headerTitle.setText(getResources().getString(StringIds.reportDetailTitle));
        // The small title line shows the report row's title.
        wordTitle.setText(data.title);

        // Обработчик тача
        View buttonBack = rootView.findViewById(ResourceIds.backButton);
        new TouchFadeListener(buttonBack, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View in) {

                // Returns false after refreshParent has run.
                refreshParent();

                return false;
            }
        });

        // Either branch builds the list once. Later swipes reuse the adapter that was built.
        if (isFromServer) {

            setupReportList(rootView, data, reportDetail);

        } else {

            fetchReport(rootView, languageId, data);

        }

        // refresh
        final SwipeRefreshLayout refreshLayout = rootView.findViewById(ResourceIds.swipeRefresh);
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(ColorIds.refreshColor);
            refreshLayout.setRefreshing(false);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    // A swipe always asks the server, even when the first content came from the
                    // arguments. The reply then replaces the adapter's rows.
                    fetchReport(rootView, languageId, data);

                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Bound to the view lifecycle owner, so the callback is removed when the view is
        // destroyed. Each direct onResume call replaces the previous one.
        if (backCallback != null) backCallback.remove();
        // getViewLifecycleOwner requires the view to exist, so this holds only while it does.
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

        // Колбэк для внешних фрагментов
        if (callbackHolder != null && callbackHolder.callback != null){
            // Runs each time the view is destroyed, but only if both the holder and its callback
            // are set.
            callbackHolder.callback.onAction();
        }
    }

}
