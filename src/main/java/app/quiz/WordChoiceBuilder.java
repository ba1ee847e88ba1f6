/*
 * Builds the content of quiz exercises for word or phrase items: a mask layout for an answer's
 * letters, random prefixes, foreign and native translation lookups, loaded presentations and lists
 * of wrong-answer options. For most lookups, itemType 2 selects the words database and its
 * attached Words_ files, and any other value selects the phrases database and Phrases_ files,
 * named from languageId or nativeLanguageId. The index helpers turn a phrase entry's prefix and
 * suffix into the span that buildMaskedLetters may hide. buildOptions is called directly or
 * through buildWrongWords. It runs candidate queries that widen from subtopic to whole level, and
 * it uses isUnique and the two translation getters to keep each option distinct from the target
 * and from the others.
 */
package app.quiz;

import android.content.Context;
import android.database.Cursor;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import models.UserSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.regex.Pattern;

import ui.Logger;

import app.model.PhraseEntry;
import app.model.WordEntry2;

import app.storage.Database;
import app.storage.PhrasesDatabase;
import app.storage.UserDataDatabase;
import app.storage.WordsDatabase;

/**
 * Holds the context and the three ids that the query methods read. Every field is final, so one
 * builder can serve repeated calls for the same item type and language pair.
 */
public class WordChoiceBuilder {

    /**
     * Used to get the database singletons and to attach per-language files. getTopicAndSubtopic,
     * the translation getters, buildWrongWords and buildOptions return their empty result when it
     * is null.
     */
    public final Context context;
    /**
     * The value 2 selects the words database, the WordTranslations tables and the WordID columns;
     * any other value selects the phrase equivalents.
     */
    public final int itemType;
    /**
     * Language id whose attached database supplies the native text in getNativeTranslation. For
     * word items, loadPresentations and buildOptions also attach it as a second database.
     */
    public final int nativeLanguageId;
    /**
     * Language id of the foreign text: it names the Words_ or Phrases_ database that most queries
     * attach, and it is the LanguageID they filter on.
     */
    public final int languageId;
    /**
     * Matches one character that is not a letter, a number, an underscore or a space-separator
     * character; isSafeChar treats a match as a character to leave alone.
     */
    public static final Pattern nonWordPattern = Pattern.compile("[^\\p{L}\\p{N}_\\p{Zs}]");

    /**
     * Only stores the arguments; no database is opened until a query method runs.
     */
    public WordChoiceBuilder(Context context, int itemType, int nativeLanguageId, int languageId) {
        this.context = context;
        this.itemType = itemType;
        this.nativeLanguageId = nativeLanguageId;
        this.languageId = languageId;
    }

    /**
     * Returns true for letters, digits, underscore and space separators, and false for anything
     * else. For example, 'a' and '_' give true, while '-' and '.' give false.
     */
    public static boolean isSafeChar(char c) {
        String s = String.valueOf(c);

        // find on a one-character string succeeds exactly when that character falls in the negated
        // class, so the result is inverted.
        return !nonWordPattern.matcher(s).find();
    }

    // Doubles the given quote character so the value can sit inside a quoted SQL literal
    private static String escapeQuotes(String value, String quote) {
        // A null value comes back unchanged; the callers concatenate the result, so it then
        // appears as the letters null in the query text.
        return value == null ? null : value.replace(quote, quote + quote);
    }

    /**
     * Gives the first index of the maskable span. This is 0 in hint mode 1 or when the item has no
     * prefix (null, or the text null in any case); otherwise it is the prefix length minus one,
     * which points at the prefix's last character. Example: prefix "le " of length 3 gives 2, and
     * an empty prefix gives -1.
     */
    public final int getStartIndex(UserSettings userSetting, PhraseEntry item) {
        int startIndex = 0;

        // Hint mode 1 treats the whole text as maskable, so the prefix is ignored.
        if (userSetting.getHintMode() == 1) {
            startIndex = 0;
        } else if (item.getPrefix() != null && !item.getPrefix().equalsIgnoreCase("null")) {
            startIndex = item.getPrefix().length() - 1;
        }
        return startIndex;
    }

    /**
     * Builds a comma-separated id list for SQL IN clauses, starting with the given word id.
     * Example: word 7 with options whose ids are 3 and 9 gives "7, 3, 9", and an empty option list
     * gives just "7".
     */
    public final String joinIds(int word, ArrayList<WordEntry2> options) {
        // The separator after the word id is added only when option ids follow.
        String stringIds = word + (options.isEmpty() ? "" : ", ");
        for (int i = 0; i < options.size(); i++) {
            // The last id gets no trailing separator.
            stringIds += (i == options.size() - 1 ? options.get(i).getId() : options.get(i).getId() + ", ");
        }

        return stringIds;
    }

    /**
     * Returns {first index after the prefix, exclusive end before the suffix, raw start index, raw
     * end index}. Example: for "le chat" (length 7) with prefix "le " and no suffix, start is 2
     * and end is 6, giving {3, 7, 2, 6}. In hint mode 1 the first two values are 0 and the full
     * length.
     */
    public int[] getRangeBounds(UserSettings userSetting, PhraseEntry item, char[] fulWord) {
        int startIndex = getStartIndex(userSetting, item);
        int endIndex = getEndIndex(userSetting, item, fulWord);

        // Only a positive start outside hint mode is moved one past the prefix's last character;
        // otherwise the range starts at 0.
        int range1Start = (startIndex > 0 && userSetting.getHintMode() != 1) ? startIndex + 1 : 0;
        // endIndex + 1 is the exclusive end before the suffix; when it already equals the length,
        // or in hint mode 1, the full length is used.
        int range1End = (endIndex + 1 == fulWord.length || userSetting.getHintMode() == 1) ? fulWord.length : endIndex + 1;

        return new int[]{range1Start, range1End, startIndex, endIndex};
    }

    /**
     * Returns the index of the last character before the suffix. This is length - 1 in hint mode 1
     * or with no suffix (null, or the text null); otherwise it is length - suffix length - 1.
     * Example: "chats" with suffix "s" gives 3.
     */
    public final int getEndIndex(UserSettings userSetting, PhraseEntry item, char[] fulWord) {
        int endIndex = fulWord.length;
        if (userSetting.getHintMode() == 1)
            endIndex = fulWord.length;
        else {
            if (item.getSuffix() == null || item.getSuffix().equalsIgnoreCase("null")) {
                endIndex = fulWord.length;
            } else {
                endIndex = fulWord.length - item.getSuffix().length();
            }
        }
        // The -1 turns the exclusive end computed above into an inclusive last index, matching the
        // <= comparison in buildMaskedLetters.
        return endIndex - 1;
    }

    /**
     * Returns {TopicID, SubtopicID} of a group related to the given presentation id. It returns
     * null when context is null, the cursor is null or no row matches; callers then keep their own
     * ids.
     */
    public int[] getTopicAndSubtopic(int presentId){
        int[] result = null;
        if (context != null) {
            Database database;
            if (itemType == 2) {
                database = WordsDatabase.getInstance((context));
            } else {
                database = PhrasesDatabase.getInstance(context);
            }
            // Only the first row is read, so when the presentation belongs to several groups, the
            // pair returned depends on the row order the database delivers.
            String queryString = "Select TopicID, SubtopicID from Groups where GroupID in (Select GroupID from GroupRelations where PresentationID = " + presentId + ")";
            Cursor cursor = database.rawQuery(queryString);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = new int[]{cursor.getInt(0), cursor.getInt(1)};
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads the foreign text for a word or phrase id from the attached Words_ or Phrases_ database
     * of languageId. It returns the four-character string "null", not a null reference, when
     * context is null or no row matches.
     */
    public final String getForeignTranslation(int itemId) {
        String result = "null";
        if (context != null) {
            String attachBase = (itemType == 2) ? ".WordTranslations" : ".PhraseTranslations";
            String name = (itemType == 2) ? "Words_" + languageId : "Phrases_" + languageId;
            String query = "Select LanguageTranslation from " + name + attachBase + " where " + ((itemType == 2) ? "WordID" : "PhraseID") + " = " + itemId + " and LanguageID = " + languageId;
            Database database;
            if (itemType == 2) {
                database = WordsDatabase.getInstance((context));
            } else {
                database = PhrasesDatabase.getInstance(context);
            }
            // The file must be attached before the query, because the table is addressed as
            // name.WordTranslations or name.PhraseTranslations.
            database.attachDatabase(context, name);
            Cursor cursor = database.rawQuery(query);
            if (cursor != null){
                if (cursor.getCount() > 0){
                    cursor.moveToFirst();
                    result = cursor.getString(0);
                }
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Same lookup as getForeignTranslation, but against the database and LanguageID of
     * nativeLanguageId, with the same "null" string result when nothing is found. isUnique and
     * buildOptions call it once per candidate, so each call runs its own query.
     */
    public String getNativeTranslation(int itemId) {
        String result = "null";
        if (context != null) {
            String attachBase = (itemType == 2) ? ".WordTranslations" : ".PhraseTranslations";
            String name = (itemType == 2) ? "Words_" + nativeLanguageId : "Phrases_" + nativeLanguageId;
            String query = "Select LanguageTranslation from " + name + attachBase + " where " + ((itemType == 2) ? "WordID" : "PhraseID") + " = " + itemId + " and LanguageID = " + nativeLanguageId;
            Database database;
            if (itemType == 2) {
                database = WordsDatabase.getInstance((context));
            } else {
                database = PhrasesDatabase.getInstance(context);
            }
            database.attachDatabase(context, name);
            Cursor cursor = database.rawQuery(query);
            if (cursor != null){
                if (cursor.getCount() > 0){
                    cursor.moveToFirst();
                    result = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds the mask layout for the item's full text: one entry per character, holding the
     * character's own index when shown, -1 when hidden and -2 when the character is never
     * maskable. Example: "le chat" with prefix "le " gives start 2 and end 6, so two of c, h, a, t
     * are hidden, for instance [0, 1, -2, 3, -1, 5, -1].
     */
    public ArrayList buildMaskedLetters(UserSettings senting, PhraseEntry item) {
        String name = AppUtils.getFullName(item);
        char[] fulWord = name.toCharArray();
        final ArrayList<Integer> indexSek1 = new ArrayList<>();
        final ArrayList<Integer> indexSek = new ArrayList<>();

        final int startIndex = getStartIndex(senting, item);

        final int endIndex = getEndIndex(senting, item, fulWord);

        for (int iz = 0; iz < fulWord.length; iz++) {
            indexSek1.add(iz);
        }

        // Shuffling first means the loop below marks a random selection of eligible positions, not
        // the leftmost ones.
        Collections.shuffle(indexSek1);

        // The two size terms cancel to endIndex - startIndex, so about half the span is hidden,
        // and at least one position. Example: start 2 and end 6 give 2, and a span of 1 still
        // gives 1.
        final int maskedcount = Math.max(1, ((indexSek1.size() - startIndex) - (indexSek1.size() - endIndex)) / 2);
        int indexSekCount = 0;
        // Positions picked for masking are shifted by -1000 to mark them
        for (int i = 0; i < indexSek1.size(); i++) {
            // A position is eligible only inside [startIndex, endIndex], when it is not a space,
            // when isSafeChar accepts it and, below, when it is a letter or digit.
            if (indexSek1.get(i) >= startIndex && indexSek1.get(i) <= endIndex && (fulWord[indexSek1.get(i)] != ' ')) {
                if (!isSafeChar(fulWord[indexSek1.get(i)]))
                    continue;
            } else {
                continue;
            }
            // isSafeChar alone would also let underscores and non-space separators through, so
            // letters and digits are required here as well.
            if (!Character.isLetterOrDigit(fulWord[indexSek1.get(i)]))
                continue;

            // Once maskedcount positions are marked, the loop keeps scanning but marks nothing
            // more; if fewer positions are eligible, fewer than maskedcount are hidden.
            if (indexSekCount < maskedcount) {
                indexSekCount++;
                // Marked values become negative while the text is shorter than 1000 characters,
                // which keeps them apart from the unmarked indices 0 to length - 1.
                indexSek1.set(i, indexSek1.get(i) - 1000);
            }
        }
        // This second shuffle leaves the result unchanged, because the next loop finds each
        // position by value, not by list order.
        Collections.shuffle(indexSek1);
        item.getPrefix();
        item.getSuffix();
        String tag = "dfenrievue";
        // Logs the computed bounds, the mask count, the text, the prefix and the suffix under a
        // fixed tag.
        Logger.getInstance().log(tag, startIndex + " " + endIndex + " " + maskedcount + " " + fulWord.length + " /" + name + "/-/"+item.getPrefix()+ "/-/" + item.getSuffix() + "/");

        // -1 marks a masked letter, otherwise the letter's own index
        indexSek.clear();
        // Each position appears once in indexSek1, either as itself or shifted, so this nested
        // scan appends one entry per character and indexSek ends up indexed by character position.
        for (int i = 0; i < fulWord.length; i++) {
            for (int k = 0; k < indexSek1.size(); k++) {
                if (i == (indexSek1.get(k) + 1000))
                    indexSek.add(-1);
                else {
                    if (i == indexSek1.get(k))
                        indexSek.add(i);

                }
            }
        }

        // -2 marks characters that are never masked
        for (int i = 0; i < fulWord.length; i++) {
            // Overwrites by position, which relies on the one-entry-per-character list built
            // above. Spaces, characters rejected by isSafeChar and other non-letter-or-digit
            // characters such as underscores all become -2.
            if (fulWord[i] == ' ')
                indexSek.set(i, -2);
            else {
                if (!isSafeChar(fulWord[i]))
                    indexSek.set(i, -2);
                else if (!Character.isLetterOrDigit(fulWord[i]))
                    indexSek.set(i, -2);
            }
        }

        // Logs each entry under the same tag as above.
        for (int i = 0; i < indexSek.size(); i++) {
            Objects.toString(indexSek.get(i));
            Logger.getInstance().log("dfenrievue", indexSek.get(i) + " ");
        }

        // The list is returned as a raw ArrayList holding Integer values.
        return indexSek;
    }

    /**
     * Returns one random non-empty Prefix from the languageId word translations whose text does
     * not start with the given name (LIKE pattern name%). It returns an empty string when none
     * qualifies or the cursor is null. escapeQuotes doubles single quotes in name so the literal
     * stays closed.
     */
    public String getRandomPrefix(String name) {
        String result = "";
        Database database = WordsDatabase.getInstance(context);
        String databaseName = "Words_" + languageId;
        database.attachDatabase(context, databaseName);
        String sqlQuery = "Select Prefix from " + databaseName + ".WordTranslations where LanguageID = " + languageId + " and length(Prefix) > 0 and Prefix not Like '" + escapeQuotes(name, "'") + "%' order by random() limit 1";

        Cursor cursor = database.rawQuery(sqlQuery);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Like getRandomPrefix, but returns up to countPrefixes distinct prefixes (group by Prefix) in
     * random order, as a raw ArrayList of String; the list is empty when none match.
     */
    public ArrayList getRandomPrefixes(String name, int countPrefixes) {
        ArrayList<String> result = new ArrayList<>();
        Database database = WordsDatabase.getInstance(context);
        String nameDatabase = "Words_" + languageId;
        database.attachDatabase(context, nameDatabase);
        String sqlQuery = "Select Prefix from " + nameDatabase + ".WordTranslations where LanguageID = " + languageId + " and length(Prefix) > 0 and Prefix not Like '" + escapeQuotes(name, "'") + "%' group by Prefix order by random() limit " + countPrefixes;

        Cursor cursor = database.rawQuery(sqlQuery);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Every occurrence of " #" is removed before the prefix is added, so two
                    // stored prefixes that differ only by that text come out as equal strings.
                    result.add(cursor.getString(0).replace(" #",""));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        result.toString();

        return result;
    }

    /**
     * Loads a WordEntry2 for each presentation whose WordID (word items) or PhraseID (other items)
     * is in the given list. Results follow the row order of the Presentations query, not the list
     * order. Ids without a translation row are left out, and an id with several presentations
     * yields several entries.
     */
    public ArrayList<WordEntry2> loadPresentations(ArrayList<Integer> list) {
        ArrayList<WordEntry2> result = new ArrayList<>();
        if (itemType == 2) {
            Database database = WordsDatabase.getInstance(context);
            String language = "Words_" + languageId;
            String nativeLanguage = "Words_" + nativeLanguageId;
            database.attachDatabase(context, language);
            database.attachDatabase(context, nativeLanguage);
            // Joins the ids as "1,2,3" for the IN clause.
            String value = "";
            for (int i = 0; i < list.size(); i++) {
                value += list.get(i);
                if (i < list.size() - 1)
                    value += ",";
            }
            String query = "Select AudioID, ImageID, WordID from Presentations where WordID in ( " + value + ")";
            Cursor cursor = database.rawQuery(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int audioId = cursor.getInt(0);
                        int imageId = cursor.getInt(1);
                        int wordId = cursor.getInt(2);
                        // Pairs the languageId translation (a) with the nativeLanguageId
                        // translation (b) of the same WordID; only the first joined row is used.
                        String sqlQueryTranslations = "Select a.LanguageTranslation, a.Transliteration, b.LanguageTranslation from " + language + ".WordTranslations as a Join " + nativeLanguage + ".WordTranslations as b on b.WordID = a.WordID and a.WordID = " + wordId;
                        Cursor cursorTranslations = database.rawQuery(sqlQueryTranslations);
                        if (cursorTranslations != null) {
                            if (cursorTranslations.getCount() > 0) {
                                cursorTranslations.moveToFirst();
                                String foreign = cursorTranslations.getString(0);
                                String transliteration = cursorTranslations.getString(1);
                                String nativeTranslation = cursorTranslations.getString(2);
                                // Word entries carry the native text, the foreign text and the
                                // transliteration.
                                result.add(new WordEntry2(wordId, nativeTranslation, foreign, imageId, audioId, transliteration));
                            }
                            cursorTranslations.close();
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } else {
            // Phrase items attach only the languageId database, so their entries get the foreign
            // text and transliteration but no native text.
            Database database = PhrasesDatabase.getInstance(context);
            String language = "Phrases_" + languageId;
            database.attachDatabase(context, language);
            String value = "";
            for (int i = 0; i < list.size(); i++) {
                value += list.get(i);
                if (i < list.size() - 1)
                    value += ",";
            }
            String query = "Select AudioID, ImageID, PhraseID from Presentations where PhraseID in ( " + value + ")";
            Cursor cursor = database.rawQuery(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int audioId = cursor.getInt(0);
                        int imageId = cursor.getInt(1);
                        int phraseId = cursor.getInt(2);
                        // Only the first translation row for each phrase is used.
                        String sqlQueryTranslations = "Select LanguageTranslation, Transliteration from " + language + ".PhraseTranslations where PhraseID = " + phraseId;
                        Cursor cursorTranslations = database.rawQuery(sqlQueryTranslations);
                        if (cursorTranslations != null) {
                            if (cursorTranslations.getCount() > 0) {
                                cursorTranslations.moveToFirst();
                                String foreign = cursorTranslations.getString(0);
                                String transliteration = cursorTranslations.getString(1);
                                result.add(new WordEntry2(phraseId, foreign, imageId, audioId, transliteration));
                            }
                            cursorTranslations.close();
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return result;
    }


    /**
     * Distractors for the two-answer word game: buildOptions for the word's topic and subtopic at
     * its level (levelId when the word has none), with the word's own part of speech and gender.
     */
    public ArrayList<WordEntry2> buildWrongWords(int topicId, int levelId, int activityId, int mode, int filterMode, int word, int subtopicId, int level, int countNeeded) {
        // Both stay 0 when the item is not a word, context is null, the database is not ready or
        // the word has no row; buildOptions then filters word candidates on PosID 0.
        int posId = 0, genderId = 0;
        if (itemType == 2 && context != null) {
            Database database = WordsDatabase.getInstance(context);
            String language = "Words_" + languageId;
            database.attachDatabase(context, language);
            if (database.isReady()) {
                // Unlike the other queries here, this one binds the word id as a parameter and
                // goes through the Database object's database field directly.
                Cursor cursor = database.database.rawQuery("Select PosID, GenderID from " + language + ".WordTranslations where WordID = ?", new String[]{String.valueOf(word)});
                if (cursor.moveToFirst()) {
                    posId = cursor.getInt(0);
                    genderId = cursor.getInt(1);
                }
                cursor.close();
            }
        }
        // A nonzero level replaces levelId; the chosen number becomes the text placed inside the
        // LevelID in (...) clauses of buildOptions.
        return buildOptions(activityId, topicId, subtopicId, mode, String.valueOf(level != 0 ? level : levelId), word, posId, genderId, countNeeded);
    }

    /**
     * Collects up to countNeeded wrong-answer options for the target id word. value is placed
     * verbatim inside LevelID in (...), so it may hold one level or a comma-separated list. Word
     * items run candidate passes that widen from the topic and subtopic to the whole level, most
     * of them skipped once the list is full. Phrase items use a topic pass with a fallback. A last
     * phrase-database pass runs for either type while the list is short. The result is trimmed to
     * countNeeded, and it is empty when context is null.
     */
    public ArrayList<WordEntry2> buildOptions(int activityId, int topicId, int subtopicId, int mode, String value, int word, int posId, int genderId, int countNeeded) {
        ArrayList<WordEntry2> option = new ArrayList<>();
        String opp;

        // For activities 208 and 302, the first pass takes candidates from other subtopics of the
        // same topic; every other activity takes them from the same subtopic.
        if (activityId == 208 || activityId == 302)
            opp = "!=";
        else
            opp = "=";

        if (context != null) {
            // Read once per call. In the passes that check it, filter 0 accepts every candidate
            // and filter 1 accepts only those whose Adult column is 0.
            UserSettings userSettings = AppPreferences.getLanguageSettings(context);

            if (itemType == 2) {
                Database database = WordsDatabase.getInstance((context));
                String language = "Words_" + languageId;
                String nativeLanguage = "Words_" + nativeLanguageId;
                database.attachDatabase(context, language);
                database.attachDatabase(context, nativeLanguage);
                // Starts as a single space so it can be concatenated into every word translation
                // query unconditionally; for PosID 5 it also requires the target's GenderID.
                String genderFilter = " ";
                if (posId == 5) {
                    genderFilter = " and GenderID = " + genderId;
                }
                // Mode 9 replaces the caller's topic and subtopic with those of the group linked
                // to presentation id word, and keeps the caller's values when no group is found.
                if (mode == 9) {
                    int[] topBundleSubtopic = getTopicAndSubtopic(word);
                    if (topBundleSubtopic != null) {
                        topicId = topBundleSubtopic[0];
                        subtopicId = topBundleSubtopic[1];
                    }
                }

                // The list is still empty here, so this pass runs whenever countNeeded is
                // positive.
                if (option.size() < countNeeded) {
                    // Presentations at the level in the same topic and in the subtopic chosen by
                    // opp, excluding the target's own WordID, in random order.
                    String sqlQuery = "Select WordID, TranslationWordID, AudioID, ImageID from Presentations where WordID != " + word + " and PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + value + ") and TopicID =  " + topicId + " and SubtopicID  " + opp + " " + subtopicId + ")) ORDER BY random()";
                    Cursor cursor = database.rawQuery(sqlQuery);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                if (option.size() < countNeeded) {
                                    int wordId = cursor.getInt(0);
                                    int translationWordIdIndex = cursor.getInt(1);
                                    int audioIdIndex = cursor.getInt(2);
                                    int imageIdIndex = cursor.getInt(3);
                                    // Each candidate's text comes from its TranslationWordID. The
                                    // subquery keeps it only in languageId, only when it differs
                                    // from the target's foreign text, and only with the target's
                                    // PosID (and GenderID for PosID 5); Words.Adult is joined in
                                    // for the adult check.
                                    String sqlQueryTranslations = "Select a.LanguageTranslation, a.Transliteration, d.Adult from (Select WordID, LanguageTranslation, Transliteration from " + language + ".WordTranslations where LanguageID = " + languageId + " and LanguageTranslation not in (\"" + escapeQuotes(getForeignTranslation(word), "\"") + "\") and PosID = " + posId + genderFilter + " and WordID = " + translationWordIdIndex + ") as a Join " + nativeLanguage + ".WordTranslations as b on b.WordID = " + word + " and b.LanguageTranslation != c.LanguageTranslation Join " + nativeLanguage + ".WordTranslations as c on c.WordID = a.WordID Left Join Words as d on a.WordID = d.WordID ORDER BY random()";
                                    Cursor cursorTranslations = database.rawQuery(sqlQueryTranslations);
                                    if (cursorTranslations != null) {
                                        if (cursorTranslations.getCount() > 0) {
                                            cursorTranslations.moveToFirst();
                                            // isUnique keys its native-text comparison on the
                                            // TranslationWordID, the same id whose native text
                                            // goes into the entry.
                                            if ((userSettings.getAdultFilter() == 0 || (userSettings.getAdultFilter() == 1 && cursorTranslations.getInt(2) == 0)) && isUnique(option, cursorTranslations.getString(0), translationWordIdIndex)) {
                                                String foreign = cursorTranslations.getString(0);
                                                // An empty transliteration is stored as null, the
                                                // same as a missing one.
                                                String transliteration = cursorTranslations.getString(1) == null || cursorTranslations.getString(1).isEmpty() ? null : cursorTranslations.getString(1);
                                                String nativeTranslation = getNativeTranslation(translationWordIdIndex);
                                                // The entry id is the presentation's WordID, while
                                                // its texts come from the TranslationWordID row.
                                                option.add(new WordEntry2(wordId, nativeTranslation, foreign, imageIdIndex, audioIdIndex, transliteration));
                                                if (option.size() >= countNeeded) {
                                                    // Closed here because the break skips the close
                                                    // after this block; the outer cursor is still closed
                                                    // after the loop.
                                                    cursorTranslations.close();
                                                    break;
                                                }
                                            }
                                        }
                                        cursorTranslations.close();
                                    }
                                } else {
                                    // When the list filled without the break, jumping to the last
                                    // row lets the following moveToNext end the loop.
                                    cursor.moveToLast();
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }

                // For activities 214 and 202 this pass runs without a size check, so when any
                // candidate qualifies it adds at least one even if the list is already full. The
                // trim at the end of the method cuts the list back to countNeeded.
                if (activityId == 214 || activityId == 202) {
                    // Candidates come from other subtopics of the same topic; this presentation
                    // query has no WordID filter, which is left to the translation query.
                    String sqlQuery = "Select WordID, TranslationWordID, AudioID, ImageID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + value + ") and TopicID =  " + topicId + " and SubtopicID != " + subtopicId + ")) ORDER BY random()";
                    Cursor cursor = database.rawQuery(sqlQuery);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            Database userDataDatabase = UserDataDatabase.getInstance(context);
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                int wordId = cursor.getInt(0);
                                int translationWordIdIndex = cursor.getInt(1);
                                int audioIdIndex = cursor.getInt(2);
                                int imageIdIndex = cursor.getInt(3);
                                // A candidate is kept only when progressWords has a row for it
                                // under the value from AppUtils.getOrCreateStoredValue, with
                                // activityState not 0, activityCycle above 0 and isKnow not 1.
                                String sqlQueryData = "Select p_WP_ID from progressWords where languageID = " + AppUtils.getOrCreateStoredValue(context) + " and p_WP_ID = " + wordId + " and activityState != 0 and activityCycle > 0 and isKnow != 1";
                                Cursor cursorData = userDataDatabase.rawQuery(sqlQueryData);
                                if (cursorData != null) {
                                    if (cursorData.getCount() > 0) {
                                        cursorData.moveToFirst();
                                        // Same filters as the first pass plus WordID != word, and
                                        // the native texts of the target (b) and the candidate (c)
                                        // must differ.
                                        String sqlQueryTranslations = "Select a.LanguageTranslation, a.Transliteration, d.Adult from (Select WordID, LanguageTranslation, Transliteration from " + language + ".WordTranslations where LanguageID = " + languageId + " and WordID != " + word + " and LanguageTranslation not in (\"" + escapeQuotes(getForeignTranslation(word), "\"") + "\") and PosID = " + posId + genderFilter + " and WordID = " + translationWordIdIndex + ") as a Join " + nativeLanguage + ".WordTranslations as b on b.WordID = " + word + " Join " + nativeLanguage + ".WordTranslations as c on c.WordID = a.WordID and b.LanguageTranslation != c.LanguageTranslation Left Join Words as d on a.WordID = d.WordID ORDER BY random()";
                                        Cursor cursorTranslations = database.rawQuery(sqlQueryTranslations);
                                        if (cursorTranslations != null) {
                                            if (cursorTranslations.getCount() > 0) {
                                                cursorTranslations.moveToFirst();
                                                if ((userSettings.getAdultFilter() == 0 || (userSettings.getAdultFilter() == 1 && cursorTranslations.getInt(2) == 0)) && isUnique(option, cursorTranslations.getString(0), translationWordIdIndex)) {
                                                    String foreign = cursorTranslations.getString(0);
                                                    String transliteration = cursorTranslations.getString(1) == null || cursorTranslations.getString(1).isEmpty() ? null : cursorTranslations.getString(1);
                                                    String nativeTranslation = getNativeTranslation(translationWordIdIndex);
                                                    option.add(new WordEntry2(wordId, nativeTranslation, foreign, imageIdIndex, audioIdIndex, transliteration));
                                                    if (option.size() >= countNeeded) {
                                                        // Both inner cursors are closed before the break,
                                                        // because the closes below are skipped; the outer
                                                        // cursor is closed after the loop.
                                                        cursorTranslations.close();
                                                        cursorData.close();
                                                        break;
                                                    }
                                                }
                                            }
                                            cursorTranslations.close();
                                        }
                                    }
                                    cursorData.close();
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }

                // Same topic, any subtopic, at the level. This pass does not check the Adult flag.
                if (option.size() < countNeeded) {
                    String sqlQuery = "Select WordID, TranslationWordID, AudioID, ImageID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + value + ") and TopicID =  " + topicId + ")) ORDER BY random()";
                    Cursor cursor = database.rawQuery(sqlQuery);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            // The exclusion list is built once from the target and the options
                            // gathered so far; options added during this pass are kept apart by
                            // isUnique instead.
                            String values = joinIds(word, option);
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                int wordId = cursor.getInt(0);
                                int translationWordIdIndex = cursor.getInt(1);
                                int audioIdIndex = cursor.getInt(2);
                                int imageIdIndex = cursor.getInt(3);
                                // Matches the first pass's filters, except that the listed ids are
                                // excluded with WordID not in.
                                String sqlQueryTranslations = "Select a.LanguageTranslation, a.Transliteration from (Select WordID, LanguageTranslation, Transliteration from " + language + ".WordTranslations where LanguageID = " + languageId + " and WordID not in ( " + values + ") and LanguageTranslation not in (\"" + escapeQuotes(getForeignTranslation(word), "\"") + "\") and PosID = " + posId + genderFilter + " and WordID = " + translationWordIdIndex + ") as a Join " + nativeLanguage + ".WordTranslations as b on b.WordID = " + word + " Join " + nativeLanguage + ".WordTranslations as c on c.WordID = a.WordID and b.LanguageTranslation != c.LanguageTranslation ORDER BY random()";
                                Cursor cursorTranslations = database.rawQuery(sqlQueryTranslations);
                                if (cursorTranslations != null) {
                                    if (cursorTranslations.getCount() > 0) {
                                        cursorTranslations.moveToFirst();
                                        if (isUnique(option, cursorTranslations.getString(0), translationWordIdIndex)) {
                                            String foreign = cursorTranslations.getString(0);
                                            String transliteration = cursorTranslations.getString(1) == null || cursorTranslations.getString(1).isEmpty() ? null : cursorTranslations.getString(1);
                                            String nativeTranslation = getNativeTranslation(translationWordIdIndex);
                                            option.add(new WordEntry2(wordId, nativeTranslation, foreign, imageIdIndex, audioIdIndex, transliteration));
                                            if (option.size() >= countNeeded) {
                                                cursorTranslations.close();
                                                break;
                                            }
                                        }
                                    }
                                    cursorTranslations.close();
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }

                // Any topic at the level. The target's foreign text is no longer excluded, but
                // PosID, and GenderID for PosID 5, must still match.
                if (option.size() < countNeeded) {
                    String sqlQuery = "Select WordID, TranslationWordID, AudioID, ImageID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + value + "))) ORDER BY random()";
                    Cursor cursor = database.rawQuery(sqlQuery);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            String values = joinIds(word, option);
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                int wordId = cursor.getInt(0);
                                int translationWordIdIndex = cursor.getInt(1);
                                int audioIdIndex = cursor.getInt(2);
                                int imageIdIndex = cursor.getInt(3);
                                String sqlQueryTranslations = "Select a.LanguageTranslation, a.Transliteration from (Select WordID, LanguageTranslation, Transliteration from " + language + ".WordTranslations where LanguageID = " + languageId + " and WordID not in (" + values + ") and PosID = " + posId + genderFilter + " and WordID = " + translationWordIdIndex + ") as a Join " + nativeLanguage + ".WordTranslations as b on b.WordID = " + word + " Join " + nativeLanguage + ".WordTranslations as c on c.WordID = a.WordID and b.LanguageTranslation != c.LanguageTranslation ORDER BY random()";
                                Cursor cursorTranslations = database.rawQuery(sqlQueryTranslations);
                                if (cursorTranslations != null) {
                                    if (cursorTranslations.getCount() > 0) {
                                        cursorTranslations.moveToFirst();
                                        if (isUnique(option, cursorTranslations.getString(0), translationWordIdIndex)) {
                                            String foreign = cursorTranslations.getString(0);
                                            String transliteration = cursorTranslations.getString(1) == null || cursorTranslations.getString(1).isEmpty() ? null : cursorTranslations.getString(1);
                                            String nativeTranslation = getNativeTranslation(translationWordIdIndex);
                                            option.add(new WordEntry2(wordId, nativeTranslation, foreign, imageIdIndex, audioIdIndex, transliteration));
                                            if (option.size() >= countNeeded) {
                                                cursorTranslations.close();
                                                break;
                                            }
                                        }
                                    }
                                    cursorTranslations.close();
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }

                // Any presentation at the level, with Adult 0 when the filter is 1, limited to
                // countNeeded random rows, so this pass can still leave the list short.
                if (option.size() < countNeeded) {
                    String sqlQuery = "Select a.WordID, a.TranslationWordID, a.AudioID, a.ImageID from Presentations as a Join Words as b on a.WordID == b.WordID where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + value + ")))" + ((userSettings.getAdultFilter() == 1) ? " and b.Adult = 0 " : "") + " order by random() limit " + countNeeded;
                    Cursor cursor = database.rawQuery(sqlQuery);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            String values = joinIds(word, option);
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                int wordId = cursor.getInt(0);
                                int translationWordIdIndex = cursor.getInt(1);
                                int audioIdIndex = cursor.getInt(2);
                                int imageIdIndex = cursor.getInt(3);
                                // Only the listed-id exclusion and the differing native texts
                                // remain; the part of speech no longer has to match.
                                String sqlQueryTranslations = "Select a.LanguageTranslation, a.Transliteration from (Select WordID, LanguageTranslation, Transliteration from " + language + ".WordTranslations where LanguageID = " + languageId + " and WordID not in (" + values + ") and WordID = " + translationWordIdIndex + ") as a Join " + nativeLanguage + ".WordTranslations as b on b.WordID = " + word + " Join " + nativeLanguage + ".WordTranslations as c on c.WordID = a.WordID and b.LanguageTranslation != c.LanguageTranslation ORDER BY random()";
                                Cursor cursorTranslations = database.rawQuery(sqlQueryTranslations);
                                if (cursorTranslations != null) {
                                    if (cursorTranslations.getCount() > 0) {
                                        cursorTranslations.moveToFirst();
                                        if (isUnique(option, cursorTranslations.getString(0), translationWordIdIndex)) {
                                            String foreign = cursorTranslations.getString(0);
                                            String transliteration = cursorTranslations.getString(1) == null || cursorTranslations.getString(1).isEmpty() ? null : cursorTranslations.getString(1);
                                            String nativeTranslation = getNativeTranslation(translationWordIdIndex);
                                            option.add(new WordEntry2(wordId, nativeTranslation, foreign, imageIdIndex, audioIdIndex, transliteration));
                                            if (option.size() >= countNeeded) {
                                                cursorTranslations.close();
                                                break;
                                            }
                                        }
                                    }
                                    cursorTranslations.close();
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }
            } else {
                Database database = PhrasesDatabase.getInstance((context));
                String language = "Phrases_" + languageId;
                database.attachDatabase(context, language);
                // For phrase items, mode 9 swaps in the topic and subtopic as in the word branch.
                if (mode == 9) {
                    int[] topBundleSubtopic = getTopicAndSubtopic(word);
                    if (topBundleSubtopic != null) {
                        topicId = topBundleSubtopic[0];
                        subtopicId = topBundleSubtopic[1];
                    }
                }
                // sqlQuery keeps the level, topic and subtopic rule; sqlQuery1 drops the topic but
                // keeps the level and the subtopic rule.
                String sqlQuery = "Select PhraseID, TranslationPhraseID, AudioID, ImageID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + value + ") and TopicID =  " + topicId + " and SubtopicID " + opp + " " + subtopicId + ")) ORDER BY random()";
                String sqlQuery1 = "Select PhraseID, TranslationPhraseID, AudioID, ImageID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + value + ") and SubtopicID " + opp + " " + subtopicId + ")) ORDER BY random()";
                Cursor cursor = database.rawQuery(sqlQuery);
                // Fall back to any topic when the current topic has no matches
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null)
                        cursor.close();
                    cursor = database.rawQuery(sqlQuery1);
                }
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            int wordId = cursor.getInt(0);
                            int translationWordIdIndex = cursor.getInt(1);
                            int audioIdIndex = cursor.getInt(2);
                            int imageIdIndex = cursor.getInt(3);
                            // The text is looked up by TranslationPhraseID and excluded when that
                            // id is the target phrase id.
                            String sqlQueryTranslations = "Select a.LanguageTranslation, a.Transliteration, b.Adult from (Select PhraseID, LanguageTranslation, Transliteration from " + language + ".PhraseTranslations where LanguageID = " + languageId + " and PhraseID != " + word + " and PhraseID = " + translationWordIdIndex + ") as a Left Join Phrases as b on a.PhraseID == b.PhraseID ORDER BY random()";
                            Cursor cursorTranslations = database.rawQuery(sqlQueryTranslations);
                            if (cursorTranslations != null) {
                                if (cursorTranslations.getCount() > 0) {
                                    cursorTranslations.moveToFirst();
                                    // Besides the adult flag, the foreign texts of the target and
                                    // of the candidate's PhraseID must differ, ignoring case, and
                                    // isUnique is keyed on that PhraseID. For activity 302 the two
                                    // texts must also end in the same character, except on the
                                    // last cursor row. Example: "Hola." and "Adiós." both end in
                                    // '.' and pass.
                                    if ((userSettings.getAdultFilter() == 0 || (userSettings.getAdultFilter() == 1 && cursorTranslations.getInt(2) == 0)) && !getForeignTranslation(word).equalsIgnoreCase(getForeignTranslation(wordId)) && isUnique(option, cursorTranslations.getString(0), wordId) && (activityId != 302 || lastCharMatches(getForeignTranslation(word), getForeignTranslation(wordId)) || cursor.isLast())) {
                                        String foreign = cursorTranslations.getString(0);
                                        String transliteration = cursorTranslations.getString(1) == null || cursorTranslations.getString(1).isEmpty() ? null : cursorTranslations.getString(1);
                                        String nativeTranslation = getNativeTranslation(translationWordIdIndex);
                                        option.add(new WordEntry2(wordId, nativeTranslation, foreign, imageIdIndex, audioIdIndex, transliteration));
                                        if (option.size() >= countNeeded) {
                                            cursorTranslations.close();
                                            break;
                                        }
                                    }
                                }
                                cursorTranslations.close();
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                // For activity 303, like the word pass for 214 and 202: other subtopics of the
                // topic, only phrases with a matching progressPhrases row, and no size check
                // before it starts.
                if (activityId == 303) {
                    String sqlQuery2 = "Select PhraseID, TranslationPhraseID, AudioID, ImageID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + value + ") and TopicID =  " + topicId + " and SubtopicID != " + subtopicId + ")) ORDER BY random()";
                    Cursor cursor2 = database.rawQuery(sqlQuery2);
                    if (cursor2 != null) {
                        if (cursor2.getCount() > 0) {
                            Database userDataDatabase = UserDataDatabase.getInstance(context);
                            cursor2.moveToFirst();
                            while (!cursor2.isAfterLast()) {
                                int wordId = cursor2.getInt(0);
                                int translationWordIdIndex = cursor2.getInt(1);
                                int audioIdIndex = cursor2.getInt(2);
                                int imageIdIndex = cursor2.getInt(3);
                                String sqlQueryData = "Select p_WP_ID from progressPhrases where languageID = " + AppUtils.getOrCreateStoredValue(context) + " and p_WP_ID = " + wordId + " and activityState != 0 and activityCycle > 0 and isKnow != 1";
                                Cursor cursorData = userDataDatabase.rawQuery(sqlQueryData);
                                if (cursorData != null) {
                                    if (cursorData.getCount() > 0) {
                                        cursorData.moveToFirst();
                                        String sqlQueryTranslations = "Select a.LanguageTranslation, a.Transliteration, b.Adult from (Select PhraseID, LanguageTranslation, Transliteration from " + language + ".PhraseTranslations where LanguageID = " + languageId + " and PhraseID != " + word + " and PhraseID = " + wordId + ") as a Left Join Phrases as b on a.PhraseID == b.PhraseID ORDER BY random()";
                                        Cursor cursorTranslations = database.rawQuery(sqlQueryTranslations);
                                        if (cursorTranslations != null) {
                                            if (cursorTranslations.getCount() > 0) {
                                                cursorTranslations.moveToFirst();
                                                if ((userSettings.getAdultFilter() == 0 || (userSettings.getAdultFilter() == 1 && cursorTranslations.getInt(2) == 0)) && isUnique(option, cursorTranslations.getString(0), translationWordIdIndex)) {
                                                    String foreign = cursorTranslations.getString(0);
                                                    String transliteration = cursorTranslations.getString(1) == null || cursorTranslations.getString(1).isEmpty() ? null : cursorTranslations.getString(1);
                                                    String nativeTranslation = getNativeTranslation(translationWordIdIndex);
                                                    option.add(new WordEntry2(wordId, nativeTranslation, foreign, imageIdIndex, audioIdIndex, transliteration));
                                                    if (option.size() >= countNeeded) {
                                                        cursorTranslations.close();
                                                        cursorData.close();
                                                        break;
                                                    }
                                                }
                                            }
                                            cursorTranslations.close();
                                        }
                                    }
                                    cursorData.close();
                                }
                                cursor2.moveToNext();
                            }
                        }
                        cursor2.close();
                    }
                }
            }

            // Runs after either branch while the list is short, and reads the phrases database
            // whatever the item type: up to countNeeded random presentations at the level,
            // adult-filtered when the setting is 1.
            if (option.size() < countNeeded) {
                String language = "Phrases_" + languageId;
                Database database = PhrasesDatabase.getInstance(context);
                String sqlQuery = "Select a.PhraseID, a.TranslationPhraseID, a.AudioID, a.ImageID from Presentations as a Join Phrases as b on a.PhraseID == b.PhraseID where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + value + ")))" + ((userSettings.getAdultFilter() == 1) ? " and b.Adult = 0" : "") + " order by random() limit " + countNeeded;
                Cursor cursor = database.rawQuery(sqlQuery);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            int wordId = cursor.getInt(0);
                            int translationWordIdIndex = cursor.getInt(1);
                            int audioIdIndex = cursor.getInt(2);
                            int imageIdIndex = cursor.getInt(3);
                            String sqlQueryTranslations = "Select a.LanguageTranslation, a.Transliteration from (Select PhraseID, LanguageTranslation, Transliteration from " + language + ".PhraseTranslations where LanguageID = " + languageId + " and PhraseID != " + word + " and PhraseID = " + translationWordIdIndex + ") as a Left Join Phrases as b on a.PhraseID == b.PhraseID ORDER BY random()";
                            Cursor cursorTranslations = database.rawQuery(sqlQueryTranslations);
                            if (cursorTranslations != null) {
                                if (cursorTranslations.getCount() > 0) {
                                    cursorTranslations.moveToFirst();
                                    // The adult flag was already applied in the presentation
                                    // query, so only isUnique, keyed on PhraseID, is checked here.
                                    if (isUnique(option, cursorTranslations.getString(0), wordId)) {
                                        String foreign = cursorTranslations.getString(0);
                                        String transliteration = cursorTranslations.getString(1) == null || cursorTranslations.getString(1).isEmpty() ? null : cursorTranslations.getString(1);
                                        String nativeTranslation = getNativeTranslation(translationWordIdIndex);
                                        option.add(new WordEntry2(wordId, nativeTranslation, foreign, imageIdIndex, audioIdIndex, transliteration));
                                        if (option.size() >= countNeeded) {
                                            cursorTranslations.close();
                                            break;
                                        }
                                    }
                                }
                                cursorTranslations.close();
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }

            option.size();

            // Shuffling before the cut makes the dropped extras random. Example: 4 collected
            // options with countNeeded 3 leave 3 random ones.
            if (option.size() > countNeeded) {
                Collections.shuffle(option);
                option = new ArrayList<>(option.subList(0, countNeeded));
            }
        }
        return option;
    }

    /**
     * Returns true when either string is null or empty, so missing text never blocks a candidate.
     * Otherwise it compares the final characters exactly, case included. Example: "Bye!" and "Hi!"
     * give true, while "Ok" and "OK" give false.
     */
    public final boolean lastCharMatches(String str1, String str2) {
        if (str1 == null || str1.isEmpty() || str2 == null || str2.isEmpty()) {
            return true;
        }

        char lastChar1 = str1.charAt(str1.length() - 1);
        char lastChar2 = str2.charAt(str2.length() - 1);

        return Character.valueOf(lastChar1).equals(lastChar2);
    }

    /**
     * Returns false when an existing option has the same foreign text, ignoring case, or the same
     * native text as the native translation of id w. getNativeTranslation(w) runs again for each
     * option whose foreign text differs, so one call can cost a query per option.
     */
    public final boolean isUnique(ArrayList<WordEntry2> optionWords, String foreign, int w) {

        // An empty or null list accepts any candidate without running a query.
        if (optionWords == null || optionWords.isEmpty())
            return true;

        for (WordEntry2 optionWord : optionWords) {
            if (optionWord.getForeign().equalsIgnoreCase(foreign) || optionWord.getNative().equalsIgnoreCase(getNativeTranslation(w)))
                return false;
        }

        return true;
    }
}
