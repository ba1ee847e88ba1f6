package app.model;

import java.io.Serializable;

/**
 * A word or phrase of a results list: id, learned-language text, native translation and
 * transliteration. GAME_WORD_MODE and GAME_WORD_MODE_PHRASE tell a words game from a phrases game.
 */
public class WordItem implements Serializable {

    public static final int GAME_WORD_MODE = 2;
    public static final int GAME_WORD_MODE_PHRASE = 3;

    public int wordId;
    public String text;
    public String translation;
    public String transliteration;

    public WordItem(int wordId, String text) {
        this(wordId, text, null, null);
    }

    public WordItem(int wordId, String text, String translation, String transliteration) {
        this.wordId = wordId;
        this.text = text;
        this.translation = translation;
        this.transliteration = transliteration;
    }

    public int getWordId() { return wordId; }

    public int getId() { return wordId; }

    public String getText() { return text; }

    public String getTranslation() { return translation; }

    public String getTransliteration() { return transliteration; }
}
