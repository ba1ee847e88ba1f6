package app.models;

/**
 * One field of the content report form: key names what is reported ("audio", "pos", "gender",
 * "number", "transcription", "transliteration" or the language code of the word itself), title is
 * its label and value the current content shown (for audio, id is the sound played; otherwise the
 * item id). type picks the row: 1 a text row with a correction field (inputOne) and a comment field
 * (inputTwo), 2 the audio row with only the comment field.
 */
public class InputItem {
    public final String key;
    public final String title;
    public final String value;
    public final int id;
    public final int type;
    public String inputOne;
    public String inputTwo;

    public InputItem(String key, String title, String value, int id) {
        this.key = key;
        this.title = title;
        this.value = value;
        this.id = id;
        this.type = 1;
    }

    public InputItem(String key, String title, int audioId) {
        this.key = key;
        this.title = title;
        this.value = null;
        this.id = audioId;
        this.type = 2;
    }

    /** The transcription row shows its value between slashes. */
    public boolean isPhonetic() {
        return "transcription".equals(key);
    }
}
