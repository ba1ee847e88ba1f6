package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.RoutesTest;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.chooser.ChooseGamesCircleFragment;
import app.fillblank.FillInTheBlankFragment;
import app.fillblank.ListenWritePhrasesFragment;
import app.games.screens.ListenAndWriteFragment;
import app.games.screens.TrueOrFalseArticleFragment;
import app.handsfree.HandsFreeMainFragment;
import app.handsfree.SessionFragment;
import app.listen.EndGameFragment;
import app.listen.ListenChooseFragment;
import app.listen.VocabularyFragmentBase;
import app.res2.ResourceIds;
import app.res2.StringIds;
import dialogs.DialogsTest;
import localserver.LocalServer;

/**
 * The game screens beyond those of GamesTest, each picked from the game circle of a Learn card
 * as its chip picks it: answered wrong, then right, both counted; a right first answer is kept
 * for the progress table and the round ends on its results screen, which goes back to the circle.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreensTest {
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        server.start(0);
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        GamesTest.newProcess();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Taps the chip (or option) at an adapter position, as a finger does where the window draws it. */
    static void tapItem(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue("item " + position + " of " + list.getAdapter().getItemCount() + " laid out", holder != null);
        DialogsTest.tap(holder.itemView);
    }

    /** The back key, as the device gives it to the window. */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(500);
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

    /**
     * 212: spell the word with the letter chips, tapped where the screen draws them above its
     * buttons; one wrong chip, then the word's letters.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h820dp")
    public void listenWrite212_wrongChipCounted_wordSpelledRecorded() throws Exception {
        wpActivity host = GamesTest.open(2);
        ListenAndWriteFragment write = (ListenAndWriteFragment) GamesTest.play(host, 212);
        idle(1500);
        RoutesTest.picture(host, "game_212_chips");
        char next = write.chars[write.startEnd[0] + write.index + 1];
        int wrong = 0;
        while (write.lettersMatch((Character) write.letters.get(wrong), next)) wrong++;
        tapItem(write.recycler, wrong);
        assertEquals(1, host.wrongAnswers);
        for (int guard = 0; host.correctAnswers == 0 && guard < 60; guard++) {
            next = write.chars[write.startEnd[0] + write.index + 1];
            int right = 0;
            while (!write.lettersMatch((Character) write.letters.get(right), next)) right++;
            tapItem(write.recycler, right);
        }
        assertRound(host, 2, write.item.getId());
    }

    /** 213: the missing letters from the chips; one wrong chip, then the right ones. */
    @Test
    public void listenWritePhrase213_wrongChipCounted_lettersFilledRecorded() throws Exception {
        wpActivity host = GamesTest.open(2);
        ListenWritePhrasesFragment fill = (ListenWritePhrasesFragment) GamesTest.play(host, 213);
        idle(1500);
        tapItem(fill.recyclerView, chip(fill.listLetters.size(), p -> fill.onLetterCheckListener.getLetterState(p) == 3));
        assertEquals(1, host.wrongAnswers);
        for (int guard = 0; host.correctAnswers == 0 && guard < 60; guard++) {
            tapItem(fill.recyclerView, chip(fill.listLetters.size(), p -> fill.onLetterCheckListener.getLetterState(p) == 2));
        }
        assertRound(host, 2, fill.phrase.getId());
    }

    /**
     * 214: hear the word, pick its picture among four. A wrong option first: the word found
     * after it is answered, not learned; right at once, it is kept.
     */
    @Test
    public void listenChoose214_wrongOptionCounted_rightAtOnceRecorded() throws Exception {
        wpActivity host = GamesTest.open(2);
        ListenChooseFragment choose = (ListenChooseFragment) GamesTest.play(host, 214);
        idle(500);
        tapItem(choose.recyclerView, option(choose, false));
        assertEquals(1, host.wrongAnswers);
        assertEquals(0, choose.answerGame);
        tapItem(choose.recyclerView, option(choose, true));
        assertEquals(1, host.correctAnswers);
        assertEquals(1, host.allResults.size());
        assertEquals(choose.gameSession.getWordId(), host.allResults.get(0).getWordId());
        assertEquals("found after a miss: kept wrong", 0, host.allResults.get(0).getResult());
        GamesTest.finishRound(host);
        int kept = host.allResults.size();
        choose = (ListenChooseFragment) GamesTest.play(host, 214);
        idle(500);
        tapItem(choose.recyclerView, option(choose, true));
        assertEquals(0, host.wrongAnswers);
        assertEquals(1, host.correctAnswers);
        assertEquals(kept + 1, host.allResults.size());
        assertEquals(2, host.allResults.get(kept).getType());
        assertEquals(choose.gameSession.getWordId(), host.allResults.get(kept).getWordId());
        assertEquals("right at once: kept right", 1, host.allResults.get(kept).getResult());
        GamesTest.finishRound(host);
        assertTrue(GamesTest.score(2, choose.gameSession.getWordId()) > 0);
    }

    /**
     * 217, 218, 219: the word with an article (its own or another), true or false. Each shows
     * the word after a real article; a wrong choice and the right one are counted in its round,
     * the word found after the miss is kept wrong, and a right first answer scores the word.
     */
    @Test
    public void trueFalseArticle217to219_wordWithArticle_answersCounted_rightRecorded() throws Exception {
        wpActivity host = GamesTest.open(2);
        int[] first = new int[2]; // where each game's first round is kept
        for (int gameId : new int[]{218, 219}) {
            first[gameId - 218] = host.allResults.size();
            TrueOrFalseArticleFragment article = (TrueOrFalseArticleFragment) GamesTest.play(host, gameId);
            String shown = ((TextView) article.getView().findViewById(ResourceIds.wordText)).getText().toString();
            assertTrue(shown, shown.equals("de " + article.currentWord.getText()) || shown.equals("het " + article.currentWord.getText()));
            GamesTest.tap(choice(article, false));
            GamesTest.tap(choice(article, true));
            assertEquals(1, host.wrongAnswers);
            assertEquals(1, host.correctAnswers);
            GamesTest.finishRound(host);
        }
        assertEquals(218, host.allResults.get(first[0]).getGameId());
        assertEquals(219, host.allResults.get(first[1]).getGameId());
        assertEquals("found after a miss: kept wrong", 0, host.allResults.get(first[0]).getResult());
        assertEquals("found after a miss: kept wrong", 0, host.allResults.get(first[1]).getResult());
        int kept = host.allResults.size();
        TrueOrFalseArticleFragment article = (TrueOrFalseArticleFragment) GamesTest.play(host, 217);
        GamesTest.tap(choice(article, true));
        assertEquals(kept + 1, host.allResults.size());
        assertEquals(217, host.allResults.get(kept).getGameId());
        assertEquals(1, host.allResults.get(kept).getResult());
        GamesTest.finishRound(host);
        assertTrue(GamesTest.score(2, article.currentWord.getId()) > 0);
    }

    /** 307: fill the blanked word of the phrase; a wrong letter, then the right ones. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h820dp")
    public void fillBlank307_wrongLetterCounted_wordFilledRecorded() throws Exception {
        wpActivity host = GamesTest.open(3);
        FillInTheBlankFragment fill = (FillInTheBlankFragment) GamesTest.play(host, 307);
        idle(1500);
        RoutesTest.picture(host, "game_307_chips");
        for (int guard = 0; host.correctAnswers == 0 && guard < 60; guard++) {
            char next = Character.toLowerCase(fill.findSingleWord.charAt(fill.writeIndex + 1));
            boolean wantRight = host.wrongAnswers > 0;
            tapItem(fill.recyclerView, chip(fill.listLetters.size(), p -> (Character.toLowerCase(((String) fill.listLetters.get(p)).charAt(0)) == next) == wantRight));
        }
        assertRound(host, 3, fill.gameData.getWordId());
    }

    /** 307 typed with the keyboard: two wrong letters fail the word, which is then kept wrong. */
    @Test
    public void fillBlank307Typed_twoWrongLetters_wordKeptWrong() throws Exception {
        wpActivity host = GamesTest.open(3);
        AppPreferences.getLanguageSettings(host).setKb(host, 1);
        FillInTheBlankFragment fill = (FillInTheBlankFragment) GamesTest.play(host, 307);
        idle(1500);
        char wrong = Character.toLowerCase(fill.findSingleWord.charAt(fill.writeIndex + 1)) == 'q' ? 'x' : 'q';
        fill.answerInput.append(String.valueOf(wrong));
        idle(1100);
        fill.answerInput.append(String.valueOf(wrong));
        idle(1100);
        assertEquals(0, fill.answerGame);
        for (int guard = 0; host.allResults.isEmpty() && guard < 60; guard++) {
            fill.answerInput.append(String.valueOf(fill.findSingleWord.charAt(fill.writeIndex + 1)));
            idle(1100);
        }
        assertEquals("failed word kept wrong", 0, host.allResults.get(0).getResult());
    }

    /** Back in the flash cards ends their round on its results screen, which goes back to the game circle. */
    @Test
    public void backKeyInFlashCards_returnsToTheCircle() throws Exception {
        wpActivity host = GamesTest.open(2);
        GamesTest.play(host, 201);
        idle(1000);
        back(host);
        assertTrue(!host.isFinishing());
        GamesTest.toCircle(host);
        assertTrue(!host.isFinishing());
        assertTrue(host.getCurrentFragment() instanceof ChooseGamesCircleFragment);
    }

    /**
     * A hands-free session started from the FunTube tab stops with the back key: its exit dialog
     * comes up and its leave button closes the session.
     */
    @Test
    public void backKeyInAHandsFreeSession_exitDialogLeavesIt() throws Exception {
        wpActivity host = handsFreeSession();
        back(host);
        android.app.Dialog exit = ShadowDialog.getLatestDialog();
        assertNotNull("the session's exit dialog", exit);
        View leave = DialogsTest.find(exit.getWindow().getDecorView(), host.getString(StringIds.exitDialogPositive));
        DialogsTest.tap(leave);
        assertTrue("the session closes", host.isFinishing());
    }

    /**
     * A hands-free session played to its end as its timers turn the cards (they count the wall
     * clock too, so real time passes): the end screen counts the session's items, all seen, as
     * right and none wrong, and shows Continue, which closes the session.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h820dp")
    public void handsFreeSessionPlayedToItsEnd_endScreenContinueClosesIt() throws Exception {
        wpActivity host = handsFreeSession();
        int items = ((VocabularyFragmentBase) host.getCurrentFragment()).words.size();
        for (int i = 0; i < 120 && !(host.getCurrentFragment() instanceof EndGameFragment); i++) GamesTest.settle();
        assertTrue("the end screen", host.getCurrentFragment() instanceof EndGameFragment);
        GamesTest.settle();
        RoutesTest.picture(host, "handsfree_end");
        View end = host.getCurrentFragment().getView();
        assertEquals(String.valueOf(items), ((TextView) end.findViewById(R.id.tvCq)).getText().toString());
        assertEquals("0", ((TextView) end.findViewById(R.id.tvWq)).getText().toString());
        TextView next = end.findViewById(R.id.btnContinue);
        assertEquals(host.getString(StringIds.continueText), next.getText().toString());
        DialogsTest.tap(next);
        assertTrue("the session closes", host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
    }

    /** A hands-free session of all the FunTube tab's items, started as its start button starts it. */
    private static wpActivity handsFreeSession() {
        MainActivity main = GamesTest.start();
        DialogsTest.tap(main.bottomNavigation.findViewById(R.id.navFunTube));
        HandsFreeMainFragment handsFree = (HandsFreeMainFragment) main.tabFragment;
        for (int i = 0; i < 100 && (handsFree.displayItems == null || handsFree.recyclerView.getChildCount() == 0); i++) GamesTest.settle();
        DialogsTest.tap(handsFree.selectAllCheckBox);
        DialogsTest.tap(handsFree.startButton);
        SessionFragment note = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof SessionFragment) note = (SessionFragment) f;
        ViewGroup noteView = (ViewGroup) note.getView();
        DialogsTest.tap(noteView.getChildAt(noteView.getChildCount() - 1));
        for (int i = 0; i < 100 && handsFree.reviewTask.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) GamesTest.settle();
        Intent session = shadowOf(main).getNextStartedActivityForResult().intent;
        wpActivity host = Robolectric.buildActivity(wpActivity.class, session).setup().get();
        idle(1000);
        assertTrue(((VocabularyFragmentBase) host.getCurrentFragment()).handsFree);
        return host;
    }

    /** The first of count chips that passes the test. */
    static int chip(int count, java.util.function.IntPredicate test) {
        for (int p = 0; p < count; p++) if (test.test(p)) return p;
        throw new AssertionError("no such chip among " + count);
    }

    static int option(ListenChooseFragment game, boolean right) {
        for (int i = 0; i < game.gameItems.size(); i++) {
            if ((game.gameItems.get(i).getWordId() == game.gameSession.getWordId()) == right) return i;
        }
        throw new AssertionError("no option");
    }

    static View choice(TrueOrFalseArticleFragment game, boolean right) {
        return game.getView().findViewById(game.isTrueAnswer == right ? ResourceIds.firstChoiceContainer : ResourceIds.secondChoiceContainer);
    }
}
