/*
 * Shows the account-deletion screen and wires its button to a confirmation dialog built with
 * MessageDialog2. Confirming through the secondary choice closes the screen and, when the host is
 * MainActivity, starts deletion and hides the menu. The primary choice takes no action. The back
 * key and the header both use screen code 21.
 */
package app.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.norvotix.activities.MainActivity;

import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import dialogs.MessageDialog2;

/**
 * Account deletion screen; asks for confirmation in a dialog before proceeding.
 */
public class DeleteAccountFragment extends BaseFragment
{

    public DeleteAccountFragment()
    {
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsPrimary.deleteAccountLayout, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Focus is requested on every resume so the view receives key events. Only the release of
        // the back key is consumed, and it closes screen 21.
        if (getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                    {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            closeScreen(21);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null)
        {
            updateHeader(21);
        }
        View btn = view.findViewById(ResourceIds.deleteAccountButton);
        // The click filter runs on each tap of the button and builds a new dialog every time.
        TouchFadeListener touchFadeListener = new TouchFadeListener(btn, true);
        touchFadeListener.setClickFilter(new TouchFadeListener.TouchFilter()
        {
            @Override
            public boolean accept(View view)
            {
                MessageDialog2 dlg = new MessageDialog2(getActivity());
                dlg.showSimple(getResources().getString(StringIds.deleteAccountTitle),
                        getResources().getString(StringIds.deleteAccountMessage),
                        getResources().getString(StringIds.deleteAccountPositive),
                        getResources().getString(StringIds.deleteAccountNegative),
                        true);
                dlg.setChoiceListener(new MessageDialog2.ChoiceListener()
                {
                    @Override
                    public boolean onPrimary()
                    {
                        // The primary choice takes no account action here.
                        return false;
                    }

                    @Override
                    public boolean onSecondary()
                    {
                        // The screen is closed first (that detaches it, so its host is taken
                        // before). Deletion and hiding the menu run only when the host is MainActivity.
                        FragmentActivity host = getActivity();
                        closeScreen(21);

                        if (host instanceof MainActivity)
                        {
                            ((MainActivity)host).startAccountDeletion();
                            ((MainActivity)host).setMenuVisible(false);
                        }

                        return false;
                    }
                });
                // Returns false on every path, just as both dialog callbacks do.
                return false;
            }
        });

        // Sits outside the context check above, so tracking runs even when the header was not
        // updated.
        new ScreenTracker().trackScreen(getActivity(), "screen_more_delete_account");
    }
}
