package app.settings;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;

import app.res2.DrawableIds;
import app.res2.IntegerRes;
import models.UserSettings;

/**
 * Base of the settings screens. A screen reports its page id when it is shown (the id its entries
 * post as the first Sequence value) and closes itself on back. The screens call these under
 * several names; each name below runs the one method of its kind.
 */
public class BaseFragment extends Fragment {

    public View rootView;
    /** The current course's settings, read when the screen attaches. */
    public UserSettings settings, displaySettings;
    /** This screen's page id, posted with every Sequence; the screens read it under four names. */
    public int sectionId, originId, parentScreen, pageIndex;
    /** The device layout (res integer deviceType); 2 opens child screens inside this one. */
    public int mode, deviceType;
    public boolean forceRefresh;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        settings = displaySettings = AppPreferences.getLanguageSettings(context);
        mode = deviceType = context.getResources().getInteger(IntegerRes.deviceType);
    }

    /** The screen with page id is in front: the host shows its bottom menu only for a tab's own screen. */
    public void onPageShown(int id) {
        sectionId = originId = parentScreen = pageIndex = id;
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).applyPendingNavigation();
        }
    }

    /** Back on the screen with page id: it is removed from its container. */
    public void onPageBack(int id) {
        FragmentActivity host = getActivity(); // the removal below detaches this screen from it
        getParentFragmentManager().beginTransaction().remove(this).commitNowAllowingStateLoss();
        if (host instanceof MainActivity) {
            ((MainActivity) host).applyPendingNavigation();
        }
    }

    public void setPageShown(int id) { onPageShown(id); }
    public void openScreen(int id) { onPageShown(id); }
    public void trackScreenOpen(int id) { onPageShown(id); }
    public void trackScreen(int id) { onPageShown(id); }
    public void setPageState(int id) { onPageShown(id); }
    public void updateHeader(int id) { onPageShown(id); }

    public void navigateBack(int id) { onPageBack(id); }
    public void closeScreen(int id) { onPageBack(id); }
    public void trackScreenBack(int id) { onPageBack(id); }
    public void goBack(int id) { onPageBack(id); }
    public void handleBack(int id) { onPageBack(id); }

    /** Icon of the text size entry: the size chosen now. */
    public int getEntryIcon() {
        return AppPreferences.getTextFontDimension(getContext()) == 2 ? DrawableIds.ic_size_big : DrawableIds.ic_size_small;
    }
}
