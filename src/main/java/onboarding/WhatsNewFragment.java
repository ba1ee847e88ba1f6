/*
 * Shows release notes in a WebView, assembled from HTML files fetched from Firebase Storage.
 * onViewCreated works out the first version to fetch from the stored build number, updates that
 * number, and calls downloadTemplate. Once the template is saved, downloadVersion fetches one
 * numbered page at a time, each completion starting the next, and appends every page that arrives.
 * renderPage puts the collected HTML into the template and loads it as base64 data. A tap on the
 * close layout, the back key, a failed template download or an empty collection all end in
 * markSeenAndFinish, which removes the fragment and notifies the SplashActivity host.
 */
package onboarding;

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

import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.avi.AVLoadingIndicatorView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

public class WhatsNewFragment extends Fragment
{
    public WebView webView;
    public AVLoadingIndicatorView loadingIndicator;

    /**
     * Accumulates page bodies in download order; renderPage is reached only when it is non-empty.
     */
    public StringBuilder htmlBuilder;

    public final String htmlFolder = "htmls";
    public final String templateFileName = "template.html";
    /**
     * Bucket for FirebaseStorage.getInstance. Files are fetched from under whatsNewPath, with
     * separateAppPrefix inserted when the flag is on.
     */
    public final String storageUrl = "gs://app-resources.example";
    public final String separateAppPrefix = "separate_app/";
    public final String whatsNewPath = "whatsnew/android_v2/";

    /**
     * One more than the stored build number at view creation, and the first version that
     * downloadVersion requests.
     */
    public int currentVersion;

    /**
     * Copy of the resources configuration taken in onCreateView; onDestroyView writes it back so
     * the resources return to that configuration.
     */
    public Configuration originalConfig;

    public WhatsNewFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getContext() != null)
        {
            originalConfig = new Configuration(getContext().getResources().getConfiguration());
        }

        return inflater.inflate(ResourceIdsPrimary.fragment_whats_new, container, false);
    }

    @Override
    public void onDestroyView()
    {
        if (getContext() != null && originalConfig != null)
        {
            getContext().getResources().updateConfiguration(originalConfig, null);
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        RelativeLayout overlay = view.findViewById(ResourceIds.close_layout);
        overlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                markSeenAndFinish();
            }
        });

        webView = view.findViewById(ResourceIds.whats_new_web_view);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // The spinner shown by downloadTemplate stays up until the WebView finishes
                // loading the page.
                loadingIndicator.hide();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }
        });

        loadingIndicator = view.findViewById(ResourceIds.loading_indicator);

        htmlBuilder = new StringBuilder();
        // Read before setWhatsNewBuildNumber runs so the start version comes from the previous
        // stored value, e.g. a stored 1839 gives 1840.
        currentVersion = AppPreferences.getWhatsNewBuildNumber(getActivity()) + 1;

       AppPreferences.setWhatsNewBuildNumber(getActivity());

        downloadTemplate();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The root view takes focus so that its key listener receives the back key.
        if (getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Only the key release is handled, so a single back press closes the screen
                    // once.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        markSeenAndFinish();
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    private void markSeenAndFinish()
    {
        // The fragment is removed first; onWhatsNewClosed is then called on the host, which the
        // cast requires to be a SplashActivity.
        loadingIndicator.hide();

        AppUtils.replaceFragment(getActivity(), this, true);

        if (getActivity() != null)
        {
            ((SplashActivity)getActivity()).onWhatsNewClosed();
        }
    }

    public final void downloadTemplate()
    {
        loadingIndicator.show();

        // The template is saved as template.html in the htmls folder of the app files directory.
        // Success starts the version chain at currentVersion, and failure closes the screen.
        StorageReference storage = FirebaseStorage.getInstance(storageUrl).getReference().child(whatsNewPath + (AppUtils.isFlagEnabled(getActivity()) ? separateAppPrefix : "") + templateFileName);
        String appPath = getActivity().getFilesDir().getAbsolutePath() + "/" + htmlFolder + "/";

        AppUtils.createDirectory(appPath);

        final File file = new File(appPath + "/" + templateFileName);

        storage.getFile(file).addOnCompleteListener(new OnCompleteListener()
        {
            @Override
            public void onComplete(Task task)
            {
                if (task.isSuccessful())
                {
                    downloadVersion(currentVersion);
                }
                else
                {
                    markSeenAndFinish();
                }
            }
        });
    }

    public final void downloadVersion(final int version)
    {
        // Each step checks the activity, so the chain stops without rendering or closing once the
        // activity is gone or finishing.
        if (getActivity() != null && !getActivity().isFinishing())
        {
            StorageReference storage = FirebaseStorage.getInstance(storageUrl).getReference().child(whatsNewPath + (AppUtils.isFlagEnabled(getActivity()) ? separateAppPrefix : "") + version + ".html");
            String appPath = getActivity().getFilesDir().getAbsolutePath() + "/" + htmlFolder + "/";

            AppUtils.createDirectory(appPath);

            final File file = new File(appPath + "/" + version + ".html");

            storage.getFile(file).addOnCompleteListener(new OnCompleteListener()
            {
                @Override
                public void onComplete(Task task)
                {
                    // A failed download is skipped rather than fatal, and the chain still moves
                    // on. For example, a start of 1840 fetches 1840.html and 1841.html, then
                    // renders; a start of 1842 fetches only 1842.html and then stops.
                    if (task.isSuccessful())
                    {
                        htmlBuilder.append(readFile(file.getPath()));
                    }

                    // Continue with the next version up to 1841, then show whatever was collected
                    if (version + 1 <= 1841)
                    {
                        downloadVersion(version + 1);
                    }
                    else
                    {
                        if (htmlBuilder.length() > 0)
                        {
                            renderPage();
                        }
                        else
                        {
                            markSeenAndFinish();
                        }
                    }
                }
            });
        }
    }

    public final void renderPage()
    {
        if (getActivity() != null && !getActivity().isFinishing())
        {
            // String.replace swaps every literal "$1%s" in the template for the collected pages,
            // with no regex or format processing.
            String injectedHTML = readFile(getActivity().getFilesDir().getAbsolutePath() + "/" + htmlFolder + "/" + templateFileName).replace("$1%s", htmlBuilder.toString());
            // Encoded without padding for WebView.loadData with the "base64" encoding; getBytes
            // uses the platform default charset.
            String base64 = Base64.encodeToString(injectedHTML.getBytes(), Base64.NO_PADDING);

            if (webView != null)
            {
                webView.loadData(base64, "text/html", "base64");
            }
        }
    }

    public String readFile(String path)
    {
        // Any failure to open or read yields an empty string, so a missing page adds nothing to
        // the builder.
        try {FileInputStream fin = new FileInputStream(new File(path));
            String result = readStream(fin);
            fin.close();

            return result;
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    public final String readStream(InputStream is)
    {
        try
        {
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null)
            {
                // Each line gets "\n" appended, so line endings become "\n" and non-empty output
                // ends with one.
                sb.append(line).append("\n");
            }
            r.close();
            return sb.toString();
        }
        catch (Exception ex)
        {

        }

        return "";
    }
}
