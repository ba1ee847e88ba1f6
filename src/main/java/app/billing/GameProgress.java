package app.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import app.storage.Database;
import app.storage.PhrasesDatabase;
import app.storage.UserDataDatabase;
import app.storage.WordsDatabase;

/**
 * The state of each level of a course, kept in the LevelsState table of the user database (AppID
 * = content type 2 words / 3 phrases, LanguageID = course, LevelID, State). States: 1 downloaded,
 * 2 downloaded and selected, 3 downloading, 4 locked (premium level without a subscription),
 * 5 not downloaded yet. A level with no row has not been downloaded (5). The levels of a course
 * come from the Category table of its content database; the default-selected ones are free
 * (access 1), the others need a subscription (access 0).
 */
public class GameProgress {

    public final Context context;

    public GameProgress(Context context) {
        this.context = context;
    }

    /** One level of a course with its stored state and its access (1 free, 0 premium). */
    public static class LevelState {
        public final int levelId;
        public final int state;
        public final int access;

        public LevelState(int levelId, int state, int access) {
            this.levelId = levelId;
            this.state = state;
            this.access = access;
        }

        public int getLevelId() { return levelId; }

        public int getState() { return state; }

        public int getAccess() { return access; }
    }

    public final Database contentDb(int type) {
        return type == 3 ? PhrasesDatabase.getInstance(context) : WordsDatabase.getInstance(context);
    }

    public final int storedState(int course, int type, int level) {
        int state = 5;
        Cursor c = UserDataDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "Select State from LevelsState where AppID = ? and LanguageID = ? and LevelID = ?",
                new String[]{String.valueOf(type), String.valueOf(course), String.valueOf(level)});
        if (c != null) {
            if (c.moveToFirst()) state = c.getInt(0);
            c.close();
        }
        return state;
    }

    /** 1 when the level is one of the course's default-selected (free) levels. */
    public final int getAccess(int course, int type, int level) {
        int access = 0;
        try {
            Cursor c = contentDb(type).getReadableDatabase().rawQuery(
                    "Select max(DefaultSelected) from Category where LanguageID = ? and LevelID = ?",
                    new String[]{String.valueOf(course), String.valueOf(level)});
            if (c != null) {
                if (c.moveToFirst()) access = c.getInt(0) == 1 ? 1 : 0;
                c.close();
            }
        } catch (Exception ignored) {
        }
        return access;
    }

    /**
     * The level's state as shown: a premium level without a subscription is locked (4), unless it
     * is being downloaded.
     */
    public int getState(int course, int type, int lesson, int level, boolean premium) {
        int state = storedState(course, type, level);
        if (state != 3 && !premium && getAccess(course, type, level) == 0) return 4;
        return state;
    }

    public int getLevelState(int course, int type, int lesson, int level, boolean premium) {
        return getState(course, type, lesson, level, premium);
    }

    public int getLevelStatus(int course, int type, int lesson, int level, boolean premium) {
        return getState(course, type, lesson, level, premium);
    }

    /** The level's lock type: 2 when the learner may open it (a free level, or a subscription), else 4. */
    public int getProgressStatus(int course, int type, int lesson, int level, boolean premium) {
        return premium || getAccess(course, type, level) == 1 ? 2 : 4;
    }

    public int getContentStatus(int course, int type, int lesson, int level, boolean premium) {
        return getState(course, type, lesson, level, premium);
    }

    public boolean isSelected(int course, int type, int lesson, int level, boolean premium) {
        return getState(course, type, lesson, level, premium) == 2;
    }

    public void setState(int course, int type, int lesson, int level, int state) {
        Database db = UserDataDatabase.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("State", state);
        String[] args = {String.valueOf(type), String.valueOf(course), String.valueOf(level)};
        if (db.update("LevelsState", values, "AppID = ? and LanguageID = ? and LevelID = ?", args) <= 0) {
            values.put("AppID", type);
            values.put("LanguageID", course);
            values.put("LevelID", level);
            db.insert("LevelsState", null, values);
        }
    }

    public void setLevelState(int course, int type, int lesson, int level, int state) {
        setState(course, type, lesson, level, state);
    }

    public void setLevelStatus(int course, int type, int lesson, int level, int state) {
        setState(course, type, lesson, level, state);
    }

    /** The course's levels of one content type, in level order, with their stored state. */
    public ArrayList<LevelState> getStates(int course, int type) {
        ArrayList<LevelState> list = new ArrayList<>();
        try {
            Cursor c = contentDb(type).getReadableDatabase().rawQuery(
                    "Select LevelID, max(DefaultSelected) from Category where LanguageID = ? group by LevelID order by LevelID",
                    new String[]{String.valueOf(course)});
            if (c != null) {
                while (c.moveToNext()) {
                    int level = c.getInt(0);
                    list.add(new LevelState(level, storedState(course, type, level), c.getInt(1) == 1 ? 1 : 0));
                }
                c.close();
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    public ArrayList<LevelState> getLevels(int course, int type) {
        return getStates(course, type);
    }

    /**
     * The name of a level of the content type in the interface language (LevelTranslations); null
     * when the level has none. The hands-free list names in its tip the last level its language has.
     */
    public String getTipText(int type, int level) {
        String text = null;
        try {
            Cursor c = contentDb(type).getReadableDatabase().rawQuery(
                    "Select LanguageTranslation from LevelTranslations where LanguageID = ? and LevelID = ?",
                    new String[]{String.valueOf(AppUtils.getLanguageId(context)), String.valueOf(level)});
            if (c != null) {
                if (c.moveToFirst()) text = c.getString(0);
                c.close();
            }
        } catch (Exception ignored) {
        }
        return text;
    }

    /** Number of levels of the current course for the content type. */
    public int getLevelCount(int type) {
        return getStates(AppUtils.getOrCreateStoredValue(context), type).size();
    }

    /** True once any level state of the type is stored for the course. */
    public boolean hasProgress(int course, int type, int lesson) {
        boolean found = false;
        Cursor c = UserDataDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "Select count(*) from LevelsState where AppID = ? and LanguageID = ?",
                new String[]{String.valueOf(type), String.valueOf(course)});
        if (c != null) {
            if (c.moveToFirst()) found = c.getInt(0) > 0;
            c.close();
        }
        return found;
    }

    /** True when every level of the lesson is selected. */
    public boolean isLessonChecked(int course, int type, int lesson) {
        ArrayList<LevelState> states = getStates(course, type);
        for (LevelState state : states) {
            if (state.getState() != 2) return false;
        }
        return !states.isEmpty();
    }

    /**
     * The selected levels of the course for a content type as an SQL list ("1,2"); the default
     * level when none is selected.
     */
    public String getSelectedLevels(int course, int type) {
        StringBuilder sb = new StringBuilder();
        for (LevelState state : getStates(course, type)) {
            if (state.getState() == 2) {
                if (sb.length() > 0) sb.append(",");
                sb.append(state.getLevelId());
            }
        }
        if (sb.length() == 0) sb.append(AppUtils.getDefaultLevelId(context, type));
        return sb.toString();
    }

    /** The levels a game of the content type plays, for the current course. */
    public String getGameLevel(int type) {
        return getSelectedLevels(AppUtils.getOrCreateStoredValue(context), type);
    }

    public String getPrimaryText(int type) {
        return getGameLevel(type);
    }

    public String getProgress(int type) {
        return getGameLevel(type);
    }

    /** The selected levels of the content type (2 words, 3 phrases), for the current course. */
    public String getLevelIds(int type) {
        return getGameLevel(type);
    }

    /** True when every level of the content type (2 words, 3 phrases) of the current course is selected. */
    public boolean isLevelDone(int type) {
        return isLessonChecked(AppUtils.getOrCreateStoredValue(context), type, 0);
    }

    /**
     * What to do with the level a placement test chose (placement; -1 when none waits): 0 nothing
     * waits, 2 the level is in place (state 1 or 2) and can be offered, 1 it is not open yet
     * (downloading, not downloaded or locked).
     */
    public int getPlacementAction(int course, int type, int lesson, int placement, boolean premium) {
        if (placement <= 0) return 0;
        int state = getState(course, type, lesson, placement, premium);
        return state == 1 || state == 2 ? 2 : 1;
    }

    /**
     * The alphabet state of a course: 2 when its alphabet database is in place, else 5 (to
     * download).
     */
    public int getState(int course, boolean premium) {
        return context.getDatabasePath("FEL_Alphabet_Android_" + course + ".db").exists() ? 2 : 5;
    }

    /**
     * Whether the per-language translation databases (Words_<id>.db or Phrases_<id>.db) of both the
     * interface language and the course are in place (an empty file is missing).
     */
    public boolean hasTranslationTables(int type, int course) {
        String prefix = type == 2 ? "Words_" : "Phrases_";
        return context.getDatabasePath(prefix + AppUtils.getLanguageId(context) + ".db").length() > 0
                && context.getDatabasePath(prefix + course + ".db").length() > 0;
    }
}
