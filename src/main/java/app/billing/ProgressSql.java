/*
 * Builds SQL text for the progress tables and turns review cycles and known-item counts into
 * numbers. Type 2 reads progressWords and the other types read progressPhrases. Per-game results
 * are bits in gamesBestAnswerStatus, tested with flags from AppUtils.getGameFlag. The methods hold
 * no state and run no queries; callers execute the returned strings.
 */
package app.billing;

import com.norvotix.utils.AppUtils;

import java.util.List;

public class ProgressSql {

    /**
     * Any type other than 2 maps to progressPhrases, types 1 and 3 included.
     */
    public static String progressTable(int appTypeId) {
        return appTypeId == 2 ? "progressWords" : "progressPhrases";
    }

    /**
     * In SQLite the comparison yields 1 or 0, so wrapping this in SUM counts the rows whose best
     * answer has that game's bit set.
     */
    public final String bestAnswerFilter(int appTypeId, int mode) {
        return "(gamesBestAnswerStatus & " + AppUtils.getGameFlag(appTypeId, mode) + ") > 0";
    }

    /**
     * Maps a count of known items to a level step using thresholds that grow with the type; lower
     * bounds are strict and upper bounds inclusive. Example for type 2: 29 gives 0, 30 and 50 give
     * 1, 51 gives 2 and 91 gives 4. Unlisted types give 0.
     */
    public int scoreBucket(int appTypeId, int knownCount) {
        if (appTypeId == 1) {
            if (knownCount < 7) return 0;
            if (knownCount <= 14) return 1;
            if (knownCount <= 21) return 2;
            if (knownCount <= 30) return 3;
            return 4;
        }
        if (appTypeId == 2) {
            if (knownCount < 30) return 0;
            if (knownCount <= 50) return 1;
            if (knownCount <= 70) return 2;
            if (knownCount <= 90) return 3;
            return 4;
        }
        if (appTypeId == 3) {
            if (knownCount < 60) return 0;
            if (knownCount <= 100) return 1;
            if (knownCount <= 140) return 2;
            if (knownCount <= 180) return 3;
            return 4;
        }
        if (appTypeId == 4) {
            if (knownCount < 180) return 0;
            if (knownCount <= 240) return 1;
            if (knownCount <= 320) return 2;
            if (knownCount <= 365) return 3;
            return 5;
        }
        return 0;
    }

    /**
     * Builds one SUM column per game mode for words (type 2) or phrases (type 3) and returns an
     * empty string for other types. Column g1 is always present; each other column is added only
     * when AppUtils.isEmptyOrContains accepts its mode for qualifiedList and the flags allow it.
     * Each alias is fixed to its mode, so when a column is left out the later ones keep their
     * names but move position, and readers must look columns up by name.
     */
    public String buildStatsQuery(int languageId, final int appTypeId, String mediaIds, boolean excludeExamOnly, boolean excludeRepeat, boolean needsSpecificTo, int qualifiedCount, boolean includeKnown, List qualifiedList) {
            StringBuilder query = new StringBuilder();
            if (appTypeId == 2) {
                query.append("Select SUM(").append(bestAnswerFilter(appTypeId, 201)).append(") as g1 ");
                if (AppUtils.isEmptyOrContains(qualifiedList, 202)) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 202)).append(") as g2 ");
                }

                if (AppUtils.isEmptyOrContains(qualifiedList, 208)) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 208)).append(") as g3 ");
                }

                // This mode also needs needsSpecificTo and at least two qualified entries.
                if (AppUtils.isEmptyOrContains(qualifiedList, 209) && needsSpecificTo && qualifiedCount >= 2) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 209)).append(") as g4 ");
                }

                if (AppUtils.isEmptyOrContains(qualifiedList, 212) && !excludeExamOnly) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 212)).append(") as g5 ");
                }

                if (AppUtils.isEmptyOrContains(qualifiedList, 213) && !excludeExamOnly && !excludeRepeat) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 213)).append(") as g6 ");
                }

                if (AppUtils.isEmptyOrContains(qualifiedList, 214) && !excludeRepeat) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 214)).append(") as g7 ");
                }

                if (AppUtils.isEmptyOrContains(qualifiedList, 216)) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 216)).append(") as g8 ");
                }

                // mediaIds goes straight into the IN list, so it must be a valid comma-separated
                // id list; with includeKnown false, rows marked isKnow = 1 are left out.
                query.append(" from ").append("progressWords").append(" where ").append("languageID").append(" = ").append(languageId).append(" and ").append("p_WP_ID").append(" in(").append(mediaIds).append(")").append(!includeKnown ? " and isKnow != 1" : "");
            } else if (appTypeId == 3) {
                query.append("Select SUM(").append(bestAnswerFilter(appTypeId, 301)).append(") as g1 ");
                if (AppUtils.isEmptyOrContains(qualifiedList, 302)) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 302)).append(") as g2 ");
                }

                if (AppUtils.isEmptyOrContains(qualifiedList, 303) && !excludeRepeat) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 303)).append(") as g3 ");
                }

                if (AppUtils.isEmptyOrContains(qualifiedList, 304) && needsSpecificTo && qualifiedCount >= 2) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 304)).append(") as g4 ");
                }

                if (AppUtils.isEmptyOrContains(qualifiedList, 305) && needsSpecificTo && !excludeRepeat) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 305)).append(") as g5 ");
                }

                if (AppUtils.isEmptyOrContains(qualifiedList, 306) && !excludeExamOnly && needsSpecificTo && !excludeRepeat) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 306)).append(") as g6 ");
                }

                if (AppUtils.isEmptyOrContains(qualifiedList, 307) && !excludeExamOnly && !excludeRepeat) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 307)).append(") as g7 ");
                }

                if (AppUtils.isEmptyOrContains(qualifiedList, 308) && !excludeExamOnly && needsSpecificTo) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 308)).append(") as g8 ");
                }

                if (AppUtils.isEmptyOrContains(qualifiedList, 309) && !excludeExamOnly && needsSpecificTo) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 309)).append(") as g9 ");
                }

                if (AppUtils.isEmptyOrContains(qualifiedList, 310) && !excludeExamOnly) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 310)).append(") as g10 ");
                }

                if (AppUtils.isEmptyOrContains(qualifiedList, 311) && !excludeExamOnly && !excludeRepeat) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 311)).append(") as g11 ");
                }

                if (AppUtils.isEmptyOrContains(qualifiedList, 312)) {
                    query.append(", SUM(").append(bestAnswerFilter(appTypeId, 312)).append(") as g12 ");
                }

                // Phrase rows go through SELECT DISTINCT first, so identical rows with the same
                // id, status and known flag are summed once.
                query.append(" from (SELECT DISTINCT ").append("p_WP_ID").append(", ").append("gamesBestAnswerStatus").append(", ").append("isKnow").append(" from ").append("progressPhrases").append(" where ").append("languageID").append(" = ").append(languageId).append(" and ").append("p_WP_ID").append(" in(").append(mediaIds).append(")").append(!includeKnown ? " and isKnow != 1" : "").append(")");
            }

            return query.toString();

    }

    public String selectStatusQuery(int languageId, int appTypeId, int recordId) {
        // Reads every status column of one record from the table chosen by progressTable.
        return "Select distinct gamesPlayedStatus, gamesBestAnswerStatus, gamesLastAnswerStatus, iterationsPlayedStatus, iterationsBestAnswerStatus, iterationsLastAnswerStatus, activityCorrectAnswerDate, activityCycle, activityState, activityExpiration, sessionDayStamp, sessionIterationsPlayedStatus, timestamp, learnedDay, p_WP_ID from " + progressTable(appTypeId) + " where languageID = " + languageId + " and p_WP_ID = " + recordId;
    }

    /**
     * Returns the due time in milliseconds: the base time is cut to whole days of 86400000 ms, the
     * cycle's interval is added, and the result is turned back into milliseconds at the start of
     * that day. Example: cycle 2 with knowDate 129600000 (1.5 days) gives day 1 + 30 = 31, so
     * 2678400000. A knowDate of 0 uses the current time, cycle 0 returns 0, and other cycles
     * outside 1 to 4 add no days.
     */
    public long reviewDueMillis(int cycle, long knowDate) {
        long addDays = 0;

        if (cycle != 0) {
            long curTime = knowDate == 0 ? AppUtils.getCurrentTime() : knowDate;

            switch (cycle) {
                case 1:
                    addDays = 7;
                    break;
                case 2:
                    addDays = 30;
                    break;
                case 3:
                    addDays = 60;
                    break;
                case 4:
                    addDays = 180;
                    break;
            }

            long endKnowTime = curTime / 1000 / 60 / 60 / 24 + addDays;
            return endKnowTime * 86400000;
        }

        return 0;
    }

    /**
     * Review state of an item in review cycle 1..4 (7, 30, 60, 180 days): 2 when its interval has
     * passed since the last correct answer (daysPassed whole days), 1 while it is waiting, 0 when
     * the item is in no review cycle.
     */
    public int getReviewState(int cycle, int daysPassed) {
        // The intervals match reviewDueMillis, and the bound is inclusive, so cycle 1 at 7 days
        // gives 2 and at 6 days gives 1.
        int interval;
        switch (cycle) {
            case 1:
                interval = 7;
                break;
            case 2:
                interval = 30;
                break;
            case 3:
                interval = 60;
                break;
            case 4:
                interval = 180;
                break;
            default:
                return 0;
        }
        return daysPassed >= interval ? 2 : 1;
    }

    public String countKnownQuery(int languageId, int appTypeId, String mediaIds) {
        // DISTINCT counts each known id once, even if the table holds several rows for it.
        return "Select count() from (select distinct p_WP_ID from " + progressTable(appTypeId) + " where languageID = " + languageId + " and p_WP_ID in(" + mediaIds + ") and isKnow = 1) as a";
    }
}
