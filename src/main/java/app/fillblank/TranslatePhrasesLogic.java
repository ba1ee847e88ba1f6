/*
 * Builds word tiles for phrase-translation exercises: it splits a correct translation into words,
 * picks distractor words or word fragments from other phrases, and compares a user's answer with
 * the expected translation. Word boundaries come either from spaces or, for text split without
 * spaces, from the language's punctuation signs returned by getKnownWords. These same signs also
 * drive token filtering and character comparison. fillAdditionalWords draws source text from the
 * placement-test query or getPhraseText, then splits and filters it. getAllAdditionalWords and
 * getAllSeparatedWords then lowercase and strip the tiles and, for word training, wrap them in
 * wordMarker; context and languageId are inherited.
 */
package app.fillblank;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import app.challenge.ChallengeManager;
import app.media.PlacementTest;
import app.model.PhraseEntry;
import app.storage.Database;
import app.storage.PhrasesDatabase;
import com.norvotix.utils.AppUtils;
import ui.Logger;

public class TranslatePhrasesLogic extends BaseView {

    /**
     * Padding wrapped around each word-training tile; isSameTranslation with clearStar removes the
     * asterisks again before comparing.
     */
    public final String wordMarker = " * ";

    public TranslatePhrasesLogic(Context context) {
        super(context);
    }

    /**
     * Drops every character that equals a single-character sign from the known signs, so "hi!"
     * becomes "hi" when "!" is a sign; multi-character signs never match because one character is
     * compared at a time.
     */
    public String keepWordChars(String phrase) {
        String result = "";
        for (int i = 0; i < phrase.length(); i++) {
            char c = phrase.charAt(i);
            if (isUnknownCharacter(c)) {
                result += Character.toString(c);
            }
        }
        return result;
    }

    /**
     * Returns distractor words for the exercise whose answer is correctWords, which must be
     * non-null because the similarity filters and the log line pass it to Arrays.asList.
     */
    public String[] fillAdditionalWords(String[] correctWords, int from, boolean forWordsTraining) {
        String phrases = "";
        // 11 and 14 are the placement test sources
        if (from == 11 || from == 14)
            phrases = getRandomPhrasesForPlacementTest(from, 5);
        else
            phrases = getPhraseText(10);
        ArrayList<String> knownWords = getKnownWords();
        String[] wordSplit;
        // When hasNoPhraseSpaces holds, the placement query reads the PhraseSpace column, so plain
        // space splitting is used here.
        if (AppUtils.hasNoPhraseSpaces(context, languageId)){
            wordSplit = phrases.split(" ");
        }else {
            // Text is cut after each sign: with sign "。", "ab。cd" becomes "ab。#cd" and splits into
            // "ab。" and "cd", the sign staying on the preceding chunk; all spaces are removed
            // first.
            String spaceSign = "#";
            for (String s : knownWords) {
                phrases = phrases.replace(s, s + spaceSign);
            }
            phrases = phrases.replaceAll(" +", "");
            wordSplit = phrases.split(spaceSign);
        }
        String[] words = filterWords(wordSplit, knownWords);
        // A single word, or any word-training request, is replaced by random fragments from
        // getDividedWord, so the player gets pieces rather than whole words.
        if (words.length == 1 || forWordsTraining) {
            ArrayList<String> lists = new ArrayList<>();
            if (words.length > 1) {
                for (int i = 0; i < words.length; i++) {
                    lists.addAll(getDividedWord(words[i]));
                }
            } else if (words.length == 1) {
                lists = getDividedWord(words[0]);
            }

            Collections.shuffle(lists, new Random());
            // nextInt(3) + 3 picks 3, 4 or 5 fragments; with only 3 fragments and 4 chosen, the
            // size minus one, 2, is used, and an empty list gives 0.
            int num = new Random().nextInt(((5 - 3) + 1)) + 3;
            if (lists.size() < num) num = Math.max(0, lists.size() - 1);
            List<String> listSub = lists.subList(0, num);
            ArrayList<String> listTemp = new ArrayList<>(listSub);
            words = listTemp.toArray(new String[listTemp.size()]);
        }
        int requiredWords = 0;
        if (correctWords != null && correctWords.length > 0) {
            requiredWords = correctWords.length;
        }
        // Outside word training the target count is clamped to 3..7: two correct words still ask
        // for 3, ten ask for 7.
        if (!forWordsTraining) {
            requiredWords = Math.max(3, requiredWords);
            requiredWords = Math.min(7, requiredWords);
        }
        ArrayList<String> wordsToAdd = new ArrayList<>(Arrays.asList(words));
        Collections.shuffle(wordsToAdd, new Random());
        // With too few candidates the target becomes one less than their count; with one candidate
        // the target is 0, which the break below never reaches, so that candidate is kept if it
        // passes the filters.
        if (wordsToAdd.size() < requiredWords) requiredWords = wordsToAdd.size() - 1;
        HashSet<String> relatedWords = getRelatedWords(knownWords, correctWords);
        ArrayList<String> returnList = new ArrayList<>();
        int i = 0;

        for (int k = 0; k < wordsToAdd.size(); k++) {
            // Word-training fragments are only deduplicated against the answer and each other,
            // with no count limit; other candidates must also be real words and differ from
            // synonyms of the answer.
            if (forWordsTraining) {
                if (!containsSimilarWord(wordsToAdd.get(k), returnList) && !containsSimilarWord(wordsToAdd.get(k), new ArrayList<>(Arrays.asList(correctWords)))){
                    returnList.add(wordsToAdd.get(k));
                }
            } else if (!AppUtils.isNonWordText(wordsToAdd.get(k)) && !containsSimilarWord(wordsToAdd.get(k), new ArrayList<>(Arrays.asList(correctWords))) &&
                    !containsSimilarWord(wordsToAdd.get(k), new ArrayList<>(relatedWords)) && !containsSimilarWord(wordsToAdd.get(k), returnList)) {
                returnList.add(wordsToAdd.get(k));
                // i counts accepted words, so the loop stops right after the requiredWords-th
                // addition.
                if (i++ == requiredWords - 1) break;
            }
        }
        Logger.getInstance().d("TranslatePhrasesFragmentLogic->fillAdditionalWords:" + Arrays.asList(correctWords).toString() + ":" + from + ":" + forWordsTraining + "=" + returnList.toArray(new String[returnList.size()]));
        return returnList.toArray(new String[returnList.size()]);
    }

    /**
     * Splits the phrase's answer into tiles, preferring the space-separated PhraseSpace text and
     * falling back to sign-based cutting of the translation when that value is null, blank or the
     * literal "NULL".
     */
    public String[] fillSplitWords(PhraseEntry phrase) {
        ArrayList<String> knownWords = getKnownWords();
        String[] wordSplit;
        if (phrase.getPhraseSpace() == null || phrase.getPhraseSpace().trim().isEmpty() || phrase.getPhraseSpace().equalsIgnoreCase("NULL")) {
            String phraseText = phrase.getTranslation();
            String spaceSign = "#";
            for (String s : knownWords) {
                phraseText = phraseText.replace(s, s + spaceSign);
            }
            phraseText = phraseText.replaceAll(" +", "");
            wordSplit = phraseText.split(spaceSign);
        }else {
            wordSplit = phrase.getPhraseSpace().split(" ");
        }
        Logger.getInstance().d("TranslatePhrasesFragmentLogic->fillSplitWords:" + Arrays.asList(filterWords(wordSplit, knownWords).toString()));
        return filterWords(wordSplit, knownWords);
    }

    /**
     * Turns fillAdditionalWords output into display tiles: lowercased by convertWords, stripped of
     * ignored words, then either wrapped in wordMarker with blank results dropped (word training)
     * or cleared of every known sign.
     */
    public ArrayList getAllAdditionalWords(String[] correctWords, int from, boolean forWordsTraining) {
        ArrayList<String> words = new ArrayList<>();
        ArrayList<String> knownWords = getKnownWords();
        String[] additionalWords = fillAdditionalWords(correctWords, from, forWordsTraining);
        ArrayList<String> lowerCaseAdditional = convertWords(additionalWords);
        for (int i = 0; i < lowerCaseAdditional.size(); i++) {
            String temp = AppUtils.stripIgnoredWords(context, lowerCaseAdditional.get(i), languageId);
            if (forWordsTraining) {
                if (temp.trim().isEmpty()) continue;
                temp = wordMarker + temp + wordMarker;
            } else {
                for (String w : knownWords) {
                    temp = temp.replace(w, "");
                }
            }
            words.add(temp);
        }
        Logger.getInstance().d("TranslatePhrasesFragmentLogic->getAllAdditionalWords:" + Arrays.asList(correctWords).toString() + ":" + from + ":" + forWordsTraining + "=" + words.toString());
        return words;
    }

    /**
     * Same shaping for the correct tiles, but in word training only a multi-word answer is wrapped
     * and blank-filtered; a single tile is added as it is.
     */
    public ArrayList getAllSeparatedWords(String[] translationMultiChoice, boolean forWordsTraining) {
        ArrayList<String> words = new ArrayList<>();
        ArrayList<String> knownWords = getKnownWords();
        ArrayList<String> lowerCaseWords = convertWords(translationMultiChoice);
        for (int i = 0; i < lowerCaseWords.size(); i++) {
            String temp = AppUtils.removeExcludedWords(context, lowerCaseWords.get(i), languageId);

            if (forWordsTraining) {
                if (lowerCaseWords.size() > 1) {
                    if (temp.trim().isEmpty()) continue;
                    temp = wordMarker + temp + wordMarker;
                }

            } else {
                for (String w : knownWords) {
                    temp = temp.replace(w, "");
                }
            }
            words.add(temp);
        }
        Logger.getInstance().d("TranslatePhrasesFragmentLogic->getAllSeparatedWords:" + Arrays.asList(translationMultiChoice).toString() + ":" + forWordsTraining + "=" + words.toString());
        return words;
    }

    /**
     * Cuts a word at up to three distinct random positions. For "planet", positions {0,2,4} give
     * cut list [0,0,2,4,6]; the repeated 0 is skipped and the pieces are "pl", "an", "et", while
     * positions without 0 yield four pieces. Joined in order the pieces rebuild the word, and an
     * empty word yields an empty list.
     */
    public ArrayList<String> getDividedWord(String word) {
        word = AppUtils.removeExcludedWords(context, word, languageId);
        ArrayList<String> returnList = new ArrayList<>();

        // Capping at the length keeps the loop below finite, since only word.length distinct
        // indexes exist.
        int maxSplit = Math.min(3, word.length());
        HashSet<Integer> indexes = new HashSet<>();

        while (indexes.size() < maxSplit) {
            indexes.add(new Random().nextInt(word.length()));
        }

        List<Integer> templist = new ArrayList<>(indexes);

        Collections.sort(templist);

        // Adding 0 and the length as outer bounds makes the first and last pieces reach the word's
        // ends.
        templist.add(0, 0);
        templist.add(word.length());

        for (int i = 0; i < templist.size() - 1; i++) {
            if (templist.get(i).equals(templist.get(i + 1))) continue;
            returnList.add(word.substring(templist.get(i), templist.get(i + 1)));
        }
        Logger.getInstance().d("TranslatePhrasesFragmentLogic->getDividedWord:" + word + "=" + returnList.toString());
        return returnList;
    }

    public ArrayList<String> convertWords(String[] words) {
        // Works on a copy so the caller's array keeps its original casing.
        String[] lowerCaseWords = words.clone();
        for (int i = 0; i < lowerCaseWords.length; i++) {
            lowerCaseWords[i] = AppUtils.lowerCaseUnless(lowerCaseWords[i], languageId);
        }
        return new ArrayList<>(Arrays.asList(lowerCaseWords));
    }

    /**
     * Concatenates answer texts of placement-test phrases (from 11) or challenge phrases (any
     * other value) into one space-separated string.
     */
    public String getRandomPhrasesForPlacementTest(int from, int requiredNum) {
        ArrayList<Integer> questions;
        if (from == 11) {
            questions = PlacementTest.getInstance(context).getRandomWordIds(3, requiredNum, -1);
        } else
            questions = ChallengeManager.getInstance(context).getPhraseIds();

        // Ids [4, 9, 12] become "4,9,12" for the IN clause.
        String joined = "";
        for (int i = 0; i < questions.size(); i++) {
            joined += questions.get(i);
            if (i < questions.size() - 1) joined += ",";
        }

        String phraseTable = "Phrases_" + languageId;
        // The column read mirrors the splitting rule in fillAdditionalWords: PhraseSpace when
        // hasNoPhraseSpaces holds, LanguageTranslation otherwise.
        String query = "Select " + (AppUtils.hasNoPhraseSpaces(context, languageId) ? "PhraseSpace" : "LanguageTranslation" ) + " from " + phraseTable + ".PhraseTranslations where LanguageID = " + languageId + " and PhraseID in (" + joined + ")";

        Database db = PhrasesDatabase.getInstance(context);
        // The table is qualified with the attached schema name, so the attach must happen before
        // the query runs.
        db.attachDatabase(context, phraseTable);
        Cursor message = db.rawQuery(query);

        String phrases = "";
        if (message != null) {
            if (message.getCount() > 0) {
                message.moveToFirst();

                while (!message.isAfterLast()) {
                    // Each row is prefixed with a space, so the result starts with one; no rows or
                    // a null cursor leave an empty string.
                    phrases += " " + message.getString(0);
                    message.moveToNext();
                }
            }
            message.close();
        }
        Logger.getInstance().d("TranslatePhrasesFragmentLogic->getRandomPhrasesForPlacementTest:" + requiredNum + "=" + phrases.toString());
        return phrases;
    }

    /**
     * Middle signs come before end signs; this combined list is what splitting, filtering and tile
     * cleanup treat as punctuation.
     */
    public ArrayList<String> getKnownWords() {
        ArrayList<String> knownWords = new ArrayList<>();
        knownWords.addAll(AppUtils.getMiddleSigns(context, languageId));
        knownWords.addAll(AppUtils.loadEndSigns(context, languageId));
        return knownWords;
    }

    /**
     * Synonyms are gathered only for answers with more than one word; any exception ends
     * collection and keeps what was found so far.
     */
    public HashSet<String> getRelatedWords(ArrayList<String> knownWords, String[] correctWords) {
        HashSet<String> relatedWords = new HashSet<>();
        if (correctWords != null && correctWords.length > 1) {
            try {
                for (String foreWord : correctWords) {
                    relatedWords.addAll(AppUtils.getSynonymsForWord(context, foreWord, languageId));
                }
                relatedWords.addAll(AppUtils.getSynonymsForWords(context, correctWords, knownWords, languageId));
            } catch (Exception e) {
            }
        }
        return relatedWords;
    }

    /**
     * Two words match when they are equal ignoring case after trimming and removing sign
     * characters, so "Cat!" matches "cat"; a null or empty list, or any exception, gives false.
     */
    public boolean containsSimilarWord(String word, ArrayList<String> list) {
        try {
            if (list != null && list.size() > 0) {
                String tempWord = keepWordChars(word.trim());
                for (String temp : list) {
                    if (tempWord.equalsIgnoreCase(keepWordChars((temp.trim()))))
                        return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Both sides lose ignored words; with clearStar the expected text also loses its wordMarker
     * asterisks, then the trimmed texts are compared ignoring case, and any exception counts as a
     * mismatch.
     */
    public boolean isSameTranslation(String translations, String userAnswer, boolean clearStar) {
        try {
            userAnswer = AppUtils.stripIgnoredWords(context, userAnswer, languageId);
            if (clearStar) translations = translations.replaceAll("\\*", "");
            translations = AppUtils.stripIgnoredWords(context, translations, languageId);
            return (userAnswer.trim().equalsIgnoreCase(translations.trim()));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Drops tokens that are blank or exactly a known sign after trimming; kept tokens are returned
     * untrimmed.
     */
    public String[] filterWords(String[] wordSplit, ArrayList<String> knownWords) {
        ArrayList<String> words = new ArrayList<>(Arrays.asList(wordSplit));
        Iterator<String> wordsIterator = words.iterator();

        while (wordsIterator.hasNext()) {
            String temp = wordsIterator.next();
            temp = temp.trim();
            if (temp.isEmpty() || temp.equals(" ") || (knownWords.contains(temp.trim()))) {
                wordsIterator.remove();
            }
        }
        return words.toArray(new String[words.size()]);
    }

    /**
     * Returns false only when the character equals a non-blank sign exactly; signs are reloaded
     * from AppUtils on every call, once per character in keepWordChars.
     */
    public boolean isUnknownCharacter(Character temp) {
        ArrayList<String> knownWords = new ArrayList<>();
        knownWords.addAll(AppUtils.loadEndSigns(context, languageId));
        knownWords.addAll(AppUtils.getMiddleSigns(context, languageId));
        for (String word : knownWords) {
            if (word.trim().length() > 0 && String.valueOf(temp).equals(word)) return false;
        }
        return true;
    }

}
