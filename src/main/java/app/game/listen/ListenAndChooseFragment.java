/*
 * Runs one listen-and-choose round: the current word's sound plays, and the user taps one of up to
 * four picture chips. One chip holds the current word and the others hold up to three distractor
 * words. On a fresh start, onViewCreated loads candidate words, filters and shuffles them into
 * gameItems, and waits for layout. It then sizes the chips, attaches the adapter and layout
 * manager, and starts a looping image animation. Taps, the "don't know" button and a type-1
 * GameEvent all end in bindChip, which marks the chip and reports to the hosting activity.
 * answerGame carries the round's outcome and is saved with the item lists across state saves.
 */
package app.game.listen;

import com.google.firebase.perf.FirebasePerformance;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import adapters.ChipsAdapter;

import app.misc.ClickHandler;
import events.GameEvent;
import app.misc.WordDatabase;
import app.res.IntResourceIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ViewIds;

import basegame.BaseGameFragment;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import app.model.GameItem;
import app.model.GameDataList;
import androidx.core.content.ContextCompat;
import loaders.WordLoader;
import words.WordItem;
import app.model.WrongWordsHolder;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment that presents a game where the user listens to a word and picks the matching one among the shown items.
 */
public class ListenAndChooseFragment extends BaseGameFragment {

    /**
     * Used to store wrong words
     */
    public ArrayList<WordItem> wrongWords;

    /**
     * List of words to show
     */
    public ArrayList<GameItem> gameItems;

    /**
     * Root view of the fragment
     */
    public View rootView;

    /**
     * The viewers recycler view
     */
    public RecyclerView recyclerView;

    /**
     * Determines when a view is destroyed
     */
    public boolean viewDestroyed;

    /**
     * Counts the items skipped in a row because they have no animation
     */
    public int animationSkips = 0;

    /**
     * holds answer status
     */
    public int answerGame = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Cleared on each new view so that the animation chain in playAnimationAt may run again
        // after a view is recreated.
        viewDestroyed = false;
        View someView = inflater.inflate(LayoutIds.fragment_capital_pron, container, false);
        // Languages flagged as special get a right-to-left layout for the whole fragment view.
        if (AppUtils.isSpecialLanguage(getActivity(), AppUtils.getLanguageId(getActivity())))
            someView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return someView;
    }

    @Override
    public void onDestroyView() {
        // Set before the view is torn down so that pending animation callbacks see it and stop the
        // chain instead of touching dead views.
        viewDestroyed = true;
        super.onDestroyView();
    }

    /**
     * Handles the clicks on the chips items
     *
     * @param imgViewer ImageViewer Object that show the image
     * @param text      TextViewCustom that show the text
     * @param position  Integer Position of the item
     */
    public final void bindChip(final ImageViewer imgViewer, final TextViewCustom text, final int position) {
        // Reveals one chip. The correct branch ends the round and saves progress, while the wrong
        // branch only marks the chip and lets the user keep trying.
        if (getContext() == null || null == imgViewer || null == text)
            return;

        // Pins the text view to its current measured height before its text is replaced, so longer
        // text cannot change the chip's height. A height of 0, as before layout, is left alone.
        final int height = text.getHeight();
        if (height > 0) text.setHeight(height);

        boolean isCorrect = isCorrectAnswer(getContext(), currentWord.getId(), gameItems.get(position).getId());

        if (isCorrect) {
            // In display mode 1, a word with alt text shows that alt text. For language 2 the
            // plain text is also appended in parentheses in the highlight colour, parsed as HTML.
            if (gameSettings.getDisplayMode() == 1 && gameItems.get(position).getAltText() != null)
                text.setText(AppUtils.htmlToSpanned(gameItems.get(position).getAltText() + (languageId == 2 ? "<font color=" + AppUtils.getHighlightColor(getContext()) + ">   (" + gameItems.get(position).getText() + ") </font>" : "")));
            else text.setText(gameItems.get(position).getText());

            imgViewer.playAnimation(topicId, 3, gameItems.get(position).getImage(), false);
            // Clearing isClickable makes the chip listener, the "don't know" button and the reveal
            // event ignore all further input for this round.
            isClickable = false;
            // After an earlier wrong tap (answerGame 0) the result passed is 1. Otherwise
            // answerGame is passed unchanged, while submitProgress still saves the stored
            // answerGame.
            setAnswerResult(answerGame == 0 ? 1 : answerGame);

            ((wpActivity) activityRef.get()).setAnswerState(1);
            submitProgress();

        } else {
            if (gameSettings.getDisplayMode() == 1 && gameItems.get(position).getAltText() != null)
                text.setText(AppUtils.htmlToSpanned(gameItems.get(position).getAltText() + (languageId == 2 ? "<font color=" + AppUtils.getHighlightColor(getContext()) + ">   (" + gameItems.get(position).getText() + ") </font>" : "")));
            else text.setText(gameItems.get(position).getText());
            // One wrong tap marks the whole round as failed, even if the user later finds the
            // right chip.
            answerGame = 0;

            ((wpActivity) activityRef.get()).setAnswerState(0);
            // The wrong-answer animation plays only on the first wrong tap of each chip, because
            // canAnimate is cleared right after.
            if (gameItems.get(position).canAnimate()) {
                imgViewer.playAnimation(topicId, 4, gameItems.get(position).getImage(), false);
                gameItems.get(position).setCanAnimate(false);
            }
        }

        // Both branches end here, so every revealed chip gets the correct or wrong background.
        text.setBackground(ContextCompat.getDrawable(getContext(), isCorrect ? ResourceIds.correctAnswerBackground : ResourceIds.wrongAnswerBackground));
    }

    /**
     * Highlight the position that represents the correct answer
     */
    public final void highlightMatchingChip() {
        // Needs exactly four laid-out children. If fewer than three distractors were found there
        // are fewer chips, and nothing is revealed.
        if (getContext() == null || null == recyclerView || recyclerView.getChildCount() != 4)
            return;

        // The same index i is used for gameItems and for the RecyclerView child, which relies on
        // children being laid out in adapter order.
        for (int i = 0; i < gameItems.size(); i++)
            if (gameItems.get(i).getId() == currentWord.getId()) {
                final TextViewCustom text = (TextViewCustom) recyclerView.getChildAt(i).findViewById(ViewIds.item_text);
                final ImageViewer imgViewer = (ImageViewer) recyclerView.getChildAt(i).findViewById(ViewIds.item_image);
                // Going through bindChip with the correct position reveals it and also submits
                // progress. After a reveal event that progress carries answerGame 0, and after
                // "don't know" it carries 2.
                bindChip(imgViewer, text, i);
                break;
            }
    }

    /**
     * Method that show one by one a picture with animation
     *
     * @param position position of the image to animate
     */
    public final void playAnimationAt(final int position) {
        new StringBuilder().append(currentWord.getTitle()).append(" ").append(viewDestroyed).append(" ").append(gameItems.size()).append(" ")
                .append(position).append(" ").append(animationSkips);

        // Cycles through the four images in turn. animationSkips stops the cycle once four items
        // in a row had nothing to animate. From position 0 with no animations, the skips reach 1,
        // 2, 3 and 4 at calls 1, 2, 3 and 0, and that last call fails this check.
        if (!viewDestroyed && this.gameItems != null && gameItems.size() == 4 && animationSkips < 4 && null != recyclerView && recyclerView.getChildCount() == 4) {

            final ImageViewer imgViewer = recyclerView.getChildAt(position).findViewById(ViewIds.item_image);

            if (null == imgViewer) return;

            int duration = 0;

            if (imgViewer.getAnimationDrawable() != null) {
                // Each animation runs for three times the length that AppUtils computes for its
                // drawable.
                duration = AppUtils.getAnimationDuration(imgViewer.getAnimationDrawable()) * 3;
            }

            if (duration > 0) {
                imgViewer.getAnimationDrawable().start();

                final int delay = duration;

                // The Handler takes the calling thread's looper. playAnimationAt is first reached
                // from a layout listener, so the delayed step runs on the main thread.
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed((new Runnable() {
                    @Override
                    public void run() {
                        // Stops the chain once the view is gone, so no destroyed ImageViewer is
                        // touched.
                        if (viewDestroyed) return;
                        new StringBuilder().append("onAnimationEnd: ").append(position).append(" ").append(delay);
                        // After the animation, the chip goes back to its still image; the first
                        // argument is false only for game type 10.
                        imgViewer.showImage(gameType != 10, languageId, topicId, gameItems.get(position).getImage());
                        // A played animation resets the skip counter, so only consecutive items
                        // without animation can end the cycle.
                        animationSkips = 0;

                        // Wraps to position 0 after the last item, so the animation loops until
                        // the view is destroyed.
                        if (position + 1 >= gameItems.size()) playAnimationAt(0);
                        else playAnimationAt(position + 1);
                    }
                }), duration);
            } else {
                // Items without an animation or with zero duration are passed over at once, with
                // no delay.
                animationSkips++;

                int newPos = position + 1;

                if (newPos >= gameItems.size()) playAnimationAt(0);
                else playAnimationAt(newPos);
            }
        }
    }

    /**
     * EventBus delivers this on the main thread, so the chip views can be changed directly.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
        // Only events of type 1 trigger the reveal; other types and null are ignored.
        if (event != null && event.getType() == 1)
            resetAnswerState();

    }

    private void resetAnswerState() {
        // Runs only while the round is still open, so a reveal after an answer changes nothing.
        if (isClickable) {
            isClickable = false;
            // A forced reveal counts as a failed answer, like a wrong tap.
            answerGame = 0;

            highlightMatchingChip();
        }
    }

    /**
     * Highlights the image of the correct answer
     */
    private void updateHighlights(boolean forceAnimation) {
        // Looks for the chip that holds the current word and passes its image to highlightImage
        // with forceAnimation.
        if (getContext() == null)
            return;

        for (int i = 0; i < gameItems.size(); i++) {
            // Requires four laid-out chips, like the other view lookups here.
            if (gameItems.get(i).getId() == currentWord.getId() && null != recyclerView && recyclerView.getChildCount() == 4) {
                final ImageViewer imgViewer = (ImageViewer) recyclerView.getChildAt(i).findViewById(ViewIds.item_image);
                highlightImage(imgViewer, currentWord.getId(), forceAnimation);
                break;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The view must be focusable and focused to receive key events, so the back key
            // reaches the listener below.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacting on ACTION_UP only keeps one back press from being handled twice, on
                    // down and on up. Returning true consumes the key.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handleBackPress();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item lists are saved so that the same distractors in the same shuffled order come
        // back when the view is restored.
        outState.putSerializable("listWrongWords", new WrongWordsHolder(wrongWords));
        outState.putSerializable("listGameData", new GameDataList(gameItems));
        outState.putInt("AnswerGame", answerGame);
    }

    /**
     * Submit the progress
     */
    private void submitProgress() {
        // Stores the outcome held in answerGame for the current word under this game and topic.
        saveProgress(gameId, topicId, currentWord.getId(), answerGame);
        // The score update gets a delay that AppUtils estimates from the word's text and the
        // answer result.
        updateScore(AppUtils.estimateDelay(getContext(), 0, currentWord.getText(), answerGame));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A Firebase Performance trace times view setup; it is stopped on both exits of this
        // method.
        Trace myTrace = FirebasePerformance.startTrace("ListenAndChooseFragment");// Trace created
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        final int srcApproved = ResourceIds.speakerButtonBackground;
        final int srcDenied = ResourceIds.slowSpeakerButtonBackground;



        if (getContext() == null) {
            // Without a context the trace is still stopped before returning early, and no views
            // are bound.
            myTrace.stop();
            return;
        }

        final ImageView btnSpeaker = rootView.findViewById(ViewIds.mike_btn);
        btnSpeaker.setBackground(ContextCompat.getDrawable(getContext(), srcApproved));
        final ImageView btnSlow = rootView.findViewById(ViewIds.slow_mike_btn);
        btnSlow.setBackground(ContextCompat.getDrawable(getContext(), srcDenied));
        final ImageView btnDontKnow = (ImageView) rootView.findViewById(ViewIds.dont_know_img);
        btnDontKnow.setBackground(ContextCompat.getDrawable(getContext(), getDontKnowIcon(1)));

        recyclerView = rootView.findViewById(ViewIds.recycler_view);

        // Both speaker buttons replay the current word's sound; the third argument is true only
        // for the slow button.
        final ClickHandler clickHandlerNormal = new ClickHandler(btnSpeaker, true);
        clickHandlerNormal.setTapCallback(new ClickHandler.TapCallback() {
            @Override
            public boolean onTap(View view) {
                ((wpActivity) activityRef.get()).playWordSound(languageId, currentWord.getSoundId(), false, 0);
                return false;
            }

        });

        final ClickHandler clickHandlerSlow = new ClickHandler(btnSlow, true);
        clickHandlerSlow.setTapCallback(new ClickHandler.TapCallback() {
            @Override
            public boolean onTap(View view) {
                ((wpActivity) activityRef.get()).playWordSound(languageId, currentWord.getSoundId(), true, 0);
                return false;
            }
        });

        // Game type 11 has no "don't know" button. Its words also come from a different source and
        // it skips the hint highlight.
        if (gameType == 11)
            btnDontKnow.setVisibility(View.GONE);
		else {
            final ClickHandler clickHandlerDontKnow = new ClickHandler(btnDontKnow, true);
            clickHandlerDontKnow.setTapCallback(new ClickHandler.TapCallback() {
                @Override
                public boolean onTap(View view) {
                    // Acts only while the round is open and the base class allows action 214.
                    if (isClickable && isActionAllowed(214)) {
                        isClickable = false;

                        // "Don't know" records 2, unless an earlier wrong tap already set
                        // answerGame to 0, which is kept.
                        answerGame = answerGame == 0 ? 0 : 2;

                        highlightMatchingChip();
                    }
                    return false;
                }
            });
        }

        // On restore, the saved lists and answer state are reused, so no new words are loaded and
        // the sound is not replayed.
        if (savedInstanceState != null) {
            final WrongWordsHolder wrongWordsHolder = (WrongWordsHolder) savedInstanceState.getSerializable("listWrongWords");
            if (wrongWordsHolder != null) wrongWords = wrongWordsHolder.getList();

            final GameDataList gameRightHolder = (GameDataList) savedInstanceState.getSerializable("listGameData");
            if (gameRightHolder != null) gameItems = gameRightHolder.getList();

            isClickable = savedInstanceState.getBoolean("isClickable");
            answerGame = savedInstanceState.getInt("AnswerGame");
        } else {
            // Game type 11 takes 10 words of the language from the word database. The other types
            // ask WordLoader for 10 words tied to the current topic, lesson, stage and word.
            if (gameType == 11)
                wrongWords = (new WordLoader(getContext(), languageId, wordFilter, wordOrder).loadWords(WordDatabase.getInstance(getContext()).getWords(languageId, 10, -1)));
			else
                wrongWords = (new WordLoader(getContext(), languageId, wordFilter, wordOrder).loadGameWords(topicId, subtopicId, lessonId, gameType, stageId, currentWord.getId(), currentWord.getLevel(), currentWord.getGroup(), 10));

            final ArrayList<WordItem> finalList = new ArrayList<>();


            final boolean hasTags = currentWord.getTag() != null && !currentWord.getTag().isEmpty();
            final boolean hasType = currentWord.getType() != null && !currentWord.getType().isEmpty();

            for (WordItem tempObject : wrongWords) {
                // Keeps candidates whose text differs from the current word. Both words must also
                // have a non-empty category, and the categories must differ.
                if (!currentWord.getText().equalsIgnoreCase(tempObject.getText()) && currentWord.getCategory() != null && !currentWord.getCategory().isEmpty() &&
                        tempObject.getCategory() != null && !tempObject.getCategory().isEmpty() && !currentWord.getCategory().equalsIgnoreCase(tempObject.getCategory())) {
                    // When the current word has a tag, candidates with the same tag are dropped.
                    // Otherwise, if it has a type, candidates of the same type are dropped.
                    // Candidates with no tag or type always stay.
                    if (hasTags) {
                        final String tagTemp = AppUtils.getWordTag(getContext(), languageId, tempObject.getId());
                        if (tagTemp != null && !tagTemp.isEmpty()) {
                            if (!currentWord.getTag().equalsIgnoreCase(tagTemp))
                                finalList.add(tempObject);
                        } else finalList.add(tempObject);

                    } else if (hasType) {
                        final String type = tempObject.getType();
                        if (type != null && !type.isEmpty()) {
                            if (!currentWord.getType().equalsIgnoreCase(type))
                                finalList.add(tempObject);

                        } else finalList.add(tempObject);
                    } else
                        finalList.add(tempObject);
                }

            }

            // The filtered list is used only when at least three words survive, and then only its
            // first three. With, say, two survivors, the unfiltered loaded list stays and its
            // first three words are used.
            if (finalList.size() > 2) wrongWords = new ArrayList(finalList.subList(0, 3));

            new StringBuilder().append(wrongWords.size()).append(" ");

            gameItems = new ArrayList<>();

            // The current word always becomes a chip, with its text, detail and image taken from
            // the word itself.
            gameItems.add(new GameItem(currentWord.getId(), AppUtils.getWordText(currentWord), AppUtils.getWordDetail(currentWord), currentWord.getType(), currentWord.getImage(), true));
            // Adds up to three distractors using their translation text. A shorter list gives
            // fewer than four chips, and then the four-child checks skip reveal, hints and
            // animation.
            for (int i = 0; i < 3; i++) {
                if (wrongWords.size() > i) {
                    final int wordId = wrongWords.get(i).getId();
                    gameItems.add(new GameItem(wordId, AppUtils.getWordTranslationText(getContext(), languageId, wordId), AppUtils.getWordDetailById(getContext(), languageId, wordId), wrongWords.get(i).getType(), wrongWords.get(i).getImage(), true));
                }
            }
            // Shuffled so that the correct chip is not always first.
            Collections.shuffle(gameItems);

            ((wpActivity) activityRef.get()).playWordSound(languageId, currentWord.getSoundId(), false, 1000);
        }

        final View chipHeader = rootView.findViewById(ViewIds.chip_header);
        final View chipBottom = rootView.findViewById(ViewIds.chip_bottom);

        // Chip sizes depend on measured views, so setup waits for the first layout pass. The
        // listener removes itself at once so it runs a single time.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getContext() != null) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Portrait orientation, or the tablet config flag set to 1, gives 2 chips per
                    // row; otherwise 4.
                    final int oriantationChip = (orientation == Configuration.ORIENTATION_PORTRAIT || getResources().getInteger(IntResourceIds.tabletConfig) == 1) ? 2 : 4;

                    final int width = recyclerView.getMeasuredWidth();
                    // In portrait the bottom area's height is taken from the header's height.
                    int height = chipHeader.getMeasuredHeight() - ((orientation == Configuration.ORIENTATION_PORTRAIT) ? chipBottom.getMeasuredHeight() : 0);
                    final float sizeRatio = languageId == 2 ? 0.7f : 0.6f;
                    final float ratio = languageId == 2 ? (10f / 7f) : (5f / 3f);

                    // number of chips in a row and the width factor of a chip
                    int chipsPerRow = 4;
                    float widthFactor = 0.7f;

                    // Tablets not in landscape take the computed row count but keep the 0.7
                    // factor. Tablets in landscape keep four per row with the language factor, and
                    // phones take both.
                    if (AppUtils.isTablet(getContext())) {
                        if (orientation != Configuration.ORIENTATION_LANDSCAPE) chipsPerRow = oriantationChip;
                        else widthFactor = sizeRatio;
                    } else {
                        chipsPerRow = oriantationChip;
                        widthFactor = sizeRatio;
                    }

                    // With two chips per row the chips sit in two rows, so each gets half the
                    // height.
                    if (chipsPerRow == 2) height /= 2;

                    int itemWidth = (int) (height * widthFactor);
                    int itemHeight = height;

                    // Shrinks chips that would overflow the width. Example on a phone in portrait,
                    // language not 2: header 1000 and bottom 200 give height 800, halved to 400,
                    // so width is 240. If the RecyclerView is 400 wide, 480 overflows, so width
                    // becomes 200 and height 200 times 5/3, which is 333.
                    if (itemWidth * chipsPerRow > width) {
                        itemWidth = width / chipsPerRow;
                        itemHeight = (int) (itemWidth * ratio);
                    }

                    final ChipsAdapter adapter = new ChipsAdapter(getContext(), languageId, gameItems, currentWord.getId(), topicId, gameType, itemWidth, itemHeight);
                    recyclerView.setAdapter(adapter);

                    // The chips are centred, never scroll, and wrap after chipsPerRow items.
                    final ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(getContext())
                            .setChildGravity(Gravity.CENTER)
                            .setScrollingEnabled(false)
                            .setMaxViewsInRow(chipsPerRow)
                            .setGravityResolver(new IChildGravityResolver() {
                                @Override
                                public int getItemGravity(int position) {
                                    return Gravity.CENTER;
                                }
                            })
                            .setOrientation(1)
                            .setRowStrategy(6)
                            .withLastRow(true)
                            .build();

                    recyclerView.setLayoutManager(chipsLayoutManager);

                    adapter.setOnChipClickListener(new ChipsAdapter.ChipClickListener() {
                        @Override
                        public void onClick(final ImageViewer imgViewer, final TextViewCustom text, final int position) {
                            // Taps arriving after the round ends are ignored.
                            if (isClickable)
                                bindChip(imgViewer, text, position);
                        }
                    });

                    // A second one-time listener waits until the RecyclerView has laid out its
                    // children, because getChildAt in updateHighlights and playAnimationAt needs
                    // them.
                    recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (getContext() != null) {
                                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // Hints are shown for every game type except 11, with forced
                                // animation when hintEnabled is set.
                                if (gameType != 11) {
                                    updateHighlights(hintEnabled);
                                }
                                // Starts the animation loop at the first chip. The loop runs only
                                // if four chips exist.
                                playAnimationAt(0);
                            }
                        }
                    });
                }

            }

        });
        myTrace.stop();
    }
}
