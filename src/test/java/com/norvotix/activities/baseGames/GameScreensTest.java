package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import app.alphabet.VowelConsonantFragment;
import app.fillblank.FillInTheBlankFragment;
import app.fillblank.ListenWritePhrasesFragment;
import app.games.screens.ListenAndWriteFragment;
import app.games.screens.TrueOrFalseArticleFragment;
import app.listen.ListenChooseFragment;
import app.listen.MatchFragment;
import app.res2.ResourceIds;
import app.res2.ViewIds;
import app.rules.listenfill.ListenFillWordFragment;
import app.storage.AlphabetDatabase;
import rules.RulesVocabularyFragment;

/**
 * The game screens the host maps beyond those of GamesTest, each picked from the topic's game
 * circle as its chip picks it: answered wrong, then right; the right answer is kept for the
 * progress table and the round goes back to the circle. Then the alphabet hosts as the dashboard's
 * letter card and the review open them: a letter's quiz (AbcActivity) and the rules (RulesActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreensTest {

    @Before
    public void setUp() throws Exception {
        GamesTest.installCourse(RuntimeEnvironment.getApplication());
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Taps the chip (or option) at an adapter position, as a finger does. */
    private static void tapItem(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue("item " + position + " of " + list.getAdapter().getItemCount() + " laid out", holder != null);
        holder.itemView.performClick();
        idle(50);
    }

    /** The right answer kept one result of the word, the wrong one counted, the round ended. */
    private static void assertRound(wpActivity host, int type, int wordId) throws Exception {
        assertTrue("wrong answer counted", host.wrongAnswers >= 1);
        assertTrue("right answer counted", host.correctAnswers >= 1);
        assertEquals(1, host.allResults.size());
        assertEquals(type, host.allResults.get(0).getType());
        assertEquals(wordId, host.allResults.get(0).getWordId());
        GamesTest.finishRound(host);
        assertTrue(GamesTest.score(type, wordId) > 0);
    }

    @Test
    public void wordGames_listenWrite212_phraseLetters213_listenChoose214_trueFalse217() throws Exception {
        // 212: spell the word with the letter chips; one wrong chip, then the word's letters.
        wpActivity host = GamesTest.open(2, 1, 1);
        ListenAndWriteFragment write = (ListenAndWriteFragment) GamesTest.play(host, 212);
        idle(1500);
        char next = write.chars[write.startEnd[0] + write.index + 1];
        int wrong = 0;
        while (write.lettersMatch((Character) write.letters.get(wrong), next)) wrong++;
        write.onChipSelected(write.textView, 1, wrong);
        assertEquals(1, host.wrongAnswers);
        for (int guard = 0; host.correctAnswers == 0 && guard < 60; guard++) {
            next = write.chars[write.startEnd[0] + write.index + 1];
            int right = 0;
            while (!write.lettersMatch((Character) write.letters.get(right), next)) right++;
            write.onChipSelected(write.textView, 1, right);
        }
        assertRound(host, 2, write.item.getId());

        // 213 (a 2xx game: the word course): the missing letters from the chips; one wrong chip, then the right ones.
        host = GamesTest.open(2, 1, 1);
        ListenWritePhrasesFragment fill = (ListenWritePhrasesFragment) GamesTest.play(host, 213);
        idle(1500);
        tapItem(fill.recyclerView, chip(fill.listLetters.size(), p -> fill.onLetterCheckListener.getLetterState(p) == 3));
        assertEquals(1, host.wrongAnswers);
        for (int guard = 0; host.correctAnswers == 0 && guard < 60; guard++) {
            tapItem(fill.recyclerView, chip(fill.listLetters.size(), p -> fill.onLetterCheckListener.getLetterState(p) == 2));
        }
        assertRound(host, 2, fill.phrase.getId());


        // 214: hear the word, pick its picture among four. A wrong option first: the word found
        // after it is answered, not learned.
        host = GamesTest.open(2, 1, 1);
        ListenChooseFragment choose = (ListenChooseFragment) GamesTest.play(host, 214);
        idle(500);
        tapItem(choose.recyclerView, option(choose, false));
        assertEquals(1, host.wrongAnswers);
        assertEquals(0, choose.answerGame);
        tapItem(choose.recyclerView, option(choose, true));
        assertEquals(1, host.correctAnswers);
        assertTrue(host.allResults.isEmpty());
        GamesTest.finishRound(host);
        // Right at once: kept.
        choose = (ListenChooseFragment) GamesTest.play(host, 214);
        idle(500);
        tapItem(choose.recyclerView, option(choose, true));
        assertRound(host, 2, choose.gameSession.getWordId());

        // 217: the article with the word, true or false; the same two rounds.
        host = GamesTest.open(2, 1, 1);
        TrueOrFalseArticleFragment article = (TrueOrFalseArticleFragment) GamesTest.play(host, 217);
        GamesTest.tap(choice(article, false));
        assertEquals(1, host.wrongAnswers);
        GamesTest.tap(choice(article, true));
        assertEquals(1, host.correctAnswers);
        assertTrue(host.allResults.isEmpty());
        GamesTest.finishRound(host);
        article = (TrueOrFalseArticleFragment) GamesTest.play(host, 217);
        GamesTest.tap(choice(article, true));
        assertRound(host, 2, article.currentWord.getId());
    }

    /** The first of count chips that passes the test. */
    private static int chip(int count, java.util.function.IntPredicate test) {
        for (int p = 0; p < count; p++) if (test.test(p)) return p;
        throw new AssertionError("no such chip among " + count);
    }

    private static int option(ListenChooseFragment game, boolean right) {
        for (int i = 0; i < game.gameItems.size(); i++) {
            if ((game.gameItems.get(i).getWordId() == game.gameSession.getWordId()) == right) return i;
        }
        throw new AssertionError("no option");
    }

    private static View choice(TrueOrFalseArticleFragment game, boolean right) {
        return game.getView().findViewById(game.isTrueAnswer == right ? ResourceIds.firstChoiceContainer : ResourceIds.secondChoiceContainer);
    }

    @Test
    public void phraseGames_fillBlank307_match304() throws Exception {
        // 307: fill the blanked word of the phrase.
        wpActivity host = GamesTest.open(3, 1, 1);
        FillInTheBlankFragment fill = (FillInTheBlankFragment) GamesTest.play(host, 307);
        idle(1500);
        for (int guard = 0; host.correctAnswers == 0 && guard < 60; guard++) {
            char next = Character.toLowerCase(fill.findSingleWord.charAt(fill.writeIndex + 1));
            boolean wantRight = host.wrongAnswers > 0;
            tapItem(fill.recyclerView, chip(fill.listLetters.size(), p -> (Character.toLowerCase(((String) fill.listLetters.get(p)).charAt(0)) == next) == wantRight));
        }
        assertRound(host, 3, fill.gameData.getWordId());

        // 304: phrase cards matched to their translations; a wrong pair, then the right one.
        host = GamesTest.open(3, 1, 1);
        MatchFragment match = (MatchFragment) GamesTest.play(host, 304);
        idle(1000);
        int phrase = match.topInUse.get(0);
        int partner = match.bottomInUse.indexOf(phrase), other = partner == 0 ? 1 : 0;
        GamesTest.tap(match.findTopCard(match.board, 0));
        GamesTest.tap(match.findBottomCard(match.board, other));
        idle(1000);
        assertEquals(1, host.wrongAnswers);
        GamesTest.tap(match.findTopCard(match.board, 0));
        GamesTest.tap(match.findBottomCard(match.board, partner));
        idle(1000);
        assertEquals(1, host.allResults.size());
        assertEquals(3, host.allResults.get(0).getType());
        assertEquals(phrase, host.allResults.get(0).getWordId());
    }

    /** The alphabet course as its download leaves it. */
    private static void installAlphabet(Context ctx) throws Exception {
        AlphabetDatabase.releaseInstance();
        File from = new File(System.getProperty("firebase.storage.dir"), "app-resources.example/android/databases/FEL_Alphabet_Android_15.db");
        Files.copy(from.toPath(), ctx.getDatabasePath(from.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The Intent the dashboard's letter card (course 1) builds: AbcActivity, or RulesActivity for mode 2. */
    private static Intent alphabetIntent(Context ctx, Class<?> host, int mode, int topic, String[] reviewTopics) {
        Intent intent = new Intent(ctx, host);
        intent.putExtra("reviewAppID", 1);
        intent.putExtra("gameTypeFlag", mode);
        intent.putExtra("TopicID", topic);
        intent.putExtra("SubtopicID", topic);
        if (reviewTopics != null) intent.putExtra("TopicsID", reviewTopics);
        return intent;
    }

    @Test
    public void alphabetLetter_wrongChoiceCounted_skipRecordsTheLetterAndEnds() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        installAlphabet(ctx);
        AbcActivity host = Robolectric.buildActivity(AbcActivity.class, alphabetIntent(ctx, AbcActivity.class, 1, 300, null)).setup().get();
        idle(500);
        VowelConsonantFragment page = (VowelConsonantFragment) host.getCurrentFragment();
        assertEquals("a", page.session.getCurrentItem().getText());
        View root = page.getView();
        // "a" is a vowel: a tap on the other button is wrong, then "next" shows the answer and
        // ends the letter.
        assertEquals(ViewIds.vowel_button, root.findViewWithTag("alphabet_correct_btn").getId());
        GamesTest.tap(root.findViewById(ViewIds.consonant_button));
        assertEquals(1, host.wrongAnswers);
        assertTrue(page.active);
        GamesTest.tap(root.findViewById(ViewIds.hint_button));
        GamesTest.tap(root.findViewById(ViewIds.next_button));
        assertEquals(1, host.wordStates.size());
        assertEquals(300, host.wordStates.get(0).getMediaId());
        assertTrue("shown, not answered", !host.wordStates.get(0).isCorrect());
        assertTrue(host.isFinishing());
    }

    @Test
    public void rulesOpenFromTheDashboardAndFromTheReview() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        installAlphabet(ctx);
        // A returning learner: the rules tutorial was seen.
        AppPreferences.setTutorialScene(ctx, 2, false);
        RulesActivity rules = Robolectric.buildActivity(RulesActivity.class, alphabetIntent(ctx, RulesActivity.class, 2, 10, null)).setup().get();
        idle(1000);
        assertTrue(rules.getCurrentFragment() instanceof RulesVocabularyFragment);
        assertTrue(rules.getCurrentFragment().getView() != null);
        rules = Robolectric.buildActivity(RulesActivity.class, alphabetIntent(ctx, RulesActivity.class, 2, 10, new String[]{"10"})).setup().get();
        idle(1000);
        Fragment screen = rules.getCurrentFragment();
        assertTrue(String.valueOf(screen), screen instanceof ListenFillWordFragment || screen instanceof RulesVocabularyFragment);
    }
}
