/*
 * Builds the ordered question lists for a quiz session from the local Media table. loadTypeSlots
 * reads which question types are enabled and, for course type 4 outside user mode 1, expands them
 * into a repeating schedule sized to the number of words. buildRandomQuestions and
 * buildQuestionsFromList then attach words to that schedule. loadSingleMediaQuestions and
 * buildMixedQuestions instead build fixed sets of QuestionItem objects around one phoneme or a
 * group of lesson phonemes. currentMedia, set by loadSingleMediaQuestions, is reused as the
 * subject of the closing item in buildMixedQuestions, and each of those two builders resets and
 * recounts questionCount.
 */
package app.quiz.session;

import android.database.Cursor;
import android.os.Bundle;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppUtils;

import app.lesson.PhonicsRepository;
import app.storage.AlphabetDatabase;
import app.phoneme.Phoneme;
import app.model.QuestionItem;
import slot.SlotSpec;
import question.Question;
import app.model.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import ui.Logger;

public abstract class BaseQuizActivity extends AbstractActivity {

    /**
     * Joined into the SQL IN list of buildMixedQuestions, so it must be set before that method
     * runs.
     */
    public String[] mediaIds;

    /**
     * Written only by loadSingleMediaQuestions; buildMixedQuestions reads it for its final type
     * 117 item without setting it.
     */
    public Phoneme currentMedia;

    /**
     * Reset to zero by the two QuestionItem builders and incremented only for some of the item
     * types they add, so it is usually smaller than the returned list.
     */
    public int questionCount = 0;
    /**
     * Becomes true once buildRandomQuestions adds a type 121 question; nothing in this class sets
     * it back to false.
     */
    public boolean specialEntryAdded = false;

    /**
     * Rejects exactly the five types 101, 105, 106, 107 and 121; loadTypeSlots consults it only
     * when userMode is 1.
     */
    public final boolean isAllowedType(int type) {
     return !(
             type == 101 ||
                     type == 105 ||
                     type == 106 ||
                     type == 107 ||
                     type == 121);
    }

    /**
     * Each matching Media row yields a slot whose type is its MediaID plus 100 and whose count is
     * its InfoN1. Outside the course type 4 expansion, the list holds one slot per accepted row in
     * query order.
     */
    public final ArrayList<SlotSpec> loadTypeSlots(int totalQuestionCount) {
        ArrayList<SlotSpec> slots = new ArrayList<>();
        int mediaID;
        AlphabetDatabase database = AlphabetDatabase.getInstance(this);
        String SqlCard = "Select MediaID, InfoN1 from Media where TypeID = 2 and InfoN2 = 1";
        Cursor cardC = database.query(SqlCard);
        if (cardC != null) {
            if (cardC.getCount() > 0) {
                cardC.moveToFirst();
                while (!cardC.isAfterLast()) {
                    mediaID = cardC.getInt(0);
                    Logger.getInstance().log("rudsfldsds", cardC.getInt(0)+" "  );

                                // Course type 2 accepts every type, course type 4 drops 101 and
                                // 121, and any other course type adds no slot, which leaves the
                                // result empty.
                                if (courseType == 2 || (courseType == 4 && !(cardC.getInt(0) + 100 == 101) && !(cardC.getInt(0) + 100 == 121))) {
                                    if (userMode != 1 || isAllowedType(cardC.getInt(0) + 100)) {
                                        slots.add(new SlotSpec(cardC.getInt(0) + 100, cardC.getInt(1)));
                                    }
                                }
                    cardC.moveToNext();
                }
            }
            cardC.close();
        }
        // Only this branch turns the slot list into a schedule whose entries together plan about
        // totalQuestionCount questions.
        if (courseType == 4 && userMode != 1) {
            // move the type 105 slot to the end of the list
            Collections.shuffle(slots);
            // After the shuffle, a 105 slot is swapped into the last position. The later shuffles
            // of subList(0, size - 1) never move that last slot, so it is visited at the end of
            // every round.
            for (int j = 0; j < slots.size(); j++) {
                if( slots.get(j).getType() == 105 ){
                    SlotSpec temp = slots.get(j);
                    slots.set(j,slots.get(slots.size() - 1) );
                    slots.set(slots.size() - 1, temp);

                }


            }
            ArrayList<SlotSpec> slots2 = new ArrayList<>();
            // Estimates how many rounds of five repeats per non-105 slot cover two thirds of the
            // questions. Example: 60 questions and 7 slots give 39.6 / 6 = 6.6, divided by 5 gives
            // 1.32, plus 0.49 gives 1.81, which rounds to 2.
            int round = Math.round((((((float)totalQuestionCount)*0.66f) / ((float)slots.size()-1)) / 5) + 0.49f);
            // Q1: how often each slot repeats per round, Q2: repeats so far, Q0: questions planned so far
            int Q1 = 0;
            int Q2 = 0;
            int Q0 = 0;
            int minRound = 1;
            int maxRepeat = 5 ;

            // With more than one round, each slot repeats five times per round. Otherwise a single
            // round spreads the total evenly, and a second round is added when the division leaves
            // a remainder.
            if (round > minRound) {
                Q1 = maxRepeat;
            }else{
                round = 1;
                float temp = ((float)totalQuestionCount / ((float)slots.size()-1));
                Q1 = (int)temp;

                // Example: 10 questions and 7 slots give temp 1.67 and Q1 1. Then round(2.16) is
                // 2, which exceeds 1, so round becomes 2.
                if(Math.round(temp + 0.49f) > Q1) {
                    round = 2;
                }
            }

            for (int i = 0; i < round; i++) {

                if(round >= 2  && i == round -1 ){

                    // The final round divides the questions still missing among the non-105 slots.
                    // In the 60-question example, round one plans 30 plus 10, so Q1 becomes 20 / 6
                    // = 3. In the 10-question example it becomes 0, which still adds each slot
                    // once.
                    Q1 = (totalQuestionCount - Q0) / (slots.size()-1);
                }
                // Only the front of the list is reshuffled, keeping the last slot in place for
                // each round.
                Collections.shuffle(slots.subList(0, slots.size() - 1));
                for (int j = 0; j < slots.size(); j++) {

                    if (Q0 < totalQuestionCount) {
                        if( slots.get(j).getType() == 105 ){
                            // A 105 entry counts as up to ten questions, matching the up to ten
                            // words that buildQuestionsFromList gives a memory question. It is
                            // skipped when fewer than five questions remain, as in the second
                            // round of the 60-question example, where only 2 remain.
                            int toAdd = totalQuestionCount - Q0;
                            if(toAdd >= 5) {
                                Q0 += Math.min(toAdd, 10);
                                slots2.add(slots.get(j));
                            }
                        }else {
                            Q0++;
                            slots2.add(slots.get(j));

                            // Decrementing j revisits the same slot until Q2 reaches Q1, so each
                            // non-105 slot appears Q1 times in a row. The Q0 check stops all
                            // additions once the total is planned.
                            if(++Q2 < Q1) {
                                j--;
                            }else{
                                Q2 = 0;
                            }
                        }
                    }
                }

            }
            slots = slots2;
        }
        return slots;
    }

    /**
     * Reads the topic's TypeID 9 row into currentMedia, then wraps a fixed sequence of question
     * types around that phoneme. If the query returns no row, currentMedia keeps its earlier
     * value, and the result is empty only when that value is null.
     */
    public ArrayList<QuestionItem> loadSingleMediaQuestions() {
        ArrayList<QuestionItem> questions = new ArrayList<>();

        String Sql = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS5, InfoS6, ParentMediaID from Media where LanguageID = " + languageId
                + " and TypeID = 9 and MediaID = " + topicId + " order by OrderID ASC";
        Logger.getInstance().log("vkneorneorv", "2. " + Sql);

        AlphabetDatabase database = AlphabetDatabase.getInstance(this);
        Cursor hauptC = database.query(Sql);
        if (hauptC != null) {
            if (hauptC.getCount() > 0) {
                hauptC.moveToFirst();
                // InfoS2 supplies the secondary letter, with a space meaning none. InfoS5 is used
                // instead of InfoS4 when InfoS4 is empty. Only the first row is read.
                currentMedia = new Phoneme(
                        hauptC.getInt(hauptC.getColumnIndex("MediaID")),
                        hauptC.getString(hauptC.getColumnIndex("InfoS1")),
                        AppUtils.getSignificantChar(hauptC.getString(hauptC.getColumnIndex("InfoS1"))),
                        !hauptC.getString(hauptC.getColumnIndex("InfoS2")).isEmpty() ?
                                hauptC.getString(hauptC.getColumnIndex("InfoS2")).charAt(0) : ' ',
                        hauptC.getString(hauptC.getColumnIndex(hauptC.getString(hauptC.getColumnIndex("InfoS4")).isEmpty() ? "InfoS5" : "InfoS4")),
                        hauptC.getString(hauptC.getColumnIndex("InfoS6")),
                        hauptC.getInt(hauptC.getColumnIndex("ParentMediaID")));
                    String text = hauptC.getInt(0) + " " + hauptC.getString(1) + " " + hauptC.getString(2) + " " + hauptC.getString(3) + " " + hauptC.getString(4);
                    Logger.getInstance().log("tag", text);


            }
            hauptC.close();
        }
            questionCount = 0;
            if ( currentMedia != null) {
                ArrayList<QuestionItem> qArray = new ArrayList<>();

                qArray.add(new QuestionItem(110, "c"));
                qArray.add(new QuestionItem(3, "c"));
                qArray.add(new QuestionItem(4, "c"));
                qArray.add(new QuestionItem(5, "c"));

                // The four "s" items exist only when the phoneme has a secondary letter.
                if (currentMedia.getSecondaryLetter() != ' ') {
                    qArray.add(new QuestionItem(2, "s"));
                    qArray.add(new QuestionItem(3, "s"));
                    qArray.add(new QuestionItem(4, "s"));
                    qArray.add(new QuestionItem(5, "s"));
                }

                if (userMode != 1) {
                    qArray.add(new QuestionItem(127));
                    questionCount++;
                }

                // Type 128 is limited to sound types "vowel" or "cons", compared without regard to
                // case.
                if (currentMedia.getSoundType().equalsIgnoreCase("vowel") || currentMedia.getSoundType().equalsIgnoreCase("cons")) {
                    qArray.add(new QuestionItem(128));
                    questionCount++;
                }

                PhonicsRepository phonicsRepository = new PhonicsRepository();
                int flag = phonicsRepository.getMediaFlag( this, currentMedia.getMediaId());
                String title = phonicsRepository.getWordTranslation(this, languageId, flag);

                // Type 129 is offered only when the translated word can be split around the
                // phoneme's letters, that is, when splitAroundLetter returns a non-null array.
                String[] Woerter = new PhonicsRepository().splitAroundLetter(title, currentMedia.getLetter(), currentMedia.getSecondaryLetter());
                if (Woerter != null) {
                    qArray.add(new QuestionItem(129));
                    questionCount++;
                }

                // Type 117 is added unconditionally and therefore always ends the list.
                qArray.add(new QuestionItem(117));

                // Each template keeps only its type and mode; category, topic, course type and
                // currentMedia are filled in here.
                for (QuestionItem item : qArray) {
                    questions.add(new QuestionItem(categoryId, topicId, item.getType(), courseType, item.getMode(), currentMedia));
                }
        }
        return questions;
    }

    public ArrayList<QuestionItem> buildMixedQuestions() {
        // join the media ids into a comma-separated list
        String lessonIds = "";
        // Example: {"4", "7"} becomes "4, 7". An empty array leaves the IN list empty.
        for (int i = 0; i < mediaIds.length; i++) {
            lessonIds += mediaIds[i];
            if (i < mediaIds.length - 1) {
                lessonIds += ", ";
            }
        }

        // Only the listed media whose grandparent is a TypeID 5 row with InfoN1 = 1 in the current
        // language are kept.
        String Sql = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS5, InfoS6, ParentMediaID from Media where ParentMediaID in (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where LanguageID = " + languageId + " and TypeID = 5 and InfoN1 = 1))  and MediaID in (" + lessonIds + ")";
        Logger.getInstance().log("vkneorneorv", "2. " + Sql);

        ArrayList<Phoneme> lessonList = new ArrayList<>();

        AlphabetDatabase database = AlphabetDatabase.getInstance(this);
        Cursor hauptC = database.query(Sql);
        if (hauptC != null) {
            if (hauptC.getCount() > 0) {
                hauptC.moveToFirst();
                while (!hauptC.isAfterLast()) {
                    lessonList.add(new Phoneme(
                            hauptC.getInt(hauptC.getColumnIndex("MediaID")),
                            hauptC.getString(hauptC.getColumnIndex("InfoS1")),
                            AppUtils.getSignificantChar(hauptC.getString(hauptC.getColumnIndex("InfoS1"))),
                            !hauptC.getString(hauptC.getColumnIndex("InfoS2")).isEmpty() ?
                                    hauptC.getString(hauptC.getColumnIndex("InfoS2")).charAt(0) : ' ',
                            hauptC.getString(hauptC.getColumnIndex(hauptC.getString(hauptC.getColumnIndex("InfoS4")).isEmpty() ? "InfoS5" : "InfoS4")),
                            hauptC.getString(hauptC.getColumnIndex("InfoS6")),
                            hauptC.getInt(hauptC.getColumnIndex("ParentMediaID"))));

                    String text = hauptC.getInt(0) + " " + hauptC.getString(1) + " " + hauptC.getString(2) + " " + hauptC.getString(3) + " " + hauptC.getString(4);
                    Logger.getInstance().log("tag", text);

                    hauptC.moveToNext();
                }
            }
            hauptC.close();
        }

        ArrayList<ArrayList<QuestionItem>> mainArray = new ArrayList<>();

        // these always come first, the other groups are shuffled after them
        ArrayList<QuestionItem> firstArray = new ArrayList<>();
        questionCount = 0;
        for (Phoneme media : lessonList) {
            // The "s" mode is chosen only when the random draw is 0, roughly half the time, and
            // the phoneme has a secondary letter; every other case uses "c".
            QuestionItem questionItem = new QuestionItem(categoryId, topicId, 5, courseType,
                    new Random().nextInt(2) != 1 && media.getSecondaryLetter() != ' ' ? "s" : "c",
                    media);
            firstArray.add(questionItem);
        }
        Collections.shuffle(firstArray);

        ArrayList<QuestionItem> array = new ArrayList<>();

        // Unsupported languages get an empty group here, which is harmless when the groups are
        // concatenated.
        if (AppUtils.isSupportedType(languageId)) {
            for (Phoneme media : lessonList) {

                QuestionItem questionItem = new QuestionItem(categoryId, topicId, 111, courseType,
                        "c",
                        media);
                array.add(questionItem);
                questionCount++;
            }

            Collections.shuffle(array);
        }
        mainArray.add(array);

        array = new ArrayList<>();
        ArrayList<Phoneme> mullWorter = new ArrayList<>();
        for (Phoneme media : lessonList) {
            if (media.getSecondaryLetter() != ' ') {
                mullWorter.add(media);
            }
        }
        Collections.shuffle(mullWorter);
        // Mit Multiple Words
        if (!mullWorter.isEmpty()) {
            // A single 113 question covers every phoneme with a secondary letter, rather than one
            // question per phoneme.
            array.add(new QuestionItem(categoryId, topicId, 113, courseType, "s", mullWorter));
            questionCount++;
        }
        mainArray.add(array);


        array = new ArrayList<>();
        if (userMode != 1) {
            for (Phoneme media : lessonList) {
                array.add(new QuestionItem(categoryId, topicId, 127, courseType, "c", media));
                questionCount++;
            }
        }
        Collections.shuffle(array);
        mainArray.add(array);

        array = new ArrayList<>();
        // Phonic List
        ArrayList<Phoneme> phonicL = new ArrayList<>();
        for (Phoneme media : lessonList) {
            if (media.getSoundType().equalsIgnoreCase("vowel") || media.getSoundType().equalsIgnoreCase("cons")) {
                phonicL.add(media);
            }
        }
        Collections.shuffle(phonicL);
        if (!phonicL.isEmpty()) {
            // As with 113, type 112 is one question over all vowel or consonant phonemes.
            array.add(new QuestionItem(categoryId, topicId, 112, courseType, "c", phonicL));
            questionCount++;
        }
        mainArray.add(array);

        array = new ArrayList<>();
        if (userMode != 1) {
            if (languageId != 3) {
                array.add(new QuestionItem(categoryId, topicId, 114, courseType, "c", lessonList));
                questionCount++;
            }
        }
        mainArray.add(array);

        array = new ArrayList<>();
        for (Phoneme media : lessonList) {
            PhonicsRepository phonicsRepository = new PhonicsRepository();
            int flag = phonicsRepository.getMediaFlag( this, media.getMediaId());
            String title = phonicsRepository.getWordTranslation(this, languageId, flag);
            String[] Woerter = new PhonicsRepository().splitAroundLetter(title, media.getLetter(), media.getSecondaryLetter());

            // Type 129 needs both a non-empty translation and a successful split for that phoneme.
            if (!title.isEmpty() && Woerter != null) {
                array.add(new QuestionItem(categoryId, topicId, 129, courseType, "s", media));
                questionCount++;
            }
        }
        Collections.shuffle(array);
        mainArray.add(array);


        // Only the order of the groups is randomised here; each group was already shuffled
        // internally, and firstArray stays in front of all of them.
        Collections.shuffle(mainArray);

        ArrayList<QuestionItem> qList = new ArrayList<>(firstArray);
        for (ArrayList<QuestionItem> item : mainArray) {
            qList.addAll(item);
        }


        // This item uses currentMedia from loadSingleMediaQuestions, not any phoneme loaded in
        // this method.
        qList.add(new QuestionItem(categoryId, topicId, 117, courseType, "s", currentMedia));

        return qList;
    }

    /**
     * Turns each slot into questions over the topic's words. The first question and, when a 121
     * question was added, the last question are kept out of the final shuffle.
     */
    public ArrayList<Question> buildRandomQuestions() {
        ArrayList<Question> questions = new ArrayList<>();

        PhonicsRepository phonicsRepository = new PhonicsRepository();
        ArrayList<MediaItem> words = phonicsRepository.loadWordsForTopic(this, categoryId, topicId);
        // The word count sets the total that loadTypeSlots spreads across the slots.
        ArrayList<SlotSpec> typeSlots = loadTypeSlots(words.size());

            // number of questions at the end of the list that are kept out of the shuffle
            int specialtyOffset = 0;

            for (SlotSpec spec : typeSlots) {
                int type = spec.getType();
                int mediaCount = words.size();
                Logger.getInstance().log("rudsfldsds", spec.getType()+" "+ mediaCount  );

                    if (type != 121) {
                        // Reshuffling before each slot gives every slot a new random pick. Each
                        // slot takes at most getCount words and never more than the list holds.
                        Collections.shuffle(words);
                        int max = spec.getCount();
                        for (int i = 0; i < max; i++) {
                            if (i < words.size()) {
                                MediaItem wMedia = words.get(i);

                                questions.add(new Question(categoryId, topicId, type, courseType, words, wMedia, null));
                            }
                        }
                    } else {
                        // gibt es eine speciality vom thema?
                        String SqlCard = "Select MediaID " +
                                "From Media " +
                                "Where TypeID = 16 " +
                                "and ParentMediaID in (select MediaID from Media where LanguageID = " + AppUtils.getOrCreateStoredValue(this) + " and TypeID = 11 and ParentMediaID = " + topicId + ")";

                        AlphabetDatabase database = AlphabetDatabase.getInstance(this);

                        // Type 121 becomes one question, using the first word, only if the topic
                        // has a TypeID 16 entry under a TypeID 11 row in the stored language.
                        Cursor cardC = database.query(SqlCard);
                        if (cardC != null) {
                            if (cardC.getCount() > 0) {
                                MediaItem wMedia = words.get(0);

                                specialEntryAdded = true;
                                questions.add(new Question(categoryId, topicId, type, courseType, words, wMedia, null));
                                // The offset excludes the last question from the shuffle. That is
                                // the 121 question only when its slot came last.
                                specialtyOffset = 1;
                            }
                            cardC.close();
                        }

                    }

            }


            questions.size();
            // The first question stays first. Example: five questions with offset 1 shuffle the
            // three items at indexes 1 to 3.
            if (questions.size() >= 1 + specialtyOffset) {
                Collections.shuffle(questions.subList(1, questions.size() - specialtyOffset));
            }

        return questions;
    }

    /**
     * Walks the slot schedule and hands out the loaded words in order, each word used at most
     * once. Slots left over after the words run out produce nothing.
     */
    public ArrayList<Question> buildQuestionsFromList(ArrayList wMedia) {
        ArrayList<Question> questions = new ArrayList<>();

        PhonicsRepository phonicsRepository = new PhonicsRepository();
        ArrayList<MediaItem> allMedia = phonicsRepository.loadRandomWords(this, wMedia);
        ArrayList<SlotSpec> slotList = loadTypeSlots(allMedia.size());

        int elementCount = 0;                           //  elements of allMedia used so far

        for (SlotSpec spec : slotList) {
            if (elementCount < allMedia.size()) {
                int type = spec.getType();

                if (type == 105) {
                    ArrayList<MediaItem> memoryList = new ArrayList<>();

                    // A memory question takes up to ten consecutive words. Example: with 12 words
                    // and 2 already used, it takes indexes 2 to 11, which leaves no words for
                    // later slots.
                    int endIndex = elementCount + Math.min(allMedia.size() - elementCount, 10);

                    while (elementCount < endIndex) {
                        memoryList.add(allMedia.get(elementCount));
                        elementCount++;
                    }

                    Logger.getInstance().log("fkdmfkvd", type + " f: " + memoryList.isEmpty());

                    if (!memoryList.isEmpty()) {
                        questions.add(new Question(categoryId, topicId, type, courseType, memoryList, memoryList.get(0), null));
                    }
                } else {
                    Logger.getInstance().log("fkdmfkvd", type + " " + elementCount + " " + allMedia.size() + " " + allMedia.get(elementCount).getWord());

                    // Every other type uses one word as its subject while still receiving the full
                    // word list.
                    MediaItem wMediaItem = allMedia.get(elementCount);
                    questions.add(new Question(categoryId, topicId, type, courseType, allMedia, wMediaItem, null));

                    elementCount++;
                }
            }
        }

        return questions;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

 }
