/*
 * Shows a full-screen language dialog, but only when AppUtils reports a network type other than 0.
 * Before building the dialog it snapshots the resources configuration, and afterwards it applies
 * that snapshot again. Closing the dialog hides it. Then, unless AppUtils.checkActivityState
 * returns true or the mode is 2, a restart message box appears. The secondary choice of that box
 * posts two EventBus events after one second. dismissDialog closes the current dialog and rebuilds
 * it with the mode from the last call.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.norvotix.utils.AppUtils;

import app.media.TouchFadeListener;
import app.model.Sequence;
import app.res2.ColorIds;
import app.res2.LayoutIds;
import app.res2.StringIds;
import app.res2.StyleIds;
import app.res2.ViewIds;
import org.greenrobot.eventbus.EventBus;
import events.GameEvent;

public class LanguageDialogHelper  {

	private final Context context;
	/**
	 * Created inside showLanguageDialog, so showMessageBox depends on that call having run first.
	 */
	private MessageDialog2 messageBox;
	private Configuration savedConfig;
	private Dialog dialog;
	private int pendingMode;
	private ListenerHolder holder;


	private static class ListenerHolder {
		private ActionCallback listener;
	}

	public interface ActionCallback {
		void onAction();
	}

	private ListenerHolder obtainHolder() {
		if (holder != null) return holder;
		return holder = new ListenerHolder();
	}

	public LanguageDialogHelper(Context context) {
		this.context = context;
	}

	public boolean isDialogShowing() {
		return dialog != null && dialog.isShowing();
	}

	/**
	 * Works as a refresh. It runs only if a dialog was built before, and it always rebuilds the
	 * dialog with pendingMode, even when the old one was not showing.
	 */
	public void dismissDialog() {
		if (context != null && dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			showLanguageDialog(pendingMode);
		}
	}

	private void showMessageBox(Context context) {
		Resources r = context.getResources();

		messageBox.showSimple(
				r.getString(StringIds.txt_lang_restart),
				r.getString(StringIds.txt_lang_restart_desc),
				r.getString(StringIds.txt_lang_restart_backBtn),
				r.getString(StringIds.txt_lang_restart_nextBtn),
				true
		);

		// Only the secondary choice acts. Its events are posted one second later on the thread
		// that handled the tap.
		messageBox.setChoiceListener(new MessageDialog2.ChoiceListener() {
			@Override
			public boolean onPrimary() {
				return false;
			}

			@Override
			public boolean onSecondary() {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						EventBus.getDefault().post(new Sequence(0L, 2, 0, -1));
						EventBus.getDefault().post(new GameEvent(18));
					}
				}, 1000);

				return false;
			}
		});
	}

	public void showDialog(boolean show, Dialog dialog) {

		try {
			// The window animation style is set before both show and dismiss, so both use the
			// language dialog animation.
			if (dialog != null && dialog.getWindow() != null && dialog.getWindow().getDecorView() != null) {
				if (dialog.getWindow() != null) {
					dialog.getWindow().getAttributes().windowAnimations = StyleIds.DialogAnimation_available_languages;
				}

				if (show) {
					dialog.show();
				} else {
					dialog.dismiss();
				}
			}
		} catch (WindowManager.BadTokenException ignored) {
		}
	}

	public void setListener(ActionCallback listener) {
		obtainHolder().listener = listener;
	}

	public void showLanguageDialog(int mode) {
		Activity act = (Activity) context;
		if (act.isFinishing()) return;

		// Stored before the network check, so dismissDialog reuses this mode even when no dialog
		// gets built.
		this.pendingMode = mode;

		// No dialog is built. The configuration saved by an earlier call is applied again instead.
		if (AppUtils.getNetworkType(context) == 0) {
			context.getResources().updateConfiguration(savedConfig, null);
			return;
		}

		// The copy constructor keeps the snapshot separate from later changes to the live
		// configuration.
		savedConfig = new Configuration(context.getResources().getConfiguration());

		dialog = new Dialog(context, StyleIds.AppTheme_Theme5);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(LayoutIds.dialog_language);

		AppUtils.applySystemInsetsPadding(dialog.findViewById(ViewIds.view_mover));

		// All setup, including creating messageBox, happens only when a window exists. Without
		// one, nothing is shown.
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

			AppUtils.applyWindowColors(dialog.getWindow(), ColorIds.m_primaryColor, ColorIds.m_primaryColor);

			final View closeButton = dialog.findViewById(ViewIds.dl_lang_btnClose);

			// Fires on every dismissal, including the close button and dismissDialog.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (holder != null && holder.listener != null) {
						holder.listener.onAction();
					}
				}
			});

			new TouchFadeListener(closeButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
				@Override
				public boolean accept(final View v) {
					showDialog(false, dialog);
					// Mode 2 never shows the restart prompt.
					if (!AppUtils.checkActivityState(context) && mode != 2) {
						showMessageBox(context);
					}

					return false;
				}
			});

			messageBox = new MessageDialog2(context);

			showDialog(true, dialog);
		}

		// Puts back the configuration captured before this dialog was built.
		context.getResources().updateConfiguration(savedConfig, null);
	}
}
