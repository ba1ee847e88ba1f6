package app.model;

import java.io.Serializable;

/**
 * Symbol info of a word (WordParameters): its coloured representation, the word, where the marked
 * sound ends, its length and start (-1 for "e", none), position code and parent.
 */
public class WordInfo implements Serializable {
    public String representation;
    public String word;
    public int end;
    public int length;
    public int start;
    public String prefix;
    public String suffix;
    public int wordLength;
    public boolean visible;
    public String position;
    public int parent;
    public int[] range;
    public String extra;

    public WordInfo(String representation, String word, int end, int length, int start, String prefix, String suffix,
                    int wordLength, boolean visible, String position, int parent, int[] range, String extra) {
        this.representation = representation;
        this.word = word;
        this.end = end;
        this.length = length;
        this.start = start;
        this.prefix = prefix;
        this.suffix = suffix;
        this.wordLength = wordLength;
        this.visible = visible;
        this.position = position;
        this.parent = parent;
        this.range = range;
        this.extra = extra;
    }

    public String getRepresentation() { return representation; }
}
