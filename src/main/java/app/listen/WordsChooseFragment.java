/*
 * Runs a two-option quiz: the current word and one wrong word fill the two answer slots, and
 * randomIndex (0 first, 1 second) marks the correct slot. onViewCreated either restores
 * wrongWords, answerGame and randomIndex from saved state or builds fresh wrong words, then
 * setupViews fills the texts, backgrounds and click handlers. Three paths can end the round: a
 * correct tap, the listen-again button, or an IntValue event of 1 from the bus. Each path checks
 * and clears answerEnabled before calling recordResult, so only the first of them saves a result.
 */
package app.listen;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Random;

import app.media.IntValue;
import app.media.PlacementTest;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;

import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import app.games.screens.BaseGameFragment;

import app.quiz.WordChoiceBuilder;

import app.challenge.ChallengeManager;

import compat.ColorUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.google.firebase.perf.FirebasePerformance;

import app.model.WordEntry2;
import app.model.WrongWordsHolder;

public class WordsChooseFragment extends BaseGameFragment
{

	/**
	 * Result code passed to saveAnswer and estimateDelay. It starts at 1, a wrong tap or
	 * revealAnswer sets it to 0, and the listen-again button sets it to 2 unless it is already 0.
	 */
	public int answerGame = 1;
	/**
	 * In modes 11 and 14 this is never randomized and keeps its default 0, so the correct answer
	 * always sits in the first slot there.
	 */
	public int randomIndex;
	public TextViewCustom firstText;
	public TextViewCustom secondText;
	public LinearLayout firstLayout;
	public LinearLayout secondLayout;

	/**
	 * Holds WordEntry2 items; each use casts element 0 and checks the size first.
	 */
	public ArrayList wrongWords;

	private void revealAnswer()
	{
		// If a tap or the listen-again button has already ended the round, the event is ignored,
		// so the result is not recorded twice.
		if (!answerEnabled)
		{
			return;
		}

		answerEnabled = false;

		showAnswerTexts(AppUtils.isSimilarLanguage(getContext()), firstLayout, secondLayout);

		// A forced reveal counts as a failure, even if nothing was tapped before.
		answerGame = 0;

		setAnswerState(0);

		((wpActivity) activityRef.get()).playAnswerSound(1);

		recordResult();
	}

	private void setupViews(View root)
	{
		// Without a context or a current word, the fields firstText, secondText and the layouts
		// stay unset, and the click handlers are never bound.
		if (getContext() == null || currentWord == null)
		{
			return;
		}

		boolean isSP = AppUtils.isSimilarLanguage(getContext());

		ImageViewer imageViewer = root.findViewById(ResourceIds.imageViewer);
		TextViewCustom headerText = root.findViewById(ResourceIds.translationText);
		firstText = root.findViewById(ResourceIds.firstAnswerText);
		secondText = root.findViewById(ResourceIds.secondAnswerText);
		ImageView playBtn = root.findViewById(ResourceIds.listenAgainButton);
		playBtn.setBackground(ColorUtils.getDrawable(getContext(), getButtonBackground(0)));

		imageViewer.loadImage((gameMode != 10), groupId, topicId, currentWord.getImageName(), currentWord.getMediaType() == 1 ? 500L : 0L);
		// In the isSP case the header is left blank, so the translation does not give away the
		// answer.
		headerText.setText(isSP ? "" : AppUtils.getTranslationOf(currentWord));
		firstLayout = root.findViewById(ResourceIds.firstAnswerLayout);
		secondLayout = root.findViewById(ResourceIds.secondAnswerLayout);

		int bkg = DrawableIds.answerBackground;

		String font = "";

		// The distractor is always the first entry of wrongWords. Both branches read it
		// only after a size check.
		if (randomIndex == 0)
		{
			if (languageSettings.getAlphabetType() == 1 && currentWord.getScriptText() != null)
			{
				// The correct option shows its script text and, unless isSP is set or the group is
				// 3, its full name in brackets in the button color. The wrong option uses
				// getPresentationTranslation by its id in place of the full name.
				firstText.setText(AppUtils.htmlToSpanned(cleanAnswerText(currentWord.getScriptText()) + ((!isSP && groupId != 3) ? ("<font color=" + AppUtils.getButtonColor(getContext()) + ">  (" + cleanAnswerText(AppUtils.getFullName(currentWord)) + ") </font>") : "")));
				if (wrongWords != null && wrongWords.size() > 0)
				{
					secondText.setText(AppUtils.htmlToSpanned(cleanAnswerText(((WordEntry2) wrongWords.get(0)).getScriptText()) + ((!isSP && groupId != 3) ? ("<font color=" + AppUtils.getButtonColor(getContext()) + ">  (" + cleanAnswerText(AppUtils.getPresentationTranslation(getContext(), groupId, ((WordEntry2) wrongWords.get(0)).getId())) + ") </font>") : font)));
				}
			}
			else
			{
				firstText.setText(cleanAnswerText(AppUtils.getFullName(currentWord)));

				if (wrongWords != null && wrongWords.size() > 0)
				{
					secondText.setText(cleanAnswerText(AppUtils.getPresentationTranslation(getContext(), groupId, ((WordEntry2) wrongWords.get(0)).getId())));
				}
			}

			// The tag goes on whichever text view holds the correct answer.
			firstText.setTag("test_correct_choose");
		}
		else
		{
			if (languageSettings.getAlphabetType() == 1 && currentWord.getScriptText() != null)
			{
				if (wrongWords != null && wrongWords.size() > 0)
				{
					firstText.setText(AppUtils.htmlToSpanned(cleanAnswerText(((WordEntry2) wrongWords.get(0)).getScriptText()) + ((!isSP && groupId != 3) ? ("<font color=" + AppUtils.getButtonColor(getContext()) + ">  (" + cleanAnswerText(AppUtils.getPresentationTranslation(getContext(), groupId, ((WordEntry2) wrongWords.get(0)).getId())) + ") </font>") : font)));
				}
				secondText.setText(AppUtils.htmlToSpanned(cleanAnswerText(currentWord.getScriptText()) + ((!isSP && groupId != 3) ? ("<font color=" + AppUtils.getButtonColor(getContext()) + ">  (" + cleanAnswerText(AppUtils.getFullName(currentWord)) + ") </font>") : font)));
			}
			else
			{
				if (wrongWords != null && wrongWords.size() > 0)
				{
					firstText.setText(cleanAnswerText(AppUtils.getPresentationTranslation(getContext(), groupId, ((WordEntry2) wrongWords.get(0)).getId())));
				}

				secondText.setText(cleanAnswerText(AppUtils.getFullName(currentWord)));
			}

			secondText.setTag("test_correct_choose");
		}

		// After a failed answer the wrong option keeps the wrong background.
		firstLayout.setBackground(ColorUtils.getDrawable(getContext(), (answerGame != 0 || randomIndex != 1) ? bkg : DrawableIds.wrongAnswerBackground));
		// Example: after a restore with answerGame 0 and randomIndex 0, the first layout stays
		// plain and this one turns wrong. With answerGame 1 or 2, both layouts stay plain.
		secondLayout.setBackground(ColorUtils.getDrawable(getContext(), (answerGame != 0 || randomIndex != 0) ? bkg : DrawableIds.wrongAnswerBackground));

		bindAnswerClick(firstLayout, firstText, randomIndex == 0);
		bindAnswerClick(secondLayout, secondText, randomIndex == 1);

		// This value is used only as the argument to canReplayAudio.
		int limit = (groupId == 2) ? 208 : 302;

		if (gameMode == 11 || gameMode == 14)
		{
			playBtn.setVisibility(View.GONE);
		}
		else
		{
			new TouchFadeListener(playBtn, true).setClickFilter(new TouchFadeListener.TouchFilter()
			{
				@Override
				public boolean accept(View widget)
				{
					// If the round has ended or canReplayAudio refuses, the tap does nothing.
					// Otherwise it reveals the correct slot and records the result.
					if (answerEnabled && canReplayAudio(limit))
					{
						answerEnabled = false;
						showAnswerTexts(isSP, firstLayout, secondLayout);

						// An earlier wrong tap keeps 0, so using this button afterwards does not
						// hide the failure.
						answerGame = answerGame != 0 ? 2 : answerGame;

						setAnswerState(2);

						((wpActivity) activityRef.get()).playAnswerSound(1);

						recordResult();
					}

					return false;
				}
			});
		}

		if (gameMode != 11 && gameMode != 14)
		{
			// The layout of the correct slot is handed over, chosen by randomIndex.
			scheduleAudio(randomIndex == 0 ? firstLayout : secondLayout, headerText, true);
		}
	}

	private void recordResult()
	{
		// The answerGame saved here must be final before this call, which is why every caller sets
		// it first.
		saveAnswer(sessionId, topicId, currentWord.getWordId(), answerGame);

		// The returned duration feeds estimateDelay, together with the answer text and answerGame,
		// to time showGameResult.
		long duration = ((wpActivity) activityRef.get()).playWordAudio(groupId, currentWord.getAudioId(), false, 500L).getDuration();

		showGameResult(AppUtils.estimateDelay(getContext(), duration, currentWord.getAnswerText(), answerGame));
	}

	public final void bindAnswerClick(LinearLayout layout, TextViewCustom answerText, boolean isFirst)
	{
		new TouchFadeListener(layout, true).setClickFilter(new TouchFadeListener.TouchFilter()
		{
			@Override
			public boolean accept(View widget)
			{
				// A slot counts as correct when its text contains or equals, ignoring case, the
				// cleaned answer text.
				final boolean isCorrectAnswer = (answerText.getText().toString().contains(cleanAnswerText(currentWord.getAnswerText())) || answerText.getText().toString().equalsIgnoreCase(cleanAnswerText(currentWord.getAnswerText())));

				if (answerEnabled)
				{
					// isFirst is true for the slot that randomIndex marks as correct, so that slot
					// is accepted even if the text match fails.
					if (isCorrectAnswer || isFirst)
					{
						((wpActivity) activityRef.get()).playAnswerSound(1);

						setAnswerBackground(layout, DrawableIds.correctAnswerBackground);
						answerEnabled = false;

						if (languageSettings.getAlphabetType() == 1 && currentWord.getScriptText() != null)
						{
							answerText.setText(AppUtils.htmlToSpanned(currentWord.getScriptText() + ((!AppUtils.isSimilarLanguage(getContext()) && groupId != 3) ? ("<font color=" + AppUtils.getButtonColor(getContext()) + ">  (" + AppUtils.getFullName(currentWord) + ") </font>") : "")));
						}
						else
						{
							answerText.setText(AppUtils.getFullName(currentWord));
						}

						setAnswerState(1);

						recordResult();
					}
					else
					{
						((wpActivity) activityRef.get()).playAnswerSound(0);

						// answerEnabled stays true after a wrong tap, so the player can still pick
						// the other slot. That later correct tap then records answerGame 0.
						answerGame = 0;

						setAnswerBackground(layout, DrawableIds.wrongAnswerBackground);
					}
				}

				return false;
			}
		});
	}

	public final void showAnswerTexts(boolean isSP, LinearLayout firstLayout, LinearLayout secondLayout)
	{
		String font = "";

		if (randomIndex == 0)
		{
			if (languageSettings.getAlphabetType() == 1 && currentWord.getScriptText() != null)
			{
				firstText.setText(AppUtils.htmlToSpanned(currentWord.getScriptText() + ((!isSP && groupId != 3) ? ("<font color=" + AppUtils.getButtonColor(getContext()) + ">  (" + AppUtils.getFullName(currentWord) + ") </font>") : font)));
			}
			else
			{
				firstText.setText(AppUtils.getFullName(currentWord));
			}
		}
		else
		{
			if (languageSettings.getAlphabetType() == 1 && currentWord.getScriptText() != null)
			{
				secondText.setText(AppUtils.htmlToSpanned(currentWord.getScriptText() + ((!isSP && groupId != 3) ? ("<font color=" + AppUtils.getButtonColor(getContext()) + ">  (" + AppUtils.getFullName(currentWord) + ") </font>") : font)));
			}
			else
			{
				secondText.setText(AppUtils.getFullName(currentWord));
			}

			// Only the parameter is rebound, not the field, so the correct background goes to the
			// second slot when randomIndex is 1.
			firstLayout = secondLayout;
		}

		setAnswerBackground(firstLayout, DrawableIds.correctAnswerBackground);

		answerEnabled = false;
	}

	// Removes a leading and a trailing sign listed for the answer's language.
	public final String stripAffixes(final Context context, final int group, final int alpha, final int primaryLang, final int fallbackLang, String answer)
	{
		// A null answer becomes an empty string, so callers can pass missing texts without
		// checking.
		if (answer == null)
		{
			return "";
		}

		int languageId = alpha == 1 ? primaryLang : fallbackLang;

		// Group 2 and answers shorter than two characters are returned unchanged. At most one
		// character is removed from each end.
		if (group != 2 && answer.length() >= 2)
		{
			ArrayList list = AppUtils.loadEndSigns(context, languageId);

			if (list.size() > 0)
			{
				if (list.contains(answer.substring(0, 1)))
				{
					answer = answer.substring(1);
				}

				// The end is checked on the already shortened text. If "!" is in the loaded list,
				// "!!" becomes "" and "Go!" becomes "Go".
				if (list.contains(answer.substring(answer.length() - 1)))
				{
					answer = answer.substring(0, answer.length() - 1);
				}
			}
		}

		return answer;
	}

	public final String cleanAnswerText(String answer)
	{
		return stripAffixes(getContext(), groupId, languageSettings.getAlphabetType(), primaryLanguageId, secondaryLanguageId, answer);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(ResourceIdsPrimary.fragmentChooseWords, container, false);

		// Languages for which isSpecialLanguage is true lay the whole screen out right to left.
		if (AppUtils.isSpecialLanguage(getActivity(), AppUtils.getLanguageId(getActivity())))
		{
			view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// EventBus throws if the same subscriber is registered twice, so registration is checked
		// first.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	@Override
	public void onStop()
	{
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(IntValue event)
	{
		// Only the value 1 triggers the reveal; null events and any other value are ignored.
		if (event != null && event.getValue() == 1)
		{
			revealAnswer();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		new ScreenTracker().trackScreen(getActivity(), (groupId == 2) ? "screen_words_choose_word_game" : "screen_phrases_choose_phrase_game");

		if (getView() == null)
		{
			return;
		}

		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
				{
					handleBackPressed();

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

		// wrongWords is wrapped in a holder so it can be stored as a Serializable. These keys must
		// match the ones read in onViewCreated.
		outState.putSerializable("listWrongWords", new WrongWordsHolder(wrongWords));
		outState.putInt("AnswerGame", answerGame);
		outState.putInt("indexRandom", randomIndex);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Trace trace = FirebasePerformance.startTrace("ChooseWP_WordsGamesFragment");

		super.onViewCreated(view, savedInstanceState);

		if (getContext() == null)
		{
			// The trace is stopped before this early return, so no trace is left running.
			trace.stop();
			return;
		}

		if (savedInstanceState != null)
		{
			WrongWordsHolder holder = (WrongWordsHolder) savedInstanceState.getSerializable("listWrongWords");

			if (holder != null)
			{
				this.wrongWords = holder.getWords();
			}

			this.answerGame = savedInstanceState.getInt("AnswerGame");
			this.randomIndex = savedInstanceState.getInt("indexRandom");
		}
		else
		{
			// Mode 11 draws one random word id from the placement test, and mode 14 takes the
			// challenge words. Any other mode builds wrong words from the current word's topic,
			// level and lesson.
			if (this.gameMode == 11)
			{
				this.wrongWords = new WordChoiceBuilder(getContext(), this.groupId, this.primaryLanguageId, this.secondaryLanguageId).loadPresentations(PlacementTest.getInstance(getContext()).getRandomWordIds(this.groupId, 1, -1));

			}
			else if (this.gameMode == 14)
			{
				this.wrongWords = new WordChoiceBuilder(getContext(), this.groupId, this.primaryLanguageId, this.secondaryLanguageId).loadPresentations(
						ChallengeManager.getInstance(getContext()).getChallengeWords());
			}
			else
			{
				this.wrongWords = new WordChoiceBuilder(getContext(), this.groupId, this.primaryLanguageId, this.secondaryLanguageId).buildWrongWords(topicId, levelId, lessonId, gameMode, filterMode, currentWord.getWordId(), currentWord.getSubtopicId(), currentWord.getLevel(), 1);

				// nextInt(2) yields 0 or 1, placing the correct answer in the first or second
				// slot.
				this.randomIndex = new Random().nextInt(2);
			}
		}

		setupViews(view);

		trace.stop();
	}
}
