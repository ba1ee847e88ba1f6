/*
 * Shows a dialog with the placement test difficulty. Tapping its root view calls the callback and
 * then dismisses the dialog, and cancelling it also calls the callback. The constructor creates
 * the Dialog, and showDialog configures that existing instance rather than creating its own. The
 * Refresher from createFactory dismisses any dialog that is showing, puts in a fresh Dialog and
 * shows it without animation.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.PlacementTest;
import app.media.TouchFadeListener;
import app.res2.LayoutIds;
import app.res2.StringIds;
import app.res2.StyleIds;
import app.res2.ViewIds;

public class PointsDialog2 extends BaseDialog {

	private final Context context;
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

	public Refresher createFactory() {
		return new Refresher() {
			@Override
			public void refresh() {
				if (dialog != null && dialog.isShowing()) {
					dismissWithAnimation();
				}
				if (!((Activity) context).isFinishing()) {
					// A fresh Dialog is needed because showDialog fills in whatever instance the
					// field holds.
					dialog = new Dialog(context, StyleIds.AppTheme_Theme5);
					showDialog(false);
				}
			}
		};
	}

	/**
	 * The dialog is made here because showDialog expects the field to be set already.
	 */
	public PointsDialog2(Context context) {
		dialog = new Dialog(context, StyleIds.AppTheme_Theme5);
		this.context = context;
	}

	public void setListener(ActionCallback listener) {
		obtainHolder().listener = listener;
	}

	public void showDialog(boolean isAnim) {
		Activity act = (Activity) context;
		if (act.isFinishing()) return;

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(LayoutIds.dialog_points);

		setupWindow();

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (holder != null && holder.listener != null) {
					holder.listener.onAction();
				}
			}
		});

		final LinearLayout popRoot = dialog.findViewById(ViewIds.pop_root_2);

		new TouchFadeListener(popRoot, true).setClickFilter(new TouchFadeListener.TouchFilter() {
			@Override
			public boolean accept(View v) {
				if (holder != null && holder.listener != null) {
					holder.listener.onAction();
				}
				dismissWithAnimation();
				return false;
			}
		});

		// Read every time the dialog is shown, so a refresh picks up the current difficulty. It is
		// passed to the format string as a decimal string.
		int firstDifficulty = PlacementTest.getInstance(context).getDifficulty();

		TextView difficultyTitle = dialog.findViewById(ViewIds.pop_tv_1);
		difficultyTitle.setText(context.getString(StringIds.txt_placement_difficulty_1, String.valueOf(firstDifficulty)));

		// The refresher passes false, so a rebuilt dialog appears without the entry animation.
		if (isAnim) {
			showWithAnimation();
		} else {
			dialog.show();
		}
	}
}
