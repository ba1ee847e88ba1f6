/*
 * Shows the screen that ends a game round. It fades in a bee animation, a title, a message and a
 * button row one after another, and credits the bees passed in its arguments. The back key and the
 * continue button both post the same GameEvent, built from groupId, topicId and 1. The exit button
 * calls resetGameState on the host activity instead.
 */
package app.listen;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.wpActivity;
import com.google.firebase.perf.metrics.Trace;

import app.media.ScreenTracker;
import app.media.TouchFadeListener;

import app.games.screens.BaseGameFragment;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import app.billing.ProgressCalculator;

import app.animation.FadeAnimator;

import org.greenrobot.eventbus.EventBus;

import com.google.firebase.perf.FirebasePerformance;

import events.GameEvent;

public class EndGameFavoriteFragment extends BaseGameFragment
{
	/**
	 * Bees earned in the round, read from the "localBees" argument. It stays 0 when there are no
	 * arguments or no such key, and then nothing is credited.
	 */
	public int beeCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(ResourceIdsPrimary.fragmentEndGameFavorite, container, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The words screen name is used when groupId is 2; every other group gets the phrases
		// name.
		new ScreenTracker().trackScreen(getActivity(), (groupId == 2) ? "screen_words_end_game" : "screen_phrases_end_game");

		if (getView() == null)
		{
			return;
		}

		// The root view must be focusable and focused, or the key listener below never receives
		// the back key.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only ACTION_UP is handled, so one press posts one event. Returning true consumes
				// the key, so the default back navigation does not also run.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
				{
					EventBus.getDefault().post(new GameEvent(groupId, topicId, 1));

					return true;
				}

				return false;
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Trace trace = FirebasePerformance.startTrace("EndGameFragmentFavorite");

		super.onViewCreated(view, savedInstanceState);

		if (getArguments() != null)
		{
			Bundle arguments = getArguments();

			this.beeCount = arguments.getInt("localBees", 0);
		}

		LottieAnimationView bee = view.findViewById(ResourceIds.beeAnimation);
		TextView title = view.findViewById(ResourceIds.titleText);
		TextView message = view.findViewById(ResourceIds.messageText);
		LinearLayout buttonsHolder = view.findViewById(ResourceIds.buttonsLayout);
		View cont = view.findViewById(ResourceIds.continueButton);
		View exit = view.findViewById(ResourceIds.exitButton);

		// On a restore, such as after rotation, the bees were already credited and the views
		// already shown, so both steps run only on first creation.
		if (savedInstanceState == null)
		{
			// Each fade lasts 250 ms and starts 250 ms after the one before: the bee at 250, the
			// title at 500, the message at 750 and the buttons at 1000.
			new FadeAnimator().fadeIn(bee, 250, 250);
			new FadeAnimator().fadeIn(title, 250, 500);
			new FadeAnimator().fadeIn(message, 250, 750);
			new FadeAnimator().fadeIn(buttonsHolder, 250, 1000);

			if (this.beeCount > 0)
			{
				new ProgressCalculator().addBees(getActivity(), groupId, 0, beeCount);
			}
		}

		new TouchFadeListener(cont, true).setClickFilter(new TouchFadeListener.TouchFilter()
		{
			@Override
			public boolean accept(View widget)
			{
				EventBus.getDefault().post(new GameEvent(groupId, topicId, 1));

				return false;
			}
		});

		new TouchFadeListener(exit, true).setClickFilter(new TouchFadeListener.TouchFilter()
		{
			@Override
			public boolean accept(View widget)
			{
				((wpActivity) activityRef.get()).resetGameState();

				return false;
			}
		});

		trace.stop();
	}
}
