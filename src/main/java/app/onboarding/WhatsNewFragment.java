/*
 * Shows a what's-new screen by downloading an HTML template and a run of numbered HTML pages from
 * Firebase Storage into the app's files directory, joining the pages and loading the result into a
 * WebView. onViewCreated computes the first page from the stored build number, stores the new one
 * and calls downloadTemplate; its completion starts downloadPage, which chains itself one page at
 * a time and ends in renderHtml or finishWhatsNew. The close button, the back key and a failed
 * template download all lead to finishWhatsNew, which removes the fragment and notifies the
 * hosting SplashActivity. The resource configuration captured at view creation is put back when
 * the view is destroyed.
 */
package app.onboarding;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import res.Layouts;
import app.res.ViewIds;

import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.GeneralUtils;
import com.norvotix.widgets.avi.AVLoadingIndicatorView;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WhatsNewFragment extends Fragment {

    /**
     * A copy rather than the live object, so later changes to the resources' configuration do not
     * alter the snapshot restored in onDestroyView.
     */
    public Configuration savedConfig;
    public WebView webView;
    public AVLoadingIndicatorView loadingView;
    /**
     * Collects page bodies in download order; shared by the chained downloadPage callbacks and
     * read by renderHtml.
     */
    public StringBuilder htmlBuilder;
    public int pageIndex;

    public final String folderName = "htmls";
    public final String storageUrl = "gs://storage-bucket.example";
    public final String separateAppPrefix = "separate_app/";
    public final String remotePath = "whatsnew/android_v2/";
    public final String templateName = "template.html";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getContext() != null) {
            savedConfig = new Configuration(getContext().getResources().getConfiguration());
        }
        return inflater.inflate(Layouts.whatsNew, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The close button finishes this screen.
        ((RelativeLayout) view.findViewById(ViewIds.closeButton)).setOnClickListener(v -> finishWhatsNew());

        // Hide the loading indicator once the page has finished loading.
        webView = (WebView) view.findViewById(ViewIds.whatsNewWebView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingView.hide();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        loadingView = (AVLoadingIndicatorView) view.findViewById(ViewIds.loadingIndicator);

        htmlBuilder = new StringBuilder();
        // Read before setWhatsNewBuildNumber runs, so paging starts one past the number stored
        // before this visit.
        pageIndex = AppPreferences.getWhatsNewBuildNumber(getActivity()) + 1;

        // Called unconditionally before any download, so the stored number changes even if every
        // download later fails.
        AppPreferences.setWhatsNewBuildNumber(getActivity());

        downloadTemplate();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The view has to be focusable and focused, otherwise the key listener below never
            // receives the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of back is consumed here; returning true stops that event
                    // from going further.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        finishWhatsNew();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        if (getContext() != null && savedConfig != null) {
            // Restores the configuration copied in onCreateView onto the shared resources before
            // the view goes away.
            getContext().getResources().updateConfiguration(savedConfig, null);
        }
        super.onDestroyView();
    }

    // Download the HTML template. On success, start fetching update pages.
    public final void downloadTemplate() {
        // Stays visible until the WebView finishes loading or finishWhatsNew hides it.
        loadingView.show();

        // The path is remotePath, then separateAppPrefix only when GeneralUtils.isSeparateApp is
        // true, then the template name.
        StorageReference storageRef = FirebaseStorage.getInstance(storageUrl).getReference()
                .child(remotePath + (GeneralUtils.isSeparateApp(getActivity()) ? separateAppPrefix : "") + templateName);

        // The folder is created first so getFile has a parent directory to write into.
        String filesDir = getActivity().getFilesDir().getAbsolutePath() + "/" + folderName + "/";
        GeneralUtils.createDirectory(filesDir);

        final File localFile = new File(filesDir + "/" + templateName);

        // A failed template download ends the screen without requesting any page.
        storageRef.getFile(localFile).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                downloadPage(pageIndex);
            } else {
                finishWhatsNew();
            }
        });
    }

    // Download a single update page recursively, then render when finished.
    public final void downloadPage(final int page) {
        // Checked on every step because each call comes from an async completion; once the
        // activity is gone or finishing, the chain stops without rendering or finishing.
        if (getActivity() == null || getActivity().isFinishing()) return;

        StorageReference storageRef = FirebaseStorage.getInstance(storageUrl).getReference()
                .child(remotePath + (GeneralUtils.isSeparateApp(getActivity()) ? separateAppPrefix : "") + page + ".html");

        String filesDir = getActivity().getFilesDir().getAbsolutePath() + "/" + folderName + "/";
        GeneralUtils.createDirectory(filesDir);

        final File localFile = new File(filesDir + "/" + page + ".html");

        storageRef.getFile(localFile).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // A failed page adds nothing, and the chain still moves on to the next number.
                htmlBuilder.append(readFile(localFile.getPath()));
            }
            // The chain runs until page 1778 has been tried, whatever the earlier results;
            // starting at 1776 it requests 1776, 1777 and 1778, then renders if any of them
            // succeeded, otherwise closes.
            if (page + 1 <= 1778) {
                downloadPage(page + 1);
            } else if (htmlBuilder.length() > 0) {
                renderHtml();
            } else {
                finishWhatsNew();
            }
        });
    }

    // Render the template and page content in the WebView.
    public final void renderHtml() {
        if (getActivity() == null || getActivity().isFinishing()) return;

        String filesDir = getActivity().getFilesDir().getAbsolutePath() + "/" + folderName;
        String template = readFile(filesDir + "/" + templateName);
        // String.replace swaps every literal occurrence of the marker in the template for the
        // joined pages.
        String html = template.replace("$1%s", htmlBuilder.toString());
        String encoded = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);

        if (webView != null) {
            // The "base64" encoding argument tells loadData to decode the data before parsing it
            // as HTML.
            webView.loadData(encoded, "text/html", "base64");
        }
    }

    // Remove this screen and let the splash activity continue.
    private void finishWhatsNew() {
        // Requires onViewCreated to have assigned loadingView.
        loadingView.hide();
        // The fragment is removed before the callback runs, and the cast requires the host to be a
        // SplashActivity.
        GeneralUtils.removeFragment(getActivity(), this, true);
        if (getActivity() != null) {
            ((SplashActivity) getActivity()).onWhatsNewClosed();
        }
    }

    /**
     * Any failure, such as a missing file, yields an empty string, which downloadPage appends as
     * nothing and renderHtml would use as an empty template.
     */
    public String readFile(String filePath) {
        try {
            File file = new File(filePath);
            FileInputStream inputStream = new FileInputStream(file);
            String content = readStream(inputStream);
            inputStream.close();
            return content;
        } catch (Exception x) {
            return "";
        }
    }

    /**
     * Reads line by line and appends a newline after each line, so line endings become a single
     * newline and the text always ends with one; any exception discards the partial text and
     * returns an empty string.
     */
    public final String readStream(InputStream inputStream) {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line).append('\n');
            }
            r.close();
            return total.toString();
        } catch (Exception ex) {
            return "";
        }
    }
}
