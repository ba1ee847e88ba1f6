/*
 * Downloads a language-specific HTML page from Firebase Storage and shows it in a full-screen
 * dialog with a WebView. showPage stops early if the activity is finishing or getNetworkType
 * returns 0. Otherwise it copies the current configuration, locks the activity to portrait and
 * builds the dialog. The dialog is shown only once a download URL resolves: first for the page
 * named after the interface language id, then for a fixed fallback page if that lookup fails.
 * Dismissing the dialog, or failing both lookups, restores the saved configuration and hands
 * orientation back to the user. loading tracks that whole span.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.res2.ColorIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.avi.AVLoadingIndicatorView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class HtmlPageDialog {

    public Context context;

    /**
     * True from dialog creation in showPage until dismiss, a page-requested window close or
     * failure of both URL lookups.
     */
    public boolean loading = false;

    public HtmlPageDialog(Context context) {
        this.context = context;
    }

    /**
     * Sets the dialog animation style before showing or dismissing. BadTokenException, thrown when
     * the activity window is no longer valid, is swallowed.
     */
    public void setDialogVisible(boolean visible, Dialog dialog) {
        try {
            if (dialog != null && dialog.getWindow() != null && dialog.getWindow().getDecorView() != null) {
                if (dialog.getWindow() != null) {
                    dialog.getWindow().getAttributes().windowAnimations = ResourceIdsQuaternary.dialogAnimation;
                }

                if (visible) {
                    dialog.show();
                } else {
                    dialog.dismiss();
                }
            }
        } catch (WindowManager.BadTokenException ignored) {

        }
    }

    public void showPage() {

        if (((Activity) context).isFinishing()) {
            return;
        }

        // Returns before the orientation lock and before loading is set, so there is nothing to
        // undo on this path.
        if (AppUtils.getNetworkType(context) == 0) {
            return;
        }

        // Copied before the portrait lock so the listeners can restore the pre-dialog
        // configuration with updateConfiguration.
        final Configuration configuration = new Configuration(context.getResources().getConfiguration());

        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final Dialog dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIdsPrimary.htmlPageDialog);

        loading = true;

        if (dialog.getWindow() != null) {

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            AppUtils.applyWindowColors(dialog.getWindow(), ColorIds.windowBars, ColorIds.windowBars);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    context.getResources().updateConfiguration(configuration, null);
                    loading = false;
                }
            });

            // The "_1" suffix is dropped when the stored course language has a descriptor.
            // Example: interface language 5 resolves "5.html" in that case and "5_1.html"
            // otherwise, and the fallback takes the same suffix.
            String version = "_1";
            StorageReference ref = FirebaseStorage.getInstance("gs://learning-content.example").getReference();

            if (AppUtils.hasDescriptorForLanguage(context, AppUtils.getOrCreateStoredValue(context)))
                version = "";

            // The generic page is loaded when the language-specific one cannot be resolved
            final StorageReference altRef = ref.child("html_pages/oldapp_newapp/16" + version + ".html");
            // altRef is taken from the root reference on the line above, before ref is reassigned
            // to the language child, so both paths hang off the same root.
            ref = ref.child("html_pages/oldapp_newapp/" + AppUtils.getLanguageId(context) + version + ".html");

            final AVLoadingIndicatorView loadingView = dialog.findViewById(ResourceIds.loadingIndicator);
            final WebView webView = dialog.findViewById(ResourceIds.webView);

            // A page script asking to close its window dismisses the dialog, which runs the
            // dismiss listener that restores orientation.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(android.webkit.WebView window) {
                    super.onCloseWindow(window);

                    if (context == null || ((Activity) context).isFinishing()) {
                        return;
                    }

                    loading = false;

                    setDialogVisible(false, dialog);
                }

            });
            // Page scripts run, including any that request a window close through onCloseWindow.
            webView.getSettings().setJavaScriptEnabled(true);
            // The spinner is shown when each page load starts and hidden when it finishes, skipped
            // while the activity is finishing.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {

                    super.onPageFinished(view, url);

                    if (context == null || ((Activity) context).isFinishing()) {
                        return;
                    }

                    loadingView.hide();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    if (context == null || ((Activity) context).isFinishing()) {
                        return;
                    }

                    loadingView.show();
                }
            });

            // The dialog is only made visible inside the success callbacks, so it never appears
            // blank while no URL has resolved.
            ref.getDownloadUrl()
                    .addOnSuccessListener(
                            new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    if (context == null || ((Activity) context).isFinishing()) {
                                        return;
                                    }

                                    setDialogVisible(true, dialog);
                                    webView.loadUrl(uri.toString());
                                }
                            })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            // The fallback page is tried only after the language-specific lookup
                            // fails.
                            altRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    if (context == null || ((Activity) context).isFinishing()) {
                                        return;
                                    }

                                    setDialogVisible(true, dialog);
                                    webView.loadUrl(uri.toString());
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // Cleared before the finishing check so the flag resets even
                                    // when the activity is closing. The dialog was never shown, so
                                    // its dismiss listener would not do this restore.
                                    loading = false;

                                    if (context == null || ((Activity) context).isFinishing()) {
                                        return;
                                    }

                                    context.getResources().updateConfiguration(configuration, null);
                                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                }
                            });
                        }
                    });


            // This listener restores the saved configuration, clears loading and, while the
            // activity is still alive, returns orientation control to the user.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    context.getResources().updateConfiguration(configuration, null);
                    loading = false;

                    if (context == null || ((Activity) context).isFinishing()) {
                        return;
                    }

                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
            });
        }
    }
}
