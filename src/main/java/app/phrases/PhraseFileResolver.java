/*
 * Maps numeric language ids to phrase file names and back, as two hand-written switches that must
 * list the same pairs. Ids and names outside the lists fall back to the English file and its id
 * 16, so callers always get a usable value but cannot tell a fallback from a real match.
 */
package app.phrases;

public class PhraseFileResolver {

    /**
     * Returns the phrase file for a language id. The ids are sparse, so for example 17 or 0 are
     * not listed and yield the English file, and getPhraseIndex then turns that into 16, not back
     * into 17.
     */
    public String getPhraseFileName(int languageId) {
        switch (languageId) {
            case 3:
                return "Phrases_Arabic";
            case 8:
                return "Phrases_Bulgarian";
            case 9:
                return "Phrases_Catalan";
            case 10:
                return "Phrases_Chinese";
            case 11:
                return "Phrases_Chinese_Traditional";
            case 12:
                return "Phrases_Croatian";
            case 13:
                return "Phrases_Czech";
            case 14:
                return "Phrases_Danish";
            case 15:
                return "Phrases_Dutch";
            case 16:
                return "Phrases_English";
            case 20:
                return "Phrases_Finnish";
            case 21:
                return "Phrases_French";
            case 24:
                return "Phrases_German";
            case 25:
                return "Phrases_Greek";
            case 28:
                return "Phrases_Hebrew";
            case 29:
                return "Phrases_Hindi";
            case 30:
                return "Phrases_Hungarian";
            case 32:
                return "Phrases_Indonesian";
            case 34:
                return "Phrases_Italian";
            case 35:
                return "Phrases_Japanese";
            case 37:
                return "Phrases_Korean";
            case 46:
                return "Phrases_Polish";
            case 47:
                return "Phrases_Portuguese";
            case 48:
                return "Phrases_Romanian";
            case 49:
                return "Phrases_Russian";
            case 53:
                return "Phrases_Spanish";
            case 55:
                return "Phrases_Swedish";
            case 58:
                return "Phrases_Thai";
            case 59:
                return "Phrases_Turkish";
            case 60:
                return "Phrases_Ukrainian";
            case 65:
                return "Phrases_Brazilian";
            case 80:
                return "Phrases_English_American";

            // Keep this mapping and getPhraseIndex in step: for every listed id,
            // getPhraseIndex(getPhraseFileName(languageId)) returns languageId.
            default:
                // Unlisted ids end here rather than throwing, and negative ids take this path too.
                return "Phrases_English";
        }
    }


    /**
     * Inverse lookup from file name to language id. Matching is exact and case-sensitive, so
     * "phrases_french" returns 16 instead of 21. Because this is a switch on a String, a null
     * fileName throws NullPointerException before any case is tried.
     */
    public int getPhraseIndex(String fileName) {
        switch (fileName) {
            case "Phrases_Arabic":
                return 3;
            case "Phrases_Bulgarian":
                return 8;
            case "Phrases_Catalan":
                return 9;
            case "Phrases_Chinese":
                return 10;
            case "Phrases_Chinese_Traditional":
                return 11;
            case "Phrases_Croatian":
                return 12;
            case "Phrases_Czech":
                return 13;
            case "Phrases_Danish":
                return 14;
            case "Phrases_Dutch":
                return 15;
            // The English name and the default share one branch. Its place in the middle of the
            // switch changes nothing, since every case returns.
            case "Phrases_English":
            default:
                return 16;
            case "Phrases_Finnish":
                return 20;
            case "Phrases_French":
                return 21;
            case "Phrases_German":
                return 24;
            case "Phrases_Greek":
                return 25;
            case "Phrases_Hebrew":
                return 28;
            case "Phrases_Hindi":
                return 29;
            case "Phrases_Hungarian":
                return 30;
            case "Phrases_Indonesian":
                return 32;
            case "Phrases_Italian":
                return 34;
            case "Phrases_Japanese":
                return 35;
            case "Phrases_Korean":
                return 37;
            case "Phrases_Polish":
                return 46;
            case "Phrases_Portuguese":
                return 47;
            case "Phrases_Romanian":
                return 48;
            case "Phrases_Russian":
                return 49;
            case "Phrases_Spanish":
                return 53;
            case "Phrases_Swedish":
                return 55;
            case "Phrases_Thai":
                return 58;
            case "Phrases_Turkish":
                return 59;
            case "Phrases_Ukrainian":
                return 60;
            case "Phrases_Brazilian":
                return 65;
            // Plain English and American English are listed separately, so each round-trips to its
            // own id, 16 and 80.
            case "Phrases_English_American":
                return 80;
        }
    }
}
