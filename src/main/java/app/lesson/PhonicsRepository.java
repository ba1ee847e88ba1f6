/*
 * Reads lesson content for a phonics course from several local stores and turns it into objects,
 * HTML snippets and drawing paths for the screens. Most methods query the alphabet database's
 * Media table, walk the cursor, build Phoneme or MediaItem values, and close the cursor before
 * returning. The table forms a tree linked through ParentMediaID and is filtered by TypeID and
 * LanguageID. Letter shapes come instead from an alphabet JSON file, which readJsonFile reads on
 * every call to loadFills or loadStrokes. Word selection also uses the user-data database for
 * words answered wrong and keeps a per-formula progress mark in AppPreferences, so
 * loadWordsForTopic depends on its earlier calls.
 */
package app.lesson;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.FormPosition;
import app.model.MediaItem;
import app.drawing.TextStroke;
import app.media.MediaFiles;
import app.phoneme.Phoneme;
import app.res2.ColorIds;
import app.res2.ResourceIds;
import app.storage.AlphabetDatabase;
import app.storage.Database;
import app.storage.UserDataDatabase;
import app.storage.WordsDatabase;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.Logger;

/**
 * Has no fields: each method takes a Context and fetches the database singletons, preferences or
 * files it needs.
 */
public class PhonicsRepository {

    /**
     * The word (a WordID of the words database, Media InfoN4) that shows the letter, 0 for none.
     */
    public int getMediaFlag(Context context, int mediaID) {
        int wordId = 0;
        Database alphabetDatabase = AlphabetDatabase.getInstance(context);
        // The query runs only when the alphabet database reports it is ready; otherwise the cursor
        // stays null and the method returns 0. The id is passed as a bound argument rather than
        // being concatenated into the SQL.
        Cursor cursor = alphabetDatabase.isReady() ? alphabetDatabase.database.rawQuery("Select InfoN4 from Media where MediaID = ?", new String[]{String.valueOf(mediaID)}) : null;
        if (cursor != null) {
            // A missing row and a NULL InfoN4 both leave the result at 0.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                wordId = cursor.getInt(0);
            }
            cursor.close();
        }
        return wordId;
    }

    /**
     * One layer of a letter drawing as SVG path data: the paths of the form's "c" (capital) or "s"
     * (small) entry of the alphabet JSON file, joined; null when the file has none.
     */
    public String loadSvgLayer(Context context, int formId, String parts) {
        // Parsing is delegated to loadStrokes, so a missing form, a missing key or an unreadable
        // file all give an empty list and hence null here.
        List<TextStroke> strokes = loadStrokes(context, formId, parts);
        if (strokes.isEmpty()) return null;
        StringBuilder data = new StringBuilder();
        // Paths are joined with a single space, so the paths "M0 0 L1 1" and "M2 2" become "M0 0
        // L1 1 M2 2".
        for (TextStroke stroke : strokes) {
            if (data.length() > 0) data.append(' ');
            data.append(stroke.getPath());
        }
        return data.toString();
    }

    /**
     * Builds a comma-separated HTML list of the words linked to a formula. The query yields one
     * row for each child of the formula media and each of that child's children flagged InfoN1 =
     * 1. FormRangeLoader turns the child's InfoS1 and the grandchild's InfoS2 into a FormPosition,
     * which toHtml renders. Returns an empty string when nothing matches or the cursor is null.
     */
    public String getLinkedWordsHtml(Context context, int formulaMediaId) {
        // Only the highlight colour depends on dark mode; the other two colours and the separators
        // stay black.
        String linkedWordsHex = AppUtils.isDarkModeActive(context) ? "#6BB5FF" : "#3D85EA";
        String linkedWordsHTML = "";
        String query = "Select a.InfoS1, b.InfoS2, b.InfoS1 from (Select MediaID, InfoS1 from Media where ParentMediaID = " + formulaMediaId + ")as a Join Media as b on a.MediaID = b.ParentMediaID and b.InfoN1 = 1";
        Database alphabetDatabase = AlphabetDatabase.getInstance(context);
        Cursor cursor = alphabetDatabase.rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    FormRangeLoader formLoader = new FormRangeLoader();
                    FormPosition form = formLoader.load(cursor.getString(0), cursor.getString(1));
                    // The black ", " separator goes after every row except the last, so three rows
                    // give "A, B, C" with no trailing comma.
                    linkedWordsHTML += form.toHtml(linkedWordsHex, "#000000", "#000000") + (!cursor.isLast() ? "<font color=" + "#000000" + ">, </font>" : "");
                }
            }
            cursor.close();
        }
        return linkedWordsHTML;
    }

    /**
     * Returns the phoneme with the lowest OrderID among TypeID 9 rows of the language. Its parent
     * must sit under a TypeID 5 group flagged InfoN1 = 1. Returns null when no such row exists.
     */
    public Phoneme getFirstPhoneme(Context context, int languageID) {
        Phoneme phoneme = null;
        String phonemeRemQuery;
        phonemeRemQuery = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6, ParentMediaID from Media where LanguageID = " + languageID + " and TypeID = 9 and ParentMediaID in (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where LanguageID = " + languageID + " and TypeID = 5 and infoN1 = 1 order by orderID)) order by OrderID ASC limit 1";
        Cursor cursor = AlphabetDatabase.getInstance(context).rawQuery(phonemeRemQuery);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Column mapping: MediaID, then InfoS1, then the significant character of InfoS1,
                // then the first character of InfoS2 (a space when InfoS2 is empty), then InfoS4,
                // InfoS6 and ParentMediaID. loadRandomPhonemes and loadOtherPhonemes build Phoneme
                // values with the same mapping.
                phoneme = new Phoneme(cursor.getInt(0), cursor.getString(1), AppUtils.getSignificantChar(cursor.getString(1)), !cursor.getString(2).isEmpty() ? cursor.getString(2).charAt(0) : ' ', cursor.getString(3), cursor.getString(4), cursor.getInt(5));
            }
            cursor.close();
        }
        return phoneme;
    }

    /**
     * Wraps the three parts from splitAroundLetter in font tags: the outer parts in the foreground
     * colour, the middle part in bold and highlight colour 1. The text must contain first or last,
     * because splitAroundLetter returns null otherwise. For "cat" with 'a' the output is c, a bold
     * a, then t.
     */
    public String formatHighlighted(Context context, String text, char first, char last) {
        String[] listParts = splitAroundLetter(text, first, last);
        String foregroundColorHex = context.getResources().getString(ColorIds.foregroundColor);
        String middleColorHex = AppUtils.getHighlightColor(context, 1);
        return "<font color='" + foregroundColorHex + "'>" + listParts[0] + "</font><font color='" + middleColorHex + "'><b>" + listParts[1] + "</b></font><font color='" + foregroundColorHex + "'>" + listParts[2] + "</font>";
    }

    /**
     * With no word to mark, the marked part is a single character.
     */
    public String[] splitAroundLetter(String text, char first, char last) {
        return splitAroundMark(text, null, first, last);
    }

    /**
     * Splits text into the part before the mark, the mark itself and the part after it. The mark
     * starts at startID and has the length of wordToMark, or one character when wordToMark is null
     * or one character long. Returns null when neither letter occurs in text.
     */
    public String[] splitAroundMark(String text, String wordToMark, char first, char last) {
        String[] listFinal = null;
        int startID = 0, maxID = 0, endID = 0;
        // maxID is the offset of the last marked character from startID: 0 for single-character
        // marking, length minus one for a word.
        maxID = wordToMark != null ? wordToMark.length() - 1 : 0;
        // Each side of the test uses the other letter when its own letter is a space, so a space
        // is searched for only when both letters are spaces.
        if (text.contains(String.valueOf(last != ' ' ? last : first)) || text.contains(String.valueOf(first != ' ' ? first : last))) {
            if (wordToMark != null && wordToMark.length() > 1) {
                startID = -1;
                // Case-insensitive scan for the first occurrence of wordToMark. A match counts
                // only when at least one character of text follows it; if none does, startID stays
                // -1. Example: "Cats" with "at" matches at index 1, giving "C", "at", "s".
                for (int i = 0; i < text.length(); i++) {
                    if (Character.toLowerCase(text.charAt(i)) == Character.toLowerCase(wordToMark.charAt(0))) {
                        if (wordToMark.length() + i < text.length()) {
                            boolean match = true;
                            for (int j = 0; j < wordToMark.length(); j++) {
                                if (Character.toLowerCase(text.charAt(i + j)) != Character.toLowerCase(wordToMark.charAt(j))) {
                                    match = false;
                                }
                            }

                            if (match) {
                                startID = i;
                                break;
                            }
                        }
                    }
                }
            } else {
                // first is preferred unless it is a space. last is tried only when first is absent
                // or a space and last is not a space. Otherwise the result is -1.
                startID = first != ' ' && text.contains(String.valueOf(first)) ? text.indexOf(String.valueOf(first)) : last != ' ' ? text.indexOf(String.valueOf(last)) : -1;
            }
            // endID is the rightmost index of either non-space letter, and -1 when both letters
            // are spaces or absent.
            endID = Math.max(first != ' ' ? text.lastIndexOf(String.valueOf(first)) : -1, last != ' ' ? text.lastIndexOf(String.valueOf(last)) : -1);
            // Use the last occurrence when nothing was found or the letter closes the text.
            if (startID != 0 && (endID == text.length() - 1 || startID == -1)) {
                startID = endID;
            }
            //Split the string into 3 parts.
            StringBuilder part1 = new StringBuilder();
            StringBuilder part2 = new StringBuilder();
            StringBuilder part3 = new StringBuilder();
            // Each character lands in exactly one part by comparing its index with startID and
            // startID + maxID. For "cat" with startID 1 and maxID 0, index 0 goes to part1, index
            // 1 to part2 and index 2 to part3.
            for (int i = 0; i < text.length(); i++) {
                if (i < startID)
                    part1.append(text.charAt(i));
                if (i >= startID && i <= startID + (maxID))
                    part2.append(text.charAt(i));
                if (i > startID + (maxID))
                    part3.append(text.charAt(i));
            }
            listFinal = new String[]{part1 + "", part2 + "", part3 + ""};
        }
        return listFinal;
    }

    /**
     * Builds the fill layer of a form from the alphabet JSON file. The top-level object is keyed
     * by the form id as a decimal string. Each string in the array under the parts key becomes one
     * TextStroke drawn in FILL style. The file is read again on every call.
     */
    public List<TextStroke> loadFills(Context context, int formId, String parts) {
        List<TextStroke> listStroke = new ArrayList<>();
        JSONObject jsonData = readJsonFile(new File(MediaFiles.getAlphabetJsonPath(context)));
        // isNull is true both for an absent key and for a JSON null, so either case skips parsing
        // and returns the empty list.
        if (jsonData != null && !jsonData.isNull(formId + "")) {
            try {
                JSONObject jsonFormObject = jsonData.getJSONObject(formId + "");
                JSONArray array = jsonFormObject.getJSONArray(parts);
                for (int i = 0; i < array.length(); i++) {
                    TextStroke stroke = new TextStroke();
                    stroke.setPath(array.getString(i));
                    stroke.setStyle(Paint.Style.FILL);
                    listStroke.add(stroke);
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();

            }
        }
        return listStroke;
    }

    /**
     * Uses the same lookup as loadFills, but gives each path STROKE style, which makes the outline
     * layer; loadSvgLayer reads through this method.
     */
    public List<TextStroke> loadStrokes(Context context, int formId, String parts) {
        List<TextStroke> listStroke = new ArrayList<>();
        JSONObject jsonData = readJsonFile(new File(MediaFiles.getAlphabetJsonPath(context)));
        if (jsonData != null && !jsonData.isNull(formId + "")) {
            try {
                JSONObject jsonFormObject = jsonData.getJSONObject(formId + "");
                JSONArray array = jsonFormObject.getJSONArray(parts);
                for (int i = 0; i < array.length(); i++) {
                    array.getString(i);
                    TextStroke stroke = new TextStroke();
                    stroke.setPath(array.getString(i));
                    stroke.setStyle(Paint.Style.STROKE);
                    listStroke.add(stroke);
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
        return listStroke;
    }

    /**
     * Reads the whole file as UTF-8 and parses it as a single JSON object. Returns null when the
     * file does not exist, or when opening, reading or parsing throws; the exception is only
     * printed.
     */
    public final JSONObject readJsonFile(File path) {
        JSONObject json = null;
        if (path.exists()) {
            try {
                int size = 0;
                InputStream is = new BufferedInputStream(new FileInputStream(path));
                size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                json = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                ex.printStackTrace();
                ex.getMessage();
            }
        }
        return json;
    }

    /**
     * Follows the InfoN2 reference of the given media to another Media row in the stored language.
     * Returns that row's InfoS1 followed directly by InfoS2, with no separator. Returns an empty
     * string when either lookup finds nothing.
     */
    public String getMediaInfo(Context context, int mediaID) {
        String infoString = "";
        String wordQuery = "Select InfoS1, InfoS2 from Media where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and MediaId = (Select InfoN2 from Media where MediaID = " + mediaID + ")";
        Cursor wordCursor = AlphabetDatabase.getInstance(context).rawQuery(wordQuery);
        if (wordCursor != null) {
            if (wordCursor.getCount() > 0) {
                wordCursor.moveToFirst();
                infoString = wordCursor.getString(0) + wordCursor.getString(1);
            }
            wordCursor.close();
        }
        return infoString;
    }

    /**
     * Resolves a pronunciation in two steps. InfoN4 of the media row in the stored language holds
     * a word id. getWordTranslation then fetches that word's text in the language from
     * AppUtils.getLanguageId.
     */
    public String getPronunciationText(Context context, int mediaID) {
        int languageID = AppUtils.getOrCreateStoredValue(context);
        int translateLangID = AppUtils.getLanguageId(context);
        String phoneticsQuery = "Select InfoN4 from Media where LanguageID = " + languageID + " and MediaID = " + mediaID;
        Cursor phoneticsCursor = AlphabetDatabase.getInstance(context).rawQuery(phoneticsQuery);
        String phonetics = "";
        if (phoneticsCursor != null) {
            if (phoneticsCursor.getCount() > 0) {
                phoneticsCursor.moveToFirst();
                // An InfoN4 of 0 means no linked word, so the result stays an empty string, as it
                // does when the row is missing.
                if (phoneticsCursor.getInt(0) != 0) {
                    phonetics = getWordTranslation(context, translateLangID, phoneticsCursor.getInt(0));
                }
            }
            phoneticsCursor.close();
        }
        return phonetics;
    }

    /**
     * The words database is attached under the name "Words_" plus the language id before the query
     * runs, because the query reaches WordTranslations through that schema name. Returns the
     * LanguageTranslation of the first matching row, or an empty string.
     */
    public String getWordTranslation(Context context, int translateLangID, int phoneticsID) {
        String phonetics = "";

        Database wordsDatabase = WordsDatabase.getInstance(context);
        String wordsDBTable = "Words_" + translateLangID;
        wordsDatabase.attachDatabase(context, wordsDBTable);

        String phoneticsQuery = "Select LanguageTranslation from " + wordsDBTable + ".WordTranslations where WordID = " + phoneticsID;
        Cursor cursor = wordsDatabase.rawQuery(phoneticsQuery);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                phonetics = cursor.getString(0);
            }
            cursor.close();
        }
        return phonetics;
    }

    /**
     * Returns -1 when there is no row for this media in the stored language, so callers can tell a
     * missing row from a stored 0.
     */
    public int getMediaInfoN1(Context context, int mediaID) {
        String infoQuery = "Select InfoN1 from Media where MediaID = " + mediaID + " and LanguageID = " + AppUtils.getOrCreateStoredValue(context);
        Cursor cursor = AlphabetDatabase.getInstance(context).rawQuery(infoQuery);
        int info = -1;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                info = cursor.getInt(0);
            }
            cursor.close();
        }
        return info;
    }

    /**
     * Collects words three levels below the given form ids: the form's children, then their
     * children, then up to three TypeID 14 rows under each of those. Each word row is joined with
     * its parent row to fill the fInfoS1, fMediaID and fParentMediaID values.
     */
    public ArrayList<MediaItem> loadRandomWords(Context context, ArrayList<String> listFormID) {
        ArrayList<MediaItem> listWords = new ArrayList<>();
        // Arrays.toString renders the ids as a bracketed list, and the brackets are swapped for
        // parentheses to form the IN list, so ["12", "15"] becomes "(12, 15)". The ids are
        // inserted as given.
        String fID = Arrays.toString(listFormID.toArray(new String[listFormID.size()])).replace("[", "(").replace("]", ")");

        String query = "Select MediaID from Media where ParentMediaID in (Select MediaID from Media where ParentMediaId in (Select MediaID from Media where MediaID in " + fID + "))";
        Cursor cursor = AlphabetDatabase.getInstance(context).rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // The limit of three applies per parent, and random() decides which three are
                    // taken and their order within that group.
                    String wordQuery = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID from (Select MediaID, ParentMediaID, InfoS1, InfoS2 FROM Media WHERE TypeID = 14 AND  ParentMediaID = " + cursor.getInt(0) + " limit 3) as m LEFT JOIN Media AS f ON m.ParentMediaID = f.MediaID order by random()";
                    Cursor wordCursor = AlphabetDatabase.getInstance(context).rawQuery(wordQuery);
                    if (wordCursor != null) {
                        if (wordCursor.getCount() > 0) {
                            for (wordCursor.moveToFirst(); !wordCursor.isAfterLast(); wordCursor.moveToNext()) {
                                listWords.add(new MediaItem(wordCursor.getInt(0), wordCursor.getInt(1), wordCursor.getString(2), wordCursor.getString(3), wordCursor.getString(4), wordCursor.getInt(5), wordCursor.getInt(6)));
                            }
                        }
                        wordCursor.close();
                    }
                }
            }
            cursor.close();
        }
        // The final shuffle mixes the words across all parents, since each group arrived in one
        // block.
        Collections.shuffle(listWords);
        return listWords;
    }

    /**
     * Picks up to howMany distractor phonemes of the stored language in random order, leaving out
     * the current phoneme's own media id.
     */
    public ArrayList<Phoneme> loadRandomPhonemes(Context context, Phoneme currentPhoneme, int howMany) {
        ArrayList<Phoneme> listPhonemes = new ArrayList<>();
        Database alphabetDatabase = AlphabetDatabase.getInstance(context);
        String phonemesQuery;
        // These extra filters drop rows whose InfoS1 equals the current letter or whose InfoS2
        // equals the secondary letter. A letter that is a space adds no filter, and single quotes
        // are doubled for the SQL literal. Example: letter 'b' with secondary ' ' gives " And
        // InfoS1 != 'b'".
        String withoutWhereSQL = (currentPhoneme.getLetter() != ' ' ? " And InfoS1 != '" + String.valueOf(currentPhoneme.getLetter()).replace("'", "''") + "'" : "") + (currentPhoneme.getSecondaryLetter() != ' ' ? " And InfoS2 != '" + String.valueOf(currentPhoneme.getSecondaryLetter()).replace("'", "''") + "'" : "");
        // When the stored value is 35, candidates come only from the siblings under the current
        // phoneme's parent. For any other value, they come from every phoneme two levels under a
        // TypeID 5 group flagged InfoN1 = 1.
        if (AppUtils.getOrCreateStoredValue(context) == 35) {
            phonemesQuery = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6, ParentMediaID from Media where MediaID in (Select MediaID from Media where ParentMediaID = " + currentPhoneme.getParentId() + ") and MediaID != " + currentPhoneme.getMediaId() + " and languageID = " + AppUtils.getOrCreateStoredValue(context) + withoutWhereSQL + " order by random() Limit " + howMany;
        } else {
            phonemesQuery = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6, ParentMediaID from Media where MediaID in (Select MediaID from Media where ParentMediaID in(Select MediaID from Media where ParentMediaID in (Select MediaID from Media where TypeID = 5 and InfoN1 = 1))) and MediaID != " + currentPhoneme.getMediaId() + " and languageID = " + AppUtils.getOrCreateStoredValue(context) + withoutWhereSQL + " order by random() Limit " + howMany;
        }
        Cursor cursor = alphabetDatabase.rawQuery(phonemesQuery);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    cursor.getInt(0);
                    cursor.getString(1);
                    cursor.getString(2);
                    listPhonemes.add(new Phoneme(cursor.getInt(0), cursor.getString(1), AppUtils.getSignificantChar(cursor.getString(1)), !cursor.getString(2).isEmpty() ? cursor.getString(2).charAt(0) : ' ', cursor.getString(3), cursor.getString(4), cursor.getInt(5)));
                }
            }
            cursor.close();
        }
        Collections.shuffle(listPhonemes);
        return listPhonemes;
    }

    /**
     * Fetches up to howMany random phonemes whose media ids are not in listExisting. They are
     * taken two levels under TypeID 5 groups of the stored language flagged InfoN1 = 1.
     */
    public ArrayList<Phoneme> loadOtherPhonemes(Context context, ArrayList<Phoneme> listExisting, int howMany) {
        ArrayList<Phoneme> listPhonemes = new ArrayList<>();
        StringBuilder arrayP = new StringBuilder();
        for (Phoneme m : listExisting) {
            arrayP.append(m.getMediaId());
            arrayP.append(", ");
        }
        // Trims the trailing ", " so that ids 4 and 9 give "4, 9". listExisting needs at least one
        // phoneme, since this trim assumes two separator characters were appended.
        arrayP.replace(arrayP.length() - 2, arrayP.length(), "");
        String phonemesQuery;
        Database alphabetDatabase = AlphabetDatabase.getInstance(context);
        phonemesQuery = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6, ParentMediaID from Media where ParentMediaID in (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and TypeID = 5 and InfoN1 = 1)) and MediaID not in (" + arrayP + ") order by random() Limit " + howMany;
        Cursor cursor = alphabetDatabase.rawQuery(phonemesQuery);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    listPhonemes.add(new Phoneme(cursor.getInt(0), cursor.getString(1), AppUtils.getSignificantChar(cursor.getString(1)), !cursor.getString(2).isEmpty() ? cursor.getString(2).charAt(0) : ' ', cursor.getString(3), cursor.getString(4), cursor.getInt(5)));
                }
            }
            cursor.close();
        }
        Collections.shuffle(listPhonemes);
        return listPhonemes;
    }

    /**
     * Picks one random TypeID 14 word for a question. Its InfoS3 must not contain the phoneme
     * text, and its InfoS1 must differ from wordToMark. Its grandparent must be a TypeID 9 row of
     * the stored language whose InfoS1 differs from phoneme. topicID, formID and formula are only
     * logged.
     */
    public String[] loadWordQuestion(Context context, int topicID, String wordToMark, int formID, String formula, String phoneme) {
        String[] word = new String[2];
        String remainingWordsQuery = "Select MediaID, InfoS1, InfoS2, InfoS3 from Media where TypeID = 14 and InfoS3 NOT LIKE '%" + phoneme.replace("'", "''") + "%' and (InfoS1 != '" + wordToMark.replace("'", "''") + "' and ParentMediaID in (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where TypeID = 9 and InfoS1 != '" + phoneme.replace("'", "''") + "' and LanguageID = " + AppUtils.getOrCreateStoredValue(context) + "))) order by Random() limit 1";
        Logger.getInstance().log("frewfrewfe", "query_1: " + remainingWordsQuery);
        Database alphabetDatabase = AlphabetDatabase.getInstance(context);
        Cursor cursor = alphabetDatabase.rawQuery(remainingWordsQuery);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                word[0] = cursor.getString(0);
                word[1] = cursor.getString(1);
                cursor.getString(2);
                cursor.getString(3);
                Logger.getInstance().log("spGet", "1: phoneme: " + phoneme + " formula: " + formula + " wordF: " + " formuleID: " + formID + " topicID: " + topicID + "" + cursor.getString(2) + " pron: " + cursor.getString(3));
            }
            cursor.close();
        }
        // The result holds MediaID and InfoS1 as strings; it is null when no word matched.
        return word[0] != null ? word : null;
    }

    /**
     * Assembles the word set for a topic and game level, formula by formula. For each formula,
     * words answered wrong come first. New words then follow in OrderID order, starting after a
     * progress mark saved for that formula.
     */
    public ArrayList<MediaItem> loadWordsForTopic(Context context, int gameLevel, int topicId) {
        ArrayList<MediaItem> arrayListWords = new ArrayList<MediaItem>();
        Database alphabetDatabase = AlphabetDatabase.getInstance(context);
        Database userDatabase = UserDataDatabase.getInstance(context);
        ArrayList<String> listMediaID = new ArrayList<String>();
        int languageID = AppUtils.getOrCreateStoredValue(context);
        // fillWithWords is the remaining quota. It starts at 6 and is shared by every formula in
        // the loop, and only words taken from the wrong-answer list reduce it.
        int fillWithWords = 6;
        //load words with combination
        String queryWordsWithFormulas = "Select MediaID FROM Media WHERE TypeID = 11 AND ParentMediaID = " + topicId + " and MediaID IN(select ParentMediaID from Media where LanguageID = " + languageID + " and TypeID = 14 and ParentMediaID IN(Select MediaID from Media where LanguageID = " + languageID + " and TypeID = 11 and ParentMediaID = " + topicId + "))";
        Cursor cursorFormula = alphabetDatabase.rawQuery(queryWordsWithFormulas);
        ArrayList<Integer> listFormulasID = new ArrayList<>();
        if (cursorFormula != null) {
            if (cursorFormula.getCount() > 0) {
                cursorFormula.moveToFirst();
                while (!cursorFormula.isAfterLast()) {
                    listFormulasID.add(cursorFormula.getInt(0));
                    cursorFormula.moveToNext();
                }
            }
            cursorFormula.close();
        }
        if (!listFormulasID.isEmpty()) {
            for (int idFormula : listFormulasID) {
                // Takes the two words with the most Wrong answers for this game, topic and formula
                // where LastType is -1, then puts those two in random order.
                String worstArrayQuery = "Select WordID from (SELECT WordID FROM alphabetWordsState WHERE GameID = " + gameLevel + " and LastType = -1 and TopicID = " + topicId + " and FormulaID = " + idFormula + " order by Wrong DESC Limit 2)order by  random()";
                Cursor worstArrayCursor = userDatabase.rawQuery(worstArrayQuery);
                ArrayList<Integer> listWorstWords = new ArrayList<Integer>();
                if (worstArrayCursor != null) {
                    if (worstArrayCursor.getCount() > 0) {
                        worstArrayCursor.moveToFirst();
                        while (!worstArrayCursor.isAfterLast()) {
                            listWorstWords.add(worstArrayCursor.getInt(0));
                            worstArrayCursor.moveToNext();
                        }
                    }
                    worstArrayCursor.close();
                }
                for (int worst : listWorstWords) {
                    String wordQuery = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID, m.OrderID as OrderID from (Select MediaID, ParentMediaID, InfoS1, InfoS2, OrderID FROM Media WHERE MediaID = " + worst + ") as m LEFT JOIN Media AS f ON m.ParentMediaID = f.MediaID ";
                    Cursor wordCursor = alphabetDatabase.rawQuery(wordQuery);
                    if (wordCursor != null) {
                        if (wordCursor.getCount() > 0) {
                            wordCursor.moveToFirst();
                            while (!wordCursor.isAfterLast()) {
                                arrayListWords.add(new MediaItem(wordCursor.getInt(0), wordCursor.getInt(1), wordCursor.getString(2), wordCursor.getString(3), wordCursor.getString(4), wordCursor.getInt(5), wordCursor.getInt(6)));
                                // Ids are recorded as strings so the later queries can skip words
                                // already added.
                                listMediaID.add(wordCursor.getInt(0) + "");
                                fillWithWords--;
                                wordCursor.moveToNext();
                            }
                        }
                        wordCursor.close();
                    }
                }
                // Once weak words have used up the quota, later formulas get only their weak words
                // and no new ones.
                if (fillWithWords <= 0) continue;
                //load remaining words without formulas
                String remainingWordsQuery = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID, m.OrderID as OrderID from (Select MediaID, ParentMediaID, InfoS1, InfoS2, OrderID FROM Media WHERE TypeID = 14 and LanguageID = " + languageID + " AND  ParentMediaID = " + idFormula + " and OrderID > " + AppPreferences.getWordsOrder(context, idFormula) + " order by OrderID Limit " + fillWithWords + ") as m LEFT JOIN Media AS f ON m.ParentMediaID = f.MediaID ";
                Cursor remainingWordsCursor = alphabetDatabase.rawQuery(remainingWordsQuery);
                int counter = 0;
                int orderID = 0;
                if (remainingWordsCursor != null) {
                    if (remainingWordsCursor.getCount() > 0) {
                        counter = remainingWordsCursor.getCount();
                        for (remainingWordsCursor.moveToFirst(); !remainingWordsCursor.isAfterLast(); remainingWordsCursor.moveToNext()) {
                            orderID = remainingWordsCursor.getInt(7);
                            if (listMediaID.isEmpty() || !listMediaID.contains(remainingWordsCursor.getInt(0) + "")) {
                                arrayListWords.add(new MediaItem(remainingWordsCursor.getInt(0), remainingWordsCursor.getInt(1), remainingWordsCursor.getString(2), remainingWordsCursor.getString(3), remainingWordsCursor.getString(4), remainingWordsCursor.getInt(5), remainingWordsCursor.getInt(6)));
                                listMediaID.add(remainingWordsCursor.getInt(0) + "");
                            }
                        }
                    }
                    remainingWordsCursor.close();
                }
                // Example: with a quota of 4, a saved mark of 10 and only OrderIDs 11 and 12 left,
                // counter is 2. The second query then restarts from the beginning (OrderID > 0)
                // for 2 more words, say OrderIDs 1 and 2, and the mark becomes 2.
                if (counter < fillWithWords) {
                    remainingWordsQuery = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID, m.OrderID as OrderID from (Select MediaID, ParentMediaID, InfoS1, InfoS2, OrderID FROM Media WHERE TypeID = 14 and LanguageID = " + languageID + " AND  ParentMediaID = " + idFormula + " and OrderID > 0" + " order by OrderID Limit " + (fillWithWords - counter) + ") as m LEFT JOIN Media AS f ON m.ParentMediaID = f.MediaID ";
                    remainingWordsCursor = alphabetDatabase.rawQuery(remainingWordsQuery);
                    if (remainingWordsCursor != null) {
                        if (remainingWordsCursor.getCount() > 0) {
                            for (remainingWordsCursor.moveToFirst(); !remainingWordsCursor.isAfterLast(); remainingWordsCursor.moveToNext()) {
                                if (listMediaID.isEmpty() || !listMediaID.contains(remainingWordsCursor.getInt(0) + "")) {
                                    arrayListWords.add(new MediaItem(remainingWordsCursor.getInt(0), remainingWordsCursor.getInt(1), remainingWordsCursor.getString(2), remainingWordsCursor.getString(3), remainingWordsCursor.getString(4), remainingWordsCursor.getInt(5), remainingWordsCursor.getInt(6)));
                                    listMediaID.add(remainingWordsCursor.getInt(0) + "");
                                }
                            }
                            // The mark is updated only when this wrap-around query returned rows;
                            // otherwise the saved mark stays as it was.
                            remainingWordsCursor.moveToLast();
                            AppPreferences.setWordsOrder(context, idFormula, remainingWordsCursor.getInt(7));
                        }
                        remainingWordsCursor.close();
                    }
                } else {
                    // The first query filled the quota, so the mark advances to its last OrderID,
                    // and the next call continues after it.
                    AppPreferences.setWordsOrder(context, idFormula, orderID);
                }
            }
        }
        return arrayListWords;
    }

    /**
     * Fills a phoneme preview view. It does nothing when any argument is null, and each child view
     * is updated only when it is found.
     */
    public void bindPhonemeView(Context context, View previewPhoneme, Phoneme phoneme) {
        if (context != null && previewPhoneme != null && phoneme != null) {

            TextView valuePhonetics = previewPhoneme.findViewById(ResourceIds.phoneticsText);
            View viewBorder = previewPhoneme.findViewById(ResourceIds.phoneticsBorder);
            LinearLayout layoutType = previewPhoneme.findViewById(ResourceIds.soundTypeLayout);
            TextView typePron = previewPhoneme.findViewById(ResourceIds.soundTypeShort);
            TextView typeText = previewPhoneme.findViewById(ResourceIds.soundTypeText);

            // Phonetics are shown between slashes, for example "/a/". Null or empty phonetics give
            // empty text and also hide the border.
            if (valuePhonetics != null) valuePhonetics.setText(phoneme.getPhonetics() == null || phoneme.getPhonetics().isEmpty() ? "" : "/" + phoneme.getPhonetics() + "/");
            if (viewBorder != null && (phoneme.getPhonetics() == null || phoneme.getPhonetics().isEmpty())) viewBorder.setVisibility(View.GONE);
            if (typePron != null && typeText != null) {
                // Vowel and consonant labels come from two fixed media entries through
                // AppUtils.getMediaInfo; the short form is wrapped in square brackets.
                String infoSVowel = "[" + AppUtils.getMediaInfo(context, "InfoShort", 56) + "]";
                String infoSConstant = "[" + AppUtils.getMediaInfo(context, "InfoShort", 55) + "]";
                String infoVowel = AppUtils.getMediaInfo(context, "Info", 56);
                String infoConstant = AppUtils.getMediaInfo(context, "Info", 55);

                // The sound type is compared after trimming. "vowel" and "cons" set both labels,
                // and any other value hides the sound-type row when that row exists.
                if (phoneme.getSoundType().trim().equals("vowel")) {
                    typePron.setText(infoSVowel);
                    typeText.setText(infoVowel);
                } else if (phoneme.getSoundType().trim().equals("cons")) {
                    typePron.setText(infoSConstant);
                    typeText.setText(infoConstant);
                } else if (layoutType != null) {
                    layoutType.setVisibility(View.GONE);
                }
            }
        }
    }
}
