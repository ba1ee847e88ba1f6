package app.model;

import java.io.Serializable;

/**
 * One pair of the match game: the word id, the text of its top card (learned language) and of its
 * bottom card (translation).
 */
public class Card implements Serializable {

    public int id;
    public String topText;
    public String bottomText;

    public Card(int id, String topText, String bottomText) {
        this.id = id;
        this.topText = topText;
        this.bottomText = bottomText;
    }

    public int getId() { return id; }

    public String getTopText() { return topText; }

    public String getBottomText() { return bottomText; }

    public String getTopLabel() { return topText; }

    public String getBottomLabel() { return bottomText; }
}
