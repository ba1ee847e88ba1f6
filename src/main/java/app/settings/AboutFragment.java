/*
 * Shows the about screen: the installed app version, plus privacy and terms rows that open web
 * pages in an external viewer. onCreateView inflates the layout, onViewCreated fills and wires it,
 * and onResume takes focus so the back key returns via navigateBack. Page number 7 ties
 * setPageShown and navigateBack to this screen. A screen-view event is logged every time the view
 * is created.
 */
package app.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norvotix.widgets.textview.TextViewCustom;

import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

public class AboutFragment extends BaseFragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(ResourceIdsPrimary.fragment_about, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The root view must be focusable in touch mode and hold focus, or it never receives key
        // events and the listener below would not fire.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_UP avoids navigating twice for one press. Returning
                    // true consumes the release, while the matching key-down returns false and
                    // passes through.
                    if (event.getAction() == KeyEvent.ACTION_UP) if (keyCode == KeyEvent.KEYCODE_BACK) {
                        navigateBack(7);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null) {
            // Setting up the view needs a context, so nothing here runs while the fragment is
            // detached.
            setPageShown(7);
            TextViewCustom v = view.findViewById(ResourceIds.version_text);
            if (v != null) {
                // The version text starts as the format applied to "1.0", so the field is still
                // filled if the package lookup fails.
                String version = getResources().getString(StringIds.version_format, "1.0");
                try {
                    PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    // On success the installed versionName replaces that default in the same
                    // format string.
                    version = getResources().getString(StringIds.version_format, pi.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                v.setText(version);
            }

            LinearLayout lly = view.findViewById(ResourceIds.privacy_layout);
            if (lly != null) {
                TouchFadeListener oListener = new TouchFadeListener(lly, true);
                oListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View view) {
                        try {
                            // Any failure to start the viewer, for example when no app can handle
                            // the intent, is swallowed and the tap does nothing.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/privacyapp")));
                        } catch (Exception ignore) {
                        }
                        return false;
                    }
                });
            }

            lly = view.findViewById(ResourceIds.terms_layout);
            if (lly != null) {
                TouchFadeListener oListener = new TouchFadeListener(lly, true);
                oListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View view) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/termsapp")));
                        } catch (Exception ignore) {
                        }
                        return false;
                    }
                });
            }
        }

        // This runs outside the context check, so the screen is tracked even when the view could
        // not be filled.
        ScreenTracker oScreen = new ScreenTracker();
        oScreen.trackScreen(getActivity(), "screen_more_about");

    }
}
