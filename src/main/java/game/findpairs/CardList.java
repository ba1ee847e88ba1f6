package game.findpairs;

import java.io.Serializable;
import java.util.ArrayList;

/** The cards of a find-pairs round, wrapped so they can travel in a Bundle. */
public class CardList implements Serializable {
    public final ArrayList cards;

    public CardList(ArrayList cards) {
        this.cards = cards;
    }

    public ArrayList getCards() {
        return cards;
    }
}
