/*
 * Runs an adaptive placement test over word and sound items loaded from the placement_test.json
 * asset. All progress lives in static fields shared through the singleton: seven levels of three
 * steps each, tracked by currentLevel and currentIndex, and a difficulty from 1 to 6 that selects
 * which item ratings are asked. Callers pick a question with nextQuestion, build answer choices
 * with getRandomWordIds, report the outcome with markAnswered, then call advanceLevel. At the end
 * of a level, advanceLevel raises or lowers difficulty from the weights of the items asked in that
 * level. reset restores the starting state, and updateScoreRange decides whether sound questions
 * may also use easier ratings.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.storage.Database;
import app.storage.WordsDatabase;
import com.norvotix.utils.AppUtils;

public class PlacementTest {

    /**
     * Words serve exercise 2 and sounds serve every other exercise; nextQuestion reshuffles these
     * lists in place, so their order is not stable.
     */
    public static ArrayList wordItems, soundItems;
    public static PlacementTest instance;
    /**
     * Runs 1 to 7 during the test; advanceLevel moves it to 8 after the last step.
     */
    public static int currentLevel = 1;
    /**
     * Position within the current level's three-entry sequence, 0 to 2.
     */
    public static int currentIndex = 0;
    /**
     * Rating of items asked next; advanceLevel keeps it within 1 to 6.
     */
    public static int difficulty = 1;
    public static int minScore = 1;
    public static int maxScore = 10;

    public PlacementTest(Context ctx) {
        loadItems(ctx);
    }

    /**
     * Creates the shared instance on first use; the score range is computed only here and in
     * reset, so later changes to the AppUtils levels are not seen until reset runs.
     */
    public static PlacementTest getInstance(Context ctx) {
        if (instance == null) {
            instance = new PlacementTest(ctx);
            updateScoreRange(ctx);
        }

        return instance;
    }

    public static void updateScoreRange(Context ctx){

        // Each score is the lower of the audio and translation levels for the stored value or
        // language id, and isInScoreRange compares the two; e.g. 2 against 4 lets sound questions
        // use every rating up to difficulty.
        int wordsScore = Math.min(
                AppUtils.getAudioLevelAvailableForApplication(ctx, 3, AppUtils.getOrCreateStoredValue(ctx)),
                AppUtils.getTranslationLevel(ctx, 3, AppUtils.getLanguageId(ctx)));

        int soundsScore = Math.min(
                AppUtils.getAudioLevelAvailableForApplication(ctx, 3, 16),
                AppUtils.getTranslationLevel(ctx, 3, 16));

        minScore = wordsScore;
        maxScore = soundsScore;
    }

    /**
     * One fixed three-entry sequence per level, read at currentIndex by getCurrentSequenceId.
     */
    public static ArrayList levelSequence1 = new ArrayList(Arrays.asList(208, 214, 309));
    public static ArrayList levelSequence2 = new ArrayList(Arrays.asList(202, 208, 303));
    public static ArrayList levelSequence3 = new ArrayList(Arrays.asList(212, 214, 302));
    public static ArrayList levelSequence4 = new ArrayList(Arrays.asList(208, 202, 305));
    public static ArrayList levelSequence5 = new ArrayList(Arrays.asList(214, 212, 309));
    public static ArrayList levelSequence6 = new ArrayList(Arrays.asList(202, 208, 302));
    public static ArrayList levelSequence7 = new ArrayList(Arrays.asList(214, 212, 303));

    /**
     * Any level outside 1 to 7, such as 8 after the final advance, falls back to the first
     * sequence.
     */
    public final ArrayList getCurrentLevelSequence(){
        switch(currentLevel){
            case 1:
                return levelSequence1;
            case 2:
                return levelSequence2;
            case 3:
                return levelSequence3;
            case 4:
                return levelSequence4;
            case 5:
                return levelSequence5;
            case 6:
                return levelSequence6;
            case 7:
                return levelSequence7;
        }

        return levelSequence1;
    }

    public int getCurrentSequenceId(){
        return((Integer) getCurrentLevelSequence().get(currentIndex));
    }

    /**
     * The last step of each sequence (index 2) uses three groups and the other steps two.
     */
    public int getGroupCount(){
        return currentIndex == 2 ? 3: 2;
    }

    public int getDifficulty(){
        return difficulty;
    }

    /**
     * Progress in thousandths over 21 steps: level 3, index 1 gives (6 + 1) / 21 = 0.333, which
     * rounds to 333; level 8, index 0 gives 1000.
     */
    public int getProgress(){

        float val = ((currentLevel - 1) * 3 + currentIndex) / 21f;

        return Math.round(val * 1000);
    }

    /**
     * Attaches the language-specific database and reads PosID from the first WordTranslations row
     * for the word; the result is 0 when the cursor is null or has no rows.
     */
    public final int queryPosId(Context ctx, int wordId){

        int posId = 0;

        Database db = WordsDatabase.getInstance(ctx);

        String tableName = "Words_" + AppUtils.getLanguageId(ctx);

        db.attachDatabase(ctx, tableName);

        Cursor query = db.rawQuery("Select PosID from " + tableName + ".WordTranslations where WordID = " + wordId);

        if(query != null){

            if(query.getCount() > 0){
                query.moveToFirst();
                posId = query.getInt(0);
            }

            query.close();

        }

        return posId;

    }

    /**
     * weight is 999 until answered, 1 after a first-try answer, and 0 or below after wrong tries;
     * answeredLevel is 0 until nextQuestion picks the item, and then holds that test level.
     */
    public static class PlacementItem{

        public int weight;
        public final int wordId;
        public int answeredLevel;
        public int posId;
        public final int level;

        /**
         * The rating is the top-level JSON key the item was listed under.
         */
        public PlacementItem(int id, int rating){
            wordId = id;
            level = rating;
            weight = 999;
            posId = 0;
            answeredLevel = 0;
        }

        public static int getLevel(PlacementItem item){
            return item.level;
        }

        public void markFirstTry(){
            weight = 1;
        }

        /**
         * Trace: 999 becomes 0 and 1 becomes 0; after that, 0 becomes -1, then -2, and so on.
         */
        public void decayWeight(){
            if(weight != 999 && weight != 1){
                weight--;
            }else {
                weight = 0;
            }
        }

        public int getWeight(){
            return weight;
        }

        public int getAnsweredLevel(){
            return answeredLevel;
        }

        public int getWordId(){
            return wordId;
        }

        public int getPosId(){
            return posId;
        }

        public void setWeight(int bonus){
            weight = bonus;
        }

        public void setAnsweredLevel(int level){
            answeredLevel = level;
        }

        public void setPosId(int pos){
            posId = pos;
        }

        @Override
        public String toString(){
            return " [" + wordId + "_" + level + "_" + weight + "_" + answeredLevel + "_" + posId + "] ";
        }
    }

    /**
     * Sizes the buffer with available() and fills it with a single read before decoding as UTF-8;
     * returns null on IOException, which then makes the JSON parse in loadItems throw.
     */
    public final String readAssetText(Context context, String path){

        try{

            InputStream is = context.getAssets().open(path);

            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            return new String(buffer, StandardCharsets.UTF_8);

        } catch (IOException ex) {

            ex.printStackTrace();
            return null;

        }

    }

    /**
     * Expects an object keyed by rating whose values hold arrays "w" (word ids) and "s" (sound
     * ids); other array keys are skipped. Any exception is swallowed, which can leave the lists
     * partly filled.
     */
    public final void loadItems(Context ctx){

        try{

            wordItems = new ArrayList();
            soundItems = new ArrayList();

            String jsonString = readAssetText(ctx, "placement_test.json");
            JSONObject mainObject = new JSONObject(jsonString);

            Iterator<String> keys = mainObject.keys();

            while(keys.hasNext()){

                String key = keys.next();
                JSONObject obj = mainObject.getJSONObject(key);

                Iterator<String> objKeys = obj.keys();

                while(objKeys.hasNext()){

                    String oKey = objKeys.next();
                    JSONArray jArray = obj.getJSONArray(oKey);

                    for(int i = 0; i < jArray.length(); i++){

                        if(oKey.equals("w")){
                            // Integer.valueOf throws for a non-numeric top-level key, which ends
                            // the whole load.
                            wordItems.add(new PlacementItem(jArray.getInt(i), Integer.valueOf(key)));
                        }

                        if(oKey.equals("s")){
                            soundItems.add(new PlacementItem(jArray.getInt(i), Integer.valueOf(key)));
                        }
                    }
                }
            }

            // Each word's PosID is looked up once here, because nextQuestion and getRandomWordIds
            // compare words by it.
            for(Object o: wordItems){
                ((PlacementItem) o).setPosId(queryPosId(ctx,((PlacementItem) o).getWordId()));
            }

        } catch (Exception ignored) {}

    }

    /**
     * Returns every item to the unanswered state (weight 999, answeredLevel 0) so items can be
     * picked again.
     */
    public void reset(Context ctx){
        currentLevel = 1;
        currentIndex = 0;
        difficulty = 1;

        if(wordItems != null && wordItems.size() > 0){
            for(Object o: wordItems){
                ((PlacementItem) o).setWeight(999);
                ((PlacementItem) o).setAnsweredLevel(0);
            }
        }

        if(soundItems != null && soundItems.size() > 0){
            for(Object o: soundItems){
                ((PlacementItem) o).setWeight(999);
                ((PlacementItem) o).setAnsweredLevel(0);
            }
        }

        updateScoreRange(ctx);

    }

    /**
     * Updates every item carrying this id in the chosen list, including duplicates listed under
     * several ratings.
     */
    public void markAnswered(int exercise, int wordId, int attempts){
        ArrayList array = exercise == 2 ? wordItems:soundItems;

        for(Object o: array){
            if(((PlacementItem) o).getWordId() == wordId){
                if(attempts == 1){
                    ((PlacementItem) o).markFirstTry();
                }else{
                    ((PlacementItem) o).decayWeight();
                }
            }
        }
    }

    /**
     * After the third step of a level, difficulty rises when every item asked in that level has a
     * positive weight. Otherwise it falls when any weight is negative or no weight equals 1.
     * Example: weights [1, 0] leave difficulty unchanged, while [1, -1] and [0, 0] lower it.
     */
    public boolean advanceLevel(){

        if(currentIndex < getCurrentLevelSequence().size() - 1){
            currentIndex++;
        }else {

            if(!getItemsForLevel(currentLevel).isEmpty()){
                // step up only when no item of the level has weight 0 or below
                boolean upLevel = true;

                for(Object o: getItemsForLevel(currentLevel)){
                    if(((PlacementItem) o).getWeight() <= 0){
                        upLevel = false;
                        break;
                    }
                }

                if(upLevel){
                    if(difficulty < 6 && currentLevel <= 7){
                        difficulty++;
                    }
                }else{
                    // The break on a negative weight makes it decisive regardless of order,
                    // whereas weight 1 only prevents a drop when no negative item exists.
                    boolean downLevel = true;

                    for(Object o: getItemsForLevel(currentLevel)){
                        if(((PlacementItem) o).getWeight() == 1){
                            downLevel = false;
                        }

                        if(((PlacementItem) o).getWeight() < 0){
                            downLevel = true;
                            break;
                        }
                    }

                    if(downLevel){
                        if(difficulty > 1){
                            difficulty--;
                        }
                    }
                }
            }

            // A level with no asked items still advances, but difficulty stays the same.
            currentIndex = 0;
            currentLevel++;
        }

        // Becomes false once the third step of level 7 has been advanced past.
        return currentLevel <= 7;
    }

    /**
     * Collects the items nextQuestion assigned to this level, words first and then sounds.
     */
    public ArrayList getItemsForLevel(int level){

        ArrayList items = new ArrayList();

        for(Object o: wordItems){
            PlacementItem item = (PlacementItem) o;
            if(item.getAnsweredLevel() == level){
                items.add(item);
            }
        }

        for(Object o: soundItems){
            PlacementItem item = (PlacementItem) o;
            if(item.getAnsweredLevel() == level){
                items.add(item);
            }
        }

        return items;
    }

    public boolean isInScoreRange(){
        return minScore < maxScore;
    }

    public ArrayList nextQuestion(int exercise){

        ArrayList array = exercise == 2 ? wordItems:soundItems;
        Collections.shuffle(array);

        PlacementItem currentWord = null;

        if(exercise == 2){

            // Collects the PosIDs already used in this level so that each new word question has a
            // different PosID where possible.
            ArrayList posIds = new ArrayList();

            for(Object o: wordItems){
                PlacementItem item = (PlacementItem) o;
                if(item.getAnsweredLevel() == currentLevel){
                    posIds.add(item.getPosId());
                }
            }

            for(Object o: array){
                PlacementItem item = (PlacementItem) o;
                if(PlacementItem.getLevel(item) == difficulty){
                    if(item.getAnsweredLevel() == 0){
                        if(!posIds.contains(item.getPosId())){
                            item.setAnsweredLevel(currentLevel);
                            currentWord = item;
                            break;
                        }
                    }
                }
            }

            // Fallback: takes any word at this difficulty, even one already asked, and leaves its
            // answeredLevel unchanged.
            if(currentWord == null){
                for(Object o: array){
                    if(PlacementItem.getLevel(((PlacementItem) o)) == difficulty){
                        currentWord = (PlacementItem) o;
                        break;
                    }
                }
            }

        }else{

            for(Object o: array){
                PlacementItem item = (PlacementItem) o;
                // When isInScoreRange holds, sound questions may use any rating up to difficulty;
                // otherwise only the exact rating is allowed.
                boolean criteria = isInScoreRange() ? PlacementItem.getLevel(item) <= difficulty : PlacementItem.getLevel(item) == difficulty;
                if(criteria){
                    if(item.getAnsweredLevel() == 0){
                        item.setAnsweredLevel(currentLevel);
                        currentWord = item;
                        break;
                    }
                }
            }

            if(currentWord == null){
                for(Object o: array){
                    PlacementItem item = (PlacementItem) o;
                    boolean criteria = isInScoreRange() ? PlacementItem.getLevel(item) <= difficulty : PlacementItem.getLevel(item) == difficulty;
                    if(criteria){
                        currentWord = item;
                        break;
                    }
                }
            }

        }

        // Passes the chosen id to AppUtils.buildIdEntries as a one-element string array.
        return AppUtils.buildIdEntries(exercise, new String[]{String.valueOf(currentWord.getWordId())});
    }

    /**
     * Builds up to numberOfItems answer ids from the list for the exercise. Words must match
     * correctAnswerId as a PosID, with -1 meaning any word. Sounds follow the same rating rule as
     * nextQuestion.
     */
    public ArrayList getRandomWordIds(int exercise, int numberOfItems, int correctAnswerId){

        ArrayList randomWordIds = new ArrayList();
        ArrayList array = exercise == 2 ? wordItems:soundItems;

        ArrayList items = getItemsForLevel(currentLevel);
        ArrayList unusedIds = new ArrayList();

        // Excluded ids belong to items picked in this level and not yet passed to markAnswered;
        // they are drawn from both words and sounds.
        for(Object o: items){
            PlacementItem item = (PlacementItem) o;
            if(item.getWeight() == 999){
                unusedIds.add(item.getWordId());
            }
        }

        for(Object o: array){
            PlacementItem item = (PlacementItem) o;

            if(exercise == 2){

                if((item.getPosId() == correctAnswerId || correctAnswerId == -1) && !unusedIds.contains(item.getWordId())){
                    randomWordIds.add(item.getWordId());
                }

            }else{

                if(isInScoreRange()){

                    if(!unusedIds.contains(item.getWordId()) && PlacementItem.getLevel(item) <= difficulty){
                        randomWordIds.add(item.getWordId());
                    }

                }else{

                    if(!unusedIds.contains(item.getWordId())){
                        randomWordIds.add(item.getWordId());
                    }

                }
            }
        }

        // Caps the count at what is available: 5 candidates and numberOfItems 3 give 3 ids, while
        // 2 candidates give both.
        int maxItems = numberOfItems;

        if(randomWordIds.size() < numberOfItems){
            maxItems = randomWordIds.size();
        }

        Collections.shuffle(randomWordIds);

        return new ArrayList(randomWordIds.subList(0, maxItems));
    }

}
